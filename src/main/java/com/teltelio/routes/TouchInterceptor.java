package com.teltelio.routes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.teltelio.android.map.R;

/**
 * A ListView whose rows can be dragged to a new position or slid off to the left to remove them.
 * A drag starts when a row is touched on its drag_list_item_image view (or, in a row without
 * one, on its right quarter). Letting go after sliding left past half the width calls
 * RemoveListener.remove(row); letting go on another row calls DragListener.drag(from, to).
 */
public class TouchInterceptor extends ListView {

	public interface DragListener {
		void drag(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DragListener mDragListener = null;
	private RemoveListener mRemoveListener = null;

	private View mDragView = null;
	private int mSrcPos = INVALID_POSITION;
	private int mDragPos = INVALID_POSITION;
	private int mDownX = 0;
	private int mDownY = 0;

	public TouchInterceptor(Context context) {
		super(context);
	}

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchInterceptor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN
				&& (mDragListener != null || mRemoveListener != null)) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION) {
				View item = getChildAt(pos - getFirstVisiblePosition());
				View grabber = item.findViewById(R.id.drag_list_item_image);
				int grabLeft = (grabber != null) ? grabber.getLeft() : item.getWidth() * 3 / 4;
				if (x - item.getLeft() >= grabLeft) {
					mDragView = item;
					mSrcPos = pos;
					mDragPos = pos;
					mDownX = x;
					mDownY = y;
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragView == null) {
			return super.onTouchEvent(ev);
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mDragView.setTranslationX(Math.min(0, x - mDownX));
			mDragView.setTranslationY(y - mDownY);
			// Layout bounds, not the moved view's, decide the row under the finger.
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if ((y >= child.getTop() || i == 0) && (y < child.getBottom() || i == getChildCount() - 1)) {
					mDragPos = getFirstVisiblePosition() + i;
					break;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragView.setTranslationX(0);
			mDragView.setTranslationY(0);
			mDragView = null;
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				if (mDownX - x > getWidth() / 2) {
					if (mRemoveListener != null)
						mRemoveListener.remove(mSrcPos);
				} else if (mDragPos != mSrcPos && mDragPos != INVALID_POSITION) {
					if (mDragListener != null)
						mDragListener.drag(mSrcPos, mDragPos);
				}
			}
			mSrcPos = INVALID_POSITION;
			mDragPos = INVALID_POSITION;
			break;
		}
		return true;
	}
}
