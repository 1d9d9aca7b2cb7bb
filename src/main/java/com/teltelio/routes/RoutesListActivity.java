/*
 * Lists stored routes by name and opens any of them in the details screen. Loading the class loads
 * three native libraries. onCreate makes sure a Route directory exists under
 * TeltelioConfig.PATH_GOU, builds the header and control bars in init, then refreshList fills
 * mRutLists from GetRoutesCount and GetRoutesName. The adapter reads mRutLists directly, so each
 * rebuild is followed by invalidating the list views. Returning from the details screen always
 * rebuilds the list, while returning from route creation rebuilds only when the native count no
 * longer matches the list size.
 */
package com.teltelio.routes;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.teltelio.android.tools.TeltelioPublic;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RoutesListActivity extends ListActivity implements
		View.OnClickListener, TeltelioDefs {
	private static final int REQ_CODE_ADD = 0;
	private static final int REQ_CODE_DETAIL = 1;

	static {
		// Loaded in the static initializer, so the libraries are in place before any native method
		// of this class is called; a missing library makes class initialization fail with
		// UnsatisfiedLinkError.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	class ViewHolders {
		TextView line1;
	}

	/**
	 * routeID keeps the native index even though routes with empty names are skipped, so a list
	 * position and a route index can differ. For example, with names "", "A", "B", list rows 0 and
	 * 1 hold routes 1 and 2.
	 */
	class StructRoute {
		int routeID;
		String routeName;
	}

	private MyAdapter mAdapter = null;
	private List<StructRoute> mRutLists = new ArrayList<StructRoute>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);
		TeltelioTools.setListDivider(this, getListView());
		TeltelioHwnd.addActivityRoute(this);

		// mkdirs also creates any missing parent directories of the Route folder.
		File file = new File(TeltelioConfig.PATH_GOU + "/Route");
		if (!file.isDirectory()) {
			file.mkdirs();
		}

		init();
		refreshList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((TeltelioPublic) getApplicationContext()).SetAddWayPointMode(false);
		mRutLists.clear();
		setListAdapter(null);
		mAdapter = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivNew:
			Intent intent = new Intent(RoutesListActivity.this,
					RouteEditListActivity.class);
			startActivityForResult(intent, REQ_CODE_ADD);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		synchronized (mRutLists) {
			// The position is mapped through mRutLists, so the stored routeID is sent rather than
			// the row number.
			StructRoute item = (StructRoute) (mRutLists.get(position));
			Intent FrmShowMapIntent = new Intent(RoutesListActivity.this,
					RoutesDetailsActivity.class);
			FrmShowMapIntent.putExtra("route_id_selected", item.routeID);
			startActivityForResult(FrmShowMapIntent, REQ_CODE_DETAIL);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_CODE_ADD:
			// When routes with empty names are skipped, the list is shorter than the native count,
			// and every return from creation then triggers a rebuild.
			int iCount = GetRoutesCount();
			if (iCount != mRutLists.size()) {
				refreshList();
			}
			break;
		case REQ_CODE_DETAIL:
			// The details screen may have deleted the route, so the list is always rebuilt.
			refreshList();
			break;
		default:
			break;
		}

	}

	private void refreshList() {
		mRutLists.clear();

		int iCount = GetRoutesCount();
		for (int i = 0; i < iCount; i++) {
			String strName = GetRoutesName(i);
			if (!TextUtils.isEmpty(strName)) {
				StructRoute obj = new StructRoute();
				obj.routeID = i;
				obj.routeName = strName;
				mRutLists.add(obj);
			}
		}
		// Forces the rows to redraw from the rebuilt list, since the adapter's getCount and
		// getView read mRutLists on each call.
		getListView().invalidateViews();
	}

	public native int GetRoutesCount();

	public native String GetRoutesName(int nRouteID);

	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);
		RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.main);
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(
				R.layout.control_down_close_new_updown, null);
		LinearLayout layoutHeader = (LinearLayout) viewHeader
				.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl
				.findViewById(R.id.control_down_close_new_updown);

		// init view
		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivNew).setOnClickListener(this);
		viewControl.findViewById(R.id.ivUp).setOnClickListener(this);
		viewControl.findViewById(R.id.ivDown).setOnClickListener(this);
		((TextView) viewHeader.findViewById(R.id.tvHeaderTitle))
				.setText(R.string.route_list);
		viewControl.findViewById(R.id.ivUp).setVisibility(View.GONE);
		viewControl.findViewById(R.id.ivDown).setVisibility(View.GONE);

		// layout
		RelativeLayout.LayoutParams header = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		header.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout.LayoutParams control = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		control.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		RelativeLayout.LayoutParams listview = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		// The list area is placed between the header bar and the control bar by referring to their
		// ids, so both bars are added to the main layout first.
		listview.addRule(RelativeLayout.ABOVE,
				R.id.control_down_close_new_updown);
		listview.addRule(RelativeLayout.BELOW, R.id.header_title);

		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);
		try {
			layoutMain.addView(layoutHeader, header);
			layoutMain.addView(layoutControl, control);
			rlListView.setLayoutParams(listview);
		} catch (IllegalStateException ise) {
		}

		// An adapter retained across a configuration change is reused when there is one; otherwise
		// a new adapter is created over the same mRutLists.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();

		if (mAdapter != null) {
			setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);
		}
	}

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mContext = null;

		public MyAdapter(Context mContext) {
			super();
			this.mContext = mContext;
			mInflater = LayoutInflater.from(this.mContext);
		}

		@Override
		public int getCount() {
			return mRutLists.size();
		}

		@Override
		public Object getItem(int position) {
			// No item object is exposed; click handling reads mRutLists directly instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			StructRoute item = mRutLists.get(position);
			ViewHolders vh;
			// A recycled row keeps its ViewHolders in the view tag, so only new rows are inflated
			// and searched for line1.
			if (view == null) {
				view = mInflater.inflate(R.layout.list_item_single_line, null);
				vh = new ViewHolders();
				vh.line1 = (TextView) view.findViewById(R.id.line1);
				view.setTag(vh);
			} else {
				vh = (ViewHolders) view.getTag();
			}
			vh.line1.setText(item.routeName);
			return view;
		}

	}
}
