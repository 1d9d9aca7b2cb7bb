/*
 * Shows one friend's details and lets the user message, call, map or delete that friend. The
 * friend arrives as a UserParcel in the launching Intent, along with optional group extras. The
 * screen is redrawn from the local user table on every onResume. It also starts and binds
 * MyClubClientService, registers a callback and asks the server for fresh user info. Deletion is a
 * two-step round trip: the ClearRecordActivity confirmation returns to onActivityResult, which
 * sends the delete command. A friend delete closes the screen only when the service reports the
 * deletion back through cbMsgSocketDeleteFriend.
 */
package com.teltelio.myclub.friend;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.myclub.IMyClubClientService;
import com.teltelio.myclub.IMyClubClientServiceCallBack;
import com.teltelio.myclub.MyClubClientService;
import com.teltelio.myclub.UserLocationMapActivity;
import com.teltelio.myclub.message.MessagesDetail;
import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.DestinationInfoParcel;
import com.teltelio.myclub.parcel.FriendPoiParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.provider.MyClubDBUserManager;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.myclub.tools.MyClubUtils;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.ArrayList;

/**
 * 好友信息 Activity
 */
public class FriendInfoActivity extends Activity implements View.OnClickListener, TeltelioDefs, MyClubUtils.Defs,
		CommandUtils {
	private static final String TAG = "FriendInfoActivity";
	private static final boolean DBG = false;

	/** 请求码 */
	private static final int REQ_CODE_DEL = 1;
	/** 小组id */
	private int mGroupId = -1;
	/** 小组管理员id */
	private String mGroupAdminId = "";
	/** 是否是小组好友 */
	private boolean bHasGroup = false;
	/** 好友信息 */
	private UserParcel mUserParcel = null;
	/** 手机号码 */
	private String phoneNumber = "";
	/**
	 * 接口对象
	 */
	private IMyClubClientService mService = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myclub_friend_info_activity);
		TeltelioHwnd.addActivityClub(this);
		// init must run after setContentView because it looks up every clickable view by id.
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The parcel from the Intent is re-read from the database by user id. If no row is found,
		// the previous parcel is kept and displayed as it is.
		if (null != mUserParcel) {
			UserParcel person = MyClubDBUserManager.query(this, mUserParcel.getUser_id());
			if (null != person) {
				mUserParcel = person;
			}

			final boolean bOnline = (mUserParcel.getOnline() == 1);
			// For example, nick "Tom" with user name "tom01" shows "Tom ( tom01 )". An empty user
			// name shows only the nick.
			String nameStr = TextUtils.isEmpty(mUserParcel.getUser_name()) ? mUserParcel.getNick_name()
					: mUserParcel.getNick_name() + " ( " + mUserParcel.getUser_name() + " )";
			String cityName = mUserParcel.getCity();

			// The map needs the user online and a coordinate pair that is not (0, 0). For example,
			// online=1 with longitude 0 and latitude 0 hides the button. Nothing here sets it
			// visible again, so once hidden it stays hidden for this activity.
			final boolean bPosition = ((bOnline) && ((mUserParcel.getLongitude() != 0 || mUserParcel.getLatitude() != 0)));

			// 是否能够定位
			if (!bPosition) {
				findViewById(R.id.btnMap).setVisibility(View.GONE);
			}

			// 昵称
			if (!TextUtils.isEmpty(nameStr)) {
				((TextView) findViewById(R.id.tvNickName)).setText(nameStr);
			}

			// 城市
			if (!TextUtils.isEmpty(cityName)) {
				((TextView) findViewById(R.id.tvCity)).setText(cityName);
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();

			break;

		case R.id.ivDelete:
			final Intent intent = new Intent(this, ClearRecordActivity.class);
			// A group id of -1, which is also the default when the extra is absent, means the
			// friend was opened outside a group, so the plain friend-delete wording is used.
			if (mGroupId == -1) {
				// 删除好友提示语
				intent.putExtra("title_name", getString(R.string.confirm_delete_friend));

			} else {
				// 删除小组好友
				intent.putExtra("title_name", getString(R.string.myclub_delete_group_friend));
			}

			// 启动Activity ---》确认删除好友
			startActivityForResult(intent, REQ_CODE_DEL);
			// The confirmation result comes back to onActivityResult under REQ_CODE_DEL, where the
			// actual delete is sent.
			break;

		case R.id.ivMessage:
			final Intent intentMsg = new Intent(this, MessagesDetail.class);
			intentMsg.putExtra("id", mUserParcel.getUser_id());
			intentMsg.putExtra("name", mUserParcel.getNick_name());
			startActivity(intentMsg);

			break;

		case R.id.ivPersonalDetail:
			Intent intentDetail = new Intent(this, UserDetailInfoActivity.class);
			intentDetail.putExtra("Parcelable", mUserParcel);
			startActivity(intentDetail);

			break;

		case R.id.btnPhone:
			if (mUserParcel != null) {
				TeltelioTools.callPhone(this, mUserParcel.getPhone());
			}
			break;

		case R.id.btnMap:
			// 构建某个好友动态地图接口
			final ArrayList<UserStatusInfoParcel> userStatusInfoList = new ArrayList<UserStatusInfoParcel>();
			if (mUserParcel != null) {
				// The map screen gets a list of at most one entry; it is empty when no user was
				// passed in.
				userStatusInfoList.add(MyClubUtils.personToUserStatus(mUserParcel));
			}

			// 一个好友动态地图页面
			final Intent intent2 = new Intent(this, UserLocationMapActivity.class);
			// 传入参数
			intent2.putExtra("group_id", mGroupId);
			// The group id is forwarded unchanged, -1 when not opened from a group.
			intent2.putParcelableArrayListExtra("Parcelable", userStatusInfoList);
			// 启动Activity --》打开好友动态地图页面
			startActivity(intent2);
			break;

		default:
			break;
		}
	}

	/**
	 * 初始化
	 */
	private void init() {
		findViewById(R.id.btnMap).setOnClickListener(this);
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivMessage).setOnClickListener(this);
		findViewById(R.id.ivPersonalDetail).setOnClickListener(this);
		findViewById(R.id.ivDelete).setOnClickListener(this);
		findViewById(R.id.btnPhone).setOnClickListener(this);

		final Intent intent = getIntent();
		if (intent != null) {
			// mGroupAdminId may end up null if the extra is missing; later checks use
			// TextUtils.isEmpty, which accepts null.
			mGroupId = intent.getIntExtra("group_id", -1);
			// 小组群主管理员ID
			mGroupAdminId = intent.getStringExtra("group_admin_id");
			// 是否是小组好友
			bHasGroup = intent.getBooleanExtra("is_group", false);
			// 保存好友信息
			mUserParcel = (UserParcel) intent.getParcelableExtra("Parcelable");
		}

		// 开启服务
		final Intent serviceLocal = new Intent(this, MyClubClientService.class);
		// Starting the service as well as binding keeps it running after onDestroy unbinds.
		startService(serviceLocal);

		// 绑定服务
		bindService(serviceLocal, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * 服务连接
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			// Once connected, the callback is registered first so the answer to requestUserInfo
			// below can be delivered to it.
			mService = (IMyClubClientService) service;

			if (mService != null) {
				try {
					mService.registerCallback(mServiceCallback);

					if (mUserParcel != null) {
						// 重新请求好友信息
						if (mService.isMainTcpConnected()) {
							// Nothing is requested when the main TCP link is down; the screen then
							// keeps the database copy.
							mService.requestUserInfo(String.valueOf(mUserParcel.getUser_id()));
						}

						// With no admin id, the delete button is left as the layout defines it.
						if (!TextUtils.isEmpty(mGroupAdminId)) {
							// 判断删除按钮是否显示
							if (bHasGroup && mGroupAdminId.equals(mService.getSelfUserId())) {
								if (!mGroupAdminId.equals(String.valueOf(mUserParcel.getUser_id()))) {
									findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
								} else {
									findViewById(R.id.ivDelete).setVisibility(View.INVISIBLE);
								}
							} else {
								findViewById(R.id.ivDelete).setVisibility(View.INVISIBLE);
							}

						}
					}

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 服务回调接口
	 */
	private IMyClubClientServiceCallBack mServiceCallback = new IMyClubClientServiceCallBack.Stub() {

		/**
		 * 查询联系人信息
		 */
		public void cbMsgSocketUserInfo(UserParcel obj) throws RemoteException {
			// Only the answer for this screen's user replaces it; where the user is, and whether
			// online, stay as listed.
			if (mUserParcel != null && obj.getUser_id() == mUserParcel.getUser_id()) {
				obj.setOnline(mUserParcel.getOnline());
				obj.setLongitude(mUserParcel.getLongitude());
				obj.setLatitude(mUserParcel.getLatitude());
				obj.setDistance(mUserParcel.getDistance());
				// The views are not redrawn here; the new data appears on the next onResume.
				mUserParcel = obj;
			}
		}

		/**
		 * 更新状态回调
		 */
		public void cbMsgSocketUpdate(final int state) throws RemoteException {
		}

		public void cbMsgSocketDestInfo(DestinationInfoParcel obj) throws RemoteException {
		}

		public void cbMsgSocketCreateGroupSucc(int nGroupId) throws RemoteException {
		}

		public void cbMsgSocketGroupInfo(GroupInfoParcel obj) throws RemoteException {
		}

		public void cbMsgSocketFindUserResult(UserStatusInfoParcel[] arrUserStatusInfoParcels) throws RemoteException {
		}

		public void cbMsgFindGroupResult(GroupInfoParcel[] arrGroupInfoParcels) throws RemoteException {
		}

		/**
		 * 收到添加为好友结果
		 */
		public void cbMsgSocketAddFriend(AddFriendParcel obj) throws RemoteException {
		}

		/**
		 * 删除好友
		 */
		public void cbMsgSocketDeleteFriend(String userId) throws RemoteException {
			// 判断是否删除当前好友
			if (userId.equals(String.valueOf(mUserParcel.getUser_id()))) {
				// This is how a plain friend delete ends the screen, because onActivityResult does
				// not finish for that case.
				finish();
			}
		}

		/**
		 * 接收好友的PoiTag
		 */
		public void cbMsgSocketFriendPOIInfo(FriendPoiParcel obj) throws RemoteException {
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CODE_DEL:
			try {
				// Nothing is sent if the link is down or the confirmation was not RESULT_OK.
				if (mService.isMainTcpConnected()) {
					if (resultCode == RESULT_OK) {
						// 发送删除好友指令
						if (mUserParcel != null) {
							if (mGroupId == -1) {
								mService.deleteFriend(String.valueOf(mUserParcel.getUser_id()));
							} else {
								// A group delete closes the screen at once when the service call
								// returns true; on false the screen stays open with no message.
								if (mService.deleteGroupFriend(mGroupId, mUserParcel.getUser_id())) {
									Toast.makeText(this, getString(R.string.success_delete_group_friend),
											Toast.LENGTH_LONG).show();
									finish();
								}
							}
						}
					}
				}

			} catch (RemoteException e) {
				e.printStackTrace();
			}

			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// The callback is removed before unbinding, while the service reference is still
			// usable.
			if (mService != null && mServiceCallback != null) {
				mService.unregisterCallback(mServiceCallback);
			}

		} catch (RemoteException ex) {
			ex.printStackTrace();
		}

		// 解绑服务
		unbindService(mServiceConnection);

		mService = null;
	}

}
