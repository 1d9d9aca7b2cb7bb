/*
 * Shows the saved home location and offers actions on it: browse it on the map, edit it, delete it
 * after confirmation, or navigate to it. The address and phone come from HomeConfig and are
 * redrawn in onResume, so edits made in HomeSettingActivity appear on return. Deleting, and
 * stopping an active track navigation, both go through ClearRecordActivity as a confirmation
 * screen, and onActivityResult acts only on RESULT_OK. Navigation relies on native methods, so the
 * libraries are loaded in the static block when the class is initialised.
 */
package com.teltelio.gowhere;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.settings.configs.HomeConfig;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

public class HomeActivity extends Activity implements View.OnClickListener, TeltelioDefs {
	private static final int REQ_CODE_TRACK_CHANGE_NAVI = 1;
	private static final int REQ_CODE_DELETE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);
		
		TeltelioHwnd.addActivity(this);
		TeltelioHwnd.addActivityHome(this);
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Without a saved home, the text views keep whatever the layout provides.
		if (HomeConfig.getInstance().isHasHome()) {
			// 地址
			((TextView) findViewById(R.id.tvAddress)).setText(HomeConfig.getInstance()
					.getAddress());
			// 电话
			((TextView) findViewById(R.id.tvPhone)).setText(HomeConfig.getInstance().getPhone());
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivBrowser:
			if (HomeConfig.getInstance().isHasHome()) {
				Intent intent = new Intent(this, ExploreMapActivity.class);
				intent.putExtra("Parcelable", HomeConfig.getInstance().getPOI());
				startActivity(intent);
			}
			break;
		case R.id.ivDelete: {
			Intent intent = new Intent(this, ClearRecordActivity.class);
			intent.putExtra("title_name", getString(R.string.go_home_delete));
			startActivityForResult(intent, REQ_CODE_DELETE);
		}
			break;
		case R.id.ivHome: {
			Intent intent = new Intent(this, HomeSettingActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.btnNavigate: {
			if (HomeConfig.getInstance().isHasHome()) {  
				// 离开主界面时，结束导航
				SetLineGuideClose();
				// 判断当前是否处于轨迹导航状态，若是，则给出提示更改轨迹导航状态
				if (TeltelioConfig.getInstance() == null)
					TeltelioConfig.initPreferences(this);
	            // Compass navigation is turned off before routing home; TeltelioConfig is
	            // initialised first if no instance exists yet.
	            if (TeltelioConfig.getInstance().getCompassNavigateState()) {
	            	// 取消罗盘导航
	    			TeltelioConfig.getInstance().setCompassNavigateState(false);
	            }

	            // An active track navigation must be confirmed stopped first; in that case the
	            // route home is started from onActivityResult instead of here.
	            if (TeltelioConfig.getInstance().getTrackNavigateState())  {
					Intent intent = new Intent();
					intent.setClass(this, ClearRecordActivity.class);
					intent.putExtra("title_name", getString(R.string.track_navi_stop_track_navi));
					intent.putExtra("title_singleline", false);
					intent.putExtra("title_ellipsize", false);
					startActivityForResult(intent, REQ_CODE_TRACK_CHANGE_NAVI);
				}else  {
					Intent intent = new Intent(this, NavigateMapActivity.class);
					intent.putExtra("Parcelable", HomeConfig.getInstance().getPOI());
					startActivity(intent);
				}
			}// end -if (HomeConfig.getInstance().isHasHome())
		}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQ_CODE_DELETE:
			if (resultCode == RESULT_OK) {
				// Overwrites the stored home with -1 ids and coordinates and null strings, then
				// closes this screen.
				HomeConfig.getInstance().setPOI(-1L, -1L, -1L, 
						-1L, -1L, null, null, null);
			
				finish();
			}
			break;
		case REQ_CODE_TRACK_CHANGE_NAVI:
			if (resultCode == RESULT_OK) {
				// Clears the track navigation state and ID and stops it natively, and only then
				// starts navigation to home.
				TeltelioConfig.getInstance().setTrackNavigateState(false);
				// 在返回两级目录到轨迹列表界面时，将轨迹导航ID恢复为默认值
				TeltelioConfig.getInstance().setTrackID(-1);
				// 停止轨迹导航
				StopTrackNavi();
				
				Intent intent = new Intent(this, NavigateMapActivity.class);
				intent.putExtra("Parcelable", HomeConfig.getInstance().getPOI());
				startActivity(intent);
			}
			break;
		}
	}
	
	private void init() {
		findViewById(R.id.btnNavigate).setOnClickListener(this);
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivBrowser).setOnClickListener(this);
		findViewById(R.id.ivHome).setOnClickListener(this);
		findViewById(R.id.ivDelete).setOnClickListener(this);
	}
	
	// Native Function
	public native void SetLineGuideClose();    // 设置导航结束
	public native void StopTrackNavi();

	static {
		// Loaded when the class is initialised, so the native methods resolve before onClick calls
		// them.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}
}
