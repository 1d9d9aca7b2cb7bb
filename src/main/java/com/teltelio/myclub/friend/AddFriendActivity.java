/*
 * Sends a friend request to the user passed in the "Parcelable" extra, along with optional
 * verification text. init starts and binds MyClubClientService, and the connection callback stores
 * the binder as IMyClubClientService for the OK handler to use. The verification field is either
 * edited in place or, when the configured input system is off, through InputNameActivity, whose
 * returned text is written back into the field. After a successful request the activity finishes
 * with a result code chosen by the friend's auth type.
 */
package com.teltelio.myclub.friend;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.myclub.IMyClubClientService;
import com.teltelio.myclub.MyClubClientService;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * Add friends.
 */
public class AddFriendActivity extends Activity implements View.OnClickListener, TeltelioDefs {
	private final static String TAG = "AddFriendActivity";
	private static final boolean DBG = false;
	
	/**
	 * Tags the InputNameActivity launch so onActivityResult can recognise its reply.
	 */
	private final static int REQ_CODE_EDIT	= 1;
	
	private UserParcel mUserParcel = null;
	
	/**
	 * Cached copy of the field text, refreshed in onResume and before sending, and passed to the
	 * editor as its starting value.
	 */
	private String verificationInfo = "";	// Verification information
	
	/**
	 * Stays null until onServiceConnected runs.
	 */
	private IMyClubClientService mService = null;
	private EditText mMsgView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myclub_add_friend_activity);
		TeltelioHwnd.addActivityClub(this);
		
		init();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mServiceConnection != null) {
			// Matches the bindService call in init; the connection field is assigned at
			// construction, so this check passes.
			unbindService(mServiceConnection);
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume when returning from the editor, so this picks up
		// the edited text.
		verificationInfo = ((TextView) findViewById(R.id.etVerificationInfomation)).getText().toString();
	}
	
	private void init() {
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.etVerificationInfomation).setOnClickListener(this);
		findViewById(R.id.ivOk).setOnClickListener(this);
		
		Intent intent = getIntent();
		if (intent != null) {
			mUserParcel = intent.getParcelableExtra("Parcelable");
			if (mUserParcel != null) {
				String nickName = mUserParcel.getNick_name();
				if (!TextUtils.isEmpty(nickName)) {
					// Uses HTML so the nickname appears in red between the two string resources;
					// with no parcel or an empty nickname, the layout's own title stays.
					Spanned spanned = Html.fromHtml(getString(R.string.add) + 
							"<font color='red'>" + nickName + "</font>" + 
							getString(R.string.to_friend));
					
					((TextView) findViewById(R.id.tvTitleBar)).setText(spanned);
				}
			}
		}
		
		if (!TeltelioConfig.getInstance().getInputSystem()) {
			mMsgView = (EditText) findViewById(R.id.etVerificationInfomation);
			mMsgView.setOnClickListener(this);
			// TYPE_NULL stops the field from opening a keyboard, so a tap goes to onClick and
			// opens the separate editor instead.
			mMsgView.setInputType(InputType.TYPE_NULL);
		}
		
		Intent serviceIntent = new Intent(this, MyClubClientService.class);
		// Starting the service as well as binding it keeps it running after this activity unbinds
		// in onDestroy.
		startService(serviceIntent);
		
		bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established, with
         * the IBinder of the communication channel to the Service.
         *
         * @param className The component name that was connected.
         * @param service The IBinder of the Service's communication channel,
         * which you can now make calls on.
         */
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast only works when the returned binder object itself implements the interface,
			// as it does for a service in the same process.
			mService = (IMyClubClientService) service;
		}

        /**
         * Called when a connection to the Service has been lost. This typically
         * happens when the process hosting the service has crashed or been killed.
         *
         * @param name The component name that was disconnected.
         */
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivFinish: {
				finish();
				break;
			}
			
			case R.id.ivOk: {
				try {
					verificationInfo = ((TextView) findViewById(R.id.etVerificationInfomation)).getText().toString();
					// When the request returns false, nothing further happens and the activity
					// stays open.
					if (mService.requestAddFriend(mUserParcel, verificationInfo)) {
						Toast.makeText(this, getString(R.string.success_add_friend), Toast.LENGTH_LONG).show();
						if (mUserParcel.getAuth_type() == 0) {
							setResult(RESULT_OK);
						} else {
							// Result code 0 is the value of RESULT_CANCELED, so the caller can
							// tell a direct add (auth type 0) from any other type.
							setResult(0);
						}
						finish();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			}
			case R.id.etVerificationInfomation: {
				Intent intent = new Intent(this,InputNameActivity.class);
				intent.putExtra("is_add_friend", true);
				intent.putExtra("title_name", getString(R.string.enter_the_verification_information));
				if (verificationInfo != null) {
					intent.putExtra("verification_information", verificationInfo);
				}
				// The reply arrives in onActivityResult with REQ_CODE_EDIT.
				startActivityForResult(intent, REQ_CODE_EDIT);
				break;
			}
			default: {
				break;
			}
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case REQ_CODE_EDIT: {
				if (resultCode == RESULT_OK && data != null) {
					String strResult = data.getStringExtra("verification_information");
					// An empty or missing result leaves the previous text unchanged.
					if (!TextUtils.isEmpty(strResult)) {
						((TextView) findViewById(R.id.etVerificationInfomation)).setText(strResult);
					}
				}
				break;
			}
			default: {
				break;
			}
		}
	}
}
