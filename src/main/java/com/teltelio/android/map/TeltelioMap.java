/*
 * Serves as the home screen of the map app. On creation it keeps the screen awake, loads stored
 * preferences and checks external storage; with storage it starts the native map and starts and
 * binds the navigation and software-update services, while the club service is started and bound
 * later on demand. The main-thread handler is the hub: service callbacks, the Bluetooth worker and
 * timers post to it, and it refreshes the clock, polls for a GPS fix, opens destination details
 * and runs the version check. onResume registers receivers and works out the current city and
 * province from GPS or the stored car point, and onPause undoes the registration. Home tiles route
 * clicks to feature screens, dialogs cover GPS, calls, updates, Bluetooth waits and exit, and
 * onDestroy tears everything down, ending the process only after a confirmed exit.
 */
package com.teltelio.android.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.altometer.AltometerActivity;
import com.teltelio.android.event.PowerBroadcastReceiver;
import com.teltelio.android.httpresume.ISoftUpdateService;
import com.teltelio.android.httpresume.SoftUpdateService;
import com.teltelio.android.jni.JniQuery;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioPublic;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.appstore.AppStoreActivity;
import com.teltelio.baidumap.BaiduMapSearchActivity;
import com.teltelio.compass.CompassNavigateActivity;
import com.teltelio.compass.ElectronicCompassActivity;
import com.teltelio.gowhere.GowhereActivity;
import com.teltelio.gowhere.NavigateStopActivity;
import com.teltelio.gowhere.theme.ThemeMapIntroductionActivity;
import com.teltelio.gowhere.theme.ThemeMapListActivity01;
import com.teltelio.gowhere.theme.ThemeMapListActivity03;
import com.teltelio.myclub.IMyClubClientService;
import com.teltelio.myclub.IMyClubClientServiceCallBack;
import com.teltelio.myclub.LoginUI;
import com.teltelio.myclub.MainUI;
import com.teltelio.myclub.MyClubClientService;
import com.teltelio.myclub.bluetooth.BtSocketService;
import com.teltelio.myclub.call.CallDestInfoActivity;
import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.DestinationInfoParcel;
import com.teltelio.myclub.parcel.FriendPoiParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.tcpclient.SocketManager;
import com.teltelio.picturenavi.PictureMainActivity;
import com.teltelio.point.ManageWaypoint;
import com.teltelio.point.MarkerWaypoint;
import com.teltelio.routes.RoutesListActivity;
import com.teltelio.settings.SettingAboutActivity;
import com.teltelio.settings.SettingMainActivity;
import com.teltelio.settings.configs.HomeConfig;
import com.teltelio.settings.configs.MyClubConfig;
import com.teltelio.settings.configs.TerrainConfig;
import com.teltelio.settings.configs.TourRecordConfig;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;
import com.teltelio.subway.ChooseCityActivity;
import com.teltelio.subway.SubwayActivity;
import com.teltelio.tracks.TrackMainActivity;

import dalvik.system.VMRuntime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as the single click listener for every home tile wired in init(), so a new tile needs both
 * a registration there and a case in onClick.
 */
public class TeltelioMap extends Activity implements View.OnClickListener , TeltelioDefs{
	public static final String TAG = "TeltelioMap";
	public static final boolean DBG = false;
	
	/**
	 * Handler message codes chained from 1, so MSG_DEST_INFO is 4, MSG_PROMPT 5 and
	 * MSG_SET_NEARPOINT 6, while MSG_CHECK_SOFT is fixed at 9; a new code must avoid both the
	 * chain and 9.
	 */
	private static final int MSG_UPDATE_TIME = 1;
	private static final int MSG_USER_REGIST = MSG_UPDATE_TIME + 1;
	private static final int MSG_LINK_REGIST = MSG_USER_REGIST + 1;
	private static final int MSG_DEST_INFO = MSG_LINK_REGIST + 1;
	/**
	 * Public so that code holding this activity's handler, such as the BtSocketService that
	 * receives it in ensureDiscoverable, can post a toast text in obj and an optional connection
	 * flag in the bundle.
	 */
	public static final int MSG_PROMPT = MSG_DEST_INFO + 1;
	private static final int MSG_SET_NEARPOINT = MSG_PROMPT + 1;
	private static final int MSG_CHECK_SOFT = 9;
	
	/**
	 * Managed-dialog ids for showDialog, running from 1 up to DLG_WARN_2G3G = 10; they reuse the
	 * message-code values but live in a separate id space, so the overlap does not collide.
	 */
	private static final int DLG_GPS_SETTING = MSG_UPDATE_TIME;
	private static final int DLG_USER_REGIST = DLG_GPS_SETTING + 1;
	private static final int DLG_LINK_REGIST = DLG_USER_REGIST + 1;
	private static final int DLG_CALL_PHONE = DLG_LINK_REGIST + 1;
	private static final int DLG_CONFIRM_EXIT = DLG_CALL_PHONE + 1;
	private static final int DLG_WAIT_CONNECT = DLG_CONFIRM_EXIT + 1;
	private static final int DLG_WAIT_DATA = DLG_WAIT_CONNECT + 1;
	private static final int DLG_INITMAP_FAIL = DLG_WAIT_DATA + 1;
	private static final int DLG_UPDATE_SOFT = DLG_INITMAP_FAIL + 1;
	private static final int DLG_WARN_2G3G = DLG_UPDATE_SOFT + 1;
	
	/**
	 * Request codes for the two Bluetooth system prompts, told apart in onActivityResult.
	 */
	private static final int REQ_ENABLE_BT = 0;
	private static final int REQ_VISIBLE_BT = 1;
	private static final int REQ_CODE = 0;
	
	/**
	 * Bundle key read in the MSG_PROMPT case; a true value there swaps the wait-for-connection
	 * dialog for the wait-for-data dialog.
	 */
	public static final String BLUETOOTH_IS_CONNECTED = "bluetooth_is_connected";
	
	/**
	 * Heap tuning applied in onCreate after a successful map init: a minimum heap of 6 × 1024 ×
	 * 1024 = 6,291,456 bytes and a target utilization of 0.1.
	 */
	private static final float TARGET_HEAP_UTILIZATION = 0.1f;
	private static final int CWJ_HEAP_SIZE = 6*1024*1024;
	
	/**
	 * Remote service interfaces, each null until its ServiceConnection reports a connection and
	 * set back to null on disconnect.
	 */
	private ISoftUpdateService mServiceSoft = null;
	private PowerBroadcastReceiver mPowerReceiver = null;
	private INavigateMapService mServiceNavi = null;
	private Intent mServiceIntent = null;
	private ImageView mIvGPS = null;
	/**
	 * Set only by the exit-confirmation and map-init-failure dialogs; onDestroy then stops the
	 * services even while navigating and ends the process.
	 */
	private boolean bConfirmExit = false;
	private IMyClubClientService mMyClubService = null;
	private BtSocketService mReadBT = null;
	/**
	 * Held in fields so other paths can close them: MSG_PROMPT dismisses the connect dialog and
	 * the friend-POI callback dismisses the data dialog; both are built in onCreateDialog.
	 */
	private ProgressDialog mWaitConnectDialog = null;
	private ProgressDialog mWaitDataDialog = null;
	/**
	 * Last Bluetooth connection flag taken from a MSG_PROMPT bundle.
	 */
	private boolean mBTConnected = false;
	/**
	 * Result of the native main map init; stays false when no storage is mounted, which makes
	 * onResume skip all position work.
	 */
	private boolean mInitMapSucc = false;
	private PowerManager mPowerManager = null;
	/**
	 * Full wake lock taken in onCreate and released in onDestroy, keeping screen and CPU on for
	 * this activity's whole life.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	
	/**
	 * Native teardown invoked from onDestroy.
	 */
	public native void DestoryQueryHandler();
	
	static{
		System.loadLibrary("hwrecong");
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}
	
	/**
	 * Created on the main thread, so every message runs on the UI thread; binder callbacks post
	 * here instead of touching views or starting screens directly, and the Bluetooth worker is
	 * handed this handler.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			switch(msg.what){
			
			// Refreshes the clock and re-posts itself every 50,000 ms (50 s); onResume starts the
			// chain and onPause removes pending copies, so it ticks only while the screen is
			// visible.
			case MSG_UPDATE_TIME:{
					TextView tvTime = (TextView)findViewById(R.id.tvTime);
					tvTime.setText(TeltelioTools.getCurZoneTime());
					handler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 50000);
				}
				break;
				 
			// Copies the destination fields into extras and opens the call-destination screen; obj
			// must be a DestinationInfoParcel, as posted by the club callbacks.
			case MSG_DEST_INFO:{
					DestinationInfoParcel objInfo = (DestinationInfoParcel)msg.obj;
					Intent intent = new Intent(TeltelioMap.this, CallDestInfoActivity.class);
					intent.putExtra("id", objInfo.getId());
					intent.putExtra("name", objInfo.getName());
					intent.putExtra("phone", objInfo.getPhone());
					intent.putExtra("address", objInfo.getAddress());
					intent.putExtra("longitude", objInfo.getLongitude());
					intent.putExtra("latitude", objInfo.getLatitude());
					intent.putExtra("descrip", objInfo.getDesc());
					startActivity(intent);
				}
				break;
				
			// A bundle reporting a connected link closes the connect-wait dialog and opens the
			// data-wait dialog; the toast with the obj text appears in every case, so obj must be
			// a String.
			case MSG_PROMPT:{
					Bundle mBundle = msg.getData();
					if (mBundle != null) {
						mBTConnected = mBundle.getBoolean(BLUETOOTH_IS_CONNECTED);
						if (mBTConnected) {
							if (mWaitConnectDialog != null) {
								mWaitConnectDialog.dismiss();
							}
							showDialog(DLG_WAIT_DATA);
						}
					}
					String text = (String) msg.obj;
					Toast toast = Toast.makeText(TeltelioMap.this, text, Toast.LENGTH_LONG);
					toast.show();
				}
				break;
				
			// Polls once per second for a GPS fix: with more than two satellites (for example
			// nFixed = 3) it sets the near point from the stored last longitude and latitude and
			// stops; with 0 to 2 it re-posts itself after 1000 ms. A missing service or a remote
			// failure counts as 0.
			case MSG_SET_NEARPOINT:{
					int nFixed = 0;
					try {
						if (mServiceNavi != null)
							nFixed = mServiceNavi.getGpsFixed();
					} catch (RemoteException e) {
					}
					// With GPS switched off in the config, polling stops without setting any
					// point.
					if(!TeltelioConfig.getInstance().getGpsStatus()){
						handler.removeMessages(MSG_SET_NEARPOINT);
						break;
					}
					if (nFixed > 2) {
						long x = TeltelioConfig.getInstance().getLastLong();
						long y = TeltelioConfig.getInstance().getLastLati();
						JniQuery.SetAnearPt(true, x, y);
						handler.removeMessages(MSG_SET_NEARPOINT);
					} else {
						handler.sendEmptyMessageDelayed(MSG_SET_NEARPOINT, 1000);
					}
				}
				break;
				
			// Asks the update service for a version check, passing false; a call before connection
			// or a remote failure is ignored.
			case MSG_CHECK_SOFT:{
					try{
						if(mServiceSoft != null){
							mServiceSoft.chkSoftVersion(false);
						}
					}catch(RemoteException e){
						
					}
				}
				break;
			
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Connection to the navigation service, whose stub supplies satellite counts and the
	 * navigation-running check used in onDestroy.
	 */
	private ServiceConnection mServiceConnect = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName name, IBinder service){
			
			mServiceNavi = INavigateMapService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name){
			
			mServiceNavi = null;
		}
		
	};
	
	/**
	 * Receives GPS-state broadcasts while resumed; the fixed extra defaults to -1 when absent and
	 * is forced to -1 when GPS is off in the config, so the icon then shows the no-signal image.
	 */
	public BroadcastReceiver mGpsReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent){
			
			int nMode = intent.getIntExtra("fixed", -1);
			if(!TeltelioConfig.getInstance().getGpsStatus()){
				nMode = -1;
			}
			setGpsState(nMode);
		}
		
	};
	
	/**
	 * Connection to the club service; on connect the callback below is registered so destination
	 * and friend-POI events reach this screen.
	 */
	private ServiceConnection mMyClubServiceConnection = new ServiceConnection(){
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mMyClubService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The plain cast works only when the binder object handed over implements
			// IMyClubClientService itself, unlike the Stub.asInterface conversion used for the
			// other two services.
			mMyClubService = (IMyClubClientService) service;
			try {
				mMyClubService.registerCallback(mMyclubServiceCallback);
			} catch (RemoteException e){
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Club service callbacks; only destination info and friend POI info act here, the rest are
	 * empty. Since they may run on a binder thread, they hand their data to the handler as
	 * MSG_DEST_INFO rather than starting activities themselves.
	 */
	private IMyClubClientServiceCallBack mMyclubServiceCallback = new IMyClubClientServiceCallBack.Stub(){

		@Override
		public void cbMsgSocketUpdate(int nOperator) throws RemoteException {
			
		}

		@Override
		public void cbMsgSocketFindUserResult(UserStatusInfoParcel[] status)
				throws RemoteException {
			
		}

		@Override
		public void cbMsgSocketDestInfo(DestinationInfoParcel destInfo) throws RemoteException {
			Message msg = handler.obtainMessage();
			msg.what = MSG_DEST_INFO;
			msg.obj = destInfo;
			handler.sendMessage(msg);
		}

		@Override
		public void cbMsgSocketCreateGroupSucc(int nGroupId)
				throws RemoteException {
			
		}

		@Override
		public void cbMsgSocketAddFriend(AddFriendParcel addFriend)
				throws RemoteException {
			
		}

		@Override
		public void cbMsgSocketDeleteFriend(String nameDeleteFriend)
				throws RemoteException {
			
		}

		@Override
		public void cbMsgSocketGroupInfo(GroupInfoParcel groupInfo)
				throws RemoteException {
			
		}

		@Override
		public void cbMsgFindGroupResult(GroupInfoParcel[] groupInfo)
				throws RemoteException {
			
		}

		@Override
		public void cbMsgSocketUserInfo(UserParcel userInfo)
				throws RemoteException {
			
		}

		@Override
		public void cbMsgSocketFriendPOIInfo(FriendPoiParcel friendPOIInfo)
				throws RemoteException {
			// A friend POI ends the Bluetooth data wait, then its embedded destination is shown
			// exactly like a direct destination message.
			if(mWaitDataDialog != null)
				mWaitDataDialog.dismiss();
			Message msg = handler.obtainMessage();
			msg.what = MSG_DEST_INFO;
			msg.obj = friendPOIInfo.getDestInfo();
			handler.sendMessage(msg);
		}
		
	};
	
	/**
	 * Update-service connection; once connected, and only when a network is present, a version
	 * check is queued 100 ms later through MSG_CHECK_SOFT.
	 */
	private ServiceConnection mServiceSoftUpt = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mServiceSoft = ISoftUpdateService.Stub.asInterface(service);
			if(TeltelioTools.hasNetwork(getApplicationContext())){
				handler.sendEmptyMessageDelayed(MSG_CHECK_SOFT, 100);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServiceSoft = null;
		}
		
	};
	
	/**
	 * Reacts only to the update action with command "update": today's date formatted as yyyyMMdd
	 * is compared with the stored day, and on a mismatch the stored day is overwritten before the
	 * dialog opens. A second command on the same day finds equal strings and is ignored.
	 */
	private BroadcastReceiver mSoftUptReceiver =  new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.teltelio.android.soft.update.action".equals(action)){
				String cmd = intent.getStringExtra("command");
				if("update".equals(cmd)){
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");  
					String strDate = formatter.format(new Date());
					if(strDate == null){
						strDate = "";
					}
					// prompt at most once per day
					if(!strDate.equals(TeltelioConfig.getInstance().getSoftUpdateTime())){
						TeltelioConfig.getInstance().setSoftUpdateTime(strDate);
						showDialog(DLG_UPDATE_SOFT);
					}
				}
			}
		}
		
	};
	
	/**
	 * Order matters: preferences are initialized before any getInstance call, and the GPS flag is
	 * stored before receivers read it. Everything needing storage (update service, map paths, map
	 * init, navigation service, heap tuning and init) runs only with external storage mounted.
	 * Without storage or after a failed map init, init() is never called, so the home tiles get no
	 * click listeners.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "TeltelioMap");
		mWakeLock.acquire();
		TeltelioHwnd.deleteAllActivty();
		TeltelioHwnd.addActivity(this);
		HomeConfig.initPreferences(this);
		TeltelioConfig.initPreferences(this);
		TourRecordConfig.initPreferences(this);
		TerrainConfig.initPrefer(this);
		MyClubConfig.initPrefer(this);
		SocketManager.initInstance(this);
		// Records whether the GPS provider is enabled; the GPS receiver, the polling message and
		// onResume consult this flag.
		if(TeltelioTools.getGPSEnabled(getApplicationContext())){
			TeltelioConfig.getInstance().setGpsStatus(true);
		}else{
			TeltelioConfig.getInstance().setGpsStatus(false);
		}		
		mPowerReceiver = new PowerBroadcastReceiver(this);
		mIvGPS = (ImageView)findViewById(R.id.ivGPS);
		if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
			Toast.makeText(TeltelioMap.this, R.string.teltelio_no_sdcard,
					Toast.LENGTH_LONG).show();
		}else{
			// The service is started before binding because bindService gets flag 0, which does
			// not create the service; the navigation and club services follow the same
			// start-then-bind pattern.
			Intent intentSoft = new Intent(this,SoftUpdateService.class);   			
			startService(intentSoft);
			bindService(intentSoft, mServiceSoftUpt, 0);
			TeltelioTools.InitMapPath(TeltelioConfig.PATH_SDCARD,
					TeltelioTools.getFlag(this));
			// Native map init; on failure the init-failure dialog lets the user exit.
			mInitMapSucc = TeltelioTools.initMainMap(this);
			if(mInitMapSucc){
				TeltelioTools.InitWriteRecPath(TeltelioConfig.PATH_SDCARD);
				// Applies each terrain layer's saved on/off state, looked up by the layer's name,
				// on a background thread off the UI thread.
				new Thread(new Runnable(){
					@Override
					public void run() {
						int nTerrainCount = TeltelioTools.GetTerrainCount();
						for (int i = 0; i < nTerrainCount; i++) {
							String name = TeltelioTools.GetTerrainName(i);
							boolean bOnOff = TerrainConfig.Instance().getValue(name);
							TeltelioTools.SetTerrainShow(i, bOnOff);
						}
					}
				}).start();
				mServiceIntent = new Intent(this, NavigateMapService.class);
				// Posting the start and bind to the main looper defers them past the current
				// callback; until onServiceConnected runs, mServiceNavi is null and onResume
				// treats the satellite count as 0.
				Handler handler = new Handler();
				handler.post(new Runnable(){
					@Override
					public void run() {
						startService(mServiceIntent);
						bindService(new Intent().setClass(TeltelioMap.this,NavigateMapService.class), mServiceConnect, 0);
					}
				});
				// tune the VM heap
				VMRuntime.getRuntime().setMinimumHeapSize(CWJ_HEAP_SIZE);
				VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);
				// Wires clicks and the GPS prompt; only reached after a successful map init.
				init();
			}else{
				showDialog(DLG_INITMAP_FAIL);
			}
		}
	}

	/**
	 * Tears down in order: pending near-point polls are removed, native query and record resources
	 * and bitmaps freed, club screens closed, the wake lock released and the Bluetooth worker
	 * stopped, before services are unbound and stopped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(MSG_SET_NEARPOINT);
		DestoryQueryHandler();
		TeltelioTools.FreeWriteRecPath();
		MapBitmap.freeAll();
		TeltelioHwnd.colseAllClubActivity();
		TeltelioHwnd.deleteAllActivty();
		if(mWakeLock != null){
			mWakeLock.release();			
		}
		if(mReadBT != null){
			mReadBT.stopWorker();
		}
		// Services are stopped only when no navigation is running or the user confirmed exit;
		// otherwise the navigation and club services keep running after this screen is gone. The
		// navigation state is read before unbinding.
		if(mServiceNavi != null){
			try {
				boolean navi = mServiceNavi.isNaviing();
				unbindService(mServiceConnect);
				if (!navi || bConfirmExit) {
					Intent intent = new Intent(this,MyClubClientService.class);
					stopService(mServiceIntent);
					stopService(intent);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		try {
			if (mMyClubService != null && mMyclubServiceCallback != null) {
				mMyClubService.unregisterCallback(mMyclubServiceCallback);
				unbindService(mMyClubServiceConnection);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		// This field is never reassigned, so the check always passes; the bind only happened when
		// storage was mounted, and unbinding a connection that was never bound throws
		// IllegalArgumentException, which is ignored.
		if(mServiceSoftUpt != null){
			try {
				unbindService(mServiceSoftUpt);
			} catch (IllegalArgumentException e) {
			}
		}
		Intent intent = new Intent(this,SoftUpdateService.class);   
		stopService(intent);
		mMyClubService = null;
		mPowerReceiver = null;
		mServiceIntent = null;
		mServiceNavi = null;
		// After a confirmed exit a helper thread waits 350 ms, frees all map data and ends the
		// process; one uninterrupted sleep leaves the loop at once, while three interrupted sleeps
		// end the loop without a full wait.
		if(bConfirmExit){
			new Thread(new Runnable(){
				@Override
				public void run() {
					for(int i = 0; i < 3; i++){
						try {
							Thread.sleep(350);
						} catch (InterruptedException e) {
							e.printStackTrace();
							continue;
						}
						break;
					}
					TeltelioTools.FreeAllMap();
					System.exit(0);
				}
			}).start();
		}
	}

	/**
	 * Registers the three receivers that onPause unregisters; the pairing must stay balanced
	 * because unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter mPowerFilter = new IntentFilter();
		mPowerFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		mPowerFilter.addAction(Intent.ACTION_BATTERY_LOW);
		registerReceiver(mPowerReceiver,mPowerFilter);
		
		IntentFilter mGpsFilter = new IntentFilter();
		mGpsFilter.addAction("com.teltelio.android.map.gps.state.action");
		registerReceiver(mGpsReceiver, mGpsFilter);
		
		IntentFilter filterSoft = new IntentFilter();
		filterSoft.addAction("com.teltelio.android.soft.update.action");
		registerReceiver(mSoftUptReceiver,filterSoft);
		
		// Position work needs the native map, so it is skipped when map init failed.
		if(mInitMapSucc){
			// With the GPS provider off, the icon shows no signal and the near point comes from
			// the stored car point, a string of two comma-separated longs; for example "120,30"
			// splits into x = 120 and y = 30, while a null string or one with another number of
			// parts sets nothing.
			if (!TeltelioTools.getGPSEnabled(getApplicationContext())) {
				setGpsState(-1);
				String strPoint = JniQuery.GetCarMapPt();
				if (strPoint != null) {
					String []s = strPoint.split(",");
					if (s != null && s.length == 2) {
						long x = Long.parseLong(s[0]);
						long y = Long.parseLong(s[1]);
						JniQuery.SetAnearPt(true, x, y);
						// 查询新选点的 城市, 省份
						long nCityID = JniQuery.QueryCityIdFromPt(x, y);
						long nProvID = JniQuery.QueryProvIdFromCityId(nCityID);
						String strProvName = JniQuery.QueryProvNameByProvID(nProvID);
						TeltelioConfig.getInstance().setNearPointCityId(nCityID);
						TeltelioConfig.getInstance().setNameProvId(nProvID);
						TeltelioConfig.getInstance().setNameProvName(strProvName);
						TeltelioConfig.getInstance().setSpellProvId(nProvID);
						TeltelioConfig.getInstance().setSpellProvName(strProvName);
					}
				}
			} else {
				// Starts from the stored last GPS longitude and latitude; right after onCreate
				// mServiceNavi may still be null, leaving nStar at 0.
				int nStar = 0;
				try {
					if (mServiceNavi != null) {
						nStar = mServiceNavi.getGpsFixed();
					}
				} catch (RemoteException e) {
				}

				long x = TeltelioConfig.getInstance().getLastLong();
				long y = TeltelioConfig.getInstance().getLastLati();

				// GPS switched off in the config: the icon is forced to no-signal and the car
				// point replaces the stored position, with no polling.
				if(!TeltelioConfig.getInstance().getGpsStatus()){
					nStar = -1;
					String strPoint = JniQuery.GetCarMapPt();
					if (strPoint != null) {
						String[] s = strPoint.split(",");
						if (s != null && s.length == 2) {
							x = Long.parseLong(s[0]);
							y = Long.parseLong(s[1]);
						}
					}
				}else{
					// Two or fewer satellites: the car point serves for now and MSG_SET_NEARPOINT
					// keeps polling each second until three or more satellites let it switch to
					// the stored GPS position. With more satellites the stored GPS position is
					// used directly.
					if (nStar <= 2) {
						String strPoint = JniQuery.GetCarMapPt();
						if (strPoint != null) {
							String[] s = strPoint.split(",");
							if (s != null && s.length == 2) {
								x = Long.parseLong(s[0]);
								y = Long.parseLong(s[1]);
							}
						}
						handler.sendEmptyMessageDelayed(MSG_SET_NEARPOINT, 1000);
					}
				}
				setGpsState(nStar);
				JniQuery.SetAnearPt(true, x, y);
				// City and province are derived from whichever point was chosen and stored under
				// both the name and the spell settings.
				long nCityID = JniQuery.QueryCityIdFromPt(x, y);
				long nProvID = JniQuery.QueryProvIdFromCityId(nCityID);
				String strProvName = JniQuery.QueryProvNameByProvID(nProvID);
				TeltelioConfig.getInstance().setNearPointCityId(nCityID);
				TeltelioConfig.getInstance().setNameProvId(nProvID);
				TeltelioConfig.getInstance().setNameProvName(strProvName);
				TeltelioConfig.getInstance().setSpellProvId(nProvID);
				TeltelioConfig.getInstance().setSpellProvName(strProvName);
			}
		}
		// Shows the time at once, then the 50 s refresh chain takes over until onPause.
		TextView tvTime = (TextView)findViewById(R.id.tvTime);
		tvTime.setText(TeltelioTools.getCurZoneTime());
		handler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 50000);
	}

	/**
	 * Stops the clock chain and unregisters the receivers registered in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		handler.removeMessages(MSG_UPDATE_TIME);
		if(mPowerReceiver != null){
			unregisterReceiver(mPowerReceiver);
		}
		if(mGpsReceiver != null){
			unregisterReceiver(mGpsReceiver);
		}
		if(mSoftUptReceiver != null){
			unregisterReceiver(mSoftUptReceiver);
		}
	}
	/**
	 * Builds a managed dialog the first time its id is shown; the activity keeps and reuses it for
	 * later showDialog calls with the same id. Ids without a case return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// OK opens the club login page in a browser, ignoring a missing browser; the neutral
		// button opens the About screen and Cancel only closes.
		case DLG_LINK_REGIST:{
				LayoutInflater factory = LayoutInflater.from(this);
				View view = factory.inflate(R.layout.myclub_registe_dialog, null);
				dialog = new AlertDialog.Builder(TeltelioMap.this)
						.setTitle(getString(R.string.call_registe_title))
						.setView(view)
						.setPositiveButton(R.string.go_ok, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int whichButton){
								try {
									Uri uri = Uri.parse("http://club.example:9080/MyClub/login.action");
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(intent);
								} catch (ActivityNotFoundException e){

								}
							}
							
						})
						.setNeutralButton(R.string.setting_system_about, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(TeltelioMap.this, SettingAboutActivity.class);
								startActivity(intent);
							}
						})
						.setNegativeButton(R.string.go_cancel, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which){
								
							}
							
						})
						.create();
			}
			break;
			
		// Offers the system location settings; shown from init() when the GPS provider is off.
		case DLG_GPS_SETTING:
			dialog = new AlertDialog.Builder(TeltelioMap.this)
			.setTitle(
					getString(R.string.setting_gps_title))
					.setMessage(
							getString(R.string.setting_gps_to_open))
							.setPositiveButton(R.string.go_yes,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Intent intent = new Intent(
													"android.settings.LOCATION_SOURCE_SETTINGS");
											startActivity(intent);
										}
									})
									.setNegativeButton(R.string.go_no,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).create();
			break;
			
		// On Yes the club service is bound only when a network exists, otherwise a toast says so;
		// the call-center number from the club config is dialed in both cases.
		case DLG_CALL_PHONE:
			dialog = new AlertDialog.Builder(TeltelioMap.this)
					.setTitle(getString(R.string.call_prompt_title))
					.setMessage(getString(R.string.call_prompt_message))
					.setPositiveButton(R.string.go_yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if(!TeltelioTools.hasNetwork(TeltelioMap.this)){
										Toast.makeText(TeltelioMap.this, TeltelioMap.this.getString(R.string.call_network_invalid_callphone) , Toast.LENGTH_LONG).show();
									}else{
										bindClubService();
									}
									TeltelioTools.callPhone(TeltelioMap.this,MyClubConfig.get().getCallCenter());
								}
								
							})
					.setNegativeButton(R.string.go_no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
			
		// Yes sets bConfirmExit before finish(), so onDestroy stops services even during
		// navigation and ends the process.
		case DLG_CONFIRM_EXIT:
			dialog = new AlertDialog.Builder(TeltelioMap.this).setTitle(
					getString(R.string.exit)).setMessage(
					getString(R.string.confirm_exit_system)).setPositiveButton(
					R.string.go_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							bConfirmExit = true;
							TeltelioMap.this.finish();
						}
					}).setNegativeButton(R.string.go_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
					}).create();
			break;
			
		// Kept in a field so MSG_PROMPT can dismiss it once the Bluetooth link is up; cancelling
		// also dismisses it.
		case DLG_WAIT_CONNECT:{
				mWaitConnectDialog= new ProgressDialog(TeltelioMap.this);
				mWaitConnectDialog.setMessage(getString(R.string.bt_waiting_connect));
				mWaitConnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
						mWaitConnectDialog.dismiss();
					}
				});
				dialog = mWaitConnectDialog;
			}
			break;
			
		// Dismissed when friend POI data arrives or when the user cancels.
		case DLG_WAIT_DATA:{
				mWaitDataDialog= new ProgressDialog(TeltelioMap.this);
				mWaitDataDialog.setMessage(getString(R.string.bt_waiting_data));
				mWaitDataDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
						mWaitDataDialog.dismiss();
					}
				});
				dialog = mWaitDataDialog;
			}
			break;
			
		// Its only button exits the same way as a confirmed exit.
		case DLG_INITMAP_FAIL:
			dialog = new AlertDialog.Builder(TeltelioMap.this)
			.setTitle(
					getString(R.string.app_name))
					.setMessage(
							getString(R.string.teltelio_init_failed))
							.setPositiveButton(R.string.exit,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											bConfirmExit = true;
											TeltelioMap.this.finish();
										}
									}).create();
			break;
			
		// Without an active, available network only a toast is shown; on a connected mobile
		// network the 2G/3G warning asks first; otherwise any running download is stopped and the
		// package download into PATH_GOU begins. A null mobile NetworkInfo counts as not
		// connected.
		case DLG_UPDATE_SOFT:
			dialog = new AlertDialog.Builder(TeltelioMap.this)
			.setTitle(getString(R.string.setting_soft_find_new))
					.setMessage(getString(R.string.setting_soft_update_msg))
					.setPositiveButton(R.string.go_update, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {

							boolean  isNetWorkingAvailable = false;
							ConnectivityManager connManager = (ConnectivityManager)
							getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo networkinfo = connManager.getActiveNetworkInfo();
							if ( networkinfo == null || !networkinfo.isAvailable()) {
								isNetWorkingAvailable = false;
							} else {
								isNetWorkingAvailable = true;
							}
							if(isNetWorkingAvailable){
								NetworkInfo mobile = connManager.getNetworkInfo(
										ConnectivityManager.TYPE_MOBILE ); //2G/3G
								NetworkInfo.State gprs = mobile != null ? mobile.getState() : null;
								if ( gprs == NetworkInfo.State.CONNECTED) {
									showDialog(DLG_WARN_2G3G);
								} else {
									try{
										mServiceSoft.stopApkFile();  
										mServiceSoft.startApkFile(TeltelioConfig.PATH_GOU,"TelteLioOutdoor.apk");									
										Toast.makeText(getApplicationContext(), getString(R.string.setting_soft_downing), Toast.LENGTH_SHORT).show();
									}catch(RemoteException e){
										
									}
								}
							}else{
								Toast.makeText(getApplicationContext(), R.string.call_network_invalid, Toast.LENGTH_SHORT).show();
							}
						}
					})
					.setNegativeButton(R.string.go_no_update, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
						
					}).create();
			break;
			
		// Confirming starts the same download as the update dialog despite the mobile connection.
		case DLG_WARN_2G3G:
			dialog = new AlertDialog.Builder(TeltelioMap.this)
			.setTitle(
					getString(R.string.soft_update))
					.setMessage(
							getString(R.string.map_download_notify))
							.setPositiveButton(R.string.go_ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											try{
												mServiceSoft.stopApkFile();  
												mServiceSoft.startApkFile(TeltelioConfig.PATH_GOU,"TelteLioOutdoor.apk");
												Toast.makeText(getApplicationContext(), getString(R.string.setting_soft_downing), Toast.LENGTH_SHORT).show();
											}catch(RemoteException e){
												
											}
										}
									})
									.setNegativeButton(R.string.go_cancel,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).create();
			break;	
		}
		
		return dialog;
	}
	
	/**
	 * Maps the clicked view id to a target screen in a single intent; the call tile only shows a
	 * dialog and ids without a case return before startActivity, and a missing activity is
	 * swallowed.
	 */
	@Override
	public void onClick(View v) {
		
		Intent intent = new Intent();
		int nIndex = v.getId();
		switch(nIndex){
		
		case R.id.ivGPS:
			intent.setClass(this, EphemerisActivity.class);
			break;
			
		// Clears add-waypoint mode, then opens the stop-navigation screen while any navigation is
		// active (navigation not stopped, or compass or track navigation running) and the
		// destination picker otherwise.
		case R.id.tib_gowhere:
			((TeltelioPublic)getApplicationContext()).SetAddWayPointMode(false);
			if(!TeltelioConfig.getInstance().getNavigateStop() || TeltelioConfig.getInstance().getCompassNavigateState() ||TeltelioConfig.getInstance().getTrackNavigateState()){
				intent.setClass(this, NavigateStopActivity.class);
			}else{
				intent.setClass(this, GowhereActivity.class);
			}
			break;
			
		case R.id.tib_seemap: 
			intent.setClass(this, NavigateMapActivity.class);
			break;
			
		case R.id.tib_rentCar:
			intent.setClass(this, ThemeMapListActivity03.class);
			intent.putExtra("from_rent_car", true);
			intent.putExtra("name", getString(R.string.go_rent_car));
			break;
			
		case R.id.tib_compass:
			intent.setClass(this,ElectronicCompassActivity.class);
			break;
			
		case R.id.tib_tourrecord:
			intent.setClass(this, TourRecordActivity.class);
			break;
		
		case R.id.tib_compassnavigate:
			intent.setClass(this, CompassNavigateActivity.class);
			break;
			
		case R.id.marker_point:
			intent.setClass(this, MarkerWaypoint.class);
			break;
			
		case R.id.tib_baidumap:
			intent.setClass(this, BaiduMapSearchActivity.class);
			break;
			
		case R.id.tib_picturenavi:{
				intent.setClass(this, PictureMainActivity.class);
			}
			break;
			
		// A topicmaps folder with at least one entry opens the theme map list; a missing or empty
		// folder opens the introduction. isDirectory is tested first, so list() is only called on
		// a directory.
		case R.id.tib_themeMap:{
				File fMapDir = new File(TeltelioConfig.PATH_GOU + "/topicmaps");
				
				if (fMapDir.isDirectory() && fMapDir.list().length > 0) {
					intent.setClass(this, ThemeMapListActivity01.class);
				} else {
					intent.setClass(this, ThemeMapIntroductionActivity.class);
				}
			}
			break;
			
		case R.id.manager_point:
			intent.setClass(this, ManageWaypoint.class);
			break;
			
		case R.id.tib_track:
			intent.setClass(this, TrackMainActivity.class);
			break;
			
		case R.id.tib_routes:
			intent.setClass(this, RoutesListActivity.class);
			break;
			
		case R.id.tib_settings:
			intent.setClass(this, SettingMainActivity.class);
			break;
			
		case R.id.altometer:
			intent.setClass(this, AltometerActivity.class);
			break;
			
		// Binding is asynchronous, so the login check can only use a service connected by an
		// earlier bind; while mMyClubService is null the login screen is chosen.
		case R.id.myclub:
			bindClubService();
			try{
				if(mMyClubService != null && mMyClubService.isLoginSNS()){
					intent.setClass(this, MainUI.class);
				}else{
					intent.setClass(this, LoginUI.class);
				}
			}catch(RemoteException e){
				e.printStackTrace();
			}
			break;
			
		// Shows the call dialog instead of starting a screen.
		case R.id.tib_myclub:
			showDialog(DLG_CALL_PHONE);
			return;
			
		case R.id.tib_appstore:
			intent.setClass(this, AppStoreActivity.class);
			break;
			
		case R.id.tib_btshare:
			ensureDiscoverable();
			break;
			
		case R.id.tib_subway:
			// A stored non-empty city name goes straight to the subway map; a null or empty one
			// asks for a city first.
			if(TeltelioConfig.getInstance().getCityName() != null && !TeltelioConfig.getInstance().getCityName().equals("")){
				intent.setClass(this,SubwayActivity.class);
			}else{
				intent.setClass(this,ChooseCityActivity.class);
			}
			break;

		default:
			return;
		}
		
		try{
			startActivity(intent);
		}catch(ActivityNotFoundException e){
			
		}
		
	}
	
	/**
	 * With no adapter it toasts and finishes; with the adapter off it asks to enable it and
	 * continues in onActivityResult; when on but not discoverable it requests 300 s of
	 * discoverability; when already discoverable it shows the connect-wait dialog. In the last two
	 * cases the reading worker starts at once, and the club service is bound whenever an adapter
	 * exists.
	 */
	private void ensureDiscoverable(){
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null){
			Toast.makeText(this, getString(R.string.bt_not_available), Toast.LENGTH_LONG).show();
			finish();
		}else{
			if (!mBluetoothAdapter.isEnabled()){
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQ_ENABLE_BT);
			}else{
				if(mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){
					Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		        	discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
		        	startActivityForResult(discoverableIntent, REQ_VISIBLE_BT);
				}else{
					if(mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){
						showDialog(DLG_WAIT_CONNECT);
					}
				}
				mReadBT = new BtSocketService(TeltelioMap.this, handler);
				if(mReadBT != null){
					mReadBT.startWorker();
				}
			}
			bindClubService();
		}
	}
	
	/**
	 * Continues the Bluetooth setup after the system prompts return.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
		// Once the user enables Bluetooth, the same discoverability step runs as in
		// ensureDiscoverable and the worker is started and published through
		// BtSocketService.setInstance; a refusal only shows a toast.
		case REQ_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK){
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if(mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){
					Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		        	discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
		        	startActivityForResult(discoverableIntent, REQ_VISIBLE_BT);
				}else{
					if(mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){
						showDialog(DLG_WAIT_CONNECT);
					}
				}
				mReadBT = new BtSocketService(TeltelioMap.this, handler);
				if(mReadBT != null){
					mReadBT.startWorker();
					BtSocketService.setInstance(mReadBT);
				}
			}else{
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
			}
			break;
		
		case REQ_VISIBLE_BT:
			// The discoverable prompt returns the granted duration or RESULT_CANCELED, so any
			// other code means accepted; the wait dialog appears once the scan mode confirms
			// discoverability.
			if(resultCode != Activity.RESULT_CANCELED){
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
				if(mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){
					showDialog(DLG_WAIT_CONNECT);
				}
			}
			break;
		}
	}
	
	/**
	 * Starts the club service on each call so it outlives this binding, but binds only while no
	 * connection exists.
	 */
	private void bindClubService(){
		Intent serverIntent = new Intent(this,MyClubClientService.class);
		startService(serverIntent);
		if(mMyClubService == null){
			bindService(serverIntent, mMyClubServiceConnection, 0);    			
		}
	}
	
	/**
	 * Hides the altimeter tile when there is no pressure sensor, registers this activity as the
	 * click listener for every home tile, and prompts for GPS settings when the provider is off.
	 */
	private void init() {
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		View altometer = findViewById(R.id.altometer);
		if (altometer != null) {
			if (sensor == null) {
				altometer.setVisibility(View.GONE);
			} else {
				altometer.setVisibility(View.VISIBLE);
			}
		}
		findViewById(R.id.tib_gowhere).setOnClickListener(this);
		findViewById(R.id.tib_seemap).setOnClickListener(this);
		findViewById(R.id.tib_subway).setOnClickListener(this);
		findViewById(R.id.tib_settings).setOnClickListener(this);
		findViewById(R.id.tib_tourrecord).setOnClickListener(this);
		findViewById(R.id.tib_track).setOnClickListener(this);
		findViewById(R.id.tib_routes).setOnClickListener(this);
		findViewById(R.id.tib_myclub).setOnClickListener(this);
		findViewById(R.id.tib_appstore).setOnClickListener(this);
		findViewById(R.id.marker_point).setOnClickListener(this);
		findViewById(R.id.manager_point).setOnClickListener(this);
		findViewById(R.id.altometer).setOnClickListener(this);
		findViewById(R.id.tib_compassnavigate).setOnClickListener(this);
		findViewById(R.id.tib_compass).setOnClickListener(this);
		findViewById(R.id.ivGPS).setOnClickListener(this);
		findViewById(R.id.ivPowser).setOnClickListener(this);
		findViewById(R.id.tib_baidumap).setOnClickListener(this);
		findViewById(R.id.myclub).setOnClickListener(this);
		findViewById(R.id.tib_btshare).setOnClickListener(this);
		findViewById(R.id.tib_picturenavi).setOnClickListener(this);
		findViewById(R.id.tib_themeMap).setOnClickListener(this);
		findViewById(R.id.tib_rentCar).setOnClickListener(this);
		
		// ask the user to enable GPS
		if(!TeltelioTools.getGPSEnabled(getApplicationContext())){
			showDialog(DLG_GPS_SETTING);
		}
	}
	
	/**
	 * Maps a satellite count to the signal icon: negative (GPS off or unknown) gives signal_6, 0
	 * gives signal_7, 1–2 signal_1, 3–4 signal_2, 5–6 signal_3, and 7 or more signal_4; for
	 * example 5 satellites show signal_3.
	 */
	private void setGpsState(int nMode){
		if(nMode < 0){
			mIvGPS.setImageDrawable(getResources().getDrawable(R.drawable.signal_6));
		}else if(nMode == 0){
			mIvGPS.setImageDrawable(getResources().getDrawable(R.drawable.signal_7));
		}else if(nMode == 1 || nMode == 2){
			mIvGPS.setImageDrawable(getResources().getDrawable(R.drawable.signal_1));
		}else if(nMode == 3 || nMode == 4){
			mIvGPS.setImageDrawable(getResources().getDrawable(R.drawable.signal_2));
		}else if(nMode == 5 || nMode == 6){
			mIvGPS.setImageDrawable(getResources().getDrawable(R.drawable.signal_3));
		}else{
			mIvGPS.setImageDrawable(getResources().getDrawable(R.drawable.signal_4));
		}
	}
	
	/**
	 * Back asks for exit confirmation instead of finishing directly, so leaving by Back always
	 * goes through the bConfirmExit path.
	 */
	@Override
	public void onBackPressed(){
		showDialog(DLG_CONFIRM_EXIT);
	}
}
