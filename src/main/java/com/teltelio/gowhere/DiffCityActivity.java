/*
 * Shows a list of cities or regions from a native query and lets the user pick one. onCreate calls
 * SetEnv and CreateQuery. init then reads Query_type and Parcelable from the launching intent,
 * posts DLG_SHOW_PROGRESS and starts the matching native query. A count passed to
 * RefreshSearchRusult reaches mHandler, which stores it in mMaxCount, hides the progress dialog
 * and refreshes the list. MyAdapter and onItemClick read rows back by position through QueryName
 * and QueryPOI, and shift by one when type 5 is not a Zhixia city, because row 0 then stands for
 * the intent's parcel.
 */
package com.teltelio.gowhere;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

public class DiffCityActivity extends ListActivity implements View.OnClickListener,TeltelioDefs,AdapterView.OnItemClickListener{

	/**
	 * Set in init from QueryIsZhixiaCity for types 1 and 5. With type 5 it decides whether row 0
	 * is an added whole-province row or a native row.
	 */
	private boolean bIsZhixiaCity = false;
	/**
	 * Query_type from the launching intent. Types 3, 4 and 5 hand the picked parcel back to the
	 * caller; any other value opens InputNameActivity.
	 */
	private int mType = 0;
	
	/**
	 * Kept so that DLG_HIDE_PROGRESS can dismiss it; stays null until the dialog is first created.
	 */
	protected ProgressDialog mDialog = null;
	/**
	 * These values serve as message codes for mHandler, and DLG_SHOW_PROGRESS is also the dialog
	 * id passed to showDialog.
	 */
	protected static final int DLG_SHOW_PROGRESS = 3;
	
	protected static final int DLG_HIDE_PROGRESS = 4;
	
	protected static final int MSG_REFERSH_UI = 1;
	
	private MyAdapter mAdapter = null;
	
	private ListView mListView = null;
	
	/**
	 * Its id seeds the query, and with type 5 it is the parcel returned for row 0.
	 */
	private POIParcel mPOIParcel = null;
	
	/**
	 * Row count reported by MyAdapter; it stays 0, and the list empty, until the first
	 * MSG_REFERSH_UI.
	 */
	private int mMaxCount = 0;
	
	public final static String RESULT_NAME = "result_name";
	
	@Override
	protected  Dialog onCreateDialog(int id) {
		Dialog mNetAlert = null;
		switch (id) {
		case DLG_SHOW_PROGRESS:
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(mProgressMsg);
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(true);
			mNetAlert = mDialog;
			break;
		default:
			break;
		}

		return mNetAlert;
	}

	protected String mProgressMsg = null;
	
	
	
	/**
	 * Created on the activity's thread, so every list and dialog change below runs there,
	 * whichever thread calls RefreshSearchRusult.
	 */
	protected Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			
			switch(msg.what){
				case MSG_REFERSH_UI:
				{
					// Example: a count of 12 with type 5 and no Zhixia city gives 13 rows, with
					// row 0 for the province and rows 1 to 12 mapping to native positions 0 to 11.
					mMaxCount = msg.arg1;
					
					// extra first row for the whole province
					if(mType==5&&!bIsZhixiaCity){
						mMaxCount+=1;
					}
						
					// Queued instead of done inline, so the hide runs after any show message
					// already waiting.
					mHandler.sendEmptyMessage(DLG_HIDE_PROGRESS);
					
					// A count of zero or less hides the list and shows the not-found prompt.
					if(mMaxCount<=0){
						
						getListView().setVisibility(View.INVISIBLE);
						
						TextView tvPrompt = (TextView)findViewById(R.id.tvPrompt);
						tvPrompt.setText(getString(R.string.not_found_data));
						tvPrompt.setVisibility(TextView.VISIBLE);
						
					}else{
						// The list is hidden, notified, shown again and invalidated so that rows
						// at unchanged positions redraw with the new names.
						getListView().setVisibility(View.GONE);
						if(mAdapter!=null){
							mAdapter.notifyDataSetChanged();
						}
						getListView().setVisibility(View.VISIBLE);
						getListView().invalidateViews();
						
						TextView tvPrompt = (TextView)findViewById(R.id.tvPrompt);
						tvPrompt.setVisibility(TextView.INVISIBLE);
					}
						
				}
				break;
				
				case DLG_SHOW_PROGRESS:
				{
					// Drops queued duplicates so a burst of show requests opens the dialog once.
					mHandler.removeMessages(DLG_SHOW_PROGRESS);
					showDialog(DLG_SHOW_PROGRESS);
				}
				break;
				
				case DLG_HIDE_PROGRESS:
				{
					mHandler.removeMessages(DLG_HIDE_PROGRESS);
					
					if(mDialog!=null){
						mDialog.dismiss();
					}
				}
				break;
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_view_activity);
		
		TeltelioHwnd.addActivity(this);
		
		TeltelioHwnd.setCityWnd(false);
		
		SetEnv();
		
		CreateQuery();
		
		init();
		
		mListView = getListView();
		
		mAdapter = (MyAdapter)getLastNonConfigurationInstance();
		if(mAdapter!=null){
			
			setListAdapter(mAdapter);
			
		}else{
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);
		}
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(mScrollListener);	
		TeltelioTools.setListDivider(this, mListView);
		
	}
	
	
	@Override
	protected void onResume() {  
		super.onResume();
		SetEnv();
	}
	
	@Override
	protected void onDestroy() {  
		super.onDestroy();
		
		// Restores the flag cleared in onCreate before the native query is released.
		TeltelioHwnd.setCityWnd(true);
		
		DestoryQuery();
	}
	
	/**
	 * Only ivFinish has a case here; ivUp and ivDown are hidden in init.
	 */
	public void onClick(View v){
		switch(v.getId())
		{
			case R.id.ivFinish:{
				finish();
			}
			break;
			
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent,View v,int position,long id){
		
		POIParcel parcelT = null;
		
		if(mType==5&&!bIsZhixiaCity){
			
			if(position==0)
				parcelT = mPOIParcel;
			else
				parcelT = QueryPOI(position-1);
			
		}else{
			parcelT = QueryPOI(position);
		}
		
		
		if(parcelT!=null){
			
			Intent iT = getIntent();
			
			if(mType==3||mType==4||mType==5){
				
			Intent ret = new Intent();
			ret.putExtra("Parcelable", parcelT);
			ret.putExtra("is_zhixia_city", bIsZhixiaCity);
			setResult(RESULT_OK,ret);
			finish();
							
			}else{
				TeltelioConfig.getInstance().setCityId(parcelT.getId());
				TeltelioConfig.getInstance().setCityName(parcelT.getName());
				Intent intent = new Intent(this,InputNameActivity.class);
				intent.putExtra("Query_type", "road");
				intent.putExtra("set_home", iT.getBooleanExtra("set_home", false));
				intent.putExtra("is_crossroad", iT.getBooleanExtra("is_crossroad", false));
				intent.putExtra("title_name", getString(R.string.go_input_road_name));
				startActivity(intent);	
			}
			
		}
		
	}
	
	private void init(){
		
		// Builds the header and bottom control bar from their own layouts, pins them to the top
		// and bottom of main, and places the list between them.
		LayoutInflater factory = LayoutInflater.from(this);
		
		RelativeLayout layoutMain = (RelativeLayout)findViewById(R.id.main);
		
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(R.layout.control_down_close_updown, null);
		
		LinearLayout layoutHeader = (LinearLayout)viewHeader.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout)viewControl.findViewById(R.id.control_down_close_updown);
		
		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivUp).setOnClickListener(this);
		viewControl.findViewById(R.id.ivDown).setOnClickListener(this);
		viewControl.findViewById(R.id.llEdit).setVisibility(LinearLayout.INVISIBLE);
		
		TextView tvTitle = (TextView)viewHeader.findViewById(R.id.tvHeaderTitle);
		tvTitle.setText(R.string.go_city_list);
		
		View ivUp = viewControl.findViewById(R.id.ivUp);
		ivUp.setVisibility(View.GONE);
		
		View ivDown = viewControl.findViewById(R.id.ivDown);
		ivDown.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams paramHeader = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		paramHeader.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		RelativeLayout.LayoutParams paramControl = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		paramControl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		RelativeLayout.LayoutParams paramListView = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		
		paramListView.addRule(RelativeLayout.ABOVE, R.id.control_down_close_updown);
		paramListView.addRule(RelativeLayout.BELOW, R.id.header_title);
		
		RelativeLayout rlListView = (RelativeLayout)findViewById(R.id.rlListView);

		// An IllegalStateException from addView, thrown when a view already has a parent, is
		// ignored and the layout is left as it is.
		try{
			layoutMain.addView(layoutHeader,paramHeader);
			layoutMain.addView(layoutControl,paramControl);
			rlListView.setLayoutParams(paramListView);
		}catch (IllegalStateException e) {
		}
		
		mProgressMsg = getString(R.string.data_loading);
		
		Intent iT = getIntent();
		if(iT != null){
			
			mType = iT.getIntExtra("Query_type", 0);
			mPOIParcel = (POIParcel)iT.getParcelableExtra("Parcelable");
			
			// Each known type picks its query; an unknown type starts none, so the list stays
			// empty and no progress dialog is shown.
			switch(mType){
			
				case 1:
				case 5:
					if(mPOIParcel!=null){
						bIsZhixiaCity = QueryIsZhixiaCity(mPOIParcel.getId());
						
						mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
						QueryCity(mPOIParcel.getId());
					}
					break;
					
				case 2:{
					String pszKey = iT.getStringExtra("query_key");
					if(pszKey!=null)
					{
						mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
						QueryCityForKey(pszKey);
					}
				}
				break;
				case 3:{	
					mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
				
					if(mPOIParcel!=null){
						long id = mPOIParcel.getId();
						// short province ids are scaled to the full id format
						if(id<100){
							// For example, 11 becomes 110000, while ids of 100 and above pass
							// unchanged.
							id = id * 10000;
						}
						QueryDownEx(id);
					}
						
				}
				break;
					
				case 4:{
					if(mPOIParcel!=null){
						mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
						QueryCity(mPOIParcel.getId());
					}
				}
				break;
				
				default:
				break;
			}
			
			// With set_home true, the activity is also registered through addActivityHome.
			boolean binDetails = iT.getBooleanExtra("set_home", false);
			
			if(binDetails){
				TeltelioHwnd.addActivityHome(this);
			}
		}
		
	}
	
	/**
	 * getCount follows mMaxCount, getItem returns null and ids equal positions; rows are built
	 * from QueryName.
	 */
	public class MyAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater = null;
		
		private Context mContext = null;
		
		public MyAdapter(Context context){
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		public int getCount(){
			return mMaxCount;
		}
		
		@Override
		public Object getItem(int position){
			return null;
		}
		
		@Override
		public long getItemId(int position){
			return position;
		}
		
		@Override
		public View getView(int position,View convertView,ViewGroup parent){
			
			// For type 5 with a Zhixia city there is no shift, and row 0 gets go_all_city appended
			// to its native name. All hyphens and spaces are then stripped, so "A - B" shows as
			// "AB".
			String szTitle = null;
			if(mType==5){
				if(!bIsZhixiaCity){
					if(position==0){
						szTitle = mPOIParcel.getName()+getString(R.string.go_all_prov);
					}else
						szTitle = QueryName(position-1);
				}else{
					szTitle = QueryName(position);
					if(position==0){
						szTitle+=getString(R.string.go_all_city);
						}
				}
			}
			else
				szTitle = QueryName(position);
			szTitle = szTitle.replaceAll("-", "").replaceAll(" ", "");
			
			ViewHolders holder = null;
			
			// The holder is stored as the view's tag, so findViewById runs only when a row is
			// first inflated.
			if(convertView==null){
				
				convertView = mInflater.inflate(R.layout.list_item_single_line, null);
				holder = new ViewHolders();
				
				holder.line1 = (TextView)convertView.findViewById(R.id.line1);
				
				convertView.setTag(holder);
				
			}else{
				
				holder = (ViewHolders)convertView.getTag();
				
			}
			
			holder.line1.setText(szTitle);
			
			return convertView;
			
		}
		
		class ViewHolders{
			public TextView line1;
		}
	}
	
	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener(){
		
		@Override
		public void onScrollStateChanged(AbsListView view,int scrollState){
			
				switch(scrollState){
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// load the next page once the list rests at its last item
					if(view.getLastVisiblePosition()==(view.getCount()-1)){
						QueryNext();
					}
					break;
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
	            int totalItemCount){
			
		}

	};
	
	public void RefreshSearchRusult(int nCount) {

		if (mHandler != null) {

			// Drops any refresh still queued, so only the latest count is applied; arg1 carries
			// it.
			mHandler.removeMessages(MSG_REFERSH_UI);
			Message msg = mHandler.obtainMessage(MSG_REFERSH_UI);
			msg.arg1 = nCount;
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Implemented in native code; CreateQuery runs in onCreate before any query and DestoryQuery
	 * runs in onDestroy.
	 */
	public native void SetEnv();
	
	public native void CreateQuery();
	
	public native void DestoryQuery();
	
	public native void QueryCity(long lCityId);
	
	public native void QueryCityForKey(String pszKey);
	
	/**
	 * Takes native positions, which are list positions minus one while the whole-province row is
	 * shown.
	 */
	public native String QueryName(int nPos);
	
	public native void QueryNext();
	
	public native boolean QueryIsZhixiaCity(long lCityId);
	
	public native POIParcel QueryPOI(int nPos);
	
	public native void QueryCityForNear(long lCityId);
	
	public native void QueryDown(String pszKey);
	
	public native void QueryDownEx(long lProvId);
}
