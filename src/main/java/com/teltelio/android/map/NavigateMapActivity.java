/*
 * Runs the navigation map screen. It binds to NavigateMapService, registers a binder callback, and
 * turns most service updates into Messages for a main-thread handler. That handler updates the
 * turn arrow, lane images, alarm signs, state and distance labels, and the track-navigation
 * bearings. Intent extras (destination POI, compass mode, track id, no_navi) are read on create
 * and on each new intent. They are written to history and sent to the service as "start" commands
 * once it is connected. Many user actions are ignored while the service is unbound or calculating.
 * onDestroy nulls the handler so that later callbacks post nothing.
 */
package com.teltelio.android.map;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltelio.android.parcel.ByteArrayParcel;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.parcel.TrackNaviInfoParcel;
import com.teltelio.android.provider.TeltelioDBManager;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioPublic;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.myclub.group.GroupMessageListActivity;
import com.teltelio.myclub.message.MessagesListActivity;
import com.teltelio.myclub.message.SystemMsgLink;
import com.teltelio.myclub.message.SystemMsgListActivity;
import com.teltelio.myclub.provider.MyClubDBGroupInfoManager;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.routes.RoutesAddIntermediateActivity;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * The activity is its own click listener for the map and the panels handled in onClick. The zoom
 * and message buttons have separate listener fields.
 */
public class NavigateMapActivity extends Activity implements View.OnClickListener, TeltelioDefs, CommandUtils{
	private final static String TAG = "NavigateMapActivity";
	private static final boolean DBG = false;
	/**
	 * Request codes for startActivityForResult. The operation-tip dialog also uses its dialog type
	 * as the request code, so type 3 comes back to onActivityResult as case 3.
	 */
	private static final int REQ_CODE_STATE = 1;
	private static final int REQ_CODE_SYSMSG = 2;
	private static final int REQ_ADD_ROAD_WAY = 241;
	private static final int REQ_REPLACE_ROAD_WAY = 242;
	
	/**
	 * Message codes dispatched by mHandler.handleMessage. The service callback sends most of them
	 * from its binder thread, so the view work happens on the main thread.
	 */
	private static final int MSG_SWITCH_MAINWND = 0;
	private static final int MSG_UPDATE_TIP = 1;
	private static final int MSG_UPDATE_BOTTOM = 2;
	private static final int MSG_UPDATE_STATE = 3;
	private static final int MSG_UPDATE_STATE_INFO = 4;
	private static final int MSG_UPDATE_EXPAND = 5;
	private static final int MSG_UPDATE_ROADWAY = 6;
	private static final int MSG_UPDATE_TURNARROW = 7;
	private static final int MSG_UPDATE_TURNINFO = 8;
	private static final int MSG_UPDATE_ALARMTIP = 9;
	private static final int MSG_UPDATE_LIMIT_SPEED = 10;
	private static final int MSG_DIALOG_PROMPT = 11;
	private static final int MSG_ADD_ROAD_WAY = 12;
	private static final int MSG_REPLACE_ROAD_WAY = 13;
	private static final int MSG_UPDATE_TRACK_NAVI = 14;
	
	private INavigateMapService mService = null;
	private NavigateMapView mMapview = null;
	private ImageView mIvZoomIn = null;
	private ImageView mIvZoomOut = null;
	private ImageView mIvSystemhint = null;
	private ImageView mIvTargetBearing = null;
	private ImageView mIvTurnDirection = null;
	/**
	 * Text for the state and turn labels. Callbacks write these fields before sending
	 * MSG_UPDATE_STATE_INFO or MSG_UPDATE_TURNINFO, and the handler reads whatever they hold when
	 * it runs. Two quick updates therefore show the later values.
	 */
	private String mStateInfo = null;
	private String mStateUnit = null;
	private String mTurnInfo = null;
	private String mTurnUnit = null;
	/**
	 * Lane direction bytes stored by refreshRoadWay and decoded by drawRoadWay when
	 * MSG_UPDATE_ROADWAY is handled.
	 */
	private ByteArrayParcel mLaneDir = null;
	private ByteArrayParcel mOutLaneDir  = null;
	/**
	 * Current map scale, starting at 6. It is sent to the service on connect and resume and
	 * replaced by the value the service returns from each zoom call.
	 */
	private int mZoomScale = 6;
	private Intent mStartService = null;
	/**
	 * Created with the activity on the main thread and never cleared, so runnables posted here
	 * from onCreate or from showNaviWnd run there even after onDestroy.
	 */
	private final Handler mHandlerMsg = new Handler();
	private ProgressDialog mDialog = null;
	/**
	 * Track-navigation settings taken from the intent (or from TeltelioConfig) by init and
	 * forwarded to the service as "start" extras.
	 */
	private boolean bTrackNavi = false;
	private boolean bTmpTrackNavi = false;
	private int iTrackID = -1;
	private RotateAnimation mRotateAnimation = null;
	/**
	 * Angles of the last rotation applied to the bearing and turn images. Each new RotateAnimation
	 * starts from these so the image turns from where it was left.
	 */
	private float fTargetStartAngle = 0.0f;
	private float fDirStartAngle = 0.0f;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.navigatemap_activity);
		
		mMapview = (NavigateMapView) findViewById(R.id.mapview);
		mIvZoomIn = (ImageView) findViewById(R.id.ivZoomin);
		mIvZoomOut = (ImageView) findViewById(R.id.ivZoomout);
		mIvSystemhint = (ImageView) findViewById(R.id.ivSystemhint);
		mIvTargetBearing = (ImageView) findViewById(R.id.ivTargetBearing);
		mIvTurnDirection = (ImageView) findViewById(R.id.ivTurnDirec);
		
		mIvZoomIn.setOnClickListener(mZoomInListener);
		mIvZoomOut.setOnClickListener(mZoomOutListener);
		mIvSystemhint.setOnClickListener(mMsgListener);
		
		// Gives the map view a back reference to this activity, which it can use for the public
		// isNaviing and isDayMode queries.
		mMapview.setActivity(this);
		
		findViewById(R.id.mapview).setOnClickListener(this);
		findViewById(R.id.ly_Distance).setOnClickListener(this);
		findViewById(R.id.ly_road).setOnClickListener(this);
		findViewById(R.id.ly_road_bottom).setOnClickListener(this);
		findViewById(R.id.ly_NaviState).setOnClickListener(this);
		((ImageView)findViewById(R.id.ivFinish)).setOnClickListener(this);
		
		// The distance panel and its arrow stay hidden until refreshTurnInfo asks for them. The
		// speed limit block keeps its space but is invisible.
		findViewById(R.id.ly_Distance).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.ivTurnDirection)).setVisibility(View.GONE);
		findViewById(R.id.lyLimitSpeed).setVisibility(View.INVISIBLE);
		
		
		// When the native side reports no active navigation, the state panel is filled with the
		// default title and value chosen by GetRdMode.
		if (!IsNaving())
			updateNormalState();
		
		// SystemMsgLink must be initialised before updateMsgState reads its pending flags.
		SystemMsgLink.init();
		updateMsgState();
		
		// Announces that the navigation window is shown. onDestroy sends the same action with
		// show=false.
		Intent wndIntent = new Intent("com.teltelio.android.map.hwnd.navi.action");
		wndIntent.putExtra("show", true);
        sendBroadcast(wndIntent);
        
        // init runs before the service is bound, so bTrackNavi and iTrackID are ready when
        // onServiceConnected builds the start command.
        init(getIntent());
		// After 400 ms the handler calls TeltelioHwnd.switchMainActivity.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SWITCH_MAINWND), 400);
		// Assigned before the runnable below is posted, so both the bind and onServiceConnected
		// find it non-null.
		mStartService = new Intent(this, NavigateMapService.class);

		// The runnable runs after onCreate has returned. showDialog creates mDialog through
		// onCreateDialog, and onServiceConnected dismisses it.
		mHandlerMsg.post(new Runnable() {
			
			@Override
			public void run() {
				showDialog(DLG_SHOW_PROGRESS);
				Intent intent = getIntent();
				// With no_navi set, the service is not started here. It is only bound until
				// onServiceConnected decides what to start.
				if (intent != null && !intent.getBooleanExtra("no_navi", false)){
					startService(mStartService);
				}
				// BIND_AUTO_CREATE lets binding create the service, so the connection completes
				// even when startService was skipped above.
				bindService(mStartService, mServiceConnect, Context.BIND_AUTO_CREATE);
			}
		});
		
		// The receiver is unregistered and cleared in onDestroy.
		registerMsgListener();
	}
	
	/**
	 * Reads the navigation mode from the intent and switches the layout between the turn-by-turn
	 * panels and the track-navigation panel. A named destination that is not compass navigation is
	 * recorded in the history table.
	 */
	private void init(Intent intent){
		if (intent!= null) {
			boolean bCompassNavi = intent.getBooleanExtra("compass_navigate", false);
			POIParcel poiParcel = intent.getParcelableExtra("Parcelable");
			bTrackNavi = intent.getBooleanExtra("is_track_navi", false);
			bTmpTrackNavi = intent.getBooleanExtra("TempTrackParaShow", false);
			iTrackID = intent.getIntExtra("TrackParaId", -1);
			//自定义轨迹导航处理
			if(bTrackNavi || TeltelioConfig.getInstance().getTrackNavigateState()){
				// When TeltelioConfig already has track navigation on, its stored track id wins
				// over the intent. For example, intent id 5 with config id 9 gives iTrackID 9.
				iTrackID = TeltelioConfig.getInstance().getTrackNavigateState()?TeltelioConfig.getInstance().getTrackID() : iTrackID;
				    findViewById(R.id.background).setVisibility(View.INVISIBLE);
					findViewById(R.id.ly_road).setVisibility(View.GONE);
					findViewById(R.id.rlTurnInfo).setVisibility(View.GONE);
					findViewById(R.id.ivDistance).setVisibility(View.GONE);
					findViewById(R.id.llTrackNaviInfo).setVisibility(View.VISIBLE);
				} else {
					  findViewById(R.id.background).setVisibility(View.VISIBLE);
					  findViewById(R.id.ly_road).setVisibility(View.VISIBLE);
					  findViewById(R.id.rlTurnInfo).setVisibility(View.VISIBLE);
					  findViewById(R.id.ivDistance).setVisibility(View.VISIBLE);
					  findViewById(R.id.llTrackNaviInfo).setVisibility(View.GONE); 
				}
			// Compass navigation and POIs with an empty or missing name are not written to
			// history.
			if (poiParcel != null && !TextUtils.isEmpty(poiParcel.getName()) && !bCompassNavi) {			
				final String where = TeltelioDBManager.getHistoryWhereShort(getApplicationContext(), poiParcel);
				// A POI already matched by the short where clause only gets its datetime refreshed
				// to the current time, so no duplicate row is added.
				if (!TeltelioDBManager.queryHistory(getApplicationContext(), where)) {
					TeltelioDBManager.insertHistory(getApplicationContext(), poiParcel);
				} else {
					ContentValues values = new ContentValues();
					values.put("datetime", System.currentTimeMillis());
					TeltelioDBManager.updateHistory(getApplicationContext(), where, values);			
				}

			}	
		}
	}
	
	private void registerMsgListener(){
		IntentFilter intentFilter = new IntentFilter();  
		intentFilter.addAction("com.teltelio.myclub.systemmsg.action");
		registerReceiver(mMsgReceiver, intentFilter);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		init(intent);
		if (intent!= null) {
			boolean bNoNavi = intent.getBooleanExtra("no_navi", false);
			boolean bCompassNavi = intent.getBooleanExtra("compass_navigate", false);
			boolean bCompNaviSelect = intent.getBooleanExtra("compass_navigate_select", false);
			POIParcel poiParcel = intent.getParcelableExtra("Parcelable");
			//自定义轨迹导航处理
			if(bTrackNavi){
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SWITCH_MAINWND), 400);
				Intent startService = new Intent(this, NavigateMapService.class);
				startService.setAction("com.teltelio.android.map.naviservice.action");
				startService.putExtra("command", "start");
				startService.putExtra("is_track_navi", bTrackNavi);
				startService.putExtra("TempTrackParaShow", bTmpTrackNavi);
				startService.putExtra("TrackParaId", iTrackID);
				startService(startService);
			}else{
			// A destination POI starts navigation with its name and CX/CY as longitude/latitude,
			// unless no_navi is set.
			if (poiParcel != null && !bNoNavi){
				Intent startService = new Intent(this, NavigateMapService.class);
				startService.setAction("com.teltelio.android.map.naviservice.action");
				startService.putExtra("command", "start");
				startService.putExtra("compass_navigate", bCompassNavi);				
				startService.putExtra("compass_navigate_select", bCompNaviSelect);
				startService.putExtra("name", poiParcel.getName());		
				startService.putExtra("longitude", poiParcel.getCX());		
				startService.putExtra("latitude", poiParcel.getCY());			
				startService(startService);
			}
			}
			// In compass mode the extended map bitmap is destroyed.
			if (bCompassNavi){
				MapBitmap.destoryExtendBitmap();
			}	
		}		
		
		// Refreshes the message badge because the new intent may arrive after messages changed.
		updateMsgState();
	}
	
	@Override
	protected void onResume() {	
		super.onResume();	
		ShowHideTrack(true);
		if (mService != null){
			try{
				MapBitmap.setWndType(1);
				mService.setNaviMapUIHandler();	
				mService.updateCurrentTime();
				mService.setCurrentScale(mZoomScale);
				mService.userRefresh();
			}catch(RemoteException e){
				e.printStackTrace();
			}			
		}
	}
	
	@Override
	protected void onPause() {	
		super.onPause();
		// Hides the native track display while the screen is not in front; onResume shows it
		// again.
		ShowHideTrack(false);
		
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Intent wndIntent = new Intent("com.teltelio.android.map.hwnd.navi.action");
		wndIntent.putExtra("show", false);
        sendBroadcast(wndIntent);
        
		// mService is null here if the connection never completed or was lost, in which case no
		// unregister call is made.
		try{
			if (mService != null && mServiceCallback != null){
				mService.unregisterCallback(mServiceCallback);
			}
		}catch(RemoteException e){
			e.printStackTrace();
		}
		unbindService(mServiceConnect);
		// The receiver field is nulled after unregistering, so this block runs at most once.
		if (mMsgReceiver != null){
			unregisterReceiver(mMsgReceiver);
			mMsgReceiver = null;
		}
		
		mMapview.freeAllMap();
		mRotateAnimation = null;
		mMapview = null;
		mService = null;
		mServiceCallback = null;
		mServiceConnect = null;
		mStartService = null;
		mHandler = null;
		mLaneDir = null;
		mOutLaneDir = null;
		mDialog = null;
		bTrackNavi = false;
		iTrackID = -1;
	}
	
	@Override
	public void onBackPressed() {
		try{
			if (mService != null && mService.isCalculating()){
				return;
			}
		}catch(RemoteException e){
		}
		super.onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		switch(keyCode){
		case KeyEvent.KEYCODE_HOME:
		{
			if (isCalculating()){
			getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
			break;
			}else {
			// Only when the window type is still TYPE_KEYGUARD is it replaced by the value with
			// the 0x7d4 bits cleared. This branch has no break, so control falls into the default
			// case.
			int mask = getWindow().getAttributes().type; 
			if (mask == WindowManager.LayoutParams.TYPE_KEYGUARD){
				mask = mask &(~0x7d4);
                getWindow().setType(mask);
			}   
			}				
		}
		default:bRet = super.onKeyDown(keyCode, event);
		}
		
		return bRet;
	}
	
	@Override
	public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The window type is set to TYPE_KEYGUARD as soon as the window is attached; onKeyDown later
    // changes it back or sets it again.
    getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ivFinish:
			// Finishing is blocked only while calculating; with no service bound, the screen can
			// still be closed.
			if (!isCalculating()){
				finish();
			}
			break;
		case R.id.mapview:
			try {
				if (!isCalculatingOrNull()) {	
					// getCurrentPos returns "x,y". For example, "120,45" gives CX 120 and CY 45,
					// and the map explorer opens there flagged as coming from the navigation
					// window. An empty string or one without a comma opens nothing.
					String pt = mService.getCurrentPos();
					if (!TextUtils.isEmpty(pt)) {
						String[] array = pt.split(",");
						if (array.length >= 2) {
							POIParcel poiParcel = new POIParcel();
							poiParcel.setCX(Integer.valueOf(array[0]));
							poiParcel.setCY(Integer.valueOf(array[1]));
							Intent intent = new Intent(NavigateMapActivity.this, ExploreMapActivity.class);
							intent.putExtra("Parcelable", poiParcel);	
							intent.putExtra("is_navi_wnd", true);	
							startActivity(intent);	
						}
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}		
			break;
		case R.id.ly_Distance:
			try {
				// The turn list opens only while navigating, not calculating, and not in compass
				// navigation.
				if (mService != null && mService.isNaviing() && !mService.isCalculating()) {
					if (TeltelioConfig.getInstance().getCompassNavigateState()) {
						// compass navigation is on, the turn list is not opened
					} else {
						Intent intent = new Intent(this, NavigateMapTurnActivity.class);
						startActivity(intent);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}			
			break;
		case R.id.ly_road:
			try {
				if (mService != null && mService.isNaviing() && !mService.isCalculating()) {
					// The tip screen is skipped in compass navigation and also when
					// TeltelioTools.GetMatchMode() returns 1.
					if (TeltelioConfig.getInstance().getCompassNavigateState() || TeltelioTools.GetMatchMode() == 1) {
						// compass navigation or match mode 1, the tip view is not opened
					} else {
						Intent intent = new Intent(this, NavigateMapTipActivity.class);
						startActivity(intent);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case R.id.ly_NaviState:
			boolean isNavi = false;
			try {
				// break here leaves the switch, so the state screen is not opened while unbound or
				// calculating. A RemoteException instead opens it with Naviing false.
				if (isCalculatingOrNull()){
					break;
				}		
				isNavi = mService.isNaviing();		
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(NavigateMapActivity.this, NavigateMapStateActivity.class);
			intent.putExtra("Naviing", isNavi);
			startActivityForResult(intent, REQ_CODE_STATE);			
			break;
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (isCalculatingOrNull()){
			return;
		}
		switch(requestCode){
		case REQ_CODE_STATE:
			if (resultCode == RESULT_OK) {					
				// The state screen returns the state type to show, defaulting to 4 when the extra
				// is missing.
				int type = data.getIntExtra("update_state", 4);	
				try {
					mService.setUpdateState(type);				
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			break;		
		case REQ_CODE_SYSMSG:
			updateMsgState();
			break;
		case 3:
			// answer of the operation tip started with request code 3
			boolean bFlag = false;
			// OK on the operation tip starts simulated navigation with true; any other result
			// passes false.
			if (resultCode == RESULT_OK) {
				bFlag = true;				
			}
			try {
				mService.startSimulNavi(bFlag);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		// Both way-point screens send the chosen mark, defaulting to 1, on OK. Cancelling either
		// one calls resetDestInfo.
		case REQ_ADD_ROAD_WAY:
			if (resultCode == RESULT_OK) {
				int type = data.getIntExtra("way_point_mark_choice", 1);
				try {
					mService.setWayPointState(type);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}else{
				try {	
					mService.resetDestInfo();	
				} catch (RemoteException e) {
					e.printStackTrace();
				}				
			}
			break;
		case REQ_REPLACE_ROAD_WAY:
			if (resultCode == RESULT_OK) {		
				int type = data.getIntExtra("way_point_mark_choice", 1);
				try {
					mService.setWayPointState(type);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}else{
				try {	
					mService.resetDestInfo();	
				} catch (RemoteException e) {
					e.printStackTrace();
				}				
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The badge is shown while any of the friend, system or group message flags is set and hidden
	 * when none is.
	 */
	private void updateMsgState(){
		if (SystemMsgLink.get().isFriendMsg() || SystemMsgLink.get().isSystemMsg() || SystemMsgLink.get().isbGroupMsg() ){
			mIvSystemhint.setVisibility(View.VISIBLE);
		}else{
			mIvSystemhint.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills the state panel when not navigating. Mode 3 shows the driving-direction title with the
	 * default direction, and mode 4 shows the current time. Any other mode sends a null title and
	 * null value.
	 */
	private void updateNormalState(){
		if (mHandler != null){
			String value = null;
			String title = null;
			int state = GetRdMode(false);
			switch(state){
			case 3:
				title = getString(R.string.navi_drive_dir);
				value = getString(R.string.navi_gpsinfo_def_direction);
				break;
			case 4:
				title = getString(R.string.navi_current_time);
				value = TeltelioTools.getCurZoneTime();
				break;			
			}

			// The title goes out as its own MSG_UPDATE_STATE message. The value follows through
			// updateStateInfo with a null unit, which hides the unit label.
			Message msg = mHandler.obtainMessage();
			msg.obj = title;
			msg.what = MSG_UPDATE_STATE;
			mHandler.sendMessage(msg);
			msg = null;
			updateStateInfo(value, null);
		}
	}
	
	/**
	 * Stores the value and unit in shared fields and posts MSG_UPDATE_STATE_INFO. Does nothing
	 * once onDestroy has cleared mHandler.
	 */
	private void updateStateInfo(String value,String tmUnit){
		if (mHandler != null){
			mStateInfo = value;
			mStateUnit = tmUnit;
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_UPDATE_STATE_INFO;
			mHandler.sendMessage(msg);		
			msg = null;
		}
	}
	
	/**
	 * Created on the main thread with the activity, so every case runs there and may touch views.
	 * The field is not final because onDestroy sets it to null.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case MSG_SWITCH_MAINWND:
				TeltelioHwnd.switchMainActivity();
				break;
			case MSG_UPDATE_TIP:{
					TextView tv = (TextView)findViewById(R.id.tvHeaderTitle);					
					tv.setText((String)msg.obj);	
				}	
				break;
			case MSG_UPDATE_BOTTOM:{
				TextView tv = (TextView)findViewById(R.id.tvNaviBottom);
				final String text = (String)msg.obj;
				// A null or empty bottom text keeps the previous text.
				if (text != null && text.length() > 0){
					tv.setText(text);
				}							
			}
			break;
			case MSG_UPDATE_STATE:{
					TextView tv = (TextView)findViewById(R.id.tvNaviStateTitle);
					tv.setText((String)msg.obj);
				}
				break;
			case MSG_UPDATE_STATE_INFO:{
					TextView tv = (TextView)findViewById(R.id.tvNaviStateInfo);
					TextView tvUnit = (TextView)findViewById(R.id.tvNaviStateUnit);
					// A null value leaves the info label unchanged, while a null unit hides the
					// unit label.
					if (mStateInfo != null){
					tv.setText(mStateInfo);
					}
					
					if (mStateUnit != null){
						tvUnit.setText(mStateUnit);
						tvUnit.setVisibility(View.VISIBLE);
					} else {
						tvUnit.setVisibility(View.GONE);
					}
				}
				break;
			case MSG_UPDATE_EXPAND:
				{
					int i = msg.arg1;
					// arg1 0 means the expanded view is closed: the zoom buttons return and the
					// extended map memory is freed. Any other value hides the zoom buttons.
					if (i == 0){
					mIvZoomIn.setVisibility(View.VISIBLE);
					mIvZoomOut.setVisibility(View.VISIBLE);
					
					if (mMapview!= null){
						mMapview.freeExtendMap();
					}
					}else{
						mIvZoomIn.setVisibility(View.INVISIBLE);
						mIvZoomOut.setVisibility(View.INVISIBLE);
					}					
				}
				break;
			case MSG_UPDATE_ROADWAY:
				{
					// The lane count travels in arg1 and the boxed flag in obj. The lane bytes
					// themselves are in mLaneDir and mOutLaneDir.
					boolean bHaveWayInfo = (Boolean)msg.obj;
					int nLanNum = msg.arg1;	
					drawRoadWay(bHaveWayInfo, nLanNum);	
				}
				break;
			case MSG_UPDATE_TURNARROW:
				{
					int diret = msg.arg2;
					int i = msg.arg1;
					if (i == 0){					
					findViewById(R.id.ly_Distance).setVisibility(View.GONE);
					}else{
						findViewById(R.id.ly_Distance).setVisibility(View.VISIBLE);
						ImageView iv = (ImageView)findViewById(R.id.ivTurnDirection);
						iv.setVisibility(View.VISIBLE);
						// The direction picks an arrow through XposFromDir. For example, direction
						// 2 gives XposFromDir[2] = 6, and so ResTurnArrowId[6] is shown.
						// Directions outside 0..11 show the first arrow.
						if (diret >=0 && (diret <XposFromDir.length)){
							iv.setBackgroundResource(ResTurnArrowId[XposFromDir[diret]]);
						}else{
							iv.setBackgroundResource(ResTurnArrowId[0]);
						}					
					}					
				}
				break;
			case MSG_UPDATE_TURNINFO:				
				{
					TextView tv = (TextView)findViewById(R.id.tvTurnInfo);
					TextView tvUnit = (TextView)findViewById(R.id.tvTurnUnit);
					if (mTurnInfo == null){
						mTurnInfo="";
					}
					if (mTurnUnit == null){
						mTurnUnit = "";
					}
					tv.setText(mTurnInfo);
					tvUnit.setText(mTurnUnit);
				}
				break;
			case MSG_UPDATE_ALARMTIP:
				{
					int mAlarmType = msg.arg1;
					int mLimitSpeed = msg.arg2;
					boolean bVisisble = true;
					// Alarm type 1 with a positive limit shows the limit number on the
					// ic_alarm_zxxx background. Type 1 with a limit of 0 or less hides both views.
					if (mAlarmType == 1){
						if (mLimitSpeed > 0){
							TextView tv = (TextView)findViewById(R.id.tvAlarmTip);
							tv.setText(String.format("%d", mLimitSpeed));
							tv.setVisibility(View.VISIBLE);							
							findViewById(R.id.llAlarmTip).setVisibility(View.VISIBLE);
							findViewById(R.id.llAlarmTip).setBackgroundResource(R.drawable.ic_alarm_zxxx);
						}else {
							findViewById(R.id.tvAlarmTip).setVisibility(View.INVISIBLE);
							findViewById(R.id.llAlarmTip).setVisibility(View.INVISIBLE);
						}
					}else{
						findViewById(R.id.tvAlarmTip).setVisibility(View.INVISIBLE);						
						// Type 0 hides the alarm. Other types pick their background by index, for
						// example type 5 gives ResAlarmTipId[5]; out-of-range types fall back to
						// index 0.
						if (mAlarmType == 0){
							bVisisble = false;
						}

						if(bVisisble){
							if (mAlarmType >= 0 && (mAlarmType < ResAlarmTipId.length)){
								findViewById(R.id.llAlarmTip).setBackgroundResource(ResAlarmTipId[mAlarmType]);
							}else{
								findViewById(R.id.llAlarmTip).setBackgroundResource(ResAlarmTipId[0]);
							}
							findViewById(R.id.llAlarmTip).setVisibility(View.VISIBLE);
						}else {
							findViewById(R.id.llAlarmTip).setVisibility(View.INVISIBLE);
						}
					}			
				}
				break;
			case MSG_DIALOG_PROMPT:
				// Opens the operation tip with its type as request code. Type 3 gets button type
				// 3, and every other type gets button type 1.
				if (!isCalculatingOrNull()){
					int type = msg.arg1;
					Intent intent = new Intent(NavigateMapActivity.this, DlgOperationTip.class);
					intent.putExtra(DlgOperationTip.OPERATION, type);			
					intent.putExtra(DlgOperationTip.MESSAGE, (String)msg.obj);
					switch(type){
					case 3:
						intent.putExtra(DlgOperationTip.BTNTYPE, 3);
						break;
					default:
						intent.putExtra(DlgOperationTip.BTNTYPE, 1);
						break;
					}
					startActivityForResult(intent, type);
					intent = null;
				}				
				break;
			case MSG_ADD_ROAD_WAY:
				// Opens the way-point screen with mark 0 to add a point (or mark 1 to replace one
				// below). The answer returns through REQ_ADD_ROAD_WAY or REQ_REPLACE_ROAD_WAY.
				if (!isCalculatingOrNull()){
					Intent intent = new Intent();
			        intent.setClass(NavigateMapActivity.this, RoutesAddIntermediateActivity.class);
			        intent.putExtra("way_point_mark", 0);
			        startActivityForResult(intent, REQ_ADD_ROAD_WAY);
				}
				break;
			case MSG_REPLACE_ROAD_WAY:
				if (!isCalculatingOrNull()){
					Intent intent = new Intent();
			        intent.setClass(NavigateMapActivity.this, RoutesAddIntermediateActivity.class);
			        intent.putExtra("way_point_mark", 1);
			        startActivityForResult(intent, REQ_REPLACE_ROAD_WAY);
				}
				break;
			case MSG_UPDATE_TRACK_NAVI:{
				TrackNaviInfoParcel mTrackNaviInfo = (TrackNaviInfoParcel)msg.obj;
				if(mTrackNaviInfo!= null){
					String deviDest = TeltelioTools.getDistanceEng(getApplicationContext(),mTrackNaviInfo.getDeviationDist());
					// Angles are reduced with % 360, so 450 becomes 90. The label shows the
					// integer part followed by the angle sign string.
					float fTargetAngle = mTrackNaviInfo.getDestAngle()%360;
					// A zero-length animation with fill-after turns the image at once and keeps it
					// turned. The start angle is the previous target so consecutive updates join
					// up.
					mRotateAnimation = new RotateAnimation(fTargetStartAngle, fTargetAngle, 
							Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					mRotateAnimation.setDuration(0);
					mRotateAnimation.setFillAfter(true);
					mIvTargetBearing.startAnimation(mRotateAnimation);
					fTargetStartAngle = fTargetAngle;
					String destAngle = new StringBuilder(String.valueOf((int)fTargetAngle)).append(getString(R.string.track_navi_angle_sign)).toString();
					
					float fDirAngle = mTrackNaviInfo.getTargetDirAngle()%360;
					mRotateAnimation = new RotateAnimation(fDirStartAngle, fDirAngle, 
							Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					mRotateAnimation.setDuration(0);
					mRotateAnimation.setFillAfter(true);					
					mIvTurnDirection.startAnimation(mRotateAnimation);		
					fDirStartAngle = fDirAngle;
					String dirAngle = new StringBuilder(String.valueOf((int)fDirAngle)).append(getString(R.string.track_navi_angle_sign)).toString();
					String swerveDist = TeltelioTools.getDistanceEng(getApplicationContext(),mTrackNaviInfo.getSwerveDist());
					((TextView)findViewById(R.id.tvYawDistance)).setText(deviDest);
					((TextView)findViewById(R.id.tvTargetBearing)).setText(destAngle);
					((TextView)findViewById(R.id.tvTurnDirection)).setText(dirAngle);
					((TextView)findViewById(R.id.tvTurnDistance)).setText(swerveDist);
				}		
			}
			break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * Any system-message broadcast just re-evaluates the badge.
	 */
	private BroadcastReceiver mMsgReceiver = new BroadcastReceiver()
	{
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		updateMsgState();
    	}
    };
    
    /**
     * Opens only the first pending kind, checking friend, then system, then group, and clears its
     * flag. On return, REQ_CODE_SYSMSG re-evaluates the badge for any kinds still pending.
     */
    private View.OnClickListener mMsgListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = null;				
			if (SystemMsgLink.get().isFriendMsg()){
			intent = new Intent(getApplicationContext(), MessagesListActivity.class);	
			startActivityForResult(intent, REQ_CODE_SYSMSG);
			SystemMsgLink.get().setFriendMsg(false);
			} else if (SystemMsgLink.get().isSystemMsg()){
				intent = new Intent(getApplicationContext(), SystemMsgListActivity.class);
				startActivityForResult(intent, REQ_CODE_SYSMSG);
				SystemMsgLink.get().setSystemMsg(false);
			} else if (SystemMsgLink.get().isbGroupMsg()){
				intent = new Intent(getApplicationContext(), GroupMessageListActivity.class); 
				intent.putExtra("detail", MyClubDBGroupInfoManager.query(getApplicationContext(), SystemMsgLink.get().getGroupId()));
				startActivityForResult(intent, REQ_CODE_SYSMSG);
				SystemMsgLink.get().setbGroupMsg(false);
			}
		}
    };
    
	/**
	 * In 3D mode zooming in is refused at scale 3 or below. In 2D the service is always asked.
	 */
	private View.OnClickListener mZoomInListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			int iIn = 1;
			int iOut = 23;
			if (!isCalculatingOrNull()){			
				try {
					boolean b3D = IsMap3DMode();					
					if(!b3D || mZoomScale > 3){
						mZoomScale = mService.onMapZoomIn(mZoomScale);
						iIn = b3D?3:1;
						iOut = b3D?8:23;
						// The buttons are enabled from the returned scale, using bounds 3 and 8 in
						// 3D and 1 and 23 in 2D. For example, if the service returns 3 in 3D,
						// zoom-in is disabled because 3 > 3 is false.
						mIvZoomIn.setEnabled(mZoomScale > iIn);
						mIvZoomOut.setEnabled(mZoomScale < iOut);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
	};
	
	private View.OnClickListener mZoomOutListener = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			int iIn = 1;
			int iOut = 23;
			if (!isCalculatingOrNull()){			
				try {				
					boolean b3D = IsMap3DMode();
					// In 3D mode zooming out is refused at scale 8 or above. This mirrors the
					// zoom-in bound.
					if(!b3D || mZoomScale < 8){
						mZoomScale = mService.onMapZoomOut(mZoomScale);
						iIn =  b3D?3:1;
						iOut = b3D?8:23;
						mIvZoomIn.setEnabled(mZoomScale > iIn);
						mIvZoomOut.setEnabled(mZoomScale < iOut);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}		
			}
		}
		
	};

	/**
	 * Once bound, it sets up the service for this screen and then sends the start command that
	 * matches the launch intent. Because it reads getIntent(), it uses the intent the activity was
	 * created with.
	 */
	private ServiceConnection mServiceConnect = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = INavigateMapService.Stub.asInterface(service);
			try {
					MapBitmap.setWndType(1);				
					// The callback is registered before the UI handler and refresh requests, so
					// the first updates these trigger can reach this activity.
					mService.registerCallback(mServiceCallback);
					mService.setNaviMapUIHandler();	
					mService.updateCurrentTime();
					mService.setCurrentScale(mZoomScale);
					mService.userRefresh();
					DisplayMetrics dm = new DisplayMetrics();
					dm = getResources().getDisplayMetrics();	
					View view = findViewById(R.id.background);
					int bottom = view.getBottom();
					// The expanded view takes the space from the bottom of the background view to
					// half the screen height. For example, height 800 with bottom 100 gives 400 -
					// 100 = 300 pixels.
					mMapview.setNaviExpand(bottom,dm.widthPixels,dm.heightPixels/2 - bottom);					
					mService.setNaviExpand(dm.widthPixels, dm.heightPixels/2 - bottom);
					Bitmap extendBmp = MapBitmap.getExtendBitmap();
					// A live extended bitmap means the expanded view is showing, so the zoom
					// buttons are hidden.
					if (!MapBitmap.isRecycled(extendBmp)){
						mIvZoomIn.setVisibility(View.INVISIBLE);
						mIvZoomOut.setVisibility(View.INVISIBLE);
					}else {
						mIvZoomIn.setVisibility(View.VISIBLE);
						mIvZoomOut.setVisibility(View.VISIBLE);
					}
			} catch (RemoteException e) {
				e.printStackTrace();
			}			
			// Closes the loading dialog shown in onCreate, even if setup above threw
			// RemoteException.
			if (mDialog!= null){
				mDialog.dismiss();
			}
			//处理通过Intent参数启动Service
			Intent intent = getIntent();
			if (intent!= null) {
				boolean bNotoNavi = intent.getBooleanExtra("no_navi", false);
				boolean bCompassNavi = intent.getBooleanExtra("compass_navigate", false);
				boolean bCompNaviSelect = intent.getBooleanExtra("compass_navigate_select", false);
				POIParcel poiParcel = intent.getParcelableExtra("Parcelable");
				//自定义轨迹导航处理
				if(bTrackNavi){
					mStartService.setAction("com.teltelio.android.map.naviservice.action");
					mStartService.putExtra("is_track_navi", bTrackNavi); 
					mStartService.putExtra("TempTrackParaShow", bTmpTrackNavi); 
					mStartService.putExtra("TrackParaId", iTrackID);
					mStartService.putExtra("command", "start");
					startService(mStartService);
				}else{
				// Without a destination, or with no_navi set, the plain start intent is still
				// sent. Route navigation is marked active only when both stored route ids are 0 or
				// more.
				if (poiParcel != null && !bNotoNavi){
					Intent startService = new Intent(NavigateMapActivity.this, NavigateMapService.class);
					startService.setAction("com.teltelio.android.map.naviservice.action");
					startService.putExtra("command", "start");
					startService.putExtra("compass_navigate", bCompassNavi);				
					startService.putExtra("compass_navigate_select", bCompNaviSelect);
					startService.putExtra("name", poiParcel.getName());		
					startService.putExtra("longitude", poiParcel.getCX());		
					startService.putExtra("latitude", poiParcel.getCY());			
					startService(startService);				
				}else {	
					startService(mStartService);
					TeltelioPublic appState = (TeltelioPublic)getApplicationContext();
					if((appState.GetNaviRouteID()>=0) && (appState.GetNaviRouteItemID()>=0)){
						appState.SetRouteNavi(true);
					}
				}
				}
				// In compass mode the extended bitmap is destroyed, as in onNewIntent.
				if (bCompassNavi){
					MapBitmap.destoryExtendBitmap();
				}
			}	else{
				// Without an intent the service is started with the plain intent.
				startService(mStartService);
			}		
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
			return;
		}
	
	};
	
	/*
	 * callbacks from the navigation service, called on a binder thread
	 */
	private INavigateMapServiceCallback mServiceCallback = new INavigateMapServiceCallback.Stub() {

		// Callbacks with empty bodies do nothing on this screen.
		@Override
		public void adjustTopControl(boolean bNaving) throws RemoteException {
		}

		@Override
		public void adjustBottomControl(boolean bNaving)
				throws RemoteException {
		}

		@Override
		public void adjustOtherControl() throws RemoteException {
		}

		@Override
		public void adjustMapView() throws RemoteException {
		}

		// Each callback that sends a message first checks mHandler, which is null after onDestroy.
		@Override
		public void updateTip(String value) throws RemoteException {
			if (mHandler != null){
				Message msg = mHandler.obtainMessage();
				msg.obj = value;
				msg.what = MSG_UPDATE_TIP;
				mHandler.sendMessage(msg);
				msg = null;
			}
		}
		
		@Override
		public void updateBottom(String value) throws RemoteException {		
			if (mHandler != null){
				Message msg = mHandler.obtainMessage();
				msg.obj = value;
				msg.what = MSG_UPDATE_BOTTOM;
				mHandler.sendMessage(msg);
				msg = null;
			}			
		}

		@Override
		public void updateState(String value) throws RemoteException {
			if (mHandler != null){
				Message msg = mHandler.obtainMessage();
				msg.obj = value;
				msg.what = MSG_UPDATE_STATE;
				mHandler.sendMessage(msg);		
				msg = null;
			}			
		}

		// Remaining distance, remaining time, arrival time, driving direction, current time and
		// current speed all share the single state info label, so the last one received is shown.
		@Override
		public void showRemainDis(String value, String tmUnit)
				throws RemoteException {
			updateStateInfo(value, tmUnit);
		}

		@Override
		public void showRemainTime(String value, String tmUnit)
				throws RemoteException {
			updateStateInfo(value, tmUnit);
		}

		@Override
		public void showArrivedTime(String value, String tmUnit)
				throws RemoteException {
			updateStateInfo(value, tmUnit);
		}

		@Override
		public void showDriveDir(String value, String tmUnit)
				throws RemoteException {
			updateStateInfo(value, tmUnit);
		}

		@Override
		public void showCurrentTime(String value, String tmUnit)
				throws RemoteException {
			updateStateInfo(value, tmUnit);
		}

		// Writes the turn text fields before sending MSG_UPDATE_TURNINFO; the handler shows null
		// values as empty text.
		@Override
		public void showArrivedDistance(String value, String tmUnit)
				throws RemoteException {
			if (mHandler != null){
				mTurnInfo = value;
				mTurnUnit = tmUnit;
				Message msg = mHandler.obtainMessage();			
				msg.what = MSG_UPDATE_TURNINFO;
				mHandler.sendMessage(msg);
				msg = null;
			}
		}

		@Override
		public void showCurrentSpeed(String value, String tmUnit)
				throws RemoteException {
			if (mHandler != null){
				updateStateInfo(value, tmUnit);
			}
		}

		// The alarm type and speed limit travel in arg1 and arg2 of MSG_UPDATE_ALARMTIP.
		@Override
		public void showAlarmTip(int alarmType, int limitSpeed)
				throws RemoteException {
			if (mHandler != null){
				Message msg = mHandler.obtainMessage();
				msg.arg1 = alarmType;
				msg.arg2 = limitSpeed;
				msg.what = MSG_UPDATE_ALARMTIP;
				mHandler.sendMessage(msg);
				msg = null;
			}		
		}

		@Override
		public void showLimitSpeed(boolean bShow, int speedltd, int color)
				throws RemoteException {
		}

		// Stores both lane parcels in fields before sending the message that makes drawRoadWay
		// read them.
		@Override
		public void refreshRoadWay(boolean bHaveWayInfo, int nLanNum,
				ByteArrayParcel laneDir, ByteArrayParcel outLaneDir)	throws RemoteException {
			if (mHandler != null){
				mLaneDir = laneDir;
				mOutLaneDir = outLaneDir;
				Message msg = mHandler.obtainMessage();
				msg.obj = bHaveWayInfo;
				msg.arg1 = nLanNum;
				msg.what = MSG_UPDATE_ROADWAY;
				mHandler.sendMessage(msg);
				msg = null;
			}		
		}

		// The show flag becomes arg1 (1 or 0) and the raw direction becomes arg2 for the
		// turn-arrow case.
		@Override
		public void refreshTurnInfo(boolean bShow, int direction)
				throws RemoteException {
			if (mHandler != null){
				Message msg = mHandler.obtainMessage();
				msg.arg1 = 0;
				if (bShow){
					msg.arg1 = 1;
				}
				msg.arg2 = direction;
				msg.what = MSG_UPDATE_TURNARROW;
				mHandler.sendMessage(msg);
				msg = null;
			}		
	
		}

		@Override
		public void refreshRightPanel() throws RemoteException {
		}

		@Override
		public void refreshHighwayMode() throws RemoteException {
		}

		@Override
		public void showRightPanel(boolean bShow) throws RemoteException {
		}

		@Override
		public void closetRightPanel() throws RemoteException {
		}

		// The title is put in obj, but the handler only reads arg1.
		@Override
		public void refreshExpand(boolean bShow,String title) throws RemoteException {
			if (mHandler != null){
				Message msg = mHandler.obtainMessage();
				msg.arg1 = 0;
				if (bShow){
					msg.arg1 = 1;
				}
				msg.obj = title;
				msg.what = MSG_UPDATE_EXPAND;
				mHandler.sendMessage(msg);
				msg = null;
			}		
	
		}
		
		// Map data is passed straight to the view on the calling thread without going through
		// mHandler. The null check skips frames arriving after onDestroy.
		@Override
		public void refreshNaviMap(ByteArrayParcel object) throws RemoteException {
			if (mMapview != null){				
				mMapview.setNaviMap(object);				
			}
		}
				
		@Override
		public void refreshExpandMap(ByteArrayParcel object) throws RemoteException {
			if (mMapview != null){				
				mMapview.setExtendMap(object);			
			}
		}
		
		// Posted through mHandlerMsg, which onDestroy does not clear. The same checks and button
		// choice as MSG_DIALOG_PROMPT apply when the runnable runs.
		@Override
		public void showNaviWnd(final int type, final String msg) throws RemoteException {
			mHandlerMsg.post(new Runnable(){

				@Override
				public void run() {
					if (!isCalculatingOrNull()){
			        	Intent intent = new Intent(NavigateMapActivity.this, DlgOperationTip.class);
			        	intent.putExtra(DlgOperationTip.OPERATION, type);			
			        	intent.putExtra(DlgOperationTip.MESSAGE, msg);
			        	switch(type){
			        	case 3:
			        		intent.putExtra(DlgOperationTip.BTNTYPE, 3);
			        		break;
		        		default:
		        			intent.putExtra(DlgOperationTip.BTNTYPE, 1);
			        		break;
			        	}
			        	startActivityForResult(intent, type);
			        	intent = null;
		        	}
				}
				
		    });
		}
		@Override
		public void showTipAddWayPointActivity(){
			if (mHandler != null){
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_ADD_ROAD_WAY;
				mHandler.sendMessage(msg);
				msg = null;
			}
		}
		@Override
		public void showTipReplaceWayPointActivity(){
			if (mHandler != null){
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_REPLACE_ROAD_WAY;
				mHandler.sendMessage(msg);
				msg = null;
			}
		}

		@Override
		public void refreshNaviDegress(long naviDegress) throws RemoteException {
		}

		@Override
		public void updateCompNaviUI(boolean bCompNavi) throws RemoteException {
		}
		
		@Override
		public void showNaviCurrentSpeed(String value, String tmUnit) throws RemoteException {
			
		}
		
		@Override
		public void showNaviRemainDis(String value, String tmUnit) throws RemoteException {
			
		}
	
		@Override
		public void refreshTrackNaviInfo(TrackNaviInfoParcel mTrackNaviInfo)throws RemoteException {
			// The handler is read once, so a later null from onDestroy does not affect this call.
			Handler handler = mHandler;
			if (handler != null && mTrackNaviInfo != null){
				Message msg = handler.obtainMessage();
				msg.obj = mTrackNaviInfo;
				msg.what = MSG_UPDATE_TRACK_NAVI;
				handler.sendMessage(msg);
				msg = null;
			}		
		}
	};
	
	/**
	 * Draws up to eight lane images from the two byte arrays. Each byte is split into left, right
	 * and middle fields, and exactly one field survives a priority order. Its highest set bit then
	 * picks a drawable from ResDriveWayId or, for the second array, ResDriveWaydId.
	 */
	private void drawRoadWay(boolean bHaveWayInfo, int nLanNum){
		// Nothing changes until refreshRoadWay has supplied both parcels; without them even a
		// false flag does not hide the panel.
		if (mLaneDir != null && mOutLaneDir != null){
		   if (bHaveWayInfo){
			   byte laneDir[] = mLaneDir.getByteArray();
			   byte outLaneDir[] = mOutLaneDir.getByteArray();
			   if (laneDir != null && outLaneDir != null){
			   findViewById(R.id.lyVehicleRoad).setVisibility(View.VISIBLE);
			   
			   // The lane count is clamped to both arrays, so 5 lanes with arrays of 4 and 3 bytes
			   // draws 3.
			   if (nLanNum > laneDir.length){				   
				   nLanNum = laneDir.length;
			   }
			   if (nLanNum > outLaneDir.length){				   
				   nLanNum = outLaneDir.length;
			   }
			   int i = 0;
			   // Each visited slot starts invisible and becomes visible only if a drawable is
			   // chosen for it.
			   for (i = 0; i < nLanNum && i < ResVehicleRoadId.length; i++){			   
				   ImageView iv = (ImageView)findViewById(ResVehicleRoadId[i]);
				  iv.setVisibility(View.INVISIBLE);
				  byte btLane = laneDir[i];
				  byte btHLane = outLaneDir[i];
				   // each lane byte: bit 7 middle, bits 4-6 right, bits 0-3 left
				   int bHaveMiddle = btLane >> 7;				  
				   // For example, 0x12 splits into middle 0, right 0x12 >> 4 = 1, and left 0x12 -
				   // 16 = 2.
				   int bHaveRight = ((btLane -  (bHaveMiddle << 7)) >> 4);					   
				   int bHaveLeft = btLane - (bHaveMiddle << 7) - (bHaveRight << 4);

				   int bHaveHLMiddle = btHLane >> 7;
				   int bHaveHLRight = (btHLane -  (bHaveHLMiddle << 7)) >> 4;
				   int bHaveHLLeft = btHLane - (bHaveHLMiddle << 7) - (bHaveHLRight << 4);
				   // The second array takes priority in the order left, middle, right. Any nonzero
				   // field there clears all fields of the first array and the lower-priority
				   // fields of its own.
				   if (bHaveHLLeft != 0){
					   bHaveMiddle = 0;				  
					   bHaveRight = 0;					   
					   bHaveLeft = 0;
					   bHaveHLMiddle = 0;				  
					   bHaveHLRight = 0;					   
				   }
				   if (bHaveHLMiddle != 0){
					   bHaveMiddle = 0;				  
					   bHaveRight = 0;					   
					   bHaveLeft = 0;
					   bHaveHLRight = 0;					   
				   }
				   if (bHaveHLRight != 0){
					   bHaveMiddle = 0;				  
					   bHaveRight = 0;					   
					   bHaveLeft = 0;
				   }
				   
				   // Within the first array, left beats middle and middle beats right. So 0x12
				   // keeps only left 2.
				   if (bHaveLeft != 0){
					   bHaveMiddle = 0;				  
					   bHaveRight = 0;
				   }
				   if (bHaveMiddle != 0 ){
					   bHaveRight = 0;
				   }
				   
				   
					   // Multi-bit fields are narrowed: left keeps 0x02 over 0x04, and right keeps
					   // 0x02 over 0x01. A left of 6 therefore becomes 2.
					   if ((bHaveLeft & 0x02) != 0){
						   bHaveLeft = 0x02;
					   }else if ((bHaveLeft & 0x04) != 0){
						   bHaveLeft = 0x04;
					   } 					   
					   if ((bHaveRight & 0x02) != 0){
						   bHaveRight = 0x02;
					   } else if ((bHaveRight & 0x01) != 0){
						   bHaveRight = 0x01;
					   }	
					   if ((bHaveHLLeft & 0x02) != 0){
						   bHaveHLLeft = 0x02;
					   }else if ((bHaveHLLeft & 0x04) != 0){
						   bHaveHLLeft = 0x04;
					   }
					   if ((bHaveHLRight & 0x02) != 0){
						   bHaveHLRight = 0x02;
					   }else if ((bHaveHLRight & 0x01) != 0){
						   bHaveHLRight = 0x01;
					   }
			   
					   // The surviving fields are packed back into the bit layout they were split
					   // from, so left 2 gives 0x02.
					   byte bGPinfo = (byte) ((bHaveMiddle << 7) | (bHaveRight << 4) | bHaveLeft);	
					   byte bHPinfo = (byte) ((bHaveHLMiddle << 7) | (bHaveHLRight << 4) | bHaveHLLeft);	
							   
					   if (bGPinfo != 0 || bHPinfo != 0){					   
						   // Each set bit sets the background, so the highest set bit is the one
						   // shown. For 0x02 only k = 1 matches, giving driveway02.
						   for (int k = 0; k < 8; k++){
							   if ((bGPinfo != 0) && ((1 << k) & bGPinfo) != 0){								   
								   iv.setBackgroundResource(ResDriveWayId[k]);
								   iv.setVisibility(View.VISIBLE);
							    }else if ((bHPinfo != 0) && (((1 << k) & bHPinfo) != 0)){								   
								   iv.setBackgroundResource(ResDriveWaydId[k]);
								   iv.setVisibility(View.VISIBLE);
							   }
						   }
						   
						 }												   
			   		}
			   // Slots beyond the lane count are removed from the layout with GONE rather than
			   // left invisible.
			   for (i = nLanNum; i < ResVehicleRoadId.length; i++){		   
				   ((ImageView)findViewById(ResVehicleRoadId[i])).setVisibility(View.GONE);
			   }
			   }
		   }else{
			   // A false flag with both parcels present hides the whole lane panel.
			   findViewById(R.id.lyVehicleRoad).setVisibility(View.GONE);
		   }
		}
	}
	
	/**
	 * Reports false when unbound or when the service call fails.
	 */
	public boolean isNaviing(){
		try {
			if(mService == null){
				return false;
			}
			if(mService.isNaviing()){
				return true;
			}
		} catch (RemoteException e) {
		}
		return false;
	}
	
	/**
	 * Same pattern as isNaviing: false when unbound or on RemoteException.
	 */
	public boolean isDayMode(){
		try {
			if(mService == null){
				return false;
			}
			if(mService.isDayMode()){
				return true;
			}
		} catch (RemoteException e) {
		}
		return false;
	}
	
	/**
	 * Treats an unbound service as busy, so guarded actions wait for the connection. A
	 * RemoteException counts as not calculating.
	 */
	private boolean isCalculatingOrNull(){
		try {
			if(mService == null || mService.isCalculating()){
				return true;
			}
		} catch (RemoteException e) {
		}
		return false;
	}
	
	
	/**
	 * Unlike isCalculatingOrNull, an unbound service counts as not calculating, so finishing and
	 * the home key still work before binding.
	 */
	private boolean isCalculating(){
		try {
			if(mService != null && mService.isCalculating()){
				return true;
			}
		} catch (RemoteException e) {
		}		
		return false;
	}
	
	
	/**
	 * Dialog ids for showDialog. Only DLG_SHOW_PROGRESS is built in onCreateDialog.
	 */
	private final static int  DLG_SHOW_PROGRESS = 3;
	private final static int  DLG_HIDE_PROGRESS = 4;
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DLG_SHOW_PROGRESS:{
			mDialog = new ProgressDialog(this);				
			mDialog.setMessage(getString(R.string.navi_loading));
			mDialog.setIndeterminate(true);
	    	// The dialog is cancelable, but its key listener consumes back, so back does not close
	    	// it.
	    	mDialog.setCancelable(true);
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean bHandled = false;
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						bHandled = true;
						break;					
					}
					return bHandled;
				}
				
	    	});
			dialog = mDialog;   	
		  }					  
			break;		
		 default: break;
		}			
		return dialog;	
	}
	
	/**
	 * Implemented in the native libraries loaded by the static block below; calls made before
	 * those libraries load would fail.
	 */
	public native boolean IsMap3DMode();	
	public native boolean IsNaving();	
	public native int GetRdMode(boolean bIsRouteSim);
	public native void ShowHideTrack(boolean show);
	
	/**
	 * The eight lane image slots, one per lane index used by drawRoadWay.
	 */
	private final static int[] ResVehicleRoadId = {R.id.ivVehicleRoad1, R.id.ivVehicleRoad2, R.id.ivVehicleRoad3, R.id.ivVehicleRoad4, 
		R.id.ivVehicleRoad5, R.id.ivVehicleRoad6, R.id.ivVehicleRoad7, R.id.ivVehicleRoad8};
	/**
	 * Drawables indexed by bit position 0..7 of a packed lane byte: this table for the first
	 * array, the one below for the second.
	 */
	private final static int[] ResDriveWayId = {R.drawable.driveway01, R.drawable.driveway02, R.drawable.driveway03, R.drawable.driveway04,
		R.drawable.driveway05, R.drawable.driveway06, R.drawable.driveway07, R.drawable.driveway08};
	public final static int[] ResDriveWaydId = {R.drawable.driveway_d_01, R.drawable.driveway_d_02, R.drawable.driveway_d_03, R.drawable.driveway_d_04,
		R.drawable.driveway_d_05, R.drawable.driveway_d_06, R.drawable.driveway_d_07, R.drawable.driveway_d_08};
	/**
	 * Alarm backgrounds indexed by alarm type (14 entries). Type 1 uses its own speed-limit layout
	 * and type 0 hides the view.
	 */
	private final static int[] ResAlarmTipId = {R.drawable.ic_alarm_sd, R.drawable.ic_alarm_sd, R.drawable.ic_alarm_dzy, R.drawable.ic_alarm_jzcllstf, 
		R.drawable.ic_alarm_jzzz, R.drawable.ic_alarm_jzyz, R.drawable.ic_alarm_jzdt, R.drawable.ic_alarm_jztx, R.drawable.ic_alarm_tldk,
		R.drawable.ic_alarm_ls, R.drawable.ic_alarm_sgdfld, R.drawable.ic_alarm_xp, R.drawable.ic_alarm_xxscld, R.drawable.ic_alarm_sd};

	/**
	 * Thirteen arrows; XposFromDir holds indexes 0 to 12 into this table.
	 */
	public final static int[] ResTurnArrowId = {R.drawable.turnarrow_01, R.drawable.turnarrow_02, R.drawable.turnarrow_03, R.drawable.turnarrow_04,
		R.drawable.turnarrow_05, R.drawable.turnarrow_06, R.drawable.turnarrow_07, R.drawable.turnarrow_08, R.drawable.turnarrow_09, 
		R.drawable.turnarrow_10, R.drawable.turnarrow_11, R.drawable.turnarrow_12, R.drawable.turnarrow_13};
	
		// maps a turn direction to an index in ResTurnArrowId
		public final static int  XposFromDir[]={
			2,3,6,7,4, 5,8,9,10,0,12,11

		};

	static {
		// Loaded when the class is first initialised, before onCreate can call any native method.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}
}
