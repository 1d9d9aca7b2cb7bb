/*
 * Shows a group's details and lets the user send a request to join it through the club client
 * service. The group parcel arrives in the "detail" extra and is drawn at once. Once the service
 * binds, a callback is registered and a fresh attribute request is sent for that group; a matching
 * group-info callback replaces the parcel and redraws. Tapping the add button opens
 * AdditionalInfoActivity for a note, and a RESULT_OK reply sends requestJoinGroup with that note.
 * The progress dialog, a timeout message on mHandler and the service's join notifications share
 * mProgressDialog, so any of them can dismiss it.
 */
package com.teltelio.myclub.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.myclub.IMyClubClientService;
import com.teltelio.myclub.IMyClubClientServiceCallBack;
import com.teltelio.myclub.MyClubClientService;
import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.DestinationInfoParcel;
import com.teltelio.myclub.parcel.FriendPoiParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.myclub.tcpclient.PullParseHandler;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.Map;

public class GroupDetailsActivity extends Activity implements View.OnClickListener,
		CommandUtils, TeltelioDefs {

	private static final boolean DBG = false;
	private static final String TAG = "GroupDetailsActivity";

	/**
	 * Request code for the round trip to AdditionalInfoActivity, handled in onActivityResult.
	 */
	private static final int REQ_CODE_MSG = 0;
	private GroupInfoParcel mInfo = null;
	private IMyClubClientService mService = null;
	private ProgressDialog mProgressDialog = null;

	/**
	 * What-code for the join timeout message; cbMsgSocketUpdate removes it when a join
	 * notification arrives, so the timeout alert is not shown after a response.
	 */
	private static final int MSG_GROUP_TIMEOUT = 1;
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DLG_GROUP_PROGRESS = 1;
	private static final int DLG_GROUP_TIMEOUT = 2;

	private ServiceConnection mServiceConnect = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}

		// Runs after onCreate has read mInfo from the intent. The callback is registered before
		// the attribute request, so the reply can reach cbMsgSocketGroupInfo.
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IMyClubClientService.Stub.asInterface(service);
			try {
				mService.registerCallback(mServiceCallback);
				mService.requestGroupAttr(mInfo.getGroupBaseInfoParcel()
						.getGroupId());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Only cbMsgSocketUpdate and cbMsgSocketGroupInfo act; every other callback is empty.
	 */
	private IMyClubClientServiceCallBack mServiceCallback = new IMyClubClientServiceCallBack.Stub() {
		public void cbMsgSocketAddFriend(AddFriendParcel obj)
				throws RemoteException {

		}

		public void cbMsgSocketCreateGroupSucc(int nGroupId)
				throws RemoteException {

		}

		public void cbMsgSocketDeleteFriend(String delFriendId)
				throws RemoteException {
		}

		public void cbMsgSocketFindUserResult(
				UserStatusInfoParcel[] nResultList) throws RemoteException {

		}

		public void cbMsgSocketUserInfo(UserParcel obj) throws RemoteException {

		}

		public void cbMsgSocketDestInfo(DestinationInfoParcel obj)
				throws RemoteException {

		}

		public void cbMsgSocketUpdate(int nUpdate) throws RemoteException {
			switch (nUpdate) {
			// Either join notification ends the wait: the progress dialog closes and any pending
			// timeout message is cancelled.
			case WM_REQUESTJOINGROUP_NOTIFY:
			case WM_DASSESSINGJOINGROUP_NOTIFY:
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				mHandler.removeMessages(MSG_GROUP_TIMEOUT);
				break;
			}
		}

		public void cbMsgSocketGroupInfo(GroupInfoParcel obj)
				throws RemoteException {
			// Group ids are compared so that info for other groups is ignored; for example, a
			// screen showing group 12 drops a parcel for group 15.
			if (obj.getGroupBaseInfoParcel().getGroupId() == mInfo
					.getGroupBaseInfoParcel().getGroupId()) {
				mInfo = obj;
				updateUI();
			}
		}

		public void cbMsgFindGroupResult(GroupInfoParcel[] obj)
				throws RemoteException {

		}

		public void cbMsgSocketFriendPOIInfo(FriendPoiParcel nFriendPOI)
				throws RemoteException {
		}
	};
	/**
	 * On timeout, closes the progress dialog if one was built and shows the join-failed alert.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GROUP_TIMEOUT:
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				showDialog(DLG_GROUP_TIMEOUT);
				break;
			}
			super.handleMessage(msg);
		}
	};

	
	/**
	 * Resolves a region id to a city name in native code; updateUI leaves the city field as it was
	 * when this returns null.
	 */
	public native String GetCityNameById(long cityid);
	
	static{
		// Loaded when the class initialises, so the native method is bound before any instance
		// calls it.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		String msg;
		AlertDialog.Builder builder;
		switch (id) {
		case DLG_GROUP_PROGRESS:
			msg = getString(R.string.myclub_requestjoining_group);
			// Kept in the field so the timeout handler and the join callback can dismiss it;
			// onCreateDialog runs once per id, and later showDialog calls reuse this instance.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(msg);
			dialog = mProgressDialog;
			break;
		case DLG_GROUP_TIMEOUT:
			String str_title = getString(R.string.myclub_requestjoin_group);
			String str_message = getString(R.string.myclub_join_group_failed);
			builder = new AlertDialog.Builder(this).setTitle(str_title)
					.setMessage(str_message).setPositiveButton(
							R.string.go_ok,
							new DialogInterface.OnClickListener() {
								// Empty listener: the alert closes on the button press and nothing
								// else happens.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myclub_group_details);

		TeltelioHwnd.addActivityClub(this);

		// The service is started as well as bound; bind flags of 0 do not create it, so the
		// connection comes once the started service is running.
		Intent i = new Intent(this, MyClubClientService.class);
		startService(i);
		bindService(i, mServiceConnect, 0);

		findViewById(R.id.ivAdd).setBackgroundResource(
				R.drawable.myclub_join_group);
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivAdd).setOnClickListener(this);

		mInfo = (GroupInfoParcel) getIntent().getParcelableExtra("detail");
		updateUI();
	}

	protected void onDestroy() {
		super.onDestroy();

		// The callback is unregistered before the unbind; if the service never connected, mService
		// is null and only the unbind runs.
		try {
			if (mService != null && mServiceCallback != null) {
				mService.unregisterCallback(mServiceCallback);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		unbindService(mServiceConnect);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivAdd:
			String pattern = getString(R.string.myclub_add_group_prompt);
			Intent intent = new Intent(this, AdditionalInfoActivity.class);
			intent.putExtra("title_name", getString(R.string.myclub_group_additional_msg));
			// The group name fills the prompt pattern shown as the description; no "message" extra
			// is sent.
			intent.putExtra("descrip", String.format(pattern,
					mInfo.getGroupBaseInfoParcel().getGroupName()));
			startActivityForResult(intent, REQ_CODE_MSG);
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQ_CODE_MSG:
			if (resultCode == Activity.RESULT_OK) {
				try {
					String message = data
							.getStringExtra("message");
					// The request goes out only when the service is bound and a group is shown;
					// the toast appears only when the service returns true.
					if (mService != null && mInfo != null) {
						boolean bRet = mService.requestJoinGroup(mInfo
								.getGroupBaseInfoParcel().getGroupId(), message);
						if (bRet) {
							Toast
									.makeText(
											getApplicationContext(),
											getString(R.string.myclub_send_req_add_group),
											Toast.LENGTH_SHORT).show();
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	private void updateUI() {
		if (mInfo != null) {
			TextView tvHeaderTitle = (TextView) findViewById(R.id.tvHeaderTitle);
			EditText etBrief = (EditText) findViewById(R.id.etBrief);
			TextView tvCreator = (TextView) findViewById(R.id.tvCreator);
			EditText etInterest = (EditText) findViewById(R.id.etInterest);
			EditText etVehicle = (EditText) findViewById(R.id.etVehicle);
			EditText etCity = (EditText) findViewById(R.id.etCity);
			EditText etIndustry = (EditText) findViewById(R.id.etIndustry);

			tvHeaderTitle.setText(mInfo.getGroupBaseInfoParcel().getGroupName());
			etBrief.setText(mInfo.getBrief());
			tvCreator.setText(mInfo.getCreator_nick_name());

			/* 读取兴趣 */
			PullParseHandler pull = new PullParseHandler();
			// Each lookup file is parsed into a map from code to label, and the reader is released
			// with unInitRead before the same handler opens the next file.
			pull.initRead(this, TeltelioConfig.PATH_GOU + "/myclub"
					+ "/interest.xml", "UTF-8");
			Map<Integer, String> infos = pull.parse();
			pull.unInitRead();
			StringBuffer sb = new StringBuffer();

			// Codes below 1000 are short forms expanded into map keys: 5 becomes 5*1000+101000 =
			// 106000, while 102000 is used as is. Each label is followed by a comma, so the text
			// ends with one.
			for (int i : mInfo.getInterest()) {
				if (i < 1000) {
					i = i * 1000 + 101000;
				}
				sb.append(infos.get(i));
				sb.append(",");
			}
			etInterest.setText(sb.toString());
			infos.clear();
			/* 读取兴趣 */

			/* 读取车辆 */
			pull.initRead(this, TeltelioConfig.PATH_GOU + "/myclub"
					+ "/vochice.xml", "UTF-8");
			infos = pull.parse();
			pull.unInitRead();
			int vechiceCode = mInfo.getVehicle_code();
			// Same expansion with a factor of 100 and base 200100: code 7 becomes 700+200100 =
			// 200800.
			if (vechiceCode < 1000) {
				vechiceCode = vechiceCode * 100 + 200100;
			}
			etVehicle.setText(infos.get(vechiceCode));
			infos.clear();
			/* 读取车辆 */

			/* 读取城市 */
			if (mInfo.getRegion() <= 0)
				etCity.setText(getString(R.string.myclub_no_city));
			else {
				// Reached only for a positive region id; zero or below shows the no-city text
				// instead.
				String cityName = GetCityNameById(mInfo.getRegion());
				if (cityName != null) {
					etCity.setText(cityName);
				}
			}
			/* 读取城市 */

			/* 读取行业 */
			pull.initRead(this, TeltelioConfig.PATH_GOU + "/myclub"
					+ "/industry.xml", "UTF-8");
			infos = pull.parse();
			pull.unInitRead();
			int industryCode = mInfo.getIndustry();
			// Industry codes use factor 1000 and base 301000: code 3 becomes 304000.
			if (industryCode < 1000) {
				industryCode = industryCode * 1000 + 301000;
			}
			etIndustry.setText(infos.get(industryCode));
			infos.clear();
			/* 读取行业 */
		}
	}
}
