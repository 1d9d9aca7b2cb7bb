/*
 * Draws the main navigation map and an optional header bitmap over it, both taken from the shared
 * MapBitmap holder. setNaviMap and setExtendMap copy pixel buffers from parcels into those bitmaps
 * and post MSG_UPDATEUI so invalidate runs on the handler's thread. onDraw reads mActivity without
 * a null check, so setActivity must be called before the first draw.
 */
package com.teltelio.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.teltelio.android.parcel.ByteArrayParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.settings.configs.TeltelioConfig;

import java.nio.ByteBuffer;

public class NavigateMapView extends View implements TeltelioDefs {

	private static final boolean DBG = false;

	private static final String TAG = NavigateMapView.class.getSimpleName();

	/** 更新绘制 */
	private static final int MSG_UPDATEUI = 0x01;

	private NavigateMapActivity mActivity = null;

	private int mExtendTop = 0;

	private boolean bTrackInitialized = false;

	public NavigateMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NavigateMapView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The native track call happens once per lifetime, on the first draw; freeAllMap resets
		// the flag.
		if (!bTrackInitialized) {
			NaviMapShowTrackTrack();
			bTrackInitialized = true;
		}

		Bitmap bitmapExt = MapBitmap.getExtendBitmap();
		Bitmap bitmap = MapBitmap.getBitmap(1);
		if (!MapBitmap.isRecycled(bitmap)) {
			synchronized (bitmap) {
				int dy = 0;
				if (!MapBitmap.isRecycled(bitmapExt) && mActivity.isNaviing()) {
					DisplayMetrics dm = new DisplayMetrics();
					dm = getContext().getResources().getDisplayMetrics();
					// The vertical offset applies only while the header bitmap exists and
					// navigation is active; for a 1920-pixel screen, mode 0 gives 480, and other
					// modes give (1280 - 960) / 2 = 160.
					if (GetMapViewMode() == 0) {
						dy = dm.heightPixels / 4;
					} else {
						dy = (dm.heightPixels * 2 / 3 - dm.heightPixels / 2) / 2;
					}
				}
				if (mActivity.isDayMode()) {
					canvas.drawColor(getResources().getColor(R.color.map_background));
				} else {
					canvas.drawColor(Color.BLACK);
				}
				canvas.drawBitmap(bitmap, 0, dy, null);
			}
		}

		if (!MapBitmap.isRecycled(bitmapExt)&& !TeltelioConfig.getInstance().getCompassNavigateState()) {
			// 显示地图头信息
			synchronized (bitmapExt) {
				canvas.drawBitmap(bitmapExt, 0, mExtendTop, null);
			}
		}
	}

	public void setActivity(NavigateMapActivity activity) {
		mActivity = activity;
	}

	/**
	 * The header size is recorded only when no header bitmap exists yet; later calls change just
	 * the top offset.
	 */
	public void setNaviExpand(int top, int maxWidth, int maxHeight) {
		mExtendTop = top;
		if (MapBitmap.getExtendBitmap() == null) {
			MapBitmap.setExtendBmpWH(maxWidth, maxHeight);
		}
	}

	public void setNaviMap(ByteArrayParcel parcel) {
		if (parcel == null) {
			return;
		}

		// The main bitmap is created lazily at full display size on the first frame.
		if (MapBitmap.getBitmap() == null) {
			DisplayMetrics dm = new DisplayMetrics();
			dm = getResources().getDisplayMetrics();
			MapBitmap.createBitmap(dm.widthPixels, dm.heightPixels);
		}

		byte[] buffer = parcel.getByteArray();
		if (buffer != null) {
			Bitmap bitmap = MapBitmap.getBitmap(1);
			if (!MapBitmap.isRecycled(bitmap)) {
				synchronized (bitmap) {
					ByteBuffer bb = ByteBuffer.wrap(buffer);
					bitmap.copyPixelsFromBuffer(bb);
				}

				if (mHandler != null) {
					mHandler.sendEmptyMessage(MSG_UPDATEUI);
				}
			}
		}
		// The parcel's array is released even when no copy took place.
		parcel.setByteArray(null);
	}

	public void setExtendMap(ByteArrayParcel parcel) {
		if (parcel == null) {
			return;
		}

		Bitmap bitmap = MapBitmap.getExtendBitmap();
		// A recycled header bitmap is rebuilt only when a non-zero size was recorded by
		// setNaviExpand.
		if (MapBitmap.isRecycled(bitmap) && MapBitmap.getExtendWidth() != 0
				&& MapBitmap.getExtendHeight() != 0) {
			MapBitmap.createExtendBitmap(MapBitmap.getExtendWidth(),
					MapBitmap.getExtendHeight());
		}

		byte[] buffer = parcel.getByteArray();
		if (buffer != null) {
			bitmap = MapBitmap.getExtendBitmap();
			if (!MapBitmap.isRecycled(bitmap)) {
				synchronized (bitmap) {
					ByteBuffer bb = ByteBuffer.wrap(buffer);
					bitmap.copyPixelsFromBuffer(bb);
				}
				if (mHandler != null) {
					mHandler.sendEmptyMessage(MSG_UPDATEUI);
				}
			}
			parcel.setByteArray(null);
		}
	}

	public void freeAllMap() {
		freeExtendMap();
		// With the handler nulled, later buffer updates still copy pixels but skip posting a
		// redraw, thanks to the null checks before sendEmptyMessage.
		mHandler = null;
		bTrackInitialized = false;
	}

	public void freeExtendMap() {
		MapBitmap.destoryExtendBitmap();
	}

	public native void NaviMapShowTrackTrack();

	public native int GetMapViewMode();

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATEUI:
				invalidate();
				break;
			default:
				break;
			}
		}

	};
}
