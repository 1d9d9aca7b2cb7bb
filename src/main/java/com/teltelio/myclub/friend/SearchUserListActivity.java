/*
 * Shows the results of a user search run through the bound MyClubClientService. onCreate builds
 * the screen and binds the service; once it connects, the activity registers its callback and
 * sends the query from the launching intent, guarded by a 40-second timeout message. The callback
 * stub fills mList, works out distances and switches the map button and the empty prompt. Clicking
 * a row asks for that user's details, whose callback opens SearchUserInfoActivity for a result,
 * and an OK result removes that row. mList, userPosition and distanceCount are shared by the
 * callbacks, the adapter and onActivityResult.
 */
package com.teltelio.myclub.friend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.myclub.IMyClubClientService;
import com.teltelio.myclub.IMyClubClientServiceCallBack;
import com.teltelio.myclub.MyClubClientService;
import com.teltelio.myclub.UserLocationMapActivity;
import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.DestinationInfoParcel;
import com.teltelio.myclub.parcel.FriendPoiParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.parcel.QueryCondParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.provider.MyClubDBUserManager;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.myclub.tools.MyClubUtils;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchUserListActivity extends ListActivity implements
		View.OnClickListener, CommandUtils, TeltelioDefs {
	private static final String TAG = "SearchUserListActivity";
	private static final boolean DBG = false;

	/**
	 * Stays null until the first search result arrives; getCount treats null as an empty list.
	 */
	private List<UserStatusInfoParcel> mList = null;
	private MyAdapter mAdapter = null;

	private ProgressDialog mProgressDialog = null;
	private static final int DLG_PROGRESS = 1;
	private static final int DLG_TIMEOUT = 2;

	private static final int REQ_CODE_ADD = 1;

	/**
	 * The row last clicked; cbMsgSocketUserInfo merges it with the details the service returns.
	 */
	private UserStatusInfoParcel mUserStatusInfoParcel = null;

	private IMyClubClientService mService = null;

	private QueryCondParcel mQuery = null;

	/**
	 * Index of the row last clicked, which onActivityResult removes after an OK result.
	 */
	private int userPosition = 0;
	/**
	 * Counts listed users with a nonzero latitude or longitude and decides whether the map button
	 * shows; e.g. 3 results with 2 located give 2, and removing one located user leaves 1, so the
	 * button stays visible.
	 */
	private int distanceCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);
		TeltelioHwnd.addActivityClub(this);

		init();

		// Reuses an adapter handed back from a previous instance if there is one, otherwise
		// creates a new one over mList.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter != null) {
			setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);
		}
	}

	/**
	 * Inserts the inflated header and bottom bar into the main layout, places the list between
	 * them, reads the query and starts the service.
	 */
	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);

		// 父容器
		RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.main);

		// 头部
		View viewHeader = factory.inflate(R.layout.header_title, null);

		// 底部
		View viewControl = factory.inflate(R.layout.control_down_detail_myfriend,
				null);

		LinearLayout layoutHeader = (LinearLayout) viewHeader
				.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl
				.findViewById(R.id.control_down_detail_myfriend);

		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivExploreMap).setOnClickListener(this);

		RelativeLayout.LayoutParams header = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		header.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		RelativeLayout.LayoutParams control = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		control.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout.LayoutParams listview = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The list is laid out relative to the header and bottom-bar ids, so it sits between the
		// two bars added below.
		listview.addRule(RelativeLayout.ABOVE,  R.id.control_down_detail_myfriend);
		listview.addRule(RelativeLayout.BELOW,  R.id.header_title);

		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);

		// addView throws IllegalStateException when a child already has a parent; it is caught so
		// the screen still opens.
		try {
			layoutMain.addView(layoutHeader, header);
			layoutMain.addView(layoutControl, control);
			rlListView.setLayoutParams(listview);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		TextView textView = (TextView) findViewById(R.id.tvHeaderTitle);
		textView.setText(R.string.search_user);

		final Intent intent = this.getIntent();
		if (intent != null) {
			// mQuery may stay null when the extra is absent, and it is passed unchanged to
			// findCondByUsers.
			mQuery = intent.getParcelableExtra("Parcelable");
		}

		// Create an explicit intent for an Service in your app
		Intent serverIntent = new Intent(this, MyClubClientService.class);
		// The service is started before binding, so it keeps running after unbindService in
		// onDestroy.
		startService(serverIntent);
		bindService(serverIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder is cast directly, so the object the service returns must itself implement
			// IMyClubClientService.
			mService = (IMyClubClientService) service;

			try {
				mService.registerCallback(mServiceCallback);

				// The query is sent only while the main TCP connection is up; otherwise no
				// request, progress or timeout is shown.
				if (mService != null && mService.isMainTcpConnected()) {
					showDialog(DLG_PROGRESS);

					// Clearing any pending timeout before arming a new one leaves at most one in
					// the queue.
					mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
					mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 40000); // 设置超时，40秒
					// 搜索在线用户
					mService.findCondByUsers(mQuery);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
		};
	};

	/**
	 * Registers the callback again after onPause removed it; on the first resume mService is
	 * normally still null, so onServiceConnected does the registration.
	 */
	@Override
	protected void onResume() {
		try {
			if (mService != null && mServiceCallback != null)
				mService.registerCallback(mServiceCallback);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		getListView().invalidateViews();
		super.onResume();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Guards against clicks before results exist or past the end of the list.
		if (mList != null && position < mList.size()) {
			userPosition = position;
			mUserStatusInfoParcel = mList.get(position);
			if (mUserStatusInfoParcel != null) {
				String userID = mUserStatusInfoParcel.getUserId();
				if (!TextUtils.isEmpty(userID)) {
					// Rows with an empty user id are ignored; otherwise the progress dialog shows
					// and the timeout is armed until cbMsgSocketUserInfo answers.
					try {
						showDialog(DLG_PROGRESS);

						mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT,40000); // 设置超时，40秒
						// 请求用户详细信息
						mService.requestUserInfo(userID);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * showDialog creates each dialog id once and reuses it afterwards, so mProgressDialog is the
	 * same instance on later requests.
	 */
	protected Dialog onCreateDialog(int dialog) {
		Dialog rst = null;
		switch (dialog) {
		case DLG_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog
					.setMessage(getString(R.string.frineds_requesting_data));
			// Cancelling the progress dialog drops the pending timeout, so the timeout alert does
			// not follow a cancelled request.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
				}
			});
			rst = mProgressDialog;
			break;
		// The timeout alert's button only closes it.
		case DLG_TIMEOUT:
			rst = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.myclub_request_prompt))
					.setMessage(getString(R.string.myclub_connect_timeout))
					.setPositiveButton(R.string.go_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		}
		return rst;
	}

	/**
	 * Drops the pending timeout and unregisters the callback, so results arriving while paused are
	 * not handled here.
	 */
	protected void onPause() {
		mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
		try {
			if (mService != null && mServiceCallback != null)
				mService.unregisterCallback(mServiceCallback);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivExploreMap:// 探索地图
			// Passes to the map only online users whose latitude and longitude are both nonzero.
			ArrayList<UserStatusInfoParcel> userList = new ArrayList<UserStatusInfoParcel>();
			// Before any result has arrived, the map button does nothing.
			if (mList == null) break;
			for (UserStatusInfoParcel item : mList) {
				if(item.getOnline() && item.getLongitude() !=0 && item.getLatitude() !=0){
					userList.add(item);
				}
			}
			Intent intent = new Intent(this, UserLocationMapActivity.class);
			intent.putParcelableArrayListExtra("Parcelable", userList);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the timeout and unbinds before dropping the adapter.
	 */
	protected void onDestroy() {
		mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
		mProgressDialog = null;

		unbindService(mServiceConnection);
		setListAdapter(null);
		mAdapter = null;
		super.onDestroy();
	}

	private final static int MSG_UPDATE_UI = 1;
	private final static int MSG_CONNECT_TIMEOUT = 2;
	/**
	 * MSG_UPDATE_UI redraws the rows and, when the list is empty, shows the no-user prompt and
	 * hides the map button; MSG_CONNECT_TIMEOUT dismisses the progress dialog and shows the
	 * timeout alert.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_UPDATE_UI:
				getListView().invalidateViews();
				if (mList != null && mList.size() > 0) {

				} else {
					TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
					tvPrompt.setText(getString(R.string.myclub_near_no_user));
					tvPrompt.setVisibility(View.VISIBLE);
					
					// 没找到用户，隐藏地图按钮
					findViewById(R.id.ivExploreMap).setVisibility(View.GONE);
				}
				break;
			// 请求超时
			case MSG_CONNECT_TIMEOUT:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				showDialog(DLG_TIMEOUT);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Only the search-result and user-info callbacks act; the rest are empty.
	 */
	private IMyClubClientServiceCallBack mServiceCallback = new IMyClubClientServiceCallBack.Stub() {

		@Override
		public void cbMsgSocketUpdate(int operation) throws RemoteException {
		}

		@Override
		public void cbMsgSocketFindUserResult(UserStatusInfoParcel[] mUserStatusInfo)
				throws RemoteException {
			// The answer arrived, so the pending timeout is cancelled first.
			mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			// A null array keeps the previous mList and distanceCount and skips the distance loop.
			if (mUserStatusInfo != null) {
				mList = new ArrayList<UserStatusInfoParcel>(Arrays.asList(mUserStatusInfo));
				distanceCount = 0;
			}
			// 计算距离
			for (int i = 0; mUserStatusInfo != null && i < mUserStatusInfo.length; i++) {
				UserStatusInfoParcel mUserStatus = mList.get(i);
				// A user counts as located when either coordinate is nonzero; calcDistance takes
				// longitude then latitude, and the result is truncated to int.
				if (mUserStatus.getLatitude() != 0 || mUserStatus.getLongitude() != 0){
					double distance = MyClubDBUserManager.calcDistance(mUserStatus.getLongitude(), mUserStatus.getLatitude());
					mUserStatus.setDistance((int)distance);
					distanceCount ++;
				}
			}
			
			// 如果没有经纬度，则隐藏地图按钮
			if(distanceCount<=0){
				findViewById(R.id.ivExploreMap).setVisibility(View.GONE);
			}else{
				findViewById(R.id.ivExploreMap).setVisibility(View.VISIBLE);
			}
			

			// The empty prompt shows for an empty result, or for a null result when no earlier
			// list exists.
			if (mList != null && mList.size() > 0) {
				findViewById(R.id.tvPrompt).setVisibility(View.GONE);
			} else {
				TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
				tvPrompt.setText(getString(R.string.myclub_near_no_user));
				tvPrompt.setVisibility(View.VISIBLE);
				
				// 没找到用户，隐藏地图按钮
				findViewById(R.id.ivExploreMap).setVisibility(View.GONE);
			}

			// Redraws the rows from the new mList.
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void cbMsgSocketUserInfo(UserParcel mUserInfo)
				throws RemoteException {
			// Answer to the requestUserInfo sent from onListItemClick.
			mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
			
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			
			// Combines the clicked row's status with the returned details into one UserParcel for
			// the info screen.
			UserParcel updateUserParcel=MyClubUtils.userStatusToPerson(mUserStatusInfoParcel, mUserInfo);
			
			Intent intent = new Intent(SearchUserListActivity.this, SearchUserInfoActivity.class);
			intent.putExtra("Parcelable", updateUserParcel);
			// Started for a result so that onActivityResult can remove this row when RESULT_OK
			// comes back.
			startActivityForResult(intent, REQ_CODE_ADD);
		}

		@Override
		public void cbMsgSocketDestInfo(DestinationInfoParcel srcDest)
				throws RemoteException {

		}

		@Override
		public void cbMsgSocketCreateGroupSucc(int n) throws RemoteException {

		}

		@Override
		public void cbMsgSocketAddFriend(AddFriendParcel srcAdd)
				throws RemoteException {

		}

		@Override
		public void cbMsgSocketDeleteFriend(String srcDeleteId)
				throws RemoteException {

		}

		@Override
		public void cbMsgSocketFriendPOIInfo(FriendPoiParcel mFriendPoiInfo)
				throws RemoteException {

		}

		@Override
		public void cbMsgSocketGroupInfo(GroupInfoParcel group) throws RemoteException {

		}

		@Override
		public void cbMsgFindGroupResult(GroupInfoParcel[] result) throws RemoteException {
			
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CODE_ADD:
			if (resultCode == RESULT_OK) {
				// 移除已添加的好友
				if (userPosition >= 0 && userPosition < mList.size()) {
					UserStatusInfoParcel mUserStatus = mList.get(userPosition);
					mList.remove(userPosition);
					mAdapter.notifyDataSetChanged();
					
					// Uses the same either-coordinate rule as the search callback, so
					// distanceCount stays in step with the list.
					if(mUserStatus.getLatitude()!=0 || mUserStatus.getLongitude()!=0){
						distanceCount--;
					}
				}
				
				// 如果没有经纬度，则隐藏地图按钮
				if(distanceCount<=0){
					findViewById(R.id.ivExploreMap).setVisibility(View.GONE);
				}else{
					findViewById(R.id.ivExploreMap).setVisibility(View.VISIBLE);
				}

				// 更新列表
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_UPDATE_UI;
				mHandler.sendMessage(msg);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the enclosing activity's mList directly, so notifyDataSetChanged must follow every
	 * change to it.
	 */
	private class MyAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater = null;

		public MyAdapter(Context mContext) {
			context = mContext;
			inflater = (LayoutInflater) context
					.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		/**
		 * Returns the position, not the parcel, so callers cannot get the user through getItem.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Recycled rows keep their ViewHolder in the tag, so each lookup by id runs once per
			// row view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_friend_icon,
						null, true);

				vh = new ViewHolder();
				vh.tvNickName = (TextView) convertView
						.findViewById(R.id.tvNickName);
				vh.ivOnline = (ImageView) convertView
						.findViewById(R.id.ivOnline);
				vh.tvDistance = (TextView) convertView
						.findViewById(R.id.tvDistance);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			UserStatusInfoParcel mUserStatus = mList.get(position);
			if (mUserStatus != null) {
				vh.tvNickName.setText(mUserStatus.getNickname());
				
				boolean bOnline = mUserStatus.getOnline();
				// Online users show the online icon and a formatted distance unless both
				// coordinates are zero; offline users always hide the distance.
				if (bOnline) {
					vh.ivOnline.setBackgroundResource(R.drawable.my_friend);
					if (mUserStatus.getLatitude() == 0
							&& mUserStatus.getLongitude() == 0) {
						vh.tvDistance.setVisibility(View.GONE);
					} else {
						int distance = mUserStatus.getDistance();
						vh.tvDistance.setVisibility(View.VISIBLE);
						vh.tvDistance.setText(TeltelioTools
								.getDistance(context, distance));
					}
				} else {
					vh.ivOnline
							.setBackgroundResource(R.drawable.my_friend_offline);
					vh.tvDistance.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		public final class ViewHolder {
			public TextView tvNickName;
			public TextView tvDistance;
			public ImageView ivOnline;
		}
	}

}
