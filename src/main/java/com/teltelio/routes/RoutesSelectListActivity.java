/*
 * Shows a list of route destinations and starts navigation to the one tapped. The list holds the
 * road entries passed in the launching intent, followed by the waypoint names that native code
 * returns for the route id. A tap closes line guidance and compass navigation. If track navigation
 * is running, the user must first confirm stopping it, and the setup finishes in onActivityResult
 * on RESULT_OK. Otherwise the code sets the native navigation parameters, stores the route and
 * item in the application state, closes the route screens and opens the map.
 */
package com.teltelio.routes;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.RoadParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioPublic;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoutesSelectListActivity extends ListActivity 
							implements View.OnClickListener, TeltelioDefs {
	
	private SimpleAdapter mAdapter = null;
	private Map<String, Object> mSelectMap = new HashMap<String, Object>();
	/**
	 * Route id read from the extra "route_id_for_navi". It stays -1 when the extra or the intent
	 * is missing, and is passed as is to every native call here.
	 */
	private int mRouteID = -1;
	/**
	 * The last tapped position, kept so the confirmation result can navigate to the same row.
	 */
	private int iPosition = 0;
	private static final int REQ_CODE_DEL = 0;
	private static final int REQ_CODE_CONFIRM = 1;
	private static final int REQ_CODE_TRACK_CHANGE_NAVI = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);
		
		Intent intent = getIntent();
		if(intent != null) {
			// This must run before getData() below, because the waypoint lookup there uses
			// mRouteID.
			mRouteID = intent.getIntExtra("route_id_for_navi", -1);  
		}
		// Each row map has the single key "name", which fills R.id.line1 of the row layout.
		mAdapter = new SimpleAdapter(this, getData(), R.layout.list_item_single_line,
		        new String[] { "name" },
		        new int[] { R.id.line1 });
		setListAdapter(mAdapter);
		TeltelioTools.setListDivider(this, getListView());
		TeltelioHwnd.addActivityRoute(this);
		// Runs after setContentView, because init looks up R.id.main and R.id.rlListView in that
		// layout.
		init();
	}

	@Override
	public void onClick(View v) {

		// Only ivFinish has a case. ivDelete, ivUp and ivDown get this listener in init but are
		// hidden there.
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// The answer from the ClearRecordActivity confirmation started in onListItemClick. Any
		// result other than RESULT_OK leaves track navigation running and keeps this list open.
		case REQ_CODE_TRACK_CHANGE_NAVI:
			if (resultCode == RESULT_OK) {
				// Track navigation is turned off and its id reset to -1 before the route
				// navigation parameters are set.
				TeltelioConfig.getInstance().setTrackNavigateState(false);
				TeltelioConfig.getInstance().setTrackID(-1);
				StopTrackNavi();
				boolean bGpsOpen = TeltelioTools.getGPSEnabled(this.getApplicationContext());
				// Uses the saved iPosition, since the tapped position is not passed to this
				// callback.
				RouteSetNaviPara(mRouteID, iPosition, bGpsOpen);
				
				TeltelioPublic appState = (TeltelioPublic) this.getApplicationContext();
				appState.SetRouteNavi(false);
				appState.SetNaviRouteID(mRouteID);
				appState.SetNaviRouteItemID(iPosition);
				
				// The route screens are closed before the map activity is started.
				TeltelioHwnd.colseAllRouteRelativeActivity();
				Intent intent = new Intent(RoutesSelectListActivity.this, NavigateMapActivity.class);
				startActivity(intent);
			}
			
			break;
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
			
			// Saved before branching so the confirmation path in onActivityResult can reuse it.
			iPosition = position;

			SetLineGuideClose();
			
			// Compass navigation is switched off whenever a destination is picked.
			if(TeltelioConfig.getInstance().getCompassNavigateState()) {
				TeltelioConfig.getInstance().setCompassNavigateState(false);
			}
			
			// While track navigation runs, the rest of the setup is deferred until the user
			// confirms in ClearRecordActivity.
			if(TeltelioConfig.getInstance().getTrackNavigateState()) {
				Intent intent = new Intent();
				intent.setClass(this, ClearRecordActivity.class);
				intent.putExtra("title_name", getString(R.string.track_navi_stop_track_navi));
				intent.putExtra("title_singleline", false);
				intent.putExtra("title_ellipsize", false);
				startActivityForResult(intent, REQ_CODE_TRACK_CHANGE_NAVI);
			} else {
				boolean bGpsOpen = TeltelioTools.getGPSEnabled(this.getApplicationContext());
				RouteSetNaviPara(mRouteID, position, bGpsOpen);
				
				TeltelioPublic appState = (TeltelioPublic) this.getApplicationContext();
				appState.SetRouteNavi(false);
				appState.SetNaviRouteID(mRouteID);
				appState.SetNaviRouteItemID(position);
				
				TeltelioHwnd.colseAllRouteRelativeActivity();
				Intent intent = new Intent(RoutesSelectListActivity.this, NavigateMapActivity.class);
				startActivity(intent);
			}
	}
	/**
	 * Builds the rows with road entries from the "list" extra first, then the native waypoint
	 * names split on ';'. For example, two road entries and the string "A;B" give four rows. A
	 * null or empty string leaves only the road entries, and with both missing the list is empty.
	 */
	private List<Map<String , Object>> getData(){
		
		Intent intent = getIntent();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> list2 = new ArrayList<Map<String, Object>>();
		
        ArrayList<RoadParcel> provlist = intent.getParcelableArrayListExtra("list");
        if(provlist != null) {
        	for (RoadParcel pi : provlist) {
    			Map<String, Object> map = new HashMap<String, Object>();
    			map.put("name", pi.getName());
    			list.add(map);
    		}
        }
       
		// The two localized strings are handed to native code along with the route id.
		String strNameList = GetRouteWayPointList(mRouteID, getString(R.string.route_throughpoint),
				getString(R.string.route_throughpoint_no));
		if(strNameList!=null && strNameList.length() > 0) {
			String[] strNameArr = strNameList.split(";");
			
			for (int i = 0; i < strNameArr.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", strNameArr[i]);
				list2.add(map);
			}
			list.addAll(list2);
			return list;
		}else {
			return list;
		}
	}
	
	/**
	 * Adds the inflated header at the top of R.id.main and the control bar at the bottom. It then
	 * places rlListView between them through ABOVE and BELOW rules that point at the inflated
	 * layouts' ids.
	 */
	private void init(){
		LayoutInflater factory = LayoutInflater.from(this);
			
		RelativeLayout layoutMain = (RelativeLayout)findViewById(R.id.main);
		
		View viewHeader = factory.inflate(R.layout.header_title,null);
		View viewControl = factory.inflate(R.layout.control_down_close_delete_updown, null);
		
		LinearLayout layoutHeader = (LinearLayout)viewHeader.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout)viewControl.findViewById(R.id.control_down_close_delete_updown);
		
		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivDelete).setOnClickListener(this);
		viewControl.findViewById(R.id.ivUp).setOnClickListener(this);
		viewControl.findViewById(R.id.ivDown).setOnClickListener(this);
		
		((TextView)viewHeader.findViewById(R.id.tvHeaderTitle)).setText(R.string.route_select_destinations);
		
		
		// Only the finish button stays visible in the control bar.
		viewControl.findViewById(R.id.ivUp).setVisibility(View.GONE);
		viewControl.findViewById(R.id.ivDown).setVisibility(View.GONE);
		viewControl.findViewById(R.id.ivDelete).setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams header = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		header.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		RelativeLayout.LayoutParams control = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		control.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		RelativeLayout.LayoutParams listview = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		listview.addRule(RelativeLayout.ABOVE, R.id.control_down_close_delete_updown);
		listview.addRule(RelativeLayout.BELOW, R.id.header_title);
		
		RelativeLayout rlListView = (RelativeLayout)this.findViewById(R.id.rlListView);
		// addView throws IllegalStateException when the child already has a parent. The catch lets
		// the screen keep running without the extra bars in that case.
		try {
			layoutMain.addView(layoutHeader, header);
			layoutMain.addView(layoutControl, control);
			rlListView.setLayoutParams(listview);
		} catch (IllegalStateException e) {
		}
	}
	
	/**
	 * Native bridge methods. They rely on the libraries loaded in the static block below.
	 */
	public native void  RouteSetNaviPara(int iRouteID,int iMatrixIndex, boolean GPSenable);
	public native String  GetRouteWayPointList(int iRouteID,String strThroughPointName,String strThroughPointNoName);
	public native void  SetLineGuideClose();
	public native void StopTrackNavi();
	
	static
	{	
		// Loaded at class initialization, before any native method on this class can be called.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}
}
