/*
 * Shows an electronic compass with three rotating images. The inner dial follows the orientation
 * sensor, the outer ring turns under the user's finger, and the pointer shows the navigation
 * heading from NavigateMapService. That heading is kept in the static mNavigateDegress, set when
 * the service connects and on each refreshNaviDegress callback, and applied to the pointer on
 * resume and on every dial rotation. The sensor listener lives from onResume to onPause, the
 * service binding and callback from init to onDestroy. All rotation goes through rotateCompass,
 * which records each image's last angle so its next animation starts there.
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
import android.os.IBinder;
import android.os.RemoteException;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltelio.android.map.INavigateMapService;
import com.teltelio.android.map.INavigateMapServiceCallback;
import com.teltelio.android.map.NavigateMapService;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.ByteArrayParcel;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.parcel.TrackNaviInfoParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * 电子指南针
 */
public class ElectronicCompassActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener, TeltelioDefs {

	private static final String TAG = "ElectronicCompassActivity";
	private static final boolean DBG = false;

	public GestureDetector mGestureDetector;

	private ImageView ivFinish;
	public ImageView ivCompassInner;
	public ImageView ivCompassOuter;
	public ImageView ivCompassPointer;
	public SensorManager mSensorManager;
	public Sensor mSensor;
	public RotateAnimation mRotateAnimation;

	/**
	 * Copy of the last scroll event, used as the start point of the next scroll step; cleared on
	 * each new touch-down.
	 */
	public MotionEvent eTmp;
	/**
	 * Last angle applied to each image, used as the start of its next RotateAnimation.
	 */
	public float fInnerStartAngle = 0;
	public float fOuterStartAngle = 0;
	/**
	 * Running total of all drag steps, so the outer ring keeps its whole turn across gestures.
	 */
	public float fOuterEndAngle = 0;
	public float fPointerStartAngel = 0;
	public POIParcel mPoi;
	/**
	 * Centre of the outer ring in its own view coordinates, refreshed on every touch before
	 * gesture handling.
	 */
	public float xCenterCoord;
	public float yCenterCoord;
	public double mNavigateDistance = 0;
	public double mNavigateOrientTmp = 0;
	public static double mNavigateOrient = 0;
	/**
	 * Static, so the converted heading survives from one instance of this activity to the next.
	 */
	public static long mNavigateDegress = 0;

	public INavigateMapService mCompassBinder;
	private TextView tvHeaderTitle;

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCompassBinder = (INavigateMapService) service;
			try {
				// The callback is registered before the first heading is read, so later changes
				// arrive through refreshNaviDegress.
				mCompassBinder.registerCallback(mServiceCallback);

				final long degree = mCompassBinder.getNavigateDegress(0, 0);

				// Converts the service's degree value into the pointer angle: 0 to 90 becomes 90
				// minus the value, anything else 450 minus it. For example 30 gives 60, 180 gives
				// 270 and 360 gives 90.
				if (degree >= 0 && degree <= 90) {
					mNavigateDegress = 90 - degree;
				} else {
					mNavigateDegress = 450 - degree;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	private INavigateMapServiceCallback mServiceCallback = new INavigateMapServiceCallback.Stub() {

		@Override
		public void showTipAddWayPointActivity() throws RemoteException {
		}

		@Override
		public void showTipReplaceWayPointActivity() throws RemoteException {
		}

		@Override
		public void updateTip(final String value) throws RemoteException {
		}

		@Override
		public void updateBottom(final String value) throws RemoteException {
		}

		@Override
		public void updateState(String value) throws RemoteException {
		}

		@Override
		public void showRemainDis(final String value, String unit)
				throws RemoteException {
		}

		@Override
		public void showRemainTime(final String value, String unit)
				throws RemoteException {
		}

		@Override
		public void showArrivedTime(final String value, String noteMessage)
				throws RemoteException {
		}

		@Override
		public void showDriveDir(final String value, final String tmUnit)
				throws RemoteException {
		}

		@Override
		public void showCurrentTime(String value, String noteMessage)
				throws RemoteException {
		}

		@Override
		public void showArrivedDistance(String value, String noteMessage)
				throws RemoteException {
		}

		@Override
		public void showCurrentSpeed(String value, String noteMessage)
				throws RemoteException {
		}

		@Override
		public void refreshNaviDegress(long degress) throws RemoteException {
			// Updates are taken only while compass navigation is on or navigation has not stopped;
			// otherwise the stored value is kept. The conversion matches onServiceConnected, e.g.
			// 100 gives 350. The pointer is not redrawn here; the new value shows on the next dial
			// rotation or resume.
			if (TeltelioConfig.getInstance().getCompassNavigateState()
					|| !TeltelioConfig.getInstance().getNavigateStop()) {
				if (degress >= 0 && degress <= 90) {
					mNavigateDegress = 90 - degress;
				} else {
					mNavigateDegress = 450 - degress;
				}
			}

		}

		@Override
		public void adjustOtherControl() throws RemoteException {
		}

		@Override
		public void adjustTopControl(boolean isStopNavigate)
				throws RemoteException {
		}

		@Override
		public void adjustBottomControl(boolean isStopNavigate)
				throws RemoteException {

		}

		@Override
		public void refreshRoadWay(boolean isHaveWayInfo, int lanNum,
				ByteArrayParcel lanDir, ByteArrayParcel secLanDir)
				throws RemoteException {

		}

		@Override
		public void refreshExpand(boolean isGo, String roadName)
				throws RemoteException {

		}

		@Override
		public void refreshTurnInfo(boolean isExistTurnPoint,
				int turnPointDirection) throws RemoteException {

		}

		@Override
		public void refreshRightPanel() throws RemoteException {
		}

		@Override
		public void refreshNaviMap(ByteArrayParcel overview)
				throws RemoteException {

		}

		@Override
		public void refreshExpandMap(ByteArrayParcel expand)
				throws RemoteException {

		}

		@Override
		public void showNaviWnd(int nPageType, String noteMessage)
				throws RemoteException {

		}

		@Override
		public void adjustMapView() throws RemoteException {

		}

		@Override
		public void refreshHighwayMode() throws RemoteException {

		}

		@Override
		public void showLimitSpeed(boolean isSpeedAlarm, int speedltd,
				int limitSpeed) throws RemoteException {

		}

		@Override
		public void showAlarmTip(int alarmType, int limitSpeed)
				throws RemoteException {

		}

		@Override
		public void showRightPanel(boolean isStopNavigate)
				throws RemoteException {

		}

		@Override
		public void closetRightPanel() throws RemoteException {

		}

		@Override
		public void updateCompNaviUI(boolean bCompNavi) throws RemoteException {

		}

		@Override
		public void showNaviCurrentSpeed(String speed, String noteMessage)
				throws RemoteException {

		}

		@Override
		public void showNaviRemainDis(String disTance, String noteMessage)
				throws RemoteException {

		}

		@Override
		public void refreshTrackNaviInfo(TrackNaviInfoParcel mTrackNaviInfo)
				throws RemoteException {

		}
	};

	private SensorEventListener mSensroEventListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// The orientation sensor gives the azimuth in degrees in values[0]; the dial is turned
			// to its negative so it counter-rotates against the device, e.g. an azimuth of 30
			// turns it to -30.
			if (fInnerStartAngle != event.values[0]) {
				rotateCompass(-event.values[0], R.id.ivCompassInner);
			}
			mNavigateOrientTmp = event.values[0];
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.electronic_compass_activity);
		TeltelioHwnd.addActivity(this);
		TeltelioConfig.initPreferences(this);
		init();
	}

	private void init() {
		tvHeaderTitle = (TextView) findViewById(R.id.tvHeaderTitle);
		tvHeaderTitle.setText(getString(R.string.electronic_compass));
		ivFinish = (ImageView) findViewById(R.id.ivFinish);
		ivFinish.setOnClickListener(this);
		ivCompassOuter = (ImageView) findViewById(R.id.ivCompassOuter);
		ivCompassOuter.setOnTouchListener(this);
		ivCompassInner = (ImageView) findViewById(R.id.ivCompassInner);
		ivCompassPointer = (ImageView) findViewById(R.id.ivCompassPointer);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		mGestureDetector = new GestureDetector(new MySimpleOnGestureListener());
		Intent intent = new Intent(this, NavigateMapService.class);
		// With flags 0 binding does not create the service, so onServiceConnected runs only once
		// NavigateMapService is running.
		bindService(intent, mServiceConnection, 0);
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
	protected void onResume() {
		super.onResume();
		// 注册
		mSensorManager.registerListener(mSensroEventListener, mSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		// With compass navigation off and navigation stopped the pointer is reset to 0. Otherwise
		// it gets the stored heading without the dial offset, until the next sensor event adds it
		// through rotateCompass.
		if (!TeltelioConfig.getInstance().getCompassNavigateState()&& TeltelioConfig.getInstance().getNavigateStop()) {
			rotateCompass(0, R.id.ivCompassPointer);
		} else {
			rotateCompass(mNavigateDegress, R.id.ivCompassPointer);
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
		// The callback is unregistered only if the service connected; unbinding happens
		// regardless, and the fields are cleared afterwards.
		if (mServiceCallback != null && mCompassBinder != null) {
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
		// Always returns true so the view keeps receiving the whole touch stream, which the
		// gesture detector needs to report scrolls.
		boolean bReturn = true;
		switch (v.getId()) {
		case R.id.ivCompassOuter:
			// 计算图片中心坐标
			calculateCenterCoord(v);
			mGestureDetector.onTouchEvent(event);
			break;
		}
		return bReturn;
	}

	/**
	 * 计算图片中心坐标
	 * 
	 * @param view
	 */
	private void calculateCenterCoord(View view) {
		// This is integer division, so the half pixel is dropped. For example, a width of 205
		// gives 102.
		this.xCenterCoord = view.getWidth() / 2;
		this.yCenterCoord = view.getHeight() / 2;
	}

	/**
	 * 旋转指南针
	 * 
	 * @param fRotateAngle
	 */
	public void rotateCompass(float fRotateAngle, int imageId) {
		switch (imageId) {
		case R.id.ivCompassOuter:
			// The outer ring takes a step, added to the running total, and animates from the
			// previous total to the new one; e.g. a total of 10 and a step of 5 animate from 10 to
			// 15.
			this.fOuterEndAngle += fRotateAngle;
			mRotateAnimation = new RotateAnimation(fOuterStartAngle,
					fOuterEndAngle, Animation.RELATIVE_TO_SELF, 0.5F,
					Animation.RELATIVE_TO_SELF, 0.5F);
			// A zero duration with fillAfter applies the rotation at once and keeps it, so each
			// image behaves as if set straight to the end angle.
			mRotateAnimation.setDuration(0);
			// 设置动画结束后保留效果，不然会复原
			mRotateAnimation.setFillAfter(true);
			this.ivCompassOuter.startAnimation(mRotateAnimation);
			this.fOuterStartAngle = fOuterEndAngle;
			break;

		case R.id.ivCompassInner:
			// The inner dial and the pointer take an absolute target angle instead of a step,
			// animating from their stored last angle to it.
			mRotateAnimation = new RotateAnimation(fInnerStartAngle,
					fRotateAngle, Animation.RELATIVE_TO_SELF, 0.5F,
					Animation.RELATIVE_TO_SELF, 0.5F);
			mRotateAnimation.setDuration(0);
			// 设置动画结束后保留效果，不然会复原
			mRotateAnimation.setFillAfter(true);
			this.ivCompassInner.startAnimation(mRotateAnimation);
			this.fInnerStartAngle = fRotateAngle;
			// While navigation is active the pointer is placed relative to the dial, heading plus
			// dial angle: a heading of 60 with the dial at -20 puts the pointer at 40.
			if (TeltelioConfig.getInstance().getCompassNavigateState()
					|| !TeltelioConfig.getInstance().getNavigateStop()) {
				rotateCompass(mNavigateDegress + fRotateAngle,
						R.id.ivCompassPointer);
			}
			break;
		case R.id.ivCompassPointer:
			mRotateAnimation = new RotateAnimation(fPointerStartAngel,
					fRotateAngle, Animation.RELATIVE_TO_SELF, 0.5F,
					Animation.RELATIVE_TO_SELF, 0.5F);
			mRotateAnimation.setDuration(0);
			// 设置动画结束后保留效果，不然会复原
			mRotateAnimation.setFillAfter(true);
			this.ivCompassPointer.startAnimation(mRotateAnimation);
			fPointerStartAngel = fRotateAngle;
			ivCompassPointer.invalidate();
			break;
		}
	}

	/**
	 * Turns drag steps on the outer ring into signed angle steps around its centre.
	 */
	private class MySimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// 获取滑动角度大小
			float fAngle = convertAngle(eTmp == null ? e1 : eTmp, e2);
			// 判断是否顺时针转动
			if (!isClockwise(eTmp != null ? eTmp : e1, e2)) {
				fAngle = -fAngle;
			}
			rotateCompass(fAngle, R.id.ivCompassOuter);
			if (eTmp != null) {
				eTmp.recycle();
			}
			// A copy is kept because the framework may reuse e2 after this call; the previous copy
			// is recycled first to return it to the pool.
			eTmp = MotionEvent.obtain(e2);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Flings are consumed without any rotation, so the ring stops when the finger lifts.
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Clearing the stored event makes the next scroll start from this new down event
			// rather than from the last drag.
			if (eTmp != null) {
				eTmp.recycle();
				eTmp = null;
			}
			return super.onDown(e);
		}
	
		/**
		 * Sign of the 2D cross product of the radius vector (start minus centre) and the movement
		 * (end minus start). With y pointing down on screen, positive means clockwise: centre
		 * (100,100), start (200,100), end (200,110) gives 100*10 - 0*0 = 1000, so true.
		 */
		private boolean isClockwise(MotionEvent e1, MotionEvent e2) {
			return ((e1.getX() - xCenterCoord) * (e2.getY() - e1.getY()) - (e1.getY() - yCenterCoord)
					* (e2.getX() - e1.getX()) > 0);
		}

		/**
		 * Finds the angle at the centre of the triangle formed by centre, start and end points,
		 * using the law of cosines. For centre (100,100), start (200,100) and end (100,200), a is
		 * about 141.42 and b and c are 100. cosA is then (10000+10000-20000)/20000 = 0, giving 90
		 * degrees. The result is unsigned; onScroll supplies the sign.
		 */
		private float convertAngle(MotionEvent e1, MotionEvent e2) {
			// a:是手指滑动的距离，b:是手指滑动点2距离圆心的长度， c:是手指滑动点1距离圆心的长度
			double a, b, c;
			// cosA是利用余弦定理 ，先求cos(A)的值，再求得A的弧度值，最后计算出 角度值，就是下面 arcA*180。。。。
			double cosA, arcA, angleA;
			a = Math.sqrt((e1.getX() - e2.getX()) * (e1.getX() - e2.getX())
					+ (e1.getY() - e2.getY()) * (e1.getY() - e2.getY()));
			b = Math.sqrt((xCenterCoord - e2.getX())
					* (xCenterCoord - e2.getX()) + (yCenterCoord - e2.getY())
					* (yCenterCoord - e2.getY()));
			c = Math.sqrt((e1.getX() - xCenterCoord)
					* (e1.getX() - xCenterCoord) + (e1.getY() - yCenterCoord)
					* (e1.getY() - yCenterCoord));
			cosA = (b * b + c * c - a * a) / (2 * b * c);
			// Rounding can push cosA slightly past 1 or -1, where acos returns NaN; clamping keeps
			// the angle within 0 to 180 degrees.
			cosA = Math.max(-1, Math.min(1, cosA));
			arcA = Math.acos(cosA);
			angleA = (arcA * 180) / Math.PI;
			// Converts the double to a float through its string form.
			return Float.parseFloat(String.valueOf(angleA));
		}
	}
}
