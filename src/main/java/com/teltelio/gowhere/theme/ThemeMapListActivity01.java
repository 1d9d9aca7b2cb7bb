/*
 * Lists the theme map files in the topicmaps folder under TeltelioConfig.PATH_GOU. onCreate calls
 * native CreateRichPOIMng2 and builds the header and control bars in init. refreshList then fills
 * mTopicLists with each file name minus its last four characters, and MyAdapter shows these one
 * per row. Tapping a row starts ThemeMapListActivity02 with that name as the "name" extra.
 * onDestroy calls ReleaseRichPOIMng2 and drops the list and adapter.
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
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeMapListActivity01 extends ListActivity implements android.view.View.OnClickListener ,TeltelioDefs{
	private static final String TAG = "ThemeMapListActivity01";
	private static final boolean DBG = false; 	
	
	/**
	 * Taken from getLastNonConfigurationInstance in init when that returns an adapter; otherwise a
	 * new one is made.
	 */
	private MyAdapter mAdapter = null;
	/**
	 * Backing list that MyAdapter reads. refreshList clears and refills it, and onDestroy clears
	 * it and then sets it to null.
	 */
	private List<StructTopicMaps> mTopicLists = new ArrayList<StructTopicMaps>();
	
	/**
	 * One row: the topic name, which is both displayed and passed on as the "name" extra.
	 */
	class StructTopicMaps
	{
		String topicName;
	}
	
	static
	{
		// Loaded once when the class is initialized, before onCreate calls any native method
		// declared below.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);
		TeltelioHwnd.addActivityTopicMap(this);
		// Paired with ReleaseRichPOIMng2 in onDestroy.
		CreateRichPOIMng2();
		init();
		refreshList();
		//不显示黑色线条
		TeltelioTools.setListDivider(this, getListView());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ReleaseRichPOIMng2();
		mTopicLists.clear();
		// The adapter is detached before mTopicLists is nulled, so the ListView no longer calls
		// getCount, which reads mTopicLists.size().
		setListAdapter(null);
		mAdapter = null;
		mTopicLists = null;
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
	
	public class MyAdapter extends BaseAdapter {
		private Context mContext = null;
		private LayoutInflater mInflater;
		
		public MyAdapter(Context context) {
			super();
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		@Override
		public int getCount() {
			// The count follows mTopicLists directly, so a refill in refreshList shows once
			// invalidateViews redraws the rows.
			return mTopicLists.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Rows are read from mTopicLists by position in getView and onListItemClick, not
			// through getItem.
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
			StructTopicMaps item = mTopicLists.get(position);
			ViewHolders viewHolders;
			// A recycled row carries its ViewHolders as the tag, so findViewById runs only once
			// per inflated row.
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
			viewHolders.line1.setText(item.topicName);
			return convertView;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position indexes mTopicLists in the same order getView displays it.
		StructTopicMaps item = mTopicLists.get(position);
		Intent intent = new Intent(this, ThemeMapListActivity02.class);
		// The name carries no extension; ThemeMapListActivity02 appends ".rpi" to it before
		// opening the file.
		intent.putExtra("name", item.topicName);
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
		((TextView)viewHeader.findViewById(R.id.tvHeaderTitle)).setText(R.string.go_thememap);

		LayoutParams lpHeader = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpHeader.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		LayoutParams lpControlDown = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpControlDown.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ABOVE, R.id.control_down_theme);
		lp.addRule(RelativeLayout.BELOW, R.id.header_title);

		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);
		try
		{
			// 添加布局
			layoutMain.addView(layoutHeader, lpHeader);
			layoutMain.addView(layoutControl, lpControlDown);
			rlListView.setLayoutParams(lp);

		}catch(IllegalStateException e)
		{

		}

		// If an adapter is returned here, it is reused as is; the list contents still come from
		// refreshList, which onCreate runs after init.
		mAdapter = (MyAdapter)getLastNonConfigurationInstance();
		if (mAdapter != null)
			setListAdapter(mAdapter);
		else {
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);
		}
	}
	
	private void refreshList() {
		mTopicLists.clear();
		// The folder is created if it is missing, so a first run lists an empty folder and shows
		// no rows.
		File file = new File(TeltelioConfig.PATH_GOU + "/topicmaps");
		if(!file.isDirectory())
		{
			file.mkdirs();
		}
		// File.list returns null when the path is not a directory or cannot be read; an empty
		// array makes the loop below run zero times.
		String[] fileList = file.list();
		if(fileList == null)
		{
			fileList = new String[0];
		}
		for(int i = 0;i<fileList.length;i++){
			// File collapses the doubled separator, and only getName is used, so this gives back
			// fileList[i].
			File readfile = new File(TeltelioConfig.PATH_GOU + "/topicmaps" + "//" + fileList[i]);

			String fileName = readfile.getName();
			if(fileName != null && fileName.length() >= 4){
				// Drops the last four characters, so "food.rpi" becomes "food". Entries shorter
				// than four characters are skipped.
				String topicMaps = fileName.substring(0, fileName.length()-4);			
				StructTopicMaps obj = new StructTopicMaps();

				obj.topicName = topicMaps;
				mTopicLists.add(obj);
			}
		}
		// Redraws the visible rows so they pick up the refilled mTopicLists.
		getListView().invalidateViews();
	}
	
	public native boolean CreateRichPOIMng2();
	public native boolean ReleaseRichPOIMng2();
}
