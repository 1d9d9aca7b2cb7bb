/*
 * Settings screen for an alarm whose on/off state, fix mode and speed are read and written through
 * native methods. Row taps open sub-screens (type chooser, speed list and restore-default
 * confirmation) under their own request codes. onActivityResult applies the returned choice
 * natively and then refreshes the views. The toggles write native state directly. After each
 * write, the views are set from the native getters rather than from the requested value.
 */
package com.teltelio.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.ArrayList;

public class SettingAlarmActivity extends Activity implements View.OnClickListener, TeltelioDefs{

	/**
	 * Speed entries from R.array.settingAlarmSpeed. Their order matches the list sent to
	 * SettingListActivity, so the returned index maps back to an entry.
	 */
	private String[] mAlarmSpeed = null;
	
	private static final int REQ_TYPE = 0;
	private static final int REQ_SPPED = 1;
	private static final int REQ_DEF = 2;

	static{
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_alarm_activity);
		TeltelioHwnd.addActivity(this);
		init();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_back:
			finish();
			break;
		case R.id.setting_set_default:{
			
			Intent intent = new Intent(this, ClearRecordActivity.class);
			intent.putExtra("title_name", getString(R.string.setting_restore_default));
			startActivityForResult(intent, REQ_DEF);
		}
			break;
		case R.id.trSettingAlarmOnOff:
			// The row and the toggle both invert the native state and then re-sync the toggle from
			// the getter.
			SetAlarmOnoff(!GetAlarmOnoff());
			((ToggleButton)findViewById(R.id.tbSettingAlarmOnOff)).setChecked(GetAlarmOnoff());
			break;
		case R.id.tbSettingAlarmOnOff:
			SetAlarmOnoff(!GetAlarmOnoff());
			((ToggleButton)findViewById(R.id.tbSettingAlarmOnOff)).setChecked(GetAlarmOnoff());
			break;
		case R.id.trSettingAlarmType:{
			Intent intent = new Intent(getApplicationContext(), SettingAlarmTypeActivity.class);
			startActivityForResult(intent, REQ_TYPE);
		}
			break;
		case R.id.tbSettingAlarmType:{
			// The toggle switches between 0 and 0x001f (31). setAlarmType shows 0 as off, 31 as on
			// and any other mode as custom.
			if(GetAlarmFixmode() == 0) {
				SetAlarmFixmode(0x001f);
			} else {
				SetAlarmFixmode(0x0000);
			}
			
			setAlarmType();
		}
			break;
		case R.id.trSettingAlarmSpeed:{
			Intent intent = new Intent(getApplicationContext(), SettingListActivity.class);
			String format = getString(R.string.setting_alarm_speed_format);
			ArrayList<String> speedlist = new ArrayList<String>();
			// Each entry is shown through setting_alarm_speed_format. The stored value stays the
			// raw array string.
			for (String speed : mAlarmSpeed) {
				speedlist.add(String.format(format, speed));
			}
			intent.putStringArrayListExtra("setting_detail", speedlist);
			intent.putExtra("title_name", getString(R.string.setting_alarm_speed));
			startActivityForResult(intent, REQ_SPPED);
		}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed sub-screen leaves the settings untouched.
		if(resultCode != RESULT_OK){
			return;
		}
		switch (requestCode) {
		case REQ_TYPE:{
			// A missing "id" extra gives mode 0, which shows as off.
			int type = data.getIntExtra("id", 0);
			SetAlarmFixmode(type);
			setAlarmType();
			}
			break;
		case REQ_SPPED:{
			int index = data.getIntExtra("setting_ret_idx", 0);
			String format = getString(R.string.setting_alarm_speed_format);
			// The returned index selects the raw entry, which must parse as an integer. A missing
			// index picks the first entry.
			SetAlarmFixsl(Integer.valueOf(mAlarmSpeed[index]));
			((TextView)findViewById(R.id.tvSettingAlarmSpeedMsg)).setText(String.format(format,String.valueOf(GetAlarmFixsl())));
			}
			break;
		case REQ_DEF:
			// Restores the native defaults and then reloads every view from the getters.
			SetDefAlarm();
			initData();
			break;
		}
	}

	private void init() {
		((TextView)findViewById(R.id.tvHeaderTitle)).setText(R.string.setting_alarm);
		
		findViewById(R.id.setting_up).setVisibility(View.GONE);
		findViewById(R.id.setting_down).setVisibility(View.GONE);
		
		findViewById(R.id.setting_back).setOnClickListener(this);
		findViewById(R.id.setting_set_default).setOnClickListener(this);
		findViewById(R.id.trSettingAlarmOnOff).setOnClickListener(this);
		findViewById(R.id.trSettingAlarmType).setOnClickListener(this);
		findViewById(R.id.trSettingAlarmSpeed).setOnClickListener(this);
		findViewById(R.id.tbSettingAlarmOnOff).setOnClickListener(this);
		findViewById(R.id.tbSettingAlarmType).setOnClickListener(this);
		
		Resources resources = this.getResources();
		// Must be loaded before initData, which iterates over the entries.
		mAlarmSpeed = resources.getStringArray(R.array.settingAlarmSpeed);
		
		initData();
	}

	private void initData() {
		((ToggleButton)findViewById(R.id.tbSettingAlarmOnOff)).setChecked(GetAlarmOnoff());
		setAlarmType();
		
		// The label is set from the first entry that starts with the speed text. For example,
		// speed 8 would match an entry "80" listed earlier. If nothing matches, the label keeps
		// its previous text.
		String speed = String.valueOf(GetAlarmFixsl());
		for (String str : mAlarmSpeed) {
			if(str.startsWith(speed)){
				String format = getString(R.string.setting_alarm_speed_format);
				((TextView)findViewById(R.id.tvSettingAlarmSpeedMsg)).setText(String.format(format,speed));
				break;
			}
		}
	}

	private void setAlarmType() {
		int type = GetAlarmFixmode();
		((ToggleButton)findViewById(R.id.tbSettingAlarmType)).setChecked(type != 0 ? true : false);
		if(type == 0){
			((TextView)findViewById(R.id.tvSettingAlarmTypeMsg)).setText(getString(R.string.setting_off));
		}else if(type == 31){
			((TextView)findViewById(R.id.tvSettingAlarmTypeMsg)).setText(getString(R.string.setting_on));
		}else{
			((TextView)findViewById(R.id.tvSettingAlarmTypeMsg)).setText(getString(R.string.setting_custom));
		}
	}
	
	public native int GetAlarmFixmode();
	public native void SetAlarmFixmode(int mode);
	public native int GetAlarmFixsl();
	public native void SetAlarmFixsl(int speed);
	public native boolean GetAlarmOnoff();
	public native void SetAlarmOnoff(boolean bOnOff);
	
	public native void SetDefAlarm(); 
}
