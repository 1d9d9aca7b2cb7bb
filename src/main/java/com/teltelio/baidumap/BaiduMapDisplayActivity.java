/*
 * Activity that displays a Baidu MapView, initialises the BMapManager and starts one nearby POI
 * search from init. The result reaches searchListener.onGetPoiResult, which either replaces all
 * overlays with a PoiOverlay and pans to the first POI, or toasts the cities that do have results.
 * Location updates and the my-location overlay are registered in onResume and removed in onPause,
 * and each fix pans the map. The manager is started and stopped with the activity and destroyed in
 * onDestroy.
 */
package com.teltelio.baidumap;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.PoiOverlay;
import com.teltelio.android.jni.JniQuery;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;

/**
 * Shows a map and, when launched with a title_name extra, searches for that keyword near the
 * centre the caller passes (center_type true: my location, the map's cursor point; else its Parcelable).
 */
public class BaiduMapDisplayActivity extends Activity implements TeltelioDefs {
	private MapView mMapView;
	private BMapManager mapManager;
	private MyLocationOverlay mylocOverlay;
	private MKSearch mSearch;
	// 定位相关
	private MKLocationManager mLocationManager = null;
	private String searchKey = "";
	/** 导航的当前位置 */
	private Location mCurrentLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baidumap_display_activity);
		mMapView = (MapView) findViewById(R.id.bmapsView);
		init();
	}

	private void init() {
		mapManager = new BMapManager(this.getApplication());
		mLocationManager = mapManager.getLocationManager();
		// Registers MyGeneralListener before any search runs, so network and key errors surface as
		// toasts.
		mapManager.init("YOUR_BAIDU_MAP_KEY", new MyGeneralListener());

		// Coordinates are in millionths of a degree, the same scale onLocationChanged produces. My
		// location is the map's cursor point, "x,y" in degrees*1e5, as the app's own searches take it.
		String[] cursor = JniQuery.GetCursorMapPt().split(",");
		// The second field becomes the first GeoPoint argument: "12000000,3000000" gives
		// GeoPoint(30000000, 120000000). A string with fewer than two comma-separated parts throws
		// here.
		GeoPoint point = new GeoPoint(Integer.parseInt(cursor[1]) * 10, Integer.parseInt(cursor[0]) * 10);
		Intent intent = getIntent();
		POIParcel center = intent.getParcelableExtra("Parcelable");
		// A missing center_type counts as true, so the Parcelable centre replaces the cursor point
		// only when the caller sends false and a parcel.
		if (!intent.getBooleanExtra("center_type", true) && center != null) {
			// The centre comes in degrees*1e5, ten times coarser than the GeoPoint scale.
			point = new GeoPoint((int) (center.getCY() * 10), (int) (center.getCX() * 10));
		}
		// Added before the search; a successful POI result clears every overlay, this one
		// included.
		mylocOverlay = new MyLocationOverlay(this, mMapView);
		mMapView.getOverlays().add(mylocOverlay);

		mSearch = new MKSearch();
		mSearch.init(mapManager, searchListener);
		if (intent != null) {
			// With no title_name, searchKey becomes null and no search is made.
			searchKey = intent.getStringExtra("title_name");
			if (searchKey != null) {
				// 1000 is the radius passed to the SDK; the outcome is delivered to
				// searchListener.onGetPoiResult.
				mSearch.poiSearchNearBy(searchKey, point, 1000);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// 退出时销毁定位
		if (mapManager != null) {
			mapManager.destroy();
			// Nulled so the null checks in the lifecycle callbacks skip a manager that has been
			// destroyed.
			mapManager = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// 暂停时反注册相关listener
		if (mLocationManager != null) {
			// Mirrors onResume, so location and compass updates run only while the activity is in
			// the foreground.
			mLocationManager.removeUpdates(mLocationListener);
			mylocOverlay.disableMyLocation();
			mylocOverlay.disableCompass();
		}

		if (mapManager != null) {
			mapManager.stop();
		}
		super.onPause();

	}

	@Override
	protected void onResume() {
		// 开启时注册相关listener
		if (mLocationManager != null) {
			mLocationManager.requestLocationUpdates(mLocationListener);
			mylocOverlay.enableMyLocation();
			mylocOverlay.enableCompass();
		}

		if (mapManager != null) {
			mapManager.start();
		}
		super.onResume();
	}

	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location mlocation) {
			if (mlocation != null) {
				// Degrees are scaled to millionths and truncated: latitude 31.2304 gives 31230400.
				GeoPoint mylocation = new GeoPoint(
						(int) (mlocation.getLatitude() * 1e6),
						(int) (mlocation.getLongitude() * 1e6));
				// Every fix pans the map to the device, even after search results have been shown.
				mMapView.getController().animateTo(mylocation);
			}

		}

	};

	/**
	 * 常用事件监听，用来处理通常的网络错误，授权验证错误等
	 */
	class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			// Shown for every network-state callback, whatever iError holds.
			Toast.makeText(BaiduMapDisplayActivity.this.getApplicationContext(),
					getString(R.string.baidu_map_network_error), Toast.LENGTH_LONG)
					.show();

		}

		@Override
		public void onGetPermissionState(int iError) {
			// Only code 300 gets a toast; any other permission state is ignored.
			if (iError == 300) {
				// 授权Key错误：
				Toast.makeText(
						BaiduMapDisplayActivity.this.getApplicationContext(),
						getString(R.string.baidu_map_api_key), Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	private MKSearchListener searchListener = new MKSearchListener() {

		// Only POI results are used; the other search callbacks are left empty.
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {

		}

		public void onGetPoiResult(MKPoiResult res, int type, int error) {
			// A nonzero error or a null result shows the error toast and draws nothing.
			if (error != 0 || res == null) {
				Toast.makeText(
						BaiduMapDisplayActivity.this,
						getString(R.string.baidu_map_search_error),
						Toast.LENGTH_LONG).show();
				return;
			}

			// 找到POI结果
			if (res.getCurrentNumPois() > 0) {
				PoiOverlay poiOverlay = new PoiOverlay(
						BaiduMapDisplayActivity.this, mMapView);
				// 此处往PoiOverlay中添加要显示的POI信息列表
				poiOverlay.setData(res.getAllPoi());
				// 清除其他图层
				mMapView.getOverlays().clear();
				// 添加PoiOverlay到MapView中
				mMapView.getOverlays().add(poiOverlay);
				// Redraws with only the POI overlay, so the my-location overlay is no longer
				// drawn.
				mMapView.invalidate();
				// 移动到第一个结果
				mMapView.getController().animateTo(res.getPoi(0).pt);

				return;
			}

			// 没有POI结果，提示有结果的城市
			if (res.getCityListNum() > 0) {
				// With cities X and Y the text is "在X,Y,找到结果", with a comma after each name. If
				// there are neither POIs nor cities, nothing is shown.
				String strInfo = "在";
				for (int i = 0; i < res.getCityListNum(); i++) {
					strInfo += res.getCityListInfo(i).city;
					strInfo += ",";
				}
				strInfo += "找到结果";
				Toast.makeText(BaiduMapDisplayActivity.this, strInfo,
						Toast.LENGTH_LONG).show();
			}
		}

		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
		}

		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
		}

		public void onGetPoiDetailSearchResult(int type, int iError) {
		}

		@Override
		public void onGetAddrResult(MKAddrInfo res, int error) {

		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult res, int error) {

		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int error) {

		}

		@Override
		public void onGetRGCShareUrlResult(String arg0, int arg1) {

		}

	};
}
