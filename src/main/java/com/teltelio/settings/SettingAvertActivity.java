/*
 * Edits four route-avoidance flags held as one bitmask. The caller passes the current mask in the
 * intent extra "ParaSettingToList". The edited mask goes back under "setting_avert_result". Bits
 * 0x01, 0x02, 0x04 and 0x08 map to the turning, highway, ground and toll-station toggles, in that
 * order. Both ways of leaving go through backResult, which sets the result and finishes.
 */
package com.teltelio.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teltelio.android.map.R;

/**
 * 设置规避
 */
public class SettingAvertActivity extends Activity implements View.OnClickListener {

	private ToggleButton	toggleButtonTurning;
	private ToggleButton	toggleButtonHighway;
	private ToggleButton	toggleButtonGround;
	private ToggleButton	toggleButtonTollStation;

	/**
	 * The toggle fields stay null until onCreate binds them, so backResult depends on onCreate
	 * having run.
	 */
	public SettingAvertActivity() {
		toggleButtonTurning = null;
		toggleButtonHighway = null;
		toggleButtonGround = null;
		toggleButtonTollStation = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingavert_activity);
		((TextView) findViewById(R.id.tvHeaderTitle)).setText(R.string.setting_nav_avoid);
		findViewById(R.id.setting_back).setOnClickListener(this);
		findViewById(R.id.setting_set_default).setVisibility(View.GONE);
		findViewById(R.id.setting_up).setVisibility(View.GONE);
		findViewById(R.id.setting_down).setVisibility(View.GONE);
		toggleButtonTurning = (ToggleButton) findViewById(R.id.setting_avert_list_road_01_turning_button);
		toggleButtonHighway = (ToggleButton) findViewById(R.id.setting_avert_list_road_02_highway_button);
		toggleButtonGround = (ToggleButton) findViewById(R.id.setting_avert_list_road_03_ground_button);
		toggleButtonTollStation = (ToggleButton) findViewById(R.id.setting_avert_list_road_04_tollstation_button);

		// A missing extra defaults to 0, which leaves all four toggles off. Example: 0x0A checks
		// highway (0x02) and toll station (0x08).
		int iExtra = getIntent().getIntExtra("ParaSettingToList", 0);
		toggleButtonTurning.setChecked((iExtra & 0x01) != 0);
		toggleButtonHighway.setChecked((iExtra & 0x02) != 0);
		toggleButtonGround.setChecked((iExtra & 0x04) != 0);
		toggleButtonTollStation.setChecked((iExtra & 0x08) != 0);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_back:
			backResult();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		backResult();
		super.onBackPressed();
	}

	private void backResult() {
		// Example: if only the ground toggle is checked, the result is 0x04.
		int checkButtonState = 0;
		checkButtonState |= (toggleButtonTurning.isChecked() ? 0x01 : 0x00);
		checkButtonState |= (toggleButtonHighway.isChecked() ? 0x02 : 0x00);
		checkButtonState |= (toggleButtonGround.isChecked() ? 0x04 : 0x00);
		checkButtonState |= (toggleButtonTollStation.isChecked() ? 0x08 : 0x00);
		Intent intent = new Intent();
		intent.putExtra("setting_avert_result", checkButtonState);
		this.setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
