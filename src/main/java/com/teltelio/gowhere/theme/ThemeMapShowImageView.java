/*
 * Shows one bitmap fitted to the screen, lets the user drag it around, and zooms it in or out by a
 * factor of 1.2 within fixed size limits. setBitmap stores the source and calls recovery, which
 * fits it to the screen through decodeBitmap. zoomIn and zoomOut change the target size and
 * rebuild the scaled copy m_BmpZoom, which draw paints at the offset m_cX, m_cY. setImageView has
 * to be called before setBitmap or any zoom call, because those enable and disable the two zoom
 * buttons.
 */
package com.teltelio.gowhere.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ThemeMapShowImageView extends View {

	protected static final int MIN_WIDTH = 100;
	protected static final int MIN_HEIGHT = 100;
	protected static final int MAX_WIDTH = 1800;
	protected static final int MAX_HEIGHT = 1800;

	private ImageView m_ZoomIn = null;
	private ImageView m_ZoomOut = null;

	/**
	 * Top-left position of the scaled bitmap in view coordinates; drags shift it and every
	 * decodeBitmap re-centres it.
	 */
	protected int m_cX = 0;
	protected int m_cY = 0;
	/**
	 * Target size of the scaled bitmap; each zoom step multiplies or divides it by 1.2.
	 */
	private double m_ViewWidth = 0;
	private double m_ViewHeight = 0;

	protected Point m_DownPt = new Point();
	protected Point m_ZoomDownPt = new Point();
	protected Point m_MovePt = new Point();

	protected Bitmap m_Bitmap = null;
	private Bitmap m_BmpZoom = null;

	public ThemeMapShowImageView(Context context) {
		super(context);
	}

	public ThemeMapShowImageView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		Point point = new Point(x, y);
		Rect rcPBar = new Rect();
		getLocalVisibleRect(rcPBar);

		// Each move adds the finger's travel since the previous event to the offset and makes the
		// current point the new reference, and the up event applies the last stretch. Moving from
		// x 100 to 130 raises m_cX by 30.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			m_DownPt = point;
			m_ZoomDownPt = point;
			m_MovePt = point;
		}
			break;
		case MotionEvent.ACTION_UP: {

			int MoveX = m_ZoomDownPt.x - point.x;
			int MoveY = m_ZoomDownPt.y - point.y;

			m_cX -= MoveX;
			m_cY -= MoveY;

			m_ZoomDownPt = point;
			invalidate();
		}
			break;

		case MotionEvent.ACTION_MOVE: {
			m_MovePt = point;
			int moveX = m_ZoomDownPt.x - m_MovePt.x;
			int moveY = m_ZoomDownPt.y - m_MovePt.y;

			m_cX -= moveX;
			m_cY -= moveY;
			m_ZoomDownPt = m_MovePt;
			invalidate();
		}
			break;
		default:
			break;
		}
		// Returning true keeps the view receiving the rest of the gesture after ACTION_DOWN.
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		if ((m_BmpZoom != null) && !m_BmpZoom.isRecycled()) {
			canvas.drawBitmap(m_BmpZoom, m_cX, m_cY, null);
		}
	}

	public void setImageView(ImageView zoomIn, ImageView zoomOut) {
		m_ZoomIn = zoomIn;
		m_ZoomOut = zoomOut;
	}

	public void setBitmap(Bitmap bitmap) {
		m_Bitmap = bitmap;
		recovery();
	}

	public Bitmap drawableToBitmap(Drawable drawable) {
		// Works only for a BitmapDrawable; any other drawable fails the cast.
		BitmapDrawable bd = (BitmapDrawable) drawable;
		Bitmap bm = bd.getBitmap();
		return bm;
	}

	public void freeAllBitmap() {
		freeBitmap(m_BmpZoom);
		freeBitmap(m_Bitmap);
	}

	public void zoomIn() {
		double width = m_ViewWidth * 1.2;
		double height = m_ViewHeight * 1.2;

		// A step that would pass 1800 pixels in either dimension is refused, the size is kept and
		// zoom-in is disabled.
		if ((width > MAX_WIDTH) || (height > MAX_HEIGHT)) {
			m_ZoomIn.setEnabled(false);
		} else {
			m_ViewWidth = width;
			m_ViewHeight = height;
			m_ZoomOut.setEnabled(true);

			DisplayMetrics dm = new DisplayMetrics();
			dm = getContext().getResources().getDisplayMetrics();
			decodeBitmap(dm.widthPixels, dm.heightPixels, true);
		}
	}

	public void zoomOut() {
		double width = m_ViewWidth / 1.2;
		double height = m_ViewHeight / 1.2;

		if ((width < MIN_WIDTH) || (height < MIN_HEIGHT)) {
			m_ZoomOut.setEnabled(false);
		} else {
			m_ViewWidth = width;
			m_ViewHeight = height;
			m_ZoomIn.setEnabled(true);

			DisplayMetrics dm = new DisplayMetrics();
			dm = getContext().getResources().getDisplayMetrics();
			decodeBitmap(dm.widthPixels, dm.heightPixels, true);
		}
	}

	public void recovery() {
		m_ZoomIn.setEnabled(true);
		m_ZoomOut.setEnabled(true);

		DisplayMetrics dm = new DisplayMetrics();
		dm = getContext().getResources().getDisplayMetrics();
		decodeBitmap(dm.widthPixels, dm.heightPixels, false);
	}

	private void freeBitmap(Bitmap bitmap) {
		if ((bitmap != null) && !bitmap.isRecycled()) {
			synchronized (bitmap) {
				bitmap.recycle();
			}
		}
	}

	private void decodeBitmap(int nScreenWidth, int nScreenHeight, boolean bZoom) {
		// Bitmap.createBitmap can return its source when the matrix changes nothing, so the scaled
		// copy is recycled only when it is a separate object.
		if (m_BmpZoom != m_Bitmap)
			freeBitmap(m_BmpZoom);
		if (!bZoom) {
			m_ViewWidth = nScreenWidth;
			m_ViewHeight = nScreenHeight;
		}
		Matrix matrix = new Matrix();
		float scaleWidht = (float) ((float) m_ViewWidth / m_Bitmap.getWidth());
		float scaleHeight = (float) ((float) m_ViewHeight / m_Bitmap
				.getHeight());
		// The smaller ratio fits the whole bitmap inside the target box at its own aspect ratio. A
		// 400x300 bitmap on a 480x800 screen gives ratios 1.2 and about 2.67, so it becomes
		// 480x360.
		if (scaleWidht > scaleHeight)
			matrix.postScale(scaleHeight, scaleHeight);
		else
			matrix.postScale(scaleWidht, scaleWidht);

		m_BmpZoom = Bitmap.createBitmap(m_Bitmap, 0, 0, m_Bitmap.getWidth(),
				m_Bitmap.getHeight(), matrix, true);
		// On a reset, later zoom steps start from the fitted bitmap's real size.
		if (!bZoom) {
			m_ViewWidth = m_BmpZoom.getWidth();
			m_ViewHeight = m_BmpZoom.getHeight();
		}
		// Centres the bitmap on the screen and drops any earlier drag. In the example above m_cX
		// is 0 and m_cY is (800 - 360) / 2 = 220; a bitmap wider than the screen gets a negative
		// offset.
		m_cX = (nScreenWidth - (int) m_ViewWidth) / 2;
		m_cY = (nScreenHeight - (int) m_ViewHeight) / 2;

	}
}
