/*
 * Lists the subcategories of one point-of-interest category and opens the result screen for the
 * tapped one. getData reads the category id and title from the launching intent, shows a progress
 * dialog and asks native code for the subcategories. The count arrives through
 * RefreshSearchRusult, which posts it to mHandler. The handler stores the count in mMaxCount,
 * hides the progress dialog and refreshes the list, whose adapter takes its size from mMaxCount
 * and each row label from QueryName. Tapping a row fetches its POIParcel with QueryPOI and starts
 * QueryResultActivity; the native query manager lives from onCreate to onDestroy.
 */
package com.teltelio.gowhere;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * 
 * 功能：显示各个兴趣点的详细（小）分类的列表
 *
 */
public class InterestSubActivity extends ListActivity implements View.OnClickListener, TeltelioDefs {

	/**
	 * Category id taken from the launch intent and forwarded unchanged as Interest_Big_Id when a
	 * row is opened.
	 */
	private int mId = 0;					//大类的ID
	private MyAdapter mAdapter = null;		//列表的适配器
	private ListView mListView = null;		//数据显示列表

	/**
	 * Built in onCreateDialog and dismissed by the DLG_HIDE_PROGRESS message; it stays null until
	 * the dialog is first created.
	 */
	private ProgressDialog mDialog = null;
	/**
	 * Set in getData before DLG_SHOW_PROGRESS is posted, so the text is ready when onCreateDialog
	 * reads it.
	 */
	private String mProgressMsg = null;
	
	public static final String NAME = "title_name";	//要显示的标题

	/**
	 * 创建进去查询环境
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);

		TeltelioHwnd.addActivity(this);
		
		// The native environment and manager are set up before init(), because init() ends in
		// getData(), which calls QuerySubClass.
		SetEnv();					//设置查询环境
		CreateQuery();
		
		init();
		
		mListView = getListView();	//列表显示
		
		//创建列表适配器
		mAdapter = (MyAdapter)getLastNonConfigurationInstance();
		if(mAdapter != null) {
			setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);
		}

		//设置列表项分隔条
		TeltelioTools.setListDivider(this, mListView);
	}
	
	/**
	 * 销毁查询环境，释放数据
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Releases the native manager, then detaches the adapter from the list.
		DestoryQuery();
		setListAdapter(null);
		
		mDialog = null;
		mAdapter = null;
		mProgressMsg = null;
	}
	
	/**
	 * 按钮点击事件处理
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ivFinish:	//完成
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 设置窗口类型
	 */
	@Override
    public void onAttachedToWindow() {
        // The window type is applied before the superclass attaches the window.
        this.getWindow().setType(2004);
        super.onAttachedToWindow();
    }
	
	/**
	 * 创建进度对话框
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		// Only DLG_SHOW_PROGRESS builds a dialog, and any other id returns null. The dialog is
		// indeterminate and cancelable, and its key listener returns false so keys keep their
		// default handling.
		case DLG_SHOW_PROGRESS:
			//创建进度的对话框
			mDialog = new ProgressDialog(this);

			//设置对话框的属性
			mDialog.setMessage(mProgressMsg);
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(true);

			//按键事件不拦截
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return false;
				}
			});
			dialog = mDialog;
			break;
		}

		return dialog;
	}
	
	/**
	 * 按键事件处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key goes to the default handling, since the switch has only a default branch.
		switch (keyCode) {
		default:
		    return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * 重载OnListItemClick函数
	 * 
	 * @param l			父控件，即ListView
	 * @param v			View对象
	 * @param position	点击的项目
	 * @param id		点击的项目号
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		//根据点击的项的位置，获取该项的POI
		POIParcel itemPOI = QueryPOI(position);
		
		if(itemPOI != null) {
			//启动UI界面
			Intent intent = new Intent(this, QueryResultActivity.class);

			intent.putExtra("Query_type", "interest");		//查询类型
			// Unlike the parking shortcut in InterestPointActivity, this launch also carries the
			// parent category id.
			intent.putExtra("Interest_Big_Id", mId);		//该项对应的类别
			intent.putExtra("Parcelable", itemPOI);			//查询父类
			
			//启动查询结果界面
			startActivity(intent);
		}
	}

	/**
	 * 查询的项，根据返回的查询结果个数来刷新ListView
	 * 
	 * @param nCount	查询结果的个数
	 */
	public void RefreshSearchRusult(int nCount) {
		//查询完后
		if(mHandler != null) {		
			//刷新UI界面
			Message msg = mHandler.obtainMessage(MSG_REFERSH_UI);

			// The count travels in arg1, so the adapter and views are updated on mHandler's
			// thread, the one that created this activity, rather than on the caller's.
			msg.arg1 = nCount;
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 信息处理
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what) {
			case MSG_REFERSH_UI:	//刷新UI
				//初始化查询个数
				mMaxCount = msg.arg1;
				//卸载信息
				mHandler.removeMessages(MSG_REFERSH_UI);
				//卸载进度条
				mHandler.sendEmptyMessage(DLG_HIDE_PROGRESS);
				
				// A zero or negative count hides the list and shows the not_found_data prompt
				// instead; the early break skips the adapter refresh.
				if(mMaxCount <= 0) {
					getListView().setVisibility(View.INVISIBLE);
				
					TextView tvTextView = (TextView)findViewById(R.id.tvPrompt);
					
					tvTextView.setText(getString(R.string.not_found_data));
					tvTextView.setVisibility(View.VISIBLE);
					break;
				}
				
				// The list is hidden, notified and shown again, and invalidateViews forces every
				// visible row to rebind with the new names.
				getListView().setVisibility(View.GONE);
				if(mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				getListView().setVisibility(View.VISIBLE);
				getListView().invalidateViews();
				
				TextView tvTextView = (TextView)findViewById(R.id.tvPrompt);
				
				tvTextView.setVisibility(View.INVISIBLE);
				break;
			case DLG_SHOW_PROGRESS:	//显示进度条
				// Clears any further show requests still queued before showDialog runs.
				mHandler.removeMessages(DLG_SHOW_PROGRESS);
				showDialog(DLG_SHOW_PROGRESS);
				break;
			case DLG_HIDE_PROGRESS:	//隐藏进度条
				mHandler.removeMessages(DLG_HIDE_PROGRESS);
				// mDialog is null if the hide arrives before the dialog was ever created, and then
				// nothing is dismissed.
				if(mDialog != null) {
					mDialog.dismiss();
				}
				break;
			}
		}
	};
	
	/**
	 * 数据适配器
	 */
	public class MyAdapter extends BaseAdapter {
		private Context mContext = null;				//上下文环境
		private LayoutInflater mInflater = null;		//资源加载器

		/**
		 * 根据传入的参数，加载对应的资源
		 * 
		 * @param context	当前运行环境
		 */
		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		/**
		 * 返回列表项的个数
		 */
		@Override
		public int getCount() {
			// The row count comes only from mMaxCount, which stays 0 until the first refresh
			// message is handled.
			return mMaxCount;
		}

		/**
		 * 返回传入position对应项
		 * 
		 * @param position	要获取项的位置
		 * @return	position对应项
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		/**
		 * 返回position对应项的id
		 * 
		 * @param position	要获取项的位置
		 * @return			position对应项的id
		 */
		@Override
		public long getItemId(int position) {
			// A row's id equals its position, and onListItemClick uses that position to look up
			// the POI.
			return position;
		}

		/**
		 * 绘制 position对应项的内容
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//根据position对应的值, 返回项名
			String strName = QueryName(position);
			
			//获得单个项的绘制对象
			ViewHolders holders = null;
			
			// A row is inflated only when no recycled view is given. The holder stored in the
			// view's tag lets recycled rows skip findViewById.
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_single_line, null);
				holders = new ViewHolders();
				
				holders.line1 = (TextView)convertView.findViewById(R.id.line1);
				
				convertView.setTag(holders);
			} else {
				holders = (ViewHolders)convertView.getTag();
			}

			holders.line1.setText(strName);
			
			return convertView;
		}
		
		/**
		 * 单个项绘制对象
		 */
		class ViewHolders {
			public TextView line1;
		}
	}
	
	/**
	 * 启动进度
	 */
	private static final int DLG_SHOW_PROGRESS = 3;
	/**
	 * DLG_SHOW_PROGRESS is both a handler message and the dialog id passed to showDialog. All
	 * three message values are distinct, so handleMessage can tell them apart.
	 */
	private static final int DLG_HIDE_PROGRESS = 4;
	
	private static final int MSG_REFERSH_UI = 1;	//刷新ListView项的值
	
	private int mMaxCount = 0;					//查询结果的个数
	
	/**
	 * 初始化
	 */
	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);
		
		// The header and the bottom control bar are inflated separately and attached to the main
		// layout, pinned to its top and bottom.
		RelativeLayout layoutMain = (RelativeLayout)findViewById(R.id.main);
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(R.layout.control_down_close_updown, null);
		LinearLayout layoutHeader = (LinearLayout)viewHeader.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout)viewControl.findViewById(R.id.control_down_close_updown);
		
		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivUp).setOnClickListener(this);
		viewControl.findViewById(R.id.ivDown).setOnClickListener(this);
		viewControl.findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		viewControl.findViewById(R.id.ivUp).setVisibility(View.GONE);
		viewControl.findViewById(R.id.ivDown).setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams paramsHeader = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsHeader.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout.LayoutParams paramsControl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsControl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout.LayoutParams paramsListView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// The list container is placed between the two bars using the ids of their root layouts,
		// so it fills only the space between them.
		paramsListView.addRule(RelativeLayout.ABOVE, R.id.control_down_close_updown);
		paramsListView.addRule(RelativeLayout.BELOW, R.id.header_title);
		RelativeLayout layoutListView = (RelativeLayout)findViewById(R.id.rlListView);
		// An IllegalStateException from attaching, such as adding a view that already has a
		// parent, is swallowed and the existing layout is kept.
		try {
			layoutMain.addView(layoutHeader, paramsHeader);
			layoutMain.addView(layoutControl, paramsControl);
			layoutListView.setLayoutParams(paramsListView);
		} catch(IllegalStateException e) {
		}

		getData();
	}

	/**
	 * 根据启动参数来显示对应的查询结果
	 */
	private void getData() {
		//获取启动时传递过来的参数
		Intent intent = getIntent();
		
		// With an intent present, a missing id defaults to 0. The progress dialog is requested
		// before QuerySubClass starts, but it only appears when mHandler handles the message.
		if(intent != null) {
			String name = intent.getStringExtra("name");
			
			((TextView)findViewById(R.id.tvHeaderTitle)).setText(name);

			//设置进度的信息
			mProgressMsg = getString(R.string.data_loading);
			
			//获取id
			mId = intent.getIntExtra("id", 0);

			//启动进度
			mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
			
			//查询分类
			QuerySubClass(mId);
		}
	}

	
    /**
     * 根据大类id查询其对应的小类（详细）分类
     * 
     * @param nId	大类的id
     */
    public native void QuerySubClass(int nId);
    

    /**
     * 根据itemId查询对应项的名字
     * 
     * @param itemId	项的id
     * @return          查询返回的POI名字
     */
    public native String QueryName(int itemId);

    /**
     * 查询当前点击的项对应的POI类
     * 
     * @param itemId	项的id
     */
    public native POIParcel QueryPOI(int itemId);
    
    
    /**
     * 初始化查询管理器
     */
    public native void CreateQuery();
    
    /**
     * 销毁查询管理器
     */
    public native void DestoryQuery();

    /**
     * 设置查询环境
     */
    public native void SetEnv();
    
}
