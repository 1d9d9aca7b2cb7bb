/*
 * Offers a menu of three table rows that open the friends list, nearby users and user search, plus
 * a close button. Each row is highlighted while pressed.
 */
package com.teltelio.myclub.friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * 好友Activity
 */
public class FriendMainActivity extends Activity implements View.OnClickListener, TeltelioDefs {
	private static final String TAG = "MyFriendsActivity";
	private static final boolean DBG = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myclub_friend_main_activity);
		TeltelioHwnd.addActivityClub(this);
		init();
	}
	
	private View.OnTouchListener tableTouch = new View.OnTouchListener(){

		// Only ACTION_DOWN sets the highlight; every other action clears it, so a MOVE removes it
		// while the finger is still down. Returning false lets the click listener still fire.
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN )
				v.setBackgroundResource(R.drawable.item_background);				
			else
				v.setBackgroundDrawable(null);
			return false;
		}
	};
	
	private void init() {
		findViewById(R.id.trFriends).setOnClickListener(this);
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.trNearUser).setOnClickListener(this);
		findViewById(R.id.trSearchUser).setOnClickListener(this);
		findViewById(R.id.trFriends).setOnTouchListener(tableTouch);
		findViewById(R.id.trNearUser).setOnTouchListener(tableTouch);
		findViewById(R.id.trSearchUser).setOnTouchListener(tableTouch);
	}

	public void onClick(View v) {
		// One Intent is shared by all cases, and only its target class changes; the close case
		// never uses it.
		final Intent intent=new Intent();
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.trFriends:
			intent.setClass(this, FriendsListActivity.class);
			startActivity(intent);
			break;

		case R.id.trNearUser:			
			intent.setClass(this, NearUserListActivity.class);
			startActivity(intent);
			break;

		case R.id.trSearchUser:
			intent.setClass(this,SearchUserActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

}
