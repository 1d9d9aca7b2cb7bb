/*
 * Category picker for nearby searches. Each table row sends a category id and label, together with
 * the current centre, to BaiduMapSearchSubActivity. The "other" row instead asks InputNameActivity
 * for a keyword and hands it straight to BaiduMapDisplayActivity. The centre defaults to my
 * location and is changed through NearPointActivity, whose result updates bLocationCenter,
 * centerPOI and centerName. Every search this screen launches reads those three fields.
 */
package com.teltelio.baidumap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.gowhere.NearPointActivity;
import com.teltelio.settings.configs.TeltelioHwnd;

public class BaiduMapSearchActivity extends Activity implements
		OnClickListener, TeltelioDefs {
	private TextView etSearchCenter = null;
	/**
	 * The two request codes tell onActivityResult which flow a result belongs to.
	 */
	private static final int REQ_CODE_SETTING_CENTER = 0;
	private static final int REQ_CODE_INPUT_OTHER = 1;

	/**
	 * True means search around my location; centerPOI stays null until a point is picked.
	 */
	private boolean bLocationCenter = true;
	private POIParcel centerPOI = null;
	private String centerName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baidumap_search_activity);
		TeltelioHwnd.addActivity(this);
		init();
	}

	private void init() {
		((TextView) findViewById(R.id.tvHeaderTitle)
				.findViewById(R.id.tvHeaderTitle))
				.setText(R.string.baidu_map_search);
		// All eight category rows share tableClickListener; the header buttons and the centre
		// field go to onClick.
		findViewById(R.id.trRestaurant).setOnClickListener(tableClickListener);
		findViewById(R.id.trTraffic).setOnClickListener(tableClickListener);
		findViewById(R.id.trEntertainment).setOnClickListener(
				tableClickListener);
		findViewById(R.id.trBank).setOnClickListener(tableClickListener);
		findViewById(R.id.trStay).setOnClickListener(tableClickListener);
		findViewById(R.id.trShopping).setOnClickListener(tableClickListener);
		findViewById(R.id.trLife).setOnClickListener(tableClickListener);
		findViewById(R.id.trOther).setOnClickListener(tableClickListener);
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivUp).setOnClickListener(this);
		findViewById(R.id.ivDown).setOnClickListener(this);
		// INVISIBLE keeps the edit area's space in the layout, while GONE removes the arrows
		// entirely.
		findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		findViewById(R.id.ivUp).setVisibility(View.GONE);
		findViewById(R.id.ivDown).setVisibility(View.GONE);

		etSearchCenter = (TextView) findViewById(R.id.etSearchCenter);
		etSearchCenter.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An empty centerName keeps whatever label the layout or a previous result set.
		if (!TextUtils.isEmpty(centerName)) {
			etSearchCenter.setText(centerName);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.etSearchCenter:
			Intent intent = new Intent(this, NearPointActivity.class);
			intent.putExtra("baidumap_search", true);
			// The chosen centre comes back under REQ_CODE_SETTING_CENTER.
			startActivityForResult(intent, REQ_CODE_SETTING_CENTER);
			break;
		default:
			break;
		}
	}

	private OnClickListener tableClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String name = null;
			// id 0 and a null name remain only for a view matching no case, which none of the
			// eight rows registered in init does.
			int id = 0;
			switch (v.getId()) {
			case R.id.trRestaurant:
				// Each row sends its own fixed number as baidu_poi_big_category_type.
				id = 14;
				name = getString(R.string.go_restaurant);
				break;
			case R.id.trTraffic:
				id = 12;
				name = getString(R.string.go_traffic);
				break;
			case R.id.trEntertainment:
				id = 22;
				name = getString(R.string.baidu_poi_entertainment);
				break;
			case R.id.trBank:
				id = 21;
				name = getString(R.string.baidu_poi_bank);
				break;
			case R.id.trStay:
				id = 20;
				name = getString(R.string.go_stay);
				break;
			case R.id.trShopping:
				id = 13;
				name = getString(R.string.go_shopping);
				break;
			case R.id.trLife:
				id = 23;
				name = getString(R.string.go_life);
				break;
			case R.id.trOther: {
				Intent mIntent = new Intent(BaiduMapSearchActivity.this,
						InputNameActivity.class);
				mIntent.putExtra("title_name", getString(R.string.go_inputname));
				mIntent.putExtra("baidumap_search", true);
				startActivityForResult(mIntent, REQ_CODE_INPUT_OTHER);
				// Returns early so no sub-search starts; the keyword flow continues in
				// onActivityResult.
				return;
			}
			default:
				break;
			}

			Intent intent = new Intent(BaiduMapSearchActivity.this,
					BaiduMapSearchSubActivity.class);
			intent.putExtra("baidu_poi_big_category_type", id);
			intent.putExtra("center_type", bLocationCenter);
			intent.putExtra("name", name);
			// Null until a point has been picked as the centre.
			intent.putExtra("Parcelable", centerPOI);
			startActivity(intent);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_CODE_SETTING_CENTER) {
			// A cancelled or empty result leaves the previous centre unchanged.
			if (resultCode == RESULT_OK && data != null) {
				POIParcel poi = (POIParcel) data.getParcelableExtra("Parcelable");
				// A missing center_type means my location.
				bLocationCenter = data.getBooleanExtra("center_type", true);
				if (bLocationCenter) {
					// Kept as the centre name too, so onResume does not bring back an earlier one.
					centerName = getString(R.string.baidu_map_my_location);
					etSearchCenter.setText(centerName);
					etSearchCenter.invalidate();
				} else if (poi != null) {
					// Choosing my location later does not clear centerPOI; it is still sent, but
					// with center_type true.
					centerPOI = poi;
					centerName = poi.getName();
					// A point with an empty name keeps the old label on screen, though centerPOI
					// has already changed.
					if (!TextUtils.isEmpty(centerName)) {
						etSearchCenter.setText(centerName);
						etSearchCenter.invalidate();
					}
				}
			}
		} else if (requestCode == REQ_CODE_INPUT_OTHER && data != null) {
			// The keyword comes back under the same extra name that was sent as the flag.
			String keyOther = data.getStringExtra("baidumap_search");
			if (!TextUtils.isEmpty(keyOther)) {
				Intent intent = new Intent(this,
						BaiduMapDisplayActivity.class);
				intent.putExtra("title_name", keyOther);
				// BaiduMapDisplayActivity uses this parcel only when center_type is false.
				intent.putExtra("Parcelable", centerPOI);
				intent.putExtra("center_type", bLocationCenter);
				startActivity(intent);
			}
		}
	}

}
