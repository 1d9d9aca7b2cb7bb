/*
 * Shows a pushed destination's details, read from intent extras, and lets the user open it in a
 * navigation screen or a map-browsing screen. onCreate and onNewIntent both pass their intent to
 * destInfo, which fills the one POIParcel field and writes the values into text views. onClick
 * then hands that parcel to the chosen screen under the "Parcelable" extra and finishes this
 * activity.
 */
package com.teltelio.myclub.call;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * Shows the detail of the pushed destination 
 */
public class CallDestInfoActivity extends Activity implements View.OnClickListener, TeltelioDefs {
	/**
	 * Created by the first destInfo call that gets a non-null intent, then updated in place on
	 * later calls.
	 */
	private POIParcel mPoiParcel = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myclub_dest_push_activity);
		TeltelioHwnd.addActivityClub(this);
		
		// set click listener for the buttons
		findViewById(R.id.btnNavigate).setOnClickListener(this);
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivBrowser).setOnClickListener(this);
		
		Intent intent = getIntent();
		destInfo(intent);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		destInfo(intent);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnNavigate: {
				Intent intent = new Intent(this, NavigateMapActivity.class);
				// Carries whatever destInfo stored last, including any -1 defaults for missing
				// extras.
				intent.putExtra("Parcelable", mPoiParcel);
				startActivity(intent);
			    finish();
				break;
			}
			case R.id.ivBrowser: {
				Intent intent = new Intent(this, ExploreMapActivity.class);
				intent.putExtra("Parcelable", mPoiParcel);
				startActivity(intent);
			    finish();
				break;
			}
			case R.id.ivFinish: {
				finish();
				break;
			}
			default: {
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Returning null means this activity supplies no managed dialogs.
		return null;
	}
	
	/**
	 * Missing extras fall back to -1 for id, longitude and latitude and to null for strings, while
	 * city id and child count are always set to -1. For example, if a second intent has no
	 * "phone", the parcel's phone becomes null but the phone view keeps the earlier number.
	 */
	public void destInfo(Intent intent) {
		if(intent != null) {
			int id = intent.getIntExtra("id", -1);
			String name = intent.getStringExtra("name");
			String phone = intent.getStringExtra("phone");
			String addr = intent.getStringExtra("address");
			long Cx = intent.getLongExtra("longitude", -1);
			long Cy = intent.getLongExtra("latitude", -1);
			String descrip = intent.getStringExtra("descrip");
			
			if(mPoiParcel == null) {
				// The first call builds the parcel, and later calls overwrite each field through
				// its setter so the same object is kept.
				mPoiParcel = new POIParcel(
						id, -1, -1, Cx, Cy, name, 
						addr, phone);
			} else {
				mPoiParcel.setId(id);
				mPoiParcel.setCityId(-1);
				mPoiParcel.setChildPoiNum(-1);
				mPoiParcel.setCX(Cx);
				mPoiParcel.setCY(Cy);
				mPoiParcel.setName(name);
				mPoiParcel.setAddress(addr);
				mPoiParcel.setPhone(phone);
			}
			
			((TextView) findViewById(R.id.tvPoiNumber)).setText(String.valueOf(id));
			
			// Null strings skip the view update, so any text already shown stays in place.
			if (name != null) {
				((TextView) findViewById(R.id.tvPoiName)).setText(name);
			}
			if (phone != null) {
				((TextView) findViewById(R.id.tvPoiPhone)).setText(phone);
			}
			if (addr != null) {
				((TextView) findViewById(R.id.tvPoiAddress)).setText(addr);
			}
			
			((TextView) findViewById(R.id.tvPoiLong)).setText(String.valueOf(Cx));
			((TextView) findViewById(R.id.tvPoiLati)).setText(String.valueOf(Cy));
			
			if (descrip != null) {
				((TextView) findViewById(R.id.tvPoiDescrip)).setText(descrip);
			}
			
			findViewById(R.id.ivBrowser).setVisibility(View.VISIBLE);
			findViewById(R.id.btnNavigate).setVisibility(View.VISIBLE);
		} else {
			// Without an intent there is no destination, so both actions are hidden.
			findViewById(R.id.ivBrowser).setVisibility(View.INVISIBLE);
			findViewById(R.id.btnNavigate).setVisibility(View.INVISIBLE);
		}
	}
}
