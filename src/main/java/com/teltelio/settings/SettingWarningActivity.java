/*
 * Shows the safety disclaimer layout under the shared header, which is cut down to a title and a
 * close button that finishes the screen.
 */
package com.teltelio.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.R;

/**
 * Shows the safety disclaimer.
 */
public class SettingWarningActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_warning_activity);

		findViewById(R.id.ivFinish).setOnClickListener(this);
		// The header's up and down arrows are removed, and llEdit is made INVISIBLE so it keeps
		// its space in the layout.
		findViewById(R.id.ivUp).setVisibility(View.GONE);
		findViewById(R.id.ivDown).setVisibility(View.GONE);
		findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.tvHeaderTitle)).setText(getString(R.string.setting_warning));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// ivFinish is the only view given this listener in onCreate.
		case R.id.ivFinish:
			finish();
			break;
		default:
			break;
		}
	}
}
