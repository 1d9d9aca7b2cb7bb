/*
 * Lets the user set the home location in one of three ways: pick it on the map, type an address,
 * or take the current position. The map and address choices hand off to other screens with a
 * set_home flag. The current-position choice reads a comma-separated string from native code,
 * parses it in getCurrentPOI and writes it straight into HomeConfig. A RESULT_OK from the map
 * screen closes this screen as well.
 */
package com.teltelio.gowhere;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.parcel.WayPointParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.settings.configs.HomeConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

public class HomeSettingActivity extends Activity implements View.OnClickListener, TeltelioDefs {
	private final static int REQ_CODE = 64;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homesetting_activity);
		
		TeltelioHwnd.addActivity(this);
		TeltelioHwnd.addActivityHome(this);
		init();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQ_CODE:
            if (resultCode == RESULT_OK) {
                finish();
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	private void init() {
		((TextView)findViewById(R.id.tvHeaderTitle)).setText(R.string.go_home_setting);

		findViewById(R.id.trHomeBrowsermap).setOnClickListener(tableClickListener);
		findViewById(R.id.trHomeInputAddress).setOnClickListener(tableClickListener);
		findViewById(R.id.trHomeUseCurrentPoint).setOnClickListener(tableClickListener);

        findViewById(R.id.ivFinish).setOnClickListener(this);

        findViewById(R.id.ivUp).setOnClickListener(this);
        findViewById(R.id.ivDown).setOnClickListener(this);
        // The edit area and the up/down buttons are hidden, so close is the only control bar
        // action handled.
        findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		findViewById(R.id.ivUp).setVisibility(View.GONE);
		findViewById(R.id.ivDown).setVisibility(View.GONE);
	}

	private View.OnClickListener tableClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.trHomeBrowsermap: {
				intent.setClass(HomeSettingActivity.this, ExploreMapActivity.class);
				POIParcel poi = HomeConfig.getInstance().getPOI();

				// When the stored home lacks positive coordinates, the map is centred on the
				// current position, scaled by 100000 to integer form (1.5 becomes 150000), or on
				// fixed default coordinates when no position is available.
				if (poi.getCX() <= 0 || poi.getCY() <= 0  ) {
					WayPointParcel obj = GetCurPos();
					if (obj != null) {
						poi.setCX((long)(obj.mCX * 100000.0));
						poi.setCY((long)(obj.mCY * 100000.0));
					} else {
						//定位不出来，使用默认坐标
						poi.setCX(11649932);
						poi.setCY(3997504);
					}
				}
				
				// Without a saved home, the name is blanked so the map shows none.
				if (!HomeConfig.getInstance().isHasHome()) {
					poi.setName("");
				}
				
				intent.putExtra("Parcelable", poi);
				intent.putExtra("set_home", true);
				startActivityForResult(intent, REQ_CODE);
			}
				break;
			case R.id.trHomeInputAddress: {
				intent.setClass(HomeSettingActivity.this, WhereCityActivity.class);
				intent.putExtra("set_home", true);
				startActivity(intent);
			}
				break;
			case R.id.trHomeUseCurrentPoint: {

				POIParcel poi = getCurrentPOI(false);

				if (poi != null) {
					
					// pp is read before setPOI; if its coordinates are not both positive,
					// HomeActivity is opened after saving.
					POIParcel pp = HomeConfig.getInstance().getPOI();
					
					// An empty name falls back to the home title string.
					if (TextUtils.isEmpty(poi.getName())) {
						poi.setName(getString(R.string.go_home_title));
					}
					
					HomeConfig.getInstance().setPOI(poi.getId(), poi.getCityId(),
							poi.getChildPoiNum(), poi.getCX(), poi.getCY(), poi.getName(),
							poi.getAddress(), poi.getPhone());
					
					finish();
					
					// 之前没有家的位置时，打开家界面
					if( pp.getCX() <= 0 || pp.getCY() <= 0 ) {
						intent.setClass(HomeSettingActivity.this, HomeActivity.class);
						startActivity(intent);
					}
				}
			}
				break;
			}
		}
	};

	/**
	 * Returns null when the native string is empty. Two fields mean bare coordinates, with name
	 * and address cleared; otherwise the first field is the name and the next two are the
	 * coordinates, so "A,10,20" gives name A, x 10, y 20. Non-numeric coordinates make parseInt
	 * throw NumberFormatException.
	 */
	private POIParcel getCurrentPOI(boolean bTouched) {
	    String strLocInfo = GetCurrentPosInfo(bTouched, getString(R.string.go_destination));
	    POIParcel poi = null;
	    
	    if(!TextUtils.isEmpty(strLocInfo)) {
	    	String[] array = strLocInfo.split(",");
	    	poi = HomeConfig.getInstance().getPOI();
	    	// 当前位置
	    	if (array.length == 2){
	    		int ptX = Integer.parseInt(array[0]);
	    		int ptY = Integer.parseInt(array[1]);
	    		poi.setCX(ptX);
	    		poi.setCY(ptY);
	    		poi.setName("");
	    		poi.setAddress("");
	    	}
	    	// 非当前位置
	    	else {
	    		// 名字
	    		String szName = array[0];
	    		int ptX = Integer.parseInt(array[1]);
	    		int ptY = Integer.parseInt(array[2]);
	    		poi.setCX(ptX);
	    		poi.setCY(ptY);
	    		poi.setName(szName);
	    		poi.setAddress("");
	    	}
	    }
	    
		return poi;
	}
	
	// Native  Func
	public native WayPointParcel GetCurPos(); 
	// 获取当前位置信息
	public native String GetCurrentPosInfo(boolean bTouched, String destination);
	
	static {
		// Loaded when the class is initialised, so GetCurPos and GetCurrentPosInfo resolve before
		// the click handlers call them.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}
}
