/*
 * Shows a small menu of navigation-status rows and returns the tapped row's choice to the caller.
 * Tapping a row puts an "update_state" code in a RESULT_OK intent and closes the screen, while the
 * finish button closes it without a result. The "Naviing" extra decides whether the first three
 * rows are shown.
 */
package com.teltelio.android.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.teltelio.android.tools.TeltelioDefs;

public class NavigateMapStateActivity extends Activity implements OnClickListener, TeltelioDefs {

	/**
	 * Maps the tapped row to a code from 0 to 4 in screen order: remaining distance 0, remaining
	 * time 1, arrival time 2, drive direction 3, current time 4. An unknown id keeps the default
	 * of 4.
	 */
	private OnClickListener tableClickListener = new OnClickListener() {
		public void onClick(View v) {
			int updateState = 4;
			switch (v.getId()) {
				case R.id.trRemainDis: {
					updateState = 0;
				          break;
				         }
				case R.id.trRemainTime: {
					updateState = 1;
				           break;
				          }
				case R.id.trArrivedTime: {
					updateState = 2;
				        break;
				       }
				case R.id.trDriveDir: {
					updateState = 3;
				       break;
				      }
				case R.id.trCurrentTime: {
					updateState = 4;
				        break;
				       }
				default:
					break;
			}

			Intent intent = new Intent();
			intent.putExtra("update_state", updateState);
			// The result is set before finish() so that the activity that started this one for a
			// result receives it.
			NavigateMapStateActivity.this.setResult(RESULT_OK, intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigatemap_state_activity);
		init();
	}

	/**
	 * Closing here sets no result, so a caller that started this screen for a result gets
	 * RESULT_CANCELED.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		}
	}

	private void init() {
		TextView titleText = (TextView) findViewById(R.id.tvHeaderTitle);
		titleText.setText(R.string.navi_state);
		findViewById(R.id.trRemainDis).setOnClickListener(tableClickListener);
		findViewById(R.id.trRemainTime).setOnClickListener(tableClickListener);
		findViewById(R.id.trArrivedTime).setOnClickListener(tableClickListener);
		findViewById(R.id.trDriveDir).setOnClickListener(tableClickListener);
		findViewById(R.id.trCurrentTime).setOnClickListener(tableClickListener);

		// 如果非导航状态，不显示表项
		boolean bNaviing = false;
		Intent intent = getIntent();
		if (null != intent) {
			bNaviing = intent.getBooleanExtra("Naviing", false);
		}
		if (!bNaviing) {
			findViewById(R.id.trRemainDis).setVisibility(View.GONE);
			// Each hidden row's separator is hidden as well, so no stray divider is left; the
			// direction and current-time rows stay visible in both cases.
			findViewById(R.id.trRemainDisSep).setVisibility(View.GONE);
			findViewById(R.id.trRemainTime).setVisibility(View.GONE);
			findViewById(R.id.trRemainTimeSep).setVisibility(View.GONE);
			findViewById(R.id.trArrivedTime).setVisibility(View.GONE);
			findViewById(R.id.trArrivedTimeSep).setVisibility(View.GONE);
        }	
		findViewById(R.id.ivFinish).setOnClickListener(this);

		// INVISIBLE keeps the edit area's space in the layout, while GONE removes the arrow
		// buttons entirely.
		findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		findViewById(R.id.ivUp).setVisibility(View.GONE);
		findViewById(R.id.ivDown).setVisibility(View.GONE);
	}	
}
