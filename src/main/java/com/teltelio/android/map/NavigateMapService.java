/*
 * Runs turn-by-turn navigation as an Android service in front of a native map and routing engine.
 * Bound clients get a Binder stub that forwards calls to the service. The service pushes map
 * bitmaps, tips and dashboard values back through NavigateMapServiceCallback. Start intents and
 * broadcasts begin or stop route, compass, track or simulated navigation. The native engine
 * reports back through the Jni* methods, and main-thread Handler messages and two polling threads
 * marshal that work. GPS on/off comes from a secure-settings observer, and the shared state lives
 * in TeltelioConfig.
 */
package com.teltelio.android.map;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentQueryMap;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.iflytek.tts.TtsService.Tts;
import com.iflytek.tts.TtsService.TtsDefs;
import com.teltelio.android.event.GpsStateListener;
import com.teltelio.android.event.PhoneCallStateListener;
import com.teltelio.android.jni.JniNavigate;
import com.teltelio.android.parcel.ByteArrayParcel;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.parcel.ST_GEO_PTXY;
import com.teltelio.android.parcel.TrackNaviInfoParcel;
import com.teltelio.android.parcel.WayPointParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioPublic;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

public class NavigateMapService extends Service implements TeltelioDefs, TtsDefs{
	static {
		// The three native libraries load when the class loads, so every native method below is
		// bound before onCreate runs.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
		}
	private static final String TAG = "NavigateMapService";
	/**
	 * Overwritten in onCreate from the logcat preference, so the initial false only applies before
	 * the service is created.
	 */
	public static boolean DBG = false;
	public static final String SERVICE_ACTION = "com.teltelio.android.map.naviservice.action";
	public static final String CMDNAME = "command";
	public static final String CMDSTART = "start";
	public static final String CMDSTOP = "stop";
	public static final String SHOW = "show";
	public static final String LONGITUDE = "longitude";
	public static final String LATITUDE = "latitude";
	public static final String NAME = "name";
	public static final String WND_NAVI_ACTION = "com.teltelio.android.map.hwnd.navi.action";
	private int mServiceStartId = -1;
	private boolean mServiceInUse = false;
	/**
	 * Default destination/centre coordinates; initMap treats this exact pair as "not set" and
	 * swaps in the last saved position when GPS is on.
	 */
	private long mLongitude = 11649932;
	private long mLatitude = 3997504;
	private String mDestName = null;
	private int mNaviWidth = 0;
	/**
	 * Height is re-read from the display metrics in initMap, so rotation-dependent values are
	 * refreshed on every map init.
	 */
	private int mNaviHeight = 0;
	private int mExpandWidth = 0;
	/**
	 * The expanded junction view defaults to full width and half the screen height, e.g. 1080x1920
	 * gives 1080x960, until setNaviExpand changes it.
	 */
	private int mExpandHeight = 0;
	/**
	 * Latest rendered map image from the native side; it is wrapped in a ByteArrayParcel and sent
	 * to clients on each redraw.
	 */
	private byte[] mMapTempBuf = null;
	private byte[] mExtendMapTempBuf = null;
	private boolean mbSimulNavi = false;
	private boolean mbGpsCalRoute = false;
	private boolean mbExpand = false;
	/**
	 * Set by JniRouteCalEnd once a non-line-guidance route finishes; updateTip and the progress
	 * poll use it to stop showing the percentage.
	 */
	private boolean mbCalOver = false;
	private boolean mbSpeedShow = false;
	private boolean mbGpsState = false;
	/**
	 * Holds the GPS status preference as it was just before the system location provider was
	 * switched off; setGPSEnable only stops an active navigation when this is true.
	 */
	private boolean mbWeakGpsState = false;
	/**
	 * Set from the window broadcast; when false and not navigating, userRefresh returns before
	 * redrawing anything.
	 */
	private boolean mbWndNavi = false;
	private boolean mbDayMode = false;
	private boolean mbTTS = false;
	/**
	 * Fix quality reported through setGpsFixed: 0 searching, 1 or 2 weak signal, 3 weak, higher
	 * counts as a usable fix in updateTip.
	 */
	private int mnFixed = 0;
	private int mnCalRate = 0;
	private long mNavigateDegress = 0;
	/**
	 * Raw offset in whole hours, truncated by integer division: a +5:30 zone gives
	 * 19800000/3600000 = 5. Daylight saving is not included.
	 */
	private static final int	TIMEZONE_OFFEST = TimeZone.getDefault().getRawOffset()/3600000;
	/**
	 * Cycles through 1..4 while a panel is shown; 0 means closed.
	 */
	private int mRightPanelType = 0;
	private ST_GEO_PTXY mCurTurnPt = null;

	/**
	 * Opening this ConditionVariable wakes the route-progress thread out of its 200 ms wait and
	 * ends its loop.
	 */
	private ConditionVariable mConditCalc = null;
	private Thread mCalcRouteThread = null;
	private boolean mCalcRouteStop = false;
	private ConditionVariable mConditGps = null;
	private Thread mGpsThread = null;
	private boolean mGpsStop = false;
	private NavigateMapServiceCallback mCallback = null;
	private PhoneCallStateListener mCallListener = null;
	private ContentQueryMap mContentQueryMap = null;
	private GpsStateListener mGpsState = null;
	private Cursor mGpsCursor = null;
	private boolean bCompNavi = false;
	private boolean bCompNaviSelect = false;
	private boolean bTrackNavi = false;
	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;
	/**
	 * Latest device heading from the orientation sensor, in degrees; track navigation angles are
	 * made relative to it.
	 */
	private float bDirectionAngle = 0.0f;
	/**
	 * Calendar fixed to UTC, so the fields handed to SetGPSTime are UTC regardless of the device
	 * zone.
	 */
	private Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	/**
	 * Last GPS timestamp in milliseconds, seeded from the saved config value; setGPSData keeps
	 * timestamps from going backwards against it.
	 */
	private long mOldTime = 0;
	private long mNewTime = 0;
	
	private static final long SLEEP_TIME_CALC = 200L;
	private static final long SLEEP_TIME_GPS = 1500L;
	private static final long SLEEP_TIME_NAVI = 2000L;
	private static final int	MSG_TTS		= 1;
	private static final int	MSG_INIT_MAP	= 2;
	private static final int	MSG_UPDATE_DATA		= 3;
	private static final int	MSG_USER_REFRESH		= 4;
	private static final int MSG_UPDATE_TIME = 5;
	private static final int	MSG_UPDATE_GPS		= 6;
	private static final int	MSG_CALC_ROUTE		= 7;
	private static final int	MSG_END_ROUTE		= 8;
	private static final int	MSG_RECAL_NAVI		= 9;
	/**
	 * Route length in metres at or below which a calculated route is rejected as "target near".
	 */
	private static final int DISTANCE_NVAI_MIN		= 50;

	private static final int SCALE_LEFT	= 16;
	private static final int SCALE_SPACE_BOTTOM		= 75;
	private static final int COMPASS_LEFT	= 24;
	private static final int COMPASS_SPACE_BOTTOM		= 105;
	private static final int SCREEN_480 = 480;
	
	/**
	 * Clock refresh period in milliseconds (50 s), also the period of the automatic day/night
	 * check.
	 */
	private static final int CURTIME_TIMER_INTERVAL				= 50000;

	/**
	 * Static, so the previous brake distance is shared by every instance; refreshExpand compares
	 * against it to tell an approaching turn from a receding one.
	 */
	private static int sOldbrake = 0;
	
    /**
     * Reacts to the calc-route broadcast: need_calcroute = 1 schedules a route continuation 500 ms
     * later on the main handler, and any other value (including a missing extra) stops navigation.
     */
    public BroadcastReceiver mCalcrouteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra("need_calcroute", 0) == 1) {
				mHandler.sendEmptyMessageDelayed(MSG_RECAL_NAVI, 500);
			} else {
				onStopNavi();
			}
		}
	};
	
    public BroadcastReceiver mWndNaviReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			mbWndNavi = intent.getBooleanExtra(SHOW, false);
		}
    };
    
    /**
     * Orientation events carry the azimuth in values[0]; only that axis is kept.
     */
    private SensorEventListener mSensroEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (bDirectionAngle != event.values[0])
				bDirectionAngle = event.values[0];
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	};
    
	/**
	 * Runs every CURTIME_TIMER_INTERVAL; each message re-posts itself, and onDestroy removes the
	 * pending one to end the cycle.
	 */
	private Handler mTimeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_TIME:
				Date date = TeltelioTools.getCurTime();
				// Date fields are converted for the native call: years are stored from 1900 and
				// months from 0, so +1900 and +1 give calendar values.
				boolean bDay = SetAutoDayNight(date.getYear()+1900, date.getMonth()+1, date.getDate(), date.getHours(), date.getMinutes(), TIMEZONE_OFFEST);
				// Switching the display mode and redrawing happens only on an actual day/night
				// change. The full redraw is skipped while navigating or with GPS on, presumably
				// because those paths refresh on their own.
				if (mbDayMode != bDay) {
					mbDayMode = bDay;
					TeltelioConfig.getInstance().setDayMode(mbDayMode);
					SetDisplayDnMode(2);
					if (!isNaviing() && !mbGpsState) {
						userRefresh();
					}
				}
				updateCurrentTime();
				mTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, CURTIME_TIMER_INTERVAL);
				break;
			}
		}
    };
    
	/**
	 * Main-thread dispatcher, so native callbacks and the polling threads never touch UI callbacks
	 * or TTS directly from their own threads.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case MSG_UPDATE_DATA:
				// The param arrives boxed as an Integer from JniUpdataData and is unboxed here.
				UpdataData((Integer) msg.obj);
				break;
			case MSG_USER_REFRESH:
				userRefresh();
				break;
			case MSG_UPDATE_GPS:
				Location ill = (Location) msg.obj;
				mGpsState.updateLocation(ill);
				break;
			case MSG_CALC_ROUTE:
				// Progress is polled only while the engine is still calculating and not yet
				// navigating; GetCalculateTimeSpot returning -1 clears the tip instead of showing
				// "-1%".
				if (!IsNaving() && IsCalculating() && !mbCalOver) {
					mnCalRate = GetCalculateTimeSpot();
					if (mnCalRate != -1) {
					    String szTips = getString(R.string.navi_route_calculating) + " " + mnCalRate + "%";
					    mCallback.cbUpdateTip(szTips);
					} else  {
						mCallback.cbUpdateTip("");
					}
				}

				break;
			case MSG_END_ROUTE:
				// After a route calculation ends, the GPS state is resynced with the system
				// provider setting.
				boolean bGpsEnable = TeltelioTools.getGPSEnabled(getApplicationContext());
				setGPSEnable(bGpsEnable);
				break;
				
			case MSG_RECAL_NAVI:
				ContinueCalcRoute();
				break;
			case MSG_TTS:
			    // Speech is queued only when getPhoneState() reports false, TTS was initialised in
			    // onCreate, and the text is non-empty.
			    if(!mCallListener.getPhoneState())
			    {
    				String value = (String)msg.obj;
    				if(mbTTS){
    					if(!TextUtils.isEmpty(value))
    					{
    						Tts.startReadThread(NavigateMapService.this,value);
    					}
    				}
			    }
				break;
			}
		}
	};

	/**
	 * Posts a progress tick to the main handler every SLEEP_TIME_CALC ms. stopCalcRoute opens the
	 * condition, which makes block return true and ends the loop.
	 */
	private Runnable mRunnableCalcRoute = new Runnable(){
		@Override
		public void run() {
			while(!mCalcRouteStop){
				if(DBG) Log.v(TAG,"mRunnableCalcRoute() mbGpsState: " + mbGpsState);
				// Read into a local because stopCalcRoute may null the field at any time from
				// another thread.
				ConditionVariable condit = mConditCalc;
				if(condit == null){
					// Retries until startCalcRoute has created the condition, which happens just
					// after the thread is started.
					continue;
				}
				synchronized (condit) {
					mHandler.sendEmptyMessage(MSG_CALC_ROUTE);
					if(condit.block(SLEEP_TIME_CALC)){
						break;
					}
				}
			}
		}
	};

	/**
	 * Every SLEEP_TIME_GPS ms, forwards the listener's latest Location to the main handler; it
	 * exits the same way as the route-progress loop, when stopGps opens the condition.
	 */
	private Runnable mRunnableGps = new Runnable(){
		@Override
		public void run() {
			while(!mGpsStop){
				ConditionVariable condit = mConditGps;
				if(condit == null){
					continue;
				}
				synchronized (condit) {
					if(mGpsState != null){
						Location ill = mGpsState.getLocation();
						if(mHandler != null){
							Message mss = mHandler.obtainMessage();
							mss.what = MSG_UPDATE_GPS;
							mss.obj = ill;
							mHandler.sendMessage(mss);
						}
					}
					if(condit.block(SLEEP_TIME_GPS)){
						break;
					}
				}
			}
		}
	};

	/**
	 * Asks the stock music player to pause through its service command broadcast whenever
	 * navigation starts.
	 */
	private void pauseMusic() {
		if(DBG) Log.v(TAG,"pauseMusic()");
		Intent i = new Intent("com.android.music.musicservicecommand.pause");
		this.sendBroadcast(i);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		if(DBG) Log.v(TAG,"onCreate(), " + TIMEZONE_OFFEST);
		// Full screen size is the navigation map size; the expanded view starts at half height.
		DisplayMetrics metric = new DisplayMetrics();
		metric = getResources().getDisplayMetrics();
		mNaviWidth = metric.widthPixels;
		mNaviHeight = metric.heightPixels;
		mExpandWidth = mNaviWidth;
		mExpandHeight = mNaviHeight/2;
		// Preferences must be initialised before any getInstance() read below; navigation and
		// compass states are reset because none is running in a fresh service.
		TeltelioConfig.initPreferences(getApplicationContext());
		TeltelioConfig.getInstance().setNavigateStop(true);
		TeltelioConfig.getInstance().setCompassNavigateState(false);
		
		mOldTime = TeltelioConfig.getInstance().getLastTime();
		mNewTime = 0;
		DBG = TeltelioConfig.getInstance().getLogcat();
		mCallback = new NavigateMapServiceCallback();
		mCallListener = new PhoneCallStateListener(getApplicationContext());
		mCallListener.registerReceiver();
		mGpsState = new GpsStateListener(this);
		mGpsState.onStartGPS();
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// The orientation sensor feeds bDirectionAngle, which track navigation needs for relative
		// angles.
		mSensorManager.registerListener(mSensroEventListener, mSensor,SensorManager.SENSOR_DELAY_NORMAL);

		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.teltelio.naviservice.calcroute.action");
		registerReceiver(mCalcrouteReceiver, intentfilter);
		
		IntentFilter naviExecuteFilter = new IntentFilter();
		naviExecuteFilter.addAction(WND_NAVI_ACTION);
		registerReceiver(mWndNaviReceiver, naviExecuteFilter);
		
		// Queries the secure settings row for allowed location providers; the ContentQueryMap
		// keeps it updated, and SettingsObserver fires when GPS is toggled in system settings.
		mGpsCursor = getContentResolver().query(
				Settings.Secure.CONTENT_URI, null, "(" + Settings.System.NAME
						+ "=?)",
				new String[] {Settings.Secure.LOCATION_PROVIDERS_ALLOWED },
				null);
		if (mGpsCursor != null) {
			mContentQueryMap = new ContentQueryMap(mGpsCursor, Settings.System.NAME, true, null);
			mContentQueryMap.addObserver(new SettingsObserver());
		}
		
		String ttsPath = TeltelioConfig.PATH_GOU + "/Resource.irf";
        File mFile = new File(ttsPath);
		// TTS is enabled only if the resource file exists and is larger than one byte; otherwise a
		// toast is shown and spoken prompts are skipped for the service's lifetime.
		if(mFile.isFile() && mFile.length() > 1){
			Tts.JniCreate(ttsPath);
			Tts.JniSetParam(256, 0);
			Tts.JniSetParam(1280, 15);
			mbTTS = true;
		}else{
			Toast.makeText(this, getString(R.string.go_no_tts), Toast.LENGTH_LONG).show();
			mbTTS = false;
		}
		refreshCurrentTime();
		mTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, CURTIME_TIMER_INTERVAL);
		
		// GPS state is read before initMap because initMap uses mbGpsState to decide whether to
		// restore the last saved position.
		mbGpsState = TeltelioTools.getGPSEnabled(getApplicationContext());
		if (mbGpsState) {
			mGpsState.onStartGPS();
			startGps();
		} else {
			mGpsState.onStopGPS();
			stopGps();
		}
		initMap();
		
        Date date = TeltelioTools.getCurTime();
        // Day/night mode is set after initMap, so the native main group has already been
        // initialised when SetDisplayDnMode is called.
        mbDayMode = SetAutoDayNight(date.getYear()+1900, date.getMonth()+1, date.getDate(), date.getHours(), date.getMinutes(), TIMEZONE_OFFEST);
        TeltelioConfig.getInstance().setDayMode(mbDayMode);
        SetDisplayDnMode(2);
        SetViewDir();
	}

	@Override
	public void onDestroy() {
		// Teardown stops both polling threads before releasing the native map, then unregisters
		// receivers, listeners and the settings cursor, and finally resets the shared navigation
		// flags in TeltelioConfig.
		super.onDestroy();
		if(DBG) Log.v(TAG,"onDestroy()");
		stopCalcRoute();
		stopGps();
		UninitNaviMap();
		if(mbTTS){
			mbTTS = false;
			Tts.stopWorker();
			Tts.JniDestory();
		}
		if (mCalcrouteReceiver != null) {
			unregisterReceiver(mCalcrouteReceiver);
			mCalcrouteReceiver = null;
		}
		if (mWndNaviReceiver != null) {
			unregisterReceiver(mWndNaviReceiver);
			mWndNaviReceiver = null;
		}
		mCallListener.unregisterReceiver();
		if(mGpsState!=null){
			mGpsState.onStopGPS();
			mGpsState.freeThreadPool();
		}
		if(mGpsCursor!=null)
			mGpsCursor.close();
		mGpsCursor=null;
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mSensroEventListener);
			mSensorManager = null;
			mSensor = null;
		}
		mTimeHandler.removeMessages(MSG_UPDATE_TIME);
		TeltelioConfig.getInstance().setNavigateStop(true);
		TeltelioConfig.getInstance().setCompassNavigateState(false);
		TeltelioConfig.getInstance().setTrackNavigateState(false);
		TeltelioConfig.getInstance().setTrackID(-1);
		mExtendMapTempBuf = null;
		mMapTempBuf = null;
		mContentQueryMap = null;
		mNewTime = 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		if(DBG) Log.v(TAG,"onBind()");
		mServiceInUse = true;
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		if(DBG) Log.v(TAG,"onRebind()");
		mServiceInUse = true;
		if (mbGpsState) {
			mGpsState.onStartGPS();
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if(DBG) Log.v(TAG,"onUnbind()");
		mServiceInUse = false;
		// With no clients bound and no active navigation, GPS updates are paused to save power.
		// During navigation they keep running.
		if (!IsNaving() && mbGpsState) {
			mGpsState.onStopGPS();
		}
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(DBG) Log.v(TAG,"onStartCommand()");

		mServiceStartId = startId;
		if (intent != null) {
			TeltelioPublic mTeltelioPublic = (TeltelioPublic) getApplicationContext();
			if(mTeltelioPublic.GetRouteNavi()) {
				// Flags and ids are cleared on the Application before use, so a later start intent
				// does not replay the same route.
				mTeltelioPublic.SetRouteNavi(false);
				boolean bGpsEnable = TeltelioTools.getGPSEnabled(getApplicationContext());
				int routesID = mTeltelioPublic.GetNaviRouteID();
				int routeItemID = mTeltelioPublic.GetNaviRouteItemID();
				mTeltelioPublic.SetNaviRouteID(-1);
				mTeltelioPublic.SetNaviRouteItemID(-1);
				
				// Both ids must be non-negative, the value -1 being the cleared state written just
				// above.
				if(routesID >= 0 && routeItemID >=0) {
					SetViewDir();
					SetNaviHandler();
					RouteCalculateRoute(routesID, routeItemID, bGpsEnable);
					pauseMusic();
				}
			} else {
				String intentAction = intent.getAction();
				if (intentAction != null && SERVICE_ACTION.equals(intentAction)) {
					String cmdName = intent.getStringExtra(CMDNAME);
					if(DBG) Log.v(TAG,"onStartCommand() cmd: " + cmdName);
					if (CMDSTART.equals(cmdName)) {
						bTrackNavi = intent.getBooleanExtra("is_track_navi", false);
						
						// Track navigation first tears down any running route navigation,
						// including pending and playing speech and the expanded bitmap, and then
						// begins the track given by TrackParaId.
						if(bTrackNavi) {
							if(isNaviing()) {
								Tts.clearTtsText();
					            if(mbTTS && Tts.JniIsPlaying() == 1){
						              Tts.JniStop();
					            }
								StopNavi();
								MapBitmap.destoryExtendBitmap();
								TeltelioConfig.getInstance().setNavigateStop(true);
							}
							int iTrackID = intent.getIntExtra("TrackParaId", -1);
							boolean bTmpTrackNavi = intent.getBooleanExtra("TempTrackParaShow", false);
							TeltelioConfig.getInstance().setTrackNavigateState(bTrackNavi);
							TeltelioConfig.getInstance().setTrackID(iTrackID);
							SetViewDir();
							Tts.clearTtsText();
							SetNaviHandler();
						    // The map is drawn and pushed only if the native side accepted the
						    // track.
						    if(BeginTrackNavi(bTmpTrackNavi, iTrackID)) {
						    	pauseMusic();
						    	mMapTempBuf = DrawNaviMap();
						    	ByteArrayParcel bap = new ByteArrayParcel(mMapTempBuf);
						    	mCallback.cbRefreshNaviMap(bap);
						    	userRefresh();
						    }
						} else {
							// A non-track start ends any track navigation still recorded in the
							// config before routing to the new destination.
							if(TeltelioConfig.getInstance().getTrackNavigateState()) {
								TeltelioConfig.getInstance().setTrackNavigateState(false);
								TeltelioConfig.getInstance().setTrackID(-1);
								bTrackNavi = false;
								StopTrackNavi();
							}						
							bCompNaviSelect = intent.getBooleanExtra("compass_navigate_select", false);
							// When the compass option is selected, an ongoing navigation is
							// stopped before the new route starts.
							if(bCompNaviSelect) {
								if(isNaviing()) {
									Tts.clearTtsText();
								    if(mbTTS && Tts.JniIsPlaying() == 1){
								        Tts.JniStop();
								    }
									StopNavi();
								}
								TeltelioConfig.getInstance().setNavigateStop(true);
							}
							bCompNavi = intent.getBooleanExtra("compass_navigate", false);
							if(bCompNavi) {
								SetLineGuidePara();
								TeltelioConfig.getInstance().setCompassNavigateState(bCompNavi);
								refreshNaviDegress();
								mCallback.cbUpdateCompNaviUI(bCompNavi);
							}
							SetViewDir();
							// Missing coordinate extras default to 0, and calcRouteForDest ignores
							// a 0,0 destination.
							long longitude = intent.getLongExtra(LONGITUDE, 0);
							long latitude = intent.getLongExtra(LATITUDE, 0);
							mLongitude = longitude;
							mLatitude = latitude;
							String name = intent.getStringExtra(NAME);
							calcRouteForDest(name);
							pauseMusic();
							// Compass navigation without GPS status falls back to a one-shot
							// simulation so guidance can still be shown.
							if(bCompNavi && !TeltelioConfig.getInstance().getGpsStatus()){
								startSimulNavi(false);
							}
						}
					} else if (CMDSTOP.equals(cmdName)) {
						onStopNavi();
					}
				} else {
					SetViewDir();
				}
			}
		}
		return Service.START_STICKY;
	}

	private final IBinder mBinder = new ServiceStub(this);

	/**
	 * Binder stub for INavigateMapService; it holds the service through a WeakReference, so the
	 * Binder does not keep the service object reachable, and each call is forwarded to the
	 * matching service method.
	 */
	static class ServiceStub extends INavigateMapService.Stub {
		WeakReference<NavigateMapService> mService;
		
		ServiceStub(NavigateMapService service) {
			mService = new WeakReference<NavigateMapService>(service);
		}

		@Override
		public void userRefresh() {
			mService.get().userRefresh();
		}

		@Override
		public void updateCurrentTime() {
			mService.get().updateCurrentTime();
		}

		@Override
		public void setMapView(int value) {
			mService.get().setMapView(value);
		}

		@Override
		public void setNaviMapUIHandler() {
			mService.get().setNaviMapUIHandler();
		}

		@Override
		public void registerCallback(INavigateMapServiceCallback cb) {
			if (cb != null) {
				mService.get().mCallback.registerCallback(cb);
			}
			
		}

		@Override
		public void unregisterCallback(INavigateMapServiceCallback cb) {
			if(cb!=null)
				mService.get().mCallback.unregisterCallback(cb);
		}

		@Override
		public void setCurrentScale(int scale) {
			mService.get().setCurrentScale(scale);
		}

		@Override
		public int getMaxZoomScale() {
			return mService.get().getMaxZoomScale();
		}

		@Override
		public int onMapZoomIn(int scale) {
			return mService.get().onMapZoomIn(scale);
		}

		@Override
		public int onMapZoomOut(int scale) {
			return mService.get().onMapZoomOut(scale);
		}

		@Override
		public void setUpdateState(int type) {
			mService.get().setUpdateState(type);
		}

		@Override
		public void setWayPointState(int type) {
			mService.get().setWayPointState(type);
		}
		
		@Override
		public void resetDestInfo(){
			mService.get().resetDestInfo();
		}
	
		@Override
		public void startSimulNavi(boolean run) {
			mService.get().startSimulNavi(run);
		}

		@Override
		public void onStopNavi() {
			mService.get().onStopNavi();
		}

		@Override
		public boolean isNaviing() {
			return mService.get().isNaviing();
		}

		@Override
		public boolean isCalculating() {
			return mService.get().isCalculating();
		}

		@Override
		public boolean isDayMode() {
			return mService.get().isDayMode();
		}

		@Override
		public int getGpsFixed() {
			return mService.get().getGpsFixed();
		}

		@Override
		public String getCurrentPos() {
			return mService.get().getCurrentPos();
		}

		@Override
		public int getNaviWidth() {
			return mService.get().getNaviWidth();
		}

		@Override
		public int getNaviHeight() {
			return mService.get().getNaviHeight();
		}

		@Override
		public void setNaviExpand(int width, int height) {
			mService.get().setNaviExpand(width, height);
		}

		@Override
		public long getNavigateDegress(long longitude, long latitude) {
			return mService.get().getNavigateDegress();
		}

		@Override
		public String getDestPos() throws RemoteException {
			return mService.get().getDestPos();
		}

		@Override
		public WayPointParcel getDestWpt() throws RemoteException {
			return mService.get().GetDestWpt();
		}
	}

	/**
	 * Restarts the route-progress poll: the old thread is stopped first so at most one loop posts
	 * MSG_CALC_ROUTE.
	 */
	public void startCalcRoute(){
		if(DBG) Log.v(TAG,"startCalcRoute()");
		stopCalcRoute();
		mCalcRouteStop = false;
		if(mCalcRouteThread == null){
			mCalcRouteThread = new Thread(mRunnableCalcRoute);
			mCalcRouteThread.start();
		}
		if(mConditCalc == null){
			mConditCalc = new ConditionVariable(false);
		}
	}
	/**
	 * Sets the stop flag, interrupts the thread and opens the condition so a thread waiting in
	 * block() returns at once; the fields are nulled so startCalcRoute builds fresh ones.
	 */
	public void stopCalcRoute(){
		if(DBG) Log.v(TAG,"stopCalcRoute()");
		mCalcRouteStop = true;
		if(mCalcRouteThread != null){
			mCalcRouteThread.interrupt();
			mCalcRouteThread = null;
		}
		if(mConditCalc != null){
			mConditCalc.open();
			mConditCalc = null;
		}
	}
	
	/**
	 * Same restart pattern as startCalcRoute, for the location-forwarding thread.
	 */
	public void startGps() {
		if(DBG) Log.v(TAG,"startGps()");
		stopGps();
		mGpsStop = false;
		if (mConditGps == null) {
			mConditGps = new ConditionVariable(false);
		}
		if (mGpsThread == null) {
			mGpsThread = new Thread(mRunnableGps);
			mGpsThread.start();
		}
	}

	public void stopGps() {
		if(DBG) Log.v(TAG,"stopGps()");
		mGpsStop = true;
		if (mGpsThread != null) {
			mGpsThread.interrupt();
			mGpsThread = null;
		}
		if (mConditGps != null) {
			mConditGps.open();
			mConditGps = null;
		}
	}

	public void initMap() {
		if(DBG) Log.v(TAG,"initMap()");
		mbGpsCalRoute = false;
		if(DBG) Log.v(TAG,"initMap(), mLongitude: " + mLongitude + ", mLatitude: " + mLatitude);
		// The default coordinate pair is replaced by the saved last position only when GPS is
		// enabled; any other destination set earlier is kept.
		if (mLongitude == 11649932 && mLatitude ==3997504 && mbGpsState) {
			mLongitude = (int) TeltelioConfig.getInstance().getLastLong();
			mLatitude = (int)TeltelioConfig.getInstance().getLastLati();
		}
		
		boolean bHD = false;
		DisplayMetrics metric = new DisplayMetrics();
		metric = getResources().getDisplayMetrics();
		// High-resolution assets are chosen only when both sides exceed 480 pixels, e.g. 480x800
		// stays false and 720x1280 becomes true.
		if (metric.widthPixels > SCREEN_480 && metric.heightPixels > SCREEN_480) {
			bHD = true;
		}
		mNaviHeight = (int)metric.heightPixels;
		// The native callback and refresh hooks are registered after InitMainGroup.
		InitMainGroup(DBG, bHD, TeltelioConfig.getInstance().isNationMap());
		SetPointName(getString(R.string.navi_startpoint), getString(R.string.navi_midpoint), getString(R.string.navi_endpoint), getString(R.string.navi_arrive_at));
		SetNaviHandler();
		SetCalRouteProc();
		SetNaviMapUIRefreshProc();
		initMapView();
	}

	public void initMapView() {
		if(DBG) Log.v(TAG,"initMapView()");
		// Initial zoom level 6, centred on the current mLongitude/mLatitude.
		mMapTempBuf = InitNaviMap(mNaviWidth, mNaviHeight, 6, mLongitude, mLatitude);
		// Without GPS, the current city is resolved from the map position and saved;
		// GetCurrentCityId returning 0 or less leaves the saved city unchanged.
		if(!TeltelioTools.getGPSEnabled(getApplicationContext())){
			long nCityID = GetCurrentCityId();
			if(nCityID > 0){
				String cityName = GetCityNameByCityID(nCityID);
				TeltelioConfig.getInstance().setCurrentCityId(nCityID);
				TeltelioConfig.getInstance().setCurrentCityName(cityName);
			}
		}
		mHandler.sendEmptyMessage(MSG_USER_REFRESH);
	}

	public void calcRouteForDest(String name) {
		Log.v(TAG,"CalcRouteForDest(), name: " + name + ", " + mLongitude + ", " + mLatitude);
		// 0,0 is what onStartCommand gets when no coordinates were sent, so no route is computed.
		if(mLongitude == 0 && mLatitude == 0) return;
		String destName = null;
		// An empty name is stored as null, so the tips fall back to the generic end-point string.
		if(name != null){
			if(name.length() > 0){
				destName = name;
			}
		}
		// The bearing to the destination is taken before the route is calculated, and clients read
		// it through getNavigateDegress.
		mNavigateDegress = GetNavigateDegress(mLongitude, mLatitude);
		mDestName = destName;
		Tts.clearTtsText();
		SetNaviHandler();
		SetDestPos(mLongitude, mLatitude, mDestName);
		CalculateRoute();
		// Compass navigation draws and pushes the map immediately instead of waiting for
		// route-calculation callbacks.
		if(TeltelioConfig.getInstance().getCompassNavigateState()) {
			DrawNaviMap();
			userRefresh();
		}
		if(DBG) Log.v(TAG,"CalcRouteForDest(), finish");
	}

	public void startRealNavi() {
		if(DBG) Log.v(TAG,"startRealNavi()");
		// Starts GPS-driven navigation and sets both the navigation and browse flags, then forces
		// a full redraw.
		StartRealNav();
		SetbNavForNavi(true);
		SetbNavForBrow(true);
		SetReDrawAll();
		UserBrowRefresh();
		if(DBG) Log.v(TAG,"startRealNavi() finish");
	}

	public void startSimulNavi(boolean run) {
		if (DBG) Log.v(TAG, "startSimulNavi(), bRun: " + run);
		// Simulation is allowed only when GPS is disabled or the GPS status preference is off;
		// with live GPS this method does nothing.
		if(!mbGpsState || !TeltelioConfig.getInstance().getGpsStatus()) {
			boolean bLineGuidance = false;
			// Figure mode 5 or compass mode means straight-line guidance instead of road routing.
			if(GetRouteFigureMode() == 5 || IsCompass()) {
				bLineGuidance = true;
			}
			// run=false starts a single simulation pass; run=true also enables circular simulation
			// and the navigation flags.
			if(!run) {
				StartSimul(bLineGuidance, run);
			} else {
				SetbCircleSimuNav(run);
				StartSimul(bLineGuidance, run);
				SetbNavForNavi(run);
				SetbNavForBrow(run);
				SetReDrawAll();
			}
		}
		if(DBG) Log.v(TAG,"startSimulNavi() finish");
	}

	public void JniRouteCalStart() {
		if(DBG) Log.v(TAG, "JniRouteCalStart(), " + mbGpsState + ", " + mnFixed);
		// Resets the progress state and starts the 200 ms progress poll, which MSG_CALC_ROUTE
		// turns into percentage tips.
		mnCalRate = 0;
		mbCalOver= false;
		startCalcRoute();

		String szTips = getApplicationContext().getString(R.string.navi_route_cal_start);
	    mCallback.cbUpdateTip(szTips);
	}

	/**
	 * Finishes a route calculation. nResult carries the outcome and a failure cause, and nID is
	 * the route to activate. For road routes it rejects failures and routes that are too short,
	 * then decides between real navigation and a simulation prompt.
	 */
	public void JniRouteCalEnd(int nResult, int nID) {
		if(DBG) Log.v(TAG,"JniRouteCalEnd(), mbGpsState: " + mbGpsState);
		mHandler.sendEmptyMessage(MSG_END_ROUTE);
		boolean bLineGuidance = false;
		if(GetRouteFigureMode() == 5 || IsCompass()) {
			bLineGuidance = true;
		}
		String szTips = null;
		
		// Line guidance keeps the progress poll running and skips the result checks below.
		if(!bLineGuidance){
			stopCalcRoute();
		    szTips = getApplicationContext().getString(R.string.navi_route_cal_end);
	        mCallback.cbUpdateTip(szTips);
			mbCalOver=true;
		}
		
		SetCalculating(false);
		if(!bLineGuidance) {
		// low 16 bits: result, high bits: failure cause
		int nEnd = nResult&0xffff;
		int nPath = nResult>>16;
		// Example: nResult 0x10000 gives nEnd 0 and nPath 1, so the "not matched" failure tip is
		// shown and the route is cleared.
		if(nEnd == 0) {
			    SetbCalOverNoNav(true);
			    SetCurrentRouteNULL();
			    if(nPath == 1){
			    	szTips = getApplicationContext().getString(R.string.navi_maingroup_calfail_notmatch);
			    } else {
			    	szTips = getApplicationContext().getString(R.string.navi_maingroup_calfail);
			    }
				mCallback.cbShowNaviWnd(4, szTips);
				// The map is refreshed after a 1 s delay, half of SLEEP_TIME_NAVI, so the failure
				// window shows first.
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_USER_REFRESH), SLEEP_TIME_NAVI/2);
		    	return;
		    }
			SetCurrentRoute(nID);
			double dbDis = CalAllTurnList(bLineGuidance);
			// -1 also passes the <= 50 test, so it is split out as a matching failure rather than
			// "target near".
			if(dbDis <= DISTANCE_NVAI_MIN){
				if (dbDis != -1) {
					szTips = getApplicationContext().getString(R.string.navi_maingroup_targetnear);
		    	} else {
		    		szTips = getApplicationContext().getString(R.string.navi_maingroup_calfail_notmatch);
		    	}
				mCallback.cbShowNaviWnd(4, szTips);
				SetCurrentRouteNULL();
			    SetbCalOverNoNav(true);
				SetbNavForNavi(false);
				SetbNavForBrow(false);
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_USER_REFRESH), SLEEP_TIME_NAVI/2);
				return;
			}
		}

		ShowRouteView();
        // Without enabled GPS (or with the GPS status preference off), match mode 1 starts
        // simulation immediately; otherwise, if not in compass mode, the user is offered a
        // simulation window (type 3). With live GPS, real navigation starts.
        if(!mbGpsState){
		    if(!IsCompass() && TeltelioTools.GetMatchMode() != 1){
            szTips = getApplicationContext().getString(R.string.navi_maingroup_simunav);
	        mCallback.cbShowNaviWnd(3, szTips);
		    }else if(TeltelioTools.GetMatchMode() == 1)
		    {
		       startSimulNavi(false);
			   SetReDrawAll();
		   	   userRefresh();
		    }
		}else if(!TeltelioConfig.getInstance().getGpsStatus()){
			if(!IsCompass() && TeltelioTools.GetMatchMode() != 1){
    			szTips = getApplicationContext().getString(R.string.navi_maingroup_simunav);
    	        mCallback.cbShowNaviWnd(3, szTips);
			}else if(TeltelioTools.GetMatchMode() == 1)
			{
			    startSimulNavi(false);
			    SetReDrawAll();
			}
		}else{
		    startRealNavi();
		}
	}

	/**
	 * Wraps the lane arrays in parcels for the callback; lane data reaches clients through this
	 * method.
	 */
	public void JniResultRoadWay(boolean bHaveWayInfo, int nLanNum, byte[] bLaneDir, byte[] bOutLaneDir) {
		if(DBG) Log.v(TAG,"JniResultRoadWay()");
		ByteArrayParcel bap1 = new ByteArrayParcel(bLaneDir);
		ByteArrayParcel bap2 = new ByteArrayParcel(bOutLaneDir);
		mCallback.cbRefreshRoadWay(bHaveWayInfo, nLanNum, bap1, bap2);
	}

	public void JniUpdataData(int wParam) {
		if(DBG) Log.v(TAG,"JniUpdataData()");
		// Creates a handler if none exists, preparing a Looper on the current thread first.
		if(mHandler == null){
			Looper.prepare();
			mHandler = new Handler();
		}
		// Pending updates are dropped so only the latest parameter gets processed on the main
		// thread.
		mHandler.removeMessages(MSG_UPDATE_DATA);
		Message mss = mHandler.obtainMessage();
		mss.obj = wParam;
		mss.what = MSG_UPDATE_DATA;
		mHandler.sendMessage(mss);
		if(DBG) Log.v(TAG,"JniUpdataData() finish");
	}

	public void JniUserRefresh() {
		if(DBG) Log.v(TAG,"JniUserRefresh()");
		userRefresh();
	}

	public  void JniAlarmPoint(int nType, int nSpeed){
		if(DBG) Log.v(TAG,"JniAlarmPoint(), type: " + nType + ", limitSpeed: " + nSpeed);
	    mCallback.cbShowAlarmTip(nType, nSpeed);
	}

	public void JniTtsAlarm(String szBuf){
		if(DBG) Log.v(TAG,"JniTtsAlarm(), alarm: " + szBuf);
		JniTtsVoice(szBuf);
	}

	/**
	 * Speaks a guidance string. A "%s" placeholder is filled with the current brake distance as
	 * number plus unit, e.g. "300,m" gives "300m". If the distance is negative nothing is spoken.
	 * If the unit string does not split into exactly two parts the placeholder stays, and the
	 * check below drops the message.
	 */
	public void JniTtsVoice(String szVoice) {
		if(DBG) Log.v(TAG,"JniTtsVoice(), voice: " + szVoice);
		if(szVoice!=null&&szVoice.length()>0){
			String szNumUnit;
			if(szVoice.contains("%s")){
				double dbDestDis=GetBrakeDis();
				if(dbDestDis<0)
					return;
				String dbDisUnit;
				dbDisUnit=NumAddDistanceUnitVoice((float)dbDestDis).toString();
				String []dbParseDis=dbDisUnit.split(",");
				if(dbParseDis.length==2)
					{
					  szNumUnit=szVoice.replace("%s", dbParseDis[0]+dbParseDis[1]);
					  szVoice=szNumUnit;
					}
			}
			if(!szVoice.contains("%s")){
				if(mHandler != null){
					Message mss = mHandler.obtainMessage();
					mss.obj = szVoice;
					mss.what = MSG_TTS;
					mHandler.sendMessage(mss);
				}
			}
		}
	}

	/**
	 * Full refresh of everything clients display: dashboard values, tips, turn and lane info, then
	 * the map bitmap. It is synchronized with the other update methods, so native callbacks and
	 * the handler do not interleave.
	 */
	public synchronized void userRefresh() {
		if(DBG) Log.v(TAG,"userRefresh(), mbGpsState: " + mbGpsState);
		boolean bNaving = isNaviing();
		if(bNaving) {
			TeltelioConfig.getInstance().setNavigateStop(false);
		    // During simulation the position comes from the route, not GPS, so the current city is
		    // recomputed here.
		    mbSimulNavi =IsSimulNavi();
		    if (mbSimulNavi) {
		        long nCityID = GetCurrentCityId();
			    if(nCityID > 0){
				    String cityName = GetCityNameByCityID(nCityID);
				    TeltelioConfig.getInstance().setCurrentCityId(nCityID);
			        TeltelioConfig.getInstance().setCurrentCityName(cityName);
			    }
		    }
		    refreshExpand();
		    updateNavState();
		    updateCurrentTime();
		    refreshNaviDegress();
		    if(TeltelioConfig.getInstance().getCompassNavigateState()) {
		    	updateCompNaviRemainDis();
		    	updateCompNaviCurSpeed();
		    }
		} else {
			// Outside navigation, compass mode is cleared once the GPS status preference is on.
			if(TeltelioConfig.getInstance().getGpsStatus() && TeltelioConfig.getInstance().getCompassNavigateState()) {
				bCompNavi = false;
				TeltelioConfig.getInstance().setCompassNavigateState(bCompNavi);
				mCallback.cbUpdateCompNaviUI(bCompNavi);
			}
			TeltelioConfig.getInstance().setNavigateStop(true);
			// Without the navigation window shown, nothing further is refreshed when not
			// navigating.
			if(!mbWndNavi) {
				return;
			}
			updateNormalState();
		}
		updateBottom();
		// Track navigation shows its own angle info instead of turn, lane and tip updates.
		if(bTrackNavi || TeltelioConfig.getInstance().getTrackNavigateState()) {
			refreshTrackNaviInfo();
		} else {
	        refreshTurnInfo();
	        refreshRoadWay();
	        updateTip();
		}

		// The map buffer is created lazily if onDestroy or a failed init left it null.
		if(mMapTempBuf == null){
			mMapTempBuf = InitNaviMap(mNaviWidth, mNaviHeight, 6, mLongitude, mLatitude);
		}
		if(mMapTempBuf !=null){
		    synchronized(mMapTempBuf) {
			    mMapTempBuf = DrawMapForNaving();
			    ByteArrayParcel bap = new ByteArrayParcel(mMapTempBuf);
			    mCallback.cbRefreshNaviMap(bap);
		    }
		}
	}

	/**
	 * Chooses one tip line from the state. Not navigating: compass title, calculation result, or
	 * GPS fix status with road name. Navigating: compass or match-mode title, or the next turn
	 * tip, replaced by a GPS warning when the fix is 1 or lower.
	 */
	public synchronized void updateTip() {
		if(DBG) Log.v(TAG, "updateTip(), mbGpsState: "+ mbGpsState);
		String szTips = "";
		String szRoad = "";
		if(!IsNaving()) {
			if(TeltelioConfig.getInstance().getCompassNavigateState()) {
				String tipStr = getString(R.string.compass_navigate_title_format);
				if(mDestName != null && mDestName.length() > 0) {
					szTips = String.format(tipStr, mDestName);
				} else {
					szTips = String.format(tipStr, getString(R.string.navi_endpoint));
				}
			} else {
				// While the percentage poll is active, the tip is left to MSG_CALC_ROUTE.
				if(IsCalculating() && !mbCalOver){
					return;
				} else if(mbCalOver){
					mnCalRate = 0;
				    mbCalOver= false;
				    // A failed or rejected calculation has already shown its own window, so only
				    // the flag is cleared and the tip stays empty.
				    if(GetbCalOverNoNav()){
					    SetbCalOverNoNav(false);
				    }else{
					szTips = getApplicationContext().getString(R.string.navi_route_cal_end);
				    }
				} else if(!mbGpsState || !TeltelioConfig.getInstance().getGpsStatus()) {
					szTips = getApplicationContext().getString(R.string.navi_gpsinfo_gpsstate_close);
                } else {
		                switch (mnFixed) {
		                    case 0:
		                        szTips = getApplicationContext().getString(R.string.navi_gpsinfo_gpsstate_searching); // searching
		                        break;
			                case 1:
			                case 2:
		                        szTips = getApplicationContext().getString(R.string.navi_gpsinfo_gpsstate_weaksig); // weaksig
		                        break;
		                    case 3:
		                        szTips = getApplicationContext().getString(R.string.navi_gpsinfo_gpsstate_weak); // weak
		                        break;
		                    default:
		                    	if (IsNaving()) {
			                        szRoad = GetCurRoadName();
			                        if( TextUtils.isEmpty(szRoad))
			                        	szRoad = GetNoNavRoadName();
			                        if (TextUtils.isEmpty(szRoad))
			                            szRoad = getApplicationContext().getString(R.string.navi_space_ground);
								} else {
									if(TextUtils.isEmpty(szRoad))
							            szRoad = getApplicationContext().getString(R.string.navi_gpsinfo_gpsstate_fixed);

								}
								// szTips is still empty here, so the result is two spaces followed
								// by the road or fix text.
								szTips= szTips + "  " + szRoad;
		                        break;
		                }
		            }
			}
		} else {
			if(mbCalOver){
				mnCalRate = 0;
			    mbCalOver= false;
			}
			if(TeltelioConfig.getInstance().getCompassNavigateState()) {
				String tipStr = getString(R.string.compass_navigate_title_format);
				if(mDestName != null && mDestName.length() > 0) {
					szTips = String.format(tipStr, mDestName);
				} else {
					szTips = String.format(tipStr, getString(R.string.navi_endpoint));
				}
			} else if(TeltelioTools.GetMatchMode() == 1) {
			    String tipStr = getString(R.string.compass_navigate_title_format);
			    // In match mode 1 the title uses the destination way point's name, or the generic
			    // end-point string if that name is empty.
			    WayPointParcel wpt=JniNavigate.GetDestWpt();
			    if( TextUtils.isEmpty(wpt.getName()))
			        szTips = String.format(tipStr, getString(R.string.navi_endpoint));
		        else 
			        szTips = String.format(tipStr, wpt.getName());
			} else {
			    String strCurRoadName = GetCurRoadName();
			    String strNextRoadName = GetNextRoadName();
			    // Until both current and next road names are known, a generic "navigation start"
			    // tip is shown.
			    if(strCurRoadName==null || strNextRoadName==null || strCurRoadName.length()<=0 || strNextRoadName.length()<=0) {
			        szTips = getApplicationContext().getString(R.string.navi_maingroup_start);
			    } else {
			        szTips = GetCurPathTurnTip();
				    if(szTips != null){
				    	// Each '*' becomes '与'. Text from one character before the first "位于"
				    	// onward is cut off, e.g. a marker at index 10 keeps indexes 0..8. A
				    	// marker at index 0 or absent leaves the text whole.
				    	szTips = szTips.replace('*', '与');
				    	int nMark = szTips.indexOf("位于");
				    	if(nMark>0){
				    		szTips = szTips.substring(0,nMark-1);
				    	}
				    }
			    }
			    // A weak fix overrides the turn tip: the message says GPS is closed when the
			    // status preference is off, or weak signal otherwise.
			    if(mbGpsState && mnFixed <= 1) {
			        if(!TeltelioConfig.getInstance().getGpsStatus()){
			        	szTips = getApplicationContext().getString(R.string.navi_gpsinfo_gpsstate_close);
			        }else{
			        	szTips = getApplicationContext().getString(R.string.navi_gpsinfo_gpsstate_weaksig);
			        }
			    }
			}
		}
        mCallback.cbUpdateTip(szTips);
	}

	public synchronized void updateBottom() {
		if(DBG) Log.v(TAG, "updateBottom(), mbGpsState: "+ mbGpsState);
		String strRoadName;
		// Prefers the route's road name while navigating and falls back to the off-route name,
		// then to the generic open-ground string.
		if(IsNaving()) {
			strRoadName = GetCurRoadName();
			if (strRoadName == null || strRoadName.length() <= 0) {
				strRoadName = GetNoNavRoadName();
			}
		} else {
			strRoadName = GetNoNavRoadName();
		}
		if (TextUtils.isEmpty(strRoadName))
			strRoadName = getApplicationContext().getString(R.string.navi_space_ground);
		if(TeltelioConfig.getInstance().getCompassNavigateState()) {
			// Compass mode hides the road name with a single space, not an empty string.
			strRoadName = " ";
		}
		mCallback.cbUpdateBottom(strRoadName);
	}

	/**
	 * Updates the dashboard slot chosen by the navigation display mode: 0 remaining distance, 1
	 * remaining time, 2 arrival time, 3 driving direction, 5 speed. Mode 4, the clock, is handled
	 * by updateCurrentTime. Then the distance to the next turn is shown unless the figure mode is
	 * 5.
	 */
	public synchronized void updateNavState() {
		if(DBG) Log.v(TAG, "updateNavState()");
		String szValue = null;
		String szUnit = null;
		int nRouteMode = GetRdMode(true);
	    switch (nRouteMode) {
            case 0: {
            	double dbDestDis = GetDestDis();
            	// A negative distance returns at once, which also skips the turn-distance update
            	// at the end.
            	if (dbDestDis < 0) { return;}
		        // The native formatter returns "value,unit", split on the comma; with fewer than
		        // two parts the value and unit stay null.
		        String dbDisUnit = NumAddDistanceUnit((float)dbDestDis).toString();
		        String []dbSplitDis = dbDisUnit.split(",");
		        if(dbSplitDis.length >= 2) {
		    	    szValue = dbSplitDis[0];
		    	    szUnit = dbSplitDis[1];
		        }
                mCallback.cbShowRemainDis(szValue, szUnit);
                szValue = getApplicationContext().getString(R.string.navi_remain_dis);
                mCallback.cbUpdateState(szValue);
                break;
            }
            case 2: {
            	int destime = GetDestTime();
            	// Negative native times mean not available, and the method then returns without
            	// updating anything.
            	if(destime >= 0) {
                    szValue = TeltelioTools.getArriveTime(destime);
                    mCallback.cbShowArrivedTime(szValue, "");
                    szValue = getApplicationContext().getString(R.string.navi_arrive_time);
                    mCallback.cbUpdateState(szValue);
            	} else {
            		return;
            	}
                break;
            }
            case 1: {
                int remaintime = GetArriveTime();
                if(remaintime >= 0) {
                    szValue = TeltelioTools.getTime(remaintime);
                    mCallback.cbShowRemainTime(szValue, "");
                    szValue = getApplicationContext().getString(R.string.navi_remain_time);
                    mCallback.cbUpdateState(szValue);
			    } else {
                    return;
				}
                break;
            }
            case 3:
                refreshDriveDir();
                break;
            case 5: {
            	float ficurspeed = (float)GetSpeed();
			    String dbSpeedUnit = NumAddSpeedUnit(ficurspeed).toString();
    		    String []dbSplitSpeed = dbSpeedUnit.split(",");
                if(dbSplitSpeed.length >= 2) {
				    szValue = dbSplitSpeed[0];
				    szUnit = dbSplitSpeed[1];
                }	
                mCallback.cbShowCurrentSpeed(szValue, szUnit);
                szValue = getApplicationContext().getString(R.string.navi_current_speed);
                mCallback.cbUpdateState(szValue);
                break;
            }
            default:
                break;
	    }
	    if(GetRouteFigureMode() != 5) {
	    	double turndis = GetBrakeDis();
	    	if (turndis < 0) {
	    		return;
	    	} else {
			    String distance = null;
			    String szTmpUnit = null;
			    String brakedisunit = GetNavBrakeDisInfo((float)turndis);
			    if(DBG) Log.v(TAG, "updateNavState(), turndis: " + turndis + ", result: " + brakedisunit);
			    String []split = brakedisunit.split(",");
			    if(split.length >= 2) {
				    distance = split[0];
				    szTmpUnit = split[1];
			    }	
			    mCallback.cbShowArrivedDistance(distance, szTmpUnit);
	    	}
	    }	
	}

	/**
	 * Off-route, only the driving-direction mode has a display to update; the other modes are left
	 * unchanged here.
	 */
	public synchronized void updateNormalState() {
		if(DBG) Log.v(TAG, "updateNormalState(), mbGpsState: "+ mbGpsState);
	    int nRouteMode = GetRdMode(false);
	    switch (nRouteMode) {
            case 0:
                break;
            case 2:
                break;
            case 1:
                break;
            case 3:
                refreshDriveDir();
                break;
            case 5:
                break;
            default:
                break;
	    }
	}

	/**
	 * The clock is refreshed only when the active display mode, navigation or browsing, is 4.
	 */
	public synchronized void updateCurrentTime() {
		if(isNaviing()) {
			if(GetRdMode(true) == 4) {
				refreshCurrentTime();
			}
		} else {
			if(GetRdMode(false) == 4) {
				refreshCurrentTime();
			}
		}
	}
	
	private synchronized void updateCompNaviCurSpeed() {
		String szValue = null;
		String szUnit = null;
		float ficurspeed = (float)GetSpeed();
		String dbSpeedUnit = NumAddSpeedUnit(ficurspeed).toString();
		String []dbSplitSpeed = dbSpeedUnit.split(",");
	    if(dbSplitSpeed.length >= 2) {
		    szValue = dbSplitSpeed[0];
		    szUnit = dbSplitSpeed[1];
	    }	
	    mCallback.cbShowNaviCurrentSpeed(szValue, szUnit);
	}
	
	private void updateCompNaviRemainDis() {
		String szValue = null;
		String szUnit = null;
    	double dbDestDis = GetDestDis();
    	if (dbDestDis < 0) { return;}
        String dbDisUnit = NumAddDistanceUnit((float)dbDestDis).toString();
        String []dbSplitDis = dbDisUnit.split(",");
        if(dbSplitDis.length >= 2) {
    	    szValue = dbSplitDis[0];
    	    szUnit = dbSplitDis[1];
        }	
        mCallback.cbShowNaviRemainDis(szValue, szUnit);
	}
	
	private void refreshNaviDegress() {
		long naviDegress = GetNavigateDegress(mLongitude, mLatitude);
		mCallback.cbRefreshNaviDegress(naviDegress);
	}
	
	public synchronized void refreshTrackNaviInfo() {
		
		TrackNaviInfoParcel mTrackNaviInfo = GetTrackNaviInfo();
		if(mTrackNaviInfo != null) {
			// Angles are made relative to the device heading and wrapped into 0..360, e.g.
			// destination 30 with heading 300 gives (30-300+360)%360 = 90.
			float destAngle = (mTrackNaviInfo.getDestAngle() - bDirectionAngle + 360) % 360;
			float targetAngle = (mTrackNaviInfo.getTargetDirAngle() - bDirectionAngle + 360) % 360;
			mTrackNaviInfo.setDestAngle(destAngle);
			mTrackNaviInfo.setTargetDirAngle(targetAngle);
			mCallback.cbRefreshTrackNaviInfo(mTrackNaviInfo);
		}
	}

	private synchronized void refreshDriveDir() {
		if(DBG) Log.v(TAG, "refreshDriveDir()");
		int dbangle = GetAzimuth();
		String szValue = null;
		String szUnit = null;
	    String szAmuzithA = getApplicationContext().getString(R.string.navi_mapbrowse_amuzith);
	    String szAmuzithB = getApplicationContext().getString(R.string.navi_gpsinfo_direction);
	    // Builds a string from the character at index 3 followed by the first three characters, so
	    // one character per main direction can be indexed by nIndex/2.
	    String szAmuzithC =szAmuzithB.substring(3, 4) + szAmuzithB.substring(0, 3);
	    // one of eight 45-degree sectors: even ones are main directions, odd ones intermediate
	    int nIndex = ((dbangle + 23) % 360) / 45;
	    if(nIndex % 2 == 0) {
	    	szValue = szAmuzithC.substring(nIndex/2, nIndex/2 + 1);
	    } else {
	    	szValue = szAmuzithA.substring(nIndex - 1, nIndex - 1 + 2);
	    }
        mCallback.cbShowDriveDir(szValue, szUnit);
		szValue = getApplicationContext().getString(R.string.navi_drive_dir);
		mCallback.cbUpdateState(szValue);
	}

	private synchronized void refreshCurrentTime() {
		if(DBG) Log.v(TAG, "refreshCurrentTime()");
		String szValue = null;
		String szUnit = null;
		szValue = TeltelioTools.getCurZoneTime();
		mCallback.cbShowCurrentTime(szValue, szUnit);
		szValue = getApplicationContext().getString(R.string.navi_current_time);
		mCallback.cbUpdateState(szValue);
	}

	private synchronized void refreshTurnInfo() {
		if(DBG) Log.v(TAG, "refreshTurnInfo()");
		if(IsNaving() && !TeltelioConfig.getInstance().getCompassNavigateState()) {
		    int direction  = GetCurPathTurnDir();
		    // Turn directions outside 0..9 hide the turn icon.
		    if(direction > 9 || direction < 0) {
		    	mCallback.cbRefreshTurnInfo(false, -1);
		    	return;
		    }
		    if(direction >= 0 && direction <= 9) {
		    	// Direction 0 with angle code 6 or 7 is mapped to icon ids 10 and 11; every other
		    	// valid direction is passed on as its own id.
		    	if(direction == 0) {
					int ang = GetCurPathTurnAng();
					if (ang==6){
						mCallback.cbRefreshTurnInfo(true, 10);
					} else if (ang==7){
						mCallback.cbRefreshTurnInfo(true, 11);
				    } else{
						mCallback.cbRefreshTurnInfo(true, direction);
				    }
				} else {
					mCallback.cbRefreshTurnInfo(true, direction);
				}
		    }
		} else {
			mCallback.cbRefreshTurnInfo(false, -1);
		}
	}

	private synchronized void refreshRoadWay() {
		if(DBG) Log.v(TAG, "refreshRoadWay()");
		if(!IsNaving()) {
			mCallback.cbRefreshRoadWay(false, 0, null, null);
		} else {
		    int direction  = GetCurPathTurnDir();
		    // Without a valid turn direction the previous lane display is left as it is.
		    if(direction > 9 || direction < 0) return;
		    GetRoadWay();
		}
	}

	/**
	 * Shows the enlarged junction image when the next turn is close: within 300 m, or 600 m on
	 * highways. The distance must not be growing since the last call, the turn must not be the
	 * destination, and the direction must not be 9. Example: brake 250, previous 280, destination
	 * 1200 shows it once; the mbExpand flag prevents re-rendering until the turn point changes.
	 */
	private synchronized void refreshExpand() {
		if(DBG) Log.v(TAG, "refreshExpand()");
		boolean bBakExpand = mbExpand;
		if(IsNaving() && GetNaviLeadVMapOnoff() && GetRouteFigureMode() != 5) {
			ST_GEO_PTXY CurTurnPt = GetCurPathTurnPt();
			if (CurTurnPt == null) { mbExpand = false; mCallback.cbRefreshExpand(false, null); return;}
			if(mCurTurnPt == null) mCurTurnPt = CurTurnPt;
			// A new turn point resets the flag so its image is generated fresh.
			if(mCurTurnPt.dx != CurTurnPt.dx || mCurTurnPt.dy != CurTurnPt.dy) { mCurTurnPt = CurTurnPt; mbExpand = false;}
			int direction  = GetCurPathTurnDir();
			int ibrake = (int)GetBrakeDis();
			int idest = (int)GetDestDis();
			int ntipdis = 300;
			if(IsHighWay()) ntipdis = 600;
			if(ibrake <= ntipdis && ibrake <= sOldbrake && ibrake != idest && direction != 9) {
				if(!mbExpand) {
					mExtendMapTempBuf = GetExpandMap(mExpandWidth,mExpandHeight);
					mbExpand = false;
					if(mExtendMapTempBuf != null) {
						mbExpand = true;
						ByteArrayParcel bap = new ByteArrayParcel(mExtendMapTempBuf);
						mCallback.cbRefreshExpandMap(bap);
						mCallback.cbRefreshExpand(true, null);
					} else {
						mCallback.cbRefreshExpand(false, null);
					}
				}
			} else {

				mbExpand = false;
				mCallback.cbRefreshExpand(false, null);
			}
			// Stored on every pass of this branch so the next call can tell approach from retreat.
			sOldbrake = ibrake;
		} else {
			mbExpand = false;
			mCallback.cbRefreshExpand(false, null);
		}
	}

	private synchronized void refreshRightPanel() {
		if(DBG) Log.v(TAG, "refreshRightPanel()");
		if(IsNaving()) {
			refreshHighwayMode(true);
		}
	    mCallback.cbShowRightPanel(true);
	    // Closing sets the type to 0, and setNextRightPanel(false) then advances it to 1, so the
	    // panel always reopens on its first page.
	    closeRightPanel();
	    setNextRightPanel(false);
	}

	private synchronized int setRightPanel(int type) {
		if(DBG) Log.v(TAG, "setRightPanel()");
		mRightPanelType = type;
		// Values above 4 wrap to 1, while 0 stays 0 (closed).
		if(mRightPanelType > 4) {
			mRightPanelType = 1;
		}
		return mRightPanelType;
	}
	
	private int setNextRightPanel(boolean bJoinMin) {
		if(DBG) Log.v(TAG, "setNextRightPanel()");
		mRightPanelType++;
		if(mRightPanelType > 4) {
			mRightPanelType = 1;
		}
		// Page 4 is skipped unless bJoinMin is true, e.g. 3 advances to 4 and then wraps to 1.
		if(!bJoinMin&&4==mRightPanelType){
			mRightPanelType=1;
		}
		return mRightPanelType;
	}

	private void closeRightPanel() {
		if(DBG) Log.v(TAG, "closetRightPanel()");
		if(mRightPanelType != 0) {
		    setRightPanel(0);
		    mCallback.cbShowRightPanel(false);
		}
	}

	private void refreshHighwayMode(boolean bOnlyService) {
		if(DBG) Log.v(TAG, "refreshHighwayMode()");
		SetGetHWInfoMode(bOnlyService);
	}

	public long getNavigateDegress() {
		return mNavigateDegress;
	}

	public void JniShowTipAddWayPoint() {
		if(DBG) Log.v(TAG, "JniShowTipAddWayPoint()");
		mCallback.cbshowTipAddWayPointActivity();
	}

	public void showTipReplaceWayPoint() {
		if(DBG) Log.v(TAG, "showTipReplaceWayPoint()");
		mCallback.cbshowTipReplaceWayPointActivity();
	}

	public void showTipOk(int resType) {
		if(DBG) Log.v(TAG, "showTipOk()");
		String szTips;
		switch (resType) {
			case 0:
				szTips = getResources().getString(R.string.navi_nearstart);
				// Arriving near the start point ends compass navigation.
				if(TeltelioConfig.getInstance().getCompassNavigateState()) {
					onStopNavi();
				}
				break;
			case 1:
				szTips = getResources().getString(R.string.navi_nearvia);
				break;
			case 2:
				szTips = getResources().getString(R.string.navi_neardes);
				break;
			// Unknown result types show nothing.
			default:
				return;
		}
		mCallback.cbShowNaviWnd(4, szTips);
	}

	public void setMapView(int type) {
		SetMapView(type);
	}

	public void setNaviMapUIHandler() {
		SetNaviMapUIHandler();
	}

	public void setGpsCalRoute(boolean bValue) {
		if(DBG) Log.v(TAG, "setGpsCalRoute(), bValue: " + bValue);
		mbGpsCalRoute = bValue;
	}

	public boolean getGpsState() {
		return mbGpsState;
	}

	/**
	 * Acts only on a real change. Turning GPS off stops an active navigation only if the GPS
	 * status preference was on just before, as saved by SettingsObserver. Any change ends track
	 * navigation. The GPS listener and forwarding thread follow the new state.
	 */
	public void setGPSEnable(boolean bEnabled) {
		Log.v(TAG, "setGPSEnable(), mbGpsState: " + mbGpsState + ", " + bEnabled);
		if(mbGpsState != bEnabled) {
			mbGpsState = bEnabled;
			if(IsNaving() && mbWeakGpsState) {
				TeltelioConfig.getInstance().setNavigateStop(true);
				Tts.clearTtsText();
				if(mbTTS && Tts.JniIsPlaying() == 1){
					Tts.JniStop();
				}
				StopNavi();
				userRefresh();
				if(TeltelioConfig.getInstance().getCompassNavigateState()) {
					bCompNavi = false;
					TeltelioConfig.getInstance().setCompassNavigateState(false);
					SetLineGuideClose();
					mCallback.cbUpdateCompNaviUI(bCompNavi);
				}
			}
			if(TeltelioConfig.getInstance().getTrackNavigateState()) {
				bTrackNavi = false;
				TeltelioConfig.getInstance().setTrackNavigateState(bTrackNavi);
				TeltelioConfig.getInstance().setTrackID(-1);
				StopTrackNavi();
			}
			if (mbGpsState) {
				mGpsState.onStartGPS();
				startGps();
			} else {
				mGpsState.onStopGPS();
				stopGps();
			}
		}
	}

	/**
	 * Feeds a GPS fix to the native engine while GPS is enabled and no route is being calculated.
	 * The timestamp is normalised to milliseconds and never moves backwards. Each fix is saved to
	 * the track, and it is passed on as position only when the GPS status preference is on.
	 */
	public void setGPSData(double longitude, double latitude, float speed, double altitude, float dbAzimuth, float hdopInGGA, long time, boolean bSecTime) {
		if(mbGpsState) {
			if(!IsCalculating()) {
				// bSecTime marks time as seconds. Values still below 1e11 are treated as seconds
				// and scaled, e.g. 1,500,000,000 with bSecTime false becomes 1,500,000,000,000 ms.
				mNewTime = (bSecTime ? 1000L : 1L) * time;
				// values this small are still in seconds
				if(mNewTime < 100000000000L) {
					mNewTime *= 1000L;
				}
				// A timestamp older than the last one is replaced by the last one, so the track
				// times never decrease.
				if(mOldTime > mNewTime) {
					mNewTime = mOldTime;
				}
				mOldTime = mNewTime;
				mCalendar.setTimeInMillis(mNewTime);
				SetGPSTime(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1, mCalendar.get(Calendar.DAY_OF_MONTH), mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), mCalendar.get(Calendar.SECOND), 0);
				SaveTrackData(longitude, latitude, speed, altitude, dbAzimuth, mNewTime, false);
				if(TeltelioConfig.getInstance().getGpsStatus()) {
					SetGPSData(longitude, latitude, speed, altitude, dbAzimuth, hdopInGGA);
				}
				if(DBG) Log.v(TAG, "setGPSData(), Year: " + mCalendar.get(Calendar.YEAR) + ", Month: " + (mCalendar.get(Calendar.MONTH) + 1) + ", Day: " + mCalendar.get(Calendar.DAY_OF_MONTH) + ", Hour: " + mCalendar.get(Calendar.HOUR_OF_DAY) + ", Minute: " + mCalendar.get(Calendar.MINUTE) + ", Second: " + mCalendar.get(Calendar.SECOND));
				if(DBG) Log.v(TAG, "setGPSData(), longitude: " + longitude + ", latitude: " + latitude + ", speed: " + speed + ", altitude: " + altitude + ", dbAzimuth: " + dbAzimuth + ", hdopInGGA: " + hdopInGGA);
			}
			boolean bNaving = IsNaving();
			if(bNaving || mbGpsState) {
				UserBrowRefresh();
			}
		}
	}

	/**
	 * Overload taking broken-down time fields. Unlike the other one, it does not check mbGpsState
	 * before updating native time and track data.
	 */
	public void setGPSData(double longitude, double latitude, float speed, double altitude, float dbAzimuth, float hdopInGGA, int year, int month, int day, int hour, int minute, int second, int milliseconds) {
		if(!IsCalculating()) {
			// The deprecated Date constructor reads the fields in the device's local zone, and
			// milliseconds are not included in the saved track time.
			Date date = new Date(year - 1900, month - 1, day, hour, minute, second);
			SetGPSTime(year, month, day, hour, minute, second, milliseconds);
			SaveTrackData(longitude, latitude, speed, altitude, dbAzimuth, date.getTime(), false);
			if(TeltelioConfig.getInstance().getGpsStatus()) {
				SetGPSData(longitude, latitude, speed, altitude, dbAzimuth, hdopInGGA);
			}
			if(DBG) Log.v(TAG, "setGPSData(), Year: " + year + ", Month: " + month + ", Day: " + day + ", Hour: " + hour + ", Minute: " + minute + ", Second: " + second);
			if(DBG) Log.v(TAG, "setGPSData(), longitude: " + longitude + ", latitude: " + latitude + ", speed: " + speed + ", altitude: " + altitude + ", dbAzimuth: " + dbAzimuth + ", hdopInGGA: " + hdopInGGA);
		}
		boolean bNaving = IsNaving();
		if(bNaving || mbGpsState) {
			UserBrowRefresh();
		}
	}

	public int getGpsFixed() {
		return mnFixed;
	}

	public void setGpsFixed(int value) {
		if(DBG) Log.v(TAG, "JniRouteCalStart(), " + mbGpsState + ", " + mnFixed + ", value: " + value);
		mnFixed = value;
		// A route deferred until GPS fixes (mbGpsCalRoute) is calculated once the fix exceeds 1,
		// and the flag is cleared first so it runs only once.
		if(mbGpsState && mbGpsCalRoute && mnFixed > 1) {
			mbGpsCalRoute = false;
			CalculateRoute();
		}
	}

	public void setCurrentScale(int scale) {
		SetScale(scale);
	}

	public int getMaxZoomScale() {
		return GetScaleCount();
	}

	public int onMapZoomIn(int scale) {
		if(DBG) Log.v(TAG, "onMapZoomIn()");
		// Zooms around the screen centre, e.g. (540, 960) on 1080x1920, then redraws and returns
		// the new scale level.
		ZoomIn(mNaviWidth/2, mNaviHeight/2, scale);
		int nLevel = GetCurSLevel();
		synchronized(this) {
			mMapTempBuf = DrawNaviMap();
			ByteArrayParcel bap = new ByteArrayParcel(mMapTempBuf);
			mCallback.cbRefreshNaviMap(bap);
			return nLevel;
		}
	}

	public int onMapZoomOut(int scale) {
		if(DBG) Log.v(TAG, "onMapZoomOut()");
		ZoomOut(mNaviWidth/2, mNaviHeight/2, scale);
		int nLevel = GetCurSLevel();
		synchronized(this) {
			mMapTempBuf = DrawNaviMap();
			ByteArrayParcel bap = new ByteArrayParcel(mMapTempBuf);
			mCallback.cbRefreshNaviMap(bap);
			return nLevel;
		}
	}

	public void onStopNavi() {
		if(DBG) Log.v(TAG, "onStopNavi()");
		// While a route is being calculated the stop request is ignored entirely.
		if(!IsCalculating()) {
			if(isNaviing()) {
				Tts.clearTtsText();
				if(mbTTS && Tts.JniIsPlaying() == 1){
					Tts.JniStop();
				}
				StopNavi();
			}
			TeltelioConfig.getInstance().setNavigateStop(true);
			if(TeltelioConfig.getInstance().getCompassNavigateState()) {
				bCompNavi = false;
				TeltelioConfig.getInstance().setCompassNavigateState(bCompNavi);
				SetLineGuideClose();
				mCallback.cbUpdateCompNaviUI(bCompNavi);
			}
			if(TeltelioConfig.getInstance().getTrackNavigateState()) {
				bTrackNavi = false;
				TeltelioConfig.getInstance().setTrackNavigateState(bTrackNavi);
				TeltelioConfig.getInstance().setTrackID(-1);
				StopTrackNavi();
			}
		}
	}

	/**
	 * Stores the chosen display mode for the current context, navigation or browsing. Mode 4 shows
	 * the clock; any other mode refreshes the matching state view.
	 */
	void setUpdateState(int type) {
		if(DBG) Log.v(TAG, "setUpdateState(), type: " + type);
		if(isNaviing()) {
			SetRdMode(true, type);
			if(GetRdMode(true) == 4) {
				refreshCurrentTime();
			} else {
				updateNavState();
			}
		} else {
			SetRdMode(false, type);
			if(GetRdMode(false) == 4) {
				refreshCurrentTime();
			} else {
				updateNormalState();
			}
		}
	}

	public void setWayPointState(int type) {
		if(DBG) Log.v(TAG, "setWayPointState(), type: " + type + ", " + mDestName);
		SetNaviHandler();
		CalculateRouteEx(type, mDestName);
		// After recalculating with way points, destination fields are read back from the native
		// side, so getDestPos and later recalculations use the engine's destination.
		POIParcel poi = JniNavigate.GetDestInfo();
		if(poi != null) {
			mLongitude = poi.getCX();
			mLatitude = poi.getCY();
			mDestName = poi.getName();
		}
	}

	public void resetDestInfo() {
		ResetDestInfo();
	}

	public boolean isNaviing() {
		boolean bIsNaving = IsNaving();
		if(DBG) Log.v(TAG, "isNaviing(), isNaving: " + bIsNaving);
		return bIsNaving;
	}

	public boolean isCalculating() {
		if(DBG) Log.v(TAG, "isCalculating()");
		return IsCalculating();
	}

	public boolean isDayMode() {
		if(DBG) Log.v(TAG, "isDayMode()");
		return mbDayMode;
	}

	public String getCurrentPos() {
		if(DBG) Log.v(TAG, "getCurrentPos()");
		return GetCurPos();
	}

	public String getDestPos() {
		if(DBG) Log.v(TAG, "getDestPos()");
		// Returns "longitude,latitude" in the raw integer units, e.g. "123,456".
		return (mLongitude + "," + mLatitude).trim();
	}

	public WayPointParcel GetDestWpt() {
		if(DBG) Log.v(TAG, "GetDestWpt()");
		return JniNavigate.GetDestWpt();
	}

	public int getNaviWidth() {
		return mNaviWidth;
	}

	public int getNaviHeight() {
		return mNaviHeight;
	}

	public void setNaviExpand(int width, int height) {
		// The expanded image is regenerated only when the size actually changes.
		if(mExpandWidth != width || mExpandHeight != height) {
			mExpandWidth = width;
			mExpandHeight = height;
			mExtendMapTempBuf = GetExpandMap(mExpandWidth, mExpandHeight);
		}
	}

	/**
	 * Called when the location-providers setting changes. Before the status preference is cleared,
	 * its previous value goes into mbWeakGpsState, then the GPS enable state and track recording
	 * are applied.
	 */
	private final class SettingsObserver implements Observer {
		@Override
		public void update(Observable o, Object arg) {
			if(DBG) Log.v(TAG, "SettingsObserver(), update");
			boolean bGpsEnable = TeltelioTools.getGPSEnabled(getApplicationContext());
			if(DBG) Log.v(TAG, "SettingsObserver(), bGpsEnable: " + bGpsEnable);
			if (!bGpsEnable) {
				mbWeakGpsState = TeltelioConfig.getInstance().getGpsStatus();
				TeltelioConfig.getInstance().setGpsStatus(false);
			} else {
				TeltelioConfig.getInstance().setGpsStatus(true);
			}
			setGPSEnable(bGpsEnable);
			SetTrackRecord(bGpsEnable);
			
		}
	}

	/**
	 * Native engine entry points from the libraries loaded in the static block. Map images come
	 * back as byte arrays, and several text results use a "value,unit" comma format that callers
	 * split.
	 */
	public native boolean SetAutoDayNight(int year, int month, int day, int hour, int min, int timezone);

	public native void SetDisplayDnMode(int nDnMode);

	public native void InitMainGroup(boolean IsDebug, boolean bHD, boolean bLoadMap);

	public native byte[] InitNaviMap(int w,int h,int zl,long cx,long cy);

	public native void SetNaviHandler();
	
	public native void SetPointName(String firstname,String middlename,String lastname,String destname);
	
	public native long GetCurrentCityId();
	
	public native String GetCityNameByCityID(long cityID);
	
	public native void RouteCalculateRoute(int routesID,int routeItemID,boolean bUseGps);

	public native void FreeExpandMap();

	public native int GetCurSLevel();

	public native byte[] DrawNaviMap();

	public native int GetCalculateTimeSpot();

	public native void SetScale(int scalevalue);

	public native void SetCalRouteProc();

	public native void SetViewDir();

	public native void SetMapView(int value);

	public native void SetNaviMapUIRefreshProc();

	public native void SetNaviMapUIHandler();

	public native int CalculateRoute();

	public native int CalculateRouteEx(int RpType, String passwpt_text);

	public native void ContinueCalcRoute();

	public native void SetDestPos(long mCX, long mCY,String destName);

	public native String GetCurPos();

	public native double GetDestDis();

	public native int GetArriveTime();

	public native String GetHighwayModeInfo();

	public native String NumAddDistanceUnit(float dbDis);

	public native String NumAddDistanceUnitVoice(float dbDis);

	public native int GetDestTime();

	public native int GetAzimuth();

	public native double GetSpeed();

	public native String NumAddSpeedUnit(float dbSpeed);

	public native void SetRdMode(boolean Nav, int nRdMode);

	public native int GetRdMode(boolean Nav);

	public native void UserBrowRefresh();

	public native void StartRealNav();

	public native void StartSimul(boolean isForce, boolean bCircleSimuNav);

	public native boolean GetbCalOverNoNav();

	public native void SetbCalOverNoNav(boolean value);

	public native void SetbNavForBrow(boolean value);

	public native void SetbNavForNavi(boolean value);

	public native void SetbCircleSimuNav(boolean value);

	public native void SetCurrentRoute(long routeID);

	public native void SetCurrentRouteNULL();

	public native void ShowRouteView();

	public native int GetRouteFigureMode();

	public native double CalAllTurnList(boolean isLine);

	public native void SetGPSEnable(boolean bEnabled);

	public native boolean SetGPSData(double dbLongitude,double dbLatitude,float fSpeed,double dbHeight,float dbAngle,float Hdoc);
	
	public native boolean SetGPSTimes(long lTimes);
	
	public native boolean SetGPSTime(int nYear,int nMonth,int nDay,int nHour,int nMinute,int nSecond,int bmSecond);

	public native void SetLineGuideClose();

	public native void SetLineGuidePara();

	public native ST_GEO_PTXY GetCurPathTurnPt();

	public native String GetCurPathTurnTip();

	public native String GetCurPathTurnText();

	public native int GetCurPathTurnDir();
	
	public native int GetCurPathTurnAng();

	public native String GetCurRoadName();

	public native String GetNextRoadName();
	
	public native String GetNoNavRoadName();

	public native int GetRoadType();

	public native void GetRoadWay();

	public native byte[] GetExpandMap(int w,int h);

	public native boolean ZoomIn(float x, float y, int nZoomSLev);

	public native boolean ZoomOut(float x, float y, int nZoomSLev); 

	public native boolean IsCalculating();

	public native boolean IsNaving();

	public native boolean IsSimulNavi();

	public native boolean IsHighWay();

	public native double GetBrakeDis();
	
	public native void ResetDestInfo();
	
	public native long GetNavigateDegress(long mCX, long mCY);

	public native void SetRouteFigureMode(int nMode);

	public native void SetReDrawAll();
	
	public native void UpdataData(int wParam);

	public native void StopNavi();
	
	public native void UninitNaviMap();

	public native byte[] DrawMapForNaving();

	public native void SetCalculating(boolean bCalculating);

	public native boolean GetNaviLeadVMapOnoff();

	public native void SetNaviLeadVMapOnoff(boolean bNaviLeadVMapOnoff);
	
	public native String GetNavBrakeDisInfo(float dbDis);
	
	public native void SetGetHWInfoMode(boolean bOnlyService);
	
	public native void StopDrawMap();
	
	public native int GetRutType();
	
	public native int GetScaleCount();

	public native int GetDisPreNode();

	public native boolean IsCompass();
	
	public native float CalcDist(float dbLongPosi1,float dbLatiPosi1, float dbLongPosi2,float dbLatiPosi2);

	public native TrackNaviInfoParcel GetTrackNaviInfo();
	
	public native boolean BeginTrackNavi(boolean showData, int showID);
	
	public native void StopTrackNavi();
	
	public native void SaveTrackData(double longPosi,double LatiPosi, float Speed, double Alt, float Angle, long time, boolean bDataFlag);
	
	public native void SetTrackRecord(boolean isSave);
}
