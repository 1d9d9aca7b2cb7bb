/*
 * Shows a map backed by native navigation code, sets up its buttons from the launching intent's
 * extras, and hands the chosen point on to navigation, favourites, home setting or detail screens.
 * onCreate and onNewIntent both pass the intent to onParseIntent, which sets the detail, home and
 * navigate buttons and pushes track, route and tip-list flags into the ExploreMapView before
 * initMap. onResume repeats the home-button logic against whatever intent is current. Points come
 * from the view's stored POI or, after a touch, from getCurrentPOI, which parses a native position
 * string. Shared config singletons hold track-navigation, compass, GPS and naming-counter state
 * that several branches read and write.
 */
package com.teltelio.android.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.teltelio.android.jni.JniQuery;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.provider.TeltelioDBManager;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.gowhere.DetailsActivity;
import com.teltelio.gowhere.DetailsFavoriteActivity;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.gowhere.HomeActivity;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.settings.configs.HomeConfig;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * 用于显示地图
 */
public class ExploreMapActivity extends Activity implements View.OnClickListener,
		TeltelioDefs {
	private static final String TAG = "ExploreMapActivity";
	private static final boolean DBG = false;

	static {
		// Loads the native libraries at class load so the native methods below can link; if one is
		// missing, an error is thrown during class initialisation, before any instance exists.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	public native void ShowHideLineNavi(boolean bShowHide);

	public native boolean IsCompass();

	public native boolean DrawTrackNavi(int nTrackID);

	public native void SetLineGuideClose();

	public native void ClearTrackNavi();

	public native boolean IsSimulNaving();

	public native void StopTrackNavi();

	/**
	 * The navigate button reads this when a temporary track is shown; a count of 0 or 1 opens a
	 * tip screen instead of starting navigation.
	 */
	public native int GetTempTrackCount();

	/**
	 * Receives -1, -1 from the home button when the view holds no POI.
	 */
	public native void SetToCurrentPos(int nX, int nY);

	// 获得当前位置信息
	public native String GetCurrentPosInfo(boolean bdestination, String strName);

	/**
	 * onActivityResult switches on the literals 1, 2 and 3 rather than these names, so changing a
	 * value here means changing those cases too.
	 */
	private final static int REQ_CODE_INPUTNAME_FAVORITE = 1; // 收藏
	private final static int REQ_CODE_TRACK_CHANGE_NAVI = 2; // 轨迹切换到导航
	private final static int REQ_CODE_DELETE = 3; // 清除
	/**
	 * Dialog ids handled by onCreateDialog; saveFavoritePOI shows DLG_FAVORITE.
	 */
	private final static int DLG_FAVORITE = 2;
	private final static int DLG_HOME = 3;

	private ExploreMapView mMapview = null;
	private Button mBtnNavigate = null;
	private ImageView mIvZoomIn = null;
	private ImageView mIvZoomOut = null;

	// 有无GPS标志
	private boolean mGpsEnable = false;

	// 收藏POI时多检索结果
	private String mSelectPOIName = null;

	// 进入导航按钮的显隐
	private boolean bShowNaviButton = true;

	// Touched标志和Touched坐标
	private boolean bTouched = false;
	/**
	 * Filled together with bTouched when the navigate button is pressed, so that onActivityResult
	 * for REQ_CODE_TRACK_CHANGE_NAVI can use the same touched point once the confirmation screen
	 * returns.
	 */
	private POIParcel touchedPOI = null;
	
	/**
	 * Set only when the simulated-position branch gives an unnamed POI a generated name; nothing
	 * here resets it, and it is passed to DetailsActivity as poi_name_is_null.
	 */
	private boolean poiNameIsNull = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.exploremap_activity);
		TeltelioHwnd.addActivity(this);

		mMapview = (ExploreMapView) findViewById(R.id.mapview);
		mIvZoomIn = (ImageView) findViewById(R.id.ivZoomin);
		mIvZoomOut = (ImageView) findViewById(R.id.ivZoomout);
		mBtnNavigate = (Button) findViewById(R.id.btnNavigate);

		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivHome).setOnClickListener(this);
		findViewById(R.id.ivDetail).setOnClickListener(this);
		mIvZoomIn.setOnClickListener(mZoomInListener);
		mIvZoomOut.setOnClickListener(mZoomOutListener);
		mBtnNavigate.setOnClickListener(this);

		// Gives the map view a reference back to this activity.
		mMapview.setActivity(this);

		// 先隐藏
		findViewById(R.id.ivHome).setVisibility(View.INVISIBLE);
		findViewById(R.id.header_title_map).setVisibility(View.INVISIBLE);
		findViewById(R.id.background).setVisibility(View.INVISIBLE);

		// Read once here and again in onResume, so turning GPS on or off while away is picked up
		// when the activity returns.
		mGpsEnable = TeltelioTools.getGPSEnabled(getApplicationContext());

		Intent it = getIntent();
		if (it != null) {
			POIParcel pParc = it.getParcelableExtra("Parcelable");

			// The parcel may be null when the extra is absent. This call passes false as the first
			// argument, while later updates from touches and new intents pass true.
			mMapview.setPOI(false, pParc);

			// 解析Intent
			onParseIntent(it);
		}
	}

	/**
	 * Called from both onCreate and onNewIntent, so every view setter below must tolerate being
	 * applied again to a map that is already showing.
	 */
	private void onParseIntent(Intent intent) {
		if (intent == null)
			return;
		boolean bTrackShow = intent.getBooleanExtra(
				"TrackParaShow", false);
		boolean bTempTrackShow = intent.getBooleanExtra(
				"TempTrackParaShow", false);

		int nTempTrackID = intent.getIntExtra(
				"TempTrackParaId", -1);
		int nTrackID = intent.getIntExtra("TrackParaId",
				-1);

		// 接受路线规划返回的ID
		int route_id_selected = intent.getIntExtra(
				"route_id_selected", -1);

		boolean bIsNaviWnd = intent.getBooleanExtra("is_navi_wnd",
				false);

		// 接受TipList的list框信息
		boolean bTipList = intent.getBooleanExtra("map_tip_list",
				false);

		// 接受主页设置传来的设置Home标志
		boolean bSetHome = intent.getBooleanExtra("set_home", false);

		// 图片导航进入标志
		boolean bIsPicNavi = intent.getBooleanExtra("is_pic_navi",
				false);

		// 导航途经点设置标志
		boolean bWayPoint = intent.getBooleanExtra(
				"from_track_point", false);
		// 地图界面详情显示处理
		if (bIsNaviWnd || bTipList || (bSetHome && !HomeConfig.getInstance().isHasHome())
				|| (bTrackShow && (nTrackID != -1)) || bTempTrackShow
				|| route_id_selected >= 0) {
			// Example: TrackParaShow true with TrackParaId -1 does not meet the track condition,
			// so the detail button stays visible unless another flag hides it.
			findViewById(R.id.ivDetail).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.ivDetail).setVisibility(View.VISIBLE);
		}

		// 地图界面主页按钮处理
		if (bSetHome) {
			// 设置家的状态覆盖其它状态
			findViewById(R.id.ivHome).setVisibility(View.VISIBLE);
		} else if (bIsPicNavi || bWayPoint || TeltelioConfig.getInstance().getTrackNavigateState()) {
			// The three if-branches are checked in order: the set_home flag wins over picture
			// navigation, waypoint selection and active track navigation.
			findViewById(R.id.ivHome).setVisibility(View.GONE);
		} else {
			// If neither inner branch matches, for example GPS enabled with a fix but no
			// navigation window, the home button keeps its earlier state, which after onCreate is
			// INVISIBLE.
			if (bIsNaviWnd && mGpsEnable && TeltelioConfig.getInstance().getGpsStatus()) {
				// 导航状态
				findViewById(R.id.ivHome).setBackgroundDrawable(
						getResources().getDrawable(R.drawable.button_save));
				findViewById(R.id.ivHome).setVisibility(View.VISIBLE);
			} else if ((!mGpsEnable && !IsSimulNaving())
					|| (mGpsEnable && !TeltelioConfig.getInstance().getGpsStatus() 
							&& !IsSimulNaving())) {
				// 设置模拟点状态
				findViewById(R.id.ivHome).setBackgroundDrawable(
						getResources().getDrawable(R.drawable.button_set_cur_pos));
				findViewById(R.id.ivHome).setVisibility(View.VISIBLE);
			}
		}

		if (bIsNaviWnd && !TeltelioConfig.getInstance().getTrackNavigateState()) {
			// A navigation window outside track navigation forces track display on. This also
			// feeds the navigate-button check below whenever a real track ID was passed.
			bTrackShow = true;
		}

		// 地图界面导航按钮处理
		bShowNaviButton = true;
		// All these setters run before initMap, so the map is initialised with the final track,
		// route and tip-list state.
		mMapview.setTrack(bTrackShow, nTrackID);
		mMapview.setTempTrack(bTempTrackShow, nTempTrackID);
		mMapview.setRouteID(route_id_selected);
		mMapview.setMapTipList(bTipList);
		mMapview.setNaviWnd(bIsNaviWnd);
		// Example: route_id_selected 0 clears the view's POI and hides the navigate button.
		// Without GPS the button is also greyed and made unclickable, and nothing in this class
		// makes it clickable again.
		if (((bTrackShow && (nTrackID != -1)) || bTempTrackShow)
				|| route_id_selected >= 0) {
			if (route_id_selected >= 0) {
				mMapview.setPOI(false, null);
				bShowNaviButton = false;
			}
			if (!mGpsEnable) {
				mBtnNavigate.setBackgroundResource(R.drawable.btn_dis);
				mBtnNavigate.setClickable(false);
			}
		}
		// 进入导航按钮显示设定
		mBtnNavigate.setVisibility(bShowNaviButton ? View.VISIBLE : View.GONE);

		// 标题改为返回轨迹
		if (bTempTrackShow) {
			// A temporary track relabels the navigate button, since in that case it starts track
			// navigation.
			mBtnNavigate.setText(getString(R.string.track_returned));
		}

		// Runs after every setter above and before the native navigation calls below.
		mMapview.initMap();

		// 设置相应线路导航
		if (TeltelioConfig.getInstance().getTrackNavigateState()) {
			// Only one line mode is drawn, by priority: track navigation first, then compass
			// navigation, then match mode 1 while navigation is not stopped.
			DrawTrackNavi(TeltelioConfig.getInstance().getTrackID());
		} else if (TeltelioConfig.getInstance().getCompassNavigateState()) {
			ShowHideLineNavi(true);
		} else if (TeltelioTools.GetMatchMode() == 1 
				&& !TeltelioConfig.getInstance().getNavigateStop()) {
			ShowHideLineNavi(true);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent replaces the launching one, so onResume and onClick read its extras too.
		super.onNewIntent(intent);
		setIntent(intent);

		if (intent != null) {
			POIParcel pParc = intent.getParcelableExtra("Parcelable");

			boolean bIsNaviWnd = intent.getBooleanExtra("is_navi_wnd", false);

			// 接受TipList的list框信息
			boolean bTipList = intent.getBooleanExtra("map_tip_list", false);

			// With a tip list the new parcel always replaces the POI and the view is redrawn.
			// Otherwise it replaces the POI only when there is none or the coordinates changed; a
			// parcel at the same CX and CY as the current POI leaves it untouched.
			if (pParc != null) {
				POIParcel pParc_last = mMapview.getPOI();
				if (bTipList) {
					mMapview.setMapTipList(bTipList);
					mMapview.setPOI(true, pParc);
					mMapview.invalidate();
				} else if (pParc_last == null
						|| pParc.getCX() != pParc_last.getCX()
						|| pParc.getCY() != pParc_last.getCY()) {
					mMapview.setPOI(true, pParc);
				}

			} else {
				// With no parcel, a tip-list intent sets the last POI again so the list state is
				// refreshed around it.
				POIParcel pParc_last = mMapview.getPOI();
				if (bTipList) {
					mMapview.setMapTipList(bTipList);
					mMapview.setPOI(true, pParc_last);
					mMapview.invalidate();
				}
			}

			if (bIsNaviWnd) {
				// Runs before onParseIntent re-applies the flags.
				mMapview.resetPoint();
			}

			// 解析Intent
			onParseIntent(intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reverses the track display and resume flag that onResume sets, and drops any pending
		// touch so a stale point is not used after returning.
		mMapview.ShowHideTrack(false);
		mMapview.setWndResume(false);
		mMapview.setTouched(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Native track navigation is cleared and the view's bitmaps freed before the references
		// are dropped. The navigate handler looks the view up again if it finds mMapview null.
		ClearTrackNavi();
		mMapview.freeBitmap();
		mMapview.freeDrawMap();
		mIvZoomIn = null;
		mIvZoomOut = null;
		mMapview = null;
		bTouched = false;
		touchedPOI = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Track values are refreshed before the track is shown, and the window is marked resumed
		// before the native refresh at the end.
		mMapview.setTrackValue();
		mMapview.ShowHideTrack(true);
		mMapview.setWndResume(true);
		MapBitmap.setWndType(2);

		mGpsEnable = TeltelioTools.getGPSEnabled(getApplicationContext());

		boolean bSetHomeFromHome = false;
		boolean bIsNaviWnd = false;
		boolean bIsPicNavi = false;
		boolean bWayPoint = false;
		Intent it = getIntent();
		if (it != null) {
			bSetHomeFromHome = it.getBooleanExtra(
					"set_home", false);
			bIsNaviWnd = it.getBooleanExtra("is_navi_wnd", false);
			bIsPicNavi = it.getBooleanExtra("is_pic_navi", false);
			bWayPoint = it.getBooleanExtra(
					"from_track_point", false);
		}
		// The navigation UI handler is installed only with no selected route, the track shown and
		// no saved track ID, which is the case after onParseIntent forced track display for a
		// navigation window.
		if (mMapview.getRouteID() < 0 && mMapview.isShowTrack() && mMapview.getTrackId() == -1) {
			mMapview.setNaviMapUIHandler();
		}

		// Same home-button rules as onParseIntent, applied to the current intent with a fresh GPS
		// reading; the two blocks must be changed together.
		if (bSetHomeFromHome) {
			// 设置家的状态覆盖其它状态
			findViewById(R.id.ivHome).setVisibility(View.VISIBLE);
		} else if (bIsPicNavi || bWayPoint || TeltelioConfig.getInstance().getTrackNavigateState()) {
			findViewById(R.id.ivHome).setVisibility(View.GONE);
		} else {
			if (bIsNaviWnd && mGpsEnable && TeltelioConfig.getInstance().getGpsStatus()) {
				// 导航状态
				findViewById(R.id.ivHome).setBackgroundDrawable(
						getResources().getDrawable(R.drawable.button_save));
				findViewById(R.id.ivHome).setVisibility(View.VISIBLE);
			} else if ((!mGpsEnable && !IsSimulNaving())
					|| (mGpsEnable && !TeltelioConfig.getInstance().getGpsStatus()
							&& !IsSimulNaving())) {
				// 设置模拟点状态
				findViewById(R.id.ivHome).setBackgroundDrawable(
						getResources().getDrawable(R.drawable.button_set_cur_pos));
				findViewById(R.id.ivHome).setVisibility(View.VISIBLE);
			}
		}

		// Refreshed last, after the view's flags and the button state have been updated.
		mMapview.JniUserRefresh();
	}

	/**
	 * The zoom-in button calls MapZoomOut and acts only while the scale is above 1. Afterwards it
	 * enables itself only if the returned scale is still above 1, and enables the other button
	 * below the upper bound, which is 23 with the navigate button and 24 without.
	 */
	private View.OnClickListener mZoomInListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int nScale = mMapview.getScale();
			if (nScale > 1) {
				nScale = mMapview.MapZoomOut(nScale);
				mIvZoomIn.setEnabled(nScale > 1 ? true : false);
				mIvZoomOut.setEnabled((nScale < (bShowNaviButton ? 23 : 24)) ? true : false);
			}
		}
	};

	/**
	 * Acts only while the scale is below the upper bound (23 with the navigate button shown, 24
	 * without), then updates both buttons from the returned scale using the same limits as the
	 * other listener.
	 */
	private View.OnClickListener mZoomOutListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int nScale = mMapview.getScale();
			if (nScale < (bShowNaviButton ? 23 : 24)) {
				nScale = mMapview.MapZoomIn(nScale);
				mIvZoomIn.setEnabled(nScale > 1 ? true : false);
				mIvZoomOut.setEnabled((nScale < (bShowNaviButton ? 23 : 24)) ? true : false);
			}
		}
	};

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivHome:
			Intent itnt = getIntent();
			if (itnt != null) {
				boolean bSetHomeFromHome = itnt.getBooleanExtra(
						"set_home", false);
				boolean bIsNaviWnd = itnt.getBooleanExtra(
						"is_navi_wnd", false);
				// Home setting: a touched point replaces the POI, the POI is renamed to the home
				// title and stored in HomeConfig, then all home screens are closed and
				// HomeActivity is started again.
				if (bSetHomeFromHome) {
					boolean bTouched = false;
					if (mMapview.getPOI() != null) {
						bTouched = mMapview.hasTouched();
						if (bTouched) {
							POIParcel pPOI = getCurrentPOI(bTouched);
							if (pPOI != null)
								mMapview.setPOI(true, pPOI);
						}

						POIParcel pPOI = mMapview.getPOI();
						// 选中触摸点(设置到家)
						pPOI.setName(getString(R.string.go_home_title));
						mMapview.setPOI(true, pPOI);
						HomeConfig.getInstance().setPOI(pPOI.getId(),
								pPOI.getCityId(), pPOI.getChildPoiNum(),
								pPOI.getCX(), pPOI.getCY(), pPOI.getName(),
								pPOI.getAddress(), pPOI.getPhone());
					}

					// 关闭所有Home界面返回到Home界面
					TeltelioHwnd.colseAllHomeActivity();
					Intent it = new Intent(this, HomeActivity.class);
					startActivity(it);
					finish();
				} else if (bIsNaviWnd && mGpsEnable && TeltelioConfig.getInstance().getGpsStatus()) {
					boolean bTouched = mMapview.hasTouched();
					POIParcel pPOI = getCurrentPOI(bTouched);

					if (pPOI.getName() != null && pPOI.getName().length() > 0) {
						saveFavoritePOI(pPOI, mSelectPOIName);
					} else {
						// 自动命名 输入界面
						mMapview.setPOI(true, pPOI);
						Intent it = new Intent(this, InputNameActivity.class);
						String strTitle = String.format("%04d",TeltelioConfig.getInstance().getFavorityName());
						it.putExtra("title_name", strTitle);
						it.putExtra("Favority_EditName", true);
						startActivityForResult(it, REQ_CODE_INPUTNAME_FAVORITE);
					}
				} else if (mGpsEnable && (!mGpsEnable || TeltelioConfig.getInstance().getGpsStatus())) {
					// GPS打开的状态
				} else {
					// 设置模拟点状态
					boolean bTouched = mMapview.hasTouched();
					POIParcel poi = mMapview.getPOI();
					if (bTouched) {
						// 选中触摸点
						poi = getCurrentPOI(bTouched);
					}

					int xgcj = -1;
					int ygcj = -1;
					if (poi != null) {
						long l_city_id = JniQuery.QueryCityIdFromPt(poi.getCX(), poi.getCY());
						String city_name = JniQuery.QueryAreaCityNameByAreaCityID(l_city_id);
						TeltelioConfig.getInstance().setCityId (l_city_id);
						TeltelioConfig.getInstance().setCityName(city_name);
						TeltelioConfig.getInstance().setCurrentCityId(l_city_id);
						TeltelioConfig.getInstance().setCurrentCityName(city_name);
						if (TextUtils.isEmpty(poi.getName())) {
							String strTitle = String.format("%04d",TeltelioConfig.getInstance().getFavorityName());
							poi.setName(strTitle);
							poiNameIsNull = true;
						}
						xgcj = (int)poi.getCX();
						ygcj = (int)poi.getCY();
					}

					SetToCurrentPos(xgcj, ygcj);

					mMapview.JniUserRefresh();
					mMapview.invalidate();
				}
			}
			break;
		case R.id.ivDetail:
			Intent pIntent = getIntent();
			if (pIntent != null) {
				Intent it = new Intent();
				int nDetailsType = pIntent.getIntExtra(
						"details_type", -1);
				// details_type -1 opens DetailsActivity. 0 and 1 open DetailsFavoriteActivity for
				// a result and break early, skipping the shared start below. Any other value opens
				// DetailsFavoriteActivity without waiting for a result.
				if (nDetailsType == -1) {
					// 查询POI点击进入详情
					it.setClass(getApplicationContext(),DetailsActivity.class);
					it.putExtra("poi_name_is_null", poiNameIsNull);
				} else if (nDetailsType == 0 || nDetailsType == 1) {
					// 收藏夹或搜索历史
					it.setClass(getApplicationContext(),DetailsFavoriteActivity.class);
					it.putExtra("details_type", nDetailsType);
					it.putExtra("Parcelable", mMapview.getPOI());
					startActivityForResult(it, REQ_CODE_DELETE);
					break;
				} else {
					// 查看遇到的POI点
					it.setClass(getApplicationContext(),DetailsFavoriteActivity.class);
					it.putExtra("details_type", nDetailsType);
				}
				it.putExtra("Parcelable", mMapview.getPOI());
				startActivity(it);
			}
			break;
		case R.id.btnNavigate:			
			// mMapview is null only after onDestroy, so the view is looked up again before use.
			if (mMapview == null) {
				mMapview = (com.teltelio.android.map.ExploreMapView) findViewById(R.id.mapview);
			}
			// A temporary track with at most one point cannot be navigated, so a one-button tip is
			// shown and nothing else runs.
			if (mMapview.isShowTmpTrk() && GetTempTrackCount() <= 1) {
				Intent pToClsIntent = new Intent(this, DlgOperationTip.class);
				pToClsIntent.putExtra(DlgOperationTip.OPERATION, 11);
				pToClsIntent.putExtra(DlgOperationTip.MESSAGE, getString(R.string.track_navi_waypoint_too_little));
				pToClsIntent.putExtra(DlgOperationTip.BTNTYPE, 1);
				startActivity(pToClsIntent);
				break;
			}

			boolean bTipList = false;
			Intent it = getIntent();
			if (it != null) {
				// 接受TipList的list框信息
				bTipList = it.getBooleanExtra("map_tip_list", false);
				boolean bIsThemeMap = it.getBooleanExtra("is_thememap", false);
				if (bIsThemeMap) {
					// 关闭所有TopicMap界面
					TeltelioHwnd.colseAllTopicMapActivity();
				}
			}

			// 循线导航置为false
			SetLineGuideClose();
			if (TeltelioConfig.getInstance().getCompassNavigateState()) {
				TeltelioConfig.getInstance().setCompassNavigateState(false);
			}

			// With no temporary track and no shown track with a real ID, navigation goes to a
			// point; otherwise the else branch starts track navigation.
			if (!mMapview.isShowTmpTrk() && !(mMapview.isShowTrack() && 
					mMapview.getTrackId() != -1)) { 
				// Stored in fields rather than locals because the track-navigation confirmation
				// finishes in onActivityResult.
				bTouched = mMapview.hasTouched();
				if (bTouched) {
					touchedPOI = getCurrentPOI(bTouched);
				}
				
				// 轨迹导航中, 先确认停止轨迹导航
				if (TeltelioConfig.getInstance().getTrackNavigateState()) {
					Intent itTrckNavi = new Intent();
					itTrckNavi.setClass(this, ClearRecordActivity.class);
					itTrckNavi.putExtra("title_name", getString(R.string.track_navi_stop_track_navi));
					itTrckNavi.putExtra("title_singleline", false);
					itTrckNavi.putExtra("title_ellipsize", false);
					startActivityForResult(itTrckNavi, REQ_CODE_TRACK_CHANGE_NAVI);
				}else {
					if (bTouched) {
						// 选中触摸点
						if (touchedPOI != null) {
							mMapview.setPOI(true, touchedPOI);
							saveHistoryPOI(touchedPOI);
						}

						it = new Intent(this, NavigateMapActivity.class);
						it.putExtra("Parcelable", mMapview.getPOI());
						startActivity(it);

					} else {
						// 普通切换
						POIParcel pParcbak = null;
						POIParcel pParc = mMapview.getPOI();
						// The stored POI is used unless a tip list is shown. Otherwise a point is
						// read from the native position, which can return null if the native
						// string is empty.
						if (pParc != null && !bTipList) {
							pParcbak = pParc;
						} else {
							pParcbak = getCurrentPOI(bTouched);
						}

						it = new Intent(this, NavigateMapActivity.class);
						it.putExtra("Parcelable", pParcbak);
						startActivity(it);

					}
				}

			} else {// 有效轨迹切换导航
				// The temporary track's ID wins when one is shown. It is saved to config before
				// NavigateMapActivity starts, and all track-recording screens are closed
				// afterwards.
				TeltelioConfig.getInstance().setTrackID(mMapview.isShowTmpTrk() ? mMapview.getTmpTrkId() : mMapview.getTrackId());
				mMapview.ShowHideTrack(false);

				it = new Intent(this, NavigateMapActivity.class);
				it.putExtra("is_track_navi", true);
				it.putExtra("TempTrackParaShow", mMapview.isShowTmpTrk());
				it.putExtra("TrackParaId",mMapview.isShowTmpTrk() ? mMapview.getTmpTrkId(): mMapview.getTrackId());
				startActivity(it);

				// 关闭所有轨迹录制界面
				TeltelioHwnd.colseAllTrackActivity();
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:  //REQ_CODE_INPUTNAME_FAVORITE
			if (resultCode == Activity.RESULT_OK) {
				// The favourite counter is incremented only once a name is confirmed, for example
				// 7 becomes 8, so the next default title is "0008".
				int nTempName = TeltelioConfig.getInstance().getFavorityName();
				TeltelioConfig.getInstance().setFavorityName(++nTempName);
				// 收藏
				POIParcel pPOI = mMapview.getPOI();
				// Expects the result intent to carry title_name_new whenever RESULT_OK comes back.
				String strName = (String) data.getExtras().getString("title_name_new");
				pPOI.setName(strName);
				saveFavoritePOI(pPOI, true);
			}
			break;
		case 2: // REQ_CODE_TRACK_CHANGE_NAVI
			switch (resultCode) {
			case RESULT_OK:
				// After confirmation, track navigation is stopped and cleared, then the
				// point-navigation steps from onClick repeat using the bTouched and touchedPOI
				// captured there.
				TeltelioConfig.getInstance().setTrackNavigateState(false);
				TeltelioConfig.getInstance().setTrackID(-1);
				StopTrackNavi();
				ClearTrackNavi();
				boolean bTipList = false;
				Intent it = getIntent();
				if (it != null) {
					// 接受TipList的list框信息
					bTipList = it.getBooleanExtra("map_tip_list",
							false);
				}
				
				if (bTouched) {
					// 选中触摸点
					if (touchedPOI != null) {
						mMapview.setPOI(true, touchedPOI);
						saveHistoryPOI(touchedPOI);
					}

					it = new Intent(this, NavigateMapActivity.class);
					it.putExtra("Parcelable", mMapview.getPOI());
					startActivity(it);

				} else {
					// 普通切换
					POIParcel pParcbak = null;
					POIParcel pParc = mMapview.getPOI();
					if (pParc != null && !bTipList) {
						pParcbak = pParc;
					} else {
						pParcbak = getCurrentPOI(bTouched);
					}

					it = new Intent(this, NavigateMapActivity.class);
					it.putExtra("Parcelable", pParcbak);
					startActivity(it);

				}

				break;
			case RESULT_CANCELED:
				break;

			default:
				break;
			}
			
			break;
		// A deletion from the favourite details screen closes this map too.
		case 3: //REQ_CODE_DELETE 
			if (resultCode == Activity.RESULT_OK) {
				// 删除返回
				finish();
			}
		default:
			break;
		}
	}

	@Override 
	protected Dialog onCreateDialog(int id) { 
		Dialog dialog = null;

		switch (id) {
		case DLG_FAVORITE:
			// Requires mSelectPOIName to be non-null; saveFavoritePOI shows this dialog only when
			// it holds more than one ';'-separated name.
			final String[] szArrName = mSelectPOIName.split(";");

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.go_favorite)
					.setSingleChoiceItems(szArrName, 0,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The picked name replaces the POI's name when it differs, and
									// the POI is saved. removeDialog discards the cached dialog so
									// the next showing is built with fresh names.
									String tempName = szArrName[whichButton];
									POIParcel pPOI = mMapview.getPOI();
									if (!tempName.equals(pPOI.getName())) {
										pPOI.setName(tempName);
										mMapview.setPOI(true, pPOI);
									}

									saveFavoritePOI(pPOI, true);

									removeDialog(DLG_FAVORITE);
								}
							}).create();
			break;
		case DLG_HOME:
			dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.go_home_setting))
					.setMessage(getString(R.string.go_home_set_message))
					.setPositiveButton(R.string.go_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Same steps as the home-setting branch in onClick, except the
									// POI keeps its own name.
									boolean bTouched = false;
									if (mMapview.getPOI() != null) {
										bTouched = mMapview.hasTouched();
										if (bTouched) {
											POIParcel pPOI = getCurrentPOI(bTouched);
											if (pPOI != null)
												mMapview.setPOI(true, pPOI);
										}

										HomeConfig.getInstance().setPOI(
												mMapview.getPOI().getId(),
												mMapview.getPOI().getCityId(),
												mMapview.getPOI()
														.getChildPoiNum(),
												mMapview.getPOI().getCX(),
												mMapview.getPOI().getCY(),
												mMapview.getPOI().getName(),
												mMapview.getPOI().getAddress(),
												mMapview.getPOI().getPhone());
									}

									// 关闭所有Home界面返回到Home界面
									TeltelioHwnd.colseAllHomeActivity();
									Intent it = new Intent(
											getApplicationContext(),
											HomeActivity.class);
									startActivity(it);
									finish();
								}
							})
					.setNegativeButton(R.string.go_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		}
		
		return dialog;
	}

	/**
	 * Example: null saves directly, "A" saves directly, and "A;B" opens the choice dialog, which
	 * does the saving.
	 */
	private void saveFavoritePOI(POIParcel pPOI, String strTitle) {

		if (strTitle == null) {
			saveFavoritePOI(pPOI, true);
		} else {
			String[] sttmpArrName = null;
			sttmpArrName = strTitle.split(";");

			if (sttmpArrName.length > 1) {
				showDialog(DLG_FAVORITE);
			} else {
				saveFavoritePOI(pPOI, true);
			}
		}
	}

	/**
	 * Duplicates are found by the where clause built from the POI. An existing row only has its
	 * datetime refreshed, and the toast tells the user whether the favourite was added or already
	 * there.
	 */
	private void saveFavoritePOI(POIParcel pPOI, boolean needToast) {
		String strSQL = TeltelioDBManager.getFavoriteWhereShort(getApplicationContext(), pPOI);
		if (!TeltelioDBManager.queryFavorite(getApplicationContext(), strSQL)) {
			Uri uri = TeltelioDBManager.insertFavorite(getApplicationContext(), pPOI);
			if (uri != null && needToast) {
				Toast.makeText(this, R.string.go_favorite_set_sucess,Toast.LENGTH_SHORT).show();
			}
		} else {
			ContentValues values = new ContentValues();
			values.put("datetime", System.currentTimeMillis());
			TeltelioDBManager.updateFavorite(getApplicationContext(),strSQL, values);
			if (needToast) {
				Toast.makeText(this, R.string.go_favorite_exist,Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Unlike favourites, the history counter is incremented as soon as it names an entry. The name
	 * goes into a new parcel so the caller's POI keeps its empty name.
	 */
	private void saveHistoryPOI(POIParcel pPOI) {
		String strTitle = pPOI.getName();
		if (TextUtils.isEmpty(strTitle)) {
			int nHisName = TeltelioConfig.getInstance().getHistoryName();
			strTitle = String.format("%04d", nHisName);
			TeltelioConfig.getInstance().setHistoryName(++nHisName);
		}

		POIParcel pHisParc = new POIParcel(pPOI.getId(), pPOI.getCityId(), pPOI.getChildPoiNum(), 
				pPOI.getCX(), pPOI.getCY(), strTitle, pPOI.getAddress(), pPOI.getPhone(),
				pPOI.getMatch(), pPOI.getHeight());

		// Same insert-or-touch pattern as favourites: an existing history row only gets a new
		// datetime.
		String strSQL = TeltelioDBManager.getHistoryWhereShort(getApplicationContext(), pHisParc);
		if (!TeltelioDBManager.queryHistory(getApplicationContext(), strSQL)) {
			TeltelioDBManager.insertHistory(getApplicationContext(), pHisParc);
		} else {
			ContentValues values = new ContentValues();
			values.put("datetime",
					System.currentTimeMillis());
			TeltelioDBManager.updateHistory(getApplicationContext(), strSQL, values);
		}
	}

	/**
	 * Parses the native string: "x,y" gives coordinates with a blank name; otherwise the first
	 * field is a ';' name list, then x and y, e.g. "A;B,100,200" gives name A and sets
	 * mSelectPOIName to "A;B". An empty string returns null. The view's POI is changed in place
	 * when it exists.
	 */
	private POIParcel getCurrentPOI(boolean bTouched) {
		mSelectPOIName = null;
		POIParcel pPOI = null;
		String strInfo = GetCurrentPosInfo(bTouched, getString(R.string.go_destination));
		if (!TextUtils.isEmpty(strInfo)) {
			String szArr[] = strInfo.split(",");
			pPOI = mMapview.getPOI();
			if (pPOI == null) {
				pPOI = new POIParcel();
			}
			if (szArr.length == 2) {
				// Non-numeric fields make parseInt throw NumberFormatException.
				int nPTX = Integer.parseInt(szArr[0]);
				int nPTY = Integer.parseInt(szArr[1]);
				pPOI.setCX(nPTX);
				pPOI.setCY(nPTY);
				pPOI.setName("");
				pPOI.setAddress("");
				pPOI.setPhone("");
			} else {
				String szName = null;
				String szArrName[] = szArr[0].split(";");
				// The split has length 0 only when the field is made entirely of ';' characters;
				// then the raw field is used as the name and mSelectPOIName stays null.
				if (szArrName.length > 0) {
					szName = szArrName[0];
					mSelectPOIName = szArr[0];
				} else {
					szName = szArr[0];
				}

				int nPTX = Integer.parseInt(szArr[1]);
				int nPTY = Integer.parseInt(szArr[2]);
				pPOI.setCX(nPTX);
				pPOI.setCY(nPTY);
				pPOI.setName(szName);
				pPOI.setAddress("");
				pPOI.setPhone("");
			}
		}

		return pPOI;
	}

}
