/*
 * Shows the entries of the poi_array resource as a checkable list and returns the user's selection
 * to the caller. The caller passes a title and an int array ("setting_detail") with one 0/1 flag
 * per entry. Each checkbox edits that shared array in place, and a running counter refuses a check
 * once five entries are counted. The OK button sends back the checked names and the updated array.
 */
package com.teltelio.settings;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingPoiShowListActivity extends ListActivity implements TeltelioDefs, View.OnClickListener {

	/**
	 * Entry names, filled in resource order. A position indexes this list and poiChecked alike.
	 */
	private List<String> mLists = new ArrayList<String>();
	/**
	 * One flag per list position, where 1 means checked. It comes from the caller's intent in
	 * init() and is edited by the checkbox listeners.
	 */
	private int[] poiChecked = null;
	/**
	 * Count kept by the checked-change listener to enforce the limit of five. It starts at 0
	 * whatever flags were passed in.
	 */
	private int poiCheckCount = 0;
	private MyAdapter mAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settinglist_activity);
		
		String[] arrMapPoi = getResources().getStringArray(R.array.poi_array);
		for (String str : arrMapPoi) {
			mLists.add(str);
		}
		// Reuses an adapter kept across a configuration change when there is one, so its cached
		// row views carry over.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter != null) {
			setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);
		}
		
		TeltelioTools.setListDivider(this, getListView());
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mLists.clear();
		setListAdapter(null);
		mAdapter = null;
		mLists = null;
		poiChecked = null;
		poiCheckCount = 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivOK:
			String road = "";
			// Builds the label by appending each checked name plus ", ". For example, with A and C
			// checked it gives "A, C, ", trailing separator included.
			for (int i = 0; i < poiChecked.length; i++) {
				if (poiChecked[i] == 1)
					road += mLists.get(i) + ", ";
			}
			
			Intent intent = new Intent();
			intent.putExtra("setting_result", road);
			intent.putExtra("setting_ret_idx", poiChecked);
			
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);
		LinearLayout layoutMain = (LinearLayout) findViewById(R.id.setting_list_layout);
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(R.layout.control_down_close, null);
		LinearLayout layoutHeader = (LinearLayout) viewHeader
				.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl
				.findViewById(R.id.control_down_close);
		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivOK).setVisibility(View.VISIBLE);
		viewControl.findViewById(R.id.ivOK).setOnClickListener(this);

		Intent intent = getIntent();
		if (intent != null) {
			String title = intent.getStringExtra("title_name");
			((TextView) viewHeader.findViewById(R.id.tvHeaderTitle))
					.setText(title);
			// getView reads poiChecked[position] for every row, so this array needs at least as
			// many entries as mLists.
			poiChecked = intent.getIntArrayExtra("setting_detail");
		}
		// addView throws IllegalStateException if a view already has a parent. In that case the
		// method returns, and if the header insert fails the control bar is not added either.
		try {
			layoutMain.addView(layoutHeader, 0);
			layoutMain.addView(layoutControl);
		} catch (IllegalStateException e) {
			return;
		}
	}
	
	public class MyAdapter extends BaseAdapter{
		private Context mContext = null;
		private LayoutInflater mInflater;
		/**
		 * Caches one inflated row per position and ignores convertView, so a row's view and its
		 * listeners are built once and reused on each scroll.
		 */
		private HashMap<Integer, View> map = new HashMap<Integer, View>();

		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		public synchronized int getCount() {
			return mLists.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			convertView = null;
			final int p = position;
			// Read before the row is reused so that setChecked below replays the stored flag onto
			// the checkbox.
			int iChecked = poiChecked[position];
			String value = (String) mLists.get(position);
			if(map.get(position) == null) {
				convertView = mInflater.inflate(R.layout.list_item_poi, null);
				
				ViewHolders vh = new ViewHolders();
				vh.cbSelect = (CheckBox) convertView.findViewById(R.id.cbSelect);
				vh.cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Below the limit, the flag and counter follow the new state.
						if (poiCheckCount < 5) {
							poiChecked[p] = isChecked ? 1 : 0;
							if (isChecked)
								poiCheckCount++;
							else
								poiCheckCount--;
						} else {
							// At the limit, a new check is undone. setChecked(false) calls this
							// listener again with isChecked false, and because poiChecked[p] is
							// still 0 nothing else changes. With five checked, a sixth tap shows
							// the toast and leaves the count at 5.
							if (isChecked) {
								String msg = getString(R.string.setting_map_poi_show_count);
								Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
								buttonView.setChecked(false);
							} else if (poiChecked[p] == 1) {
								poiChecked[p] = 0;
								poiCheckCount--;
							}
						}
					}
				});
				// Runs after the checked-change listener and recounts the flags directly, as a
				// second guard against more than five.
				vh.cbSelect.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int poiCount = 0;
						for(int i=0; i<poiChecked.length; ++i) {
							if(poiChecked[i] == 1) {
								poiCount++;
							}
						}
						CheckBox cb = (CheckBox)v;
						if(poiCount > 5) {
							String msg = getString(R.string.setting_map_poi_show_count);
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
							cb.setChecked(false);
						}
					}
				});
				vh.line1 = (TextView) convertView.findViewById(R.id.line1);
				map.put(position, convertView);
				convertView.setTag(vh);
			} else {
				convertView = map.get(position);
			}
			
			ViewHolders holder = (ViewHolders)convertView.getTag();
			// When the box already has this state, setChecked changes nothing and the listener
			// does not fire.
			holder.cbSelect.setChecked(iChecked==1);
	        holder.line1.setText(value);
			
			return convertView;
		}
	}
	
	class ViewHolders {
		public CheckBox cbSelect;
		public TextView line1;
	}
}
