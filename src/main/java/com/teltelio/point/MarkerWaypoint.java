/*
 * Marks a new waypoint at the last position stored in TeltelioConfig. The default name is the
 * config counter formatted as four digits. Saving inserts a row into the waypoint provider and
 * either shows a confirmation or opens EditWaypoint for the new row. If GPS is off, a dialog runs
 * first; confirming it still inserts and opens the editor, and any other result closes the screen.
 */
package com.teltelio.point;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.WayPointParcel;
import com.teltelio.android.provider.TeltelioStore;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.settings.configs.TeltelioConfig;

/**
 * 标记新路点
 */
public class MarkerWaypoint extends Activity implements View.OnClickListener, TeltelioDefs {
	
	static {
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}
	
	private String mName;
	private boolean mIsRepeat; //防止重复按键
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.marker_waypoint);
		
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.save_editing).setOnClickListener(this);
		findViewById(R.id.backing_cancel).setOnClickListener(this);
		
		if(TeltelioConfig.getInstance() == null){
			TeltelioConfig.initPreferences(this);
		}
		// Example: a counter of 7 gives the name "0007"; insertWayPoint then stores 8, so the next
		// screen offers "0008".
		mName = String.format("%04d", TeltelioConfig.getInstance().getPontName());
		TextView editText = (TextView) findViewById(R.id.waypoint_id);
		editText.setText(mName);
		
		// With GPS off a dialog is shown first, and its result comes back under request code 1.
		if (TeltelioTools.getGPSEnabled(getApplicationContext()) == false) {
			Intent intent = new Intent();
			intent.setClass(this, DlgOperationTip.class);
			intent.putExtra(DlgOperationTip.OPERATION, 8);
			intent.putExtra(DlgOperationTip.MESSAGE, getString(R.string.default_demarcate));
			intent.putExtra(DlgOperationTip.BTNTYPE, 3);
			startActivityForResult(intent, 1);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resetting the flag when the screen returns lets buttons work again after a child screen
		// closes.
		mIsRepeat = false;
	}

	public void onClick(View v) {
		
		// Only the first click is handled; later clicks are ignored until onResume clears the
		// flag.
		if(mIsRepeat == false) {
			mIsRepeat = true;
		}
		else {
			return;
		}
		
		Intent intent = new Intent();
		
		switch(v.getId()) {
			case R.id.backing_cancel: {
				finish();
			}
			break;
			
			case R.id.save: {
				// The row is saved before the confirmation dialog opens; an OK result from that
				// dialog closes this screen.
				insertWayPoint();
				intent.setClass(this, DlgOperationTip.class);
				intent.putExtra(DlgOperationTip.OPERATION, 5);
				intent.putExtra(DlgOperationTip.MESSAGE, getString(R.string.save_poi));
				startActivityForResult(intent, 0);
			}
			break;
			
			case R.id.save_editing: {
				// The new row id, or -1 if the insert returned no URI, is passed to the editor.
				long id = insertWayPoint();

				intent.setClass(this, EditWaypoint.class);
				intent.putExtra("id", id);
				startActivityForResult(intent, 0);
			}
			break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {			
			case 0:
				// Both the confirmation dialog and the editor use code 0, so either one returning
				// OK closes this screen.
				if(resultCode == RESULT_OK) {
					finish();
				}
				break;
				
			case 1: {
				// Confirming the GPS-off dialog saves the waypoint anyway and opens the editor;
				// any other result closes the screen.
				if (resultCode == RESULT_OK) {
					Intent intent = new Intent();
					long id = insertWayPoint();

					intent.setClass(this, EditWaypoint.class);
					intent.putExtra("id", id);
					startActivityForResult(intent, 0);
				} else {
					finish();
				}
			}
			break;
		}		
	}
	
	public long insertWayPoint() {
		
		long id = -1;
		
		TeltelioConfig config = TeltelioConfig.getInstance();
		// The counter goes up on every insert, even when the provider insert later fails.
		int number = config.getPontName();
		number++;
		config.setPontName(number);
		
		long cx = TeltelioConfig.getInstance().getLastLong();
		long cy = TeltelioConfig.getInstance().getLastLati();
		
		//加密
		WayPointParcel EncryptwpParcel = TeltelioTools.EncryptGPSPos(cx / 100000.0f, cy / 100000.0f);
		
		// Stored positions are scaled by 100000; e.g. 11640000 is passed as 116.4. If
		// EncryptGPSPos returns a parcel, its values scaled back replace the raw ones; otherwise
		// the raw values are kept.
		if (EncryptwpParcel != null) {
			cx = (long)(EncryptwpParcel.mCX * 100000D);
			cy = (long)(EncryptwpParcel.mCY * 100000D);
		}
		
		ContentValues values = new ContentValues();
		values.put("name", mName);
		values.put("longitude", cx);
		values.put("latitude", cy);
		values.put("height", TeltelioConfig.getInstance().getAltitude());
		values.put("datetime", System.currentTimeMillis());
		
		ContentResolver resolver = getContentResolver();				
		Uri uri = resolver.insert(TeltelioStore.WaypointColumns.CONTENT_URI, values);
		// The new row id comes from the last path segment of the returned URI; it stays -1 when
		// insert returns null.
		if (uri != null) {id = ContentUris.parseId(uri);}
		return id;
	}	
}
