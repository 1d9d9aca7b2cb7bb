/*
 * Shows the second-level entries under one first-level category, or the rent-car list. init reads
 * "id", "name" and "from_rent_car" from the intent. An id other than -1 loads that category
 * through native LoadRickPOI2; otherwise a true rent-car flag calls openRentCar. refreshList
 * caches GetLevel2Count in mCount, and MyAdapter and onListItemClick read names and level-2 ids by
 * position. A tap passes them to ThemeMapListActivity04. onDestroy releases whichever source init
 * chose, with the same precedence.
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
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.io.File;

public class ThemeMapListActivity03 extends ListActivity implements
		android.view.View.OnClickListener, TeltelioDefs {
	private MyAdapter mAdapter = null;
	/**
	 * -1 means no category id. It decides, in both init and onDestroy, whether the
	 * LoadRickPOI2/FreeRickPOI2 pair is used.
	 */
	private int level1ID = -1;
	private String level1Name = null;
	private int mCount = 0;
	/**
	 * Scratch value that each getView and onListItemClick call overwrites.
	 */
	private String level2Name = null;

	/**
	 * Read only when level1ID is -1, so an intent that carries both an id and the rent-car flag
	 * loads the category.
	 */
	private boolean bRentCar = false;

	static {
		// Loaded once at class initialization, before init calls any native method declared below.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);
		TeltelioHwnd.addActivityTopicMap(this);

		init();
		//不显示黑色边框
		TeltelioTools.setListDivider(this, getListView());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Mirrors the branch in init: a valid id frees the category, and otherwise the rent-car
		// flag closes the rent-car data; with neither, nothing is released.
		if (this.level1ID != -1)
			FreeRickPOI2();
		else if (bRentCar)
			CloseRentCar();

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

	public class MyAdapter extends BaseAdapter {
		private Context mContext = null;
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			super();
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// The row count comes from mCount, which refreshList sets from GetLevel2Count.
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

		class ViewHolders {
			TextView line1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each bind asks the native side for the name at this position.
			level2Name = GetLevel2Name(position);
			ViewHolders viewHolders;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.list_item_single_line, null);
				viewHolders = new ViewHolders();
				viewHolders.line1 = (TextView) convertView.findViewById(R.id.line1);
				convertView.setTag(viewHolders);
			} else {
				viewHolders = (ViewHolders) convertView.getTag();
			}
			viewHolders.line1.setText(level2Name);
			return convertView;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The list position is mapped to a level-2 id by the native side and passed on as "id".
		int level2ID = GetLevel2ID(position);
		level2Name = GetLevel2Name(position);

		Intent intent = new Intent(this, ThemeMapListActivity04.class);
		intent.putExtra("id", level2ID);
		intent.putExtra("name", level2Name);
		startActivity(intent);
	}

	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);
		// 加载布局文件主Layout
		RelativeLayout layoutMain = (RelativeLayout) this
				.findViewById(R.id.main);
		// 几种按键布局文件
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(R.layout.control_down_theme, null);
		LinearLayout layoutHeader = (LinearLayout) viewHeader
				.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl
				.findViewById(R.id.control_down_theme);
		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);

		// init layout
		LayoutParams lpHeader = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpHeader.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		LayoutParams lpControlDown = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpControlDown.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		LayoutParams lp = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ABOVE, R.id.control_down_theme);
		lp.addRule(RelativeLayout.BELOW, R.id.header_title);

		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);
		try {
			// 添加布局
			layoutMain.addView(layoutHeader, lpHeader);
			layoutMain.addView(layoutControl, lpControlDown);
			rlListView.setLayoutParams(lp);
		} catch (IllegalStateException e) {
		}

		Intent intent = this.getIntent();
		// With no intent, the activity finishes without loading anything. Unlike
		// ThemeMapListActivity02, refreshList here runs whether or not the adapter was reused.
		if (null != intent) {
			this.level1ID = intent.getIntExtra("id", -1);
			bRentCar = intent.getBooleanExtra("from_rent_car", false);
			this.level1Name = intent.getStringExtra("name");

			if (this.level1ID != -1) {
				// For example, "id" 5 calls LoadRickPOI2(5). A missing id with "from_rent_car"
				// true calls openRentCar instead.
				LoadRickPOI2(this.level1ID);
			} else if (bRentCar)
				openRentCar();

			((TextView) viewHeader.findViewById(R.id.tvHeaderTitle))
					.setText(this.level1Name);
			mAdapter = (MyAdapter) getLastNonConfigurationInstance();
			if (mAdapter != null)
				setListAdapter(mAdapter);
			else {
				mAdapter = new MyAdapter(this);
				setListAdapter(mAdapter);
			}
			refreshList();
		} else {
			finish();
		}
	}

	private void openRentCar() {
		String path = TeltelioConfig.PATH_GOU + File.separator
				+ getString(R.string.go_rent_car);
		File file = new File(path);

		do {
			// The do/while(false) lets break skip the open when PATH_GOU/<go_rent_car> is not an
			// existing directory.
			if (file.exists() && file.isDirectory()) {
			} else {
				break;
			}

			// The file opened is PATH_GOU/<go_rent_car>/<go_rent_car>.rpi.
			path += File.separator + getString(R.string.go_rent_car) + ".rpi";
			this.OpenRentCar(path);
		} while (false);
	}

	private void refreshList() {
		// Zero or a negative count shows the no-data prompt and hides the list.
		mCount = GetLevel2Count();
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
	 * Released by FreeRickPOI2 in onDestroy when level1ID is not -1.
	 */
	public native boolean LoadRickPOI2(int nLevel1ID);

	public native void FreeRickPOI2();

	public native int GetLevel2Count();

	public native int GetLevel2ID(int nIndex);

	public native String GetLevel2Name(int nIndex);

	/**
	 * Paired with CloseRentCar, which onDestroy calls whenever bRentCar is set and level1ID is -1.
	 */
	public native boolean OpenRentCar(String path);

	public native void CloseRentCar();
}
