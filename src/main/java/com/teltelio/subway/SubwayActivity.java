/*
 * Subway home screen for the current city. Its title is the stored city name with the last
 * character dropped, followed by the subway_name string. It is set in init and again in onResume,
 * so a city picked in ChooseCityActivity shows up when this screen resumes. Four table rows open
 * the map, station, line and transfer screens. The toolbar buttons close the screen, switch the
 * city, or open help and about.
 */
package com.teltelio.subway;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.settings.configs.TeltelioConfig;

public class SubwayActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subway_activity);
		
		init();	
	} 
	
	@Override
	protected void onResume() {
		super.onResume();
		//更新城市表示
		String str_dt = TeltelioConfig.getInstance().getCityName();
		// The city name must be non-empty: "" makes substring(0, -1) throw
		// StringIndexOutOfBoundsException. For a four-character name, only the first three
		// characters are kept.
		str_dt = str_dt.substring(0, str_dt.length()-1);
		str_dt += getString(R.string.subway_name);
		((TextView) findViewById(R.id.subway_title)).setText(str_dt);		
	}

	@Override
	public void onClick(View v) {
		 // One Intent is built for every click; only the help, about and switch-city cases use it.
		 Intent intent = new Intent();
		 switch(v.getId()) {		
		 case R.id.ivFinish:			// 返回
			 finish();			 
		 	break;		 
		 case R.id.ivHelp:			// 帮助
			 intent.setClass( SubwayActivity.this, SubwayHelpActivity.class );
			 startActivity(intent);			 
			 break;
		 case R.id.ivAbout:			// 关于
			 intent.setClass( SubwayActivity.this, SubwayAboutActivity.class );				
			 startActivity(intent);
			 break;
		 case R.id.ivSwitchCity:
			 intent.setClass( SubwayActivity.this, ChooseCityActivity.class );
			 startActivity(intent);
			 break;
		 default:
		 	break;
		 }
	}

	private void init() {
		// Each of the four rows gets the same click listener, which tells them apart by id, and
		// the same touch listener for highlighting.
		findViewById(R.id.trSubwayMap).setOnClickListener(tableClickListener);
		findViewById(R.id.trSubSite).setOnClickListener(tableClickListener);
		findViewById(R.id.trSubwayLine).setOnClickListener(tableClickListener);
		findViewById(R.id.trSubwaySwitch).setOnClickListener(tableClickListener);
		
		findViewById(R.id.trSubwayMap).setOnTouchListener(tableTouchLister);
		findViewById(R.id.trSubSite).setOnTouchListener(tableTouchLister);
		findViewById(R.id.trSubwayLine).setOnTouchListener(tableTouchLister);
		findViewById(R.id.trSubwaySwitch).setOnTouchListener(tableTouchLister);
		
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivSwitchCity).setOnClickListener(this);
		findViewById(R.id.ivHelp).setOnClickListener(this);
		findViewById(R.id.ivAbout).setOnClickListener(this);
		 
		String str_dt = TeltelioConfig.getInstance().getCityName();
		str_dt = str_dt.substring(0, str_dt.length()-1);
		str_dt += getString(R.string.subway_name);
		((TextView) findViewById(R.id.subway_title)).setText(str_dt);
	}
	
	private View.OnTouchListener tableTouchLister = new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_DOWN sets the highlight; any other action, such as a move, up or cancel,
			// clears the background.
			if(event.getAction() == MotionEvent.ACTION_DOWN)
	    		v.setBackgroundResource(R.drawable.item_background);
	    	else
	    		v.setBackgroundDrawable(null);
			// Returning false leaves the event unconsumed, so the row's click listener still
			// fires.
			return false;
		}
	}; 
	
	private View.OnClickListener tableClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Each case starts its own screen; this home screen stays open beneath it.
			Intent its = new Intent();
			switch(v.getId()) {
			case R.id.trSubwayMap:				// 线路图
				its.setClass( SubwayActivity.this, SubwayMapActivity.class );
				startActivity(its);		
				break;
			case R.id.trSubSite:				// 站点查询				
				its.setClass( SubwayActivity.this, SubwaySiteActivity.class );
				startActivity(its);
				break;
			case R.id.trSubwayLine:				// 线路查询
				its.setClass( SubwayActivity.this, SubwayCircuitry.class );
				startActivity(its);
				break;
			case R.id.trSubwaySwitch:			// 换乘查询				
				its.setClass( SubwayActivity.this, SubwayTransfer.class );				
				startActivity(its);			
				break;
			default:
				break;
			}
		}
	};
}
