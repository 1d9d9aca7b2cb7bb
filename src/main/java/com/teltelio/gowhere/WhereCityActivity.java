/*
 * Lets the user choose where a road search runs: in the current city, in a typed city name or
 * through a province list, and shows the current city name. onCreate makes sure TeltelioConfig
 * exists, registers a preference listener and fills the screen. A change to curr_city_name is
 * posted to myHandler, which rereads the name into the label; onResume rereads it as well. Each
 * row click passes the set_home and is_crossroad flags on to the next screen.
 */
package com.teltelio.gowhere;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

public class WhereCityActivity extends Activity implements View.OnClickListener, TeltelioDefs {

	private MyOnSharedPreference mSharePreferenceListener = null;

	private final static int MSG_UPDATE_UI = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.wherecity_activity);

		TeltelioHwnd.addActivity(this);
		// getInstance stays null until initPreferences has run, so the config is created here only
		// if no earlier screen created it.
		if (TeltelioConfig.getInstance() == null) {
			TeltelioConfig.initPreferences(this);
		}

		mSharePreferenceListener = new MyOnSharedPreference();
		// Registered here and unregistered in onDestroy, so label updates stop once the screen is
		// gone.
		TeltelioConfig.getInstance().registerOnSharedPreferenceChangeListener(mSharePreferenceListener);

		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rereads the stored name on every return to the screen, so the label matches the stored
		// value.
		String name = TeltelioConfig.getInstance().getCurrentCityName();

		((TextView) (this.findViewById(R.id.tvCurrentCity))).setText(name);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			this.finish();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TeltelioConfig.getInstance().unregisterOnSharedPreferenceChangeListener();
		mSharePreferenceListener = null;
	}

	private void init() {
		((TextView) this.findViewById(R.id.tvHeaderTitle)).setText(R.string.go_city_wherecity);

		this.findViewById(R.id.trCurrentCity).setOnClickListener(tableClickListener);
		this.findViewById(R.id.trCityInput).setOnClickListener(tableClickListener);
		this.findViewById(R.id.trCitySelect).setOnClickListener(tableClickListener);

		this.findViewById(R.id.ivFinish).setOnClickListener(this);
		this.findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.ivUp).setVisibility(View.GONE);
		this.findViewById(R.id.ivDown).setVisibility(View.GONE);

		// A null or empty current city name is replaced with the default city string, so the label
		// never starts blank.
		if (TextUtils.isEmpty(TeltelioConfig.getInstance().getCurrentCityName())) {
			TeltelioConfig.getInstance().setCurrentCityName(getString(R.string.go_def_city_name));
		}

		((TextView) (this.findViewById(R.id.tvCurrentCity))).setText(TeltelioConfig.getInstance().getCurrentCityName());

		boolean bSetHome = this.getIntent().getBooleanExtra("set_home", false);
		if (bSetHome) {
			TeltelioHwnd.addActivityHome(this);
		}
	}

	/**
	 * Updates the label on the handler's thread, rereading the stored name instead of taking it
	 * from the message.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_UI:
				String name = TeltelioConfig.getInstance().getCurrentCityName();

				((TextView) (WhereCityActivity.this.findViewById(R.id.tvCurrentCity))).setText(name);
				break;
			default:
				break;
			}
		}

	};

	private View.OnClickListener tableClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The flags are read from this activity's intent on each click and added to whichever
			// intent the clicked row builds.
			Intent intent = new Intent();
			Intent tmp = WhereCityActivity.this.getIntent();
			boolean bSetHome = tmp.getBooleanExtra("set_home", false);
			boolean bCrossroad = tmp.getBooleanExtra("is_crossroad", false);
			switch (v.getId()) {
			case R.id.trCurrentCity: {
				// Copies the current city id and name into the query city fields, so the road
				// search that follows runs in the current city. For a crossroad search the title
				// asks for the first road name.
				TeltelioConfig.getInstance().setCityId(TeltelioConfig.getInstance().getCurrentCityId());
				TeltelioConfig.getInstance().setCityName(TeltelioConfig.getInstance().getCurrentCityName());
				intent.setClass(WhereCityActivity.this, InputNameActivity.class);
				intent.putExtra("Query_type", "road");
				if (bCrossroad) {
					intent.putExtra("title_name", getString(R.string.go_input_first_road_name));
				} else {
					intent.putExtra("title_name", getString(R.string.go_input_road_name));
				}
				break;
			}

			case R.id.trCityInput: {
				intent.setClass(WhereCityActivity.this, InputNameActivity.class);
				intent.putExtra("Query_type", "city");
				intent.putExtra("title_name", getString(R.string.go_input_province_name));
				break;
			}
			case R.id.trCitySelect: {
				intent.setClass(WhereCityActivity.this, ProvinceListActivity.class);
				break;
			}
			default:
				break;
			}

			intent.putExtra("set_home", bSetHome);
			intent.putExtra("is_crossroad", bCrossroad);
			startActivity(intent);
		}
	};

	private class MyOnSharedPreference implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Null keys are ignored, and only curr_city_name triggers a refresh. The refresh is
			// posted through myHandler instead of touching the view here.
			if (key != null) {
				if ("curr_city_name".equals(key)) {
					myHandler.sendEmptyMessage(MSG_UPDATE_UI);
				}
			}

		}

	}

}
