/*
 * Shows the nickname and city from the UserParcel passed in the "Parcelable" extra and offers
 * detail and add-friend actions. Add-friend is started for a result, and an OK result closes this
 * screen as well.
 */
package com.teltelio.myclub.friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.settings.configs.TeltelioHwnd;

public class UserInfoActivity extends Activity implements View.OnClickListener, TeltelioDefs {
	private static final String TAG = "NearUserInfoActivity";
	private static final boolean DBG = false;
	
	private static final int REQ_CODE_ADD = 1;
	
	private UserParcel mUserParcel = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myclub_user_info_activity);
		TeltelioHwnd.addActivityClub(this);
		init();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivPersonalDetail:
			// The parcel is passed on even when it is null.
			intent = new Intent(this, UserDetailInfoActivity.class);
			intent.putExtra("Parcelable", mUserParcel);
			startActivity(intent);
			break;
		case R.id.ivAddFriend:
			// The extra is set only when a parcel arrived.
			intent = new Intent(this, AddFriendActivity.class);
			if (mUserParcel != null)
				intent.putExtra("Parcelable", mUserParcel);
			startActivityForResult(intent, REQ_CODE_ADD);
			break;
		default:
			break;
		}
	}
	
	private void init() {
		findViewById(R.id.btnMap).setOnClickListener(this);
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivPersonalDetail).setOnClickListener(this);
		findViewById(R.id.ivAddFriend).setOnClickListener(this);
		
		final Intent intent = this.getIntent();
		if (intent != null) {
			 mUserParcel = intent.getParcelableExtra("Parcelable");
			
			// Each field is set only when non-empty; otherwise the layout's own text stays.
			if (mUserParcel != null){
				if (!TextUtils.isEmpty(mUserParcel.getNick_name()))
					((TextView)findViewById(R.id.tvNickName)).setText(mUserParcel.getNick_name());
				if (!TextUtils.isEmpty(mUserParcel.getCity()))
					((TextView)findViewById(R.id.tvAddress)).setText(mUserParcel.getCity());
				
				//0表示离线, 1表示在线
				if (mUserParcel.getOnline() == 0) {
					
				} 
					
				// The map button is hidden whenever a parcel arrived; with no parcel it stays as
				// laid out.
				findViewById(R.id.btnMap).setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQ_CODE_ADD:
			// An OK result from AddFriendActivity closes this screen too.
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;
		default:
			break;
		}
	}
}
