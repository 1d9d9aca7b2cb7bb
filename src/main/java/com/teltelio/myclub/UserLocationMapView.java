/*
 * Shows a pannable, zoomable map of club members whose frames are rendered by native code, and
 * opens a per-user action panel when a member point is picked. init() feeds member positions to
 * the native side, sizes the shared bitmap to the display, and fetches the first frame into
 * mpTempBuf. Touch, zoom and refresh paths each replace mpTempBuf with a new frame from native
 * code and then invalidate, and onDraw copies that buffer into the bitmap. JniShowContextView and
 * JniUserRefresh are entry points called from native code. init() must run before touches take
 * effect and before onDraw has anything to show.
 */
package com.teltelio.myclub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.teltelio.android.map.MapBitmap;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.parcel.WayPointParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.provider.MyClubDBGroupUserManager;
import com.teltelio.myclub.provider.MyClubDBUserManager;
import com.teltelio.myclub.tools.MyClubUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class UserLocationMapView extends View implements TeltelioDefs, MyClubUtils.Defs {
	public static final boolean DBG = true;
	public static final String  TAG = "UserLocationView";
	
	private static final int MSG_UPDATE_UI = 1;
	private static final int MOVE_SIZE  = 10;
	
	private UserLocationMapActivity mActivity = null;
	private UserParcel 		mUserParcel = null;
	/**
	 * Starts at 6 and is re-read from GetCurScale() after init and after every zoom call.
	 */
	private int 			mZoomScale = 6;
	private boolean 		mFirstMap = true;
	/**
	 * Raw pixel bytes of the last native frame; it stays null until init, so onDraw draws nothing
	 * before then.
	 */
	private byte[] 			mpTempBuf = null;
	private boolean 		m_bSelect = false;
	private boolean 		mbTouched = false;
	private boolean	 		mbScroll = false;
	private boolean			mbMove = false;
	/**
	 * Drag threshold in pixels that a move must exceed on either axis before it counts as a pan.
	 */
	private int				mMoveSize = 10;
	private GestureDetector mGD;
    private Point 			mDownPt = new Point();
    private Point 			mMovePt = new Point();
    /**
     * Running pan offset: each accepted move subtracts the finger delta measured from the last
     * anchor.
     */
    private Point 			mPoint = new Point();

	public UserLocationMapView(Context context) {
		super(context);
	}
	
	public UserLocationMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setActivity(UserLocationMapActivity activity) {
		if (DBG) Log.v(TAG, "setActivity()");
		mActivity = activity;
	}
	
	public void setTouched(boolean bTouch) {
		mbTouched = bTouch;
	}
	
	public void setDefSelUserId() {
		mUserParcel = null;
	}
	
	public void setUserInfo(UserParcel parcel) {
		mUserParcel = parcel;
	}
		
	public void setNaviMapUIHandler() {
		SetNaviMapUIHandler();
	}
	
	public int getZoomScale() {
		return mZoomScale;
	}
	
	/**
	 * Returns -1 when no user is selected.
	 */
	public long getSelUserId() {
		return (mUserParcel == null)? -1 : mUserParcel.getUser_id();
	}
	
	public UserParcel getUserInfo() {
		return mUserParcel;
	}

	protected void onDraw(android.graphics.Canvas canvas) {
		if (mpTempBuf == null) return;

		// The buffer must hold at least a full bitmap's worth of bytes, or copyPixelsFromBuffer
		// throws.
		Bitmap bitmap = MapBitmap.getBitmap(2);
		if (!MapBitmap.isRecycled(bitmap)) {
			bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(mpTempBuf));
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
	};

	/**
	 * Touches are ignored until init creates mGD, but they are still consumed because the method
	 * always returns true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mGD != null) {
			int x = (int)event.getX();
			int y = (int)event.getY();
			Point pt = new Point(x, y);

			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:

				// Any new touch hides the call/message panel that JniShowContextView made visible.
				mActivity.findViewById(R.id.llNaviCallMsg).setVisibility(View.INVISIBLE);

				mDownPt = pt;
				mMovePt = pt;
				mbMove = false;

				// 选择功能使用中的时候
				if (!m_bSelect) {
					m_bSelect = true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				int moveX = mDownPt.x - pt.x;
				int moveY = mDownPt.y - pt.y;

				// Example: a down at (100,100) and a move to (105,112) gives moveX -5 and moveY
				// -12; 12 > 10, so mPoint shifts by (+5,+12) and (105,112) becomes the anchor for
				// the next delta.
				if (Math.abs(moveX) > mMoveSize
						|| Math.abs(moveY) > mMoveSize) {
					mMovePt = pt;
					mPoint.x -= moveX;
					mPoint.y -= moveY;
					mDownPt = mMovePt;
					mbMove = true;
				}
				break;

			case MotionEvent.ACTION_UP:
				moveX = mDownPt.x - pt.x;
				moveY = mDownPt.y - pt.y;

				// ButtonUp is called on both branches; only a release without any accepted drag
				// sets mbTouched.
				if (mbMove) {
					mPoint.x -= moveX;
					mPoint.y -= moveY;
					mDownPt = pt;

					ButtonUp(event.getX(), event.getY());
				}
				else {
					ButtonUp(event.getX(), event.getY());
					if (!mbTouched) {
						mbTouched = true;
					}
				}
					
				// Every release fetches a fresh frame for the release point and ends scroll mode.
				mpTempBuf = SlideBrowMap(event.getX(), event.getY());
				mbScroll = false;
				break;

			default:
				break;
			}

			// The detector sees the event after the switch, so its onDown and onScroll run after
			// the manual bookkeeping above.
			mGD.onTouchEvent(event);
			invalidate();
		}

		return true;
	}
	
	public void init(ArrayList<UserStatusInfoParcel> UserList) {
		if (DBG) Log.v(TAG, "init()");

		if (UserList != null) {
			for (UserStatusInfoParcel userInfo : UserList) {
				// A non-numeric user id throws NumberFormatException here and aborts the rest of
				// init.
				long userId = Long.parseLong(userInfo.getUserId());

				if (DBG) Log.v(TAG, "init(), userId: " + userId + ", " + userInfo.getLongitude() + ", " + userInfo.getLatitude() + ", " + userInfo.getNickname());
				AddUserPointData(userId, userInfo.getLongitude()
						, userInfo.getLatitude(), userInfo.getNickname());
			}
		}
				
		SetNaviMapUIHandler();
				
		// The new DisplayMetrics is replaced immediately by the resource metrics on the next line.
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		// The bitmap in slot 2 and the native map view are both sized to the full display, so each
		// frame buffer matches the bitmap that onDraw fills.
		MapBitmap.setWndType(2);
		MapBitmap.createBitmap(dm.widthPixels, dm.heightPixels);
				
		mbTouched = false;
		m_bSelect = false;
		mZoomScale = 6;
		InitMapView(dm.widthPixels, dm.heightPixels);
		ClearHistory();
		mZoomScale = GetCurScale();
		mpTempBuf = GetDrawMap();
				
		mActivity.setZoomView();
		
		// The detector is built last, so onTouchEvent does nothing until the map and first frame
		// exist.
		mGD = new GestureDetector(getContext(),
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e) {
						ButtonDown(e.getX(), e.getY());
						return true;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1,
							MotionEvent e2, float distanceX, float distanceY) {
						// Scrolling pulls a new frame for the current finger position on every
						// scroll callback.
						mpTempBuf = SlideBrowMap(e2.getX(), e2.getY());
						mbScroll = true;
						invalidate();
						return true;
					}

				});
	}

	public void unInit() 
	{
		UninitMapView();
	}	
	
    /**
     * A no-arg Handler binds to the looper of the thread that builds the view, so invalidate runs
     * there even when JniUserRefresh is called from another thread.
     */
    private Handler mHandler = new Handler() {
    	
    	@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_UI:
				invalidate();
				break;

			default:
				break;
			}
		}
    };

	/**
	 * Delegates to the native ZoomOut, then re-reads the scale and frame; these zoom methods and
	 * JniUserRefresh are synchronized on the view, so their frame fetches do not interleave.
	 */
	public synchronized void MapZoomIn(int nScale) {
		if (DBG) Log.v(TAG, "MapZoomIn()");

		ZoomOut(nScale);
		mZoomScale = GetCurScale();
		mpTempBuf = GetDrawMap();
		invalidate();
	}

	public synchronized void MapZoomOut(int nScale) {
		if (DBG) Log.v(TAG, "MapZoomOut()");

		ZoomIn(nScale);
		mZoomScale = GetCurScale();
		mpTempBuf = GetDrawMap();
		invalidate();
	}	
	
	public POIParcel getDestInfo() {
		if (DBG) Log.v(TAG, "getDestInfo()");

		WayPointParcel way = GetDestInfo();
		if (way == null) return null;
		
		POIParcel poi = new POIParcel();
		// Native coordinates are scaled to fixed-point longs, e.g. 121.47 becomes 12147000.
		poi.setCX((long) (way.getCX() * 100000));
		poi.setCY((long) (way.getCY() * 100000));
		poi.setName(way.getName());
		return poi;
	}
	
	/*
	 * 当前用户点信息回调函数
	 */
	public void JniShowContextView(int userId) {
		if (DBG) Log.v(TAG, "JniShowContextView(), userId: " + userId);

		mActivity.findViewById(R.id.llNaviCallMsg).setVisibility(View.VISIBLE);

		// A group id of -1 reads the plain user table; otherwise the member's group status record
		// is converted into a UserParcel, reusing the current one when present.
		if (mActivity.getGroupId() == -1) {
			mUserParcel = MyClubDBUserManager.query(mActivity, userId);
			if (mUserParcel == null) {
				mUserParcel = new UserParcel();
			}
		}
		else {
			UserStatusInfoParcel userState 
					= MyClubDBGroupUserManager.queryByID(mActivity, mActivity.getGroupId(), userId);
			if (mUserParcel == null) {
				mUserParcel = new UserParcel();
			}
			
			mUserParcel = MyClubUtils.userStatusToPerson(userState, mUserParcel);
		}
	
		if (!TextUtils.isEmpty(mUserParcel.getPhone())) {
			mActivity.findViewById(R.id.btnCall).setVisibility(View.VISIBLE);
		}
		else {
			mActivity.findViewById(R.id.btnCall).setVisibility(View.GONE);
			mActivity.getUserInfo(userId);
		}
		
		// Navigation is offered only when at least one coordinate is positive.
		if (mUserParcel.getLatitude() > 0 
				|| mUserParcel.getLongitude() > 0) {
			mActivity.findViewById(R.id.btnNavi).setVisibility(View.VISIBLE);
		}
		else {
			mActivity.findViewById(R.id.btnNavi).setVisibility(View.GONE);
		}
		
		mActivity.findViewById(R.id.btnMsg).setVisibility(View.VISIBLE);
		// The id is set last so getSelUserId reports this user even when the parcel was newly
		// created.
		mUserParcel.setUser_id(userId);
	}
	
	/*
	 * 用户点刷新回调函数
	 */	
	public synchronized void JniUserRefresh() {
		if (DBG) Log.v(TAG, "JniUserRefresh()");

		DrawMapForNavi();
		mpTempBuf = GetDrawMap();
		// Only the redraw is posted to the handler; the native draw and the frame fetch run on the
		// calling thread.
		mHandler.sendEmptyMessage(MSG_UPDATE_UI);
	}
	
	public native void SetNaviMapUIHandler();	
	public native void InitMapView(int width, int height);
	public native void UninitMapView();
	public native void ButtonUp(float x, float y);
	public native void ButtonDown(float x, float y);
	public native void DrawMapForNavi();
	public native void ZoomIn(int nScale);
	public native void ZoomOut(int nScale);
	public native int GetCurScale();
	public native byte[] GetDrawMap();
	public native boolean IsCalculating();
    public native byte[]  SlideBrowMap(float x, float y);
	public native void AddUserPointData(long userId, long longitude, long latitude, String nickname);
	public native void AddPointData(long longitude, long latitude, String nickname);
	public native WayPointParcel GetDestInfo();	
	public native void ClearHistory();
}
