/*
 * Shows the track settings screen, with a toggle for track recording and a row that opens
 * SettingListActivity to pick the record mode. Both values live in native code. The toggle flips
 * the native flag and reads it back. The mode result is matched by its display text and stored as
 * a unit number. init wires the listeners and reads the native values into the views, and it runs
 * again after a restore to defaults.
 */
package com.teltelio.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.ClearRecordActivity;

import java.util.ArrayList;

public class SettingTrackActivity extends Activity implements View.OnClickListener,
		TeltelioDefs {

	/**
	 * Request codes; onActivityResult acts on the track mode and default codes.
	 */
	private static final int REQ_CODE_DEF = 12;
	private static final int REQ_CODE_TRACK_MODE = 11;
	private static final int REQ_CODE_TRACK_RECORD = 8;
	private static final int REQ_CODE_TRAKE_COVER = 9;

	static {
		// The native methods at the end of the class resolve against these libraries.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingtrack_activity);
		init();
	}

	/**
	 * 监听表项点击事件
	 */
	private View.OnClickListener tableClickListener = new View.OnClickListener() {
		// The Intent is reused, and the mode case resets its class and extras on each click.
		Intent intent = new Intent();

		@Override
		public void onClick(View v) {
			// Only the mode row is attached to this listener in init, so the switch sets
			// REQ_CODE_TRACK_MODE before starting the list.
			int reqCodeId = 127;
			switch (v.getId()) {
			case R.id.setting_track_main_mode:
				reqCodeId = REQ_CODE_TRACK_MODE;
				intent.setClass(SettingTrackActivity.this,
						SettingListActivity.class);
				String[] btnStrings = getApplicationContext().getResources()
						.getStringArray(R.array.recordMode);
				ArrayList<String> keylist = new ArrayList<String>();
				for (String str : btnStrings) {
					keylist.add(str);
				}
				intent.putStringArrayListExtra("setting_detail", keylist);
				intent.putExtra("title_name",
						getString(R.string.setting_track_mode));
				break;
			}
			try {
				startActivityForResult(intent, reqCodeId);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	};

	private void init() {
		findViewById(R.id.setting_track_main_mode).setOnClickListener(
				tableClickListener);
		((TextView) findViewById(R.id.tvHeaderTitle))
				.setText(R.string.setting_track);
		// 查看按钮事件
		findViewById(R.id.setting_back).setOnClickListener(this);
		// 查看按钮事件
		findViewById(R.id.setting_set_default).setOnClickListener(this);
		
		// The row and the toggle both reach the same case in onClick.
		findViewById(R.id.trTrackRecord).setOnClickListener(this);
		findViewById(R.id.tbTrackRecordOnOff).setOnClickListener(this);
		findViewById(R.id.setting_up).setVisibility(View.GONE);
		findViewById(R.id.setting_down).setVisibility(View.GONE);
		//数据覆盖
		int bTrackRecrdOn = GetTrackRecord();
		int trackTrackUnit = GetRecordUnit();
		((ToggleButton) findViewById(R.id.tbTrackRecordOnOff))
				.setChecked(bTrackRecrdOn != 0);
		// Unit 0 is distance, 1 is time and 2 is self-motion; values outside these keep the
		// self-motion label.
		String strtrackRecordMode = getString(R.string.self_motion);
		switch (trackTrackUnit) {
		case 1:
			strtrackRecordMode = getString(R.string.setting_track_mode_time);
			break;
		case 0:
			strtrackRecordMode = getString(R.string.setting_track_mode_distance);
			break;
		case 2:
			strtrackRecordMode = getString(R.string.self_motion);
			break;
		}
		((TextView) findViewById(R.id.setting_track_main_mode_content))
				.setText(strtrackRecordMode);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.setting_back:
			finish();
			break;
		case R.id.setting_set_default:// 恢复出厂设置项
			intent = new Intent(SettingTrackActivity.this,
					ClearRecordActivity.class);
			intent.putExtra("title_name",
					getString(R.string.setting_restore_default));
			startActivityForResult(intent, REQ_CODE_DEF);
			break;
		case R.id.trTrackRecord:
		case R.id.tbTrackRecordOnOff:
			// Flips the native flag, so 0 becomes 1 and any nonzero becomes 0. It then reads the
			// flag back, so the toggle shows the stored value rather than the click's own state.
			int nOnOff = GetTrackRecord();
			SetTrackRecord(nOnOff == 0 ? 1 : 0);
			((ToggleButton) findViewById(R.id.tbTrackRecordOnOff))
					.setChecked(GetTrackRecord() == 0 ? false : true);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored. setting_result is read before the switch, but
		// only the mode case uses it.
		if (resultCode == Activity.RESULT_OK) {
			String strRet = data.getStringExtra("setting_result");
			switch (requestCode) {
			case REQ_CODE_TRACK_MODE:// 轨迹
				((TextView) findViewById(R.id.setting_track_main_mode_content))
						.setText(strRet);
				// The text is compared with the mode labels: distance stores 0, time stores 1, and
				// anything else, including self-motion, stores 2. This matches the switch in init.
				if (strRet
						.equals(getString(R.string.setting_track_mode_distance))) {
					SetRecordUnit(0);
				} else if (strRet
						.equals(getString(R.string.setting_track_mode_time))) {
					SetRecordUnit(1);
				} else
					SetRecordUnit(2);
				break;
			case REQ_CODE_DEF:// 设置为默认值情况时
				// After restoring defaults, init redraws the toggle and mode label from the native
				// values.
				SetTrackToDefault();
				init();
				break;
			}
		}
	}

	/**
	 * Of these natives, this class calls the default reset, the record flag pair and the record
	 * unit pair.
	 */
	public native void SetTrackToDefault();

	public native int GetTrackRecordMode();

	public native void SetTrackRecordMode(int iMode);

	public native int GetRecordUnit();

	public native void SetRecordUnit(int iUnit);

	public native void SetTrackRecord(int iMode);

	public native int GetTrackRecord();

}
