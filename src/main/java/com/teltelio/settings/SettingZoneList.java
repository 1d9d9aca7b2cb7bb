/*
 * Shows time zone names taken from one '#'-separated string returned by the native
 * GetTimeZoneList, and returns the tapped row's position to the caller. getZones splits that
 * string and removes the localized standard_time wording from each piece. It then wraps each piece
 * in a map under KEY_DISPLAYNAME for a SimpleAdapter. init adds a fixed title header and a bottom
 * close bar, and places the list between them. The result holds only an index, which refers to the
 * order of the native list.
 */
package com.teltelio.settings;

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

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingZoneList extends ListActivity 
implements View.OnClickListener, 
TeltelioDefs {

	private static final String TAG = "ZoneList";
	
	private static final String XMLTAG_TIMEZONE = "timezone";

    private SimpleAdapter mTimezoneSortedAdapter;
    /**
     * Map key whose value fills each row's text.
     */
    private static final String KEY_DISPLAYNAME = "name";
    private static final String KEY_OFFSET = "offset";
    private static final String KEY_GMT = "gmt";
    private static final String KEY_ID = "id"; 
    private int mDefault = 0;
    
	/**
	 * Returns all zone names in one string separated by '#', which getZones relies on.
	 */
	public native String GetTimeZoneList();

    /**
     * Populates an adapter with the data needed to show the time zone
     * list, and sets the adapter for the activity.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.list_view_activity); 

        // Binds KEY_DISPLAYNAME of each map to R.id.line1 of the single-line row layout.
        mTimezoneSortedAdapter = new SimpleAdapter(this,getZones(), R.layout.list_item_single_line,		
                new String[] {KEY_DISPLAYNAME}, new int[] { R.id.line1 });
        setListAdapter(mTimezoneSortedAdapter);

        TeltelioTools.setListDivider(this, getListView());
        init();
    }

    /**
     * Constructs a HashMap..
     *
     * @return a List<HashMap> containing the time zone names
     */
    private List<Map<String, Object>> getZones() {
		List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
        Map<String, Object> data = null;
		// The returned string must be non-null because split is called on it directly.
		String strList = GetTimeZoneList();
	    // split drops trailing empty pieces, so "A#B#" gives two rows, A and B. An empty string
	    // gives one row with empty text.
	    String[] arrlist = strList.split("#");
	    for(int i = 0; i < arrlist.length; i++) {
			String str1 = new String();
			str1 = arrlist[i];

			// Removes every occurrence of the localized standard_time text from the name. Row
			// order and count stay unchanged, so positions still match the native list.
			str1 = str1.replace(getString(R.string.standard_time), ""); //去除标准时间字样
			data = new HashMap<String, Object>();
	        data.put(KEY_DISPLAYNAME, str1);
			myData.add(data);
		}
		return myData;
    }
		
    /**
     * Returns the selected time zone index.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {       
		Intent intent = new Intent();
		// position is the index into the split list, in the same order GetTimeZoneList produced.
		intent.putExtra("setting_result", position);
		setResult(RESULT_OK, intent);
		finish();

		finish();
    }

	@Override
	public void onClick(View v) {
        // Only the close button is handled, and it finishes without a result.
        switch (v.getId()) {
        case R.id.ivFinish:
        	finish();
            break;
        default:
            break;
        }
    }
	
	/**
	 * Same header and bar setup as the voice list, but the title is always setting_timezone.
	 */
	private void init() {
        LayoutInflater factory = LayoutInflater.from(this);
        RelativeLayout layoutMain = (RelativeLayout)findViewById(R.id.main);
        
        View viewHeader =  factory.inflate(R.layout.header_title, null); 
        View viewControl =  factory.inflate(R.layout.control_down_close_updown, null); 

        LinearLayout layoutHeader = (LinearLayout)viewHeader.findViewById(R.id.header_title);
        LinearLayout layoutControl = (LinearLayout)viewControl.findViewById(R.id.control_down_close_updown);
        
        viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
        viewControl.findViewById(R.id.ivUp).setVisibility(View.GONE);
        viewControl.findViewById(R.id.ivDown).setVisibility(View.GONE);
        viewControl.findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
        
        ((TextView)viewHeader.findViewById(R.id.tvHeaderTitle)).setText(R.string.setting_timezone);

        // set layout params
        RelativeLayout.LayoutParams headerParms = new RelativeLayout.LayoutParams(-1, -2);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The header is pinned to the top and the bar
        // to the bottom.
        headerParms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        RelativeLayout.LayoutParams controlParms = new RelativeLayout.LayoutParams(-1, -2);
        controlParms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RelativeLayout.LayoutParams listviewParmas = new RelativeLayout.LayoutParams(-1, -1);
        // The list container fills the space between the bar and the header, located by their ids.
        listviewParmas.addRule(RelativeLayout.ABOVE, R.id.control_down_close_updown);
        listviewParmas.addRule(RelativeLayout.BELOW, R.id.header_title);
        
        RelativeLayout rlListView = (RelativeLayout)findViewById(R.id.rlListView);
 
        // An IllegalStateException from any of these calls is caught, and the later steps are
        // skipped.
        try {
        	layoutMain.addView(layoutHeader, headerParms);  
        	layoutMain.addView(layoutControl,controlParms);
        	rlListView.setLayoutParams(listviewParmas);
        } catch (IllegalStateException e) {
        }
	}
	
}
