/*
 * Draws a sky plot of GPS satellites on top of a compass image, reading the shared satellite array
 * and count from GpsStateListener. Each satellite is placed by azimuth and elevation and shown as
 * a green or red bitmap, depending on whether it was used in the fix, with its PRN drawn on it.
 * Points are drawn only when the config GPS status is on, GPS is enabled and a fix exists.
 * setCompassView must be called before anything is drawn. destoryBitmap ends the view's drawing
 * life.
 */
package com.teltelio.android.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.GpsSatellite;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.teltelio.android.event.GpsStateListener;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;

public class EphemerisView extends View {

	private static final String TAG = "EphemerisView";
	private static final boolean DBG = false;
	private static final int FONT_SIZE = 16;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap mGreen = null;
	private Bitmap mRed = null;
	/**
	 * Half of this ascent is added to the baseline so the centered PRN text sits roughly in the
	 * middle of the bitmap.
	 */
	private float mMetrics = 0.0f; // 字体度量

	private ImageView ivCompass = null;

	public EphemerisView(Context context) {
		super(context);
	}

	/**
	 * Only this constructor loads the bitmaps and sets up the paint, which onDraw and
	 * drawSatellite need; the one-argument constructor leaves them null.
	 */
	public EphemerisView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources resouces = context.getResources();
		mGreen = BitmapFactory.decodeResource(resouces,
				R.drawable.ephemeris_green);
		mRed = BitmapFactory.decodeResource(resouces, R.drawable.ephemeris_red);

		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(FONT_SIZE);
		mPaint.setColor(Color.WHITE);
		mMetrics = Math.abs(mPaint.getFontMetrics().ascent);
	}

	public void setCompassView(ImageView view) {
		ivCompass = view;
	}

	/**
	 * Recycles each bitmap once and nulls the paint and bitmaps, so onDraw must not run
	 * afterwards.
	 */
	public void destoryBitmap() {
		if (mGreen != null && !mGreen.isRecycled()) {
			mGreen.recycle();
		}
		if (mRed != null && !mRed.isRecycled()) {
			mRed.recycle();
		}

		mPaint = null;
		mGreen = null;
		mRed = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The center is half of the screen's pixel width and height, not of this view. The radius
		// is half the compass width minus half a bitmap, less 2 px, or 4 px on screens of at least
		// 480 by 480. Example: a compass 300 px wide with a 20 px bitmap gives 138, or 136.
		if (ivCompass != null) {
			DisplayMetrics dm = new DisplayMetrics();
			dm = getContext().getResources().getDisplayMetrics();

			int nW = dm.widthPixels;
			int nH = dm.heightPixels;
			int nCenterX = 0;
			int nCenterY = 0;
			nCenterX = nW / 2;
			nCenterY = nH / 2;
			int radio = (ivCompass.getWidth() - mGreen.getWidth()) / 2 - 2;
			// 判断是否是高分辨率屏幕， 当屏幕分辨率大于等于480*480认为是高分辨率
			if ((nW >= 480) && (nH >= 480)) {
				radio = (ivCompass.getWidth() - mGreen.getWidth()) / 2 - 4;
			}
			/** 绘制卫星信号点 */
			if (TeltelioConfig.getInstance().getGpsStatus()
					&& TeltelioTools.getGPSEnabled(getContext())) {
				if (GpsStateListener.mHasFixed) {
					// Locks the shared array while iterating so it is read as a whole; only
					// entries below mPosition are drawn and null ones are skipped.
					synchronized (GpsStateListener.mGpsSatellite) {
						int position = GpsStateListener.mPosition;
						for (int i = 0; i < position; i++) {
							if (GpsStateListener.mGpsSatellite[i] == null) {
								continue;
							}
							drawSatellite(canvas,
									GpsStateListener.mGpsSatellite[i], nCenterX,
									nCenterY, radio);
						}
					}
				}
			}
		}
	}

	/** 绘制一颗卫星 */
	private void drawSatellite(Canvas canvas, GpsSatellite satellite, int cx,
			int cy, int r) {
		// Elevation 90 maps to the center and 0 to the full radius; azimuth 0 points up and 90 to
		// the right. Example: r=138, elevation 45, azimuth 90 gives x = cx + 69 and y = cy.
		double azimuth = satellite.getAzimuth();
		float elevation = satellite.getElevation();

		// 平面坐标系坐标
		int x = (int) (cx + r * (90 - elevation) / 90 * Math.sin(azimuth / 180
				* Math.PI));
		int y = (int) (cy - r * (90 - elevation) / 90 * Math.cos(azimuth / 180
				* Math.PI));
		// Both bitmaps are offset by half the green width, so they are centered on the point as
		// long as both have the same size.
		int sr = mGreen.getWidth() / 2;
		if (satellite.usedInFix()) {
			canvas.drawBitmap(mGreen, x - sr, y - sr, null);
			canvas.drawText(String.valueOf(satellite.getPrn()), x,
					(int) (y + mMetrics / 2), mPaint);
		} else {
			canvas.drawBitmap(mRed, x - sr, y - sr, null);
			canvas.drawText(String.valueOf(satellite.getPrn()), x,
					(int) (y + mMetrics / 2), mPaint);
		}
	}
}
