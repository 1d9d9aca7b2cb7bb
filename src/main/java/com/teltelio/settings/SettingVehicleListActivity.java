/*
 * Shows a list of vehicle entries and returns the one the user picks to the caller. Each entry
 * pairs a label from the settingMapCar string array with an icon decoded from bytes that native
 * code returns. onCreate opens the native vehicle data with InitVehicle and builds mLists in array
 * order, so a row's position equals its array index. It then attaches MyAdapter, which reads
 * mLists directly for its row count and row content. onDestroy closes the native side and recycles
 * every decoded bitmap, so mLists must not be read after it.
 */
package com.teltelio.settings;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Activity:SettingVehicleListActivity<br>
 * 说明:车辆信息配置列表 <br>
 */
public class SettingVehicleListActivity extends ListActivity 
implements TeltelioDefs, 
View.OnClickListener {
	
	/**
	 * One entry per settingMapCar string, in array order. MyAdapter reads it for row count and
	 * content, and onDestroy sets it to null.
	 */
	private List<StructVehicle> mLists = null;
	private MyAdapter mAdapter = null;

	/*	 (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settinglist_activity); 
		
		// Must run before the GetVehicleInfo calls below, which read the native vehicle data it
		// sets up. UnInitVehicle in onDestroy is its counterpart.
		InitVehicle();
		
		mLists = new ArrayList<StructVehicle>();
		final String[] arrMapCar = getResources().getStringArray(R.array.settingMapCar);
		
		int index = 0;
		for (String str : arrMapCar) {
			final StructVehicle obj = new StructVehicle();
			
			// get bitmap
			int index1 = index++;
			// The first argument is the item number and the second is fixed at 0. A null result
			// leaves bitmap null, and that row then shows no icon.
			byte[] byBitmap = GetVehicleInfo(index1, 0);
			if (null != byBitmap) {
				// Decodes the whole array. If decoding fails, BitmapFactory returns null and the
				// row has no icon.
				obj.bitmap = BitmapFactory.decodeByteArray(byBitmap, 0, byBitmap.length);
			} 
			
			obj.value = str;
			mLists.add(obj);
		}
				
		// Reuses an adapter passed on through getLastNonConfigurationInstance when one exists;
		// otherwise it builds a new one. Either way it becomes the list adapter.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (null != mAdapter) {
			setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);
		}
		
		// init runs after the adapter is set. It adds the header and the bottom control bar around
		// the list.
		TeltelioTools.setListDivider(this, getListView());
		init();
	}
	
	
	/*	 (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the native vehicle data opened by InitVehicle in onCreate.
		UnInitVehicle();
		
		// Detaches the adapter before the bitmaps are recycled and mLists is cleared, so the list
		// no longer asks MyAdapter for rows built from them.
		setListAdapter(null);
		// release bitmap
		for(StructVehicle obj : mLists) {
			// The null check covers entries whose icon bytes were missing. The isRecycled check
			// keeps a bitmap from being recycled twice.
			if (null != obj.bitmap && !obj.bitmap.isRecycled()) {
				obj.bitmap.recycle();
			}
			obj.bitmap = null;
		}
		mLists.clear();
		mLists = null;
	}



    /*	 (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Only the close button wired in init is handled. It finishes without calling setResult,
        // so the caller gets RESULT_CANCELED.
        switch (v.getId()) {
        case R.id.ivFinish:
        	finish();
            break;
        default:
            break;
        }
    } 
	
	/*	 (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// position indexes mLists directly because rows are built in the same order as the list.
		final StructVehicle obj = mLists.get(position);
		
		Intent intent = new Intent();
		// The index goes back under setting_ret_idx and the label under setting_result. For
		// example, tapping the third row sends 2 and the third settingMapCar string.
		intent.putExtra("setting_ret_idx", position);
		intent.putExtra("setting_result", obj.value);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * struct of vehicle <br>
	 */
	class StructVehicle {
		/**
		 * Decoded icon, or null when native code returned no bytes or decoding failed. This
		 * activity owns it and recycles it in onDestroy.
		 */
		public Bitmap bitmap;
		/**
		 * Label from settingMapCar, also returned as setting_result.
		 */
		public String value;
	}

    /**
     * view holders<br>
     */
    class ViewHolders {
        /**
         * Child views of one row, stored as the row's tag so a recycled row skips findViewById.
         */
        public ImageView ivIcon;
        public TextView line1;
    }

	/**
	 * adapter of my <br>
	 */
	public class MyAdapter extends BaseAdapter {
		
		/** context */
		private Context mContext = null;
		/** inflater */
		private LayoutInflater mInflater;
		 
		/**
		 * constructor <br>
		 * @param context
		 */
		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public synchronized int getCount() {
			// One row per mLists entry, which means one per settingMapCar string.
			return mLists.size();
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			// The row id is the position, the same index onListItemClick uses into mLists.
			return position;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final StructVehicle obj = mLists.get(position);
			ViewHolders vh = null;
			// A new row is inflated and its child views are looked up once. A recycled row gets
			// its holder back through its tag.
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.list_item_vehicle, null);
				
				vh = new ViewHolders();
				vh.ivIcon = (ImageView)convertView.findViewById(R.id.ivIcon);
				vh.line1 = (TextView)convertView.findViewById(R.id.line1);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolders)convertView.getTag();
			}
			
			// Both image and text are set for every row, so a recycled row never keeps the earlier
			// row's icon or label. A null bitmap clears the icon.
			vh.ivIcon.setImageBitmap(obj.bitmap);
			vh.line1.setText(obj.value);
			return convertView;
		}
	}
	
	
	/**
	 * init <br>
	 */
	private void init() {
        // Builds a header titled from the title_name extra and a bottom bar whose only active
        // control is close. The header goes first in the main layout and the bar last.
        LayoutInflater factory = LayoutInflater.from(this);
        LinearLayout layoutMain = (LinearLayout)findViewById(R.id.setting_list_layout);
        View viewHeader =  factory.inflate(R.layout.header_title, null); 
        View viewControl =  factory.inflate(R.layout.control_down_close_updown, null); 

        LinearLayout layoutHeader = (LinearLayout)viewHeader.findViewById(R.id.header_title);
        LinearLayout layoutControl = (LinearLayout)viewControl.findViewById(R.id.control_down_close_updown);
        
        viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
        // Up and down collapse (GONE), while edit stays hidden but keeps its space (INVISIBLE).
        viewControl.findViewById(R.id.ivUp).setVisibility(View.GONE);
        viewControl.findViewById(R.id.ivDown).setVisibility(View.GONE);
        viewControl.findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
        
        Intent intent = getIntent();
        if (null != intent) {
        	// A missing title_name extra gives null, and TextView shows null as empty text.
        	String title = intent.getStringExtra("title_name");
        	TextView tvTitle = (TextView)viewHeader.findViewById(R.id.tvHeaderTitle);
        	tvTitle.setText(title);
        }
        
        try {
        	// Index 0 puts the header above the list, and the bar is appended after it. addView
        	// throws IllegalStateException when a view already has a parent; that exception is
        	// caught, and any remaining add is skipped.
        	layoutMain.addView(layoutHeader, 0); 
        	layoutMain.addView(layoutControl); 
        } catch (IllegalStateException e) {
        }
	}
	
	/**
	 * init vehicle info  <br>
	 */
	public native void InitVehicle();

	/**
	 * uninit vehicle info <br>
	 */
	public native void UnInitVehicle();
	
	/**
	 * get vehicle info <br>
	 * @param itemType	item type
	 * @param index		index
	 */
	public native byte[] GetVehicleInfo(int itemType, int index);
}
