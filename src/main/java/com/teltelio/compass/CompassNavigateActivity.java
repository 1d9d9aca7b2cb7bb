/*
 * Drives a compass screen that can start, show and stop a straight-line "compass navigation" run
 * by the bound NavigateMapService. The orientation sensor turns the inner dial, a touch drag turns
 * the outer ring, and while navigation is active a pointer shows the service's bearing added to
 * the dial angle. To start a run, the user picks a destination POI, or enters a distance that is
 * projected from the current position along the azimuth captured when the button was tapped;
 * either point is then handed to NavigateMapActivity. Service callbacks store the remaining
 * distance and speed in fields and post messages to a Handler, which writes them into the
 * TextViews. The service is bound in onCreate, the callback is registered once it connects, and
 * the sensor listener is registered in onResume and unregistered in onPause.
 */
package com.teltelio.compass;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.INavigateMapService;
import com.teltelio.android.map.INavigateMapServiceCallback;
import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.NavigateMapService;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.ByteArrayParcel;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.parcel.TrackNaviInfoParcel;
import com.teltelio.android.parcel.WayPointParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class name: CompassNavigateActivity
 * Description: 指南针导航
 * 
 * 1.此类用于指南针导航，会话过程托管给全局服务NavigateMapService，
 * 启动NavigateMapService类开启方向导航，指南针的位置、指向的变化
 * 为获取传感器的位置信息，根据方向角(Azimuth)值来确定指南针的位置和指向。
 * 简易导航，只需要获取设备当前的经纬度信息，根据在地图中指定的点的经
 * 纬度信息，计算出直线距离即可。再沿某一方向前进，直到满足该距离为止
 */
public class CompassNavigateActivity extends Activity implements View.OnClickListener, View.OnTouchListener, TeltelioDefs {

	/* 调试开关 */
    private static final boolean DBG = false;
    private static final String TAG = "CompassNavigateActivity";
    
	/* 用于控件的查找 */
    private Button btnDestinationNavigate;		// 目的地导航
    private Button btnOrientationNavigate;		// 方向导航
    private Button btnStopCompassNavigate;		// 停止指南针导航
    private TextView tvCurrentSpeed;			// 当前速度
    private TextView tvRemainDis;				// 剩余距离
    private TextView tvRemainDisUnit;			// 剩余距离单位
    private ImageView ivFinish;
    private LinearLayout llShowSpeed;
	/* 计算指南针导航控件位置与角度 */
    public RotateAnimation mRotateAnimation;
    public ImageView ivCompassOuter;
    public ImageView ivCompassInner;
    public ImageView ivCompassPointer;
	public float xCenterCoord;
	public float yCenterCoord;
	public float fInnerStartAngle = 0;
	public float fOuterStartAngle = 0;
	public float fOuterEndAngle = 0;
	public float fPointerStartAngel = 0;	
	/**
	 * Single-precision approximation of pi, used only by GetLatLon; convertAngle uses Math.PI
	 * instead.
	 */
	private static final float PI = 3.1415926f;
	public MotionEvent eTmp;
	
	/*取得周围手势*/
	public GestureDetector mGestureDetector;
	
	/* 传感器位置&方向 */
    public SensorManager mSensorManager;
    public Sensor mSensor;
    
    /* 单位 0 为米, 1 为英尺 */
	private int iUnitType; 
	/* 距离范围 */
	private static final int MAX_DISTANCE 		= 2000000;		//单位为米（最远距离为2000公里）
	private static final int MIN_DISTANCE 		= 30;			//单位为米（最近距离为30米）
	/**
	 * The feet limits are the metre limits divided by 0.3048: 2000000 / 0.3048 = 6561679.8,
	 * written as 6561680, and (int)(30 / 0.3048) truncates 98.43 to 98.
	 */
	private static final int MAX_DISTANCE_FT 	= 6561680;		//单位为英尺（最远距离为6561680英尺）
	private static final int MIN_DISTANCE_FT 	= (int)(MIN_DISTANCE / 0.3048);		//单位为英尺（最近距离为98英尺）
	
	/* 启动程序对话框请求码 */
	private static final int REQ_CODE_DEST	= 1;		//指南针导航==目的地
	private static final int REQ_CODE_ORIENT 	= 2;		//方向导航
	private static final int REQ_CODE_DEST_SELECT	= 3;		//目的地选中实现
	private static final int REQ_CODE_ORIENT_SELECT = 4;		//方向导航选中实现
	private static final int REQ_CODE_TRACK_COMP		= 5;		//停止轨迹导航
	
	/* 处理程序的请求码 */
	private static final int MSG_UPDATE_REMAIN_DISTANCE	= 1;
	private static final int MSG_UPDATE_CURRENT_SPEED	= 2;
	
	/* 服务返回的剩余距离与当前速度 */
	private String mRemainDisInfo = null;
	private String mRemainUnit = null;
	private String mCurSpeedInfo = null;
	private String mCurSpeedUnit = null;
	
	/**
	 * Pointer offset derived from the service bearing, both when the service connects and in
	 * refreshNaviDegress. A bearing d in 0..90 gives 90 - d, and any other d gives 450 - d: for
	 * example, 30 gives 60, 180 gives 270 and 350 gives 100. Over 0..360 this equals (90 - d) mod
	 * 360. Being static, the value outlives a single instance of the screen.
	 */
	public static long mNavigateDegress = 0;			 //导航偏移			
	public static double mNavigateOrient = 0;
	/**
	 * Distance in metres once onActivityResult has validated the input; feet input is converted
	 * before it reaches getPOI.
	 */
	public double mNavigateDistance = 0;
	/**
	 * Latest sensor azimuth in degrees; onClick copies it into mNavigateOrient, so the direction
	 * that is used is the one the device faced at the moment of the tap.
	 */
	public double mNavigateOrientTmp = 0;
	
	/* 服务POI */
	public POIParcel mPoi;
	
	/* 是否处于指南针导航中 */
    public boolean isComNavi = false;
    
    /**
     * Prompt for the distance dialog, chosen in init from the unit; for any unit other than 0 or 1
     * it stays empty.
     */
    private String title = "";  //输入名称
    /* JNI NativeAPI */
    static {
    	// The native libraries must be loaded before GetUnit is called from init; doing it in a
    	// static block guarantees this happens when the class loads.
    	System.loadLibrary("minisun");
        System.loadLibrary("Navi");
        System.loadLibrary("sde");
    }

	/**
     * 创建界面并初始化
     * @param savedInstanceState: 保存的实例状态
	 */
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before init looks up views by id.
		super.onCreate(savedInstanceState);
		/* 设置层 */
		setContentView(R.layout.compass_navigate_activity);
		TeltelioHwnd.addActivity(this);
		TeltelioConfig.initPreferences(this);	
		/* 初始化 */
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		/* 返回按钮 */
		ivFinish	= (ImageView)findViewById(R.id.ivFinish);
		ivFinish.setOnClickListener(this);
		
		/* 目的地导航 */
		btnDestinationNavigate = (Button)findViewById(R.id.btnDestinationNavigate);
		btnDestinationNavigate.setOnClickListener(this);
		/* 方向导航 */
		btnOrientationNavigate = (Button)findViewById(R.id.btnOrientationNavigate);
		btnOrientationNavigate.setOnClickListener(this);		
		/* 停止指南针导航 */
		btnStopCompassNavigate = (Button)findViewById(R.id.btnStopCompassNavigate);
		btnStopCompassNavigate.setOnClickListener(this);
		llShowSpeed = (LinearLayout)findViewById(R.id.llShowSpeed);
		/* 用于显示的 TextView */
		tvCurrentSpeed = (TextView)findViewById(R.id.tvCurrentSpeed);	
		tvRemainDis = (TextView)findViewById(R.id.tvRemainDis);
		tvRemainDisUnit = (TextView)findViewById(R.id.tvRemainDisUnit);
		/* 更新指向标指针 */
		ivCompassOuter = (ImageView)findViewById(R.id.ivCompassOuter);
		ivCompassOuter.setOnTouchListener(this);			
		/* 返回指南针指向 */
		ivCompassInner = (ImageView)findViewById(R.id.ivCompassInner);	
		ivCompassPointer = (ImageView)findViewById(R.id.ivCompassPointer);
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
	    /* 方向传感器 */
	    mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	    // Receives only the events that onTouch forwards from the outer ring.
	    mGestureDetector = new GestureDetector(new MySimpleOnGestureListener());
	    /* 获取 preferences */
	    isComNavi = TeltelioConfig.getInstance().getCompassNavigateState();
	    /* 获取单位 */
	    iUnitType = GetUnit();
	    switch (iUnitType) {
		case 0:
			title = getString(R.string.input_distance);
			break;
		case 1:
			title = getString(R.string.comp_nav_input_distance_ft);
			break;
		default:
			break;
	    }
	    /* 初始化控件 */
	    initControl();
	    
	    /* 绑定服务 */
    	Intent serviceIntent = new Intent(this, NavigateMapService.class);
        // Flag 0 omits BIND_AUTO_CREATE, so the connection completes only while the service is
        // running; until then mCompassBinder is null and both getPOI overloads return null.
        bindService(serviceIntent, mServiceConnection, 0);
	}
	
	/**
	 * Method name: onClick(View v)
	 * Description: 响应点击事件
	 * @param v
	 * Variable:
	 */
	@Override
	public void onClick(View v) {
		// While track navigation is active, either start button only asks to stop it. The
		// REQ_CODE_TRACK_COMP result merely stops the service, so the user must tap again to start
		// compass navigation.
		Intent intent = new Intent();
		if ((R.id.btnDestinationNavigate == v.getId()||
			R.id.btnOrientationNavigate == v.getId()) && TeltelioConfig.getInstance().getTrackNavigateState()) {
			intent.setClass(CompassNavigateActivity.this, ClearRecordActivity.class);
			intent.putExtra("title_name", getString(R.string.track_navi_stop_track_navi));
			intent.putExtra("title_singleline", false);
			intent.putExtra("title_ellipsize", false);
			startActivityForResult(intent, REQ_CODE_TRACK_COMP);
			return;
		}
		switch(v.getId()) {
			/* 目的地导航 */
			case R.id.btnDestinationNavigate:
				/* 正在导航中 */
				if(!TeltelioConfig.getInstance().getNavigateStop()) {
					intent.setClass(CompassNavigateActivity.this, ClearRecordActivity.class);
					intent.putExtra("title_name", getString(R.string.compass_navigate_select_dest_string));
					intent.putExtra("title_singleline", false);
					intent.putExtra("title_ellipsize", false);
					startActivityForResult(intent, REQ_CODE_DEST_SELECT);
					return;
				}
				intent.setClass(CompassNavigateActivity.this, CompassDestinationActivity.class);
				startActivityForResult(intent, REQ_CODE_DEST);		/* 启动程序 */
				break;
			/* 方向导航 */
			case R.id.btnOrientationNavigate:
				// The azimuth is captured before any dialog opens, so turning the device while
				// typing the distance does not change the direction.
				mNavigateOrient = mNavigateOrientTmp;
				/* 正在导航中 */
				if(!TeltelioConfig.getInstance().getNavigateStop()) {
					intent.setClass(CompassNavigateActivity.this, ClearRecordActivity.class);
					intent.putExtra("title_name", getString(R.string.compass_navigate_select_orient_string));
					intent.putExtra("title_singleline", false);
					intent.putExtra("title_ellipsize", false);
					startActivityForResult(intent, REQ_CODE_ORIENT_SELECT);
					return;
				}
				// InputNameActivity returns the typed text under the same "compass_navigate" key,
				// which REQ_CODE_ORIENT reads.
				intent.setClass(CompassNavigateActivity.this, InputNameActivity.class);
				intent.putExtra("compass_navigate", true);
				intent.putExtra("title_name", title);
				startActivityForResult(intent, REQ_CODE_ORIENT);		/* 启动程序 */
				break;
			/* 停止指南针导航 */
			case R.id.btnStopCompassNavigate:
				/* 停止指南针导航 */
				Intent intentStop = new Intent(this, NavigateMapService.class);
				intentStop.setAction("com.teltelio.android.map.naviservice.action");
				/* 添加命令行参数 */
				intentStop.putExtra("command", "stop");
				startService(intentStop);
				isComNavi = false;
				mNavigateDegress = 0;
				rotateCompass(0,R.id.ivCompassPointer);
				break;
			/* 返回按钮类 */
			case R.id.ivFinish:
				finish();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Method name: onResume()
	 * Description: 恢复
	 * Variable:
	 */
	protected void onResume() {
		super.onResume();
		/* 注册传感器 */
		mSensorManager.registerListener(mSensroEventListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		/* 获取导航状态,并根据导航状态，设置指南针方向和控件显示 */
		isComNavi = TeltelioConfig.getInstance().getCompassNavigateState();
		if(isComNavi)
			rotateCompass(mNavigateDegress, R.id.ivCompassPointer);
		else
			rotateCompass(0, R.id.ivCompassPointer);
		initControl();
		// Before the first connection the binder is null; onServiceConnected then makes the same
		// userRefresh call itself.
		if(mCompassBinder != null)
			try {
				mCompassBinder.userRefresh();
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(mSensroEventListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The callback is removed from the service before unbinding, so the service stops calling
		// into this instance.
		if (null != mServiceCallback && mCompassBinder != null) {
			try {
				mCompassBinder.unregisterCallback(mServiceCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		mSensorManager.unregisterListener(mSensroEventListener);
		unbindService(mServiceConnection);
		mServiceCallback = null;
		mServiceConnection = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Always consuming the touch keeps the ACTION_DOWN, so the gesture detector receives the
		// rest of the drag.
		boolean bReturn = true;
		switch(v.getId()) {
			case R.id.ivCompassOuter:
				/* 计算中心坐标 */
				calculateCenterCoord(v);
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					eTmp = null;
				mGestureDetector.onTouchEvent(event);
				break;
			default:
				break;
		}
		return bReturn;
	}
	
	/**
	 * 计算中心坐标
	 * @param v: 传入视图变量
	 */
	private void calculateCenterCoord(View v) {
		// Integer division before the float assignment: a width of 301 gives 150.0.
		xCenterCoord = (v.getRight() - v.getLeft()) / (2);
		yCenterCoord = (v.getBottom() - v.getTop()) / (2);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQ_CODE_ORIENT:
				/* 方向导航 */
				if (data != null && RESULT_OK == resultCode) {
                    /* 接收返回的输入行 */
                    String str = data.getStringExtra("compass_navigate");
                    boolean bCompNaviSelect = data.getBooleanExtra("compass_navigate_select", false);
                    if (str != null) {
                    	// 过滤全部的空白字符
                        String strTrim = str.replaceAll("\\s+",  "");
                        String err_tilte = null;
                        // isNumber accepts forms such as "12", "-5" and "12." but rejects ".5" and
                        // "1e3". A negative value passes here and then fails the minimum check. On
                        // error a tip dialog is shown and no navigation starts.
                        if(strTrim == null || !isNumber(strTrim)) {
                        	Intent intent = new Intent(CompassNavigateActivity.this, DlgOperationTip.class);
                			intent.putExtra(DlgOperationTip.MESSAGE, 
                							  getString(R.string.comp_nav_number_error));
                			intent.putExtra(DlgOperationTip.BTNTYPE, 1);
                			startActivity(intent);
                			break;
                        }
                        else {
                        	mNavigateDistance = Double.parseDouble(strTrim);
                        	/* 检查距离是否正确并计算方向点 */
                        	switch (iUnitType) {
                    		/* 单位为米 */
                        	case 0:
        						// Both bounds are exclusive: 30 m and 2000000 m are rejected, and
        						// 31 m is accepted.
        						if(mNavigateDistance <= MIN_DISTANCE) {
        							err_tilte =  getString(R.string.comp_nav_min_distance);
        						} else if(mNavigateDistance >= MAX_DISTANCE) {
        							err_tilte =  getString(R.string.comp_nav_max_distance);
        						}
        						break;
        					/* 单位为英尺 */
        					case 1:
        						// Feet must lie strictly between 98 and 6561680; valid values are
        						// converted to metres.
        						if(mNavigateDistance <= MIN_DISTANCE_FT) {
        							err_tilte =  getString(R.string.comp_nav_min_distance_ft);
        						} else if(mNavigateDistance >= MAX_DISTANCE_FT) {
        							err_tilte =  getString(R.string.comp_nav_max_distance_ft);
        						} else {
        							mNavigateDistance = mNavigateDistance * 0.3048;
            						// Locale.US forces a '.' decimal separator so that parseDouble
            						// can read the formatted text back. For example, 100 ft
            						// becomes 30.48, then "30.4800", then 30.48 m.
            						DecimalFormat df = new DecimalFormat("#.0000", new DecimalFormatSymbols(Locale.US));
            						mNavigateDistance = Double.parseDouble(df.format(mNavigateDistance));
        						}
        						break;
        					// Any other unit value skips the range check, and the distance is used
        					// as entered.
        					default:
        						break;
        					}
                        }
                        /* 距离是否正确*/
                        if(!TextUtils.isEmpty(err_tilte)) {
                        	Intent intent = new Intent(CompassNavigateActivity.this, DlgOperationTip.class);
                			intent.putExtra(DlgOperationTip.MESSAGE, err_tilte);
                			intent.putExtra(DlgOperationTip.BTNTYPE, 1);
                			startActivity(intent);
                			break;
                        }
                    }
                    /* 计算导航点 */
                    POIParcel poiParcel = getPOI(mNavigateDistance, mNavigateOrient);
                    if(poiParcel != null) {
                    	Intent intent = new Intent(CompassNavigateActivity.this, NavigateMapActivity.class);
            			intent.putExtra("Parcelable", poiParcel);
            			intent.putExtra("compass_navigate", true);
            			// Passes on the "select" flag that came back from the input dialog, which
            			// was set when an earlier run was replaced.
            			intent.putExtra("compass_navigate_select", bCompNaviSelect);
            			startActivity(intent);
                    }
                }
				break;
			
			// Checks data and the parcel before resultCode. A destination with a zero coordinate
			// shows a toast and stops there; mPoi keeps the parcel even when it is rejected.
			case REQ_CODE_DEST:
				/* 指南针目的地导航 */
				if(data != null) {
					mPoi = data.getParcelableExtra("Parcelable");
					if(mPoi != null) {
						if(mPoi.getCX() == 0 || mPoi.getCY() == 0) {
							Toast.makeText(CompassNavigateActivity.this,
									  getString(R.string.comp_nav_poi_error),
									  Toast.LENGTH_LONG).show();
							break;
						}
					}else {
						break;
					}
				} else {
					break;
				}
				//查询界面传回数据进行对象属性与视图属性设置
				switch (resultCode) {
					case RESULT_OK:
						boolean bSelected = data.getBooleanExtra("compass_navigate_select", false);
						Intent intent = new Intent(CompassNavigateActivity.this, NavigateMapActivity.class);
						intent.putExtra("Parcelable", mPoi);
						intent.putExtra("compass_navigate_select",bSelected);
						intent.putExtra("compass_navigate", true);
						startActivity(intent);
						break;
					default:
						break;
				}
	            break;
			/* 导航中选择目的地 */	
			case REQ_CODE_DEST_SELECT:
				switch(resultCode) {
				case RESULT_OK:
					// Navigates again to the destination of the run that is already active, taken
					// from the service.
					POIParcel poi = getPOI();
					if(poi != null) {
						Intent intent = new Intent(CompassNavigateActivity.this, NavigateMapActivity.class);
						intent.putExtra("compass_navigate", true);
						intent.putExtra("compass_navigate_select", true);
						intent.putExtra("Parcelable", poi);
						startActivity(intent);
					}
					break;
				// Cancelling the confirmation opens the chooser marked as a replacement; its
				// result comes back as REQ_CODE_DEST.
				case RESULT_CANCELED:
					Intent intent = new Intent();
					intent.setClass(CompassNavigateActivity.this, CompassDestinationActivity.class);
					intent.putExtra("compass_navigate_select", true);
					startActivityForResult(intent, REQ_CODE_DEST);		/* 启动程序 */
					break;
				}
				break;
			
			case REQ_CODE_ORIENT_SELECT:
				switch(resultCode) {
					// Confirming stops the current run before asking for a new distance; any other
					// result does nothing.
					case RESULT_OK:
						Intent intentService = new Intent(this, NavigateMapService.class);
						intentService.setAction("com.teltelio.android.map.naviservice.action");
						/* 停止导航服务 */
						intentService.putExtra("command", "stop");
						startService(intentService);
						Intent intent2 = new Intent();
						intent2.setClass(CompassNavigateActivity.this, InputNameActivity.class);
						intent2.putExtra("compass_navigate", true);
						intent2.putExtra("compass_navigate_select", true);
						intent2.putExtra("title_name", title);
						startActivityForResult(intent2, REQ_CODE_ORIENT);		/* 启动程序 */
						break;
				}
				break;
			// Only stops the service; the user has to press a start button again.
			case REQ_CODE_TRACK_COMP:
				/* 停止轨迹导航 */
				switch(resultCode) {
					case RESULT_OK: {
						Intent intent = new Intent(this, NavigateMapService.class);
						intent.setAction("com.teltelio.android.map.naviservice.action");
						intent.putExtra("command", "stop");
						startService(intent);
						};
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 获取目标POI点
	 * @return POIParcel
	 */
	private POIParcel getPOI() {
		// Reads the active destination waypoint from the service. Null is returned when the
		// service is not bound, has no waypoint, or throws RemoteException.
		POIParcel poiParcel = null;
		if(mCompassBinder != null) {
			try {
				WayPointParcel wpp = mCompassBinder.getDestWpt();
				if(wpp == null)
					poiParcel = null;
				else {
					poiParcel = new POIParcel();
					// Coordinates are scaled by 100000 and truncated, matching the fixed-point
					// units that GetLatLon produces: 116.39123 becomes 11639123.
					poiParcel.setCX((long)((wpp.getCX() * 100000)));
					poiParcel.setCY((long)((wpp.getCY() * 100000)));
					poiParcel.setName(wpp.getName());
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return poiParcel;
	}
	/**
	 * 计算并获取指定距离和指定方向的POI点
	 * @return POIParcel
	 */
	private POIParcel getPOI(double distance, double angle) {
		POIParcel poiParcel = null;
		if(mCompassBinder != null) {
			try {
				/* 经纬度原点 */
				ST_GEO_PTXY origin = new ST_GEO_PTXY();
				// The position is expected as "x,y" in the same 1/100000-degree units; text that
				// is empty or has fewer than two parts gives null.
				String pt = mCompassBinder.getCurrentPos();
				if (pt == null || pt.equals("")) {
					return null;
				}
				String[] array = pt.split(",");
				if (array.length < 2) {
					return null;
				}
				origin.dx = Long.parseLong(array[0]);
				origin.dy = Long.parseLong(array[1]);
				/* 计算经纬度 */
				ST_GEO_PTXY dest = GetLatLon(origin, distance, angle);
				if(dest != null) {
					poiParcel = new POIParcel();
					poiParcel.setCX((long)dest.dx);
					poiParcel.setCY((long)dest.dy);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return poiParcel;
	}
	
	/**
	 * 初始化控件 - 指南针导航控件
	 */
	private void initControl() {
    	// Active: the start buttons are hidden, and the speed panel and stop button are shown.
    	// Inactive: the reverse, and the shared offset and the pointer are reset to 0.
    	if(isComNavi) {
    		btnDestinationNavigate.setVisibility(View.GONE);
    		btnOrientationNavigate.setVisibility(View.GONE);
    		llShowSpeed.setVisibility(View.VISIBLE);
    		btnStopCompassNavigate.setVisibility(View.VISIBLE);
    	}
    	else {
    		btnDestinationNavigate.setVisibility(View.VISIBLE);
    		btnOrientationNavigate.setVisibility(View.VISIBLE);
    		btnStopCompassNavigate.setVisibility(View.GONE);
    		llShowSpeed.setVisibility(View.GONE);
    		mNavigateDegress = 0;
			rotateCompass(0, R.id.ivCompassPointer);
    	}
	}
	
	/**
	 * Method name: rotateCompass(float fRotateAngle, int imageId)
	 * Description: 旋转指南针指向
	 * @param fRotateAngle: 旋转角度
	 * @param imageId: 旋转图片id
	 * Variable:
	 */
	public void rotateCompass(float fRotateAngle, int imageId) {
		// The outer ring takes a relative step, while the inner dial and the pointer take absolute
		// angles. Each branch runs a zero-length animation with fillAfter so the view stays at the
		// end angle, then stores that angle as the next start. For example, with the outer ring at
		// 30 and a drag of +5, it animates 30→35 and the start becomes 35.
		switch(imageId) {
			case R.id.ivCompassOuter:	
				/* 结束角度（本次开始角度+本次滑过的角度） */
				fOuterEndAngle += fRotateAngle;
				/**
				 p1：本次转过的开始角度
				 p2：本次结束角度
				 pivotXType：相对于控件的类型
				 pivotXValue：0.5
				 pivotYType：相对于控件的类型	
				 pivotYValue：0.5
				 */
				mRotateAnimation = new RotateAnimation(fOuterStartAngle, fOuterEndAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				mRotateAnimation.setDuration(0);//设置动画持续时间
				mRotateAnimation.setFillAfter(true);
				ivCompassOuter.startAnimation(mRotateAnimation);
				/*赋值旋转角度*/
				fOuterStartAngle = fOuterEndAngle;
				break;
			case R.id.ivCompassInner:
				/* 将动画开始角度转为方向角 */
				mRotateAnimation = new RotateAnimation(fInnerStartAngle, fRotateAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				mRotateAnimation.setDuration(0);//设置动画持续时间
				mRotateAnimation.setFillAfter(true);
				ivCompassInner.startAnimation(mRotateAnimation);
				fInnerStartAngle = fRotateAngle;
				/* 导航中同步旋转指针 */
				if(isComNavi) {
					// The pointer is the offset added to the dial angle: an offset of 60 with the
					// dial at -90 gives -30. The pointer branch does not recurse, so this goes
					// only one level deep.
					rotateCompass(mNavigateDegress + fRotateAngle, R.id.ivCompassPointer);
				}
				break;
			case R.id.ivCompassPointer:
				mRotateAnimation = new RotateAnimation(fPointerStartAngel, fRotateAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				mRotateAnimation.setDuration(0);
				mRotateAnimation.setFillAfter(true);
				ivCompassPointer.startAnimation(mRotateAnimation);
				fPointerStartAngel = fRotateAngle; 
				break;
			default:
				break;
		}
	}
	
	/**
	 * Class name: MySimpleOnGestureListener()
	 * Description: 响应滑动处理内部类
	 * Variable:
	 */
	private class MySimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Each call rotates only by the motion since the previous scroll event, so the ring
		 * follows the finger without building up error. The angle from convertAngle has no sign,
		 * and isClockwise supplies it.
		 */
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			float fAngle = 0;
			fAngle = convertAngle(eTmp == null ? e1 : eTmp, e2);
			if(!isClockwise(eTmp != null ? eTmp : e1,e2)) {
				fAngle = -fAngle;
			}
			rotateCompass(fAngle, R.id.ivCompassOuter);
			// A copy is kept because the framework may recycle e2 after the callback returns.
			eTmp = MotionEvent.obtain(e2);
			return true;
		}

		/**
		 * Returning true without acting means a fling adds no momentum to the ring.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return true;
		}
		
		/**
		 * Method name: isClockwise(MotionEvent e1, MotionEvent e2) 
		 * Description: 判断顺时针，还是逆时针
		 * @param e1：按下坐标Down
		 * @param e2：移动坐标Move
		 * @return Variable:
		 */
		private boolean isClockwise(MotionEvent e1, MotionEvent e2) {
			// Cross product of the radius vector (e1 minus centre) and the motion (e2 minus e1);
			// because screen y points down, a positive value means clockwise. Example: centre
			// (100,100), e1 (200,100), e2 (200,110) gives 100*10 - 0*0 = 1000 > 0, which is
			// clockwise. A purely radial move gives 0 and is treated as counter-clockwise, but its
			// angle is also 0.
			if((e1.getX() - xCenterCoord) * (e2.getY() - e1.getY()) - 
			   (e1.getY() - yCenterCoord) * (e2.getX() - e1.getX()) > 0) {
				return true;
			}
			return false;
		}
		
		/**
		 * Method name: convertAngle(MotionEvent e1, MotionEvent e2)
		 * Description: 得到旋转角度
		 * @param e1：按下坐标Down
		 * @param e2：移动坐标Move
		 * @return Variable:
		 */
		private float convertAngle(MotionEvent e1, MotionEvent e2) {
			// Law of cosines in the triangle centre–e1–e2: cos A = (b² + c² - a²) / 2bc. Example:
			// centre (0,0), e1 (100,0), e2 (0,100) give b = c = 100 and a² = 20000, so cos A = 0
			// and A = 90°.
			double dRotateAngle;
			/* 求一条边的长度 */
			double dSideE1E2 = Math.sqrt((e1.getX() - e2.getX()) * (e1.getX() - e2.getX()) + (e1.getY() - e2.getY()) * (e1.getY() - e2.getY()));
			/* 点(Center, e2)的距离 */
			double dSideCE2 = Math.sqrt((xCenterCoord - e2.getX()) * (xCenterCoord - e2.getX()) + (yCenterCoord - e2.getY()) * (yCenterCoord - e2.getY()));
			/* 点(Center, e1)的距离 */
			double dSideCE1 = Math.sqrt((e1.getX() - xCenterCoord) * (e1.getX() - xCenterCoord) + (e1.getY() - yCenterCoord) * (e1.getY() - yCenterCoord));
			double dCosA = (dSideCE2 * dSideCE2 + dSideCE1 * dSideCE1 - dSideE1E2 * dSideE1E2) / (2 * dSideCE2 * dSideCE1);
			// Rounding can push the cosine slightly past ±1, where Math.acos would return NaN;
			// clamping keeps it in range.
			dCosA = Math.max(-1.0, Math.min(1.0, dCosA));
			/* 弧 A */
			double dArcA = Math.acos(dCosA);
			double dAngleA = dArcA * 180 / Math.PI; 
			dRotateAngle = (float)(Float.parseFloat(String.valueOf(dAngleA)));
			return (float)dRotateAngle;
		}
	}

	/**
	 * 传感器变更实现
	 */
	private SensorEventListener mSensroEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			/* 内部指南针 */
			if(fInnerStartAngle != event.values[0]) {
				rotateCompass(-event.values[0], R.id.ivCompassInner);
			}
			// Stored on every event, whether or not the dial turned, so the orientation button
			// always sees the latest azimuth.
			mNavigateOrientTmp = event.values[0];
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
    };
    
    // 服务
    public INavigateMapService mCompassBinder;
    // 绑定服务
    private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            // 服务
            mCompassBinder = (INavigateMapService) service;
            // The callback is registered before the bearing is read, so that later
            // refreshNaviDegress and updateCompNaviUI calls reach this screen.
            try {
            	// 注册回调
            	mCompassBinder.registerCallback(mServiceCallback);
            	long naviDegress = mCompassBinder.getNavigateDegress(0, 0);
            	if(naviDegress >= 0 && naviDegress <= 90)
            		mNavigateDegress = 90 - naviDegress;
            	else mNavigateDegress = 450 - naviDegress;
            	// 刷新控件
            	mCompassBinder.userRefresh();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    	
    };
    
    // 回调
    private INavigateMapServiceCallback mServiceCallback = new INavigateMapServiceCallback.Stub() {
        
    	/* 更新右上方参数时主要显示的剩余距离信息 */
    	@Override
    	public void showNaviRemainDis(String value, String tmUnit)
    			throws RemoteException {
    		// Stores the values and posts a message; the TextViews are written only later, in
    		// mHandler.
    		updateRemainDisInfo(value, tmUnit);
    	}
        
    	/* 更新右上方导航信息时主要显示的当前速度信息 */
    	@Override
    	public void showNaviCurrentSpeed(String value, String tmUnit)
    			throws RemoteException {
    		if (mHandler != null)
    			updateCurrSpeedInfo(value, tmUnit);
    	}

        // Updates the offset only while compass navigation is on. The pointer moves on the next
        // sensor event, when the inner-dial rotation re-applies it.
        public void refreshNaviDegress(long naviDegress) throws RemoteException {
        	if(TeltelioConfig.getInstance().getCompassNavigateState())
        		if(naviDegress >= 0 && naviDegress <= 90)
        			mNavigateDegress = 90 - naviDegress;
        		else mNavigateDegress = 450 - naviDegress;
		};
		
		// The callbacks below have empty bodies, so this screen ignores those service updates.
		@Override
		public void adjustTopControl(boolean bNaving) throws RemoteException {
		}

		@Override
		public void adjustBottomControl(boolean bNaving) throws RemoteException {
		}

		@Override
		public void adjustOtherControl() throws RemoteException {
		}
		
		@Override
		public void adjustMapView() throws RemoteException {
		}

		@Override
		public void updateTip(String value) throws RemoteException {
		}

		@Override
		public void updateBottom(String value) throws RemoteException {
		}

		@Override
		public void updateState(String value) throws RemoteException {
		}

		@Override
		public void showRemainDis(String value, String tmUnit) throws RemoteException {
		}

		@Override
		public void showRemainTime(String value, String tmUnit) throws RemoteException {
		}

		@Override
		public void showArrivedTime(String value, String tmUnit) throws RemoteException {
		}

		@Override
		public void showDriveDir(String value, String tmUnit) throws RemoteException {
		}

		@Override
		public void showCurrentTime(String value, String tmUnit) throws RemoteException {
		}

		@Override
		public void showArrivedDistance(String value, String tmUnit) throws RemoteException {
		}

		@Override
		public void showCurrentSpeed(String value, String tmUnit) throws RemoteException {
		}

		@Override
		public void showAlarmTip(int alarmType, int limitSpeed) throws RemoteException {
		}

		@Override
		public void showLimitSpeed(boolean bShow, int speedltd, int color) throws RemoteException {
		}

		@Override
		public void refreshExpand(boolean bShow, String title) throws RemoteException {
		}

		@Override
		public void refreshRoadWay(boolean bHaveWayInfo, int nLanNum, ByteArrayParcel laneDir,
							ByteArrayParcel outLaneDir) throws RemoteException {
		}

		@Override
		public void refreshTurnInfo(boolean bShow, int direction) throws RemoteException {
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

		@Override
		public void refreshNaviMap(ByteArrayParcel object) throws RemoteException {
		}

		@Override
		public void refreshExpandMap(ByteArrayParcel object) throws RemoteException {
		}

		@Override
		public void showNaviWnd(int showType, String message) throws RemoteException {
		}

		@Override
		public void showTipAddWayPointActivity() throws RemoteException {
		}
		
		@Override
		public void refreshTrackNaviInfo(TrackNaviInfoParcel mTrackNaviInfo)
				throws RemoteException {
		}
	
		@Override
		public void showTipReplaceWayPointActivity() throws RemoteException {
		}

		@Override
		public void updateCompNaviUI(boolean bCompNavi) throws RemoteException {
			// Keeps the buttons and pointer in step with the state the service reports, for
			// example after a stop.
			isComNavi = bCompNavi;
			initControl();
		}
		
    };
    
    // POI定义
	class ST_GEO_PTXY {
		/**
		 * dx holds longitude and dy holds latitude, both in 1/100000-degree units as GetLatLon
		 * treats them.
		 */
		long dx;
		long dy;
	};
    
	/**
	 * 计算目标点的经纬度
	 * @param origin：当前所在位置
	 * @param distance：目标点距起始点的距离
	 * @param angle：与正北方向的角度
	 * @return ST_GEO_PTXY 目标点的经纬度
	 */
	ST_GEO_PTXY GetLatLon(ST_GEO_PTXY origin, double distance, double angle)
	{
		// Flat-earth step: the distance is split into east and north metres, with the angle
		// measured clockwise from north. The radius Ec is interpolated linearly by latitude from
		// the semi-major axis at 0° to the semi-minor axis at 90°, and Ed = Ec·cos(lat) is the
		// radius of the parallel.
		ST_GEO_PTXY result = new CompassNavigateActivity.ST_GEO_PTXY();
		
		double Rc = 6378137.0;			// 长半轴
		double Rj = 6356725.0;			// 短半轴	
		
		double dx, dy, dbRadLon, dbRadLat, Ec, Ed;
		dx = 1 * (distance * Math.sin(1 * PI * angle / 180));
		dy = 1 * (distance * Math.cos(1 * PI * angle / 180));
		
		dbRadLon = origin.dx / 100000.0f * PI / 180.0f;
		dbRadLat = origin.dy / 100000.0f * PI / 180.0f; 
		
		Ec = Rj + (Rc - Rj) * (90.0f - origin.dy / 100000.0f) / 90.0;
		Ed = Ec * Math.cos(dbRadLat);
		
		// Adds the offsets in radians and converts back to 1/100000 degrees, truncating. Example:
		// 1000 m at angle 90 from latitude 0 gives dx = 1000 and Ed = 6378137, so 1.568e-4 rad =
		// 0.00898°, about 898 units added to longitude.
		result.dx = (long)((dx / Ed + dbRadLon) * 180.0f / PI * 100000.0f);
		result.dy = (long)((dy / Ec + dbRadLat) * 180.0f / PI * 100000.0f);
	
		return result;	
	}
	
	/**
	 * 获取单位类型
	 * @return : 0--米；1--英尺
	 */
	public native int GetUnit();
    
	/**
	 * 更新剩余距离内容
	 * @param value
	 * @param tmUnit
	 */
	private void updateRemainDisInfo(String value, String tmUnit){
		// The values are stored before the message is sent, so the handler never reads values
		// older than the current message.
		if (mHandler != null){
			mRemainDisInfo = value;
			mRemainUnit = tmUnit;
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_UPDATE_REMAIN_DISTANCE;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 更新当前速度内容
	 * @param value
	 * @param tmUnit
	 */
	private void updateCurrSpeedInfo(String value, String tmUnit){
		if (mHandler != null){
			mCurSpeedInfo = value;
			mCurSpeedUnit = tmUnit;
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_UPDATE_CURRENT_SPEED;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Method name: isNumber(String args)
	 * Description: 判断是否为数字
	 * @param args
	 * @return
	 * Variable:boolean
	 */
	public boolean isNumber(String args){
		// The whole string must match. "-" and "." alone fail, because at least one digit is
		// required before any point.
		Pattern pattern = Pattern.compile("-?\\d+\\.?\\d*");
		Matcher matcher = pattern.matcher(args);	
		return matcher.matches();
	}
	
	/**
	 * 事件处理
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Created with no Looper argument, the handler runs on the thread that built the
			// activity, so the TextViews are updated there.
			switch (msg.what) {
				case MSG_UPDATE_REMAIN_DISTANCE:
					if (mRemainDisInfo != null)
						tvRemainDis.setText(mRemainDisInfo);
					if (mRemainUnit != null)
						tvRemainDisUnit.setText(mRemainUnit);
					break;
				case MSG_UPDATE_CURRENT_SPEED:
					if (mCurSpeedInfo != null)
						tvCurrentSpeed.setText(mCurSpeedInfo);
					// A unit such as "km/h" is split into "km" and "h" for the two labels. A unit
					// without a slash falls back to the km and hour string resources; an empty
					// unit leaves both labels unchanged.
					if (!TextUtils.isEmpty(mCurSpeedUnit)) {
						String[] arrKMH = mCurSpeedUnit.split("/");
						if (arrKMH.length >= 2) {
							((TextView)findViewById(R.id.tvCurrentSpeedKM)).setText(arrKMH[0]);
							((TextView)findViewById(R.id.tvCurrentSpeedH)).setText(arrKMH[1]);
						}
						else 
						{
							((TextView)findViewById(R.id.tvCurrentSpeedKM)).setText(getString(R.string.km));
							((TextView)findViewById(R.id.tvCurrentSpeedH)).setText(getString(R.string.hour));
						}
					}
					break;
				default:
					break;
			}
		}
	};
    
}
