/*
 * Shows the route between the stations passed in the start and end intent extras, with one row per
 * ride. onCreate asks SubwayData for the configured city's route. When no ride comes back, it
 * shows a short toast and ends the activity; otherwise it turns each ride into a row before
 * attaching the adapter. The control bar keeps only the finish and page buttons.
 */
package com.teltelio.subway;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 显示换乘查询结果的类
 */
public class TransferResults extends ListActivity implements
	View.OnClickListener {

	private List<Map<String, Object>> mSearchList = null; ///< 查询结果列表
	private SimpleAdapter mAdapter = null;                ///< simple适配器

	/**
	 * 界面加载
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化View
		setContentView(R.layout.list_view_activity);

		init();

		mSearchList = new ArrayList<Map<String, Object>>();

		// A row per ride: the line, then from, to and the stops.
		mAdapter = new SimpleAdapter(this, mSearchList, R.layout.list_item,
			new String[]{"name", "address"},
			new int[]{R.id.line1, R.id.line2}
		);

		// 起点到终点站数最少 (其中换乘最少) 的路线
		List<String[]> rides = new SubwayData(this, TeltelioConfig.getInstance().getCityName())
			.route(getIntent().getStringExtra("start"), getIntent().getStringExtra("end"));
		// A null or empty list both mean no route; the return stops onCreate before an adapter is
		// set.
		if (rides == null || rides.isEmpty()) {
			Toast.makeText(this, R.string.not_found_data, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Each ride is read as line, from, to and stop count at indexes 0 to 3. For example, a
		// 3-stop ride from A to B shows "A → B, 3 stops", and a count of exactly "1" gives "1
		// stop".
		for (String[] ride : rides) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("name", ride[0]);
			item.put("address", ride[1] + " → " + ride[2] + ", " + ride[3] + (ride[3].equals("1") ? " stop" : " stops"));
			mSearchList.add(item);
		}

		// The list is complete before the adapter is attached, so no change notification is
		// needed.
		setListAdapter(mAdapter);
	}

	/**
	 * 初始化
	 */
	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);
		RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.main);
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(
			R.layout.control_down_close_updown, null);
		LinearLayout layoutHeader = (LinearLayout) viewHeader
			.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl
			.findViewById(R.id.control_down_close_updown);

		// 给布局中初始化button

		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		// The edit button is taken out of the layout and gets no click listener, so onClick has no
		// case for it.
		viewControl.findViewById(R.id.ivEdit).setVisibility(View.GONE);
		viewControl.findViewById(R.id.ivUp).setOnClickListener(this);
		viewControl.findViewById(R.id.ivDown).setOnClickListener(this);
		viewControl.findViewById(R.id.ivEdit).setBackgroundResource(
			R.drawable.button_browser);
		viewControl.findViewById(R.id.ivInput).setVisibility(View.INVISIBLE);

		// 设置view布局参数
		RelativeLayout.LayoutParams viewHeaderParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		viewHeaderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		RelativeLayout.LayoutParams viewControlParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		viewControlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout.LayoutParams viewListParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);
		// These rules keep the list area between the header and the control bar through their ids.
		viewListParams.addRule(RelativeLayout.ABOVE,
			R.id.control_down_close_updown);
		viewListParams.addRule(RelativeLayout.BELOW, R.id.header_title);

		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);

		TextView tvHeaderTitle = (TextView) viewHeader.findViewById(R.id.tvHeaderTitle);
		tvHeaderTitle.setText(getString(R.string.transfer_results));

		// IllegalStateException from addView, thrown when a child already has a parent, is
		// ignored, so the screen opens without that part.
		try {
			layoutMain.addView(layoutHeader, viewHeaderParams);
			layoutMain.addView(layoutControl, viewControlParams);
			rlListView.setLayoutParams(viewListParams);
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * 响应按钮点击
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivFinish:
				finish();
				break;
			case R.id.ivUp:
			case R.id.ivDown:
				// Both page buttons share one call, with true for ivUp and false for ivDown.
				TeltelioTools.pageList(getListView(), v.getId() == R.id.ivUp);
				break;
			default:
				break;
		}
	}

}
