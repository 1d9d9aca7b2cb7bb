/*
 * Shows a paged list of provinces or cities whose contents live in a native query: onCreate calls
 * SetEnv, CreateQuery and then init, which shows a progress dialog and starts Query, and onDestroy
 * calls DestoryQuery. Results reach the screen through RefreshSearchRusult, which posts the row
 * count to mHandler. The adapter then pulls each name by index with QueryName, and scrolling to
 * the end asks for the next page with QueryNext. In "search_user_activity" mode an extra first row
 * with city id -1 sits before the native rows, so list positions are one ahead of native indices.
 * Picking a row opens DiffCityActivity; for query types 3, 4 and 5 its result is passed back to
 * this screen's caller.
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
import com.teltelio.settings.configs.TeltelioHwnd;

public class ProvinceListActivity extends ListActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TeltelioDefs {
	private final static int REQ_CODE              = 0; 
	private final static int REQ_CODE_CITY         = 1;
	/**
	 * MSG_REFERSH_UI and the two DLG values are message codes for mHandler; DLG_SHOW_PROGRESS is
	 * also the dialog id passed to showDialog.
	 */
	private final static int MSG_REFERSH_UI       = 1;
	private final static int DLG_SHOW_PROGRESS     = 3;
	private final static int DLG_HIDE_PROGRESS     = 4;
	
	private boolean bSearchUserActivity = false;
	protected ProgressDialog mDialog = null;
	protected String mProgressMsg = null;
	
	private MyAdapter mAdapter = null;
	private ListView  mListView = null;
	private POIParcel mPOIParcel = null;
	/**
	 * Row count shown by the adapter, written only by the refresh message; in user-activity mode
	 * it includes the extra first row.
	 */
	private int mMaxCount = 0;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DLG_SHOW_PROGRESS:
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(mProgressMsg);
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(true);
			dialog = mDialog;
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);
		TeltelioHwnd.addActivity(this);
		// The flag is cleared here and set again in onDestroy, so it brackets this screen's
		// lifetime.
		TeltelioHwnd.setProvWnd(false);
		
		Intent intent = getIntent();
		if( intent != null ){
			boolean bSetHome = intent.getBooleanExtra("set_home", false);
			if( bSetHome ){
				TeltelioHwnd.addActivityHome(this);
			}
		}
		
		SetEnv();
		CreateQuery();
		init();
		
		mListView = getListView();
		// An adapter handed over from the previous instance after a configuration change is reused
		// instead of building a new one.
		mAdapter = (MyAdapter)getLastNonConfigurationInstance();
		if( mAdapter != null){
			setListAdapter(mAdapter);
		}
		else {
			mAdapter = new MyAdapter(this);
			setListAdapter( mAdapter );
		}
		
		// init has already posted the progress and query messages, but the handler runs them on
		// the main thread after onCreate returns, so the adapter set here is in place by then.
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(mScrollListener);
		
		TeltelioTools.setListDivider(this, mListView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// SetEnv is repeated on every return to the foreground, not only at creation.
		SetEnv();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TeltelioHwnd.setProvWnd(true);
		DestoryQuery();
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
	public synchronized void onItemClick(AdapterView<?> arg0, View arg1, 
			                                    int position, long arg3) {
		// Clicks are ignored unless TeltelioHwnd.isCityWndDestory() reports true.
		if( TeltelioHwnd.isCityWndDestory() ){
			POIParcel parcel;
			if( bSearchUserActivity ){
				// In user-activity mode position 0 is the extra row and later positions shift down
				// by one; for example position 3 reads QueryPOI(2).
				if( position == 0 ) {
					parcel = mPOIParcel;
				}
				else {
					parcel = QueryPOI(position - 1);
				}
			}
			else {
				parcel = QueryPOI(position);
			}
			
			// In user-activity mode a row whose city id is -1, such as the extra no-city row, goes
			// straight back to the caller without opening the city screen.
			if( bSearchUserActivity && parcel.getCityId() == -1 ){
				Intent intent = new Intent();
				intent.putExtra("Parcelable", parcel);
		    	setResult(RESULT_OK, intent);
		    	finish();
			}
			else {
				Intent intent = getIntent();
				boolean bSetHome      = intent.getBooleanExtra("set_home", false);
				boolean bCrossroad    = intent.getBooleanExtra("is_crossroad", false);
				// The query type defaults to 1 when the extra is missing, which takes the
				// startActivity path below.
				int     nQueryType    = intent.getIntExtra("Query_type", 1);
				// The launching intent's extras are copied onto a fresh intent so DiffCityActivity
				// sees the same mode flags.
				intent = new Intent(this, DiffCityActivity.class);
				intent.putExtra("Query_type", nQueryType);
				intent.putExtra("set_home", bSetHome);
				intent.putExtra("is_crossroad", bCrossroad);
				intent.putExtra("Parcelable", parcel);
				intent.putExtra("search_user_activity", bSearchUserActivity);
				
				// Only these query types wait for a result, which onActivityResult forwards under
				// REQ_CODE_CITY.
				if( nQueryType == 3 
						|| nQueryType == 4
						|| nQueryType == 5 ){
					startActivityForResult( intent, REQ_CODE_CITY);
				}
				else {
					this.startActivity(intent);
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQ_CODE :
				if (resultCode == RESULT_OK) {
			    	Intent intent = new Intent();
			    	intent.setClass(ProvinceListActivity.this, InputNameActivity.class);
			    	intent.putExtra("title_name", getString(R.string.go_input_road_name));
			    	ProvinceListActivity.this.startActivity(intent);
				}
				break;
			case REQ_CODE_CITY: 
				// The child's data is returned with RESULT_OK when the child reports RESULT_OK.
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK, data);
					finish();
				}
		    	break;
		 	default:
		    	break;
		}
	}
	
	public void RefreshSearchRusult(int size){
		// removeMessages drops any refresh still queued, so only the latest count is applied when
		// several arrive close together.
		if( mHandler != null ){
	    	mHandler.removeMessages(MSG_REFERSH_UI);
	    	Message message = mHandler.obtainMessage(MSG_REFERSH_UI);
	    	message.arg1 = size;
	    	mHandler.sendMessage(message);
	    }
	}
	
	protected Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch( msg.what ){
				case MSG_REFERSH_UI:
					// For example a size of 0 becomes 1 in user-activity mode, so the list shows
					// just the no-city row instead of the not-found prompt.
					mMaxCount = msg.arg1;
					if( bSearchUserActivity ){
						mMaxCount ++;
					}
					// The progress dialog is hidden whenever a count arrives, including a count of
					// zero.
					mHandler.sendEmptyMessage( DLG_HIDE_PROGRESS );
					if( mMaxCount <= 0 ){
						getListView().setVisibility(View.INVISIBLE);
						TextView tvPrompt = (TextView)findViewById(R.id.tvPrompt);
						tvPrompt.setText(getString(R.string.not_found_data));
						tvPrompt.setVisibility(View.VISIBLE);
					}
					else {
						// The list is hidden while the adapter is notified and then shown again,
						// and invalidateViews redraws the rows already on screen.
						getListView().setVisibility( View.GONE );
						if( mAdapter != null ){
							mAdapter.notifyDataSetChanged();
						}
						getListView().setVisibility( View.VISIBLE );
						getListView().invalidateViews();
						
						TextView tvPrompt = (TextView)findViewById(R.id.tvPrompt);
						tvPrompt.setVisibility( View.INVISIBLE );
					}
					break;
				case DLG_SHOW_PROGRESS:
					mHandler.removeMessages(DLG_SHOW_PROGRESS);
					showDialog( DLG_SHOW_PROGRESS );
					break;
				case DLG_HIDE_PROGRESS:
					mHandler.removeMessages(DLG_HIDE_PROGRESS);
					// mDialog stays null until the dialog is first shown, so a hide request before
					// that does nothing.
					if( mDialog != null ){
						mDialog.dismiss();
					}
					break;
			}
		}
	};
	
	private void init(){
		LayoutInflater factory = LayoutInflater.from(this);
		RelativeLayout layoutMain = (RelativeLayout)findViewById(R.id.main);
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(R.layout.control_down_close_updown, null);
		
		LinearLayout layoutHeader = (LinearLayout)viewHeader.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout)viewControl.findViewById(R.id.control_down_close_updown);
		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivUp).setOnClickListener(this);
		viewControl.findViewById(R.id.ivDown).setOnClickListener(this);
		viewControl.findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		((TextView)viewHeader.findViewById(R.id.tvHeaderTitle)).setText(R.string.go_province_list);
		viewControl.findViewById(R.id.ivUp).setVisibility(View.GONE);
		viewControl.findViewById(R.id.ivDown).setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams header = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		header.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		RelativeLayout.LayoutParams control = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		control.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		RelativeLayout.LayoutParams listview = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		listview.addRule(RelativeLayout.ABOVE, R.id.control_down_close_updown);
		listview.addRule(RelativeLayout.BELOW, R.id.header_title);
		
		RelativeLayout rlListView = (RelativeLayout)findViewById(R.id.rlListView);
		
		// An IllegalStateException from these layout calls is caught and ignored, so init still
		// goes on to start the query.
		try {
			layoutMain.addView(layoutHeader, header);
			layoutMain.addView(layoutControl, control);
			rlListView.setLayoutParams(listview);
		}
		catch(IllegalStateException e){
			
		}
		
		
		mProgressMsg = getString(R.string.data_loading);
		Intent intent = getIntent();
		if( intent != null) {
			bSearchUserActivity = intent.getBooleanExtra("search_user_activity", false);
		}
		
		if( bSearchUserActivity ){
			// The extra row uses -1 for its ids, which is the city id onItemClick checks to return
			// it directly.
			mPOIParcel = new POIParcel(-1, -1, -1, -1, -1, getResources().getString(R.string.myclub_no_city),
					 "-1", "-1");
		}
		
		// The progress dialog is requested before Query, so its message is queued ahead of any
		// refresh message.
		mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
		Query();
	}
	
	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener(){
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}

		@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch(scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                	// QueryNext runs only when scrolling stops with the last row visible; for
                	// example with 20 rows the last visible position must be 19.
                	if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                		QueryNext();
                	}
                	break;
                }
			}
	};
		
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private Context mContext = null;
		
		public MyAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		@Override
		public int getCount() {
			// The count is read from mMaxCount rather than kept in the adapter, so
			// notifyDataSetChanged after a refresh is enough to resize the list.
			return mMaxCount;
		}

		@Override
		public Object getItem(int position) {
			// No item objects are kept; rows are looked up by position through QueryName and
			// QueryPOI instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolders holder = null;
			String name;
			// The name is fetched from the native query on every call, for both new and recycled
			// views.
			if( bSearchUserActivity ){
				if( position == 0 ){
					name = mPOIParcel.getName();
				}
				else {
					name = QueryName( position - 1 );
				}
			}
			else {
				name = QueryName( position );
			}
			
			// A recycled view keeps its ViewHolders tag, so findViewById runs only once for each
			// inflated row.
			if( convertView == null ){
				convertView = mInflater.inflate(R.layout.list_item_single_line, null);
				holder = new ViewHolders();
				holder.line1 = (TextView)convertView.findViewById(R.id.line1);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolders)convertView.getTag();
			}
			
			holder.line1.setText(name);
			return convertView;
		}
		
		class ViewHolders {
			public TextView line1;
		}
		
	}

	/**
	 * CreateQuery must precede Query, QueryNext and the index lookups, and DestoryQuery is called
	 * when the screen is destroyed.
	 */
	public native void	CreateQuery();																  // 创建查询
	public native void	DestoryQuery();                                                               // 销毁查询
	public native void	Query();                                                                      // 生成查询
	public native void	QueryNext();                                                                  // 生成后一页查询
	public native POIParcel QueryPOI(int sIndex);									                  // 获取索引对应的搜索结果
	public native String QueryName(int index);                                                        // 获取索引的名称
	public native void	SetEnv();                                                                     // 设置环境
}
