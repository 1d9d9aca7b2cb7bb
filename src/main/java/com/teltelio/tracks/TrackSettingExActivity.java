/*
 * Activity offering three actions on the temporary track held by native code: view it on the map,
 * save it, or discard it. Every action first calls GetTempTrackCount and shows a tip dialog
 * instead when the count is zero or less. Saving while track navigation runs, and discarding in
 * every case, first open a ClearRecordActivity confirmation. onActivityResult then runs the native
 * save or clear, stops NavigateMapService when navigation was running, and finishes with
 * RESULT_OK.
 */
package com.teltelio.tracks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.NavigateMapService;
import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

public class TrackSettingExActivity extends Activity implements OnClickListener, TeltelioDefs
{
	/**
	 * Request codes that tell onActivityResult which confirmation returned: plain discard, save
	 * while navigating, or discard while navigating.
	 */
	private static final int REQ_CODE = 0;
	private static final int REQ_CODE_SAVE_TEMP_TRACK = 1;
	private static final int REQ_CODE_DELETE_TEMP_TRACK = 2;
	
	static{
		// The native libraries must be loaded before any native track method below runs; the
		// static block does this when the class is first loaded.
		System.loadLibrary("pinyin");
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_setting_ex_activity);
		TeltelioHwnd.addActivityTrack(this);
		init();
	}
	

	private void init()
	{
		findViewById(R.id.track_setting_ex_map).setOnClickListener(tableClickListener);
		findViewById(R.id.track_setting_ex_save).setOnClickListener(tableClickListener);
		findViewById(R.id.track_setting_ex_remove).setOnClickListener(tableClickListener);
		
		// 设置HeaderBar
        ((TextView)findViewById(R.id.tvHeaderTitle)).setText(R.string.track_setting_header);
        
        // Header的右边信息不可见
        findViewById(R.id.setting_up).setVisibility(View.GONE);
        findViewById(R.id.setting_down).setVisibility(View.GONE);
        
        // Only the back button reports to this activity's own onClick; the three track buttons use
        // tableClickListener.
        findViewById(R.id.setting_back).setOnClickListener(this);
        findViewById(R.id.setting_set_default).setVisibility(View.GONE);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
			// Each case acts only on RESULT_OK, so a cancelled confirmation leaves the activity
			// open and the track untouched.
			case REQ_CODE:
			{
				// 清空轨迹成功
				if(resultCode == RESULT_OK)
				{
					// 清空成功
					ClearTempTrack();
					setResult(RESULT_OK);
					finish();
				}
				break;
			}
			case REQ_CODE_SAVE_TEMP_TRACK:
			{
				// 保存轨迹
				if(resultCode == RESULT_OK)
				{
					// If the native save fails, the service keeps running and the activity stays
					// open.
					boolean bSaveSuccess = SaveTempTrack();
					if(bSaveSuccess) 
					{
						// 停止导航服务
						Intent service = new Intent(this, NavigateMapService.class);
				        service.setAction("com.teltelio.android.map.naviservice.action");
				        service.putExtra("command", "stop");
				        startService(service);
						
						setResult(RESULT_OK);
						finish();
					}
				}
				break;
			}
			case REQ_CODE_DELETE_TEMP_TRACK:
			{
				// 不保存轨迹
				if(resultCode == RESULT_OK)
				{
					ClearTempTrack();
					// 停止导航服务
					Intent service = new Intent(this, NavigateMapService.class);
			        service.setAction("com.teltelio.android.map.naviservice.action");
			        service.putExtra("command", "stop");
			        startService(service);
					
					setResult(RESULT_OK);
					finish();
				}
				break;
			}
		}
	}

	private OnClickListener tableClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Checked before the button id, so all three actions are blocked when the track has no
			// points.
			if(GetTempTrackCount() <= 0)
			{
				Intent intent = new Intent(TrackSettingExActivity.this, DlgOperationTip.class);
				intent.putExtra(DlgOperationTip.OPERATION, 11);
				intent.putExtra(DlgOperationTip.MESSAGE, getString(R.string.no_waypoint));
				intent.putExtra(DlgOperationTip.BTNTYPE, 1);
				startActivity(intent);
				
				return ;
			}
			switch(v.getId())
			{
				case R.id.track_setting_ex_map:
				{
					Intent intent = new Intent();
					intent.setClass(TrackSettingExActivity.this, ExploreMapActivity.class);
					intent.putExtra("TempTrackParaShow", true);
					intent.putExtra("TempTrackParaId", -1);
					startActivity(intent);
					
					break;
				}
				case R.id.track_setting_ex_save:
				{
					// While track navigation runs, saving needs confirmation because the confirmed
					// path also stops the navigation service.
					if (TeltelioConfig.getInstance().getTrackNavigateState())
					{
						Intent intent = new Intent();
						intent.setClass(TrackSettingExActivity.this, ClearRecordActivity.class);
						intent.putExtra("title_name", getString(R.string.track_navi_stop_track_save));
						intent.putExtra("title_singleline", false);
						intent.putExtra("title_ellipsize", false);
						startActivityForResult(intent, REQ_CODE_SAVE_TEMP_TRACK);
					}
					else
					{
						// Without navigation the track is saved at once; on failure nothing is
						// shown here and the activity stays open.
						boolean bSaveSuccess = SaveTempTrack();
						if(bSaveSuccess) 
						{
							setResult(RESULT_OK);
							finish();
						}
					}
					
					break;
				}
				case R.id.track_setting_ex_remove:
				{
					if (TeltelioConfig.getInstance().getTrackNavigateState())
					{
						Intent intent = new Intent();
						intent.setClass(TrackSettingExActivity.this, ClearRecordActivity.class);
						intent.putExtra("title_name", getString(R.string.track_navi_stop_track_delete));
						intent.putExtra("title_singleline", false);
						intent.putExtra("title_ellipsize", false);
						startActivityForResult(intent, REQ_CODE_DELETE_TEMP_TRACK);
					}
					else
					{
						// Discarding is confirmed here too, but REQ_CODE makes onActivityResult
						// clear the track without stopping the service.
						Intent intent = new Intent(TrackSettingExActivity.this, ClearRecordActivity.class);
						intent.putExtra(DlgOperationTip.OPERATION, 12);
						intent.putExtra("title_name", getString(R.string.clean_track_temp));
						intent.putExtra("title_ellipsize", false);
						intent.putExtra(DlgOperationTip.BTNTYPE, 3);
						startActivityForResult(intent, REQ_CODE);
					}
					
					break;
				}
			}
		}

	};

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.setting_back:
			{
				finish();
				break;
			}
		}
	}
	
	/**
	 * Implemented in the native libraries loaded by the static block.
	 */
	public native int GetTempTrackCount();
	
	public native void ClearTempTrack();
	
	public native boolean SaveTempTrack();
	
	/**
	 * Types 1 to 4 each select a message string, which is then shown in a tip dialog with button
	 * type 1.
	 */
	public void dialogOk(int type)
	{
		String message = "";
		switch(type)
		{
			case 1:
			{
				message = getString(R.string.track_setting_no_data);
				break;
			}
			case 2:
			{
				message = getString(R.string.track_setting_point_little);
				break;
			}
			case 3:
			{
				message = getString(R.string.track_setting_save_success);
				break;
			}
			case 4:
			{
				message = getString(R.string.track_setting_save_failed);
				break;
			}
		}
		Intent intent = new Intent(this, DlgOperationTip.class);
		intent.putExtra(DlgOperationTip.OPERATION, 9);
		intent.putExtra(DlgOperationTip.MESSAGE, message);
		intent.putExtra(DlgOperationTip.BTNTYPE, 1);
		startActivity(intent);
	}
}
