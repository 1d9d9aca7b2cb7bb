/*
 * Lists the time format choices from settingTimeFormat and returns the tapped entry's text as
 * setting_result with RESULT_OK. A SimpleAdapter maps each entry's "name" key to one text line,
 * and onListItemClick reads that same key back from the clicked map. The header and bottom control
 * bar are inflated separately and added to the main RelativeLayout at run time. The list is placed
 * between them.
 */
package com.teltelio.settings;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingTimeListActivity extends ListActivity implements
		View.OnClickListener, TeltelioDefs {

	/**
	 * Built once in onCreate from getData; the rows do not change afterwards.
	 */
	private SimpleAdapter mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);
		// 适配器
		mAdapter = new SimpleAdapter(this, getData(),
				R.layout.list_item_single_line, new String[] { "name" },
				new int[] { R.id.line1 });
		setListAdapter(mAdapter);

		TeltelioTools.setListDivider(this, getListView());
		// init looks up R.id.main and R.id.rlListView, so it must follow setContentView.
		init();

	}

	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);
		// 建立布局容器
		RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.main);
		// 加载
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory
				.inflate(R.layout.control_down_close_updown, null);
		// 装载视图到自己的布局空间中
		LinearLayout layoutHeader = (LinearLayout) viewHeader
				.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl
				.findViewById(R.id.control_down_close_updown);
		// 设置旗下的退出按钮监听
		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivUp).setVisibility(View.GONE);
		viewControl.findViewById(R.id.ivDown).setVisibility(View.GONE);
		// 可编辑的是否可显示
		viewControl.findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		// 状态栏标题
		((TextView) viewHeader.findViewById(R.id.tvHeaderTitle))
				.setText(R.string.setting_timeformat);
		// 设置参数
		RelativeLayout.LayoutParams layoutParamsHeader = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParamsHeader.addRule(RelativeLayout.ALIGN_PARENT_TOP);// 置于顶部
		RelativeLayout.LayoutParams layoutParamsBtns = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParamsBtns.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// 定位列表显示部分的top与bottom
		RelativeLayout.LayoutParams layoutParamsListview = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		// These rules refer to the ids of the inflated header and control bar, so both must be
		// children of the same RelativeLayout for the list bounds to apply.
		layoutParamsListview.addRule(RelativeLayout.ABOVE, R.id.control_down_close_updown);
		layoutParamsListview.addRule(RelativeLayout.BELOW, R.id.header_title);
		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);
		// addView throws IllegalStateException when a child already has a parent. That exception
		// is swallowed so the screen still opens.
		try {
			// 放入一些组件到主界面
			layoutMain.addView(layoutHeader, layoutParamsHeader);
			layoutMain.addView(layoutControl, layoutParamsBtns);
			rlListView.setLayoutParams(layoutParamsListview);
		} catch (IllegalStateException exception) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Closing here sets no result, so the caller sees RESULT_CANCELED and keeps its current
		// format.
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
		// The item is the map built in getData, whose "name" value is always a String.
		HashMap<String, String> map = (HashMap<String, String>) l
				.getItemAtPosition(position);
		String strTime = map.get("name");

		Intent intent = new Intent();
		// The label itself is the result, and the caller compares it against its own format
		// strings.
		intent.putExtra("setting_result", strTime);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private List<Map<String, Object>> getData() {
		// One map per array entry, keyed "name" to match the adapter's from-key.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String[] btnStrings = getApplicationContext().getResources()
				.getStringArray(R.array.settingTimeFormat);
		for (String str : btnStrings) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", str);
			list.add(map);
		}
		return list;
	}
}
