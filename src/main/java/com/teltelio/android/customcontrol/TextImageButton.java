package com.teltelio.android.customcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton that also draws a line of text, centred under its image near the bottom edge.
 * The image comes from the layout (android:src); the text is set with setText.
 */
public class TextImageButton extends ImageButton {
	private String mText = null;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextImageButton(Context context) {
		super(context);
		init();
	}

	public TextImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mPaint.setColor(Color.WHITE);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setText(String text) {
		mText = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mText != null) {
			canvas.drawText(mText, getWidth() / 2, getHeight() - getPaddingBottom() - mPaint.descent(), mPaint);
		}
	}
}
