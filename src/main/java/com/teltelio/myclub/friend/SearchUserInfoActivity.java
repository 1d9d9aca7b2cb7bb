/*
 * Shows one user found by a search, with a nickname line, a city and buttons that open the detail
 * view, the add-friend flow or a map of that user. The user arrives as a UserParcel under
 * "Parcelable". The add-friend button is hidden when the local user database already holds that
 * user_id. The map button is hidden when the user is offline or has coordinates 0,0.
 */
package com.teltelio.myclub.friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.myclub.UserLocationMapActivity;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.provider.MyClubDBUserManager;
import com.teltelio.myclub.tools.MyClubUtils;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.ArrayList;

public class SearchUserInfoActivity extends Activity implements
		OnClickListener, TeltelioDefs {
	private static final String TAG = "SearchUserInfoActivity";

	private static final boolean DBG = false;

	/**
	 * Request code for AddFriendActivity, checked again in onActivityResult.
	 */
	private static final int REQ_CODE_ADD = 0x01;

	private UserParcel mUserParcel = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.myclub_search_user_info_activity);

		TeltelioHwnd.addActivityClub(this);

		init();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivPersonalDetail:
			Intent intent = new Intent(this, UserDetailInfoActivity.class);
			intent.putExtra("Parcelable", mUserParcel);
			startActivity(intent);
			break;
		case R.id.ivAddFriend:
			Intent addFriend = new Intent(this, AddFriendActivity.class);
			if (null != mUserParcel) {
				addFriend.putExtra("Parcelable", mUserParcel);
			}
			startActivityForResult(addFriend, REQ_CODE_ADD);
			break;
		case R.id.btnMap:

			// The map always receives a list, which has one entry or none when no user was passed
			// in.
			ArrayList<UserStatusInfoParcel> userList = new ArrayList<UserStatusInfoParcel>();
			if (mUserParcel != null) {
				userList.add(MyClubUtils.personToUserStatus(mUserParcel));
			}
			Intent intentMap = new Intent(this, UserLocationMapActivity.class);
			intentMap.putParcelableArrayListExtra("Parcelable", userList);
			startActivity(intentMap);
			break;

		}
	}

	private void init() {
		findViewById(R.id.btnMap).setOnClickListener(this);
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivPersonalDetail).setOnClickListener(this);
		findViewById(R.id.ivAddFriend).setOnClickListener(this);
		Intent intent = getIntent();
		if (null != intent) {
			mUserParcel = intent.getParcelableExtra("Parcelable");
			updateUI();
		}

		// A local database hit for this user_id means the user is already stored, so the
		// add-friend button is hidden, though it still takes up layout space.
		if (null != mUserParcel) {
			UserParcel user = MyClubDBUserManager.query(
					getApplicationContext(), mUserParcel.getUser_id());

			if (null != user) {
				findViewById(R.id.ivAddFriend).setVisibility(View.INVISIBLE);
			}
		}
	}

	private void updateUI() {
		if (null != mUserParcel) {
			String strNickName = null;
			// Adds the user name in brackets only when it is present. For example, nick "Bob" and
			// name "Robert" give "Bob ( Robert )".
			if (TextUtils.isEmpty(mUserParcel.getUser_name())) {
				strNickName = mUserParcel.getNick_name();
			} else {
				strNickName = mUserParcel.getNick_name() + " ( "
						+ mUserParcel.getUser_name() + " )";
			}
			if (!TextUtils.isEmpty(strNickName)) {

				((TextView) findViewById(R.id.tvNickName)).setText(strNickName);
			}

			if (!TextUtils.isEmpty(mUserParcel.getCity())) {
				((TextView) findViewById(R.id.tvAddress)).setText(mUserParcel
						.getCity());
			}
			// 0 means the user is offline
			if (mUserParcel.getOnline() == 0) {
				findViewById(R.id.btnMap).setVisibility(View.GONE);
			}
			// Longitude and latitude both equal to 0 are treated as no known position.
			if (mUserParcel.getLongitude() == 0
					&& mUserParcel.getLatitude() == 0) {
				findViewById(R.id.btnMap).setVisibility(View.GONE);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CODE_ADD:
			// A successful add passes RESULT_OK on to the caller and closes this screen. Any other
			// result leaves the screen open.
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			}
			break;
		}
	}

}
