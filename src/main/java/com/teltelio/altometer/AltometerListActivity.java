/*
 * Shows stored altometer records in a list, newest first, and lets the user clear them all.
 * onCreate either reuses an adapter kept across a configuration change or builds a new one and
 * starts an asynchronous query. MyQueryHandler first loads a page of 100 rows and, when that page
 * is full, requests the unlimited result. Each finished query reaches initCursor, which hands the
 * cursor to MyAdapter.changeCursor; that method also keeps the activity's mCursor in step.
 * initCursor then shows the delete button only when rows exist.
 */
package com.teltelio.altometer;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.provider.TeltelioStore;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.settings.configs.TeltelioHwnd;

public class AltometerListActivity extends ListActivity implements
		View.OnClickListener, TeltelioDefs {

	/**
	 * Request code matched in onActivityResult to recognise the clear-all confirmation.
	 */
	private final static int REQ_CODE = 0;
	private MyAdapter mAdapter = null;
	private ListView mListView = null;
	/**
	 * Cursor currently shown, written only by MyAdapter.changeCursor; initCursor reads it after
	 * the swap to tell a real result from a cleared one.
	 */
	private Cursor mCursor = null;
	/**
	 * Set when the adapter is handed to the next instance, so onDestroy leaves its cursor open for
	 * reuse.
	 */
	private boolean mAdapterRetained = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);
		TeltelioHwnd.addActivity(this);
		// initialize the activity
		init();

		mListView = getListView();
		mListView.setOnCreateContextMenuListener(this);
		mListView.setTextFilterEnabled(true);
		// Non-null only after a configuration change where onRetainNonConfigurationInstance
		// returned the old adapter; its cursor is reused and no new query runs. Its activity
		// reference is pointed at this instance because changeCursor and the query handler call
		// back through it.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();

		if (mAdapter != null) {
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
		} else {
			// The adapter starts with no cursor and empty column mappings; rows are bound by hand
			// in bindView and the cursor arrives later through initCursor.
			mAdapter = new MyAdapter(getApplication(), this,
					R.layout.list_item, null, new String[] {}, new int[] {});
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
			// Asynchronous, so the list fills only when onQueryComplete runs.
			getHistoryCursor(mAdapter.getQueryHandler(), null, true);
		}

		TeltelioTools.setListDivider(this, getListView());
	}

	@Override
	protected void onDestroy() {
		// The adapter's cursor and mCursor are normally the same object, because changeCursor
		// keeps them in step. Both are closed here unless the adapter is kept for the next instance.
		if (mAdapter != null && !mAdapterRetained) {
			Cursor c = mAdapter.getCursor();
			if (c != null) {
				c.close();
			}
		}

		if (mCursor != null && !mAdapterRetained) {
			mCursor.close();
		}

		mCursor = null;
		setListAdapter(null);
		mAdapter = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// onDestroy runs on this instance after this call during a configuration change; without
		// the flag it would close the cursor the next instance reuses.
		mAdapterRetained = mAdapter != null;
		return mAdapter;
	}

	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivDelete:

			Intent iClear = new Intent(AltometerListActivity.this,
					ClearRecordActivity.class);
			iClear.putExtra("title_name", getString(R.string.go_clear_all_history));
			startActivityForResult(iClear, REQ_CODE);

			break;
		default:
			break;
		}

	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_CODE && resultCode == RESULT_OK) {
			ContentResolver resolver = getContentResolver();
			// A null selection removes every record; the list is then queried again so the empty
			// result reaches initCursor, which can hide the delete button.
			resolver.delete(TeltelioStore.AltometerColumns.CONTENT_URI, null, null);
			getHistoryCursor(mAdapter.getQueryHandler(), null, true);
		}
	}

	/**
	 * Adds the header bar at the top and the control bar at the bottom of the main layout, then
	 * fits the list container between them; only the finish and delete controls stay visible.
	 */
	private void init() {

		LayoutInflater factory = LayoutInflater.from(this);

		RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.main);
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(
				R.layout.control_down_close_delete_updown, null);

		LinearLayout layoutHeader = (LinearLayout) viewHeader
				.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl
				.findViewById(R.id.control_down_close_delete_updown);

		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivDelete).setOnClickListener(this);
		viewControl.findViewById(R.id.ivUp).setVisibility(View.GONE);
		viewControl.findViewById(R.id.ivDown).setVisibility(View.GONE);

		RelativeLayout.LayoutParams header = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		header.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		RelativeLayout.LayoutParams control = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		control.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout.LayoutParams listview = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// ABOVE and BELOW refer to the ids of the inflated bars, which are added to the same
		// RelativeLayout.
		listview.addRule(RelativeLayout.ABOVE, R.id.control_down_close_delete_updown);
		listview.addRule(RelativeLayout.BELOW, R.id.header_title);

		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);

		try {
			layoutMain.addView(layoutHeader, header);
			layoutMain.addView(layoutControl, control);
			rlListView.setLayoutParams(listview);
		} catch (IllegalStateException e) {

		}

		((TextView) findViewById(R.id.tvHeaderTitle))
				.setText(R.string.altometer_list_title);
	}

	/**
	 * Queries all records, newest first, with a distinct parameter on the URI; a null handler is
	 * rejected. In async mode doQuery returns null and the result arrives through onQueryComplete
	 * instead.
	 */
	private Cursor getHistoryCursor(MyAdapter.MyQueryHandler queryhandler,
			String filter, boolean async) {
		if (queryhandler == null) {
			throw new IllegalArgumentException();
		}

		final String sortOrder = "datetime DESC";
		Uri uri = TeltelioStore.AltometerColumns.CONTENT_URI.buildUpon()
				.appendQueryParameter("distinct", "true").build();
		Cursor ret = queryhandler.doQuery(uri, null, null, null, sortOrder,
				async);
		if (ret != null && async) {
			initCursor(ret, false);
		}
		return ret;
	}

	/**
	 * The cursor goes to the adapter first because changeCursor is what updates mCursor, so the
	 * branch below sees the new state. mCursor is null after a null cursor or when the activity
	 * was finishing, and then any open context menu is closed. Otherwise the delete button is
	 * VISIBLE for a count of 3, INVISIBLE for 0.
	 */
	public void initCursor(Cursor newCursor, boolean isLimited) {
		if (mAdapter != null) {
			mAdapter.changeCursor(newCursor);

			if (mCursor == null) {
				closeContextMenu();

			} else {

				if (newCursor != null && newCursor.getCount() > 0) {
					findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.ivDelete).setVisibility(View.INVISIBLE);
				}

			}
		}
	}

	/**
	 * Cursor adapter that owns the query handler and fills each row's two text lines from the name
	 * and height columns.
	 */
	class MyAdapter extends SimpleCursorAdapter {

		private AltometerListActivity mActivity = null;
		private MyQueryHandler mQueryHandler = null;
		/**
		 * Column indices of name and height, looked up again for each new cursor; they stay 0
		 * until a non-null cursor is seen.
		 */
		private int mName;
		private int mHeight;

		public MyAdapter(Context context, AltometerListActivity activity,
				int layout, Cursor cursor, String[] from, int[] to) {
			super(context, layout, cursor, from, to);

			mQueryHandler = new MyQueryHandler(context.getContentResolver());

			getColumnIndices(cursor);
		}

		public MyQueryHandler getQueryHandler() {
			return mQueryHandler;
		}

		public void setActivity(AltometerListActivity activity) {
			mActivity = activity;
		}

		private void getColumnIndices(Cursor cursor) {
			if (cursor != null) {
				mName = cursor.getColumnIndexOrThrow("name");
				mHeight = cursor.getColumnIndexOrThrow("height");
			}
		}

		public void changeCursor(Cursor cursor) {
			// A result arriving after finish() is closed at once and replaced by null, so no
			// cursor stays attached to a closing list.
			if (mActivity.isFinishing() && cursor != null) {
				cursor.close();
				cursor = null;
			}

			// Re-binding happens only for a different cursor; indices are fetched again since
			// columns may sit at other positions, and super.changeCursor closes the old cursor.
			if (cursor != mActivity.mCursor) {
				mActivity.mCursor = cursor;
				getColumnIndices(cursor);
				super.changeCursor(cursor);
			}
		}

		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = super.newView(context, cursor, parent);
			// Storing both TextViews in the row's tag lets bindView skip findViewById when rows
			// are reused.
			ViewHolder vh = new ViewHolder();
			vh.line1 = ((TextView) v.findViewById(R.id.line1));
			vh.line2 = ((TextView) v.findViewById(R.id.line2));
			v.setTag(vh);
			return v;
		}

		public void bindView(View view, Context context, Cursor cursor) {
			// With empty from/to arrays the superclass binds no columns, so both lines are filled
			// here.
			super.bindView(view, context, cursor);

			ViewHolder vh = (ViewHolder) view.getTag();
			vh.line1.setText(cursor.getString(mName));

			String height = cursor.getString(mHeight);
			// The stored height text is shown with the meter suffix appended, e.g. "152" followed
			// by that string.
			vh.line2.setText(height + getString(R.string.chinese_meter));
		}

		class ViewHolder {
			TextView line1;
			TextView line2;
		}

		class MyQueryHandler extends AsyncQueryHandler {

			/**
			 * Carries the unlimited query so onQueryComplete can repeat it without the row limit.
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

			public Cursor doQuery(Uri uri, String[] projection,
					String selection, String[] selectionArgs,
					String sortOrder, boolean async) {
				Cursor ret = null;
				if (async) {
					// Get 100 results first, which is enough to allow the user
					// to see some data while the rest of the results are
					// loaded.
					Uri limitUri = uri.buildUpon()
							.appendQueryParameter("limit", "100").build();

					// Keep the unlimited query so the full result can be
					// requested once the first page has arrived.
					final QueryArgs args = new QueryArgs();
					args.uri = uri;
					args.projection = projection;
					args.selection = selection;
					args.selectionArgs = selectionArgs;
					args.sortOrder = sortOrder;

					// Token 0 marks the limited first page; the args cookie holds the unlimited
					// query.
					startQuery(0, args, limitUri, projection, selection,
							selectionArgs, sortOrder);
				} else {
					// Synchronous path queries on the calling thread and returns the cursor
					// directly.
					ContentResolver resolver = mActivity.getContentResolver();
					if (resolver == null) {
						return null;
					}
					ret = resolver.query(uri, projection, selection,
							selectionArgs, sortOrder);
				}
				return ret;
			}

			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor cursor) {
				// Each completed query replaces the shown cursor, so the 100-row page is swapped
				// for the full result once that arrives.
				mActivity.initCursor(cursor, cookie != null);

				// If the limited query returned 100 rows there might be
				// more, so fire off another query requesting all of the
				// items.
				if ((token == 0) && (cookie != null) && (cursor != null)
						&& (cursor.getCount() >= 100)) {
					final QueryArgs args = (QueryArgs) cookie;
					// Token 1 and a null cookie, so this second result never starts another query.
					startQuery(1, null, args.uri, args.projection,
							args.selection, args.selectionArgs, args.sortOrder);
				}
			}
		}
	}

}
