/*
 * Lists the stored history records, newest first by datetime, and lets the user open, reuse or
 * clear them. Queries go through the adapter's MyQueryHandler. A first pass asks the provider for
 * at most 100 rows, and when that many come back a second pass fetches the full set. Each finished
 * query lands in initCursor, which hands the cursor to MyAdapter.changeCursor; that method also
 * stores it in mCursor, which the click listener reads. The adapter and its cursor are passed
 * across configuration changes through onRetainNonConfigurationInstance, so onDestroy closes
 * cursors only when nothing was retained.
 */
package com.teltelio.gowhere;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.provider.TeltelioDBManager;
import com.teltelio.android.provider.TeltelioStore;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioPublic;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

public class HistoryRecordActivity extends ListActivity implements View.OnClickListener, TeltelioDefs {
	private static final int REQ_CODE = 0;

	private MyAdapter mAdapter = null;
	private ListView mListView = null;
	/**
	 * Written by MyAdapter.changeCursor and cleared in onDestroy; the item click listener reads
	 * the clicked row from it.
	 */
	private Cursor mCursor = null;
	/**
	 * True when the adapter was handed to the next instance, which keeps onDestroy from closing a
	 * cursor that instance still uses.
	 */
	private boolean mAdapterRetained = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);

		TeltelioHwnd.addActivity(this);
		init();

		mListView = getListView();
		mListView.setOnCreateContextMenuListener(this);
		mListView.setTextFilterEnabled(true);

		// A non-null value is the adapter kept by the previous instance; it must be pointed at
		// this activity because changeCursor and the query handler call back through mActivity.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter != null) {
			mAdapter.setActivity(this);
			mCursor = mAdapter.getCursor();
			setListAdapter(mAdapter);
		} else {
			// Empty from/to arrays mean SimpleCursorAdapter binds no columns itself and bindView
			// fills the rows; the cursor starts null and arrives from the asynchronous query.
			mAdapter = new MyAdapter(getApplication(), this, R.layout.list_item, null,
					new String[] {}, new int[] {});
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
			getHistoryCursor(mAdapter.getQueryHandler(), null, true);
		}
		mListView.setOnItemClickListener(mItemListener);
		TeltelioTools.setListDivider(this, getListView());
	}
	
	protected void onResume() {
        super.onResume();
        // 任何状态顺势刷新应该刷新数据
		if (mAdapter != null) {
			// Reruns the history query each time the screen returns to the foreground, so changes
			// made elsewhere show up; on first launch this follows the query already started in
			// onCreate.
			getHistoryCursor(mAdapter.getQueryHandler(), null, true);
		}
	}

	protected void onDestroy() {
		// Cursors are left open when the adapter was retained, since the next instance keeps using
		// them.
		if (mAdapter != null && !mAdapterRetained) {
			Cursor c = mAdapter.getCursor();
			if (c != null)
				c.close();
		}
		if (mCursor != null && !mAdapterRetained)
			mCursor.close();
		mCursor = null;

		setListAdapter(null);
		mAdapter = null;
		super.onDestroy();
	}

	public Object onRetainNonConfigurationInstance()    { 
		// onDestroy runs after this, so recording the handoff here lets it skip closing the
		// cursor.
		mAdapterRetained = mAdapter != null;
		return mAdapter;   
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		// Opens a confirmation screen; the history is cleared only in onActivityResult when it
		// returns RESULT_OK.
		case R.id.ivDelete: {
			Intent intent = new Intent(this, ClearRecordActivity.class);
			intent.putExtra("title_name", getString(R.string.go_clear_all_record));
			startActivityForResult(intent, REQ_CODE);
		}
			break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQ_CODE:
			if (resultCode == RESULT_OK) {
				// Deletes every history row, then re-queries so the list and the delete icon
				// reflect the empty table.
				TeltelioDBManager.deleteHistoryAll(getApplicationContext());
				getHistoryCursor(mAdapter.getQueryHandler(), null, true);
			}
			break;
		}
	}

	/**
	 * Inflates the header and the bottom control bar, pins them to the top and bottom of the root
	 * layout, and fits the list container between them with ABOVE/BELOW rules.
	 */
	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);
		RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.main);
		final View viewHeader = factory.inflate(R.layout.header_title, null);
		final View viewControl = factory.inflate(R.layout.control_down_close_delete_updown, null);

		LinearLayout layoutHeader = (LinearLayout) viewHeader.findViewById(R.id.header_title);
		LinearLayout layoutControl =(LinearLayout) viewControl.findViewById(R.id.control_down_close_delete_updown);

		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivDelete).setOnClickListener(this);
		
		viewControl.findViewById(R.id.ivUp).setOnClickListener(this);
		viewControl.findViewById(R.id.ivDown).setOnClickListener(this);
		// The up/down buttons are hidden here, leaving only close and delete.
		viewControl.findViewById(R.id.ivUp).setVisibility(View.GONE);
		viewControl.findViewById(R.id.ivDown).setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams header = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		header.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		RelativeLayout.LayoutParams control = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		control.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout.LayoutParams listview = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		listview.addRule(RelativeLayout.ABOVE, R.id.control_down_close_delete_updown);
		listview.addRule(RelativeLayout.BELOW, R.id.header_title);
		
		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);
		// addView throws IllegalStateException when the view already has a parent; that case is
		// caught and the remaining layout steps in this block are skipped.
		try {
			layoutMain.addView(layoutHeader, header);
			layoutMain.addView(layoutControl, control);
			
			rlListView.setLayoutParams(listview);
		} catch (IllegalStateException e){
		}
		
		((TextView)findViewById(R.id.tvHeaderTitle)).setText(R.string.go_historyrecord);
	}
	

	/**
	 * 查询历史记录，按时间倒序
	 */
	private Cursor getHistoryCursor(MyAdapter.MyQueryHandler queryhandler, String filter,
			boolean async) {
		if (queryhandler == null) {
			throw new IllegalArgumentException();
		}

		String[] cols = null;
		String whereClause = null;
		String[] selectionArgs = null;

		String[] ccols = cols;
		String where = whereClause == null ? whereClause : "";
		String whereArgs[] = selectionArgs;
		// Newest entries first; distinct=true travels as a URI query parameter for the history
		// provider to read.
		String orderBy = "datetime DESC";
		Uri uri = TeltelioStore.HistoryColumns.CONTENT_URI.buildUpon()
				.appendQueryParameter("distinct", "true").build();
		// In async mode doQuery returns null, so the branch below is skipped and the cursor
		// reaches the adapter through onQueryComplete instead.
		Cursor ret = queryhandler.doQuery(uri, ccols, where, whereArgs, orderBy, async);
		if (ret != null && async == true) {
			initCursor(ret, false);
		}
		return ret;
	}

	/**
	 * Called with every completed query. The adapter swap comes first because it updates mCursor,
	 * which the checks below read.
	 */
	public void initCursor(final Cursor newCursor, boolean isLimited) {
		if (mAdapter != null) {
			mAdapter.changeCursor(newCursor);

			// A null mCursor means the swap left no cursor (a null result, or the activity is
			// finishing), so any open context menu is closed.
			if (mCursor == null) {
				closeContextMenu();
			} else {
				// An empty history hides the delete icon, since there is nothing to clear, and
				// resets the stored history name setting to 0.
				if (newCursor == null || newCursor.getCount() <= 0) {
					findViewById(R.id.ivDelete).setVisibility(View.INVISIBLE);
					//认为没有发生操作
					TeltelioConfig.getInstance().setHistoryName(0);
				} else {
					findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
				}
			}

		} else if (newCursor != null) {
			newCursor.close();
		}
	}
	/**
	 * Binds history rows to list_item views, with the name on line1 and the address on line2, and
	 * owns the query handler that feeds it cursors.
	 */
	class MyAdapter extends SimpleCursorAdapter {

		private HistoryRecordActivity mActivity = null;
		private MyQueryHandler mQueryHandler = null;
		/**
		 * Column indices cached by getColumnIndices; they stay 0 until the first non-null cursor
		 * arrives, because the constructor receives a null cursor.
		 */
		private int mName;
		private int mAddr;

		public MyAdapter(Context context, HistoryRecordActivity activity, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);

			mQueryHandler = new MyQueryHandler(context.getContentResolver());
			getColumnIndices(c);
		}

		public MyQueryHandler getQueryHandler() {
			return mQueryHandler;
		}

		public void setActivity(HistoryRecordActivity newactivity) {
			mActivity = newactivity;
		}

		/**
		 * getColumnIndexOrThrow throws if the cursor lacks a name or address column; a null cursor
		 * leaves the previous indices in place.
		 */
		private void getColumnIndices(Cursor cursor) {
			if (cursor != null) {
				mName = cursor.getColumnIndexOrThrow("name");
				mAddr = cursor.getColumnIndexOrThrow("address");
			}

		}

		@Override
		public void changeCursor(Cursor cursor) {
			// 如果被销毁了，则释放游标
			if (mActivity.isFinishing() && cursor != null) {
				cursor.close();
				cursor = null;
			}
			// Skips the swap when the cursor is already current; super.changeCursor closes the old
			// cursor, which is why onDestroy only closes what remains.
			if (cursor != mActivity.mCursor) {
				mActivity.mCursor = cursor;
				try {
					super.changeCursor(cursor);
					getColumnIndices(cursor);
				} catch (IllegalStateException e) {
				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = super.newView(context, cursor, parent);
			ViewHolder vh = new ViewHolder();
			vh.line1 = (TextView) v.findViewById(R.id.line1);
			vh.line2 = (TextView) v.findViewById(R.id.line2);
			v.setTag(vh);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);

			// Uses the ViewHolder tag set in newView, so findViewById is not repeated for every
			// bind.
			ViewHolder vh = (ViewHolder) view.getTag();
			String addresses = cursor.getString(mAddr);
			vh.line1.setText(cursor.getString(mName));
			// A null or empty address hides line2, so the row shows the name alone.
			if (addresses != null && addresses.length() > 0) {
				vh.line2.setText(addresses);
				vh.line2.setVisibility(View.VISIBLE);
			} else {
				vh.line2.setVisibility(View.GONE);
			}

		}

		/**
		 * Runs queries off the UI thread and reports results through onQueryComplete; token 0
		 * marks the first, limited pass and token 1 the full pass.
		 */
		class MyQueryHandler extends AsyncQueryHandler {

			/**
			 * Holds the unlimited query so onQueryComplete can repeat it without the limit.
			 */
			class QueryArgs {
				public Uri uri;
				public String[] projection;
				public String selection;
				public String[] selectionArgs;
				public String sortOrder;
			}

			MyQueryHandler(ContentResolver res) {
				super(res);
			}

			public Cursor doQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
					String sortOrder, boolean async) {
				if (async) {
					// 获取最后的100条历史记录
					Uri limituri = uri.buildUpon().appendQueryParameter("limit", "100").build();
					QueryArgs args = new QueryArgs();
					args.uri = uri;
					args.projection = projection;
					args.selection = selection;
					args.selectionArgs = selectionArgs;
					args.sortOrder = sortOrder;
					startQuery(0, args, limituri, projection, selection, selectionArgs, sortOrder);
					return null;
				}
				// The synchronous path returns the cursor directly and does not touch the adapter.
				ContentResolver resolver = mActivity.getContentResolver();
				if (resolver == null) {
					return null;
				}
				return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
			}

			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				// Every result, limited or full, replaces the adapter's cursor.
				mActivity.initCursor(cursor, cookie != null);
				// 结果达到上限时，再查询全部记录
				if (token == 0 && cookie != null && cursor != null && !cursor.isClosed()
						&& cursor.getCount() >= 100) {
					QueryArgs args = (QueryArgs) cookie;
					startQuery(1, null, args.uri, args.projection, args.selection,
							args.selectionArgs, args.sortOrder);
				}
			}
		}

		class ViewHolder {
			TextView line1;
			TextView line2;
		}
	}
	
	/**
	 * Turns the clicked row into a POIParcel and acts on it depending on how this screen was
	 * started.
	 */
	AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
			// The list position indexes the same mCursor the adapter shows; a null cursor or an
			// out-of-range position ignores the click.
			if (mCursor == null || !mCursor.moveToPosition(position)) {
				return;
			}
			
			long id = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
			long PoiId = mCursor.getLong(mCursor.getColumnIndexOrThrow("PoiId"));
			long cityId = mCursor.getLong(mCursor.getColumnIndexOrThrow("cityId"));
			long childNum = mCursor.getLong(mCursor
					.getColumnIndexOrThrow("child_number"));
			long longitude = mCursor.getLong(mCursor
					.getColumnIndexOrThrow("longitude"));
			long latitude = mCursor.getLong(mCursor
					.getColumnIndexOrThrow("latitude"));
			String name = mCursor.getString(mCursor
					.getColumnIndexOrThrow("name"));
			String address = mCursor.getString(mCursor
					.getColumnIndexOrThrow("address"));
			String phone = mCursor.getString(mCursor
					.getColumnIndexOrThrow("phone"));

			// 标注添加途经点
			TeltelioPublic appState = (TeltelioPublic) getApplicationContext();
			POIParcel poi = new POIParcel(PoiId, cityId, childNum, longitude,
					latitude, name, address, phone);
			Intent data = getIntent();
			// When started to pick a nearby point, the POI is returned to the caller and the
			// screen closes.
			if (data != null  &&  data.getBooleanExtra("NearPoint",  false))  {
				Intent result = new Intent();
				result.putExtra("Parcelable", poi);
				setResult(RESULT_OK, result);
				finish();
			} else if (data != null  &&  data.getBooleanExtra("compass_navigate",  false))  {
				// 罗盘进行导航
				Intent result = new Intent();
				result.putExtra("Parcelable", poi);
				boolean bSelected = data.getBooleanExtra("compass_navigate_select", false);
				result.putExtra("compass_navigate_select",  bSelected);
				setResult(RESULT_OK, result);
				finish();
			} else if (appState != null  &&  appState.GetAddWayPointMode())  {
				// 添加标注点为途径点
				appState.SetAddedWayPointName(name);
				// Coordinates are narrowed from long to int for the app-wide waypoint state before
				// switching to the main activity.
				appState.SetAddedWayPointCoorX((int)longitude);
				appState.SetAddedWayPointCoorY((int)latitude);
				TeltelioHwnd.switchMainActivity();
			}
			else {
				// Default case: opens the POI on the map, updates this record's time and
				// re-queries so the list reflects the change.
				Intent intent = new Intent(getApplicationContext(), ExploreMapActivity.class);
				intent.putExtra("details_type", 0);
				intent.putExtra("Parcelable", poi);
				startActivity(intent);
				TeltelioDBManager.updateHistoryTime(getApplicationContext(), id);
				getHistoryCursor(mAdapter.getQueryHandler(), null, true);
			}
		}
	};
}
