/*
 * Shows the time settings screen, where the time zone and time format rows open list screens and
 * their results are stored through native setters. Zone names come from GetTimeZoneList as one
 * string separated by '#'. The stored zone is an index into that split list. init both wires
 * listeners and fills the summaries, and it runs again after a restore to defaults to redraw the
 * current values.
 */
package com.teltelio.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.ClearRecordActivity;

public class SettingTimeActivity extends Activity implements View.OnClickListener,
		TeltelioDefs {

	/**
	 * Request codes tell onActivityResult which child screen replied.
	 */
	private static final int REQ_CODE_DEF = 2;
	private static final int REQ_CODE_TIMEZONE = 0;
	private static final int REQ_CODE_TIME_FORMAT = 1;

	static {
		// The native methods at the end of the class resolve against these libraries.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_time_activity);
		init();
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.setting_back:
			finish();
			break;
		case R.id.setting_set_default:// 恢复出厂设置项
			intent = new Intent(SettingTimeActivity.this,
					ClearRecordActivity.class);
			intent.putExtra("title_name",
					getString(R.string.setting_restore_default));
			startActivityForResult(intent, REQ_CODE_DEF);
			break;
		default:
			break;
		}
	}

	private View.OnClickListener tableClickListener = new View.OnClickListener() {
		// One Intent serves both rows; only its target class changes and no extras are added.
		Intent intent = new Intent();

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.trTimezone:
				intent.setClass(SettingTimeActivity.this, SettingZoneList.class);
				startActivityForResult(intent, REQ_CODE_TIMEZONE);
				break;
			case R.id.trTimeformat:
				intent.setClass(SettingTimeActivity.this,
						SettingTimeListActivity.class);
				startActivityForResult(intent, REQ_CODE_TIME_FORMAT);
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_CODE_TIMEZONE:
			// 时区
			if (resultCode == Activity.RESULT_OK) {// 只关心选择好的结果
				// The fallback of 8 applies only when the reply lacks setting_result.
				int iZone = data.getIntExtra("setting_result", 8);
				String strZoneList = GetTimeZoneList();

				// For example, the list "A#B#C" with iZone 1 gives "B". The standard-time text is
				// then stripped from that label before display.
				String strZone = strZoneList.split("#")[iZone];
				String strStandardTime = getString(R.string.standard_time);
				strZone = strZone.replace(strStandardTime, "");

				SetTimeZone(iZone);
				((TextView) findViewById(R.id.tvTimezoneSummary))
						.setText(strZone);
			}
			break;
		case REQ_CODE_TIME_FORMAT:
			// 时间格式
			if (resultCode == Activity.RESULT_OK) {// 只关心选择好的结果
				String strTimeType = data.getStringExtra("setting_result");
				// Only the exact twenty-four label stores format 0; any other returned text stores
				// 1.
				if (strTimeType.equals(getString(R.string.twenty_four)))
					SetTimeFormat(0);
				else
					SetTimeFormat(1);

				((TextView) findViewById(R.id.tvTimeformatSummary))
						.setText(strTimeType);
			}
			break;
		case REQ_CODE_DEF:// 设置为默认值情况时
			if (resultCode == Activity.RESULT_OK) {
				// Restores the native defaults, then re-runs init so both summaries show them;
				// init also reassigns the same listeners.
				SetTimeToDefault();
				init();
			}
			break;
		default:
			break;
		}
	}

	private void init() {
		((TextView) findViewById(R.id.tvHeaderTitle))
				.setText(R.string.setting_time);
		findViewById(R.id.trTimezone).setOnClickListener(tableClickListener);
		findViewById(R.id.trTimeformat).setOnClickListener(tableClickListener);

		// 查看按钮事件
		findViewById(R.id.setting_back).setOnClickListener(this);
		findViewById(R.id.setting_set_default).setOnClickListener(this);
		findViewById(R.id.setting_up).setVisibility(View.GONE);
		findViewById(R.id.setting_down).setVisibility(View.GONE);

		// 获取值覆盖
		String strZoneList = GetTimeZoneList();
		String[] strZoneArray = strZoneList.split("#");

		int iZone = GetTimeZone();
		int iTimeType = GetTimeFormat();

		// The stored zone must be a valid index into the split list, as in onActivityResult.
		String strZone = strZoneArray[iZone];
		String strStandardTime = getString(R.string.standard_time);
		strZone = strZone.replace(strStandardTime, "");

		String strTimeType;
		// Format 0 shows the 24-hour label; every other value shows the 12-hour one.
		if (iTimeType == 0)
			strTimeType = getString(R.string.twenty_four);
		else
			strTimeType = getString(R.string.twelve);
		((TextView) findViewById(R.id.tvTimezoneSummary)).setText(strZone);
		((TextView) findViewById(R.id.tvTimeformatSummary))
				.setText(strTimeType);
	}

	public native String GetTimeZoneList();

	public native int GetTimeZone();

	public native void SetTimeZone(int iZone);

	public native int GetTimeFormat();

	public native void SetTimeFormat(int iTimeType);

	public native void SetTimeToDefault();
}
