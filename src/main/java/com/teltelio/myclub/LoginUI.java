/*
 * Login screen for the club feature. It starts and binds the client service, copies the bundled
 * "myclub" asset files into a storage folder, and shows the device id and saved nickname. Pressing
 * OK asks the service to connect to the main server and arms a 40-second timeout. The service
 * reports progress through the registered callback, which sends the SNS login with the two
 * checkbox settings once the main TCP link is authenticated or connected. A login-verify message
 * opens MainUI, while failure, disconnect or the timeout only dismiss the progress dialog;
 * mService, mLogin and mProgressDialog are shared by the click handler, the callback and the
 * handler.
 */
package com.teltelio.myclub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.myclub.friend.UserDetailInfoActivity;
import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.DestinationInfoParcel;
import com.teltelio.myclub.parcel.FriendPoiParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.settings.configs.MyClubConfig;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.io.File;
import java.io.IOException;

public class LoginUI extends Activity implements View.OnClickListener, TeltelioDefs, CommandUtils {
	private static final boolean DBG = false;
	private static final String TAG = LoginUI.class.getSimpleName();

	/**
	 * The handler's only message. onClick posts it with a delay, and every path that ends the wait
	 * for login removes it so it never fires late.
	 */
	private static final int MSG_CONNECT_TIMEOUT = 0x1;

	private IMyClubClientService mService = null;
	/**
	 * Set when the user presses OK. The callback sends loginSNS only while this is true, so
	 * connect or auth events that arrive before any press do not log in. Nothing in this class
	 * sets it back to false.
	 */
	private boolean mLogin = false;

	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DLG_PROGRESS = 1;
	private static final int DLG_TIMEOUT = 2;
	private static final int DLG_LINK_REGIST = 3;
	/**
	 * Kept so the callback and the timeout can dismiss the progress dialog. It is assigned only
	 * when DLG_PROGRESS is created and cleared in onDestroy.
	 */
	private ProgressDialog mProgressDialog = null;

	/**
	 * Created on the thread that builds the activity, so the timeout runs on the UI thread and can
	 * show a dialog directly.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_CONNECT_TIMEOUT:
				// Stays null until the progress dialog has been created, hence the check before
				// dismissing it ahead of the timeout alert.
				if (null != mProgressDialog) {
					mProgressDialog.dismiss();
				}
				showDialog(DLG_TIMEOUT);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myclub_login);
		TeltelioHwnd.addActivityClub(this);
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivOk).setOnClickListener(this);
		findViewById(R.id.ivPersonalDetail).setOnClickListener(this);
		findViewById(R.id.ivPersonalDetail).setVisibility(View.INVISIBLE);

		// Binding uses flag 0, which does not create the service. The startService call before it
		// is what makes the service exist, so onServiceConnected can arrive.
		Intent intent = new Intent(this, MyClubClientService.class);
		startService(intent);
		bindService(intent, mServiceConnect, 0);

		// Creates the target folder first so the asset copies below have somewhere to go.
		File media = new File(TeltelioConfig.PATH_GOU + "/myclub");
		if (!media.isDirectory()) {
			media.mkdirs();
		}

		AssetManager assetManager = getAssets();
		try {
			// Removing the slash turns "/myclub" into "myclub", the relative folder name
			// AssetManager.list expects. Each listed file is copied into the folder above. An
			// IOException stops the loop and is only logged.
			String path = "/myclub";
			path = path.replace("/", "");
			String[] files = assetManager.list(path);
			for (String filename : files) {
				TeltelioTools.copyAssetFile(assetManager, path, filename, TeltelioConfig.PATH_GOU + "/myclub");
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		init();
	}

	/**
	 * Empty values leave the text from the layout as it is.
	 */
	private void init() {
		String deviceID = TeltelioTools.getDeviceId(LoginUI.this);
		if (!TextUtils.isEmpty(deviceID)) {
			((TextView) findViewById(R.id.tvEquipmentID)).setText(deviceID);
		}
		if (!TextUtils.isEmpty(MyClubConfig.get().getNickName())) {
			((TextView) findViewById(R.id.tvUserNickName)).setText(MyClubConfig.get().getNickName());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reads the nickname again on every resume, so a value stored in MyClubConfig while this
		// screen was in the background is shown on return.
		if (!TextUtils.isEmpty(MyClubConfig.get().getNickName())) {
			((TextView) findViewById(R.id.tvUserNickName)).setText(MyClubConfig.get().getNickName());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The callback is unregistered before unbinding so the service stops calling into this
			// destroyed activity. The pending timeout is removed so the handler shows no dialog
			// afterwards.
			if (null != mService && null != mServiceCallback) {
				mService.unregisterCallback(mServiceCallback);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		unbindService(mServiceConnect);
		mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
		mProgressDialog = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		// A press before onServiceConnected has set mService does nothing.
		case R.id.ivOk:
			if (null != mService) {
				if (TeltelioTools.hasNetwork(this)) {
					try {
						// The connection is attempted only when isTerminalAuth does not return 1.
						// With 1, the registration dialog is shown instead.
						if (mService.isTerminalAuth() != 1) {
							showDialog(DLG_PROGRESS);
							// Removing any earlier timeout first means a second press does not
							// leave two timeouts queued.
							mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
							// give up waiting for the login after 40 seconds
							mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 40000L);
							mLogin = true;
							// The outcome arrives later through cbMsgSocketUpdate, not as a result
							// of this call.
							mService.connectMainServer();
						} else {
							showDialog(DLG_LINK_REGIST);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(this, getString(R.string.call_network_invalid), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		// Opens the detail page with the user's own info. page_type 1 is the same value MainUI
		// passes.
		case R.id.ivPersonalDetail:
			if (null != mService) {
				if (TeltelioTools.hasNetwork(this)) {
					try {
						UserParcel mUserParcel = mService.getSelfUserInfo();
						Intent intent = new Intent(this, UserDetailInfoActivity.class);
						intent.putExtra("Parcelable", mUserParcel);
						intent.putExtra("page_type", 1);
						startActivity(intent);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(this, getString(R.string.call_network_invalid), Toast.LENGTH_SHORT).show();
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DLG_PROGRESS:
			// showDialog builds each id only once and then reuses it, so this same ProgressDialog
			// is shown again on later presses.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.myclub_loginning_service));
			// Cancelling only stops the timeout. The connection attempt goes on and mLogin stays
			// true, so a later login verification still switches to MainUI.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
				}
			});
			dialog = mProgressDialog;
			break;
		case DLG_TIMEOUT:
			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.myclub_request_prompt))
					.setMessage(getString(R.string.myclub_connect_timeout))
					.setPositiveButton(R.string.go_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			break;
		// Shows the device id and a prompt whose format placeholder is filled with the call-center
		// number. OK dials that same number.
		case DLG_LINK_REGIST:
			LayoutInflater inflaterDl = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflaterDl.inflate(R.layout.myclub_registe_dialog, null);
			TextView textView = (TextView) layout.findViewById(R.id.tvDeviceId);
			String deviceId = getString(R.string.myclub_equipment_id);
			deviceId += TeltelioTools.getDeviceId(getApplicationContext());
			textView.setText(deviceId);

			textView = (TextView) layout.findViewById(R.id.tvPromptMsg);
			String msg = getString(R.string.call_registe_message);
			msg = String.format(msg, MyClubConfig.get().getCallCenter());
			textView.setText(msg);

			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.call_registe_title)).setView(layout)
					.setPositiveButton(R.string.go_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TeltelioTools.callPhone(getApplicationContext(), MyClubConfig.get().getCallCenter());
						}
					}).setNegativeButton(R.string.go_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			break;

		default:
			break;
		}
		return dialog;
	}

	private ServiceConnection mServiceConnect = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IMyClubClientService.Stub.asInterface(service);
			try {
				mService.registerCallback(mServiceCallback);
				// A result of 2 reveals the personal-detail button and 1 opens the registration
				// dialog. Any other value leaves the button hidden.
				if (mService.isTerminalAuth() == 2) {
					findViewById(R.id.ivPersonalDetail).setVisibility(View.VISIBLE);
				} else if (mService.isTerminalAuth() == 1) {
					showDialog(DLG_LINK_REGIST);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private IMyClubClientServiceCallBack mServiceCallback = new IMyClubClientServiceCallBack.Stub() {

		@Override
		public void cbMsgSocketUpdate(int msgID) throws RemoteException {
			switch (msgID) {
			// Auth success reveals the detail button. If OK was pressed, the login goes out now
			// when the TCP link is up. Otherwise the wait ends without an error dialog.
			case WM_MAINTCPTERMINALAUTHSUCC:
				findViewById(R.id.ivPersonalDetail).setVisibility(View.VISIBLE);
				if (mLogin) {
					boolean bIsHiding = ((CheckBox) findViewById(R.id.chbHide)).isChecked();
					boolean bIsSharingLoc = ((CheckBox) findViewById(R.id.chbShareLoc)).isChecked();
					try {
						if (mService.isMainTcpConnected()) {
							mService.loginSNS(bIsHiding, bIsSharingLoc);
						} else {
							mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
							if (null != mProgressDialog) {
								mProgressDialog.dismiss();
							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				break;
			// After a failure, the registration dialog appears only when isTerminalAuth returns 1.
			case WM_MAINTCPTERMINALAUTHFAIL:
				mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
				if (null != mProgressDialog) {
					mProgressDialog.dismiss();
				}
				if (mService.isTerminalAuth() == 1) {
					showDialog(DLG_LINK_REGIST);
				}
				break;
			// Same login step as auth success, but without revealing the detail button.
			case WM_MAINTCPCONNECT:
				if (mLogin) {
					boolean bIsHiding = ((CheckBox) findViewById(R.id.chbHide)).isChecked();
					boolean bIsSharingLoc = ((CheckBox) findViewById(R.id.chbShareLoc)).isChecked();
					try {
						if (mService.isMainTcpConnected()) {
							mService.loginSNS(bIsHiding, bIsSharingLoc);
						} else {
							mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
							if (null != mProgressDialog) {
								mProgressDialog.dismiss();
							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				break;
			// A disconnect only ends the wait. mLogin stays true, so a later connect event still
			// sends the login.
			case WM_MAINTCPDISCONNECT:
				mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
				if (null != mProgressDialog) {
					mProgressDialog.dismiss();
				}
				break;
			// Login is complete: the timeout is cleared, the progress dialog dismissed and MainUI
			// started. finish() removes this screen, so Back from MainUI does not return here.
			case WM_RECEIVEDSNSLOGINVERIFY:
				try {
					mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
					mService.isLoginSNS();
					Intent intent = new Intent(LoginUI.this, MainUI.class);
					if (null != mProgressDialog) {
						mProgressDialog.dismiss();
					}
					startActivity(intent);
					finish();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}

		@Override
		public void cbMsgSocketUserInfo(UserParcel obj) throws RemoteException {
			if (null != mService) {
				// Only an update for the user's own id changes the shown nickname. Info about
				// other users is ignored.
				if (Long.valueOf(mService.getSelfUserId()).longValue() == obj.getUser_id()) {
					((TextView) findViewById(R.id.tvUserNickName)).setText(obj.getNick_name());
				}
			}
		}

		// The remaining callbacks are required by the interface and do nothing on this screen.
		@Override
		public void cbMsgSocketDestInfo(DestinationInfoParcel obj) throws RemoteException {
		}

		@Override
		public void cbMsgSocketFindUserResult(UserStatusInfoParcel[] list) throws RemoteException {

		}

		@Override
		public void cbMsgSocketAddFriend(AddFriendParcel obj) throws RemoteException {
		}

		@Override
		public void cbMsgSocketDeleteFriend(String groupCode) throws RemoteException {
		}

		@Override
		public void cbMsgSocketCreateGroupSucc(int groupCode) throws RemoteException {
		}

		@Override
		public void cbMsgSocketGroupInfo(GroupInfoParcel obj) throws RemoteException {
		}

		@Override
		public void cbMsgFindGroupResult(GroupInfoParcel[] list) throws RemoteException {
		}

		@Override
		public void cbMsgSocketFriendPOIInfo(FriendPoiParcel obj) throws RemoteException {
		}
	};
}
