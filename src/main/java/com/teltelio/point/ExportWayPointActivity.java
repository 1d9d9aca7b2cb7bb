/*
 * Lists waypoints passed in the "Parcelable" extra with a checkbox each and writes the checked
 * ones to a GPX file through the native WayPointToGpx. Check state lives in iArrayChecked,
 * parallel to mWayPointLists by position; row taps and the check-all and uncheck-all buttons
 * change it and refresh the adapter, which reads it when drawing rows. Confirming collects the
 * checked waypoints into mExportLists, makes sure the export directory exists and asks
 * InputNameActivity for a file name. onActivityResult then builds the file path and runs the
 * export, closing the screen on success.
 */
package com.teltelio.point;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.WayPointParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

// 选择导出路点列表
public class ExportWayPointActivity extends ListActivity implements
		TeltelioDefs, View.OnClickListener {

	private static final String TAG = "ExportWayPointActivity";

	private static final boolean DBG = false;
	/**
	 * One entry per waypoint at the same index, 1 for checked and 0 for unchecked; sized in init
	 * from the received list.
	 */
	private int[] iArrayChecked = null;
	private ArrayList<WayPointParcel> mWayPointLists = 
		new ArrayList<WayPointParcel>();
	/**
	 * Rebuilt on each confirm from the checked entries in list order, and handed to the export
	 * after the name prompt returns.
	 */
	private ArrayList<WayPointParcel> mExportLists = 
		new ArrayList<WayPointParcel>();
	private MyAdapter mAdapter = null;

	static {
		// The native libraries load when the class is first initialized, before WayPointToGpx can
		// be called.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	/**
	 * After a confirm this holds the directory with a trailing slash; onActivityResult appends the
	 * file name.
	 */
	private String exportPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);
		TeltelioTools.setListDivider(this, getListView());
		TeltelioHwnd.addActivity(this);
		init();

		// Reuses an adapter kept across a configuration change when one is returned, otherwise
		// creates a new one.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter != null) {
			setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);
		}
		// With no waypoints the list is hidden and a prompt is shown in its place.
		if (mWayPointLists.size() <= 0) {
			final TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
			tvPrompt.setVisibility(View.VISIBLE);
			tvPrompt.setText(getString(R.string.waypoint_no_date));
			getListView().setVisibility(View.INVISIBLE);
		}
		getListView().setOnItemClickListener(mOnItemClickListener);
	}

	/**
	 * Adds the inflated header and bottom button bar to the root layout and places the list area
	 * between them, then takes the waypoint list from the intent.
	 */
	private void init() {
		LayoutInflater mInflater = LayoutInflater.from(this);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.main);
		View viewHead = mInflater.inflate(R.layout.header_title, null);
		View viewControl = mInflater.inflate(
				R.layout.control_down_close_export, null);
		LinearLayout ll_head = (LinearLayout) viewHead
				.findViewById(R.id.header_title);
		LinearLayout ll_down = (LinearLayout) viewControl
				.findViewById(R.id.control_down_close_export);
		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivOK).setVisibility(View.VISIBLE);
		viewControl.findViewById(R.id.ivOK).setOnClickListener(this);
		viewControl.findViewById(R.id.ivCheckAll).setOnClickListener(this);
		viewControl.findViewById(R.id.ivUncheckAll).setOnClickListener(this);

		RelativeLayout.LayoutParams lp_top = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_top.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout.LayoutParams lp_down = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_down.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		RelativeLayout.LayoutParams lp_center = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		lp_center.addRule(RelativeLayout.ABOVE,
				R.id.control_down_close_export);
		lp_center.addRule(RelativeLayout.BELOW, R.id.header_title);
		RelativeLayout rl_center = (RelativeLayout) findViewById(R.id.rlListView);
		// addView throws IllegalStateException if the view already has a parent; the exception is
		// ignored so the title and list setup below still run.
		try {
			rl.addView(ll_head, lp_top);
			rl.addView(ll_down, lp_down);
			rl_center.setLayoutParams(lp_center);
		} catch (IllegalStateException ise) {
		}
		final TextView tv = (TextView) viewHead
				.findViewById(R.id.tvHeaderTitle);
		tv.setText(getString(R.string.waypoint_export_list));
		mWayPointLists.clear();
		final Intent intent = getIntent();
		if (intent != null) {
			// Replaces the list cleared above with the intent's list; iArrayChecked is sized to
			// match and starts all zero, so nothing is checked at first.
			mWayPointLists = intent.getParcelableArrayListExtra("Parcelable");
		}
		if (mWayPointLists != null) {
			iArrayChecked = new int[mWayPointLists.size()];
		}
	}

	class ViewHolders {
		public TextView line1;
		public CheckBox cbSelect;
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private Context mContext = null;
		/**
		 * Keeps one row view per position, so each position inflates once and reuses its own view;
		 * convertView is not used.
		 */
		private HashMap<Integer, View> map = 
			new HashMap<Integer, View>();

		public MyAdapter(Context con) {
			mContext = con;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mWayPointLists.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows read mWayPointLists directly instead of going through getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final WayPointParcel item = mWayPointLists.get(position);
			View view;
			final ViewHolders vh;
			if (map.get(position) == null) {
				view = mInflater.inflate(R.layout.list_item_checkbox, null);
				vh = new ViewHolders();
				vh.cbSelect = (CheckBox) view.findViewById(R.id.cbSelect);
				vh.line1 = (TextView) view.findViewById(R.id.line1);
				map.put(position, view);
				view.setTag(vh);
			} else {
				view = map.get(position);
				vh = (ViewHolders) view.getTag();
			}
			vh.line1.setText(item.getName());
			// The checkbox is reset from the stored state on every draw, so it shows iArrayChecked
			// rather than its own last tap.
			vh.cbSelect.setChecked(iArrayChecked[position] == 1 ? true : false);
			return view;
		}

	}

	private AdapterView.OnItemClickListener mOnItemClickListener = 
		new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Flips 0 to 1 or 1 to 0 for the tapped row, then redraws so the checkbox follows.
			iArrayChecked[position] = (iArrayChecked[position] == 1 ? 0 : 1);
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setListAdapter(null);
		iArrayChecked = null;
		mWayPointLists.clear();
		mWayPointLists = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivUncheckAll:// 全不选
			int i;
			for (i = 0; i < mAdapter.getCount(); i++) {
				iArrayChecked[i] = 0;
			}
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.ivCheckAll:// 全选
			for (i = 0; i < mAdapter.getCount(); i++) {
				iArrayChecked[i] = 1;
			}
			mAdapter.notifyDataSetChanged();

			break;
		case R.id.ivFinish:// 取消
			finish();
			break;

		case R.id.ivOK:// 确定
			// With entries present, at least one must be checked; otherwise a toast asks for a
			// choice and the screen stays open.
			if (iArrayChecked.length > 0) {
				boolean bChanger = false;
				for (i = 0; i < iArrayChecked.length; i++) {
					if (iArrayChecked[i] == 1) {
						bChanger = true;
						break;
					}
				}
				if (!bChanger) {
					Toast.makeText(
							getApplicationContext(),
							getString(
									R.string.waypoint_export_choose_change_data),
							Toast.LENGTH_LONG).show();
					break;
				}
			} else {
				// An empty check array comes from an empty list; then a no-data toast is shown and
				// the screen closes.
				if (mWayPointLists.size() <= 0) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.waypoint_export_no_data),
							Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(
							getApplicationContext(),
							getString(
									R.string.waypoint_export_choose_change_data),
							Toast.LENGTH_LONG).show();
				}
				break;
			}

			// mkdirs creates any missing folders under TeltelioConfig.PATH_GOU. exportPath is
			// reassigned here on each confirm, so the file name appended later never piles up
			// across attempts.
			final File path = new File(TeltelioConfig.PATH_GOU + "/export" + "/Waypoint");
			if (!path.isDirectory()) {
				path.mkdirs();
			}
			exportPath = path.getPath() + "/";

			mExportLists.clear();
			// For example, with checks {1, 0, 1} the first and third waypoints are exported, in
			// that order.
			for (i = 0; i < iArrayChecked.length; i++) {
				if (iArrayChecked[i] == 1) {
					mExportLists.add(mWayPointLists.get(i));
				}
			}
			Toast.makeText(this, getString(R.string.waypoint_export_input_name),
					Toast.LENGTH_LONG).show();
			final Intent intent1 = new Intent(this, InputNameActivity.class);
			intent1.putExtra("title_name",
					getString(R.string.waypoint_export_input_name));
			intent1.putExtra("way_point_export", true);
			startActivityForResult(intent1, REQ_INPUT_NAME);

			break;
		}
	}

	/**
	 * Request code tying the name prompt to its branch in onActivityResult.
	 */
	private static final int REQ_INPUT_NAME = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_INPUT_NAME:
			if (resultCode == Activity.RESULT_OK) {
				String exportName = "";
				if (data != null) {
					exportName = data.getStringExtra("input");
				}
				// An empty or missing name falls back to the go_waypointlist string, an underscore
				// and a 14-digit local timestamp ordered year, month, day, 24-hour hour, minute,
				// second.
				if (TextUtils.isEmpty(exportName)) {
					final Date date = new Date();
					final SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					exportName = getString(R.string.go_waypointlist) + "_"
							+ sdf.format(date);
				}
				// For example, the name "trip" gives PATH_GOU/export/Waypoint/trip.gpx.
				exportPath += (exportName + ".gpx");
				// A return of 0 is treated as success and closes the screen; any other value shows
				// a failure toast and leaves the list open so the user can confirm again.
				if (WayPointToGpx(mExportLists, exportPath) == 0) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.waypoint_export_success),
							Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.waypoint_export_fail),
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
	}

	/**
	 * Implemented in native code from the libraries loaded above; receives the selected waypoints
	 * and the full output path, and returns 0 for success as used in onActivityResult.
	 */
	public native int WayPointToGpx(ArrayList<WayPointParcel> mWayPointLists,
			String mFile);
}
