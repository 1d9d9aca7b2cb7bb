/*
 * Shows the club messages menu, with rows for the inbox, sending a message and system messages,
 * plus a back button. Each row is registered for both clicks and touches. onClick starts the
 * matching activity for the tapped row, and the back button closes the screen. The shared touch
 * listener only changes a row's background while it is pressed.
 */
package com.teltelio.myclub.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.teltelio.android.map.R;
import com.teltelio.settings.configs.TeltelioHwnd;

public class MessagesActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.myclub_message_activity);
		
		TeltelioHwnd.addActivityClub(this);
		
		View inbox = findViewById( R.id.inbox);
		View sendMessage = findViewById(R.id.send_message);
		View back = findViewById(R.id.ivFinish);

		inbox.setOnClickListener(this);
		sendMessage.setOnClickListener(this);
		back.setOnClickListener(this);
		
		inbox.setOnTouchListener(tableTouch);
		sendMessage.setOnTouchListener(tableTouch);
		
		init();
	}

	/**
	 * Sets the pressed background on ACTION_DOWN and clears it on every other action, including
	 * MOVE, UP and CANCEL. It returns false so the event still reaches the click listener.
	 */
	private View.OnTouchListener tableTouch = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.item_background);
			} else {
				v.setBackgroundDrawable(null);
			}
			return false;
		}
	};
	
	/**
	 * The system-message row gets the same click and touch handling as the other rows.
	 */
	private void init(){
		findViewById(R.id.trSystemMsg).setOnClickListener(this);
		findViewById(R.id.trSystemMsg).setOnTouchListener(tableTouch);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Any id not listed falls through, so the Intent built above is simply dropped.
		switch(v.getId()){
		case R.id.send_message:
			intent.setClass(this, SendMessages.class);
			startActivity(intent);
			break;
		case R.id.ivFinish:
			finish();
			break;
		case R.id.inbox:
			intent.setClass(this, MessagesListActivity.class);
			startActivity(intent);
			break;
		case R.id.trSystemMsg:
			intent.setClass(this, SystemMsgListActivity.class);
			startActivity(intent);
			break;
		}
	}
	
}
