/*
 * Shows one stored waypoint and lets the user rename it, view it on the map, delete it or save it,
 * reporting RESULT_OK to the caller after most actions. onStart loads the row named by the "id"
 * extra through the content provider into fields and a POIParcel. Renaming and deletion go through
 * sub-activities whose answers arrive in onActivityResult, and saving writes the fields back with
 * update. The "manageWaypoint" extra switches between a management mode, which shows the delete
 * button and simply closes on back, and a mode that shows an operation tip before closing.
 */
package com.teltelio.point;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.provider.TeltelioDBManager;
import com.teltelio.android.provider.TeltelioStore;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.settings.configs.TeltelioHwnd;

public class EditWaypoint extends Activity implements View.OnClickListener,
		TeltelioDefs {

	private boolean mIsRepeat;
	private POIParcel mPoiParcel = null;
	/**
	 * -1 means no id was passed; onStart then finishes the activity.
	 */
	private long mId = -1;
	private String mPointName = null;
	private long mLongitude = 0;
	private long mLatitude = 0;
	private float mAltitude = 0;
	private String mNewName;
	private Uri uri;
	private boolean mManagerWaypoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_waypoint);
		TeltelioHwnd.addActivity(this);
		findViewById(R.id.editing_name).setOnClickListener(this);
		findViewById(R.id.browseing_map).setOnClickListener(this);
		findViewById(R.id.delete_waypoint_id).setOnClickListener(this);
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivOk).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		final Intent intent = getIntent();
		mId = intent.getLongExtra("id", -1);
		mManagerWaypoint = intent.getBooleanExtra("manageWaypoint", false);
		findViewById(R.id.delete_waypoint_id).setVisibility(
				mManagerWaypoint ? View.VISIBLE : View.GONE);
		findViewById(R.id.separator_line).setVisibility(
				mManagerWaypoint ? View.VISIBLE : View.GONE);
		// The row is reloaded on every onStart; a name returned by the rename screen and held in
		// mNewName replaces the stored name so the edit survives the reload.
		if (intent != null && mId != -1) {
			// Targets a single row, e.g. id 12 gives CONTENT_URI/12; the same uri is used for the
			// update when saving.
			uri = ContentUris.withAppendedId(TeltelioStore.WaypointColumns.CONTENT_URI, mId);
			Cursor cur = getContentResolver().query(uri, null, null, null,
					null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					mPointName = cur.getString(cur
							.getColumnIndexOrThrow("name"));
					mLongitude = cur.getLong(cur
							.getColumnIndexOrThrow("longitude"));
					mLatitude = cur.getLong(cur
							.getColumnIndexOrThrow("latitude"));
					mAltitude = cur
							.getFloat(cur
									.getColumnIndexOrThrow("height"));
					if (mNewName != null) {
						mPointName = mNewName;
					}
					mPoiParcel = new POIParcel(mId, -1, 0, mLongitude,
							mLatitude, mPointName, null, null, mAltitude);
				}
				cur.close();
			}
			((TextView) findViewById(R.id.edit_waypoint_title))
					.setText(mPointName);
		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the flag re-enables the guarded buttons once this screen is back in the
		// foreground after a launched screen closes; until then repeated taps launch nothing.
		mIsRepeat = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPoiParcel = null;
	}

	@Override
	public void onClick(View v) {
		final Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.editing_name:// 修改路点名称
			if (!mIsRepeat) {
				mIsRepeat = true;
				intent.setClass(this, InputNameActivity.class);
				intent.putExtra("WaypointName", mPointName);
				startActivityForResult(intent, 0);
			}
			break;
		case R.id.delete_waypoint_id:// 删除路点
			if (!mIsRepeat) {
				mIsRepeat = true;
				intent.setClass(this, ClearRecordActivity.class);
				intent.putExtra("title_name", getString(R.string.go_clear_record));
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.browseing_map:// 浏览地图
			if (!mIsRepeat) {
				mIsRepeat = true;
				intent.setClass(this, ExploreMapActivity.class);
				intent.putExtra("Parcelable", mPoiParcel);
				intent.putExtra("from_track_point", true);
				startActivity(intent);
				setResult(Activity.RESULT_OK);
			}
			break;
		case R.id.ivFinish:// 返回
			if (!mIsRepeat) {
				mIsRepeat = true;
				if (mManagerWaypoint) {
					finish();
				} else {
					intent.setClass(this, DlgOperationTip.class);
					intent.putExtra(DlgOperationTip.OPERATION, 6);
					intent.putExtra(DlgOperationTip.MESSAGE,
							getString(R.string.waypoint_save_unedited));
					startActivity(intent);
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
			break;
		case R.id.ivOk:// 保存
			// Save is not guarded by mIsRepeat. When queryWayPoint reports a match for the where
			// clause built from the parcel, nothing is written: management mode shows a toast, the
			// other mode shows the unedited tip.
			final String where = TeltelioDBManager.getWayPointWhere(
					getApplicationContext(), mPoiParcel);
			if (TeltelioDBManager.queryWayPoint(getApplicationContext(), where)) {
				if (mManagerWaypoint) {
					Toast.makeText(this, R.string.waypoint_repeat,
							Toast.LENGTH_SHORT).show();
					// This break skips the tip, result and finish below, so the screen stays open.
					break;
				} else {
					intent.setClass(this, DlgOperationTip.class);
					intent.putExtra(DlgOperationTip.OPERATION, 6);
					intent.putExtra(DlgOperationTip.MESSAGE,
							getString(R.string.waypoint_save_unedited));
				}
			} else {
				ContentValues values = new ContentValues();
				values.put("name", mPointName);
				values.put("longitude", mLongitude);
				values.put("latitude", mLatitude);
				values.put("height", mAltitude);
				// datetime is set to the current time in milliseconds on every save.
				values.put("datetime",
						System.currentTimeMillis());
				getContentResolver().update(uri, values, null, null);
				intent.setClass(this, DlgOperationTip.class);
				intent.putExtra(DlgOperationTip.OPERATION, 6);
				intent.putExtra(DlgOperationTip.MESSAGE,
						getString(R.string.waypoint_save_edit));
			}
			startActivity(intent);
			setResult(Activity.RESULT_OK);
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:// 修改名称
			if (resultCode == Activity.RESULT_OK) {
				// Only stores the name; the field and title change when onStart next runs.
				mNewName = data.getExtras().getString("WaypointName");
			}
			break;
		case 1:// 逐个删除路点
			if (resultCode == Activity.RESULT_OK && mPoiParcel != null) {
				StringBuffer mBuffer = new StringBuffer();
				// The selection is built from the parcel id, e.g. id 7 gives "_id = 7", so only
				// that row is deleted.
				mBuffer.append("_id");
				mBuffer.append(" = ");
				mBuffer.append(mPoiParcel.getId());
				int ret = getContentResolver().delete(
						TeltelioStore.WaypointColumns.CONTENT_URI, mBuffer.toString(),
						null);
				// ret counts deleted rows; with 0 no toast appears, but the screen still reports
				// OK and closes.
				if (ret > 0) {
					Toast.makeText(this,
							getString(R.string.go_delete_sucess),
							Toast.LENGTH_LONG).show();
				}
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				// Cancelling the delete confirmation, or having no loaded parcel, also closes this
				// screen.
				finish();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Same choice as the ivFinish branch of onClick, but without the mIsRepeat guard.
		if (mManagerWaypoint) {
			finish();
		} else {
			final Intent intent = new Intent();
			intent.setClass(this, DlgOperationTip.class);
			intent.putExtra(DlgOperationTip.OPERATION, 6);
			intent.putExtra(DlgOperationTip.MESSAGE,
					getString(R.string.waypoint_save_unedited));
			startActivity(intent);
			setResult(Activity.RESULT_OK);
			finish();
		}

		super.onBackPressed();
	}
}
