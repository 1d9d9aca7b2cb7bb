/*
 * Lists the turns of the current route, one row per turn with an arrow icon, turn text and
 * distance. init clears mList and calls the native GetAllTurnList, and JniResultTurnInfo turns one
 * set of turn values into a PathTurn appended to mList. The JniUserRefresh methods post messages,
 * so the size snapshot, adapter refresh and current index are handled on the handler's thread.
 * mList is shared and guarded by its own lock, while the adapter shows only m_nListSize rows.
 * Tapping a row opens NavigateMapTurnActivity at that position.
 */
package com.teltelio.android.map;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.parcel.PathTurn;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;

import java.util.Vector;

public class NavigateMapTipActivity extends ListActivity implements OnClickListener, TeltelioDefs {
	private static final String TAG = "NavigateMapTipActivity";
	private static final boolean DBG = false;

	private static final int MSG_UPDATE_UI = 1;
	private static final int MSG_UPDATE_CURR = 2;

	/**
	 * Row to scroll to on the first UI refresh; reset to 0 by getAllTurnListInfo and replaced by
	 * MSG_UPDATE_CURR messages.
	 */
	private int         m_nCurrntIndex;

	private POIParcel mPoiParcel = null;
	private Vector<PathTurn> mList = new  Vector<PathTurn>();
	/**
	 * Row count the adapter reports, copied from mList.size() only in onCreate and on
	 * MSG_UPDATE_UI, so turns appended in between stay hidden until the next refresh.
	 */
	private int         m_nListSize = 0;
	/**
	 * Makes the list jump to m_nCurrntIndex only on the first MSG_UPDATE_UI; later refreshes keep
	 * the user's scroll position.
	 */
	private boolean     mSelectPos = true;

	static {
		// Loaded when the class is initialised, before any native method of this class can be
		// called.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_view_activity);
		init();
		MyAdapter adapter = new MyAdapter(this);
		// init has already filled mList, so the snapshot taken here sizes the adapter's first
		// pass.
		synchronized(mList) {
			m_nListSize = mList.size();
		}
		setListAdapter(adapter);

		TeltelioTools.setListDivider(this, this.getListView());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mList.clear();
		setListAdapter(null);
		mPoiParcel = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		SetNaviMapUIHandler();
	}
	
	public void init() {
		Intent intent = this.getIntent();
		if (null != intent) {
			mPoiParcel = (POIParcel) intent.getParcelableExtra("Parcelable");
			LayoutInflater factory = LayoutInflater.from(this);
			final RelativeLayout layoutMain = (RelativeLayout) this
					.findViewById(R.id.main);

			View viewHeader = (View) factory.inflate(R.layout.header_title,
					null);
			View viewControl = (View) factory.inflate(
					R.layout.control_down_close_updown, null);

			LinearLayout layoutHeader = (LinearLayout) viewHeader
					.findViewById(R.id.header_title);
			LinearLayout layoutControl = (LinearLayout) viewControl
					.findViewById(R.id.control_down_close_updown);

			viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
			viewControl.findViewById(R.id.ivEdit).setOnClickListener(this);
			viewControl.findViewById(R.id.ivUp).setOnClickListener(this);
			viewControl.findViewById(R.id.ivDown).setOnClickListener(this);
			viewControl.findViewById(R.id.ivEdit).setBackgroundResource(
					R.drawable.button_browser);

			viewControl.findViewById(R.id.ivInput)
					.setVisibility(View.INVISIBLE);
			viewControl.findViewById(R.id.ivUp).setVisibility(View.GONE);
			viewControl.findViewById(R.id.ivDown).setVisibility(View.GONE);

			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp3.addRule(RelativeLayout.ABOVE, R.id.control_down_close_updown);
			lp3.addRule(RelativeLayout.BELOW, R.id.header_title);

			RelativeLayout rlListView = (RelativeLayout) this
					.findViewById(R.id.rlListView);

			TextView titleText = (TextView) viewHeader.findViewById(R.id.tvHeaderTitle);
			titleText.setText(this.getString(R.string.go_reserve_list));
			// addView throws IllegalStateException when the header or control view already has a
			// parent; it is caught so that the list reload below still runs.
			try {
				layoutMain.addView(layoutHeader, lp1);
				layoutMain.addView(layoutControl, lp2);
				rlListView.setLayoutParams(lp3);
			} catch (IllegalStateException e) {

			}
			// A fresh Vector replaces the one made at construction before any turns are read, so
			// all later locks use this instance.
			mList = new Vector<PathTurn>();
			SetNaviMapUIHandler();
			getAllTurnListInfo();
		}
	}

	/**
	 * Resets the current index and empties mList before the native read, so the list holds only
	 * the latest turns; returns the native call's success flag.
	 */
	public boolean getAllTurnListInfo() {
		m_nCurrntIndex = 0;
		synchronized(mList) {
			mList.clear();
		}
		return GetAllTurnList();
	}

	public void JniResultTurnInfo(int x, int y, String strname, String strTTip,
			String strTText, int nDir, int nTAng, int nTm, int nPos,
			int nAngle, float dDFtCur, float dDFrRut) {	
		PathTurn pathTurn = PathTurn.initPathTurn();
		pathTurn.pt.dx       = x;
		pathTurn.pt.dy       = y;
		pathTurn.name        = strname;
		pathTurn.strTurnTip  = strTTip;
		pathTurn.strTurnText = strTText;
		pathTurn.direction   = nDir;
		pathTurn.tAng        = nTAng;
		pathTurn.tm          = nTm;
		pathTurn.pos         = nPos;
		pathTurn.angle       = nAngle;
		pathTurn.discur      = dDFtCur;
		pathTurn.disrut      = dDFrRut;

		//转换导航数据
		if (nDir == 0)
		{
			// With direction 0, a tAng of 6 or 7 becomes direction 10 or 11. For example, nDir 0
			// with nTAng 7 stores direction 11, and any other tAng keeps direction 0.
			if (nTAng == 6) {
				pathTurn.direction = 10;
			}
			else if (nTAng == 7) {
				pathTurn.direction = 11;
			}
		}

		// Locked because getView and the handler read mList under the same lock.
		synchronized(mList) {
			mList.add(pathTurn);
		}
	}

	/**
	 * Only records the index on the handler's thread; the list scrolls to it on the next
	 * MSG_UPDATE_UI while mSelectPos is still true.
	 */
	public void JniUserRefresh(int nCurrntIndex) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(MSG_UPDATE_CURR);
			msg.arg1 = nCurrntIndex;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Rereads the whole list and asks for a redraw only if the native read reports success.
	 */
	public void JniUserRefresh() {
		if(getAllTurnListInfo()) {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_UPDATE_UI;
			mHandler.sendMessage(msg);	  
		}
	}

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the activity, and handleMessage runs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
				case MSG_UPDATE_UI: {
					if (mList != null) {
						synchronized(mList) {
							m_nListSize = mList.size();
						}
                    }

					// The size snapshot is taken first so that notifyDataSetChanged makes getCount
					// report the new row count.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					if (mSelectPos) {
						mSelectPos = false;
						getListView().setSelection(m_nCurrntIndex);
					}

				    break;
                 }
				case MSG_UPDATE_CURR: {
					m_nCurrntIndex = msg.arg1;
				    getListAdapter();
					break;
				 }
				default:
					break;
			}
		  }
	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivEdit: {
			Intent intent = new Intent(this,ExploreMapActivity.class);
			intent.putExtra("Parcelable", mPoiParcel);
			// The extra tells ExploreMapActivity it was opened from this list; the route parcel
			// from the starting intent is passed on as received.
			intent.putExtra("map_tip_list", true);
			startActivity(intent);
		}
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(this, NavigateMapTurnActivity.class);
		// The row position is passed as the turn index, so rows must stay in mList order.
		intent.putExtra(NavigateMapTurnActivity.SELECT_INDEX, position);
		startActivity(intent);
	}

	private class MyAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mContext = context;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Returns the snapshot rather than mList.size(), keeping the row count stable while other
		 * threads append.
		 */
		public int getCount() {
			return m_nListSize;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A new row view is inflated only when none is recycled, and its child views are
			// cached in a ViewHolder tag for reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_icon, null,
						true);

				holder = new ViewHolder();
				holder.ivIcon = (ImageView) convertView
						.findViewById(R.id.ivIcon);
				holder.line1 = (TextView) convertView.findViewById(R.id.line1);
				holder.line2 = (TextView) convertView.findViewById(R.id.line2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PathTurn pathTurn  = null;
			if (mList != null) {
				synchronized(mList){
					// A row past the end of mList, possible while the list is being rebuilt,
					// leaves pathTurn null, and the row's views are left unchanged.
					if (mList.size() > position) {
						pathTurn  = mList.get(position);
					}
				}
			}

			if (pathTurn  != null) {
				// In-range directions pick an arrow through XposFromDir, except that direction 9
				// uses arrow 1 on any row but the last; out-of-range directions use arrow 0. With
				// 5 rows, direction 9 on row 2 shows arrow 1, but on row 4 it shows the arrow
				// XposFromDir gives.
				if (pathTurn.direction >= 0
						&& pathTurn.direction < NavigateMapActivity.XposFromDir.length) {
					if (pathTurn.direction == 9 && position < m_nListSize - 1) {
						holder.ivIcon
								.setBackgroundResource(NavigateMapActivity.ResTurnArrowId[1]);
					} else {
						holder.ivIcon
								.setBackgroundResource(NavigateMapActivity.ResTurnArrowId[NavigateMapActivity.XposFromDir[pathTurn.direction]]);
					}
				} else {
					holder.ivIcon
							.setBackgroundResource(NavigateMapActivity.ResTurnArrowId[0]);
				}

				// 转向信息
				holder.line1.setText(pathTurn.strTurnText);

				// 距离格式处理
				String disStr = NumAddDistanceUnit(pathTurn.discur);

				// The formatter's text is split on commas and its first two pieces are joined, so
				// "1.5,km" would show as "1.5km"; with fewer than two pieces the raw float is
				// shown.
				String[] str = disStr.split(",");
				if (str.length >= 2) {
					holder.line2.setText(str[0] + str[1]);
				}
				else {
					holder.line2.setText(String.valueOf(pathTurn.discur));
				}
			}
			return convertView;
		}
	}

	/**
	 * Cached child views of one row, stored as the row view's tag.
	 */
	public final class ViewHolder {
		public ImageView ivIcon;
		public TextView line1;
		public TextView line2;
	}

	public native boolean GetAllTurnList();
	public native void SetNaviMapUIHandler();
	public native String NumAddDistanceUnit(float dis);
}
