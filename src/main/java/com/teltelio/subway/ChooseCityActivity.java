/*
 * Lets the user pick a city, then opens the subway home screen for it. onCreate registers this
 * screen in TeltelioHwnd's general list, builds the header and footer around the list, clears
 * mSearchList and attaches a scroll listener. It then starts a native query with an empty key.
 * Each result handed to GetSingleSearchResult is packed into a map and posted to mHandler as
 * message 2, and RefreshSearchRusult posts message 1. Stopping a scroll with the last row visible
 * asks the native side for the next page. Tapping a row stores that city's id and name in
 * TeltelioConfig and starts SubwayActivity.
 */
package com.teltelio.subway;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.gowhere.QueryListActivity;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.HashMap;
import java.util.Map;

public class ChooseCityActivity  extends QueryListActivity implements View.OnClickListener,TeltelioDefs {

	/**
	 * Native methods: a Java call fails with UnsatisfiedLinkError unless their library is loaded.
	 */
	public native void queryForNext();
	public native void queryKeyForCity( String key );
	
	public static final String RESULT_NAME  = "result_name";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets TeltelioHwnd.switchMainActivity or deleteAllActivty finish this screen later.
		TeltelioHwnd.addActivity(this);
		init();
		
		getListView().setOnScrollListener(mScrollListener);
		// Runs last, after init has cleared old rows and the scroll listener is attached.
		queryKeyForCity("");
	}

	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);
		// R.id.main must be a RelativeLayout in the layout that the base class sets, or this cast
		// fails.
		RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.main);
		View header_title = factory.inflate(R.layout.header_title, null);
		View control_buttom = factory.inflate(
				R.layout.control_down_close_updown, null);
		LinearLayout llHeaderTitle = (LinearLayout) header_title
				.findViewById(R.id.header_title);
		LinearLayout llControlDC = (LinearLayout) control_buttom
				.findViewById(R.id.control_down_close_updown);
		
		control_buttom.findViewById(R.id.ivFinish).setOnClickListener(this);
		control_buttom.findViewById(R.id.ivUp).setOnClickListener(this);
		control_buttom.findViewById(R.id.ivDown).setOnClickListener(this);
		// INVISIBLE hides llEdit but keeps its space in the footer.
		control_buttom.findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		
		TextView tv = (TextView)header_title.findViewById(R.id.tvHeaderTitle);
		tv.setText(R.string.choose_city);

		// 加载头
		RelativeLayout.LayoutParams myParams_header_title = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		myParams_header_title.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		// 加载底
		RelativeLayout.LayoutParams myParams_cDc = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		myParams_cDc.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout.LayoutParams myParams_listview = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		// The list is placed between the footer and the header, which are added just below.
		myParams_listview.addRule(RelativeLayout.ABOVE, R.id.control_down_close_updown);
		myParams_listview.addRule(RelativeLayout.BELOW, R.id.header_title);

		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);
		
		// addView throws IllegalStateException when the child already has a parent; the catch then
		// skips the remaining steps and the screen shows without them.
		try {
			rlMain.addView(llHeaderTitle, myParams_header_title);
			rlMain.addView(llControlDC, myParams_cDc);
			rlListView.setLayoutParams(myParams_listview);
		} catch (IllegalStateException e) {
		}
		 
		// Cleared while holding the list's own monitor, so no rows from an earlier query remain
		// before the first query starts.
		synchronized (mSearchList) {
			mSearchList.clear();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivUp:
		case R.id.ivDown:
			// ivUp passes true and ivDown passes false.
			TeltelioTools.pageList(getListView(), v.getId() == R.id.ivUp);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		@SuppressWarnings("unchecked")
		HashMap<String,Object> map = (HashMap<String,Object>)l.getItemAtPosition(position);
		POIParcel poiParcel = TeltelioTools.getPOI(map);
		// The chosen city becomes the current one that SubwayActivity and the SubwayData lookups
		// read.
		TeltelioConfig.getInstance().setCityId(poiParcel.getId());
		TeltelioConfig.getInstance().setCityName(poiParcel.getName());
		
		Intent intent = new Intent();				// 跳转到指定界面
    	intent.setClass( this, SubwayActivity.class );
    	// This screen is not finished, so Back returns to the city list.
    	startActivity(intent);	
	}
	
	@Override
	protected void GetSingleSearchResult(long id, long cityid, long child,
			long cx, long cy, String name, String poiinfoaddr, String poiinfophone) {
		// The keys id, cityid, childnum, cx, cy, name, address and phone hold boxed longs and
		// strings.
		Map<String, Object> item = new HashMap<String, Object>();

		item.put("id", id);
		item.put("cityid", cityid);
		item.put("childnum", child);
		item.put("cx", cx);
		item.put("cy", cy);
		item.put("name", name);
		item.put("address", poiinfoaddr);
		item.put("phone", poiinfophone);
		
		// obtainMessage(2) already sets what to 2. The Handler passes the map to its own looper
		// thread for processing.
		Message msg = mHandler.obtainMessage( 2 );
		msg.obj = item;
		msg.what = 2;
		mHandler.sendMessage(msg);
	}
	
	@Override
	protected void RefreshSearchRusult() {
		// Message 1 carries no data and only signals that the results need refreshing.
		mHandler.sendEmptyMessage( 1 );
	}
	
	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {	
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Fires only after scrolling stops with the last row on screen; with 20 rows, a
				// last visible position of 19 requests the next page.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					queryForNext();
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	
}
