/*
 * Lists the saved tracks and is the entry point for deleting all of them, importing, exporting and
 * opening one track's settings. The list is rebuilt in RefreshList on every resume from four
 * native calls into mTrkLists, which the inner adapter reads directly. Taps either start another
 * screen at once or open a confirmation screen for a result, and onActivityResult then runs the
 * native action and rebuilds the list. bTempTrack records whether row 0 is the extra
 * temporary-track row, and onListItemClick relies on it to tell that row from a stored record.
 */
package com.teltelio.tracks;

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
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrackMainActivity extends ListActivity implements
		View.OnClickListener, TeltelioDefs {

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult; TEMP
	 * and SET are handled the same way, by refreshing the list on RESULT_OK.
	 */
	private static final int REQ_CODE_DEL = 0;
	private static final int REQ_CODE_TEMP = 1;
	private static final int REQ_CODE_SET = 2;
	private static final int REQ_CODE_IMPORT = 3;

	private MyAdapter mAdapter = null;
	/**
	 * Shared with MyAdapter, which reads it on every getCount and getView, so it is cleared and
	 * refilled in place rather than replaced.
	 */
	private List<StructTrack> mTrkLists = new ArrayList<StructTrack>();
	/**
	 * True only while row 0 of mTrkLists is the temporary-track row; it is reset on every refresh.
	 */
	private boolean bTempTrack = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.track_main_activity);

		TeltelioTools.setListDivider(this, getListView());
		TeltelioHwnd.addActivityTrack(this);
		init();
	}

	/**
	 * Creates the track, import and export folders if they are missing, then fills the list with
	 * an optional temporary row followed by every record that has a non-empty name.
	 */
	private void RefreshList() {
		mTrkLists.clear();

		File pathTrack = new File(TeltelioConfig.PATH_GOU + "/Track");
		if (!pathTrack.isDirectory()) {
			pathTrack.mkdirs();
		}

		pathTrack = new File(TeltelioConfig.PATH_GOU + "/import" + "/Track");
		if (!pathTrack.isDirectory()) {
			pathTrack.mkdirs();
		}

		pathTrack = new File(TeltelioConfig.PATH_GOU + "/export" + "/Track");
		if (!pathTrack.isDirectory()) {
			pathTrack.mkdirs();
		}

		bTempTrack = false;
		int nTempCount = GetTempTrackCount();
		// The check is >= 0, so a count of 0 still adds the temporary row; only a negative count
		// leaves it out.
		if (nTempCount >= 0) {
			StructTrack obj = new StructTrack();
			obj.trkName = getString(R.string.track_temp);
			mTrkLists.add(obj);
			bTempTrack = true;
		}

		int records = GetRecordCount();

		// trkID keeps the native index i even when a name is skipped. With 3 records and an empty
		// name at index 1, the rows are temp, record 0 and record 2, so positions 1 and 2 map to
		// IDs 0 and 2.
		for (int i = 0; i < records; i++) {
			String strName = GetRecordName(i);

			if (!TextUtils.isEmpty(strName)) {
				StructTrack obj = new StructTrack();
				obj.trkID = i;
				obj.trkName = strName;
				mTrkLists.add(obj);
			}
		}

		// The delete button needs more than one row. With the temporary row and one record there
		// are 2 rows and it shows; with only the temporary row it is hidden.
		int nButtonShow = mTrkLists.size() > 1 ? View.VISIBLE : View.GONE;
		findViewById(R.id.ivDelete).setVisibility(nButtonShow);

		// Redraws the visible rows from the refilled list; the adapter itself is not replaced.
		getListView().invalidateViews();
	}

	private void init() {
		LayoutInflater factory = LayoutInflater.from(TrackMainActivity.this);
		LinearLayout layoutMain = (LinearLayout) findViewById(R.id.track_list_layout);

		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(
				R.layout.control_down_close_del_import_export, null);

		LinearLayout layoutHeader = (LinearLayout) viewHeader
				.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl
				.findViewById(R.id.control_down_close_del_import_export);

		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivDelete).setOnClickListener(this);
		viewControl.findViewById(R.id.ivImport).setOnClickListener(this);
		viewControl.findViewById(R.id.ivExport).setOnClickListener(this);

		TextView textView = (TextView) viewHeader
				.findViewById(R.id.tvHeaderTitle);
		textView.setText(R.string.track_main_header);

		// The header goes in at index 0, above the list, and the control bar is appended below it.
		// If either view already has a parent, the exception is swallowed and the layout stays as
		// it is.
		try {
			layoutMain.addView(layoutHeader, 0);
			layoutMain.addView(layoutControl);
		} catch (IllegalStateException e) {
			// ignored: the views already have a parent
		}

		// An object retained across a configuration change is reused as the adapter; otherwise a
		// new one is created. The list is empty until onResume calls RefreshList.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();

		if (mAdapter != null) {
			setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt every time the screen returns to the foreground, including after the
		// import and export screens, which are not started for a result.
		RefreshList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TeltelioHwnd.colseAllTrackActivity();
		mTrkLists.clear();
		setListAdapter(null);
		mAdapter = null;
		// The list is null from here on, so nothing may call RefreshList or the adapter after
		// destruction.
		mTrkLists = null;
	}

	/**
	 * One list row. trkID is left at 0 for the temporary row, whose clicks never read it.
	 */
	class StructTrack {
		int trkID;
		String trkName;
	}

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;
		private Context mContext = null;

		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mTrkLists.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read straight from mTrkLists in getView, so no item object is handed out,
			// and the row position is used as the ID.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StructTrack item = mTrkLists.get(position);
			ViewHolders vh;
			// A recycled row already carries its ViewHolders in the tag, so the TextView lookup
			// runs only when a row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_single_line,
						null);
				vh = new ViewHolders();
				vh.line1 = (TextView) convertView.findViewById(R.id.line1);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolders) convertView.getTag();
			}
			vh.line1.setText(item.trkName);

			return convertView;
		}
	}

	class ViewHolders {
		TextView line1;
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivDelete:
			// Delete-all first asks for confirmation; the records are removed only when that
			// screen returns RESULT_OK under REQ_CODE_DEL.
			Intent intent = new Intent(this, ClearRecordActivity.class);
			intent.putExtra(DlgOperationTip.OPERATION, 12);
			intent.putExtra("title_name",
					getString(R.string.delete_all_track));
			intent.putExtra("title_ellipsize", false);
			intent.putExtra(DlgOperationTip.BTNTYPE, 3);
			startActivityForResult(intent, REQ_CODE_DEL);
			break;
		case R.id.ivImport:
			// Import first shows a tip dialog; the import list opens only after it returns
			// RESULT_OK under REQ_CODE_IMPORT.
			Intent dlg = new Intent(this, DlgOperationTip.class);
			dlg.putExtra(DlgOperationTip.MESSAGE,
					getString(R.string.track_import));
			dlg.putExtra(DlgOperationTip.BTNTYPE, 1);
			dlg.putExtra("title_ellipsize", false);
			dlg.putExtra("title_singleline", false);
			startActivityForResult(dlg, REQ_CODE_IMPORT);
			break;
		case R.id.ivExport:
			File pathExport = new File(TeltelioConfig.PATH_GOU
					+ "/export" + "/Track");
			if (!pathExport.isDirectory()) {
				pathExport.mkdirs();
			}

			Intent intent1 = new Intent(this, ExportTrackListActivity.class);

			// The export path is passed with a trailing "/", while the import path in
			// onActivityResult is passed without one.
			intent1.putExtra("track_export_path",
					pathExport.getPath() + "/");
			intent1.putExtra("title_name",
					getString(R.string.track_export_list));
			startActivity(intent1);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQ_CODE_TEMP:
		case REQ_CODE_SET:
			if (resultCode == RESULT_OK) {
				RefreshList();
			}
			break;
		case REQ_CODE_DEL:
			if (resultCode == RESULT_OK) {
				// Removal comes before the refresh so that the rebuilt list reflects the now-empty
				// records.
				RemoveAllTrack();
				RefreshList();
				LinearLayout layoutMain = (LinearLayout) findViewById(R.id.track_list_layout);
				layoutMain.invalidate();
			}
			break;
		case REQ_CODE_IMPORT:
			if (resultCode == RESULT_OK) {
				File pathImport = new File(TeltelioConfig.PATH_GOU
						+ "/import"
						+ "/Track");
				if (!pathImport.isDirectory()) {
					pathImport.mkdirs();
				}

				Intent intent = new Intent(this,
						ImportTrackListActivity.class);
				intent.putExtra("track_import_path",
						pathImport.getPath());
				intent.putExtra("title_name",
						getString(R.string.track_import_list));
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Row 0 opens the temporary-track list only when it really is the temporary row; otherwise
		// every row, including 0, opens the settings for its record ID and name.
		if (position == 0 && bTempTrack == true) {
			Intent intent = new Intent(this, TrackTempListActivity.class);
			startActivityForResult(intent, REQ_CODE_TEMP);
		} else {
			StructTrack obj = mTrkLists.get(position);
			Intent dlg = new Intent(this, TrackSettingActivity.class);
			dlg.putExtra("TrackParaId", obj.trkID);
			dlg.putExtra("TrackParaName", obj.trkName);
			startActivityForResult(dlg, REQ_CODE_SET);
		}
	}

	/**
	 * Implemented in the native libraries loaded below. GetTempTrackCount's sign decides the
	 * temporary row, and GetRecordName is called for every index below GetRecordCount.
	 */
	public native int GetTempTrackCount();

	public native int GetRecordCount();

	public native String GetRecordName(int rowID);

	public native boolean RemoveAllTrack();

	static {
		// Runs once when the class loads, so the libraries are in place before any native method
		// above is called.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}
}
