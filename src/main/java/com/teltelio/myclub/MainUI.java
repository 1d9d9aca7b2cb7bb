/*
 * Club home screen opened after login. It binds the client service and, from its rows, opens the
 * message, friend and group screens or the user's own detail page. Both Back and the finish button
 * show an exit dialog. "Exit" logs out of the last group and of SNS before finishing, while "hide"
 * only finishes. A shared touch listener highlights each row while it is pressed.
 */
package com.teltelio.myclub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.myclub.friend.FriendMainActivity;
import com.teltelio.myclub.friend.UserDetailInfoActivity;
import com.teltelio.myclub.group.MyGroupListActivity;
import com.teltelio.myclub.message.MessagesActivity;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.provider.MyClubDBGroupInfoManager;
import com.teltelio.myclub.tools.MyClubUtils;
import com.teltelio.settings.configs.MyClubConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

public class MainUI extends Activity implements View.OnClickListener, TeltelioDefs, MyClubUtils.Defs {
	/**
	 * Id resolved in onCreateDialog.
	 */
	private static final int DLG_EXIT_CLUB = 0;

	/**
	 * Null until onServiceConnected. Click paths that need it check it first and skip the service
	 * call.
	 */
	private IMyClubClientService mService = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myclub_main);
		TeltelioHwnd.addActivityClub(this);

		View viewMessage = findViewById(R.id.trmessage);
		View viewFriend = findViewById(R.id.trfriend);
		View viewGroup = findViewById(R.id.trGroup);
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivPersonalDetail).setOnClickListener(this);
		viewMessage.setOnClickListener(this);
		viewFriend.setOnClickListener(this);
		viewGroup.setOnClickListener(this);

		viewFriend.setOnTouchListener(tableTouch);
		viewMessage.setOnTouchListener(tableTouch);
		viewGroup.setOnTouchListener(tableTouch);

		// The service is started before binding because the bind flag 0 does not create it.
		Intent intent = new Intent(this, MyClubClientService.class);
		startService(intent);
		bindService(intent, mServiceConnect, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// No callback was registered here, so unbinding is the only cleanup needed.
		unbindService(mServiceConnect);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.ivFinish:
			showDialog(DLG_EXIT_CLUB);
			break;
		case R.id.ivPersonalDetail:
			// Without a bound service this click does nothing.
			if (null == mService) {
				break;
			}
			try {
				UserParcel mUserParcel = mService.getSelfUserInfo();
				intent.setClass(this, UserDetailInfoActivity.class);
				intent.putExtra("Parcelable", mUserParcel);
				intent.putExtra("page_type", 1);
				startActivity(intent);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case R.id.trfriend:
			// The friend-list request is sent before the screen opens. FriendMainActivity still
			// opens when the service is null or the call throws.
			try {
				if (null != mService) {
					mService.requestAllFriendList();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			intent.setClass(this, FriendMainActivity.class);
			startActivity(intent);
			break;
		case R.id.trmessage:
			intent.setClass(this, MessagesActivity.class);
			startActivity(intent);
			break;
		case R.id.trGroup:
			intent.setClass(this, MyGroupListActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Back never finishes directly. It goes through the same exit dialog as the finish button.
	 */
	@Override
	public void onBackPressed() {
		showDialog(DLG_EXIT_CLUB);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DLG_EXIT_CLUB:
			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.myclub_exit))
					.setMessage(getString(R.string.myclub_exit_message))
					.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								if (null != mService) {
									// -1 marks "no group". After logging out of the group, the
									// saved id is reset to -1 and the stored online status
									// updated, so a later exit does not log out of that group
									// again.
									if (MyClubConfig.get().getLastGroupId() != -1) {
										mService.logoutGroup((int) MyClubConfig.get().getLastGroupId());
										MyClubConfig.get().setLastGroupId(-1);
										MyClubDBGroupInfoManager.updateOnlineStatus(getApplicationContext());
									}
									// When the service is bound, logoutSNS is sent whether or not
									// a group was active.
									mService.logoutSNS();
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							finish();
						}
					}).setNegativeButton(R.string.hide, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private ServiceConnection mServiceConnect = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IMyClubClientService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Highlights a row while the finger is down. Any other action, including move, up or cancel,
	 * clears the background. Returning false lets the view still handle the event, so the click
	 * listener fires as usual.
	 */
	private View.OnTouchListener tableTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int eventID = event.getAction();
			if (eventID == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.item_background);
			} else {
				v.setBackgroundDrawable(null);
			}
			return false;
		}
	};
}
