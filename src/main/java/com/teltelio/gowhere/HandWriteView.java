/*
 * Captures handwritten strokes, paints them into a bitmap and hands the point list to a native
 * recognizer. Touch events store each point in mPoints and mPtList through AddPixel and paint the
 * segment with DrawLine. Lifting the finger appends a stroke marker and schedules runnable; a new
 * touch-down cancels it, so strokes written within the delay form one character. When runnable
 * runs it ends the character, calls HandWriteRecognizeEx, clears the pixels and, on success,
 * mHandler passes mRecogResult to the activity. The bitmap is static, so every instance draws into
 * the same one.
 */
package com.teltelio.gowhere;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.TimerTask;

public class HandWriteView extends View {
	private final static String TAG = "HandWriteView";
	private static final boolean DBG = false;

	private final int MAX_POINTS_COUNT = 2048;

	private final int MAX_RESULT_COUNT = 9;

	private final int MAX_LINE_WIDTH = 6;

	private final int MIN_CLEAR_TIME = 1000;

	private final int COLOR_BACKGROUND = Color.WHITE;

	private final int COLOR_FONT_LINE = Color.RED;

	private final int MSG_UPDATE = 1;

	private int mPaintWidth = 0;
	private int mPaintHeight = 0;
	private int mRightSpec = 0;
	private int mBottomSpec = 0;
	/**
	 * Created lazily once onDraw knows the size, and recycled only by the destroyBitmap call made
	 * when the instance count is at most one.
	 */
	private static Bitmap sTrackBitmap = null;
	private Paint mLinePaint = null;

	private int mPtCount = 0;
	private int mPtListCount = 0;
	private Point[] mPoints;
	private short[] mPtList;
	private int[] mRecogResult = null;

	private int mLineWidth = 0;
	private int mLineWidthM = 0;

	/**
	 * Incremented by each Init and decremented by destroyBitmap, so it counts instances that still
	 * share sTrackBitmap.
	 */
	private static int sWndIndex = 0;
	private InputNameActivity mActivity = null;

	public HandWriteView(Context context) {
		super(context);
		Init();
	}

	public HandWriteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public void setInputNameActivity(InputNameActivity activity) {
		mActivity = activity;
	}

	private void Init() {
		sWndIndex++;
		mLinePaint = new Paint();
		mLinePaint.setColor(COLOR_FONT_LINE);
		mLinePaint.setTextSize(24);
		mPoints = new Point[MAX_POINTS_COUNT];
		for (int i = 0; i < MAX_POINTS_COUNT; i++) {
			mPoints[i] = new Point();
		}
		// Holds x,y shorts plus markers: 2048 * 3 / 4 = 1536 entries.
		mPtList = new short[MAX_POINTS_COUNT * 3 / 4];
		mRecogResult = new int[MAX_RESULT_COUNT];
		mLineWidth = MAX_LINE_WIDTH;
		// With width 6 this is 3, so DrawBondPoint paints a 6x6 square spanning x-3 to x+2.
		mLineWidthM = mLineWidth / 2;
	}

	/**
	 * Does nothing until onDraw has stored a nonzero size; on OutOfMemoryError the bitmap stays
	 * null and the drawing methods skip painting.
	 */
	private void createBitmap() {
		if (sTrackBitmap == null) {
			if (mPaintWidth != 0 && mPaintHeight != 0) {
				try {
					sTrackBitmap = Bitmap.createBitmap(mPaintWidth,
							mPaintHeight, Bitmap.Config.RGB_565);
					sTrackBitmap.eraseColor(COLOR_BACKGROUND);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					sTrackBitmap = null;
				}
			}
		}
	}

	public void destroyBitmap() {
		if (sWndIndex > 1) {
			sWndIndex--;
		} else {
			if (sTrackBitmap != null && !sTrackBitmap.isRecycled()) {
				sTrackBitmap.recycle();
			}
			sTrackBitmap = null;
			sWndIndex = 0;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Size is captured only on the first draw, so the bitmap keeps that size.
		if (mPaintWidth == 0 && mPaintHeight == 0) {
			mPaintWidth = getMeasuredWidth();
			mPaintHeight = getMeasuredHeight();
			// Last pixel indices; DrawBondPoint skips pixels at or beyond them.
			mRightSpec = mPaintWidth - 1;
			mBottomSpec = mPaintHeight - 1;
			createBitmap();
		}
		if (sTrackBitmap != null) {
			canvas.drawBitmap(sTrackBitmap, 0, 0, mLinePaint);
		}
	}

	private void AddPixel(int posX, int posY) {
		// Keeps room in mPtList for this point plus the stroke and character end markers.
		if (mPtCount < MAX_POINTS_COUNT && mPtListCount + 6 <= mPtList.length) {
			// A point equal to the previous one is dropped, but only once two points are stored.
			if (mPtCount > 1 && mPoints[mPtCount - 1].x == posX
					&& mPoints[mPtCount - 1].y == posY) {
				return;
			}
			mPoints[mPtCount].x = posX;
			mPoints[mPtCount].y = posY;
			mPtList[mPtListCount++] = (short) posX;
			mPtList[mPtListCount++] = (short) posY;
			mPtCount++;
		}
	}

	/**
	 * Resetting both counts lets the next character start at the front of the arrays.
	 */
	private void ClearPixels() {
		mPtCount = 0;
		mPtListCount = 0;
		if (sTrackBitmap != null) {
			sTrackBitmap.eraseColor(COLOR_BACKGROUND);
		}
	}

	private void DrawBondPoint(int x, int y) {
		createBitmap();
		if (sTrackBitmap != null) {
			for (int i = 0; i < mLineWidth; i++) {
				for (int j = 0; j < mLineWidth; j++) {
					// Example: x = 2, i = 0 gives 2 + 0 - 3 = -1, which is at most 1, so that
					// pixel is skipped.
					if (x + i - mLineWidthM <= 1
							|| x + i - mLineWidthM >= mRightSpec
							|| y + j - mLineWidthM <= 1
							|| y + j - mLineWidthM >= mBottomSpec) {
						continue;
					}
					try {
						int tempCanvasX = x + i - mLineWidthM;
						int tempCanvasY = y + j - mLineWidthM;
						if (tempCanvasX > sTrackBitmap.getWidth()) {
							tempCanvasX = sTrackBitmap.getWidth();
						}
						if (tempCanvasY > sTrackBitmap.getHeight()) {
							tempCanvasY = sTrackBitmap.getHeight();
						}
						sTrackBitmap.setPixel(tempCanvasX, tempCanvasY,
								COLOR_FONT_LINE);
					} catch (IllegalArgumentException e) {
						// pixels outside the bitmap are skipped
					}
				}
			}
		}
	}

	/**
	 * Paints by midpoint subdivision: for (0,0)-(4,0) it paints (2,0), then splits into halves
	 * until the ends are at most one pixel apart, when both ends are painted.
	 */
	private void DrawLine(int begX, int begY, int endX, int endY) {
		int nAbsX = (begX > endX) ? begX - endX : endX - begX;
		int nAbsY = (begY > endY) ? begY - endY : endY - begY;
		if (nAbsX <= 1 && nAbsY <= 1) {
			DrawBondPoint(begX, begY);
			DrawBondPoint(endX, endY);
			return;
		}
		int nHalfX = (begX + endX) >> 1;
		int nHalfY = (begY + endY) >> 1;
		DrawBondPoint(nHalfX, nHalfY);
		DrawLine(begX, begY, nHalfX, nHalfY);
		DrawLine(nHalfX, nHalfY, endX, endY);
	}

	public native boolean HandWriteRecognizeEx(short[] ptList, long ptCount, int[] recogResult, long resultCount);

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	   // Touches are ignored while no activity is set or its input panel is open, yet the event is
	   // still consumed.
	   if (mActivity != null && !mActivity.bInputPanleOpen) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Cancels pending recognition so this stroke joins the current character.
			handler.removeCallbacks(runnable);
			float downx = event.getX();
			float downy = event.getY();
			AddPixel((int) downx, (int) downy);
			// Equal endpoints reach DrawLine's base case, painting a single dot.
			DrawLine((int) downx, (int) downy, (int) downx, (int) downy);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			float movex = event.getX();
			float movey = event.getY();
			if (movex > 0 && movex < mPaintWidth && movey > 0
					&& movey < mPaintHeight) {
				AddPixel((int) movex, (int) movey);
				// Connects the previous stored point to the newest one.
				DrawLine(mPoints[mPtCount - 2].x, mPoints[mPtCount - 2].y,
						mPoints[mPtCount - 1].x, mPoints[mPtCount - 1].y);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			// end-of-stroke marker
			if (mPtListCount + 4 <= mPtList.length) {
				mPtList[mPtListCount++] = -1;
				mPtList[mPtListCount++] = 0;
			}
			// Recognition runs 1000 ms after the finger lifts unless another stroke begins.
			handler.postDelayed(runnable, MIN_CLEAR_TIME);
			break;
		}
	   }
		return true;
	}

	final Handler handler = new Handler();

	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = MSG_UPDATE;
			handler.sendMessage(message);
		}
	};

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// end-of-character marker
			mPtList[mPtListCount++] = -1;
			mPtList[mPtListCount++] = -1;
			// Slots the recognizer does not fill stay -1.
			for (int i = 0; i < MAX_RESULT_COUNT; i++) {
				mRecogResult[i] = -1;
			}
			// The count passed is the number of shorts, markers included, not the number of
			// points.
			boolean bRet = HandWriteRecognizeEx(mPtList, mPtListCount, mRecogResult, MAX_RESULT_COUNT);
			// Cleared right after recognition so mPtList can be reused for the next character.
			ClearPixels();
			invalidate();
			if (bRet) {
				mHandler.sendEmptyMessage(MSG_UPDATE);
			}
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE: {
				// The whole array is passed, including any -1 slots.
				mActivity.SetButtonText(mRecogResult);
			}
				break;
			default:
				break;
			}
		}
	};

	static {
		// Loads the native library behind HandWriteRecognizeEx when the class is first loaded.
		System.loadLibrary("hwrecong");
	}
}
