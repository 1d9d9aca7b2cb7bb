/*
 * Draws the current city's subway map into an offscreen bitmap and lets the user drag it, tap to
 * recentre it, and zoom it in steps. init loads the city's SubwayData, sets the font size and drag
 * threshold from the display size, and averages the station coordinates into mCenter. toScreen
 * then places each station so that mCenter lands on the origin mPoint. Touch handling and the zoom
 * methods only change mPoint or mScale and then invalidate, so onDraw repaints the whole map each
 * time.
 */
package com.teltelio.subway;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.settings.configs.TeltelioConfig;

import java.util.List;

/**
 * 显示乘车地图View的类
 */
public class SubwayMapView extends View implements TeltelioDefs {

	private static final short FONT_SIZE = 17;		///< 默认字体大小17
	private static final int MOVE_SIZE = 10;		///< 移动参考值10
	private static final int MIN_SCALE = 3;			///< 最小缩放比例
	private static final int MAX_SCALE = 48;		///< 最大缩放比例
	/** One colour per line, in the order of the data file. */
	private static final int[] LINE_COLORS = {Color.RED, Color.BLUE, Color.MAGENTA, Color.GREEN, Color.rgb(255, 140, 0), Color.CYAN};

	private int mFontSize = FONT_SIZE;			///< 字体大小
	/**
	 * Multiplied with mFontSize in toScreen; each zoom step doubles or halves it between MIN_SCALE
	 * and MAX_SCALE, so from 6 it goes 12, 24, 48 inward and 3 outward.
	 */
	private int mScale = 6;						///< 地图缩放比例

	private Bitmap mBitmap = null;				///< 位图
	private boolean mbScroll = false;			///< 是否滚屏
	private boolean mbMove = false;				///< 是否移动
	/**
	 * Drag threshold in pixels; init raises it to 20 when both display sides are at least 480
	 * pixels.
	 */
	private int mMoveSize = MOVE_SIZE;			///< 移动参数
	private Point mDownPt = new Point();		///< 滑动屏幕时坐标点
	private Point mMovePt = new Point();		///< 滑动屏幕时坐标点
	private Point mPoint = new Point();			///< 地图原点坐标
	private Paint mPaint = new Paint();			///< 画笔
	private byte[] mpTempBuf;					///< 缓存队列

	private GestureDetector mGD;				///< 手势事件

	private SubwayData mData;					///< 当前城市的线路
	private Point mCenter = new Point();		///< 线路中心(经纬度*100000), 画在 mPoint 处

	/***************************** 乘车地图构造函数 *****************************/
	public SubwayMapView(Context context) {
		super(context);
		init();
	}

	/**
	 * Only this constructor creates the GestureDetector; with the one-argument constructor mGD
	 * stays null and onTouchEvent skips it.
	 */
	public SubwayMapView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();

		mGD = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {

				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
				 float velocityX, float velocityY) {

				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

				mbScroll = true;
				invalidate();

				return true;
			}

		});

	}

	/***************************** 重写触摸事件 *****************************/
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int nEven, nX, nY;
		nX = (int) event.getX();
		nY = (int) event.getY();
		Point mPt = new Point(nX, nY);

		nEven = event.getAction();

		switch (nEven) {
			case MotionEvent.ACTION_DOWN:
				mDownPt = mPt;
				mMovePt = mPt;
				mbMove = false;

				break;
			case MotionEvent.ACTION_MOVE:
				// The distance is measured from the last accepted point, not from the first touch,
				// because each accepted step moves mDownPt. With threshold 10, a finger moving
				// from x=100 to 115 shifts mPoint.x by +15 and re-anchors at 115.
				int moveX = mDownPt.x - mPt.x;
				int moveY = mDownPt.y - mPt.y;

				// 超过移动参考值才视为拖动
				if (Math.abs(moveX) > mMoveSize || Math.abs(moveY) > mMoveSize) {
					mMovePt = mPt;

					mPoint.x -= moveX;
					mPoint.y -= moveY;

					mDownPt = mMovePt;

					mbMove = true;
				}

				break;
			case MotionEvent.ACTION_UP:
				int MoveX = mDownPt.x - mPt.x;
				int MoveY = mDownPt.y - mPt.y;

				// A drag adds the remainder below the threshold that MOVE did not apply. A touch
				// with no drag counts as a tap and moves the origin to the tap point, so mCenter
				// is drawn where the finger lifted.
				if (mbMove) {
					mPoint.x -= MoveX;
					mPoint.y -= MoveY;
					mDownPt = mPt;
				} else {
					mPoint = mPt;
				}

				mbScroll = false;
				break;
			default:
				break;
		}

		if (mGD != null) {
			mGD.onTouchEvent(event);
		}

		invalidate();
		return true;
	}

	/***************************** 重写绘制 *****************************/
	@Override
	protected void onDraw(Canvas canvas) {
        // The bitmap matches the view size and is rebuilt, with the old one recycled, whenever the
        // size changes; the map is repainted into it on every frame.
        if (mBitmap == null) {
            mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            if (getWidth() != mBitmap.getWidth() || getHeight() != mBitmap.getHeight()) {
                if (mBitmap != null && !mBitmap.isRecycled()) {
                    mBitmap.recycle();
                }
                mBitmap = null;

                mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            }
        }

        if (mBitmap != null && !mBitmap.isRecycled()) {
            drawMap(new Canvas(mBitmap));
            canvas.drawBitmap(mBitmap, 0.0f, 0.0f, null);
        }
	}

	/***************************** 初始化 *****************************/
	public void init() {
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();

		mPoint.x = dm.widthPixels / 2;	///< 将原点坐标放到屏幕的中心
		mPoint.y = dm.heightPixels / 2; ///< 将原点坐标放到屏幕的中心

		int nSize = dm.widthPixels;
		if (dm.widthPixels > dm.heightPixels) {
			nSize = dm.heightPixels;
		}

		if (dm.widthPixels >= 480 && dm.heightPixels >= 480) {
			mMoveSize = MOVE_SIZE * 2;
		}

		// The font scales with the shorter display side against 320 pixels: 320 gives 17, and 480
		// gives 25 (25.5 truncated); stroke width, dot radius and map scale follow it.
		mFontSize = (int) (FONT_SIZE * (nSize / 320.0F));

		mPaint.setAntiAlias(true);                ///< 设置画笔抗锯齿
		mPaint.setTextAlign(Paint.Align.CENTER);  ///< 设置画笔的文字对齐方式为:居中对齐
		mPaint.setColor(Color.BLACK);             ///< 设置画笔的颜色
		mPaint.setTextSize(mFontSize);            ///< 设置画笔的字体大小

		// 当前城市的线路, 以各站的平均位置为中心
		mData = new SubwayData(getContext(), TeltelioConfig.getInstance().getCityName());
		// Each coordinate is divided by the station count before it is summed, so truncation
		// happens per station; with no stations the loop does not run and mCenter stays 0,0.
		for (Point p : mData.mPoints.values()) {
			mCenter.x += p.x / mData.mPoints.size();
			mCenter.y += p.y / mData.mPoints.size();
		}
	}

	/***************************** 绘制线路和站名 *****************************/
	private void drawMap(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		mPaint.setStrokeWidth(mFontSize / 4);
		mPaint.setStyle(Paint.Style.STROKE);
		int i = 0;
		// Each line becomes one open polyline through its stations in list order, with colours
		// cycling after six lines. Every station name in mLines needs an entry in mPoints for
		// toScreen.
		for (List<String> stations : mData.mLines.values()) {
			Path path = new Path();
			for (int j = 0; j < stations.size(); j++) {
				Point p = toScreen(stations.get(j));
				if (j == 0) {
					path.moveTo(p.x, p.y);
				} else {
					path.lineTo(p.x, p.y);
				}
			}
			mPaint.setColor(LINE_COLORS[i++ % LINE_COLORS.length]);
			canvas.drawPath(path, mPaint);
		}
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.BLACK);
		// Stations are drawn after all lines so dots and names lie on top; each name is centred a
		// third of the font size above its dot.
		for (String name : mData.mPoints.keySet()) {
			Point p = toScreen(name);
			canvas.drawCircle(p.x, p.y, mFontSize / 5, mPaint);
			canvas.drawText(name, p.x, p.y - mFontSize / 3, mPaint);
		}
	}

	/**
	 * A station's place on the screen, north up: mScale * mFontSize pixels per 10000 units (0.1
	 * degree) from mPoint, so the map grows with the screen as the font does.
	 */
	private Point toScreen(String station) {
		Point p = mData.mPoints.get(station);
		// With mScale 6 and mFontSize 17, a station 5000 units east and 2000 north of mCenter
		// lands 51 pixels right and 20 pixels above mPoint (204000/10000 truncated).
		return new Point(mPoint.x + (p.x - mCenter.x) * mScale * mFontSize / 10000,
			mPoint.y - (p.y - mCenter.y) * mScale * mFontSize / 10000);
	}


	/***************************** 乘车地图缩放 *****************************/
	public void onZoomIn() {
		// 将原点坐标放到屏幕的中心
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		mPoint.x = dm.widthPixels / 2;
		mPoint.y = dm.heightPixels / 2;
		mScale = Math.min(mScale * 2, MAX_SCALE);
		invalidate();
	}

	public void onZoomOut() {
		// 将原点坐标放到屏幕的中心
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		mPoint.x = dm.widthPixels / 2;
		mPoint.y = dm.heightPixels / 2;
		// Integer halving turns 3 into 1, which max raises back to 3, so zooming out stops there.
		mScale = Math.max(mScale / 2, MIN_SCALE);
		invalidate();
	}

	/***************************** 释放位图 *****************************/
	public void freeBitmap() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
		// The next onDraw sees null and allocates a fresh bitmap, so the view can still draw after
		// this call.
		mBitmap = null;
	}
}
