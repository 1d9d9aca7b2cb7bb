/*
 * Lists the subway lines of the current city. Each row shows a line's name on its first line, and
 * its first and last station joined by " - " on its second. onCreate builds the same header and
 * footer frame as the other list screens. It then loads SubwayData for the city name in
 * TeltelioConfig and fills the rows before setListAdapter. Rows have no tap action here; the
 * footer only closes the screen and pages the list.
 */
package com.teltelio.subway;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubwayCircuitry extends ListActivity implements View.OnClickListener {

	private static final int REFRESH_UI = 1;
	
	/**
	 * Row maps are keyed "name" and "address" to match the adapter's bindings.
	 */
	private List<Map<String, Object>> mSearchList = null;
	private SimpleAdapter mAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.list_view_activity );
		init();
		
		mSearchList = new ArrayList<Map<String,Object>>();	// 定义List类保存数据
		// Each row shows the line's name and its first and last station; the rows are added
		// before the adapter is set.
		mAdapter = new SimpleAdapter(this, mSearchList, R.layout.list_item, new String[] { "name", "address" }, new int[] { R.id.line1, R.id.line2 } );	// 定义适配器	
		// 当前城市的线路: 线路名, 首站 - 末站
		for (Map.Entry<String, List<String>> line : new SubwayData(this, TeltelioConfig.getInstance().getCityName()).mLines.entrySet()) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("name", line.getKey());
			// Every line needs at least one station, because an empty list makes get(0) throw
			// IndexOutOfBoundsException. ["A", "B", "C"] gives "A - C", and a single station "A"
			// gives "A - A".
			item.put("address", line.getValue().get(0) + " - " + line.getValue().get(line.getValue().size() - 1));
			mSearchList.add(item);
		}
		setListAdapter( mAdapter );	// 设置适配器
	}
	
	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);
		RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.main);
		View header_title = factory.inflate(R.layout.header_title, null);
		View control_buttom = factory.inflate(
				R.layout.control_down_close_updown, null);
		LinearLayout llHeaderTitle = (LinearLayout) header_title
				.findViewById(R.id.header_title);
		LinearLayout llControlDC = (LinearLayout) control_buttom
				.findViewById(R.id.control_down_close_updown);
		
		control_buttom.findViewById(R.id.ivFinish).setOnClickListener(this);
		// GONE removes ivEdit from the footer layout entirely, so it takes up no space.
		control_buttom.findViewById(R.id.ivEdit).setVisibility(View.GONE);
		control_buttom.findViewById(R.id.ivUp).setOnClickListener(this);
		control_buttom.findViewById(R.id.ivDown).setOnClickListener(this);
		// The background is still set on the hidden button.
		control_buttom.findViewById(R.id.ivEdit).setBackgroundResource(R.drawable.button_browser);
		control_buttom.findViewById(R.id.ivInput).setVisibility(View.INVISIBLE);
		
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
		
		myParams_listview.addRule(RelativeLayout.ABOVE, R.id.control_down_close_updown);
		myParams_listview.addRule(RelativeLayout.BELOW, R.id.header_title);

		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);
		
		TextView tv = (TextView) header_title.findViewById(R.id.tvHeaderTitle);
		tv.setText(getString(R.string.subway_line));
 
		// If an addView throws IllegalStateException because the child already has a parent, the
		// list keeps its old layout params.
		try {
			rlMain.addView(llHeaderTitle, myParams_header_title);
			rlMain.addView(llControlDC, myParams_cDc);
			rlListView.setLayoutParams(myParams_listview);
		} catch (IllegalStateException e) {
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
			// ivUp pages up and ivDown pages down.
			TeltelioTools.pageList(getListView(), v.getId() == R.id.ivUp);
			break;
		default:
			break;
		}
	}
}
