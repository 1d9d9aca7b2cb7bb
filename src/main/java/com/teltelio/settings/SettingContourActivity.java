/*
 * Lists the terrain entries reported by native code, each with an on/off toggle. Each toggle
 * change is sent to the native layer through SetTerrainShow and saved in TerrainConfig, keyed by
 * the entry's name. RefreshList builds mTrkLists from GetTerrainCount and GetTerrainName, skips
 * empty names, and reads each entry's starting state from TerrainConfig. MyAdapter draws rows
 * straight from mTrkLists. init places the list view between a header bar and a bottom control
 * bar.
 */
package com.teltelio.settings;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teltelio.android.map.R;
import com.teltelio.settings.configs.TerrainConfig;

import java.util.ArrayList;
import java.util.List;

/** 等高线管理
 *
 */

public class SettingContourActivity extends ListActivity  implements View.OnClickListener {

	/**
	 * The adapter reads the enclosing activity's mTrkLists directly. getItem returns null, so row
	 * data is reached through the position instead.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext = null;
		
		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
					
		public int getCount() {
			return mTrkLists.size();
		}
	
		
		public Object getItem(int position) {
			return null;
		}
	
		public long getItemId(int position) {
			return position;
		}
	
		/**
		 * Recycled rows keep their child views in a ViewHolders tag, so each view is looked up
		 * only once when it is first inflated.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			StructTerrain item = mTrkLists.get(position);
			ViewHolders vh;
			View v = convertView;
			
			if (v == null) {
				v = mInflater.inflate(R.layout.list_item_togglebutton, null);	
				vh = new ViewHolders();
				vh.line1 = (TextView)v.findViewById(R.id.line1);
				vh.onOff = (ToggleButton)v.findViewById(R.id.tbOnOff);
				v.setTag(vh);
			} else {
				vh = (ViewHolders)v.getTag();
			}
			
			vh.line1.setText(item.terName);
			vh.onOff.setChecked(item.bOnOff);
			// The row position is stored on the button itself. A recycled button then reports the
			// row it is currently showing when clicked.
			vh.onOff.setTag(Integer.valueOf(position));
			vh.onOff.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					// The list position can differ from terID when empty names were skipped.
					// Example: native entries 0, 1 and 2, with entry 1 unnamed, give positions 0
					// and 1 mapped to terID 0 and 2.
					int index = (Integer)v.getTag();
					StructTerrain item = mTrkLists.get(index);
					// The name is fetched from native code again, rather than taken from
					// item.terName, and is used as the TerrainConfig key.
					String name = GetTerrainName(item.terID);
					boolean bOnOff = ((ToggleButton)v).isChecked();
					SetTerrainShow(item.terID, bOnOff);
					TerrainConfig.Instance().setValue(name, bOnOff);
					// Updating the list keeps a redrawn or recycled row in step with the new
					// state.
					mTrkLists.get(index).bOnOff = bOnOff;
				}    		  
			});   	
			
			return v;
		}
	}
		
	class ViewHolders {
		TextView line1;
		ToggleButton onOff;
	}


	
	//参加适配器构建的参数信息
	class StructTerrain {
		/**
		 * The native index passed to GetTerrainName and SetTerrainShow.
		 */
		int terID;
		boolean bOnOff;
		String  terName; 
	}
	
    private MyAdapter mAdapter = null;
    private List<StructTerrain> mTrkLists = new ArrayList<StructTerrain>();

	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view_activity);
        // Must run before RefreshList, which reads saved states through TerrainConfig.Instance().
        TerrainConfig.initPrefer(this);
        
        this.init();
        this.RefreshList();
    }
	

    protected void onDestroy() {
        super.onDestroy();
        // The list and adapter are released here, so the adapter must not be used after
        // destruction.
        mTrkLists.clear();
        setListAdapter(null);
        mAdapter = null;
        mTrkLists = null;
    }	

    public void onClick(View v) {
    
		switch (v.getId()) {
			case R.id.ivFinish:
				finish();
				break;
			default:
				break;
		}   
    }
    
    private void init() {
        LayoutInflater factory = LayoutInflater.from(this);
        RelativeLayout layoutMain = (RelativeLayout) this.findViewById(R.id.main);

        View viewHeader = factory.inflate(R.layout.header_title, null);
        View viewControl = factory.inflate(R.layout.control_down_close_updown, null);
        
        LinearLayout layoutHeader = (LinearLayout) viewHeader.findViewById(R.id.header_title);
        LinearLayout layoutControl = (LinearLayout) viewControl.findViewById(R.id.control_down_close_updown);

        // ivFinish is the only control given a listener. The other controls in the bar are hidden.
        viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
        viewControl.findViewById(R.id.ivEdit).setVisibility(View.GONE);
        viewControl.findViewById(R.id.ivInput).setVisibility(View.GONE);
        viewControl.findViewById(R.id.ivUp).setVisibility(View.GONE);
        viewControl.findViewById(R.id.ivDown).setVisibility(View.GONE);

        ((TextView)viewHeader.findViewById(R.id.tvHeaderTitle)).setText(R.string.setting_contour_manage);
        
        RelativeLayout.LayoutParams header = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        header.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        RelativeLayout.LayoutParams control = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        control.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        RelativeLayout.LayoutParams listview = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The list is placed between the header and the control bar by referring to their layout
        // ids.
        listview.addRule(RelativeLayout.ABOVE, R.id.control_down_close_updown);
        listview.addRule(RelativeLayout.BELOW, R.id.header_title);
        RelativeLayout rlListView = (RelativeLayout) this.findViewById(R.id.rlListView);
        
        // If any step throws IllegalStateException, the remaining steps in the block are skipped
        // and screen setup carries on.
        try {
            layoutMain.addView(layoutHeader, header);
            layoutMain.addView(layoutControl, control);
            rlListView.setLayoutParams(listview);
		} catch (IllegalStateException e) {
		}

        // An adapter handed over from a previous instance is reused if one is returned. Otherwise
        // a new one is created.
        mAdapter = (MyAdapter)getLastNonConfigurationInstance();
        if(mAdapter != null) {
            setListAdapter(mAdapter);
        }else{
        	mAdapter = new MyAdapter(this);
        	setListAdapter(mAdapter);
        }
    }

    
	private void RefreshList() {
		mTrkLists.clear();
		int iCount = this.GetTerrainCount();
		// With no entries, only the prompt text changes, and the list stays empty.
		if (iCount == 0) {
			TextView tvPrompt = (TextView)findViewById(R.id.tvPrompt);
			tvPrompt.setText(getString(R.string.contour_file_null));
		}
		
		for(int i = 0; i < iCount; ++i) {
			
			String strName = this.GetTerrainName(i);
			// Entries with a null or empty name are left out, which is why positions and terIDs
			// can differ.
			if (!TextUtils.isEmpty(strName)) {
				StructTerrain obj = new StructTerrain();
				obj.terID = i;
				obj.terName = strName;
				obj.bOnOff = TerrainConfig.Instance().getValue(strName);
				
				mTrkLists.add(obj);
			}
		}
		// 通知界面更新
		getListView().invalidateViews();
	}

	 /**
	  * Each method that takes an index expects a native index from 0 up to one less than
	  * GetTerrainCount.
	  */
	 public native int GetTerrainCount();
	 public native String GetTerrainName(int index);
	 public native boolean SetTerrainShow(int index, boolean show);
}
