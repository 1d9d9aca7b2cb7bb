/*
 * Shows one of two string lists, sound languages or voices, chosen by the integer extra under
 * VOICE, and returns the tapped label to the caller. onCreate builds the rows through getData and
 * binds each row's name to a single-line item with a SimpleAdapter. init then adds a header and a
 * bottom bar to a RelativeLayout and pins the list between them. getData and init both read the
 * same extra, so the rows and the title follow the same mode. For any mode other than 0 or 1,
 * neither sets anything.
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

/**
 * Activity:SettingVoiceListActivity<br>
 * 说明: 语音设置列表<br>
 */
public class SettingVoiceListActivity extends ListActivity 
implements View.OnClickListener, TeltelioDefs {
	
    /** mAdapter */
	private SimpleAdapter mAdapter = null;
	
	/**
	 * Mode values for the VOICE extra. A missing extra falls back to SOUND_LANGUAGE.
	 */
	public static final int SOUND_LANGUAGE = 0;
	public static final int SOUND_VOICE = 1;
	/**
	 * Intent extra key that selects the mode.
	 */
	public static final String VOICE = "voice";
	
	
	/*	 (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity); 
		
		
		// Each map's name value fills R.id.line1 of list_item_single_line. getData reads the
		// launching intent, which is already set when onCreate runs.
		mAdapter = new SimpleAdapter(this,getData(),
                R.layout.list_item_single_line,
                new String[] {"name"},
                new int[] {R.id.line1});
        setListAdapter(mAdapter);
        
        TeltelioTools.setListDivider(this, getListView());
        init();
	}
	
	
	/**
	 * init <br>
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
        
        Intent intent = getIntent();
        // An absent extra reads as SOUND_LANGUAGE. Any value other than 0 or 1 leaves the title
        // text unset by this code.
        int flag = intent.getIntExtra(VOICE, SOUND_LANGUAGE);
        switch(flag) {
		case SOUND_LANGUAGE:
			((TextView)viewHeader.findViewById(R.id.tvHeaderTitle)).setText(R.string.setting_soundlanguage);
			break;
		case SOUND_VOICE:
			((TextView)viewHeader.findViewById(R.id.tvHeaderTitle)).setText(R.string.setting_voice);
			break;
		default:
			break;
        }

        // set layout params
        RelativeLayout.LayoutParams headerParms = new RelativeLayout.LayoutParams(-1, -2);
        headerParms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        RelativeLayout.LayoutParams controlParms = new RelativeLayout.LayoutParams(-1, -2);
        controlParms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The list container fills the space between the header and the bar. The BELOW and ABOVE
        // rules resolve through the ids header_title and control_down_close_updown of the views
        // added here.
        RelativeLayout.LayoutParams listviewParmas = new RelativeLayout.LayoutParams(-1, -1);
        listviewParmas.addRule(RelativeLayout.ABOVE, R.id.control_down_close_updown);
        listviewParmas.addRule(RelativeLayout.BELOW, R.id.header_title);
        
        RelativeLayout rlListView = (RelativeLayout)findViewById(R.id.rlListView);
        
        try {
        	// The adds and the list params are applied in order. If any call throws
        	// IllegalStateException, it is caught and the later steps are skipped.
        	layoutMain.addView(layoutHeader, headerParms);  
        	layoutMain.addView(layoutControl,controlParms);
        	rlListView.setLayoutParams(listviewParmas);
        } catch (IllegalStateException e) {
        }
	}
	
	

	/*	 (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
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
	
	/*	 (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Each item of the SimpleAdapter is a HashMap built in getData, so the cast holds and name
		// is the displayed label.
		HashMap<String, Object> hm = (HashMap<String, Object>)l.getItemAtPosition(position);
		String road = (String)hm.get("name");
		
		Intent intent = new Intent();
		// Only the label is returned, under setting_result; the position is not sent.
		intent.putExtra("setting_result", road);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Builds one map per string of settingSoundLanguage or settingVoice, keyed name, in array
	 * order. Any other mode returns an empty list, which shows no rows.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Intent intent = getIntent();
        // Reads the same extra as init, with the same SOUND_LANGUAGE default.
        int flag = intent.getIntExtra(VOICE, SOUND_LANGUAGE);
		switch(flag) {
		case SOUND_LANGUAGE:
			final String[] arrSoundLanguage = getResources().getStringArray(R.array.settingSoundLanguage);
			for (String string : arrSoundLanguage) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", string);
				list.add(map);
			}
			break;
			
		case SOUND_VOICE:
			final String[] arrVoice = getResources().getStringArray(R.array.settingVoice);
			for (String string : arrVoice) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", string);
				list.add(map);
			}
			break;
		default:
			break;
		}
		return list;
	}
}
