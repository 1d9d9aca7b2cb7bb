/*
 * Shows the strings passed in the "setting_detail" extra as a single-line list and hands the
 * tapped one back to the caller. getData wraps each string in a map under "name", which
 * SimpleAdapter binds to R.id.line1. init adds a header titled with the "title_name" extra and a
 * control bar whose close button finishes the screen. onListItemClick returns the text as
 * "setting_result" and its position as "setting_ret_idx" with RESULT_OK.
 */
package com.teltelio.settings;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Option list; returns the picked entry and its index to the caller.
 * 
 */
public class SettingListActivity extends ListActivity implements
		OnClickListener, TeltelioDefs {

	private SimpleAdapter mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settinglist_activity);

		// getData reads the launching intent, so the list is fixed from the extras given at start.
		mAdapter = new SimpleAdapter(this, getData(),
				R.layout.list_item_single_line, new String[] { "name" },
				new int[] { R.id.line1 });
		setListAdapter(mAdapter);
		TeltelioTools.setListDivider(this, getListView());
		init();
	}

	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);

		// The header and control bar are separate layouts, inflated with no parent and then moved
		// into this layout.
		LinearLayout layoutMain = (LinearLayout) findViewById(R.id.setting_list_layout);
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(R.layout.control_down_close_updown,
				null);
		LinearLayout layoutHeader = (LinearLayout) viewHeader
				.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl
				.findViewById(R.id.control_down_close_updown);

		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivUp).setVisibility(View.GONE);
		viewControl.findViewById(R.id.ivDown).setVisibility(View.GONE);
		viewControl.findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);

		Intent intent = getIntent();
		if (intent != null) {
			String title = intent.getStringExtra("title_name");
			((TextView) viewHeader.findViewById(R.id.tvHeaderTitle))
					.setText(title);
		}

		// addView throws IllegalStateException when the child already has a parent; that is
		// ignored, and the list still shows without the header and control bar.
		try {
			// Index 0 puts the header above the list; the control bar is appended at the end.
			layoutMain.addView(layoutHeader, 0);
			layoutMain.addView(layoutControl);
		} catch (IllegalStateException ex) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The item is the map built in getData, so position matches the index in "setting_detail":
		// the third string returns index 2.
		String road = (String) ((HashMap<String, Object>) l
				.getItemAtPosition(position)).get("name");
		Intent intent = new Intent();
		intent.putExtra("setting_result", road);
		intent.putExtra("setting_ret_idx", position);

		// Set before finish so the caller's onActivityResult receives RESULT_OK with both extras.
		setResult(RESULT_OK, intent);

		finish();
	}

	private List<Map<String, Object>> getData() {
		Intent intent = getIntent();

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<String> keylist = new ArrayList<String>();

		// The empty list made above is replaced; a missing extra gives null and the screen shows
		// an empty list.
		keylist = intent.getStringArrayListExtra("setting_detail");
		if (keylist != null) {
			for (String str : keylist) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", str);
				list.add(map);
			}
			return list;
		}

		return list;
	}

}
