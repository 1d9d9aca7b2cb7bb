/*
 * Lists the stored waypoints and lets the user open, delete, import or export them, or hand one
 * back to a caller. onCreate builds the screen and starts an async query through
 * MyAdapter.MyQueryHandler. onQueryComplete passes each result to initCursor, and
 * MyAdapter.changeCursor stores it in mCursor. mCursor is the shared state that item clicks,
 * getAllWayPoint and the delete-button visibility all read. Child screens are started for a
 * result, and onActivityResult re-queries after edits, deletions or imports.
 */
package com.teltelio.point;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.parcel.WayPointParcel;
import com.teltelio.android.provider.TeltelioStore;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioPublic;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.io.File;
import java.util.ArrayList;

/**
 * manage the waypoints interface <br>
 * delete, edit, import, export the waypoint
 */
public class ManageWaypoint extends ListActivity implements View.OnClickListener, TeltelioDefs {
	
	/**
	 * Request codes that onActivityResult uses to tell which child screen returned;
	 * REQ_CODE_SINGLE_DEL is used for the single-waypoint editor.
	 */
	private static final int REQ_CODE_DEL = 0;
	private static final int REQ_CODE_EDIT = 1;
	private static final int REQ_CODE_SINGLE_DEL = 2;
	private static final int REQ_CODE_IMPORT = 3;
	
	private MyAdapter mAdapter = null;
	private ListView mListView = null;
	private Cursor mCursor = null;
	private boolean mbAddWayPointMode = false; //是否是添加路点模式
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_view_activity);
		
		TeltelioHwnd.addActivity(this);
		
		mbAddWayPointMode = false;
		TeltelioPublic appState = ((TeltelioPublic)getApplicationContext());
		// Read once at creation; it decides whether a row tap picks a waypoint for the main screen
		// or opens it for editing.
		mbAddWayPointMode = appState.GetAddWayPointMode();
		
		init();
		
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivDelete).setOnClickListener(this);
		findViewById(R.id.ivImport).setOnClickListener(this);
		findViewById(R.id.ivExport).setOnClickListener(this);
		
		mListView = getListView();		
		mListView.setOnCreateContextMenuListener(this);
		mListView.setTextFilterEnabled(true);		
		
		// When an adapter is handed back from a previous instance, it is rebound to this activity
		// and its cursor is kept, so no new query runs.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter != null) {
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(getApplication(), this, R.layout.list_item_single_line, null, new String[] {}, new int[] {});
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
			// The new adapter starts with no cursor; the asynchronous query fills it later through
			// onQueryComplete and initCursor.
			getCursor(mAdapter.getQueryHandler(), null, true);
		}
		
		mListView.setOnItemClickListener(mItemListener);

		// 设置列表分割线
		TeltelioTools.setListDivider(this, getListView());
	}
	
	@Override
	protected void onStart() {		
		super.onStart();
		// In add-waypoint mode the delete button is hidden, because the screen is only used to
		// pick a waypoint.
		if(mbAddWayPointMode == true){
			findViewById(R.id.ivDelete).setVisibility(View.GONE);
		}
		else{
			findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onDestroy() {
		// The adapter's cursor and mCursor are normally the same object, since changeCursor keeps
		// them in step; both are closed and dropped before the activity goes away.
		if(mAdapter != null){
			Cursor c = mAdapter.getCursor();
			if (c != null) {
				c.close();
			}
		}
		
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = null;
		setListAdapter(null);
		mAdapter = null;
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * 按钮响应函数
	 */
	public void onClick(View v) {
		Intent intent = new Intent();
		
		switch (v.getId()) {
			// 按下关闭按钮
			case R.id.ivFinish: {
				// Closing only finishes this screen; no result is set.
				finish();
			}
			break;
			
			// 删除按钮
			case R.id.ivDelete: {
				intent.setClass(this, ClearRecordActivity.class);
				startActivityForResult(intent, REQ_CODE_DEL);
			}
			break;
			
			// 导入按钮
			case R.id.ivImport: {
				intent = new Intent(this, DlgOperationTip.class);
				intent.putExtra(DlgOperationTip.MESSAGE, getString(R.string.waypoint_import));
				intent.putExtra(DlgOperationTip.BTNTYPE, 1);
                intent.putExtra("title_ellipsize", false);
                intent.putExtra("title_singleline", false);
				startActivityForResult(intent, REQ_CODE_IMPORT);			
			}
			break;
			
			// 导出按钮
			case R.id.ivExport: {
				// No break here, so export falls through into default, which attaches the waypoint
				// list and starts ExportWayPointActivity.
				intent.setClass(this, ExportWayPointActivity.class);			
			}
			// Attaches every row of the current cursor as WayPointParcel items under the
			// "Parcelable" extra and starts whatever class the intent was given.
			default:{
				ArrayList<WayPointParcel> pts;
				pts = getAllWayPoint();
				intent.putParcelableArrayListExtra("Parcelable", pts);
				startActivity(intent);
			}
			break;
		}
	}
	
	/*
	 * 获取所有的路点
	 */
	public ArrayList<WayPointParcel> getAllWayPoint() {
		ArrayList<WayPointParcel> pts = new ArrayList<WayPointParcel>();
		// Before the first query completes there is no cursor, so an empty list is returned.
		if (mCursor == null) {
			return pts;
		}
				
		// Moves the shared cursor's position; on an empty cursor moveToFirst fails, isAfterLast is
		// true and the loop adds nothing.
		mCursor.moveToFirst();
		while(!mCursor.isAfterLast())
		{
			WayPointParcel wpparcel = new WayPointParcel();
			wpparcel.setName(mCursor.getString(
							mCursor.getColumnIndexOrThrow("name")));
			wpparcel.setCX(mCursor.getLong(
					mCursor.getColumnIndexOrThrow("longitude")));
			wpparcel.setCY(mCursor.getLong(
					mCursor.getColumnIndexOrThrow("latitude")));
			pts.add(wpparcel);
			mCursor.moveToNext();
		}		
		return pts;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case REQ_CODE_DEL: {
				// -1 is Activity.RESULT_OK, meaning the user confirmed clearing all records; every
				// waypoint row is deleted.
				if (resultCode == -1) {
					ContentResolver resolver = getContentResolver();
					int ret = resolver.delete(TeltelioStore.WaypointColumns.CONTENT_URI, null, null);
					if (ret > 0) {
						// When anything was deleted, the counter that MarkerWaypoint formats into
						// default names is reset to 0 and the list is re-queried.
						TeltelioConfig.getInstance().setPontName(0);
						getCursor(mAdapter.getQueryHandler(), null, true);
					}
				}
			}
			break;
			
			case REQ_CODE_EDIT: {
				if (resultCode == -1) {
					// 重新查询数据
					getCursor(mAdapter.getQueryHandler(), null, true);
				}
			}
			break;
			
			case REQ_CODE_SINGLE_DEL: {
				if (resultCode == -1) {
					// The synchronous query returns a cursor that is used only to count rows, so
					// it is closed here instead of going to the adapter.
					Cursor c = getCursor(mAdapter.getQueryHandler(), null, false);
					int count = (c == null) ? 0 : c.getCount();
					if (c != null) {
						c.close();
					}
					// If the edited waypoint was deleted and no rows remain, the name counter
					// restarts at 0, so the next new waypoint is named "0000".
					if(count == 0) {
						if (TeltelioConfig.getInstance() == null) {
							TeltelioConfig.initPreferences(this);
						}
						TeltelioConfig.getInstance().setPontName(0);
					}
					
					// 重新查询数据
					getCursor(mAdapter.getQueryHandler(), null, true);
				}
			}
			break;			
			
			case REQ_CODE_IMPORT: {
				if(resultCode == -1) {
					// Makes sure the import folder exists before ImportWayPointActivity is told to
					// read from it.
					File pathTrack = new File(TeltelioConfig.PATH_GOU	+ "/import" + "/Waypoint");
					if (!pathTrack.isDirectory()) {
						pathTrack.mkdirs();
					}
					
					Intent intent = new Intent(this, ImportWayPointActivity.class);
					intent.putExtra("waypoint_import_path", pathTrack.getPath());
					startActivity(intent);
				}
			}
			break;
		}
	}	
	
	AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long idc) {
			
			// The tapped list position is also the cursor row, because the adapter shows mCursor
			// directly.
			mCursor.moveToPosition(position);
			long id       = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
			String strName = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
			int longitude = (int) mCursor.getFloat(mCursor.getColumnIndexOrThrow("longitude"));
			int latitude = (int) mCursor.getFloat(mCursor.getColumnIndexOrThrow("latitude"));
			
			// In add mode the name and integer coordinates go to the main screen, and this screen
			// closes.
			if(mbAddWayPointMode == true) {
				//路点列表界面
				EnterWayPointListInterface(strName, longitude, latitude);
				mbAddWayPointMode = false;
			}
			else{
				String name = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
				long cx = mCursor.getLong(mCursor.getColumnIndexOrThrow("longitude"));
				long cy = mCursor.getLong(mCursor.getColumnIndexOrThrow("latitude"));
				float height = mCursor.getFloat(mCursor.getColumnIndexOrThrow("height"));
				// Builds a POIParcel from the row's id, name, coordinates and height; the other
				// arguments are fixed at -1, 0 and null.
				POIParcel poi = new POIParcel(id, -1L, 0L, cx, cy, name, null, null, height);					
				
				Intent intent = getIntent();
				boolean isfromCompass = false;
				if(intent != null){						
					isfromCompass = intent.getBooleanExtra("compass_navigate", false);
				}
						
				// If the caller asked for compass navigation, the chosen point is returned as the
				// result together with the caller's "compass_navigate_select" flag, instead of
				// opening the editor.
				if (isfromCompass) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("Parcelable", poi);
					boolean isSelectedPOI = intent.getBooleanExtra("compass_navigate_select", false);
					resultIntent.putExtra("compass_navigate_select", isSelectedPOI);
					setResult(RESULT_OK, resultIntent);
					finish();
				}
				else {
					Intent editActivity = new Intent(ManageWaypoint.this, EditWaypoint.class);
					editActivity.putExtra("id", poi.getId());
					editActivity.putExtra("manageWaypoint", true);
					// REQ_CODE_SINGLE_DEL is used so that returning from the editor runs the row
					// recount and refresh in onActivityResult.
					startActivityForResult(editActivity, REQ_CODE_SINGLE_DEL);
				}
			}
		}
	};
	
	private void EnterWayPointListInterface(String strName,int longitude,int latitude) {
		
		TeltelioPublic appState;
		appState = ((TeltelioPublic)getApplicationContext());
		appState.SetAddedWayPointName(strName);					
		appState.SetAddedWayPointCoorX(longitude);					
		appState.SetAddedWayPointCoorY(latitude);					
		
		// The picked waypoint is left in the application object, where the main activity can read
		// it after the switch.
		TeltelioHwnd.switchMainActivity();
		
		finish();
	}
	
	private void init() {
		
		LayoutInflater factory = LayoutInflater.from(this);		
		
		RelativeLayout layoutMain = (RelativeLayout)findViewById(R.id.main);
		
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(R.layout.control_down_close_del_import_export, null);
	    
		LinearLayout layoutHeader = (LinearLayout)(viewHeader.findViewById(R.id.header_title));
		LinearLayout layoutControl = (LinearLayout)viewControl.findViewById(R.id.control_down_close_del_import_export);
		
		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivDelete).setOnClickListener(this);
		viewControl.findViewById(R.id.ivImport).setOnClickListener(this);
		viewControl.findViewById(R.id.ivExport).setOnClickListener(this);
		
		RelativeLayout.LayoutParams LayoutParamsHeader = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		LayoutParamsHeader.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		RelativeLayout.LayoutParams LayoutParamsControl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		LayoutParamsControl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		RelativeLayout.LayoutParams LayoutParamsListView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		LayoutParamsListView.addRule(RelativeLayout.ABOVE, R.id.control_down_close_del_import_export);
		LayoutParamsListView.addRule(RelativeLayout.BELOW, R.id.header_title);
		
		RelativeLayout rlListView = (RelativeLayout)findViewById(R.id.rlListView);	
		
		TextView tvHeaderTitle = (TextView)viewHeader.findViewById(R.id.tvHeaderTitle);
		tvHeaderTitle.setText(getString(R.string.waypoint_list));
		
		// The header goes at the top and the button bar at the bottom, and the list is placed
		// between them; an IllegalStateException from addView is ignored so the screen still
		// opens.
		try {
			layoutMain.addView(layoutHeader, LayoutParamsHeader);
			layoutMain.addView(layoutControl, LayoutParamsControl);
			rlListView.setLayoutParams(LayoutParamsListView);
		}
		catch(IllegalStateException ex){
								
		}
		
		// Creates the import and export waypoint folders up front so later file operations find
		// them.
		File pathTrack = new File(TeltelioConfig.PATH_GOU	+ "/import" + "/Waypoint");
		if (!pathTrack.isDirectory()) {
			pathTrack.mkdirs();
		}
		
		File dir = new File(TeltelioConfig.PATH_GOU	+ "/export" + "/Waypoint");
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
	}
	
	private Cursor getCursor(MyAdapter.MyQueryHandler queryhandler, String filter, boolean async) {
		// A handler is required because every query, synchronous or not, goes through
		// MyQueryHandler.doQuery.
		if (queryhandler == null) {
			throw new IllegalArgumentException();
		}
		
		Cursor ret = null;

		String orderby = "datetime DESC";
	
		// Queries the waypoint URI with a "distinct" parameter, newest first by datetime.
		Uri uri = TeltelioStore.WaypointColumns.CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build();
		// An async call returns null and the cursor arrives later in onQueryComplete; a sync call
		// returns the cursor, and the caller must close it.
		ret = queryhandler.doQuery(uri, null, null, null, orderby, async);
		
		if (ret != null && async) {
			initCursor(ret, false);
		}

		return ret;
	}
	
	public void initCursor(Cursor newCursor, boolean isLimited) {
		
		if(mAdapter != null){
			// changeCursor also updates mCursor, so the checks below see the new cursor, or null
			// when the activity is finishing.
			mAdapter.changeCursor(newCursor);
		
			// No cursor means there are no rows to act on, so any open context menu is closed.
			if (mCursor == null) {
				closeContextMenu();
			} 
			else {
				// Delete is hidden in add mode, shown when there are rows, and kept invisible but
				// still taking space when the list is empty.
				if (mbAddWayPointMode) {
					findViewById(R.id.ivDelete).setVisibility(View.GONE);
				}
				else if (newCursor != null && newCursor.getCount() > 0) {
					findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
				} 
				else {
					findViewById(R.id.ivDelete).setVisibility(View.INVISIBLE);
				}
			}
		}
		else if (newCursor != null) {
			// Once the adapter is released in onDestroy, late query results are closed here so
			// they are not left open.
			newCursor.close();
		}
	}
	
	/**
	 * 适配器
	 */
	class MyAdapter extends SimpleCursorAdapter {
		
		/**
		 * Caches the row's text view in the view tag, so bindView avoids a findViewById on every
		 * bind.
		 */
		class ViewHolder {
			TextView line1;
		}
		
		private ManageWaypoint mActivity = null;
		private MyQueryHandler mQueryHandler = null;
		
		/**
		 * Column index of "name", refreshed whenever a new cursor is set; bindView reads it.
		 */
		private int IDX_NAME;
		
		public MyAdapter(Context context, ManageWaypoint activity, int layout, Cursor cursor, String[] from, int[] to) {
			super(context, layout, cursor, from, to);
			mQueryHandler = new MyQueryHandler(context.getContentResolver());
			getColumnIndices(cursor);
		}
		
		public MyQueryHandler getQueryHandler() {
		
			return mQueryHandler;
		}
		
		public void setActivity(ManageWaypoint newactivity) {
			
			mActivity = newactivity;
		}
		
		private void getColumnIndices(Cursor cursor) {
			
			if (cursor != null) {
				IDX_NAME = cursor.getColumnIndexOrThrow("name");
			}
		}
		
		@Override
		public void changeCursor(Cursor cursor) {
			
			// A cursor that arrives while the activity is finishing is closed at once and treated
			// as null.
			if (mActivity.isFinishing() && cursor != null) {
				cursor.close();
				cursor = null;
			}
			// The cursor is only swapped when it differs from mCursor, so passing the current
			// cursor again does nothing.
			if (cursor != mActivity.mCursor) {
				mActivity.mCursor = cursor;
				getColumnIndices(cursor);
				// IDX_NAME is updated before the superclass swaps the cursor, so rows are never
				// bound with a stale column index.
				super.changeCursor(cursor);
			}
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			
			View v = super.newView(context, cursor, parent);
			
			ViewHolder vh = new ViewHolder();
			vh.line1      = (TextView) v.findViewById(R.id.line1);
			v.setTag(vh);
			return v;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			super.bindView(view, context, cursor);
			
			ViewHolder vh = (ViewHolder) view.getTag();
			// The from/to arrays are empty, so the superclass binds nothing; the name is set here.
			String name = cursor.getString(IDX_NAME);
			vh.line1.setText(name);
		}
		
		class MyQueryHandler extends AsyncQueryHandler {

			class QueryArgs {
				public Uri uri;
				public String [] projection;
				public String selection;
				public String [] selectionArgs;
				public String sortOrder;
			}

			MyQueryHandler(ContentResolver res) {
				super(res);
			}

			public Cursor doQuery(Uri uri, String[] projection, String selection,
					String[] selectionArgs, String sortOrder, boolean async) {
				if (async) {
					// The first async pass is capped at 100 rows by a "limit" parameter, and the
					// query arguments are kept as the cookie for a possible second pass.
					Uri limituri = uri.buildUpon().appendQueryParameter("limit", "100").build();

					QueryArgs args = new QueryArgs();
					args.uri = uri;
					args.projection = projection;
					args.selection = selection;
					args.selectionArgs = selectionArgs;
					args.sortOrder = sortOrder;

					// Token 0 marks the limited first pass; the result arrives in onQueryComplete.
					startQuery(0, args, limituri, projection, selection, selectionArgs, sortOrder);
					return null;
				}

				// The synchronous path queries the full URI directly, without the limit.
				ContentResolver resolver = mActivity.getContentResolver();
				if (resolver == null) {					
					return null;
				}

				Cursor ret = null;
				ret = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
				return ret;
			}

			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

				// The limited flag is true only for the first pass, which is the only one with a
				// cookie.
				mActivity.initCursor(cursor, (cookie != null));

				// Example: the first pass with cookie returns 100 rows, so the list may hold more,
				// and a full query with token 1 and no limit starts; its result replaces the
				// cursor through initCursor.
				if (token == 0 && cookie != null && cursor != null && !cursor.isClosed() && cursor.getCount() >= 100) {

					QueryArgs args = (QueryArgs) cookie;
					startQuery(1, null, args.uri, args.projection, args.selection,args.selectionArgs, args.sortOrder);
				}
			}
		}
	}
	
}
