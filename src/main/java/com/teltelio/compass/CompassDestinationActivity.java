/*
 * Offers three sources for a compass destination: history records, favorites and the waypoint
 * list. Each row starts the matching activity for a result, flagging it with "compass_navigate"
 * and passing on the "compass_navigate_select" value this activity received. A successful result
 * carrying data is handed unchanged to this activity's caller, and this screen then finishes.
 */
package com.teltelio.compass;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.FavoriteActivity;
import com.teltelio.gowhere.HistoryRecordActivity;
import com.teltelio.point.ManageWaypoint;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * 指南针导航所要选择的目的地activity
 */
public class CompassDestinationActivity extends Activity implements View.OnClickListener, TeltelioDefs {

	private static final String TAG = "CompassDestinationActivity";
	private static final boolean DBUG = true;
	// 进入请求码
	private static final int REQ_CODE = 1;
	
	public ImageView ivFinish;
	public TableRow trHistoryRecord;
	public TableRow trFavorite;
	public TableRow trWaypointList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compass_destination_activity);
		TeltelioHwnd.addActivity(this);
		init();
	}

	private void init() {
		ivFinish = (ImageView)findViewById(R.id.ivFinish);
		ivFinish.setOnClickListener(this);
		trHistoryRecord = (TableRow)findViewById(R.id.trHistoryRecord);
		trHistoryRecord.setOnClickListener(this);
		trFavorite = (TableRow)findViewById(R.id.trFavorite);
		trFavorite.setOnClickListener(this);
		trWaypointList = (TableRow)findViewById(R.id.trWaypointList);
		trWaypointList.setOnClickListener(this);	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		// Returns instead of breaking, so finishing does not go on to start an activity.
		case R.id.ivFinish:
			finish();
			return;
		case R.id.trHistoryRecord:
			intent.setClass(this, HistoryRecordActivity.class);
			break;
		case R.id.trFavorite:
			intent.setClass(this, FavoriteActivity.class);
			break;
		case R.id.trWaypointList:
			intent.setClass(this, ManageWaypoint.class);
			break;
		}
		try {
			intent.putExtra("compass_navigate", true);
			// The select flag defaults to false when the extra is absent.
			if (getIntent() != null) {
				boolean bSelected = getIntent().getBooleanExtra("compass_navigate_select",false);
				intent.putExtra("compass_navigate_select", bSelected);
			}
			startActivityForResult(intent, REQ_CODE);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Only RESULT_OK with a non-null intent is forwarded; cancelled or empty results leave this
	 * screen open so another source can be picked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (null != data) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				setResult(Activity.RESULT_OK, data);
				finish();
				break;
			default:
				break;
			}
		}
	}
}
