/*
 * Shows a list of search sub-categories for one POI category and hands the tapped entry on to
 * BaiduMapDisplayActivity. The category's string array is chosen by the int extra
 * "baidu_poi_big_category_type". onCreate fills the adapter from getData before init adds the
 * header and bottom bar, so the list has its rows before its layout is adjusted. init copies the
 * title, the "center_type" flag and the "Parcelable" centre POI from the launching intent.
 * onListItemClick forwards the flag and POI unchanged, together with the tapped text under NAME.
 * Nothing is launched without a network connection.
 */
package com.teltelio.baidumap;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the sub-categories of one big POI category. Tapping a row opens
 * BaiduMapDisplayActivity and passes the row's text as the search type.
 */
public class BaiduMapSearchSubActivity extends ListActivity implements
		View.OnClickListener, TeltelioDefs {

	/**
	 * Extra key under which the tapped sub-category text is passed to BaiduMapDisplayActivity.
	 */
	public static final String NAME = "title_name";

	private SimpleAdapter mAdapter = null;
	/**
	 * Read from the "center_type" extra in init, defaulting to true when the extra is absent or
	 * there is no intent, and forwarded as is.
	 */
	private boolean bLocationCenter = true;
	/**
	 * Centre POI from the launching intent; stays null if the extra is absent, and that null is
	 * forwarded too.
	 */
	private POIParcel centerPoi = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);
		TeltelioHwnd.addActivity(this);
		// The adapter binds each row's "name" entry to the line1 TextView; getData must use the
		// same key, and onListItemClick reads it back.
		mAdapter = new SimpleAdapter(this, getData(),
				R.layout.list_item_single_line, new String[] { "name" },
				new int[] { R.id.line1 });

		setListAdapter(mAdapter);
		TeltelioTools.setListDivider(this, getListView());
		init();
	}

	/**
	 * Builds one map per string in the category's array, in array order, each holding only the key
	 * "name". The seven cases differ only in which string array they read. A type value matching
	 * no case leaves the list empty, so an extra of, say, 99 shows a screen with no rows rather
	 * than failing.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// big category type, restaurant (14) by default
		int typeValue = getIntent().getIntExtra(
				"baidu_poi_big_category_type", 14);
		String[] arraylist;
		switch (typeValue) {
		case 14:
			arraylist = getResources().getStringArray(
					R.array.baidu_poi_big_category_restaurant);
			for (String str : arraylist) {
				Map<String, Object> settingItem = new HashMap<String, Object>();
				settingItem.put("name", str);
				list.add(settingItem);
			}
			break;

		case 13:
			arraylist = getResources().getStringArray(
					R.array.baidu_poi_big_category_shopping);
			for (String str : arraylist) {
				Map<String, Object> settingItem = new HashMap<String, Object>();
				settingItem.put("name", str);
				list.add(settingItem);
			}
			break;

		case 20:
			arraylist = getResources().getStringArray(
					R.array.baidu_poi_big_category_stay);
			for (String str : arraylist) {
				Map<String, Object> settingItem = new HashMap<String, Object>();
				settingItem.put("name", str);
				list.add(settingItem);
			}
			break;

		case 21:
			arraylist = getResources().getStringArray(
					R.array.baidu_poi_big_category_bank);
			for (String str : arraylist) {
				Map<String, Object> settingItem = new HashMap<String, Object>();
				settingItem.put("name", str);
				list.add(settingItem);
			}
			break;

		case 22:
			arraylist = getResources().getStringArray(
					R.array.baidu_poi_big_category_entertaiment);
			for (String str : arraylist) {
				Map<String, Object> settingItem = new HashMap<String, Object>();
				settingItem.put("name", str);
				list.add(settingItem);
			}
			break;

		case 23:
			arraylist = getResources().getStringArray(
					R.array.baidu_poi_big_category_life);
			for (String str : arraylist) {
				Map<String, Object> settingItem = new HashMap<String, Object>();
				settingItem.put("name", str);
				list.add(settingItem);
			}
			break;

		case 12:
			arraylist = getResources().getStringArray(
					R.array.baidu_poi_big_category_traffic);
			for (String str : arraylist) {
				Map<String, Object> settingItem = new HashMap<String, Object>();
				settingItem.put("name", str);
				list.add(settingItem);
			}
			break;

		default:
			break;
		}
		return list;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(final View v) {

		// Only ivFinish is acted on; ivUp and ivDown also get this listener in init but are
		// hidden, and any other id falls through with no effect.
		switch (v.getId()) {
		case R.id.ivFinish:

			finish();

			break;
		default:
			break;
		}
	}

	@Override
	public void onAttachedToWindow() {

		// window type 2004
		getWindow().setType(2004);
		super.onAttachedToWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// No key is handled here; every key goes to the superclass.
		switch (keyCode) {

		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/*
	 * 初始化
	 */
	private void init() {

		// Inflates the header and bottom control without a parent, then pins them to the top and
		// bottom of the main RelativeLayout. The list container is stretched between them,
		// anchored on the ids header_title and control_down_close_updown.
		LayoutInflater mInflater = LayoutInflater.from(this);

		RelativeLayout mMain = (RelativeLayout) (this.findViewById(R.id.main));

		View mHeaderView = mInflater.inflate(R.layout.header_title, null);
		View mDownControl = mInflater.inflate(
				R.layout.control_down_close_updown, null);

		LinearLayout mHeader = (LinearLayout) mHeaderView
				.findViewById(R.id.header_title);
		LinearLayout mDownControlTmp = (LinearLayout) mDownControl
				.findViewById(R.id.control_down_close_updown);

		mDownControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		mDownControl.findViewById(R.id.ivUp).setOnClickListener(this);
		mDownControl.findViewById(R.id.ivDown).setOnClickListener(this);
		// llEdit is made INVISIBLE rather than GONE, so it keeps its space in the bar, whereas
		// ivUp and ivDown are removed from the layout entirely.
		mDownControl.findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		mDownControl.findViewById(R.id.ivUp).setVisibility(View.GONE);
		mDownControl.findViewById(R.id.ivDown).setVisibility(View.GONE);

		RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		ll.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout.LayoutParams lvll = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// These rules name the header and bottom views that are added to mMain just below, so the
		// list ends up between the two once they are in place.
		lvll.addRule(RelativeLayout.ABOVE, R.id.control_down_close_updown);
		lvll.addRule(RelativeLayout.BELOW, R.id.header_title);

		RelativeLayout mListView = (RelativeLayout) this
				.findViewById(R.id.rlListView);

		// addView throws IllegalStateException when a view already has a parent; the exception is
		// swallowed, so the remaining steps of this block are skipped and the screen shows
		// whatever layout was already applied.
		try {
			mMain.addView(mHeader, ll);
			mMain.addView(mDownControlTmp, rl);
			mListView.setLayoutParams(lvll);
		} catch (IllegalStateException e) {

		}

		// With no intent the header title is left unset and the two fields keep their defaults of
		// true and null.
		Intent intent = getIntent();
		if (intent != null) {
			// A missing "name" extra gives null, which the TextView shows as empty text.
			String name = intent.getStringExtra("name");
			TextView tvHeaderTitle = (TextView) mHeaderView
					.findViewById(R.id.tvHeaderTitle);
			tvHeaderTitle.setText(name);

			// 地图中心
			bLocationCenter = intent.getBooleanExtra("center_type", true);

			// 获取地图中心经纬度
			centerPoi = (POIParcel) intent.getParcelableExtra("Parcelable");
		}
	}

	@Override
	protected void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		super.onListItemClick(l, v, position, id);
		// 判断是否有网络
		if (!TeltelioTools.hasNetwork(this.getApplicationContext())) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.call_network_invalid), Toast.LENGTH_SHORT)
					.show();
		} else {
			// Every row item is a HashMap built in getData, so this cast holds for each row; its
			// "name" string becomes the search type.
			@SuppressWarnings("unchecked")
			String poiSearchType = (String) ((HashMap<String, Object>) l
					.getItemAtPosition(position)).get("name");
			Intent intent = new Intent(this,
					BaiduMapDisplayActivity.class);
			intent.putExtra("center_type", bLocationCenter);
			intent.putExtra(NAME, poiSearchType);
			intent.putExtra("Parcelable", centerPoi);
			startActivity(intent);
		}
	}
}
