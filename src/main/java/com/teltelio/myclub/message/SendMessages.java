/*
 * Composes a text message to one friend and sends it through MyClubClientService. The recipient
 * comes from the launching intent or from FriendsListActivity, and the text from the intent or
 * from InputNameActivity; onActivityResult writes either choice into the on-screen views, and
 * onResume then copies the text view into mContent, which the OK button sends. A send is attempted
 * only when the service is bound and reports its main TCP connection as up.
 */
package com.teltelio.myclub.message;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.myclub.IMyClubClientService;
import com.teltelio.myclub.IMyClubClientServiceCallBack;
import com.teltelio.myclub.MyClubClientService;
import com.teltelio.myclub.friend.FriendsListActivity;
import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.DestinationInfoParcel;
import com.teltelio.myclub.parcel.FriendPoiParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.settings.configs.TeltelioHwnd;

public class SendMessages extends Activity implements View.OnClickListener,
		TeltelioDefs {

	private IMyClubClientService mService = null;

	/**
	 * The recipient; null until one is passed in or picked, and OK refuses to send without it.
	 */
	UserParcel mUserParcel = null;
	private TextView mToFriend;
	private TextView mMessageContent;
	/**
	 * The text to send, refreshed from mMessageContent on every onResume.
	 */
	private String mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.send_messages);
		TeltelioHwnd.addActivityClub(this);
		
		mToFriend = (TextView) findViewById(R.id.tofriends);
		mMessageContent = (TextView) findViewById(R.id.message_content);

		findViewById(R.id.send_to).setOnClickListener(this);
		findViewById(R.id.edit_content).setOnClickListener(this);
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivOk).setOnClickListener(this);
		
		// This bind uses flags 0 and does not create the service, so starting it first is what
		// makes it exist.
		Intent i = new Intent(this, MyClubClientService.class);
		startService(i);
		bindService(i, mServiceConnect, 0);
		
		Intent intent = getIntent();
		if(intent != null){
			mUserParcel = intent.getParcelableExtra("Parcelable");
			mContent = intent.getStringExtra("title_name");
			
			if(mUserParcel != null){
				mToFriend.setText(mUserParcel.getNick_name());
			}
			
			if(mContent != null){
				mMessageContent.setText(mContent);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume, so text just returned from InputNameActivity
		// reaches mContent here before OK can be pressed.
		mContent = mMessageContent.getText().toString();
	}

	public void onClick(View v) {
		Intent intent = new Intent();
		switch(v.getId()){
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivOk:
			// Sends only with a recipient and non-empty text; otherwise a DlgOperationTip dialog
			// shows the send prompt string.
			if (mUserParcel != null && !mContent.equals("")) {
				// The service takes recipient ids as strings, e.g. user id 42 becomes the
				// one-element array {"42"}.
				String[] userId = new String[] { mUserParcel.getUser_id() + "" };
				try {
					// When the service is unbound or offline nothing is sent and no toast appears,
					// and the screen still finishes below.
					if (mService != null && mService.isMainTcpConnected()) {
						if (mService.sendMsgToFriend(userId, mContent)) {
							Toast.makeText(this, getString(R.string.myclub_send_success),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				finish();
			}else{
				intent.setClass(this,DlgOperationTip.class);
    			intent.putExtra(DlgOperationTip.OPERATION, 7);
    			intent.putExtra(DlgOperationTip.MESSAGE, getString(R.string.myclub_send_msg_prompt));
    			startActivity(intent);
			}
			
			break;
		case R.id.send_to:
			// Request code 0 returns the chosen friend and 1 returns the edited text;
			// onActivityResult switches on these.
			intent.setClass(this, FriendsListActivity.class);
			intent.putExtra("messages", true);
			startActivityForResult(intent, 0);
			break;
		case R.id.edit_content:
			intent.setClass(this, InputNameActivity.class);
			// The current text is passed as Existing so the editor starts from it.
			intent.putExtra("Existing", mContent);
			intent.putExtra("messages", true);
			startActivityForResult(intent, 1);
			break;
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if(resultCode == RESULT_OK){
				// The picked friend replaces the recipient, and its nick name is shown when a
				// parcel came back.
				mUserParcel = data.getParcelableExtra("Parcelable");
				if (mUserParcel != null) {
					mToFriend.setText(mUserParcel.getNick_name());
				}
			}
			break;
		case 1:
			if(resultCode == RESULT_OK){
				String content = data.getStringExtra("input");
				mMessageContent.setText(content);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			// The callback registered on connect is removed before unbinding.
			if(mService != null && mServiceCallback != null){
				mService.unregisterCallback(mServiceCallback);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		unbindService(mServiceConnect);
	}
	
	private ServiceConnection mServiceConnect = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = IMyClubClientService.Stub.asInterface(service);

			try {
				mService.registerCallback(mServiceCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	/**
	 * Every method here is empty, so service notifications have no effect on this screen.
	 */
	private IMyClubClientServiceCallBack mServiceCallback = new IMyClubClientServiceCallBack.Stub() {
		
		public void cbMsgSocketUserInfo(UserParcel obj) throws RemoteException {
		}
		
		public void cbMsgSocketUpdate(int n) throws RemoteException {
		}
		
		public void cbMsgSocketGroupInfo(GroupInfoParcel obj)
				throws RemoteException {
		}
		
		public void cbMsgSocketFriendPOIInfo(FriendPoiParcel obj) throws RemoteException {
		}
		
		public void cbMsgSocketFindUserResult(UserStatusInfoParcel[] objs)
				throws RemoteException {
		}
		
		public void cbMsgSocketDestInfo(DestinationInfoParcel obj)
				throws RemoteException {
		}
		
		public void cbMsgSocketDeleteFriend(String delFriendId)
				throws RemoteException {
		}
		
		public void cbMsgSocketAddFriend(AddFriendParcel obj)
				throws RemoteException {
		}

		public void cbMsgSocketCreateGroupSucc(int nGroupId) throws RemoteException {
		}

		public void cbMsgFindGroupResult(GroupInfoParcel[] objs) throws RemoteException {
		}
	};
}
