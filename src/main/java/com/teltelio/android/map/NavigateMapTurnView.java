/*
 * Shows a turn-by-turn preview for a navigation route: it loads the list of turn points, renders
 * the picture for the selected turn into a shared bitmap and draws that bitmap centred. The turn
 * list is filled through JniResultTurnInfo after getAllTurnListInfo clears it, and each selection
 * change goes through SetViewIndex, which fetches a pixel buffer from native code and copies it
 * into the bitmap. UI work (text, button states, invalidate) is posted to mHandler so it runs on
 * the handler's thread. After freeDrawMap, m_btIsEndInit is false and mList is null, so the view
 * is not meant to be reused.
 */
package com.teltelio.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.parcel.PathTurn;
import com.teltelio.android.parcel.ST_GEO_PTXY;
import com.teltelio.android.tools.TeltelioDefs;

import java.nio.ByteBuffer;
import java.util.Vector;

public class NavigateMapTurnView extends View implements TeltelioDefs {
	private static final boolean DBG = false;
	private static final String TAG = NavigateMapTurnView.class.getSimpleName();
	private static final int MSG_UPDATE_ZOOM = 2;
	private static final int MSG_UPDATE_UI = 1;
	private static final int MSG_USER_REFRESH = 0;

	private NavigateMapTurnActivity mTurnActivity = null;

	/**
	 * Zoom scale passed to native rendering; the zoom buttons treat 2 and 22 as its limits, so
	 * zoom-in is enabled only above 2 and zoom-out only below 22.
	 */
	private int mZoomScale = 6;
	private int mMapView = 0;

	/**
	 * Index of the current turn as reported through JniUserRefresh(int); it is the lower bound for
	 * stepping up while the user has not picked a turn.
	 */
	private int m_nCurrentIndex;

	// 当前选择的索引
	private int m_nSelIndex;

	// 用户是否手工调整
	private boolean m_bSetSelIdx;

	// 转向总计
	private int m_nCountSum;

	private byte[] mpTempBuf = null;
	private Paint mPaint = new Paint();
	private Vector<PathTurn> mList = new Vector<PathTurn>();

	/**
	 * Gate for onViewUp, onViewDown and UserRefresh; set true in init and false in freeDrawMap so
	 * late events after release do nothing.
	 */
	private boolean m_btIsEndInit = false;

	/** 构造函数 */
	public NavigateMapTurnView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NavigateMapTurnView(Context context) {
		super(context);
		init();

	}

	/** 初始化 */
	private void init() {
		// The list must be loaded before initMapView, which reads mList.get(m_nSelIndex) to pick
		// the first turn to render.
		m_btIsEndInit = true;
		MapBitmap.setWndType(3);
		MapBitmap.destoryBitmap();
		mPaint.setColor(getContext().getResources().getColor(
				R.color.background_white_list));
		mList = new Vector<PathTurn>();
		SetNaviMapUIHandler();
		getAllTurnListInfo();
		initMapView();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Bitmap bitmap = MapBitmap.getBitmap(3);
		if (MapBitmap.isRecycled(bitmap))
		{
			return;
		}
		// Centres the bitmap; for a 1080-wide view and a 1080-wide bitmap dx is 0, and it goes
		// negative when the bitmap is larger than the view.
		int dx = (getWidth() - bitmap.getWidth()) / 2;
		int dy = (getHeight() - bitmap.getHeight()) / 2;
		canvas.drawBitmap(bitmap, dx, dy, null);
	}

	/** 释放转向视图资源 */
	public void freeDrawMap() {
		// Cleared first so queued events stop acting before the list and paint are released.
		m_btIsEndInit = false;
		mHandler.removeCallbacksAndMessages(null);
		mpTempBuf = null;
		mList.clear();
		mList = null;
		mPaint = null;
		FreeDrawMap();
	}

	/** CPP相关设置 */
	public native void SetNaviMapUIHandler();

	/** 释放转向图资源 */
	public native void FreeDrawMap();

	/** 获取所有转向点 */
	public native boolean GetAllTurnList();

	/** 设置固定模式 */
	public native void SetbFixMode(boolean set);

	/** 初始化转向图 */
	public native void InitTurnMap(int cx, int cy, long x, long y, int h,
			int a, int scale);

	public native String NumAddDistanceUnit(float distance);

	public native boolean ZoomIn(float x, float y, int scale);

	public native boolean ZoomOut(float x, float y, int scale);

	/** 获取当前比例尺 */
	public native int GetCurScale();

	/** 获取放大级别 */
	public native int GetScaleCount();

	/** 获取转向图 */
	public native byte[] GetTurnMap(long x, long y, int h, int a, int scale);

	/** 隐藏路线 */
	public native void HideRouteOnMap();

	/** JNI回调 添加转向信息 */
	public void JniResultTurnInfo(int dx, int dy, String name, String strTurnTip,
			String strTurnText, int direction, int tAng, int tm, int pos,
			int angle, float discur, float disrut) {

		PathTurn data = PathTurn.initPathTurn();
		data.pt.dx = dx;
		data.pt.dy = dy;
		data.name = name;
		data.strTurnTip = strTurnTip;
		data.strTurnText = strTurnText;
		data.direction = direction;
		data.tAng = tAng;
		data.tm = tm;
		data.pos = pos;
		data.angle = angle;
		data.discur = discur;
		data.disrut = disrut;
		if (mList != null) {
			synchronized (mList) {
				mList.add(data);
			}
		}
	}

	/** JNI回调 更新当前节点 */
	public void JniUserRefresh(int nCurrentIndex) {
		m_nCurrentIndex = nCurrentIndex;
		m_nCountSum = mList != null ? mList.size() : 0;
	}

	/**
	 * Posts MSG_USER_REFRESH so UserRefresh runs on the handler's thread rather than the caller's.
	 */
	public void JniUserRefresh() {
		mHandler.sendEmptyMessage(MSG_USER_REFRESH);
	}

	public void setActivity(NavigateMapTurnActivity aty) {
		mTurnActivity = aty;
	}

	/** 选中某个转向点 */
	public void onSelectIndex(int index) {
		if (index < 0) {
			m_bSetSelIdx = false;
			m_nSelIndex = m_nCurrentIndex;
		} else {
			m_bSetSelIdx = true;
			m_nSelIndex = index;
		}
	}

	/**
	 * Delegates to MapZoomOut and keeps the returned scale, then re-enables the buttons from the
	 * 2..22 range.
	 */
	public void onZoomIn() {
		mZoomScale = MapZoomOut(mZoomScale);
		mTurnActivity.findViewById(R.id.ivZoomin).setEnabled(mZoomScale > 2);
		mTurnActivity.findViewById(R.id.ivZoomout).setEnabled(mZoomScale < 22);
	}

	public void onZoomOut() {
		mZoomScale = MapZoomIn(mZoomScale);
		mTurnActivity.findViewById(R.id.ivZoomin).setEnabled(mZoomScale > 2);
		mTurnActivity.findViewById(R.id.ivZoomout).setEnabled(mZoomScale < 22);
	}

	/**
	 * 用户动作操作，更新转向信息
	 * 
	 * */
	public void onViewUp() {
		if (m_btIsEndInit) {
			// Without a manual pick the user cannot step above the current turn; for example, with
			// current 3 and selection 5, one press moves to 4, and at 3 nothing moves.
			int nMinIdx = m_bSetSelIdx ? 0 : m_nCurrentIndex;
			if (m_nSelIndex > nMinIdx) {
				int nSelIdx;
				if (m_bSetSelIdx) {
					nSelIdx = m_nSelIndex - 1;
				} else {
					nSelIdx = --m_nSelIndex;
				}
				// SetViewIndex assigns m_nSelIndex itself, so both branches end with the selection
				// updated.
				SetViewIndex(nSelIdx);
			}
			UpdateBtnState();
		}
	}

	public void onViewDown() {
		if (m_btIsEndInit) {
			if (m_nSelIndex < m_nCountSum) {
				int nSelIdx;
				if (m_bSetSelIdx) {
					nSelIdx = m_nSelIndex + 1;
				} else {
					nSelIdx = ++m_nSelIndex;
				}
				// SetViewIndex ignores any index past the last entry, so stepping beyond the end
				// does not render.
				SetViewIndex(nSelIdx);
			}
			UpdateBtnState();
		}
	}

	public int MapZoomIn(int nScale) {
		int nRet = nScale;
		// Zooms about the view centre; on success the scale is re-read from native code and the
		// list is refreshed, otherwise the old scale is returned unchanged.
		boolean bRet = ZoomIn(getWidth() / 2, getHeight() / 2, nScale);
		if (bRet) {
			nRet = GetCurScale();
			UserRefresh();
		}
		return nRet;
	}

	public int MapZoomOut(int nScale) {
		int nRet = nScale;
		boolean bRet = ZoomOut(getWidth() / 2, getHeight() / 2, nScale);
		if (bRet) {
			nRet = GetCurScale();
			UserRefresh();
		}
		return nRet;
	}

	/** 初始化地图视图 */
	public void initMapView() {
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		MapBitmap.createBitmap(dm.widthPixels, dm.heightPixels);
		ST_GEO_PTXY pstGeoPos;
		int pos, angle;
		PathTurn data = null;
		synchronized (mList) {
			// Guards against an empty list; when there is no entry the bitmap stays created but
			// undrawn.
			if (m_nSelIndex <= mList.size() - 1) {
				data = mList.get(m_nSelIndex);
			}
		}
		if (data == null) {
			return;
		}
		pstGeoPos = data.pt;
		pos = data.pos;
		angle = 0;
		InitTurnMap(dm.widthPixels, dm.heightPixels, pstGeoPos.dx, pstGeoPos.dy,
				pos, angle, mZoomScale);
		HideRouteOnMap();
		mpTempBuf = GetTurnMap(pstGeoPos.dx, pstGeoPos.dy, pos, angle,
				mZoomScale);
		Bitmap bitmap = MapBitmap.getBitmap(3);
		if (!MapBitmap.isRecycled(bitmap) && mpTempBuf != null) {
			synchronized (mpTempBuf) {
				ByteBuffer buffer = ByteBuffer.wrap(mpTempBuf);
				bitmap.copyPixelsFromBuffer(buffer);
			}
		}
	}

	/** 更新当前节点 */
	public void UserRefresh() {
		if (m_btIsEndInit) {
			if (getAllTurnListInfo()) {
				// The view follows the current turn unless the user picked one; the second test
				// catches a wrap, e.g. with 10 turns, current 0 and selection 9 it jumps back to
				// 0.
				if ((m_bSetSelIdx == false)
						&& (m_nCurrentIndex > m_nSelIndex || (m_nCurrentIndex == 0 && m_nSelIndex == m_nCountSum - 1))) {
					SetViewIndex(m_nCurrentIndex);
				} else {
					m_btIsEndInit = true;
					SetbFixMode(true);
					SetViewIndex(m_nSelIndex);
				}
			}
		}
	}

	/** 刷新上下切换按钮的状态 */
	public synchronized void UpdateBtnState() {
		if (mTurnActivity != null) {
			int nMinIdx = m_bSetSelIdx ? 0 : m_nCurrentIndex;
			// The up and down buttons use the same limits as onViewUp and onViewDown: the minimum
			// index and the last entry (m_nCountSum - 1).
			if (m_nSelIndex <= nMinIdx) {
				mTurnActivity.findViewById(R.id.ivUp).setEnabled(false);
			} else {
				mTurnActivity.findViewById(R.id.ivUp).setEnabled(true);
			}

			if (m_nSelIndex >= m_nCountSum - 1) {
				mTurnActivity.findViewById(R.id.ivDown).setEnabled(false);
			} else {
				mTurnActivity.findViewById(R.id.ivDown).setEnabled(true);
			}
		}
	}

	public synchronized void UpdateStcData() {
		if (m_nSelIndex < mList.size()) {
			float ftDistanceSum = mList.get(m_nSelIndex).discur;
			int nTimeSum = mList.get(m_nSelIndex).tm;
			String strTurnText = mList.get(m_nSelIndex).strTurnText;
			// Splits seconds into hh:mm:ss, e.g. 3725 gives 01:02:05.
			String strTime = String.format("%02d:%02d:%02d", nTimeSum / 3600,
					nTimeSum % 3600 / 60, nTimeSum % 3600 % 60);
			if (TextUtils.isEmpty(strTurnText)) {
				strTurnText = "";
			}
			strTurnText = strTurnText.replaceFirst(getContext().getString(R.string.navi_midpoint), "");
			// When the result has at least two comma-separated parts, the first two are joined
			// without the comma; otherwise the distance text is blanked.
			String szDis[] = NumAddDistanceUnit(ftDistanceSum).split(",");
			if (szDis.length >= 2) {
				((TextView) mTurnActivity.findViewById(R.id.tvDistance)).setText(szDis[0]+szDis[1]);
			} else {
				((TextView) mTurnActivity.findViewById(R.id.tvDistance)).setText("");
			}
			((TextView) mTurnActivity.findViewById(R.id.tvRoadName)).setText(strTurnText);
			((TextView) mTurnActivity.findViewById(R.id.tvTime)).setText(strTime);
		}
	}

	public synchronized boolean getAllTurnListInfo() {
		// Resets counters and empties the list before the native fetch so entries added through
		// JniResultTurnInfo do not pile up across refreshes.
		m_nCurrentIndex = 0;
		m_nCountSum = 0;
		if (mList != null) {
			mList.clear();
		}
		return GetAllTurnList();
	}

	/**
	 * 重绘指定转向图
	 * 
	 * @param nIndex
	 *            转向信息索引
	 * 
	 * */
	public synchronized void SetViewIndex(int nIndex) {
		UpdateBtnState();
		if (nIndex > m_nCountSum - 1) {
			UpdateBtnState();
		} else {
			m_nSelIndex = nIndex;
			SetbFixMode(true);

			ST_GEO_PTXY pstGeoPos;
			int pos, angle;
			PathTurn data;
			synchronized (mList) {
				data = mList.get(m_nSelIndex);
			}
			pstGeoPos = data.pt;
			pos = data.pos;
			angle = 0;

			mpTempBuf = GetTurnMap(pstGeoPos.dx, pstGeoPos.dy, pos, angle,
					mZoomScale);
			Bitmap bitmap = MapBitmap.getBitmap(3);
			if (!MapBitmap.isRecycled(bitmap) && mpTempBuf != null) {
				synchronized (mpTempBuf) {
					// copyPixelsFromBuffer throws if the buffer holds fewer bytes than the bitmap
					// needs, so the native buffer must match the bitmap size.
					ByteBuffer buffer = ByteBuffer.wrap(mpTempBuf);
					bitmap.copyPixelsFromBuffer(buffer);
				}
			}

			// The zoom-button update and the text/redraw update are posted separately, so both run
			// on the handler's thread after this method returns.
			Message msg = mHandler.obtainMessage();
			msg.obj = Boolean.valueOf(true);
			msg.what = MSG_UPDATE_ZOOM;
			mHandler.sendMessage(msg);
			mHandler.sendEmptyMessage(MSG_UPDATE_UI);
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_USER_REFRESH:
				UserRefresh();
				break;
			case MSG_UPDATE_UI:
				UpdateStcData();
				invalidate();
				break;
			case MSG_UPDATE_ZOOM:
				mTurnActivity.findViewById(R.id.ivZoomin).setEnabled(mZoomScale > 2);
				mTurnActivity.findViewById(R.id.ivZoomout).setEnabled(mZoomScale < 22);
				break;
			default:
				break;
			}
		}
	};
}
