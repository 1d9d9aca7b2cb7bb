/*
 * Shows GPS satellite data: a sky plot drawn by EphemerisView, twelve signal bars with satellite
 * numbers, an accuracy figure and the current city name. Two broadcast receivers, registered in
 * onResume and unregistered in onPause, drive updates. One copies satellite data from
 * GpsStateListener's static fields into the bars and redraws the plot. The other shows the
 * accuracy carried in the broadcast's accuracy extra. Both ignore broadcasts while the config GPS
 * status is off.
 */
package com.teltelio.android.map;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsSatellite;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltelio.android.event.GpsStateListener;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.settings.configs.TeltelioConfig;

public class EphemerisActivity extends Activity implements OnClickListener,
		TeltelioDefs {

	private EphemerisView mEphemerisView = null;
	/**
	 * Twelve bar and label slots, filled in init; slot i shows the satellite at index i of
	 * GpsStateListener's array.
	 */
	private ImageView[] mIvSignal = new ImageView[12];
	private TextView[] mTvSignal = new TextView[12];
	private TextView mTvEstimationError = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ephemeris_activity);

		mEphemerisView = (EphemerisView) findViewById(R.id.viewEphemeris);
		mEphemerisView.setCompassView((ImageView) findViewById(R.id.ivCompass));
		TextView tvLocationCity = (TextView) findViewById(R.id.tvLocationCity);
		mTvEstimationError = (TextView) findViewById(R.id.tvEstimationError);

		// The default province name stays in place until init or setHDOP obtains a non-null city
		// name from the native call.
		tvLocationCity.setText(getString(R.string.go_def_prov_name));
		// An underlined __ is the placeholder for unknown accuracy, also used by both setHDOP
		// overloads.
		mTvEstimationError.setText(Html.fromHtml("<u>__</u>"));

		findViewById(R.id.BtnBackPreviousLevel).setOnClickListener(this);

		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Frees the plot's bitmaps; EphemerisView must not draw after this.
		mEphemerisView.destoryBitmap();
		// The receivers are nulled only here, after onPause has already unregistered them.
		mGpsReceiver = null;
		mHdopReceiver = null;
		mIvSignal = null;
		mTvSignal = null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered on every resume and paired with the unregister calls in onPause, so updates
		// arrive only while the screen is in the foreground.
		IntentFilter filterGps = new IntentFilter();
		filterGps
				.addAction("com.teltelio.android.map.ephemeris.action");
		registerReceiver(mGpsReceiver, filterGps);
		
		IntentFilter filterHdop = new IntentFilter();
		filterHdop.addAction("com.teltelio.android.map.ephemeris.hdop.action");
		registerReceiver(mHdopReceiver, filterHdop);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mGpsReceiver != null) {
			unregisterReceiver(mGpsReceiver);
		}
		if(mHdopReceiver != null){
			unregisterReceiver(mHdopReceiver);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.BtnBackPreviousLevel:
			finish();
			break;

		default:
			break;
		}
	}

	private void init() {

		mTvSignal[0] = (TextView) findViewById(R.id.ivSignalId1);
		mTvSignal[1] = (TextView) findViewById(R.id.ivSignalId2);
		mTvSignal[2] = (TextView) findViewById(R.id.ivSignalId3);
		mTvSignal[3] = (TextView) findViewById(R.id.ivSignalId4);
		mTvSignal[4] = (TextView) findViewById(R.id.ivSignalId5);
		mTvSignal[5] = (TextView) findViewById(R.id.ivSignalId6);
		mTvSignal[6] = (TextView) findViewById(R.id.ivSignalId7);
		mTvSignal[7] = (TextView) findViewById(R.id.ivSignalId8);
		mTvSignal[8] = (TextView) findViewById(R.id.ivSignalId9);
		mTvSignal[9] = (TextView) findViewById(R.id.ivSignalId10);
		mTvSignal[10] = (TextView) findViewById(R.id.ivSignalId11);
		mTvSignal[11] = (TextView) findViewById(R.id.ivSignalId12);

		mIvSignal[0] = (ImageView) findViewById(R.id.ivSignalColumns1);
		mIvSignal[1] = (ImageView) findViewById(R.id.ivSignalColumns2);
		mIvSignal[2] = (ImageView) findViewById(R.id.ivSignalColumns3);
		mIvSignal[3] = (ImageView) findViewById(R.id.ivSignalColumns4);
		mIvSignal[4] = (ImageView) findViewById(R.id.ivSignalColumns5);
		mIvSignal[5] = (ImageView) findViewById(R.id.ivSignalColumns6);
		mIvSignal[6] = (ImageView) findViewById(R.id.ivSignalColumns7);
		mIvSignal[7] = (ImageView) findViewById(R.id.ivSignalColumns8);
		mIvSignal[8] = (ImageView) findViewById(R.id.ivSignalColumns9);
		mIvSignal[9] = (ImageView) findViewById(R.id.ivSignalColumns10);
		mIvSignal[10] = (ImageView) findViewById(R.id.ivSignalColumns11);
		mIvSignal[11] = (ImageView) findViewById(R.id.ivSignalColumns12);

		String city = GetCurCityName();
		if (city != null) {
			TextView tvLocationCity = (TextView) findViewById(R.id.tvLocationCity);
			tvLocationCity.setText(city);
		}
	}

	/**
	 * pos is the count of valid entries and must not exceed 12, the number of bar slots. Bars
	 * change only once GpsStateListener reports a fix; otherwise the old bars stay and only the
	 * plot is redrawn.
	 */
	public void setGpsSatellite(int pos, GpsSatellite[] gpsSatellite) {
		if (GpsStateListener.mHasFixed) {
			// Null entries below pos are skipped and keep whatever that slot showed before.
			for (int i = 0; i < pos; i++) {
				GpsSatellite gpsS = gpsSatellite[i];
				if (gpsS != null) {
					int iID = gpsS.getPrn();
					float fSN = gpsS.getSnr();
					mTvSignal[i].setText(String.valueOf(iID));
					// Blue marks a satellite used in the fix, red one that is not, matching the
					// green and red points in the plot.
					if (gpsS.usedInFix()) {
						mIvSignal[i]
								.setBackgroundResource(R.drawable.ephemeris_signal_blue);
					} else {
						mIvSignal[i]
								.setBackgroundResource(R.drawable.ephemeris_signal_red);
					}
					ViewGroup.LayoutParams layoutParams = mIvSignal[i]
							.getLayoutParams();
					// Bar height in pixels is twice the SNR, truncated: an SNR of 35.5 gives 71.
					layoutParams.height = (int) (fSN * 2);
					mIvSignal[i].setLayoutParams(layoutParams);
					mIvSignal[i].setVisibility(View.VISIBLE);
				}
			}

			// Slots from pos up to 11 are cleared and hidden, so a drop from 8 to 5 satellites
			// hides bars 5 to 7.
			for (int i = pos; i < 12; i++) {
				mTvSignal[i].setText("");
				mIvSignal[i].setVisibility(View.GONE);
			}
		}

		// Redrawn even without a fix so the plot follows the current state.
		mEphemerisView.invalidate();
	}

	public void setHDOP(Location location) {
		int hdop = 0;
		if (null == location) {
			mTvEstimationError.setText(Html.fromHtml("<u>__</u>"));
		} else {
			// Accuracy is truncated with no scaling: 12.7 shows as 12. The float overload below
			// multiplies by 10 instead.
			hdop = (int) location.getAccuracy();
			mTvEstimationError.setText(Html.fromHtml("<u>" + hdop + "</u>"));
			String city = GetCurCityName();
			if (city != null) {
				TextView tvLocationCity = (TextView) findViewById(R.id.tvLocationCity);
				tvLocationCity.setText(city);
			}
		}
	}
	
	/**
	 * -1 is the sentinel for no value; it is also the default the receiver uses when the accuracy
	 * extra is missing.
	 */
	public void setHDOP(float accuracy) {
		int hdop = 0;
		if (-1 == accuracy) {
			mTvEstimationError.setText(Html.fromHtml("<u>__</u>"));
		} else {
			// Scaled by 10 and truncated: 1.27 shows as 12, and 0.05 shows as 0.
			hdop = (int) (accuracy * 10);
			mTvEstimationError.setText(Html.fromHtml("<u>" + hdop + "</u>"));
			String city = GetCurCityName();
			if (city != null) {
				TextView tvLocationCity = (TextView) findViewById(R.id.tvLocationCity);
				tvLocationCity.setText(city);
			}
		}
	}

	/**
	 * Fires on the ephemeris action and reads the satellite count and array straight from
	 * GpsStateListener's static fields, not from the intent.
	 */
	public BroadcastReceiver mGpsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (TeltelioConfig.getInstance().getGpsStatus()) {
				setGpsSatellite(GpsStateListener.mPosition,
						GpsStateListener.mGpsSatellite);
			}
		}
	};
	
	public BroadcastReceiver mHdopReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra becomes -1, which setHDOP shows as the __ placeholder.
			float accuracy = intent.getFloatExtra("accuracy", -1f);
			if (TeltelioConfig.getInstance().getGpsStatus()) {
				setHDOP(accuracy);
			}
		}
	};

	/**
	 * May return null, in which case callers leave the city text unchanged.
	 */
	public native String GetCurCityName();

}
