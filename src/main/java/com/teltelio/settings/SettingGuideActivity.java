/*
 * Shows a guide-settings screen with a single toggle and returns its state to the caller. The
 * caller passes a bit mask in ParaSettingToList, and bit 0 sets the toggle on open. Leaving by the
 * back key or the header back icon packs the toggle into bit 0 of setting_guide_result and returns
 * it with RESULT_OK.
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
 * 导航引导设置界面
 */
public class SettingGuideActivity extends Activity implements View.OnClickListener {
	
	private ToggleButton toggleButtonVirtualMap = null; // 路口放大图

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingguide_activity);
		((TextView)findViewById(R.id.tvHeaderTitle)).setText(R.string.setting_nav_leader);
		findViewById(R.id.setting_back).setOnClickListener(this);
		findViewById(R.id.setting_set_default).setVisibility(View.GONE);
		findViewById(R.id.setting_up).setVisibility(View.GONE);
		findViewById(R.id.setting_down).setVisibility(View.GONE);
		
		toggleButtonVirtualMap = (ToggleButton) findViewById(R.id.setting_guide_list_road_01_turning_button);
		int iToggleSettingValue = getIntent().getIntExtra("ParaSettingToList", 0);
		// Only bit 0 is read: a value of 3 turns the toggle on and 2 leaves it off. A missing
		// extra defaults to 0.
		toggleButtonVirtualMap.setChecked((1 & iToggleSettingValue) != 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_back:
			backResult();
			break;
		}
	}
	
	/**
	 * 设置返回按钮，实现返回显示设置界面
	 */
	@Override
	public void onBackPressed() {
		// The result is set and finish requested before super runs, so the caller also gets the
		// toggle state on back.
		backResult();
		super.onBackPressed();
	}
	
	/**
	 * 保存选中的值
	 */
	private void backResult(){
		int checkButtonState = 0;
		// The result mask carries bit 0 only; other bits of the incoming mask are not passed back.
		checkButtonState |= toggleButtonVirtualMap.isChecked() ? 1 : 0;
		
		Intent i = new Intent();
		i.putExtra("setting_guide_result", checkButtonState);
		setResult(RESULT_OK, i);
		finish();
	}
}
