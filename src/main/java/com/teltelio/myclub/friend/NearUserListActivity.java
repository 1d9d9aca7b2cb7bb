/*
 * Shows a list of nearby users fetched through the bound MyClubClientService and lets the user
 * open any of them. init starts and binds the service, and onServiceConnected registers the
 * callback and asks for nearby users if the main TCP link is up. cbMsgSocketFindUserResult
 * replaces mList, works out distances, and counts located users in distanceCount, which decides
 * whether the map button shows. Tapping a row requests that user's info; the reply opens
 * NearUserInfoActivity for a result, and RESULT_OK removes the row. Each request arms a 40-second
 * timeout message that the reply, a cancelled progress dialog or onPause clears.
 */
package com.teltelio.myclub.friend;

import android.app.Activity;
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
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.provider.MyClubDBUserManager;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.myclub.tools.MyClubUtils;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NearUserListActivity
	extends ListActivity
	implements
		View.OnClickListener,
		CommandUtils,
		TeltelioDefs
{
	private static final String TAG = "NearUserListActivity";

	private static final boolean DBG = false;

	/**
	 * Request code for NearUserInfoActivity; only a RESULT_OK under this code removes the tapped
	 * row.
	 */
	private static final int REQ_CODE_ADD = 1;

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DLG_PROGRESS = 1;

	private static final int DLG_TIMEOUT = 2;

	private static final int MSG_UPDATE_UI = 1;

	/**
	 * Posted 40 s after each request; if still pending when it fires, the progress dialog closes
	 * and the timeout dialog opens.
	 */
	private static final int MSG_CONNECT_TIMEOUT = 2;

	/**
	 * Row tapped last; cbMsgSocketUserInfo merges it with the server's reply.
	 */
	private UserStatusInfoParcel userStatus = null;

	private ProgressDialog mProgressDialog = null;

	private MyAdapter mAdapter = null;

	/**
	 * Backing list read directly by MyAdapter; a find result replaces it with a new list, and
	 * onActivityResult removes from it.
	 */
	private List<UserStatusInfoParcel> mList = new ArrayList<UserStatusInfoParcel>();

	/**
	 * Index of the tapped row, used later to remove that row when NearUserInfoActivity returns
	 * RESULT_OK.
	 */
	private int userPosition = 0;

	/**
	 * Number of rows whose coordinates are not both zero; above zero shows ivExploreMap, zero or
	 * below hides it.
	 */
	private int distanceCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);
		TeltelioHwnd.addActivityClub(this);
		init();
		// Reuses an adapter retained across a configuration change if there is one; otherwise a
		// fresh adapter over mList is made.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter != null) {
			setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);
		}
	}

	/**
	 * 初始化
	 */
	private void init() {
		// Header and footer are inflated separately and added to the main RelativeLayout; the list
		// container is then placed between them with ABOVE/BELOW rules that refer to their ids.
		LayoutInflater factory = LayoutInflater.from(this);
		RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.main);
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory
				.inflate(R.layout.control_down_detail_myfriend, null);
		LinearLayout layoutHeader = (LinearLayout) viewHeader
				.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl
				.findViewById(R.id.control_down_detail_myfriend);
		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivExploreMap).setOnClickListener(this);
		// The map button stays hidden until a result with at least one located user arrives.
		viewControl.findViewById(R.id.ivExploreMap).setVisibility(View.GONE);
		// 头部
		RelativeLayout.LayoutParams header = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		header.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// 尾部
		RelativeLayout.LayoutParams control = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		control.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// 中间
		RelativeLayout.LayoutParams listview = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		listview.addRule(RelativeLayout.ABOVE,
				R.id.control_down_detail_myfriend);
		listview.addRule(RelativeLayout.BELOW, R.id.header_title);
		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);
		// ViewGroup.addView throws IllegalStateException if the child already has a parent; it is
		// caught so the screen still builds with the error only printed.
		try {
			layoutMain.addView(layoutHeader, header);
			layoutMain.addView(layoutControl, control);
			rlListView.setLayoutParams(listview);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		TextView tvHeaderTitle = (TextView) findViewById(R.id.tvHeaderTitle);
		tvHeaderTitle.setText(R.string.near_user);
		// 启动服务
        Intent i = new Intent(this,MyClubClientService.class);
        // Starting the service as well as binding it keeps it running after this screen unbinds in
        // onDestroy.
        startService(i);
        
		// 绑定服务
		i = new Intent(this, MyClubClientService.class);
		// The binder arrives later in onServiceConnected, which starts the first search.
		bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		try {
			// onPause unregisters the callback, so it is put back here; on the first resume
			// mService is still null and onServiceConnected registers it instead.
			if (mService != null && mServiceCallback != null) {
				mService.registerCallback(mServiceCallback);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		getListView().invalidateViews();
		super.onResume();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Both the index and the row are kept so the info reply and the later activity result can
		// refer back to this row.
		userPosition = position;
		userStatus = mList.get(position);
		if (userStatus != null) {
			String userID = userStatus.getUserId();
			// Rows without a user id do nothing when tapped.
			if (!TextUtils.isEmpty(userID)) {
				try {
					showDialog(DLG_PROGRESS);
					mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
					// Clearing any earlier timeout first leaves only one pending; 40 * 1000 ms is
					// 40 s.
					mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 40 * 1000);
					mService.requestUserInfo(userID);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_CODE_ADD && resultCode == Activity.RESULT_OK) {
			// The bounds check covers a list that a newer find result has made shorter than the
			// stored index.
			if (userPosition >= 0 && userPosition < mList.size()) {
				UserStatusInfoParcel mUserStatus = mList.get(userPosition);
				mList.remove(userPosition);
				mAdapter.notifyDataSetChanged();
				// A row counts as located when either coordinate is nonzero, the same test the
				// find result uses; e.g. a removed row at (0, 4.0) lowers distanceCount from 2 to
				// 1 and the map button stays.
				if (mUserStatus.getLatitude() != 0
						|| mUserStatus.getLongitude() != 0) {
					distanceCount--;
				}
			}
			if (distanceCount <= 0) {
				findViewById(R.id.ivExploreMap).setVisibility(View.GONE);
			} else {
				findViewById(R.id.ivExploreMap).setVisibility(View.VISIBLE);
			}
			// MSG_UPDATE_UI redraws the rows and shows the empty prompt if the removal left no
			// rows.
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_UPDATE_UI;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;
		switch (id) {
		case DLG_PROGRESS:
			// The ProgressDialog is kept in a field so the timeout handler and callbacks can
			// dismiss it.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog
					.setMessage(getString(R.string.frineds_requesting_data));
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Backing out of the progress dialog drops the pending timeout, so no timeout
					// dialog appears afterwards.
					mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
				}
			});
			dialog = mProgressDialog;
			break;
		case DLG_TIMEOUT:
			dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.myclub_request_prompt))
			.setMessage(getString(R.string.myclub_connect_timeout))
			.setPositiveButton(R.string.go_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}
			)
			.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivExploreMap:
			ArrayList<UserStatusInfoParcel> userList = new ArrayList<UserStatusInfoParcel>();
			// The map gets only users that are online and have both coordinates nonzero.
			for (UserStatusInfoParcel item : mList) {
				if (item.getOnline()
						&& item.getLongitude() != 0
						&& item.getLatitude() != 0) {
					userList.add(item);
				}
			}
			intent = new Intent(this, UserLocationMapActivity.class);
			// The list travels under the extra key "Parcelable".
			intent.putParcelableArrayListExtra("Parcelable", userList);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	protected void onPause() {
		// Dropping the timeout here stops it firing while the screen is not in front.
		mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
		try {
			if (mService != null && mServiceCallback != null) {
				mService.unregisterCallback(mServiceCallback);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mProgressDialog = null;
		// Pairs with the bindService call in init.
		unbindService(mServiceConnection);
		setListAdapter(null);
		mAdapter = null;
		super.onDestroy();
	}

	/**
	 * Reads the outer mList on every call, so after mList is replaced notifyDataSetChanged is
	 * enough to show the new rows.
	 */
	private class MyAdapter extends BaseAdapter {
		private Context context = null;
		private LayoutInflater inflater = null;

		public MyAdapter(Context mContext) {
			context = mContext;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Row views are inflated once and their child views cached in a ViewHolder tag for
			// reuse.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_friend_icon,
						null, true);
				vh = new ViewHolder();
				vh.tvNickName = (TextView) convertView.findViewById(R.id.tvNickName);
				vh.ivOnline = (ImageView) convertView.findViewById(R.id.ivOnline);
				vh.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			UserStatusInfoParcel mUserStatus = null;
			if (mList != null) {
				synchronized (mList) {
					// If position is past the end of the list, the recycled view is returned
					// unchanged.
					if (mList.size() > position) {
						mUserStatus = mList.get(position);
					}
				}
			}
			if (mUserStatus != null) {
				vh.tvNickName.setText(mUserStatus.getNickname()); // 显示用户名
				boolean bOnline = mUserStatus.getOnline();
				if (bOnline) { // 显示好友的在线/离线标志
					vh.ivOnline.setBackgroundResource(R.drawable.my_friend);
					// Distance shows only for online users whose coordinates are not both zero;
					// offline users never show it.
					if (mUserStatus.getLatitude() == 0 && mUserStatus.getLongitude() == 0) {
						vh.tvDistance.setVisibility(View.GONE);
					} else {
						int distance = mUserStatus.getDistance();
						vh.tvDistance.setVisibility(View.VISIBLE);
						// The distance set in cbMsgSocketFindUserResult, formatted by
						// TeltelioTools.
						vh.tvDistance.setText(TeltelioTools.getDistance(context , distance));
					}
				} else {
					vh.ivOnline.setBackgroundResource(R.drawable.my_friend_offline);
					vh.tvDistance.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		public final class ViewHolder {
			public TextView tvNickName;
			public ImageView ivOnline;
			public TextView tvDistance;
		}
	}

	/**
	 * Handler created with the activity, so timeout and redraw messages run on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_UI:
				getListView().invalidateViews();
				if (mList == null || mList.size() <= 0) {
					TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
					tvPrompt.setText(getString(R.string.myclub_near_no_friend));
					tvPrompt.setVisibility(View.VISIBLE);
					findViewById(R.id.ivExploreMap).setVisibility(View.GONE);
				}
				break;
			case MSG_CONNECT_TIMEOUT:
				// The progress dialog is closed before the timeout dialog so they do not stack.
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

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = (IMyClubClientService) service;
			try {
				mService.registerCallback(mServiceCallback);
				// Without a connected main TCP link no progress dialog, timeout or search is
				// started.
				if (mService != null && mService.isMainTcpConnected()) {
					showDialog(DLG_PROGRESS);
					mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
					mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 40 * 1000);
					mService.findNearbyUsers();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	private IMyClubClientService mService = null;
	/**
	 * Service callbacks; only the find-result and user-info events are handled here.
	 */
	private IMyClubClientServiceCallBack mServiceCallback = new IMyClubClientServiceCallBack.Stub() {
		public void cbMsgSocketUpdate(int what) throws RemoteException {
			return;
		}

		public void cbMsgSocketFindUserResult(UserStatusInfoParcel[] list) throws RemoteException {
			// A reply clears the pending timeout first so the timeout dialog does not follow it.
			mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			if (list != null) {
				// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList to let
				// onActivityResult remove rows; a null array leaves mList and distanceCount as
				// they were.
				mList = new ArrayList<UserStatusInfoParcel>(Arrays.asList(list));
				distanceCount = 0;
				for (int i = 0; i < list.length; i++) {
					UserStatusInfoParcel mUserStatus = mList.get(i);
					if (mUserStatus.getLatitude() == 0 && mUserStatus.getLongitude() == 0) {
						// no location, no distance
					} else {
						double distance = MyClubDBUserManager.calcDistance(
							mUserStatus.getLongitude(),
							mUserStatus.getLatitude());
						// e.g. rows A(0,0), B(12.5,3.1), C(0,4.0): A gets no distance, B and C get
						// calcDistance truncated to int, so distanceCount becomes 2 and the map
						// button shows.
						mUserStatus.setDistance((int) distance);
						distanceCount++;
					}
				}
				mAdapter.notifyDataSetChanged();
			}
			// display or hide show map icon
			if (distanceCount <= 0) {
				findViewById(R.id.ivExploreMap).setVisibility(View.GONE);
			} else {
				findViewById(R.id.ivExploreMap).setVisibility(View.VISIBLE);
			}

			// An empty result shows the prompt, hides the map button and makes the list invisible.
			if (mList == null || mList.size() <= 0) {
				TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
				tvPrompt.setText(getString(R.string.myclub_near_no_friend));
				tvPrompt.setVisibility(View.VISIBLE);
				findViewById(R.id.ivExploreMap).setVisibility(View.GONE);
				getListView().setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.tvPrompt).setVisibility(View.GONE);
				getListView().setVisibility(View.VISIBLE);
			}
			getListView().invalidateViews();
		}

		public void cbMsgSocketUserInfo(UserParcel obj) throws RemoteException {
			mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			// The tapped row's status and the returned user are combined into one parcel for the
			// info screen.
			UserParcel parcel = MyClubUtils.userStatusToPerson(userStatus, obj);
			Intent intent = new Intent(NearUserListActivity.this, NearUserInfoActivity.class);
			intent.putExtra("Parcelable", parcel);
			// Started for a result so onActivityResult can remove the row on RESULT_OK.
			startActivityForResult(intent, REQ_CODE_ADD);
		}

        // This screen does nothing with the remaining service events.
        public void cbMsgSocketFriendPOIInfo(FriendPoiParcel obj) throws RemoteException {
        }

		public void cbMsgSocketGroupInfo(GroupInfoParcel obj) throws RemoteException {
		}

		public void cbMsgSocketAddFriend(AddFriendParcel obj) throws RemoteException {
		}

		public void cbMsgSocketCreateGroupSucc(int nGroupId) throws RemoteException {
		}

		public void cbMsgSocketDeleteFriend(String delFriendId) throws RemoteException {
		}

		public void cbMsgSocketDestInfo(DestinationInfoParcel obj) throws RemoteException {
		}

		public void cbMsgFindGroupResult(GroupInfoParcel[] list) throws RemoteException {
		}
	};
}
