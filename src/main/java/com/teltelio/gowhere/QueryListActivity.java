/*
 * Serves as the base screen for a list of search results, filled through messages on the main
 * thread. onCreate sets up the native environment and binds an empty list to an adapter that shows
 * each entry's "name" value. Results arrive as MSG_ADD_OBJECT messages carrying a Map, and each
 * one is appended and shown at once. A later MSG_REFERSH_UI hides the progress dialog and shows
 * either the list or a "not found" prompt.
 */
package com.teltelio.gowhere;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

abstract public class QueryListActivity extends ListActivity {
	// Native libraries backing SetEnv() and the search engine
	static {
		// Loaded once when the class loads, so the native SetEnv call in onCreate can resolve.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	protected static final int MSG_REFERSH_UI = 1;
	protected static final int MSG_ADD_OBJECT = 2;
	protected static final int DLG_SHOW_PROGRESS = 3;
	protected static final int DLG_HIDE_PROGRESS = 4;

	private static final String TAG = "QueryListActivity";
	private static final boolean DBG = false;

	protected List<Map<String, Object>> mSearchList = null;
	protected SimpleAdapter mAdapter = null;
	protected ProgressDialog mDialog = null;

	protected String mProgressMsg = null;

	public native void SetEnv();

	abstract protected void RefreshSearchRusult();

	abstract protected void GetSingleSearchResult(long lSDEType,
			long lActuralID, long lSDEClassID, long lSDESubClassID,
			long lChainID, String name, String address, String telNumber);

	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_REFERSH_UI:
				// Drops refresh messages still queued, so a burst of requests leads to one redraw.
				mHandler.removeMessages(MSG_REFERSH_UI);
				// The hide is queued rather than done here, so it runs after this refresh
				// finishes.
				mHandler.sendEmptyMessage(DLG_HIDE_PROGRESS);

				// With zero results the list is hidden and the prompt text takes its place.
				if (mSearchList.size() <= 0) {
					getListView().setVisibility(View.INVISIBLE);
					final TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
					tvPrompt.setText(getString(R.string.not_found_data));
					tvPrompt.setVisibility(View.VISIBLE);
				} else {
					getListView().setVisibility(View.VISIBLE);
					getListView().invalidateViews();

					final TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
					tvPrompt.setVisibility(View.INVISIBLE);
				}
				break;
			case MSG_ADD_OBJECT: // Singal data change
				// The unchecked cast requires msg.obj to be a Map whose "name" key holds the text
				// to show.
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				synchronized (mSearchList) {
					mSearchList.add(map);
					if (null != mAdapter) {
						mAdapter.notifyDataSetChanged();
					}
				}
				break;
			case DLG_SHOW_PROGRESS:
				mHandler.removeMessages(DLG_SHOW_PROGRESS);
				// showDialog passes this same constant as the dialog id to the activity's
				// onCreateDialog.
				showDialog(DLG_SHOW_PROGRESS);
				break;
			case DLG_HIDE_PROGRESS:
				mHandler.removeMessages(DLG_HIDE_PROGRESS);
				if (mDialog != null)
					mDialog.dismiss();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);
		
		SetEnv();

		mProgressMsg = getString(R.string.data_loading);

		mSearchList = new ArrayList<Map<String, Object>>();
		// The adapter reads mSearchList directly, so adding to it and calling notifyDataSetChanged
		// updates the view.
		mAdapter = new SimpleAdapter(this, mSearchList,
				R.layout.list_item_single_line, new String[] { "name" },
				new int[] { R.id.line1 });
		setListAdapter(mAdapter);

		TeltelioTools.setListDivider(this, getListView());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSearchList.clear();
		setListAdapter(null);

		mDialog = null;
		mAdapter = null;
		mSearchList = null;
		mProgressMsg = null;
	}
}
