/*
 * Shows the settings of one track, whose native ID and name arrive as the extras TrackParaId and
 * TrackParaName from the track list. The five table rows each start another screen: a choice list,
 * map view, name input or confirmation screen. onActivityResult then applies the answer through
 * native calls. Delete, reverse and a successful rename set RESULT_OK, which makes the caller
 * rebuild its list. Every result is ignored unless it arrives with RESULT_OK.
 */
package com.teltelio.tracks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.settings.SettingListActivity;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.ArrayList;

public class TrackSettingActivity extends Activity implements View.OnClickListener,
		TeltelioDefs {

	/**
	 * Request codes for the sub-screens; REQ_CODE is the delete confirmation.
	 */
	private static final int REQ_CODE = 0;
	private static final int REQ_CODE_TRACK_MODE_REVERSE_NAME = 1;
	private static final int REQ_CODE_TRACK_MODE_SHOWHIDE = 12;
	private static final int REQ_CODE_TRACK_MODE_COLOR = 13;
	private static final int REQ_CODE_TRACK_MODE_NEW_NAME = 14;
	/**
	 * Stays -1 when no TrackParaId extra is present, and that value is still passed to every
	 * native call.
	 */
	private int mTrackID = -1;
	private boolean mTrkShow = false;
	private String mTrkName = "";
	/**
	 * Set in onCreate and used by the anonymous listener to start sub-screens for results on this
	 * activity.
	 */
	private TrackSettingActivity mCurActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tracksetting_activity);
		TeltelioHwnd.addActivityTrack(this);
		mCurActivity = this;

		Intent i = getIntent();
		if (i != null) {
			mTrackID = i.getIntExtra("TrackParaId", -1);
			mTrkName = i.getStringExtra("TrackParaName");
		}
		init();
	}

	private void init() {
		findViewById(R.id.track_setting_map).setOnClickListener(
				tableClickListener);
		findViewById(R.id.track_setting_show_track).setOnClickListener(
				tableClickListener);
		findViewById(R.id.track_setting_change_name).setOnClickListener(
				tableClickListener);
		findViewById(R.id.track_setting_track_reverse).setOnClickListener(
				tableClickListener);
		findViewById(R.id.track_setting_track_delete).setOnClickListener(
				tableClickListener);

		TextView textView = (TextView) findViewById(R.id.tvHeaderTitle);
		textView.setText(R.string.track_setting_header);
		findViewById(R.id.setting_back).setOnClickListener(this);
		findViewById(R.id.setting_set_default).setVisibility(View.GONE);
		findViewById(R.id.setting_up).setOnClickListener(this);
		findViewById(R.id.setting_down).setOnClickListener(this);
		findViewById(R.id.setting_up).setVisibility(View.GONE);
		findViewById(R.id.setting_down).setVisibility(View.GONE);

		// The visibility label is read from the native side once, when the screen is built.
		// Afterwards it is updated from the choice returned under REQ_CODE_TRACK_MODE_SHOWHIDE.
		mTrkShow = GetTrackVisible(mTrackID);
		TextView state = (TextView) findViewById(R.id.track_setting_show_track_state);
		state.setText(mTrkShow ? getString(R.string.navi_state)
				: getString(R.string.navi_state_hide));
	}

	private View.OnClickListener tableClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.track_setting_show_track: {
				final int nID = REQ_CODE_TRACK_MODE_SHOWHIDE;

				Intent iList = new Intent();
				iList.setClass(mCurActivity, SettingListActivity.class);
				// The entries of R.array.ShowHide are copied into an ArrayList, because the extra
				// must be a string ArrayList.
				String[] values = getApplicationContext().getResources()
						.getStringArray(R.array.ShowHide);
				ArrayList<String> list = new ArrayList<String>();

				for (String s : values)
					list.add(s);

				iList.putStringArrayListExtra("setting_detail", list);
				iList.putExtra(
						"title_name",
						getString(R.string.track_setting_show_track));
				mCurActivity.startActivityForResult(iList, nID);
				break;
			}
			case R.id.track_setting_map: {
				Intent intent = new Intent();
				// The map is opened without a result, so nothing here changes when it closes.
				intent.putExtra("TrackParaShow", true);
				intent.putExtra("TrackParaId", mTrackID);
				intent.setClass(TrackSettingActivity.this,
						ExploreMapActivity.class);
				startActivity(intent);
			}
				break;
			case R.id.track_setting_change_name: {
				final int nID = REQ_CODE_TRACK_MODE_NEW_NAME;
				Intent intent = new Intent(TrackSettingActivity.this,
						InputNameActivity.class);
				intent.putExtra("track_edit_name_mark", mTrkName);
				intent.putExtra("setting_list_activity_id", nID);
				mCurActivity.startActivityForResult(intent, nID);
				break;
			}

			// Reverse and delete use the same confirmation screen and differ only in title and
			// request code, which selects the action in onActivityResult.
			case R.id.track_setting_track_reverse: {
				final int nID = REQ_CODE_TRACK_MODE_REVERSE_NAME;
				Intent intent = new Intent(TrackSettingActivity.this,
						ClearRecordActivity.class);
				intent.putExtra(DlgOperationTip.OPERATION, 12);
				intent.putExtra("title_name",
						getString(R.string.track_setting_reserve_sure));
				intent.putExtra(DlgOperationTip.BTNTYPE, 3);
				mCurActivity.startActivityForResult(intent, nID);
			}
				break;
			case R.id.track_setting_track_delete: {
				final int nID = REQ_CODE;
				Intent intent = new Intent(TrackSettingActivity.this,
						ClearRecordActivity.class);
				intent.putExtra(DlgOperationTip.OPERATION, 12);
				intent.putExtra("title_name",
						getString(R.string.delete_track));
				intent.putExtra(DlgOperationTip.BTNTYPE, 3);
				mCurActivity.startActivityForResult(intent, nID);
				break;
			}
			}
		}
	};

	/**
	 * Only the back button is handled. The up and down buttons get this listener but are hidden in
	 * init.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_back:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case REQ_CODE: {
				// If removal fails, the screen stays open and no result is set.
				if (TrackRemove(mTrackID)) {
					setResult(RESULT_OK);
					finish();
				}
			}
				break;
			case REQ_CODE_TRACK_MODE_REVERSE_NAME:
				if (resultCode == RESULT_OK) {
					// The new name is the current one with "!" in front, e.g. "Trip" becomes
					// "!Trip". On true the screen reports OK and closes.
					String strNewName = "!" + mTrkName;
					if (ReserveTrack(mTrackID, strNewName)) {
						Toast.makeText(TrackSettingActivity.this,
								R.string.track_setting_reserve_success,
								Toast.LENGTH_LONG).show();
						setResult(RESULT_OK);
						finish();
					}
				}
				break;
			case REQ_CODE_TRACK_MODE_SHOWHIDE: {
				String strRes = data.getStringExtra("setting_result");
				TextView tvName = (TextView) findViewById(R.id.track_setting_show_track_state);
				tvName.setText(strRes);
				// Any returned text other than the navi_state string, including the hide label,
				// makes the track hidden.
				boolean bShown = strRes.equals(getString(R.string.navi_state));
				SetTrackVisible(mTrackID, bShown);
			}
				break;
			case REQ_CODE_TRACK_MODE_NEW_NAME:
				String strNewName = data.getStringExtra("title_name_new");

				// The name is checked with ".trk" appended, as a file name. An invalid name shows
				// a tip and leaves the track unchanged.
				if (!TeltelioTools.isValidFileName(strNewName + ".trk")) {
					Intent intent = new Intent(TrackSettingActivity.this,
							DlgOperationTip.class);

					intent.putExtra(DlgOperationTip.MESSAGE,
							getString(R.string.illegal_character));
					intent.putExtra(DlgOperationTip.BTNTYPE, 1);
					TrackSettingActivity.this.startActivity(intent);
					break;
				}

				// Empty names and unchanged names skip the native rename entirely.
				if (!TextUtils.isEmpty(strNewName) && !mTrkName.equals(strNewName)) {
					int result = TrackRename(mTrackID, strNewName);
					// Returned codes: 3 is success, 4 is failure and 5 means the name is already
					// taken. Any other value gives no message.
					switch (result) {
					case 3:
						// Keeping the new name makes a later reverse build its "!" name from it.
						// The screen stays open, and the OK result reaches the caller when the
						// user leaves.
						mTrkName = strNewName;
						setResult(RESULT_OK);
						Toast.makeText(TrackSettingActivity.this,
								R.string.filename_rework_success,
								Toast.LENGTH_SHORT).show();
						break;
					case 4:
						Toast.makeText(TrackSettingActivity.this,
								R.string.filename_rework_failure,
								Toast.LENGTH_SHORT).show();
						break;
					case 5:
						Toast.makeText(TrackSettingActivity.this,
								R.string.track_same_name, Toast.LENGTH_SHORT)
								.show();
						break;
					default:
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Implemented in the native libraries loaded below; each takes the track's native ID.
	 */
	public native boolean TrackRemove(int trackID);

	public native boolean GetTrackVisible(int trackID);

	public native int TrackRename(int trackID, String trackName);

	public native boolean ReserveTrack(int trackID, String trackName);

	public native boolean SetTrackVisible(int trackID, boolean visible);

	static {
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

}
