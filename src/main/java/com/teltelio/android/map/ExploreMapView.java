/*
 * Shows a map whose pixels come from native methods: each returned byte buffer is copied into the
 * shared bitmap held by MapBitmap, and that bitmap is drawn, scaled and offset while a pinch is in
 * progress. The constructors call init, which registers the explore window type and the gesture
 * detector. initMap then sizes the bitmap to the screen and renders the first frame from the
 * track, route, tip list or POI settings made before it. Single-finger touches go to the native
 * ButtonDown, ButtonUp and SlideBrowMap calls. Two-finger gestures only scale the cached bitmap
 * until a finger lifts, when the native zoom runs once.
 */
package com.teltelio.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.teltelio.android.parcel.LLScaleParcel;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.settings.configs.TeltelioConfig;

import java.nio.ByteBuffer;

public class ExploreMapView extends View implements TeltelioDefs
{
	private static final String TAG = "ExploreMapView";
	private static final boolean DBG = false;
	private static final int MSG_UPDATE_UI = 1;
	/**
	 * Minimum pixel travel on either axis before a single-finger move counts as a drag; init
	 * doubles it to 20 on screens at least 480 pixels in both directions.
	 */
	private static final int MOVE_SIZE = 10;	
	
	//Activity
	private ExploreMapActivity mActivity = null;
	
	/**
	 * Null until init runs and again after freeDrawMap; while it is null, onTouchEvent consumes
	 * every event without acting on it.
	 */
	private GestureDetector mGD = null;
	//just a helper for bitmap operation
	private byte[] mpTempBuf = null;
	
	//flag for scroll view
	private boolean mbScroll = false;
	
	//The POI parcel object
	private POIParcel mPoiParcel = null;
	//the default scale
	private int mZoomScale = 6;		
	//the default longitude
	private long mLongitude = 11649932L;
	//the default latitude
	private long mLatitude = 3997504L;
	
	//this value is used to judge are we moving on the screen
	private boolean mbMove = false;
	
	//default is 10, for hd screen is 20
	private int mMoveSize = MOVE_SIZE;
	
	/**
	 * Reference point for single-finger drag deltas, rebased after each counted move; during a
	 * pinch it holds the midpoint between the two fingers instead.
	 */
	private Point mDownPt = new Point();
	private Point mMovePt = new Point();
	//can also be used as logo location
	private Point mPoint = new Point();
	private Drawable mDrawFlag = null;
	
	//flag, true means we have touched the screen
	private boolean mbTouched = false;
	
	//flag, called after space view for re drawing the map
	private boolean mbRoomRefresh = false;
	
	/**
	 * Set when the second finger lands and cleared only by a later single-pointer ACTION_DOWN, so
	 * MOVE and UP events from the finger left behind after a pinch are swallowed.
	 */
	private boolean mMultiTouch = false;
	/**
	 * Damped display scale that onDraw applies, derived from the raw finger-distance ratio in
	 * mScaleCX/mScaleCY.
	 */
	private float mDScaleCX = 1.0f;
	private float mDScaleCY = 1.0f;
	//scale value
	private float mScaleCX = 1.0f;
	private float mScaleCY = 1.0f; 
	
	/**
	 * mOldDist is the spacing at the previous move event and drives the live scale; mOriginalDist
	 * is the spacing at pinch start and drives the final zoom ratio; both go back to 1 afterwards.
	 */
	private float mOldDist = 1.0f;
	private float mOriginalDist = 1.0f;
	
	/**
	 * Pixel offset of the bitmap's top-left corner while pinching; zero at all other times, so the
	 * bitmap draws at the origin.
	 */
	private int mSpaceCX = 0;
	private int mSpaceCY = 0;
	
	private boolean mbIsNaviWnd = false;
	/**
	 * The Jni refresh methods do nothing until this is set true.
	 */
	private boolean mbWndResume = false;
	
	/**
	 * Together with the track fields and mRouteID below, these choose which native query initMap
	 * uses to centre and scale the first frame.
	 */
	private boolean mbMapTipList = false;
	private boolean mbShowTrack = false;
	private boolean mbShowTmpTrk = false;
	private int mTrackId = -1;
	private int mTmpTrkId = -1;
	
	//values: -1 and >=0(valid route id)
	private int mRouteID = -1;
	
	public ExploreMapView(Context context)
	{		
	    super(context);
		
		init();
	}
	
	public ExploreMapView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		init();
	}
	
	public int getRouteID()
	{
		return mRouteID;
	}
	
	public void setActivity(ExploreMapActivity activity)
	{
		this.mActivity = activity;
	}
	
	public void setTrackValue()
	{
		SetTrackValue(mbShowTrack, mTrackId, mbShowTmpTrk, mTmpTrkId);
	}
	
	public void setMapTipList(boolean value)
	{
		this.mbMapTipList = value;
	}
	
	public void setTrack(boolean bShow, int id)
	{
		mbShowTrack = bShow;
		mTrackId = id;
	}
	
	public void setTempTrack(boolean bShow, int id)
	{
		mbShowTmpTrk = bShow;
		mTmpTrkId = id;
	}
	
	public void setRouteID(int id)
	{
		mRouteID = id;
	}
	
	public void setWndResume(boolean value)
	{
		this.mbWndResume = value;
	}
	
	public void setNaviWnd(boolean value)
	{
		mbIsNaviWnd = value;
	}
	
	/**
	 * 多点触控的间距计算
	 * @param event MotionEvent
	 * @return float
	 */
	private float spacing(MotionEvent event)
	{ 
	   // Straight-line distance between pointers 0 and 1, so it needs at least two pointers; for
	   // example (0,0) and (30,40) give 50.
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Returns true on every path so the view keeps receiving the rest of each gesture.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{	
		if(mGD != null)
		{
			int pointNumber = event.getPointerCount();
			if (pointNumber >= 2)
			{		
				// The action is compared unmasked, so the pointer index bits are part of the
				// value; ACTION_POINTER_2_DOWN matches only when the pointer at index 1 goes down.
				switch (event.getAction()) {
				
				// 双手指 按下屏幕
				case MotionEvent.ACTION_POINTER_2_DOWN: // 双手指按下屏幕
		            //第一次显示比例尺
		            ShowHideCompassSacle(false);
		            //1.移动操作
					getBrowMap(false);
					
					//2.开始界面比例操作
					mScaleCX = 1.0f;
					mScaleCY = 1.0f;
					
					//3.纪录缩放开始时两指间的距离
					mDScaleCX = mScaleCX;
					mDScaleCY = mScaleCY;
					// Both distances start from the same spacing: the move steps use and update
					// mOldDist, while the lift step compares against the untouched mOriginalDist.
					mOldDist = spacing(event);
					mOriginalDist = mOldDist;
										
					//将中点座标设上.  I.e., start point
					mDownPt.x = (int)((event.getX(0) + event.getX(1)) / 2);
					mDownPt.y = (int)((event.getY(0) + event.getY(1)) / 2);
						
					//4.标示多点触摸
					mMultiTouch = true;
					break;
					
				// The raw value without index bits means the pointer at index 0 went down while
				// another was already down; that case is not treated as a pinch.
				case MotionEvent.ACTION_POINTER_DOWN:
					mMultiTouch = false;
					break;
					
				case MotionEvent.ACTION_MOVE:
					{
						//计算每次缩放时两指的距离
			            float newDist = spacing(event);
			            
			            //比较两指的距离值进行放大或者缩小
			            float scaleTemp = newDist / mOldDist;  
			          
			            //更新上一次的偏移量
			            mOldDist = newDist;							
						
						// Multiplying by each step ratio keeps the scale equal to current spacing
						// over starting spacing; for example spacings 100, 120, 150 give 1.2 and
						// then 1.5.
						mScaleCX *= scaleTemp;
						mScaleCY *= scaleTemp;
						
						//如果缩放大于1(放大)，则需要加速缩放，否则缩放比为::(1-mScaleCX)/2.0
						if(mScaleCX > 1)
						{
							// Enlargement is damped to a quarter of the excess: a raw scale of 2.0
							// displays as 2.0 - 1.0*0.75 = 1.25.
							mDScaleCX = mScaleCX - (mScaleCX - 1.0f) * 3.0f / 4.0f;
							mDScaleCY = mScaleCY - (mScaleCY - 1.0f) * 3.0f / 4.0f;
						}
						else if(mScaleCX < 1)
						{
							// Shrinking is damped by half: a raw scale of 0.5 displays as 0.5 +
							// 0.5/2 = 0.75.
							mDScaleCX = mScaleCX + (1.0f - mScaleCX) / 2.0f;
							mDScaleCY = mScaleCY + (1.0f - mScaleCY) / 2.0f;	
						}
						else
						{
							mDScaleCX = mScaleCX;
							mDScaleCY = mScaleCY;
						}
    		
			            //更新view
						//Get the screen metrics
						DisplayMetrics dm = new DisplayMetrics();
						dm = getResources().getDisplayMetrics();							
						Bitmap temp = MapBitmap.getBitmap(MapBitmap.WND_EXPLORE);

						// The offset centres the scaled bitmap; with a 480-pixel screen and bitmap
						// at scale 1.25, (480 - 600) / 2 gives -60.
						mSpaceCX = (int)(dm.widthPixels - temp.getWidth() * mDScaleCX) / 2;
		            	mSpaceCY = (int)(dm.heightPixels- temp.getHeight() * mDScaleCY) / 2;
						// The centring offset is then weighted by where the midpoint sits: a
						// midpoint at x=240 of 480 keeps -60, and one at x=120 halves it to -30.
						mSpaceCX = (int)(mSpaceCX * ((float)mDownPt.x / (dm.widthPixels/2)));
		            	mSpaceCY = (int)(mSpaceCY * ((float)mDownPt.y / (dm.heightPixels/2)));
		            	
		            	invalidate();
					}		
					break;
	
				case MotionEvent.ACTION_POINTER_1_UP: // 1.多点中某一点移开屏幕
					// 双手指 从屏幕抬起
				case MotionEvent.ACTION_POINTER_2_UP:
					//缩放完毕之后根据情况更新地图数据显示
					{
						//计算每次缩放时两指的距离
					    float newDist = spacing(event);
					   
					    // The inverse ratio sets the new scale: spreading from 100 to 200 pixels
					    // gives 0.5, so mZoomScale 6 becomes 3, while pinching from 200 to 100
					    // gives 2, so 6 becomes 12. The int compound assignment truncates, so 6 *
					    // 0.7 gives 4.
					    float scaleTemp = mOriginalDist / newDist;
					    
					    int oldScale = mZoomScale;
					    mZoomScale *= scaleTemp;
					    
						//恢复 开始界面比例操作
						mScaleCX = 1.0f;
						mScaleCY = 1.0f;
						
						//恢复 纪录缩放开始时两指间的距离
						mDScaleCX = mScaleCX;
						mDScaleCY = mScaleCY;
						mOldDist = 1.0f;
						mOriginalDist = 1.0f;
						
						//将中点座标数据清空
						mSpaceCX = 0;
						mSpaceCY = 0;
			            
					    //重绘地图
			            ShowHideCompassSacle(true); //恢复比例尺显示
			            
			            int scrCX = (int)((event.getX(0)+event.getX(1)) / 2);
			            int scrCY = (int)((event.getY(0)+event.getY(1)) / 2);
			            // A ratio of at least 1 takes the MapMPZoomIn path and is refused once the
			            // old scale reaches 23; below 1 takes MapMPZoomOut and is refused at 1. A
			            // refusal restores the old scale and only redraws.
			            if(scaleTemp >= 1)
			            {
			            	//放大过程
			            	if(oldScale >= 23)
			            	{
			            		//最大，不支持再放大
			            		mZoomScale = oldScale;
			            		scaleTemp = 1.0f;
			            		MapMPZoomIn(false, scrCX, scrCY, scaleTemp);
			            	}
			            	else
			            	{
			            		MapMPZoomIn(true, scrCX, scrCY, scaleTemp);
			            	}
			            }
			            else //(scaleTemp < 1)
			            {
			            	//缩小过程
			            	if(oldScale <= 1)
			            	{
			            		//最小，不支持再缩小
			            		mZoomScale = oldScale;
			            		scaleTemp = 1.0f;
			            		MapMPZoomOut(false, scrCX, scrCY, scaleTemp);
			            	}
			            	else
			            	{
			            		MapMPZoomOut(true, scrCX, scrCY, scaleTemp);
			            	}
			            }
			            
			            //放大/缩小之后需要回调多少级别(ZoomScale)
			            if(mActivity != null)
			            {	
			            	// The buttons follow the range 1 to 23: the zoom-in button is enabled
			            	// while the scale is above 1, and the zoom-out button while it is
			            	// below 23.
			            	ImageView ivZoomin = (ImageView)mActivity.findViewById(R.id.ivZoomin);
			            	ImageView ivZoomout = (ImageView)mActivity.findViewById(R.id.ivZoomout);
			            	
			            	if(mZoomScale > 1)
			            		ivZoomin.setEnabled(true);
			            	else
			            		ivZoomin.setEnabled(false);
			            	if(mZoomScale < 23)
			            		ivZoomout.setEnabled(true);
			            	else
			            		ivZoomout.setEnabled(false);
			            }						
					}
					break;
	
				default:
					break;
				}
			} 
			else
			{
				int scrX = (int)event.getX();
				int scrY = (int)event.getY();
				Point p = new Point(scrX, scrY);
				
				//update point information
				int action = event.getAction();
				switch(action)
				{
				case MotionEvent.ACTION_DOWN:
					mDownPt = p;
					mMovePt = p;
					mMultiTouch = false;
					mbMove = false;

					break;
				
				case MotionEvent.ACTION_MOVE:
					// This early return also skips the gesture detector and invalidate for the
					// leftover finger of a pinch.
					if(mMultiTouch)
						return true;
					int MoveX = mDownPt.x - p.x;
					int MoveY= mDownPt.y - p.y;
					//be careful here it is not abs value here
					if (Math.abs(MoveX) > mMoveSize || Math.abs(MoveY) > mMoveSize)
					{
						// With a threshold of 20, a press at x=100 and the finger now at x=125
						// give MoveX = -25, so mPoint.x grows by 25 and later deltas are measured
						// from 125.
						mMovePt = p;
						mPoint.x -= MoveX;
						mPoint.y -= MoveY;
						mDownPt = mMovePt;
						
						mbMove = true;
					}
					break;
				
				case MotionEvent.ACTION_UP:
					if(mMultiTouch)
						return true;					
					// Deltas are taken from the last rebased point, so this covers only the
					// movement since the final counted step.
					MoveX = mDownPt.x - p.x;
					MoveY= mDownPt.y - p.y;
					
					//for moving
					if(mbMove)
					{
						mPoint.x -= MoveX;
						mPoint.y -= MoveY;
						mDownPt = p;	
						ButtonUp(event.getX(), event.getY());
					}
					else
					{
						ButtonUp(event.getX(), event.getY());
						if(!mbTouched)
							mbTouched=true;
					}
					
					// dragMap runs on every lift, taps included, with the release position.
					dragMap(event.getX(), event.getY());
					//clear scroll flag
					mbScroll = false;
					break;
				default:
					break;
				}
	
		        // Only single-pointer events reach the gesture detector, so its onDown and
		        // onScroll never see a pinch.
		        mGD.onTouchEvent(event);
		         
				invalidate();
			}
		}
		
		return true;
	}
	
	protected void onDraw(Canvas canvas) 
    {	
		TeltelioConfig config=TeltelioConfig.getInstance();
		boolean day = config.getDayMode();
		// The day-mode flag from the shared config picks the background colour, which is painted
		// even when no map bitmap is available.
		if (day == true) {
			canvas.drawColor(getResources().getColor(R.color.map_background));			
		}else{
			canvas.drawColor(Color.BLACK);
		}
		
		 Bitmap bitmap=MapBitmap.getBitmap(MapBitmap.WND_EXPLORE);
		
		// With no usable bitmap, only the background stays visible.
		if(MapBitmap.isRecycled(bitmap))
		{
			return;
		}
		
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		// The pivot is the draw origin, so the top-left corner stays at the offset while the
		// bitmap grows. The X factor is used for both axes. Outside a pinch the factor is 1 and
		// the offset 0, so the bitmap draws at 1:1.
		canvas.scale(mDScaleCX, mDScaleCX, mSpaceCX, mSpaceCY);
		canvas.drawBitmap(bitmap, mSpaceCX, mSpaceCY, null);
		canvas.restore();
    		
    	// After a zoom the anchor point is reset to the view centre, which MapZoomIn and
    	// MapZoomOut use as their zoom centre; this happens after drawing, on the first frame
    	// following the zoom.
    	if(mbRoomRefresh)
    	{
    		mbRoomRefresh = false;
    		
    		mPoint.x = getWidth() / 2;
    		mPoint.y = getHeight() / 2;
    	}
    }
	
	/**
	 * 定位操作 getBrowMap->JniRefreshMap->JniUserRefresh
	 * @param pByteBuf byte[]
	 */
	public synchronized void JniRefreshMap(byte[] pByteBuf)
	{		
		// Copies a frame supplied by the caller, while the lock on pByteBuf keeps other holders of
		// the same array from writing it during the copy. The redraw is posted even when no copy
		// happened.
		if(mbWndResume)
		{	
			Bitmap bitmap = MapBitmap.getBitmap(MapBitmap.WND_EXPLORE);
			if(!MapBitmap.isRecycled(bitmap) && pByteBuf!=null)
			{
				synchronized(pByteBuf)
				{
					 try{

					 // copyPixelsFromBuffer reads raw ARGB_8888 data from position 0 and needs at
					 // least width*height*4 bytes; both exception types are absorbed, leaving the
					 // previous pixels in place.
					 bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pByteBuf));
					 }catch (IllegalStateException e){
						 // copyPixelsFromBuffer may throw here; ignore it instead of crashing
					 }catch (NullPointerException e){
						 // copyPixelsFromBuffer may throw here; ignore it instead of crashing
					 }
				}
			}
			
			// The message goes through mHandler so that invalidate runs on the handler's thread
			// rather than the caller's.
			mHandler.sendEmptyMessage(MSG_UPDATE_UI);
		}
	}
	
	/**
	 * 定位操作 getBrowMap->JniRefreshMap->JniUserRefresh
	 */
	public synchronized void JniUserRefresh()
	{
		// Works like JniRefreshMap but pulls the frame itself with GetNaviMap, then drops the
		// array reference once it has been copied.
		if(mbWndResume)
		{
			//save temporary byte buffer
			mpTempBuf = GetNaviMap();	
			{
				Bitmap bitmap = MapBitmap.getBitmap(MapBitmap.WND_EXPLORE);
				if(!MapBitmap.isRecycled(bitmap) && mpTempBuf!=null)
				{
					synchronized(mpTempBuf)
					{
						try{

						bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(mpTempBuf));
						}catch (IllegalStateException e){
							// ignored, see JniRefreshMap
						}catch (NullPointerException e){
							// ignored, see JniRefreshMap
						}
					}
				}
			}
				
			mpTempBuf = null;
				
			mHandler.sendEmptyMessage(MSG_UPDATE_UI);	
		}
	}
	
	/**
	 * Created during field initialisation, so it is bound to the Looper of the thread that
	 * constructs the view.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			switch(msg.what)
			{
				case MSG_UPDATE_UI:
					{
						invalidate();
					}
					break;
				default:
					break;
			}
		}
	};
	
	public void init()
	{
		//for get info
		mbTouched = false;
		
		mDrawFlag = getContext().getResources().getDrawable(R.drawable.flag);

		// Registering the window type is required: MapBitmap.getBitmap(WND_EXPLORE) returns null
		// unless WND_EXPLORE was the last type set.
		MapBitmap.setWndType(MapBitmap.WND_EXPLORE);
		setNaviMapUIHandler();
			
		// set the point
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		mPoint.x = dm.widthPixels / 2;
		mPoint.y = dm.heightPixels / 2;
	
		// A 480x800 screen qualifies and gets a 20-pixel threshold; a 320x480 screen keeps 10.
		if(dm.widthPixels >= 480 && dm.heightPixels >= 480)
		{
			mMoveSize = MOVE_SIZE*2;
		}
		
		mGD = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
		{
			//for map view
			public boolean onDown(MotionEvent e)
			{		
				// Each new single-finger press notifies the native side before any move or release
				// does.
				ButtonDown(e.getX(), e.getY());
									
				return true;
			}

			//for map view
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// Flings are consumed without effect; scrolling is handled by the onScroll and
				// ACTION_UP paths.
				return true;
			}
			
			//for map view
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{					
				// Each scroll step re-renders natively from the current finger position and sets
				// mbScroll, which ACTION_UP clears.
				if(!mMultiTouch)
				{
					//for map view
					dragMap(e2.getX(), e2.getY());
					mbScroll = true;
					invalidate();
				}

				return true;
			}
			
		});
	}
	
	/**
	 * Must run after the track, route, tip-list, POI and navigation settings are made. It
	 * recreates points that freeDrawMap nulled, but not the gesture detector, so touches stay
	 * ignored until init runs again.
	 */
	public void initMap()
	{
		// set the point
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		
		if(mPoint == null)
			mPoint = new Point(dm.widthPixels / 2, dm.heightPixels / 2);
		if(mDownPt == null)
			mDownPt = new Point();
		if(mMovePt == null)
			mMovePt = new Point();
		
		// Sizes the shared bitmap to the full screen; native frames must match this size for the
		// pixel copies to succeed.
		MapBitmap.createBitmap(dm.widthPixels, dm.heightPixels);	
		
		//Get the default scale value
		int scale = 0;
		//first check the track
		if(mbShowTrack && mTrackId != -1 || mbShowTmpTrk) 
		{
			// Track centring wins first; if this returns null, scale stays 0, which also skips the
			// route lookup below.
			LLScaleParcel scaleParcel = GetTrackInfo(dm.widthPixels, dm.heightPixels, mbShowTrack, mTrackId, mbShowTmpTrk, mTmpTrkId);
			if(scaleParcel != null)
			{
				mLongitude = scaleParcel.mCX;
				mLatitude = scaleParcel.mCY;
				scale = scaleParcel.mSacle;
			}
		}
		else 
		{
			//default scale
			scale = mZoomScale;
		}

		//then check the route
		if(scale > 0 && mRouteID >= 0)
		{	
			// A route overrides centre and scale from the track step; otherwise, when the tip list
			// is enabled, the tip list does, and its centre is also written back into the current
			// POI.
			LLScaleParcel scaleParcel = GetRouteInfo(mRouteID, dm.widthPixels, dm.heightPixels);
			if(scaleParcel != null)
			{

				mLongitude = scaleParcel.mCX;
				mLatitude = scaleParcel.mCY;
				scale = scaleParcel.mSacle;
			}
		}
		else if(mbMapTipList)
		{
			LLScaleParcel scaleParcel = GetTipListInfo(dm.widthPixels, dm.heightPixels);
			if(scaleParcel != null)
			{
				mLongitude = scaleParcel.mCX;
				mLatitude = scaleParcel.mCY;
				scale = scaleParcel.mSacle;
					
				if(mPoiParcel != null)
				{
					mPoiParcel.setCX(mLongitude);
					mPoiParcel.setCY(mLatitude);
				}
			}	
		}
		
		// The navigation window replaces only the scale, keeping the centre chosen above, and only
		// when the native value is positive.
		if(mbIsNaviWnd && !mbMapTipList)
		{
			int naviScale = GetCurNaviScale();
			if(naviScale > 0)
				scale = naviScale;
		}
		
		// A focus POI is added only when no track or route is shown; without a POI, or when the
		// POI has a null name, it is added as id -1 with an empty name.
		if(!mbShowTrack && !mbShowTmpTrk && mRouteID < 0)
		{
			long id = -1;
			String name = "";
			if(mPoiParcel != null)
			{	if(mPoiParcel.getName() != null)
				{
					id = mPoiParcel.getId();
					name = mPoiParcel.getName();	
				}
			}
			AddFocusPOI(id, name);
		}
		
		// Renders the first frame with the final scale and centre, then syncs mZoomScale from the
		// native side when an activity is attached.
		mpTempBuf = InitDrawMap(dm.widthPixels, dm.heightPixels, scale, mLongitude, mLatitude);
		if(mpTempBuf != null)
		{
			Bitmap bitmap = MapBitmap.getBitmap(MapBitmap.WND_EXPLORE);
			if(!MapBitmap.isRecycled(bitmap))
			{
				bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(mpTempBuf));
			}	
		}
		
		mpTempBuf = null;
		
		//放大/缩小之后需要回调多少级别(ZoomScale)
        if(mActivity != null)
        {	
        	mZoomScale = GetCurScale();		
        	
        	ImageView ivZoomin = (ImageView)mActivity.findViewById(R.id.ivZoomin);
	       	ImageView ivZoomout = (ImageView)mActivity.findViewById(R.id.ivZoomout);
        	
	       	ivZoomin.setEnabled(mZoomScale > 1);
        	ivZoomout.setEnabled(mZoomScale < 23);
        }
	}
	
	public synchronized int getScale()
	{
		return mZoomScale;
	}
	
	/**
	 * Clamps to 1 through 23: 30 becomes 23 and 0 becomes 1.
	 */
	public synchronized void setScale(int scale)
	{
		this.mZoomScale = scale;
		
		if(scale > 23)
		{
			mZoomScale = 23;
		}
		else if(scale < 1)
		{
			mZoomScale = 1;
		}
	}
	
	public POIParcel getPOI()
	{
		return mPoiParcel;
	}
	
	/**
	 * Takes the centre from the POI when it is non-null; otherwise the previous centre stays, and
	 * isDraw re-renders at the current scale.
	 */
	public void setPOI(boolean isDraw, POIParcel poiParcel)
	{
		this.mPoiParcel = poiParcel;
		{	
			setLongitLat();
			if(isDraw)
				ReDrawMap(mZoomScale, mLongitude, mLatitude);
		}
	}
	
	private void setLongitLat()
	{
		if(mPoiParcel != null)
		{	
			mLongitude = (int)mPoiParcel.getCX();
			mLatitude = (int)mPoiParcel.getCY();
		}
	}
	
	//get info
	public boolean hasTouched()
	{
		return mbTouched;
	}
	
	//set touch condition
	public void setTouched(boolean value)
	{
		mbTouched = value;
	}
	
	
	/**
	 * The anchor goes back to the screen centre only when the user has touched the map; the native
	 * redraw runs in every case.
	 */
	public void resetPoint()
	{
		if(mbTouched)
		{
			// set the point
			DisplayMetrics dm = new DisplayMetrics();
			dm = getResources().getDisplayMetrics();
			mPoint.x = dm.widthPixels / 2;
			mPoint.y = dm.heightPixels / 2;		
		}
		
		ReDrawMap(mZoomScale, mLongitude, mLatitude);
	}	

	/**
	 * Drops only the temporary buffer reference; the bitmap itself is owned by MapBitmap.
	 */
	public void freeBitmap()
	{
		mpTempBuf = null;
	}	
	
	public void setNaviMapUIHandler()
	{
		SetNaviMapUIHandler();
	}
	
	/**
	 * Sends the finger position for a native re-render and copies the returned frame into the
	 * bitmap; a null frame leaves the old pixels.
	 */
	private synchronized void dragMap(float x, float y)
    {
		mpTempBuf = SlideBrowMap(x, y);
			
		Bitmap bitmap = MapBitmap.getBitmap(MapBitmap.WND_EXPLORE);
		if(!MapBitmap.isRecycled(bitmap) && mpTempBuf!=null)
		{
			bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(mpTempBuf));
		}
		
		mpTempBuf = null;
    }
	
	/**
	 * bDrawMap is passed to the native side unchanged; the zoom methods pass true only when a zoom
	 * was refused at a limit.
	 */
	private synchronized void getBrowMap(boolean bDrawMap)
	{
		mpTempBuf = GetBrowMap(bDrawMap);
		
		Bitmap bitmap = MapBitmap.getBitmap(MapBitmap.WND_EXPLORE);
		if(!MapBitmap.isRecycled(bitmap) && mpTempBuf!=null)
		{
			bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(mpTempBuf));
		}
		
		mpTempBuf = null;
	}

	/**
	 * With bZoom false, the zoom is skipped and only the current view is fetched again. In both
	 * cases mbRoomRefresh makes the next onDraw recentre the anchor.
	 */
	public synchronized int MapMPZoomIn(boolean bZoom, int scrCX, int scrCY, float scaleTemp)
	{
		Log.v(TAG, "MapMPZoomIn(), nScale: "+ scaleTemp);
		
		//放大
		if(bZoom)
		{	
			MultiPointZoomIn(scrCX, scrCY, scaleTemp);
			mZoomScale = GetCurScale();
		
			getBrowMap(false);
		}
		else
		{
			getBrowMap(true);
		}
    	
		mbRoomRefresh = true;
		invalidate();
		
		return mZoomScale;
	}
	
	/**
	 * Zooms about the anchor point mPoint, which onDraw resets to the view centre after each zoom.
	 */
	public synchronized int MapZoomIn(int nScale)
	{
		//放大
		ZoomIn(mPoint.x, mPoint.y, nScale);
		mZoomScale = GetCurScale();
	
		getBrowMap(false);
    	
		mbRoomRefresh = true;
		invalidate();
		
		return mZoomScale;
	}
	
	public synchronized int MapMPZoomOut(boolean bZoom, int scrCX, int scrCY, float scaleTemp)
	{
		Log.v(TAG, "MapMPZoomOut(), nScale: "+ scaleTemp);
	
		//缩小
		if(bZoom)
		{	
			MultiPointZoomOut(scrCX, scrCY, scaleTemp);
			mZoomScale = GetCurScale();
		
			getBrowMap(false);
		}
		else
		{
			getBrowMap(true);
		}
    	
		mbRoomRefresh = true;
		invalidate();
		
		return mZoomScale;
	}
	
	public synchronized int MapZoomOut(int nScale)
	{
		//缩小
		ZoomOut(mPoint.x, mPoint.y, nScale);
		mZoomScale = GetCurScale();
	
		getBrowMap(false);
    	
		mbRoomRefresh = true;
		invalidate();
			
		return mZoomScale;
	}
	
	/**
	 * Releases native map state and nulls the gesture detector, so later touches are ignored. The
	 * points are nulled too, and initMap must recreate them before they are used again.
	 */
	public void freeDrawMap()
	{
		FreeDrawMap();
		
		mGD = null;
		mDownPt = null;
		mMovePt = null;
		mPoint = null;
		
		mbShowTrack = false;
		mbShowTmpTrk = false;
		mTrackId = -1;
		mTmpTrkId = -1;
	}
	
	public boolean isShowTrack()
	{
		return mbShowTrack;
	}
	
	public int getTrackId()
	{
		return mTrackId;
	}
	
	public boolean isShowTmpTrk()
	{
		return mbShowTmpTrk;
	}
	
	public int getTmpTrkId()
	{
		return mTmpTrkId;
	}
	
	//jni method
	public native void ShowHideTrack(boolean bShow);
	/**
	 * Native methods; each byte[] result is raw ARGB_8888 pixel data sized to the shared bitmap,
	 * and each LLScaleParcel carries a centre and scale.
	 */
	public native void ShowHideCompassSacle(boolean bShow);
	public native boolean ZoomIn(float x, float y, int scale);
	public native boolean ZoomOut(float x, float y, int scale);
	public native boolean MultiPointZoomIn(int scrCX, int scrCY, float scaleTemp);
	public native boolean MultiPointZoomOut(int scrCX, int scrCY, float scaleTemp);
	public native byte[] InitDrawMap(int picWidth, int picHeight, int scale, long longitude, long latitude);
	public native byte[] ReDrawMap(int scale, long longitude, long latitude);
	public native byte[] GetNaviMap();
	public native byte[] GetBrowMap(boolean bDrawMap);
	public native byte[] SlideBrowMap(float nCurMouseX, float nCurMouseY);
	public native void SetNaviMapUIHandler();
	public native void ButtonDown(float screenX, float screenY);
	public native void ButtonUp(float screenX, float screenY);
	public native int GetCurScale();
	public native int GetCurNaviScale();
	public native int GetScaleCount();
	public native void FreeDrawMap();
	public native LLScaleParcel GetRouteInfo(int routeId, int picWidth, int picHeight);
	public native LLScaleParcel GetTipListInfo(int picWidth, int picHeight);
	public native LLScaleParcel GetTrackInfo(int picWidth, int picHeight, boolean m_bRecord, int m_RecordTrackId, boolean m_bLoadTrack, int m_nLoadTrackCount);
	public native void SetTrackValue(boolean m_bRecord, int m_RecordTrackId, boolean m_bLoadTrack, int m_nLoadTrackCount);
	public native void AddFocusPOI(long poiId, String poiName);
}
