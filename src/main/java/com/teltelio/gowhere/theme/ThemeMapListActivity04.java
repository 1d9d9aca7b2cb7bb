/*
 * Shows a list of rich POI names for one second-level theme category and opens the detail screen
 * for the tapped row. onCreate reads the category id and name from the launching intent and asks
 * the native layer to load that category's data. It then builds the header, bottom control bar and
 * list. The adapter takes its row count from mCount and each name from the native data by
 * position, so the load has to come before init, and the data is released only in onDestroy.
 * Tapping a row sends the native POI id, its position and its name to ThemeMapShowImageActivity.
 */
package com.teltelio.gowhere.theme;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioHwnd;

public class ThemeMapListActivity04 extends ListActivity implements
		View.OnClickListener, TeltelioDefs {
	static {
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	private MyAdapter mAdapter = null;
	/**
	 * Stays -1 when the intent carries no id, and then no native data is loaded.
	 */
	private int level2ID = -1;
	private String level2Name = null;
	/**
	 * Row count cached by refreshList; the adapter's getCount returns this rather than querying
	 * the native layer.
	 */
	private int mCount = 0;
	/**
	 * Written by both getView and onListItemClick, each with the name for the position it is
	 * handling.
	 */
	private String richPoiName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);
		TeltelioHwnd.addActivityTopicMap(this);
		Intent intent = getIntent();
		// With no intent there is nothing to load, so the activity closes without building its
		// views.
		if (intent == null) {
			finish();
		} else {
			level2ID = intent.getIntExtra("id", -1);
			level2Name = intent.getStringExtra("name");
			// This must run before init, because init ends in refreshList, which reads the row
			// count from the data loaded here.
			if (level2ID != -1) {
				LoadRichPOIInfo(level2ID);
			}
			init();
			TeltelioTools.setListDivider(this, getListView());
		}
	}

	private native boolean LoadRichPOIInfo(int id);

	private native void FreeRichPOIInfo();

	private native int GetRpInfoCount();

	private native int GetRichPOIID(int index);

	private native String GetRpInfoName(int index);

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FreeRichPOIInfo();
		setListAdapter(null);
		mAdapter = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The list position is used directly as the index into the native rich POI data, the same
		// index getView uses for each row's name.
		int richPoiId = GetRichPOIID(position);
		richPoiName = GetRpInfoName(position);
		// ThemeMapShowImageActivity reads these three extras under the same keys.
		Intent intent = new Intent(this, ThemeMapShowImageActivity.class);
		intent.putExtra("id", richPoiId);
		intent.putExtra("index", position);
		intent.putExtra("name", richPoiName);
		startActivity(intent);
	}

	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);
		RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.main);
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(R.layout.control_down_theme, null);
		LinearLayout layoutHeader = (LinearLayout) viewHeader
				.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl
				.findViewById(R.id.control_down_theme);
		View button = viewControl.findViewById(R.id.ivFinish);
		button.setOnClickListener(this);
		TextView textView = (TextView) viewHeader
				.findViewById(R.id.tvHeaderTitle);
		textView.setText(level2Name);

		RelativeLayout.LayoutParams header = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		header.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		RelativeLayout.LayoutParams control = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		control.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// Places the list area between the header pinned to the top and the control bar pinned to
		// the bottom.
		RelativeLayout.LayoutParams listview = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		listview.addRule(RelativeLayout.ABOVE, R.id.control_down_theme);
		listview.addRule(RelativeLayout.BELOW, R.id.header_title);
		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);

		// addView throws IllegalStateException when a child already has a parent; the exception is
		// swallowed so the adapter is still set up below.
		try {
			layoutMain.addView(layoutHeader, header);
			layoutMain.addView(layoutControl, control);
			rlListView.setLayoutParams(listview);
		} catch (IllegalStateException e) {
		}

		// init adapter
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		// A retained adapter from a configuration change is reused when one is returned. Its rows
		// still come from the native data, so refreshList runs either way.
		if (mAdapter != null) {
			setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(ThemeMapListActivity04.this);
			setListAdapter(mAdapter);
		}
		refreshList();
	}

	private void refreshList() {
		mCount = GetRpInfoCount();
		// A count of zero or less hides the list and shows a no-data prompt. A positive count only
		// hides the prompt and leaves the list's visibility as it is.
		if (mCount > 0) {
			findViewById(R.id.tvPrompt).setVisibility(View.INVISIBLE);
		} else {
			TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
			tvPrompt.setVisibility(View.VISIBLE);
			tvPrompt.setText(getString(R.string.track_setting_no_data));
			getListView().setVisibility(View.INVISIBLE);
		}
		getListView().invalidateViews();
	}

	/**
	 * Holds no data of its own; it reads the outer activity's mCount and native getters.
	 */
	public class MyAdapter extends BaseAdapter {
		private Context mContext = null;
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mCount;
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
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolders holders;
			// The name is fetched from the native layer on every bind, recycled views included.
			richPoiName = GetRpInfoName(position);
			// A row is inflated only when there is no view to recycle. The holder kept in its tag
			// spares later binds the findViewById lookup.
			if (view == null) {
				view = mInflater.inflate(R.layout.list_item_single_line, null);

				holders = new ViewHolders();
				holders.line1 = (TextView) view.findViewById(R.id.line1);
				view.setTag(holders);
			} else {
				holders = (ViewHolders) view.getTag();
			}
			holders.line1.setText(richPoiName);
			return view;
		}

		class ViewHolders {
			TextView line1;
		}
	}

}
