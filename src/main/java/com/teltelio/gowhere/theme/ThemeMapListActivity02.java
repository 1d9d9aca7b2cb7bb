/*
 * Shows the first-level categories of one theme map file. onCreate reads the "name" extra and
 * opens name + ".rpi" through native OpenRichPOIFile. init then builds the bars and titles the
 * header with that name, and when it creates a new adapter, refreshList caches the native GetCount
 * in mCount. MyAdapter and onListItemClick read each row's name and level-1 id from the native
 * side by position. A tap passes both to ThemeMapListActivity03 as "id" and "name". onDestroy
 * calls CloseRichPOIFile.
 */
package com.teltelio.gowhere.theme;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioHwnd;

public class ThemeMapListActivity02 extends ListActivity implements android.view.View.OnClickListener ,TeltelioDefs{
	  private MyAdapter mAdapter = null;
	  /**
	   * Topic name from the "name" extra, without extension; it is used as the header title.
	   */
	  private String fileName = null;
	  /**
	   * Scratch value that each getView and onListItemClick call overwrites.
	   */
	  private String strName = null;
	  /**
	   * Set only by refreshList, which init calls only when it creates a new adapter; until then
	   * it is 0 and the list has no rows.
	   */
	  private int mCount = 0;
	  
	  static
		{
			System.loadLibrary("minisun");
			System.loadLibrary("Navi");
			System.loadLibrary("sde");
		}
	  
	  @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);	
		TeltelioHwnd.addActivityTopicMap(this);
		Intent intent = this.getIntent();
		// finish does not return from onCreate, so the else branch is what keeps a missing intent
		// from reaching init.
		if(null == intent)
		{
			finish();
		}
		else
		{
			fileName = intent.getStringExtra("name");
			// Rebuilds the file name that ThemeMapListActivity01 stripped, for example "food"
			// becomes "food.rpi".
			this.OpenRichPOIFile(fileName + ".rpi");	
			init();
			//不显示黑色线条
	        TeltelioTools.setListDivider(this, getListView());
		}		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with OpenRichPOIFile in onCreate.
		CloseRichPOIFile();
		setListAdapter(null);
		mAdapter = null;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.ivFinish:
			finish();
			break;
		default:
			break;
		}
	}
	
	 public class MyAdapter extends BaseAdapter
	 {
		 private Context mContext = null;
		 private LayoutInflater mInflater;
		 
		 public MyAdapter(Context context) {
				super();
				this.mContext = context;
				mInflater = LayoutInflater.from(mContext);
			}
		 
		 @Override
		public int getCount() {
			// Uses the count cached by refreshList rather than calling GetCount for each layout
			// pass.
			return mCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolders
		{
			TextView line1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The name is fetched from the native side on every bind, by the same position that
			// onListItemClick uses.
			strName = GetName(position);
			ViewHolders viewHolders;
			if(convertView == null)
			{
				convertView = mInflater.inflate(R.layout.list_item_single_line, null);
				viewHolders = new ViewHolders();
				viewHolders.line1 = (TextView)convertView.findViewById(R.id.line1);
				convertView.setTag(viewHolders);
			}
			else
			{
				viewHolders = (ViewHolders)convertView.getTag();
			}
			viewHolders.line1.setText(strName);

			return convertView;
		} 
	 }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// ThemeMapListActivity03 reads "id" with a default of -1 and loads a category only when
		// the value differs from -1.
		int level1ID = GetLevel1ID(position);
		strName = GetName(position);
		Intent intent = new Intent(this, ThemeMapListActivity03.class);
		intent.putExtra("id", level1ID);
		intent.putExtra("name", strName);
        startActivity(intent);	
	}
	
	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);
		// 加载布局文件主Layout
		RelativeLayout layoutMain = (RelativeLayout) this.findViewById(R.id.main);
		// 控制按键布局文件
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(R.layout.control_down_theme, null);
		LinearLayout layoutHeader = (LinearLayout) viewHeader.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl.findViewById(R.id.control_down_theme);
		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		((TextView)viewHeader.findViewById(R.id.tvHeaderTitle)).setText(fileName);

		LayoutParams lpHeader = new LayoutParams(LayoutParams.MATCH_PARENT,	LayoutParams.WRAP_CONTENT);
		lpHeader.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		LayoutParams lpControlDown = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpControlDown.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ABOVE, R.id.control_down_theme);
		lp.addRule(RelativeLayout.BELOW, R.id.header_title);

		RelativeLayout rlListView = (RelativeLayout)findViewById(R.id.rlListView);
		try
		{
			// 添加布局
			layoutMain.addView(layoutHeader, lpHeader);
			layoutMain.addView(layoutControl, lpControlDown);
			rlListView.setLayoutParams(lp);
		}
		catch(IllegalStateException e)
		{
		}
		mAdapter = (MyAdapter)getLastNonConfigurationInstance();
		if (mAdapter != null)
			setListAdapter(mAdapter);
		else {
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);
			
			refreshList();
		}	
	}
	
	private void refreshList() {		
		mCount = GetCount();
		// A positive count only hides the prompt and leaves the list's visibility as it is. Zero
		// or a negative count shows the no-data text and hides the list.
		if(mCount > 0)
		{
			findViewById(R.id.tvPrompt).setVisibility(View.INVISIBLE);
		}
		else
		{
			TextView tvPrompt = (TextView)findViewById(R.id.tvPrompt);
			tvPrompt.setVisibility(View.VISIBLE);
			tvPrompt.setText(getString(R.string.track_setting_no_data));
			getListView().setVisibility(View.INVISIBLE);
		}
		getListView().invalidateViews();
	}
	
	public native boolean OpenRichPOIFile(String strPath);
	public native void    CloseRichPOIFile();
	public native int GetCount();
	public native int GetLevel1ID(int nIndex);
	public native String GetName(int nIndex);
}
