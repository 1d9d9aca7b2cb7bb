/*
 * Lists road search results from a native query engine and sends the picked road to the next
 * search step. onCreate sets up the native query with SetEnv and CreateQuery. It then runs init,
 * which builds the header and control bars and ends in getData; getData shows a progress dialog
 * and starts QueryRoad with the intent's query_key and the configured city id. A result count
 * arrives through RefreshSearchRusult, which posts it to mHandler; the handler stores it in
 * mMaxCount, hides the dialog and refreshes the list, whose rows are fetched one at a time with
 * QueryPOI. Scrolling to the last row calls QueryNext, and onDestroy releases the query with
 * DestoryQuery.
 */
package com.teltelio.gowhere;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioPublic;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

public class QueryResultRoadActivity extends ListActivity implements View.OnClickListener, TeltelioDefs, AdapterView.OnItemClickListener {

	static {
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	/**
	 * These values serve both as dialog ids for showDialog and as message codes on mHandler, so
	 * they must stay distinct from MSG_REFERSH_UI.
	 */
	private static final int DLG_SHOW_PROGRESS = 3;
	private static final int DLG_HIDE_PROGRESS = 4;
	private static final int REQ_CODE_INTEREST = 5;

	private static final int MSG_REFERSH_UI = 1;
	private static final int MSG_ADD_OBJECT = 2;

	private ProgressDialog mDialog = null;
	private String mProgressMsg = null;
	private MyAdapter mAdapter = null;
	private ListView mListView = null;

	/**
	 * Row count from the latest applied refresh. The adapter reports it as its size, so the list
	 * stays empty until the first count arrives.
	 */
	private int mMaxCount = 0;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case DLG_SHOW_PROGRESS:
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(mProgressMsg);
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(true);
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return false;
				}
			});
			dlg = mDialog;
			break;
		}
		return dlg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.list_view_activity);
		TeltelioHwnd.addActivity(this);
		TeltelioConfig.initPreferences(this);
		// The native environment and query object are set up before init, because init ends in
		// getData, which calls QueryRoad on that query.
		SetEnv();
		CreateQuery();
		init();
		mListView = getListView();

		// Reuses an adapter kept across a configuration change when one is returned; otherwise it
		// builds a new one.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter != null) {
			this.setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(this);
			this.setListAdapter(mAdapter);
		}
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(mScrollListener);
		TeltelioTools.setListDivider(this, this.getListView());

	}

	@Override
	protected void onDestroy() {
		// Releases the native query before teardown. No QueryPOI or QueryNext call may follow it.
		DestoryQuery();
		super.onDestroy();
		mDialog = null;
		mAdapter = null;
		mProgressMsg = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			this.finish();
			break;
		default:
			break;

		}

	}

	/**
	 * Adapter with no backing list: its size is mMaxCount, and each row's data comes straight from
	 * the native query through QueryPOI.
	 */
	public class MyAdapter extends BaseAdapter {

		private Context mcontext = null;
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mcontext = context;
			mInflater = LayoutInflater.from(mcontext);
		}

		@Override
		public int getCount() {
			return mMaxCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolders vh = null;
			// The POI is fetched from native code on every bind, including recycled rows, so no
			// row data is cached in the view.
			POIParcel item = QueryPOI(position);

			// A row is inflated only when no recycled view is given, and the holder kept in the
			// tag saves repeated findViewById lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item, null);

				vh = new ViewHolders();
				vh.line1 = (TextView) convertView.findViewById(R.id.line1);
				vh.line2 = (TextView) convertView.findViewById(R.id.line2);

				convertView.setTag(vh);
			} else {
				vh = (ViewHolders) convertView.getTag();
			}
			vh.line1.setText(item.getName());
			// A null or empty address hides the second line. It is made visible again explicitly
			// because a recycled row may have had it hidden.
			if (TextUtils.isEmpty(item.getAddress())) {
				vh.line2.setVisibility(View.GONE);
			} else {
				vh.line2.setText(item.getAddress());
				vh.line2.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

	}

	class ViewHolders {
		public TextView line1;
		public TextView line2;
	}

	/**
	 * When add-waypoint mode is on, this stores the POI's name and its coordinates, narrowed to
	 * int, in the application state, switches to the main activity and returns true. Otherwise it
	 * leaves the state alone and returns false. The cast needs the application object to be a
	 * TeltelioPublic.
	 */
	private boolean GetWayPoint(POIParcel poi) {
		boolean mAddWayMode = true;
		TeltelioPublic appState = ((TeltelioPublic) getApplicationContext());
		mAddWayMode = appState.GetAddWayPointMode();
		if (!mAddWayMode) {
			return false;
		} else {
			appState.SetAddedWayPointName(poi.getName());
			appState.SetAddedWayPointCoorX((int) poi.getCX());
			appState.SetAddedWayPointCoorY((int) poi.getCY());
			TeltelioHwnd.switchMainActivity();
			return true;
		}
	}

	/**
	 * Picks the next screen from the set_home and is_crossroad extras this activity was started
	 * with, and set_home wins. With set_home true it opens the crossroads list in
	 * QueryResultActivity; with only is_crossroad true it opens InputNameActivity for the second
	 * road; with neither it opens the address list. Every target gets the picked POI under
	 * Parcelable and both flags passed on.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		POIParcel poi = QueryPOI(position);
		Intent it;

		Intent intent = this.getIntent();
		if (intent != null) {
			boolean bSetHome = intent.getBooleanExtra("set_home", false);
			boolean bCrossroad = intent.getBooleanExtra("is_crossroad", false);
			if (bSetHome) {
				it = new Intent(QueryResultRoadActivity.this, QueryResultActivity.class);

				it.putExtra("set_home", bSetHome);
				it.putExtra("is_crossroad", bCrossroad);
				it.putExtra("Query_type", "crossroads");
				it.putExtra("Parcelable", poi);
				it.putExtra("title_name", this.getString(R.string.go_crossroads_list));
				startActivity(it);
			} else if (bCrossroad) {

				it = new Intent(QueryResultRoadActivity.this, InputNameActivity.class);
				it.putExtra("Query_type", "crossroads");
				it.putExtra("set_home", bSetHome);
				it.putExtra("is_crossroad", bCrossroad);
				it.putExtra("Parcelable", poi);
				it.putExtra("title_name", this.getString(R.string.go_input_second_road_name));
				startActivity(it);
			} else {

				it = new Intent(QueryResultRoadActivity.this, QueryResultActivity.class);
				it.putExtra("set_home", bSetHome);
				it.putExtra("is_crossroad", bCrossroad);
				it.putExtra("Query_type", "road_addr");
				it.putExtra("Parcelable", poi);
				it.putExtra("title_name", this.getString(R.string.go_address_list));
				startActivity(it);
			}
		}

	}

	/**
	 * Posts the count instead of touching views, so this may be called off the UI thread. The
	 * handler applies the count on the thread that created this activity.
	 */
	public void RefreshSearchRusult(int count) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(MSG_REFERSH_UI);
			msg.arg1 = count;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs on the thread that created the activity and makes every change to the result list and
	 * the progress dialog.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_REFERSH_UI:

				// A count is skipped while a newer one is still queued, so only the newest result is applied.
				if (mHandler.hasMessages(MSG_REFERSH_UI)) {
					break;
				}
				mMaxCount = msg.arg1;
				mHandler.removeMessages(MSG_REFERSH_UI);

				// The dialog is hidden through the queue, so it happens after this refresh has
				// finished.
				mHandler.sendEmptyMessage(DLG_HIDE_PROGRESS);

				// A zero or negative count, for example when nothing matches the key, replaces the
				// list with the not-found prompt.
				if (mMaxCount <= 0) {
					getListView().setVisibility(View.INVISIBLE);
					TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
					tvPrompt.setText(getString(R.string.not_found_data));
					tvPrompt.setVisibility(View.VISIBLE);
				} else {
					// Hiding the list, notifying the adapter, showing the list again and
					// invalidating it rebuilds the visible rows against the new mMaxCount.
					getListView().setVisibility(View.GONE);

					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					getListView().setVisibility(View.VISIBLE);
					getListView().invalidateViews();

					TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
					tvPrompt.setVisibility(View.INVISIBLE);
				}

				break;
			case DLG_SHOW_PROGRESS:

				// Drops duplicate show requests still in the queue. showDialog reuses the dialog
				// already built in onCreateDialog.
				mHandler.removeMessages(DLG_SHOW_PROGRESS);
				showDialog(DLG_SHOW_PROGRESS);
				break;
			case DLG_HIDE_PROGRESS:
				mHandler.removeMessages(DLG_HIDE_PROGRESS);
				// mDialog stays null until the dialog has been shown once, so a hide request that
				// arrives first does nothing.
				if (mDialog != null) {
					mDialog.dismiss();
				}
				break;
			}
		}
	};

	// Loads the next page once scrolling stops on the last item.
	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// With no rows, getCount() is 0 and getLastVisiblePosition() is -1, which equals 0
				// - 1, so an idle empty list also calls QueryNext.
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					QueryNext();
				}
				break;
			}
		}
	};

	private void getData() {
		// The search key comes from the query_key extra, and the city comes from the city id held
		// by TeltelioConfig.
		String inputname = this.getIntent().getStringExtra("query_key");

		mProgressMsg = getString(R.string.data_loading);
		mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);

		QueryRoad(inputname, TeltelioConfig.getInstance().getCityId());

	}

	/**
	 * Builds the screen chrome in code: the header and control bars are inflated separately and
	 * pinned to the top and bottom of the main layout, and the list container is placed between
	 * them by id.
	 */
	private void init() {
		LayoutInflater factory = LayoutInflater.from(QueryResultRoadActivity.this);

		RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.main);
		final View viewHeader = factory.inflate(R.layout.header_title, null);
		final View viewControl = factory.inflate(R.layout.control_down_close_updown, null);
		LinearLayout layoutHeader = (LinearLayout) viewHeader.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl.findViewById(R.id.control_down_close_updown);

		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivEdit).setOnClickListener(this);
		viewControl.findViewById(R.id.ivUp).setOnClickListener(this);
		viewControl.findViewById(R.id.ivDown).setOnClickListener(this);

		viewControl.findViewById(R.id.ivEdit).setBackgroundResource(R.drawable.button_mohu_search);
		viewControl.findViewById(R.id.ivInput).setVisibility(View.INVISIBLE);
		viewControl.findViewById(R.id.ivUp).setVisibility(View.GONE);
		viewControl.findViewById(R.id.ivDown).setVisibility(View.GONE);

		RelativeLayout.LayoutParams lp_header = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_header.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		RelativeLayout.LayoutParams lp_control = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_control.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout.LayoutParams lp_listview = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// These rules name the ids of the inflated bars, so the bars must be added to layoutMain
		// for the list to sit between them.
		lp_listview.addRule(RelativeLayout.ABOVE, R.id.control_down_close_updown);
		lp_listview.addRule(RelativeLayout.BELOW, R.id.header_title);

		RelativeLayout rlListView = (RelativeLayout) this.findViewById(R.id.rlListView);
		// addView throws IllegalStateException when a view already has a parent; that case is
		// caught here and the layout is left unchanged.
		try {
			layoutMain.addView(layoutHeader, lp_header);
			layoutMain.addView(layoutControl, lp_control);
			rlListView.setLayoutParams(lp_listview);
		} catch (IllegalStateException e) {

		}

		Intent intent = this.getIntent();
		if (intent != null) {

			String name = intent.getStringExtra("title_name");
			(viewControl.findViewById(R.id.ivEdit)).setVisibility(View.INVISIBLE);
			if (name != null) {
				((TextView) viewHeader.findViewById(R.id.tvHeaderTitle)).setText(name);
			} else {
				((TextView) viewHeader.findViewById(R.id.tvHeaderTitle)).setText(this
						.getString(R.string.go_queryresult));
			}

			// When a home is being chosen, the activity is also registered with addActivityHome.
			boolean bSetHome = intent.getBooleanExtra("set_home", false);
			if (bSetHome) {
				TeltelioHwnd.addActivityHome(this);
			}
		}

		getData();

	}

	/**
	 * Called in the order SetEnv, CreateQuery, QueryRoad, then QueryNext and QueryPOI as the list
	 * needs rows, with DestoryQuery last in onDestroy.
	 */
	public native void QueryRoad(String queryKey, long regionId);

	public native void QueryNext();

	public native POIParcel QueryPOI(int num);

	public native void SetEnv();

	public native void CreateQuery();

	public native void DestoryQuery();

}
