/*
 * Shows the system settings screen and keeps its rows in step with values held in native code and
 * in TeltelioConfig. A row click does one of three things: it flips the GPS flag in place, it
 * opens SettingListActivity with a choice list, or it opens another screen. A chosen list index
 * comes back through onActivityResult, is written through a native setter, and is then read back
 * to refresh the row label. Toggling GPS sends a calcroute broadcast with need_calcroute 0. Some
 * match mode changes and restore results send the same broadcast.
 */
package com.teltelio.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teltelio.android.jni.JniNavigate;
import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.ArrayList;

public class SettingSystemActivity extends Activity implements View.OnClickListener,
		TeltelioDefs {

	/**
	 * Dialog id passed to showDialog in setGpsData and matched in onCreateDialog.
	 */
	private static final int DLG_GPS_SETTING = 1;
	/**
	 * Request codes tell onActivityResult which started screen replied, so each one passed to
	 * startActivityForResult must stay distinct.
	 */
	private static final int REQ_CODE_ABOUT = 8;
	private static final int REQ_CODE_DEF = 9;
	private static final int REQ_CODE_GPS = 4;
	private static final int REQ_CODE_MATCH_MODE = 5;
	private static final int REQ_CODE_UNIT = 6;

	static {
		// The native methods at the end of the class resolve against these libraries, which load
		// once when the class is initialized, before any native call.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingsystem_activity);
		TeltelioHwnd.addActivity(this);
		// init looks up views in the inflated layout, so it must follow setContentView.
		init();
	}

	@Override
	protected void onResume() {
		// The GPS flag is read again on every resume. The toggle then reflects a change made while
		// another screen was in front, such as the system location settings opened from the
		// dialog.
		super.onResume();

		// GPS
		boolean bGpsStatus = TeltelioConfig.getInstance().getGpsStatus();
		((ToggleButton) findViewById(R.id.tbSettingGps)).setChecked(bGpsStatus);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		// Handles the toggle, the header buttons and the rows that open screens directly. The rows
		// that need a chosen list go through tableClickListener instead.
		switch (v.getId()) {
		case R.id.setting_back:
			finish();
			break;
		case R.id.setting_set_default:// 恢复出厂设置项
			// ClearRecordActivity acts as a confirmation screen here. The reset runs only when it
			// replies RESULT_OK under REQ_CODE_DEF.
			intent = new Intent(SettingSystemActivity.this,
					ClearRecordActivity.class);
			intent.putExtra("title_name",
					getString(R.string.setting_restore_default));
			startActivityForResult(intent, REQ_CODE_DEF);
			break;
		// Both the toggle and its row call setGpsData, which overwrites the toggle's own checked
		// change with the value it computes.
		case R.id.tbSettingGps:
			setGpsData();
			break;
		case R.id.trSettingHelp:
			intent = new Intent(SettingSystemActivity.this,
					SettingHelpActivity.class);
			startActivity(intent);
			break;
		case R.id.trSettingAbout:
			intent = new Intent(SettingSystemActivity.this,
					SettingAboutActivity.class);
			startActivity(intent);
			break;
		case R.id.trSettingsoftupdate:
			intent = new Intent(SettingSystemActivity.this,
					SettingSoftUpdateActivity.class);
			startActivity(intent);
			break;
		case R.id.trSettingWarning:
			intent = new Intent(SettingSystemActivity.this,
					SettingWarningActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 表项监听
	 */
	private View.OnClickListener tableClickListener = new View.OnClickListener() {
		// One Intent lives in the listener and is reused on each click. Both list cases set the
		// same two extras, so a later click overwrites the earlier values.
		Intent intent = new Intent();

		@Override
		public void onClick(View v) {
			// Only the list cases replace this starting value; the GPS row returns before any
			// activity is started.
			int reqCodeId = 127;
			switch (v.getId()) {
			case R.id.trSettingGps:
				setGpsData();
				return;
			case R.id.setting_system_list_unit:
				reqCodeId = REQ_CODE_UNIT;
				intent.setClass(SettingSystemActivity.this,
						SettingListActivity.class);
				intent.putExtra("title_name",
						getString(R.string.setting_system_unit));
				// The array is copied into an ArrayList for putStringArrayListExtra. The index
				// returned as setting_ret_idx is stored as the unit value, and setUnitData reads
				// it as 0 for metric and 1 for British.
				String[] btnStrings = getApplicationContext().getResources()
						.getStringArray(R.array.settingSysUnit);
				ArrayList<String> keylist = new ArrayList<String>();
				for (String str : btnStrings) {
					keylist.add(str);
				}
				intent.putStringArrayListExtra("setting_detail", keylist);
				break;
			// Same pattern for match mode. The returned index goes to SetMatchMode, and
			// setMatchModeData later uses it to index settingMatchMode.
			case R.id.trSetttingMatchMode:
				reqCodeId = REQ_CODE_MATCH_MODE;
				intent.setClass(SettingSystemActivity.this,
						SettingListActivity.class);
				intent.putExtra("title_name",
						getString(R.string.setting_match_mode));
				String[] strMode = getApplicationContext().getResources()
						.getStringArray(R.array.settingMatchMode);
				ArrayList<String> modeList = new ArrayList<String>();
				for (String str : strMode) {
					modeList.add(str);
				}
				intent.putStringArrayListExtra("setting_detail", modeList);
				break;
			}
			try {
				// A missing target is only logged, leaving this screen unchanged.
				startActivityForResult(intent, reqCodeId);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than DLG_GPS_SETTING yields null.
		Dialog dialog = null;
		switch (id) {
		case DLG_GPS_SETTING:
			dialog = new AlertDialog.Builder(SettingSystemActivity.this)
					.setTitle(getString(R.string.setting_gps_title))
					.setMessage(getString(R.string.setting_gps_to_open))
					.setPositiveButton(R.string.go_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// 跳转至系统里的GPS设置界面
									Intent intent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									// Opens the system location source settings; onResume
									// refreshes the toggle when the user returns.
									startActivity(intent);
								}
							})
					.setNegativeButton(R.string.go_no,
							new DialogInterface.OnClickListener() {
								// Only dismisses the dialog, because setGpsData already unchecked
								// the toggle.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {// 只关心选择好的结果
			switch (requestCode) {
			case REQ_CODE_MATCH_MODE: {
				// The mode is read before and after SetMatchMode, so the reroute below runs only
				// on a real change. For example, choosing index 1 while mode 1 is set sends
				// nothing.
				int ret = data.getIntExtra("setting_ret_idx", 0);
				int mode = GetMatchMode();
				boolean bNavi = JniNavigate.IsSimulOrRealNavi();
				SetMatchMode(ret);
				setMatchModeData();
				// The reroute needs JniNavigate.IsSimulOrRealNavi() to have returned true before
				// the change, and compass navigation to be off. It broadcasts calcroute and then
				// reopens NavigateMapActivity with the destination from JniNavigate.GetDestInfo.
				if (bNavi && (mode != GetMatchMode())) {
					if (!TeltelioConfig.getInstance().getCompassNavigateState()) {
						// 发送路径规划消息
						Intent intentMessage = new Intent(
								"com.teltelio.naviservice.calcroute.action");
						intentMessage.putExtra("need_calcroute", 0);
						sendBroadcast(intentMessage);
						POIParcel poi = JniNavigate.GetDestInfo();
						Intent intent = new Intent(SettingSystemActivity.this,
								NavigateMapActivity.class);
						intent.putExtra("Parcelable", poi);
						startActivity(intent);
					}
				}
			}
				break;
			case REQ_CODE_UNIT:
				// The selected index is stored directly as the unit, then setUnitData redraws the
				// label from GetUnit.
				int iUnit = data.getIntExtra("setting_ret_idx", 0);
				SetUnit(iUnit);
				setUnitData();
				break;
			case REQ_CODE_DEF:// 设置为默认值情况时
				// The return value decides the broadcast. A value of 1 sends calcroute only when
				// compass navigation is off, 2 always sends it, and any other value sends none.
				int iRet = SetSystemToDefault();
				// GPS状态更新
				if (TeltelioTools.getGPSEnabled(getApplicationContext())) {
					TeltelioConfig.getInstance().setGpsStatus(true);
				} else {
					TeltelioConfig.getInstance().setGpsStatus(false);
				}
				if ((iRet == 1)
						&& !TeltelioConfig.getInstance()
								.getCompassNavigateState()) {
					// 发送路径规划消息
					Intent intentMessage = new Intent(
							"com.teltelio.naviservice.calcroute.action");
					intentMessage.putExtra("need_calcroute", 0);
					sendBroadcast(intentMessage);
				} else if (iRet == 2)
				{
					// 发送路径规划消息
					Intent intentMessage = new Intent(
							"com.teltelio.naviservice.calcroute.action");
					intentMessage.putExtra("need_calcroute", 0);
					sendBroadcast(intentMessage);
				}
				// Redraws the GPS, mode and unit rows from the restored values.
				initData();
				break;
			default:
				break;
			}
		}
	}

	private void init() {
		((TextView) findViewById(R.id.tvHeaderTitle))
				.setText(R.string.setting_system);
		// These three rows share tableClickListener; every other listened view uses this
		// activity's onClick.
		findViewById(R.id.trSettingGps).setOnClickListener(tableClickListener);
		findViewById(R.id.setting_system_list_unit).setOnClickListener(
				tableClickListener);
		findViewById(R.id.trSetttingMatchMode).setOnClickListener(
				tableClickListener);
		findViewById(R.id.tbSettingGps).setOnClickListener(this);
		findViewById(R.id.trSettingHelp).setOnClickListener(this);
		findViewById(R.id.trSettingAbout).setOnClickListener(this);
		findViewById(R.id.trSettingsoftupdate).setOnClickListener(this);
		findViewById(R.id.trSettingWarning).setOnClickListener(this);
		findViewById(R.id.setting_back).setOnClickListener(this);
		findViewById(R.id.setting_set_default).setOnClickListener(this);
		// The shared layout's up and down controls are hidden on this screen.
		findViewById(R.id.setting_up).setVisibility(View.GONE);
		findViewById(R.id.setting_down).setVisibility(View.GONE);
		initData();
	}

	private void initData() {
		// GPS
		boolean bGpsStatus = TeltelioConfig.getInstance().getGpsStatus();
		((ToggleButton) findViewById(R.id.tbSettingGps)).setChecked(bGpsStatus);

		// MODE
		setMatchModeData();
		// UNIT
		setUnitData();
	}

	private void setGpsData() {
		// With device GPS off, the stored flag stays unchanged. The toggle is forced unchecked and
		// the dialog offers the system settings.
		if (!TeltelioTools.getGPSEnabled(getApplicationContext())) {
			((ToggleButton) findViewById(R.id.tbSettingGps)).setChecked(false);
			showDialog(DLG_GPS_SETTING);
		} else {
			// With GPS on, the flag is flipped and read back, so the toggle shows what
			// TeltelioConfig kept. For example, a stored true becomes false and the toggle turns
			// unchecked.
			boolean bGpsStatus = TeltelioConfig.getInstance().getGpsStatus();
			TeltelioConfig.getInstance().setGpsStatus(!bGpsStatus);
			bGpsStatus = TeltelioConfig.getInstance().getGpsStatus();
			((ToggleButton) findViewById(R.id.tbSettingGps))
					.setChecked(bGpsStatus);

			// 还是发送路径规划消息
			Intent intentMessage = new Intent(
					"com.teltelio.naviservice.calcroute.action");
			intentMessage.putExtra("need_calcroute", 0);
			sendBroadcast(intentMessage);
		}
	}

	/**
	 * 匹配模式信息
	 */
	private void setMatchModeData() {
		// The native mode is used directly as an array index, so it must stay below the length of
		// settingMatchMode.
		int mode = GetMatchMode();
		String[] strMode = getResources().getStringArray(R.array.settingMatchMode);
		((TextView) findViewById(R.id.tvSetttingMatchModeMsg)).setText(strMode[mode]);
	}
	/**
	 * unit metric/British setting
	 */
	private void setUnitData() {
		int unit = GetUnit();
		// Metric is the starting label, so any unit other than 0 or 1 also shows metric.
		String strUnit = getString(R.string.metric);
		switch (unit) {
		case 0:
			strUnit = getString(R.string.metric);
			break;
		case 1:
			strUnit = getString(R.string.british);
			break;
		default:
			break;
		}
		((TextView) findViewById(R.id.setting_system_list_unit_state))
				.setText(strUnit);
	}

	/**
	 * The mode and unit values used by these accessors are the list indexes returned by
	 * SettingListActivity.
	 */
	public native int GetMatchMode();

	public native void SetMatchMode(int iMode);


	public native int GetUnit();

	public native void SetUnit(int iUnit);

	public native int SetSystemToDefault();
}
