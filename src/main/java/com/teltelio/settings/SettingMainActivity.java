/*
 * Main settings screen: each row starts a sub-settings activity. The restore-factory button first
 * asks for confirmation through ClearRecordActivity. On RESULT_OK, onActivityResult reads the
 * match mode and calls ResetAllToDefault. It then copies the system GPS state into TeltelioConfig
 * and clears weibo data. Only when the reset returned 1 and compass navigation is off does it
 * broadcast "need_calcroute", opening NavigateMapActivity when the match mode stayed the same. The
 * activity registers itself with TeltelioHwnd when created.
 */
package com.teltelio.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.android.weibo.provider.WeiboDBManager;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * 设置主界面
 * 
 */
public class SettingMainActivity extends Activity implements OnClickListener,
		TeltelioDefs {
	static {
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");

	}
	/**
	 * Only the restore-factory confirmation uses this code; other rows use startActivity and
	 * return no result.
	 */
	private static final int REQ_CODE = 0x00;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingmain_activity);

		TeltelioHwnd.addActivity(this);

		init();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_back:
			finish();
			break;
		case R.id.setting_set_default:
			Intent intent_default = new Intent(this, ClearRecordActivity.class);
			intent_default.putExtra("title_name",
					getString(R.string.setting_restore_factory));
			startActivityForResult(intent_default, REQ_CODE);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQ_CODE && resultCode == RESULT_OK) {
			// Read before the reset so the later GetMatchMode call shows whether the reset changed
			// it.
			int mode = GetMatchMode();
			int iRet = ResetAllToDefault();
			// GPS status is synced from the system setting whatever the reset returned.
			if (TeltelioTools.getGPSEnabled(getApplicationContext())) {
				TeltelioConfig.getInstance().setGpsStatus(true);
			} else {
				TeltelioConfig.getInstance().setGpsStatus(false);
			}

			// 清空微博数据
			WeiboDBManager.clear(getApplicationContext());

			// Example: iRet 1, compass off, mode 0 before and 1 after sends need_calcroute 0 and
			// stays here; mode 0 before and after sends 1 and opens the map. An iRet other than 1
			// sends nothing.
			if (iRet == 1 && !TeltelioConfig.getInstance().getCompassNavigateState()){
				// 发送广播，匹配模式未变时跳转到地图
				if (mode != GetMatchMode()) {
					Intent intentMessage = new Intent("com.teltelio.naviservice.calcroute.action");
					intentMessage.putExtra("need_calcroute", 0);
					sendBroadcast(intentMessage);
				} else {
					Intent intentMessage = new Intent("com.teltelio.naviservice.calcroute.action");
					intentMessage.putExtra("need_calcroute", 1);
					sendBroadcast(intentMessage);

					Intent intent = new Intent(this, NavigateMapActivity.class);
					startActivity(intent);
				}
			}
		}
	}

	public native int GetMatchMode();
	
	//恢复默认设置
	public native int ResetAllToDefault();

	/**
	 * setting_up and setting_down are hidden and get this as their listener, but onClick has no
	 * case for them, so they do nothing.
	 */
	private void init() {
		findViewById(R.id.setting_main_list_map).setOnClickListener(
				tableClickListener);
		findViewById(R.id.setting_main_list_navigate).setOnClickListener(
				tableClickListener);
		findViewById(R.id.setting_main_list_system).setOnClickListener(
				tableClickListener);
		findViewById(R.id.setting_main_list_track).setOnClickListener(
				tableClickListener);
		findViewById(R.id.setting_main_list_callphone).setOnClickListener(
				tableClickListener);
		findViewById(R.id.setting_main_list_compass).setOnClickListener(tableClickListener);
		findViewById(R.id.setting_main_list_contour).setOnClickListener(tableClickListener);
		findViewById(R.id.trSettingAlarm).setOnClickListener(tableClickListener);
		findViewById(R.id.trSettingDataMng).setOnClickListener(tableClickListener);
		findViewById(R.id.trSettingWeiboMng).setOnClickListener(tableClickListener);
		
		((TextView) findViewById(R.id.tvHeaderTitle))
				.setText(R.string.setting);

		findViewById(R.id.setting_back).setOnClickListener(this);
		findViewById(R.id.setting_set_default).setOnClickListener(this);
		findViewById(R.id.setting_up).setVisibility(View.GONE);
		findViewById(R.id.setting_down).setVisibility(View.GONE);
		findViewById(R.id.setting_up).setOnClickListener(this);
		findViewById(R.id.setting_down).setOnClickListener(this);

		// The callphone row keeps its listener but is hidden, so it cannot be tapped.
		findViewById(R.id.setting_main_list_callphone).setVisibility(View.GONE);
	}

	private OnClickListener tableClickListener = new OnClickListener() {

		// One Intent is reused; each click's setClass replaces the target left by the previous
		// click.
		Intent intent = new Intent();

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.setting_main_list_map:
				intent.setClass(SettingMainActivity.this,
						SettingMapActivity.class);
				break;
			case R.id.setting_main_list_navigate:
				intent.setClass(SettingMainActivity.this,
						SettingNavigateActivity.class);
				break;
			case R.id.setting_main_list_system:
				intent.setClass(SettingMainActivity.this,
						SettingSystemActivity.class);
				break;
			case R.id.setting_main_list_track:
				intent.setClass(SettingMainActivity.this,
						SettingTrackActivity.class);
				break;
			case R.id.setting_main_list_compass:
				intent.setClass(SettingMainActivity.this,
						SettingCompassActivity.class);
				break;
			case R.id.setting_main_list_contour:
				intent.setClass(SettingMainActivity.this,
						SettingContourActivity.class);
				break;
			case R.id.trSettingAlarm: 
				intent.setClass(SettingMainActivity.this,
						SettingAlarmActivity.class);
				break;
			case R.id.trSettingDataMng:
				intent.setClass(SettingMainActivity.this,
						SettingDataActivity.class);
				break;
			case R.id.trSettingWeiboMng:
				intent.setClass(SettingMainActivity.this,
						SetttingWeiboActivity.class);
				break;
			}

			// A target that cannot be resolved throws ActivityNotFoundException; it is printed and
			// this screen stays open.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	};
}
