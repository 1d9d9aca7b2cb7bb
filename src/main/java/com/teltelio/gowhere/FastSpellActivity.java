/*
 * Letter-key search screen: each A–Z key inserts its letter at the cursor of an edit field, and a
 * native query counts the entries matching the current input within the province id kept in
 * TeltelioConfig, showing the count in tvResultCount. The native side is prepared in onCreate
 * (SetEnv, then CreateQuery), SetEnv runs again in onResume, releaseForQuickSpellIdx runs before
 * leaving through the finish or OK keys, and DestoryQuery runs in onDestroy. The go key deletes
 * text, OK opens QueryResultActivity with the typed text, and the city button opens
 * ProvinceListActivity, whose result updates the config and reruns the count.
 */
package com.teltelio.gowhere;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

public class FastSpellActivity extends Activity implements View.OnClickListener, View.OnTouchListener, TeltelioDefs, View.OnLongClickListener {

	static {
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}
	
	/**
	 * Province id the current count was computed for; onActivityResult compares a newly picked id
	 * against it to decide whether to reset the native environment and recount.
	 */
	private long mProvId = 0;
	private static final int REQ_CODE_CITY = 0;
	private static final int MAX_ASCII_COUNT = 26;
	private EditText etInputName;
    /**
     * Static, so it is shared by every instance; it is reset to 0 in init, on long press and after
     * onDestroy.
     */
    private static int iCursorPosition = 0;
	private  View.OnClickListener azClientListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	
        	// Records the cursor before the letter is inserted; insert itself reads the selection
        	// again.
        	calCursorPosition();
        	
            switch (v.getId()) {
            case R.id.btnA:
            	// Option 1 makes search insert the letter at the cursor before counting.
            	search("A", 1);
                break;

            case R.id.btnB:
            	search("B", 1);
                break;

            case R.id.btnC:
            	search("C", 1);
                break;

            case R.id.btnD:
            	search("D", 1);
                break;

            case R.id.btnE:
            	search("E", 1);
                break;

            case R.id.btnF:
            	search("F", 1);
                break;

            case R.id.btnG:
            	search("G", 1);
                break;

            case R.id.btnH:
            	search("H", 1);
                break;

            case R.id.btnI:
            	search("I", 1);
                break;

            case R.id.btnJ:
            	search("J", 1);
                break;

            case R.id.btnK:
            	search("K", 1);
                break;

            case R.id.btnL:
            	search("L", 1);
                break;

            case R.id.btnM:
            	search("M", 1);
                break;

            case R.id.btnN:
            	search("N", 1);
                break;

            case R.id.btnO:
            	search("O", 1);
                break;

            case R.id.btnP:
            	search("P", 1);
                break;

            case R.id.btnQ:
            	search("Q", 1);
                break;

            case R.id.btnR:
            	search("R", 1);
                break;

            case R.id.btnS:
            	search("S", 1);
                break;

            case R.id.btnT:
            	search("T", 1);
                break;

            case R.id.btnU:
            	search("U", 1);
                break;

            case R.id.btnV:
            	search("V", 1);
                break;

            case R.id.btnW:
            	search("W", 1);
                break;

            case R.id.btnX:
            	search("X", 1);
                break;

            case R.id.btnY:
            	search("Y", 1);
                break;

            case R.id.btnZ:
            	search("Z", 1);
                break;
            default:
                break;
            }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fastspell_activity);
		
		TeltelioHwnd.addActivity(this);
		TeltelioHwnd.setProvWnd(true);
		
		// Native environment is set before the query object is created and before init wires the
		// keys.
		SetEnv();

		CreateQuery();
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		SetEnv();
	}
	
	@Override
	protected void onDestroy() {
		DestoryQuery();
		super.onDestroy();
		iCursorPosition = 0;
	}
	
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.ivFinish:
			// Native index resources are released before this screen finishes or hands the text to
			// the results screen.
			releaseForQuickSpellIdx();
			finish();
			break;
		case R.id.ivOK:
			releaseForQuickSpellIdx();
			goSearch();
			break;
		case R.id.ibGo:
			String input = etInputName.getText().toString();
			// Deletes the one character before the cursor. Example: "ABC" with the cursor at 3
			// becomes "AB"; with the cursor at 0 nothing is removed. The count is then refreshed
			// through search with option 0, which inserts nothing.
			if(input.length() > 0){
				int cursorPosition = etInputName.getSelectionStart();
				Editable mEditable = etInputName.getEditableText();
				if(cursorPosition > 0){
					mEditable.delete(cursorPosition-1,cursorPosition);
				}
				input = mEditable.toString();
			}
			search(input,0);
			break;
		case R.id.btnSwitchCity:
			// The picker opens only when TeltelioHwnd reports both the province and the city
			// windows as destroyed, so a second picker is not stacked on an open one.
			if(TeltelioHwnd.isProvWndDestory() && TeltelioHwnd.isCityWndDestory()){
				Intent intent = new Intent(this, ProvinceListActivity.class);
				intent.putExtra("Query_type", 5);
				startActivityForResult(intent, REQ_CODE_CITY);
			}
			break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQ_CODE_CITY:
			if(resultCode == Activity.RESULT_OK){
				if(data != null){
					boolean bZhiXiaCity = data.getBooleanExtra("is_zhixia_city", false);
					POIParcel poi = (POIParcel)data.getParcelableExtra("Parcelable");
					if(poi != null){
						String name = poi.getName();
						// For a non-direct city the part before the first dash is dropped, e.g.
						// "Prov-City" becomes "City"; a dash at index 0 is left in place.
						// Remaining dashes and spaces are then removed, so a direct city "A-B"
						// becomes "AB".
						if(!bZhiXiaCity){
							int position = name.indexOf("-");
							if(position > 0){
								name = name.substring(position + 1, name.length());
							}
						}
						name = name.replaceAll("-", "").replaceAll(" ", "");
						TeltelioConfig.getInstance().setSpellProvId(poi.getId());
						TeltelioConfig.getInstance().setSpellProvName(name);
						
						Button btnOP = ((Button)findViewById(R.id.btnSwitchCity));
						btnOP.setText(name);
						// Only a different province resets the native environment and recounts,
						// using the same rule as search: input longer than one character is
						// counted, shorter input shows 0 and re-enables all letter keys.
						if(mProvId != poi.getId()){
							SetEnv();
							mProvId = poi.getId();
							String input = etInputName.getText().toString();
							String buffer = getString(R.string.go_queryresult_number);
							if(input != null && input.length() > 1){
								long sum = queryForQuickSpellIdxEx(input, TeltelioConfig.getInstance().getSpellProvId());
								if(sum < 0){
									sum = 0;
								}
								buffer += String.valueOf(sum);
								TextView ttv = (TextView)findViewById(R.id.tvResultCount);
								ttv.setText(buffer);
							}
							else{
								buffer += 0;
								TextView ttv = (TextView)findViewById(R.id.tvResultCount);
								ttv.setText(buffer);
								for(int i = 0; i < 26; i++){
									findViewById(R.id.btnA + i).setEnabled(true);
								}
							}
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onLongClick(View v){
		switch (v.getId()) {
		case R.id.ibGo:
			String input = etInputName.getText().toString();
			if(input.length() > 0){
				int cursorPosition = etInputName.getSelectionStart();
				Editable mEditable = etInputName.getEditableText();
				if(cursorPosition > 0){
					// Removes everything before the cursor and keeps the text after it. Returning
					// false leaves the long press unconsumed, so on release the click handler for
					// ibGo also runs; with the cursor now at 0 it deletes nothing and only
					// refreshes the count.
					mEditable.delete(0,cursorPosition);
				}
			}
			iCursorPosition = 0;
			break;
		}
		return false;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Swaps the go key image between pressed and normal; returning false lets click and
		// long-click handling proceed.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			switch (v.getId()) {
			case R.id.ibGo:
				((ImageButton)findViewById(R.id.ibGo)).setImageResource(R.drawable.go_d);
				break;
			}
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			switch (v.getId()) {
			case R.id.ibGo:
				((ImageButton)findViewById(R.id.ibGo)).setImageResource(R.drawable.go);
				break;
			}
		}
		return false;
	}

	private void goSearch(){
		TextView evInputName = (TextView) findViewById(R.id.etInputName);
		String inputname = evInputName.getText().toString();
		// Empty input shows a toast instead of opening the results screen; note that Query_type is
		// a String here but an int for the province picker.
		if (null != inputname	&& inputname.length() > 0) {
			Intent intent = new Intent(this, QueryResultActivity.class);
			intent.putExtra("Query_type", "quick_input");
			intent.putExtra("query_key", inputname);
			startActivity(intent);
		} else {
			Toast.makeText(this, getString(R.string.go_name_empty),
			Toast.LENGTH_SHORT).show();
		}
	}
	
	private void search(String mChar, int option){
		if(option == 1){
			insert(mChar);
		}
		String input = etInputName.getText().toString();
		String buffer = getString(R.string.go_queryresult_number);
		// A count is queried only for two or more characters; a single letter or empty input shows
		// 0 and re-enables all 26 keys. Example: "B" shows 0, while "BJ" shows the native result,
		// with any negative value clamped to 0.
		if(input != null && input.length() > 1){
			long sum = queryForQuickSpellIdxEx(input, TeltelioConfig.getInstance().getSpellProvId());
			if(sum < 0){
				sum = 0;
			}
			buffer += String.valueOf(sum);
			TextView ttv = (TextView)findViewById(R.id.tvResultCount);
			ttv.setText(buffer);
		}
		else{
			buffer += 0;
			TextView ttv = (TextView)findViewById(R.id.tvResultCount);
			ttv.setText(buffer);
			for(int i = 0; i < 26; i++){
				findViewById(R.id.btnA + i).setEnabled(true);
			}
		}
	}
	
	private void searchCount(String input, String append, int option){
		String buffer = this.getString(R.string.go_queryresult_number);
		// Option 1 needs at least one character and option 0 at least two before the native query
		// runs; shorter input shows 0 and re-enables every letter key.
		if(option == 1){
			if(input == null || input.length() <= 0){
				buffer += 0;
				TextView ttv = (TextView)findViewById(R.id.tvResultCount);
				ttv.setText(buffer);
				for(int i = 0; i < 26; i++){
					findViewById(R.id.btnA + i).setEnabled(true);
				}
				return;
			}
		}
		else if(option == 0){
			if(input == null || input.length() <= 1){
				buffer += 0;
				TextView ttv = (TextView)findViewById(R.id.tvResultCount);
				ttv.setText(buffer);
				for(int i = 0; i < 26; i++){
					findViewById(R.id.btnA + i).setEnabled(true);
				}
				return;
			}
		}
		long sum = queryForQuickSpellIdx(input, append, option, TeltelioConfig.getInstance().getSpellProvId());
		if(sum < 0){
			sum = 0;
		}
		buffer += String.valueOf(sum);
		TextView ttv = (TextView)findViewById(R.id.tvResultCount);
		ttv.setText(buffer);
	}
	
	public void setAsciiResult(String strRet) {
        int i = 0;
        // All keys are disabled first, then only the letters in strRet are enabled. Lookup uses
        // R.id.btnA plus an offset, which relies on btnA..btnZ having consecutive ids in
        // alphabetical order. Example: "bd" is uppercased to "BD" and enables btnA+1 and btnA+3.
        // Characters outside A–Z give offsets outside the key range.
        for (i = 0; i < MAX_ASCII_COUNT; i++) {
            this.findViewById(R.id.btnA + i).setEnabled(false);
        }
        if (null != strRet && strRet.length() > 0) {
            strRet = strRet.toUpperCase();
            for (i = 0; i < strRet.length(); i++) {
                String result = String.valueOf(strRet.charAt(i));
                int offset = R.id.btnA + (result.charAt(0) - 'A');
                // enable the letter keys that can follow the current input
                this.findViewById(offset).setEnabled(true);
            }
        }
	}
	
	private void init(){
		findViewById(R.id.btnA).setOnClickListener(azClientListener);
        findViewById(R.id.btnB).setOnClickListener(azClientListener);
        findViewById(R.id.btnC).setOnClickListener(azClientListener);
        findViewById(R.id.btnD).setOnClickListener(azClientListener);
        findViewById(R.id.btnE).setOnClickListener(azClientListener);
        findViewById(R.id.btnF).setOnClickListener(azClientListener);
        findViewById(R.id.btnG).setOnClickListener(azClientListener);
        findViewById(R.id.btnH).setOnClickListener(azClientListener);
        findViewById(R.id.btnI).setOnClickListener(azClientListener);
        findViewById(R.id.btnJ).setOnClickListener(azClientListener);
        findViewById(R.id.btnK).setOnClickListener(azClientListener);
        findViewById(R.id.btnL).setOnClickListener(azClientListener);
        findViewById(R.id.btnM).setOnClickListener(azClientListener);
        findViewById(R.id.btnN).setOnClickListener(azClientListener);
        findViewById(R.id.btnO).setOnClickListener(azClientListener);
        findViewById(R.id.btnP).setOnClickListener(azClientListener);
        findViewById(R.id.btnQ).setOnClickListener(azClientListener);
        findViewById(R.id.btnR).setOnClickListener(azClientListener);
        findViewById(R.id.btnS).setOnClickListener(azClientListener);
        findViewById(R.id.btnT).setOnClickListener(azClientListener);
        findViewById(R.id.btnU).setOnClickListener(azClientListener);
        findViewById(R.id.btnV).setOnClickListener(azClientListener);
        findViewById(R.id.btnW).setOnClickListener(azClientListener);
        findViewById(R.id.btnX).setOnClickListener(azClientListener);
        findViewById(R.id.btnY).setOnClickListener(azClientListener);
        findViewById(R.id.btnZ).setOnClickListener(azClientListener);
        findViewById(R.id.ivFinish).setOnClickListener(this);  
        findViewById(R.id.ivOK).setOnClickListener(this);
        findViewById(R.id.ibGo).setOnClickListener(this);
        findViewById(R.id.ibGo).setOnLongClickListener(this);
        findViewById(R.id.ibGo).setOnTouchListener(this);
        findViewById(R.id.btnSwitchCity).setOnClickListener(this);
        // btnFastspell is disabled on this screen.
        findViewById(R.id.btnFastspell).setEnabled(false);
        TextView ttv = (TextView)findViewById(R.id.tvResultCount);
        ttv.setText(R.string.go_queryresult_number);
        // With the nation map loaded the province switch row is hidden; otherwise the button shows
        // the saved province name.
        if(TeltelioTools.IsNationMapLoad()){
        	this.findViewById(R.id.lySwitchCity).setVisibility(View.GONE);
        }
        else{
	        String provName = TeltelioConfig.getInstance().getSpellProvName();
	        Button btnOP = ((Button)this.findViewById(R.id.btnSwitchCity));
			btnOP.setText(provName);
        }

        mProvId = TeltelioConfig.getInstance().getSpellProvId();
        etInputName = (EditText) findViewById(R.id.etInputName);
        etInputName.setHint(this.getString(R.string.go_inputname));
        // Input type 0 keeps the soft keyboard from opening, so the on-screen letter keys and the
        // go key are the only editing path.
        etInputName.setInputType(0);
        etInputName.setLongClickable(false);
        iCursorPosition = 0;
	}
	
	private void calCursorPosition() {
        iCursorPosition = etInputName.getSelectionStart();
    }
	
	private Editable insert(String text) {
        int index = etInputName.getSelectionStart();
        Editable edit = etInputName.getEditableText();
        // Inserts at the cursor when it lies inside the text, otherwise appends; a cursor at the
        // end or a selection start of -1 both append. Example: "AC" with the cursor at 1 plus "B"
        // gives "ABC".
        if (index >= 0 && index < edit.length()) {
            return edit.insert(index, text);
        } else {
            return edit.append(text);
        }
	}
	
	public native void SetEnv();
	
	public native int queryForQuickSpellIdx(String findtype, String sInfo,  long flag, long _pcode);
	public native int queryForQuickSpellIdxEx(String input,  long _pcode);

	public native void CreateQuery();
	
	public native void DestoryQuery();
	
	public native void releaseForQuickSpellIdx();	
}
