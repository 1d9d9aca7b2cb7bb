/*
 * Lists the .gpx files found under a folder named in the launching intent, lets the user tick
 * some, and imports their waypoints into the waypoint content provider. init fills mNameLists and
 * a parallel flag array, iArrayChecked, where 1 means ticked. The adapter, the item-click listener
 * and the check-all buttons all read or flip those flags by position. OK with at least one tick
 * opens a coordinate-source chooser. Its result picks the offset flag for the native GPX
 * conversion, and each returned list is inserted row by row.
 */
package com.teltelio.point;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.WayPointParcel;
import com.teltelio.android.provider.TeltelioStore;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;
import com.teltelio.tracks.ChooseTrackSourceActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImportWayPointActivity extends ListActivity implements
	TeltelioDefs, View.OnClickListener {
    
    private static final boolean DBG = false;
    private static final String TAG = "ImportWayPointActivity";
    
    private static final int REQ_CODE_CHOOSE_DATA_SOURCE = 0x00;
	/**
	 * Keys are file names and values are their paths, as returned by getFiles; onActivityResult
	 * looks up a ticked name here to get the path passed to the converter.
	 */
	private Map<String, String> mapNamePath = new HashMap<String, String>();
	private ArrayList<String> mNameLists = new ArrayList<String>();
	/**
	 * Same length and order as mNameLists: index i is 1 when name i is ticked and 0 otherwise.
	 */
	private int[] iArrayChecked = null;
	private String importPath = null;
	private MyAdapter mAdapter = null;

	private List<WayPointParcel> list = new ArrayList<WayPointParcel>();

	/**
	 * Holds the lists converted in a single import pass; it is cleared at the end of each pass.
	 */
	private List<ArrayList<WayPointParcel>> convertList = new ArrayList<ArrayList<WayPointParcel>>();
	
	/**
	 * A null return is skipped by the caller, so that file is not inserted and is not counted as
	 * converted.
	 */
	private native ArrayList<WayPointParcel> GpxToWayPoint(String filename, String filepath, boolean bOffset);
	
	static {
		// The libraries load when the class is first loaded, so they are present before any
		// GpxToWayPoint call.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);
		TeltelioTools.setListDivider(this, getListView());
		TeltelioHwnd.addActivity(this);

		init();
		// An adapter handed over from a previous instance is reused; either way the adapter reads
		// the lists that init has just rebuilt.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter != null) {
			setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);
		}
		// With no listable files, a prompt replaces the list view.
		if (mNameLists.size() <= 0){
			TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
			tvPrompt.setVisibility(View.VISIBLE);
			tvPrompt.setText(getString(R.string.waypoint_import_data));
			getListView().setVisibility(View.INVISIBLE);
		}
		getListView().setOnItemClickListener(mOnItemClickListener);
	}

	private void init() {
		
		LayoutInflater factory = LayoutInflater.from(this);
		
		RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.main);
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(R.layout.control_down_close_export, null);
		LinearLayout layoutHeader = (LinearLayout) viewHeader.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl.findViewById(R.id.control_down_close_export);
		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivOK).setVisibility(View.VISIBLE);
		viewControl.findViewById(R.id.ivOK).setOnClickListener(this);
		viewControl.findViewById(R.id.ivCheckAll).setOnClickListener(this);
		viewControl.findViewById(R.id.ivUncheckAll).setOnClickListener(this);
		
		LayoutParams header = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		header.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		LayoutParams control = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		control.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		LayoutParams listview = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		listview.addRule(RelativeLayout.ABOVE, R.id.control_down_close_export);
		listview.addRule(RelativeLayout.BELOW, R.id.header_title);
		
		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);
		// addView throws IllegalStateException when a child already has a parent; the exception is
		// caught so onCreate continues.
		try {
			layoutMain.addView(layoutHeader, header);
			layoutMain.addView(layoutControl, control);
			rlListView.setLayoutParams(listview);
        } catch (IllegalStateException e) {
        }
		
		((TextView) viewHeader.findViewById(R.id.tvHeaderTitle)).setText(getString(R.string.waypoint_import_list));
		
		Intent intent = getIntent();
		if (intent != null) {
			importPath = intent.getStringExtra("waypoint_import_path");
			mapNamePath.clear();
			mNameLists.clear();
			convertList.clear();
			list.clear();
			
			if (importPath != null){
				mapNamePath = TeltelioTools.getFiles(importPath, ".gpx");
				if (mapNamePath != null){
					Set<Map.Entry<String, String>> entrys = mapNamePath.entrySet();
					if (entrys != null) {
						for (Map.Entry<String, String> entry : entrys) {
							String key = entry.getKey();
							// The compared slice is the seven characters just before the
							// last four, which is the length of ".gpx". A name
							// containing "_export" is listed only when that slice is not
							// "_export"; all other names are always listed.
							if (key.indexOf("_export") > -1) {
								// Example: for "trip_export.gpx" (15 characters) the slice runs
								// from index 4 to 11, which is "_export", so the name is hidden;
								// "a_export_b.gpx" gives "xport_b" and is listed.
								if (!key.subSequence(key.length() - "_export".length() - ".gpx".length(), 
										key.length() - ".gpx".length()).equals("_export")) {
									mNameLists.add(key);
								}
							} else {
								mNameLists.add(key);
							}
						}
					}
				}
			}
			if (mNameLists != null) {
				// Every file starts unticked; when the intent is null this line is not reached and
				// the array keeps its initial null.
				iArrayChecked = new int[mNameLists.size()];
				Arrays.fill(iArrayChecked, 0);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setListAdapter(null);
		iArrayChecked = null;
		mapNamePath.clear();
		mNameLists.clear();
		list.clear();
		convertList.clear();
		
		// The collections are released after clearing.
		mapNamePath = null;
		mNameLists = null;
		list = null;
		convertList = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			this.finish();
			break;
			
		case R.id.ivOK:
			boolean bChanger = false;
			// The flag array is built alongside mNameLists, so it is empty exactly when no names
			// were listed.
			if (iArrayChecked.length <= 0) {
				if (mNameLists.size() <= 0) {
					Toast.makeText(getApplicationContext(), getString(R.string.waypoint_import_no_data), Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.waypoint_import_choose_change_data), Toast.LENGTH_LONG).show();
				}
			} else {
				// Stops at the first ticked entry; a single tick is enough to proceed.
				for (int i = 0; i < iArrayChecked.length; i++) {
					if (iArrayChecked[i] == 1) {
						bChanger = true;
						break;
					}
				}
				if (!bChanger){
					Toast.makeText(getApplicationContext(), getString(R.string.waypoint_import_choose_change_data), Toast.LENGTH_LONG).show();
				} else {
					// The chooser's answer arrives in onActivityResult under
					// REQ_CODE_CHOOSE_DATA_SOURCE.
					Intent intent = new Intent(this, ChooseTrackSourceActivity.class);
					startActivityForResult(intent, REQ_CODE_CHOOSE_DATA_SOURCE);
				}
			}
			break;

		case R.id.ivCheckAll:
			// getCount returns mNameLists.size(), which equals the flag array's length.
			for (int i = 0; i < mAdapter.getCount(); i++) {
				iArrayChecked[i] = 1;
			}
			mAdapter.notifyDataSetChanged();
			break;

		case R.id.ivUncheckAll:
			for (int i = 0; i < mAdapter.getCount(); i++) {
				iArrayChecked[i] = 0;
			}
			mAdapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list position is the index into mNameLists, so a tap flips 0 to 1 or 1 to 0 for
			// that file.
			iArrayChecked[position] = (iArrayChecked[position] == 1 ? 0 : 1);
			mAdapter.notifyDataSetChanged();
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean bOffset = false;
		switch(requestCode) {
		case REQ_CODE_CHOOSE_DATA_SOURCE:
			if (Activity.RESULT_OK == resultCode) {
                if (data != null) {
                    // A missing extra defaults to 2, and an unknown id leaves bOffset false, so
                    // only 1 turns offsetting on.
                    int sourceID = data.getIntExtra("data_source_type", 2);
                    // 1: offset coordinates, 2: plain WGS84
                    switch (sourceID) {
                        case 1:
                            bOffset = true;
                            break;
                        case 2:
                            bOffset = false;
                            break;
                        default:
                            break;
                    }
                }
				int i = 0;
				int count = 0;
				// count is the number of ticked files and is compared with the number of lists
				// actually converted.
				for (i = 0; i < iArrayChecked.length; i++) {
					if (iArrayChecked[i] == 1) {
						count ++ ;
						ArrayList<WayPointParcel> rtnList = GpxToWayPoint(mNameLists.get(i), mapNamePath.get(mNameLists.get(i)), bOffset);
						if (rtnList != null)
							convertList.add(rtnList);
					}
				}
				if (convertList.size() > 0) {
					for (i = 0; i < convertList.size(); i++) {
						insertWayPoint(convertList.get(i));
					}
					// Example: with three files ticked and one returning null, the two converted
					// lists are still inserted, but 2 ≠ 3, so there is no success toast and the
					// screen stays open.
					if (convertList.size() == count) {
						Toast.makeText(getApplicationContext(), getString(R.string.waypoint_import_success), Toast.LENGTH_LONG).show();
						this.finish();
					}
				}
				// Clearing stops a later retry from inserting the same lists again.
				convertList.clear();
			}
		// When the request code matches, execution falls through into default, which only breaks.
		default:
				break;
		}
	}
	
	private void insertWayPoint(ArrayList<WayPointParcel> arrayList) {
		if (arrayList != null) {
			// A single ContentValues is reused; each row overwrites the same five keys before its
			// insert. Height is the configured current altitude, not a value from the file, and
			// datetime is the time of each insert.
			ContentValues values = new ContentValues();
			for(int i = 0; i < arrayList.size(); i++) {
				WayPointParcel wpt = arrayList.get(i);
				String name = wpt.getName();
				double cx = wpt.getCX();
				double cy = wpt.getCY();
				values.put("name", name);
				values.put("longitude", cx);
				values.put("latitude", cy);
				values.put("height", TeltelioConfig.getInstance().getAltitude());
				values.put("datetime", System.currentTimeMillis());
				getContentResolver().insert(TeltelioStore.WaypointColumns.CONTENT_URI, values);
			}
		}
	}
	
	/**
	 * Rows are built per position from mNameLists, and each checkbox mirrors iArrayChecked;
	 * getItem returns null, so callers must use the position.
	 */
	public class MyAdapter extends BaseAdapter {
		private Context mContext = null;
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public synchronized int getCount() {
			return mNameLists.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches one inflated row per position and ignores convertView, so each row view is
		 * created once and reused for that position afterwards.
		 */
		private HashMap<Integer, View> map = new HashMap<Integer, View>();

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String value = mNameLists.get(position);
			View view = null;
			ViewHolders vh;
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
			vh.line1.setText(value);
			// The checkbox is set from the flag each time, so a notifyDataSetChanged after a flag
			// change updates it.
			vh.cbSelect.setChecked(iArrayChecked[position] == 1 ? true : false);
			return view;
		}
	}

	class ViewHolders {
		public TextView line1;
		public CheckBox cbSelect;
	}

	/**
	 * Only error type 5 is handled: it formats the file name into the no-waypoint message and
	 * shows it as a long toast; other types are ignored.
	 */
	public void JniShowDialog(String FileName, int nErrorType) {
		String ret = null;
		switch (nErrorType) {
		case 5:
			ret = String.format(getString(R.string.waypoint_import_no_waypoint),
				FileName);
			Toast.makeText(getApplicationContext(), ret, Toast.LENGTH_LONG).show();
			break;

		default:
			break;
		}
	}
}
