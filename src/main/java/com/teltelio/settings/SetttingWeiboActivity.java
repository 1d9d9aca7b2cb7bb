/*
 * Lists the weibo share targets named in the weibo_share array with their icons, and lets the user
 * remove stored authorizations. Tapping a row whose position WeiboDBManager finds stored opens
 * ClearRecordActivity to confirm deleting that one entry. The set-default button in the bottom bar
 * asks the same way to clear all entries. onActivityResult deletes or clears only on RESULT_OK,
 * then redraws the rows, whose text colour shows whether the first two entries are authorized.
 * mSelPos carries the tapped position from the tap to the confirmation result and is saved in
 * instance state.
 */
package com.teltelio.settings;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.android.weibo.WBShareKey;
import com.teltelio.android.weibo.WeiboUtils;
import com.teltelio.android.weibo.provider.WeiboDBManager;
import com.teltelio.gowhere.ClearRecordActivity;

/**
 * Activity:SetttingWeiboActivity <br>
 */
public class SetttingWeiboActivity extends ListActivity 
implements View.OnClickListener, WBShareKey, WeiboUtils, TeltelioDefs {
	
	/** requset code of delete */
	private static final int REQ_CODE_DELETE = 0;
	/** requset code of delete all */
	private static final int REQ_CODE_DEL_ALL = 1;
	
	/**
	 * One icon resource per entry, copied from WB_ICONS in weibo_share order. Its length sets the
	 * row count.
	 */
	private int[] mWbIcon = null;
	/**
	 * Entry names from weibo_share. They are shown in rows and inserted into the delete prompt.
	 */
	private String[] mWbName = null;
	private MyAdapter mAdapter = null;
	private ListView mListView = null;
	/**
	 * Position last tapped, -1 until a row is tapped. onActivityResult reads it for
	 * REQ_CODE_DELETE.
	 */
	private int mSelPos = -1;
	
	/*	 (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (null != savedInstanceState) {
			// Restores the tapped position so a delete confirmed after the activity is recreated
			// applies to the same row.
			mSelPos = savedInstanceState.getInt("sel_pos", -1);
		}
		setContentView(R.layout.settinglist_activity); 
		
		// set weibo icons and names
		mWbName = getResources().getStringArray(R.array.weibo_share);
		// WB_ICONS must hold at least as many entries as weibo_share; otherwise the copy throws
		// ArrayIndexOutOfBoundsException.
		mWbIcon = new int[mWbName.length];
		for(int i = 0; i < mWbName.length; i ++) {
			mWbIcon[i] = WB_ICONS[i]; // one icon per weibo
		}
				
		mListView = getListView();
		// Reuses an adapter passed on through getLastNonConfigurationInstance when one exists;
		// otherwise it builds a new one.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (null != mAdapter) {
			setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);
		}
		
		TeltelioTools.setListDivider(this, getListView());
		init();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under sel_pos and read back in onCreate.
		outState.putInt("sel_pos", mSelPos);
	}
	
	/*	 (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.setting_back:
			finish();
			break;
		// ClearRecordActivity only asks for confirmation. The actual clear runs in
		// onActivityResult under REQ_CODE_DEL_ALL.
		case R.id.setting_set_default:
			// ask to delete all authorizations
			final String strTitle = getString(R.string.weibo_clear_auth);
			Intent intent = new Intent(this, ClearRecordActivity.class);
			intent.putExtra("title_name", strTitle);
			startActivityForResult(intent, REQ_CODE_DEL_ALL);
			break;
		default:
			break;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Stored before the lookup, so mSelPos changes even when no dialog opens.
		mSelPos = position;
		// Only an entry with a stored authorization asks for deletion. Other rows do nothing more.
		if (WeiboDBManager.isFound(getApplicationContext(), mSelPos)) {
			String wbName = mWbName[position];
			String str = getString(R.string.weibo_delete_auto);
			
			Intent intent = new Intent(this, ClearRecordActivity.class);
			// weibo_delete_auto is used as a format pattern, with the tapped entry's name as its
			// argument.
			intent.putExtra("title_name", String.format(str, wbName));
			startActivityForResult(intent, REQ_CODE_DELETE);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		// Deletes by mSelPos, the position saved at tap time. invalidateViews then redraws visible
		// rows so their colours match the store.
		case REQ_CODE_DELETE:
			if(RESULT_OK == resultCode) {
				WeiboDBManager.delete(getApplicationContext(), mSelPos);
				mListView.invalidateViews();
			}
			break;
			
		case REQ_CODE_DEL_ALL:
			if(RESULT_OK == resultCode) {
				// Removes every stored authorization, then redraws rows so they all show as not
				// authorized.
				WeiboDBManager.clear(getApplicationContext());
				mListView.invalidateViews();
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * init all of controls <br>
	 */
	private void init() {
        // The bottom bar here is control_down_setting. Back and set-default are wired, up is
        // collapsed, and down keeps its space while hidden.
        LayoutInflater factory = LayoutInflater.from(this);
        LinearLayout layoutMain = (LinearLayout)findViewById(R.id.setting_list_layout); 
        View viewHeader =  factory.inflate(R.layout.header_title, null); 
        View viewControl =  factory.inflate(R.layout.control_down_setting, null); 

        LinearLayout layoutHeader = (LinearLayout)viewHeader.findViewById(R.id.header_title);
        LinearLayout layoutControl = (LinearLayout)viewControl.findViewById(R.id.control_down_setting);
        
        viewControl.findViewById(R.id.setting_back).setOnClickListener(this);
        viewControl.findViewById(R.id.setting_set_default).setOnClickListener(this);
        viewControl.findViewById(R.id.setting_up).setVisibility(View.GONE);
        viewControl.findViewById(R.id.setting_down).setVisibility(View.INVISIBLE);
        
        ((TextView)viewHeader.findViewById(R.id.tvHeaderTitle)).setText(R.string.weibo_manager);
        
        try {
        	// Index 0 puts the header above the list, and the bar is appended. An
        	// IllegalStateException from addView is caught, and any remaining add is skipped.
        	layoutMain.addView(layoutHeader, 0); 
        	layoutMain.addView(layoutControl); 
        } catch (IllegalStateException e) {
        }
	}
	
	class ViewHolders {
        /**
         * Child views of one row, stored as the row's tag so a recycled row skips findViewById.
         */
        public ImageView ivIcon;
        public TextView line1;
    }
	
	public class MyAdapter extends BaseAdapter {
		private Context mContext = null;
		private LayoutInflater mInflater;
		
		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// One row per icon. mWbIcon has the same length as mWbName.
			return SetttingWeiboActivity.this.mWbIcon.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Icon and name come from parallel arrays at the same position.
			final int resid = SetttingWeiboActivity.this.mWbIcon[position];
			final String name = SetttingWeiboActivity.this.mWbName[position];
			ViewHolders vh = null;
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.list_item_vehicle, null);
				
				vh = new ViewHolders();
				vh.ivIcon = (ImageView)convertView.findViewById(R.id.ivIcon);
				vh.line1 = (TextView)convertView.findViewById(R.id.line1);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolders)convertView.getTag();
			}
			
			// The icon is applied as the view's background, not through setImageBitmap.
			vh.ivIcon.setBackgroundResource(resid);
			vh.line1.setText(name);
			
			// authorized weibo accounts are shown in black, others in gray
			switch(position) {
			case 0:
				// Looks up by key string, while onListItemClick looks up by position.
				if (WeiboDBManager.isFound(getApplicationContext(), "SINA_WEIBO_APP_KEY")) {
					vh.line1.setTextColor(Color.BLACK);
				} else {
					vh.line1.setTextColor(Color.GRAY);
				}
				break;
			case 1:
				if (WeiboDBManager.isFound(getApplicationContext(), "QQ_WEIBO_APP_KEY")) {
					vh.line1.setTextColor(Color.BLACK);
				} else {
					vh.line1.setTextColor(Color.GRAY);
				}
				break;
			default:
				break;
			}
			return convertView;
		}
	}
}
