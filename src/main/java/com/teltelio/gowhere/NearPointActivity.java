/*
 * Offers a fixed set of sources for the centre of a nearby search: the map cursor, the navigation
 * destination, the current route, another city, favourites or history. The first three are read at
 * once through JniQuery or the native methods, and then the screen closes. The last three start a
 * child screen for a result, and onActivityResult handles the returned POIParcel in the same way
 * before closing. bBaidumapSearch, read from the launching intent in init, decides whether a
 * choice is handed back to the caller or applied.
 */
package com.teltelio.gowhere;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.jni.JniQuery;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.parcel.WayPointParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * Screen for choosing the centre of a nearby search. In baidumap_search mode each choice is
 * returned to the caller through setResult. Otherwise it is applied directly with
 * JniQuery.SetAnearPt and the near-point city id in TeltelioConfig.
 */
public class NearPointActivity extends Activity implements View.OnClickListener,
		TeltelioDefs {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; favourites
	 * and history share one handling branch.
	 */
	private final static int REQ_CODE_DIFF_CITY = 1;
	private final static int REQ_CODE_FAVOURITE = 2;
	private final static int REQ_CODE_HISTORY = 3;
	
	/**
	 * Set only in init from the "baidumap_search" extra; false means choices are applied in place
	 * rather than returned.
	 */
	private boolean bBaidumapSearch = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearpoint_activity);
		TeltelioHwnd.addActivity(this);

		init();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_CODE_DIFF_CITY:
			// On cancel the screen stays open so another source can be picked; finish runs on
			// RESULT_OK even when data or the parcel is missing.
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					POIParcel parcel = (POIParcel) data
							.getParcelableExtra("Parcelable");
					if (parcel != null) {
						if( bBaidumapSearch){
							Intent intent = new Intent();
							intent.putExtra("Parcelable", parcel);
							intent.putExtra("center_type", false);
							setResult(Activity.RESULT_OK, intent);
						}
						else {
							// This branch stores getId as the city id, while the favourite and
							// history branch stores getCityId.
							TeltelioConfig.getInstance().setNearPointCityId(
									parcel.getId());
							// Both coordinates must be positive for the centre to move; for
							// example CX 0 leaves only the city id updated.
							if(parcel.getCX() > 0 && parcel.getCY() > 0)
								JniQuery.SetAnearPt(false, parcel.getCX(), parcel.getCY());
						}
					}
				}
				finish();
			}
			break;
		case REQ_CODE_FAVOURITE:
		case REQ_CODE_HISTORY:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					POIParcel parcel = (POIParcel) data
							.getParcelableExtra("Parcelable");
					if (parcel != null) {
						if(bBaidumapSearch) {
							Intent intent = new Intent();
							intent.putExtra("Parcelable", parcel);
							intent.putExtra("center_type", false);
							setResult(Activity.RESULT_OK, intent);
						}
						else {
							TeltelioConfig.getInstance().setNearPointCityId(
									parcel.getCityId());
							// Unlike the other-city branch, the coordinates are applied with no
							// positivity check.
							JniQuery.SetAnearPt(false, parcel.getCX(), parcel.getCY());
						}
					}
				}
				finish();
			}
			break;
		default:
			break;
		}
	}

	private void init() {
		((TextView) findViewById(R.id.tvHeaderTitle))
				.setText(R.string.go_nearpoint);
		findViewById(R.id.trCurrentPoint).setOnClickListener(tableClickListener);
		findViewById(R.id.trDestPoint).setOnClickListener(tableClickListener);
		findViewById(R.id.trCurToute).setOnClickListener(tableClickListener);
		findViewById(R.id.trDiffCity).setOnClickListener(tableClickListener);
		findViewById(R.id.trMyFavorite).setOnClickListener(tableClickListener);
		findViewById(R.id.trHistoryRecord).setOnClickListener(tableClickListener);
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		findViewById(R.id.ivUp).setVisibility(View.GONE);
		findViewById(R.id.ivDown).setVisibility(View.GONE);
		// The destination and route rows are hidden only when all four checks agree that no
		// navigation of any kind is running; any one active state shows them.
		if (!IsNaving() && TeltelioConfig.getInstance().getNavigateStop()
				&& !TeltelioConfig.getInstance().getCompassNavigateState()
				&& !TeltelioConfig.getInstance().getTrackNavigateState()) {
			showNaviView(false);
		} else {
			showNaviView(true);
		}
		
		// The mode flag is read only after the row listeners are attached, which is still before
		// any click can reach them.
		Intent intent = getIntent();
		if (intent != null) {
			bBaidumapSearch = intent.getBooleanExtra("baidumap_search", false);
			if( bBaidumapSearch){
				((TextView) findViewById(R.id.tvHeaderTitle)).setText(R.string.baidu_map_search_center);
			}
		}
	}

	/**
	 * Each row either applies its point at once and closes, or launches a child screen whose
	 * answer arrives in onActivityResult.
	 */
	private View.OnClickListener tableClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.trCurrentPoint:
				long ptX, ptY;
				// The point comes back as one "x,y" string; for example "100,200" gives ptX 100
				// and ptY 200.
				String strPoint = JniQuery.GetCursorMapPt();
				if (strPoint != null) {
					if (bBaidumapSearch) {
						// No point is attached here; center_type true with no Parcelable tells the
						// caller to use the current point.
						intent.putExtra("center_type", true);
						NearPointActivity.this.setResult(Activity.RESULT_OK, intent);
					}
					else {
						String[] array = strPoint.split(",");
						// A string that does not split into exactly two parts leaves the centre
						// unchanged, though the screen still closes.
						if (array.length == 2) {
							ptX = Long.parseLong(array[0]);
							ptY = Long.parseLong(array[1]);
							JniQuery.SetAnearPt(false, ptX, ptY);
							// The city id is looked up from the same point, so the stored city
							// matches the new centre.
							long lCityId = JniQuery.QueryCityIdFromPt(ptX, ptY);
							TeltelioConfig.getInstance().setNearPointCityId(lCityId);
						}
					}
				}
				finish();
				break;
			case R.id.trDestPoint:
				WayPointParcel parcel = GetDestInfo();
				// Without a destination the screen just closes, leaving the search centre unchanged.
				if (parcel == null) {
					finish();
					break;
				}
				// The cast truncates toward zero; for example mCX 116.123456 becomes 11612345.
				ptX = (long)(parcel.mCX * 100000.0);
				ptY = (long)(parcel.mCY * 100000.0);
				
				if (bBaidumapSearch) {
					POIParcel poi = new POIParcel();
					poi.setCX(ptX);
					poi.setCY(ptY);
					poi.setName(getString(R.string.go_nearpoint_dest_point));
					
					intent.putExtra("Parcelable", poi);
					intent.putExtra("center_type", false);
					NearPointActivity.this.setResult(Activity.RESULT_OK, intent);
				} else {
					JniQuery.SetAnearPt(false, ptX, ptY);
					long lCityId = JniQuery.QueryCityIdFromPt(ptX, ptY);
					TeltelioConfig.getInstance().setNearPointCityId(lCityId);
				}
				finish();
				break;
			case R.id.trCurToute:
				WayPointParcel route = CurrentRoute();
				// With no route nothing is set, and the screen closes just as it does with a
				// missing destination.
				if (route != null) {
					ptX = (long)(route.mCX * 100000.0);
					ptY = (long)(route.mCY * 100000.0);
				
					if (bBaidumapSearch) {
						POIParcel poi = new POIParcel();
						poi.setCX(ptX);
						poi.setCY(ptY);
						poi.setName(getString(R.string.go_nearpoint_current_toute));
						
						intent.putExtra("Parcelable", poi);
						intent.putExtra("center_type", false);
						NearPointActivity.this.setResult(Activity.RESULT_OK, intent);
					} else {
						JniQuery.SetAnearPt(false, ptX, ptY);
						long lCityId = JniQuery.QueryCityIdFromPt(ptX, ptY);
						TeltelioConfig.getInstance().setNearPointCityId(lCityId);
					}
				}
				finish();
				break;
			case R.id.trDiffCity:
				// 异地搜索
				intent.setClass(NearPointActivity.this,
						ProvinceListActivity.class);
				// Query type 3 makes ProvinceListActivity wait for the city pick and pass its
				// result back here under REQ_CODE_DIFF_CITY.
				intent.putExtra("Query_type", 3);
				startActivityForResult(intent, REQ_CODE_DIFF_CITY);
				break;
			case R.id.trMyFavorite:
				intent.setClass(NearPointActivity.this,
						FavoriteActivity.class);
				intent.putExtra("NearPoint", true);
				startActivityForResult(intent, REQ_CODE_FAVOURITE);
				break;
			case R.id.trHistoryRecord:
				intent.setClass(NearPointActivity.this,
						HistoryRecordActivity.class);
				intent.putExtra("NearPoint", true);
				startActivityForResult(intent, REQ_CODE_HISTORY);
				break;
			}
		}
	};

	/**
	 * Toggles the destination and route rows together with their separators, so no separator stays
	 * visible once its row is gone.
	 */
	private void showNaviView(boolean bisNavi) {
		if (bisNavi) { // 表示在导航状态
			findViewById(R.id.trDestPoint).setVisibility(View.VISIBLE);
			findViewById(R.id.ivDestPointSep).setVisibility(View.VISIBLE);

			findViewById(R.id.trCurToute).setVisibility(View.VISIBLE);
			findViewById(R.id.ivCurTouteSep).setVisibility(View.VISIBLE);
		} else { // 非导航状态则隐藏本视图
			findViewById(R.id.trDestPoint).setVisibility(View.GONE);
			findViewById(R.id.ivDestPointSep).setVisibility(View.GONE);

			findViewById(R.id.trCurToute).setVisibility(View.GONE);
			findViewById(R.id.ivCurTouteSep).setVisibility(View.GONE);
		}
	}

	static {
		// These libraries are loaded when the class is first initialised, before onCreate, so the
		// native methods below can be resolved when called.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");

	}
	// 获取当前导航的路线信息
	public native WayPointParcel CurrentRoute();

	// 获取当前导航的目的地信息
	public native WayPointParcel GetDestInfo();

	// 是否在导航
	public native boolean IsNaving();
}
