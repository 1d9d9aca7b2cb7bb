/*
 * Runs a group search through the bound club service and lists the groups it finds. onCreate
 * starts and binds the service, builds the header and bottom bar around the list, and attaches the
 * adapter. Once connected, the activity registers its callback, reads the user's id and sends the
 * query condition from the launching intent. It then shows a progress dialog and arms a 40 second
 * timeout. The result callback stores the array in mList, which the adapter and the row-click
 * handler share, then refreshes the list or shows an empty prompt and cancels the timeout. If no
 * result arrives in time, the handler shows a failure alert.
 */
package com.teltelio.myclub.group;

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
import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.DestinationInfoParcel;
import com.teltelio.myclub.parcel.FriendPoiParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.parcel.QueryCondParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.settings.configs.TeltelioHwnd;

public class GroupSearchResultListActivity extends ListActivity implements
		View.OnClickListener, TeltelioDefs, CommandUtils {

	/**
	 * Posted when a search is sent; removed when the result arrives or the activity is destroyed.
	 */
	private static final int MSG_GROUP_TIMEOUT = 1;

	/**
	 * Ids for showDialog; onCreateDialog builds the dialog for each id.
	 */
	private static final int DLG_GROUP_PROGRESS = 1;
	private static final int DLG_GROUP_TIMEOUT = 2;

	/**
	 * Latest search result, written by the service callback and read by the adapter and
	 * onListItemClick; null until a result arrives.
	 */
	private GroupInfoParcel[] mList = null;
	private MyAdapter mAdapter = null;
	private IMyClubClientService mService = null;
	/**
	 * Filled from the service on connect and compared with each group's admin id to choose the row
	 * icon.
	 */
	private String mSelfUserId = "";
	/**
	 * Kept so the result callback can dismiss the progress dialog; stays null until that dialog is
	 * first built.
	 */
	private ProgressDialog mProgressDialog = null;

	@Override
	protected Dialog onCreateDialog(int id) {
		// An unknown id falls through the switch and returns null.
		Dialog dialog = null;
		switch (id) {
		case DLG_GROUP_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.myclub_finding_group));
			dialog = (ProgressDialog) mProgressDialog;
			break;
		case DLG_GROUP_TIMEOUT:
			dialog = new AlertDialog.Builder(GroupSearchResultListActivity.this)
					.setTitle(getString(R.string.myclub_find_group))
					.setMessage(getString(R.string.myclub_find_group_failed))
					.setPositiveButton(R.string.go_ok,
							new DialogInterface.OnClickListener() {
								// The OK button does nothing beyond closing the alert.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);
		TeltelioHwnd.addActivityClub(this);
		Intent i = new Intent(this, MyClubClientService.class);
		// bindService with flags 0 does not create the service, so it is started first to make
		// sure the connection can be made.
		startService(i);
		bindService(i, mServiceConnect, 0);
		init();
		// Uses an adapter handed back from a previous instance if there is one, otherwise makes a
		// new one.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter != null) {
			this.setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(this);
			this.setListAdapter(mAdapter);
		}
		TeltelioTools.setListDivider(this, getListView());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending timeout so the alert is not shown after the activity is gone.
		mHandler.removeMessages(MSG_GROUP_TIMEOUT);
		try {
			// The callback is unregistered before unbinding so the service stops calling into this
			// activity.
			if (mService != null && mServiceCallback != null)
				mService.unregisterCallback(mServiceCallback);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		unbindService(mServiceConnect);
	}

	/**
	 * Only the finish button in the bottom bar is given this listener.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Inflates the title header and the bottom control bar, hides the edit, up and down controls,
	 * pins the header to the top and the bar to the bottom, and stretches the list between them.
	 */
	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);
		RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.main);

		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(R.layout.control_down_close_updown,
				null);

		LinearLayout layoutHeader = (LinearLayout) viewHeader
				.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl
				.findViewById(R.id.control_down_close_updown);

		View ivDown = viewControl.findViewById(R.id.ivFinish);
		ivDown.setOnClickListener(this);

		View llEdit = viewControl.findViewById(R.id.llEdit);
		llEdit.setVisibility(View.INVISIBLE);

		ivDown = viewControl.findViewById(R.id.ivUp);
		ivDown.setVisibility(ImageView.GONE);

		ivDown = viewControl.findViewById(R.id.ivDown);
		ivDown.setVisibility(ImageView.GONE);

		RelativeLayout.LayoutParams layoutHeaderParams = new android.widget.RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutHeaderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout.LayoutParams layoutControlParams = new android.widget.RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutControlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		RelativeLayout.LayoutParams layoutListViewParams = new android.widget.RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// The list is placed by the ids of the two bars' root layouts, so those ids must match the
		// inflated layouts.
		layoutListViewParams.addRule(RelativeLayout.ABOVE,
				R.id.control_down_close_updown);
		layoutListViewParams.addRule(RelativeLayout.BELOW, R.id.header_title);
		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);

		// An IllegalStateException from adding the views is caught and ignored, which skips the
		// remaining steps in this block.
		try {
			layoutMain.addView(layoutHeader, layoutHeaderParams);
			layoutMain.addView(layoutControl, layoutControlParams);
			rlListView.setLayoutParams(layoutListViewParams);
		} catch (IllegalStateException e) {
		}

		TextView tvHeaderTitle = (TextView) findViewById(R.id.tvHeaderTitle);
		tvHeaderTitle.setText(R.string.myclub_group_result);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Guards against a tap before any result arrives or a position past the current array.
		if (null == mList || position >= mList.length) {
			return;
		}
		GroupInfoParcel info = mList[position];
		Intent intent = new Intent(this, GroupDetailsActivity.class);
		// The chosen group's parcel is passed under the key "detail".
		intent.putExtra("detail", info);
		startActivity(intent);
	}

	/**
	 * Reads the outer mList directly rather than holding its own copy, so a new result only needs
	 * notifyDataSetChanged.
	 */
	public class MyAdapter extends BaseAdapter {

		private Context mcontext = null;
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mcontext = context;
			mInflater = LayoutInflater.from(mcontext);
		}

		public int getCount() {
			// Zero rows while no result has arrived.
			return mList != null ? mList.length : 0;
		}

		public Object getItem(int position) {
			// Returns no item; clicks look rows up in mList by position instead.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder vh;
			GroupInfoParcel item = mList[position];
			// Inflates and caches the child views only for a new row; recycled rows reuse the
			// holder stored in the tag.
			if (v == null) {
				vh = new ViewHolder();
				v = mInflater.inflate(R.layout.list_item_group, null);
				vh.ivIcon = (ImageView) v.findViewById(R.id.ivIcon);
				vh.tvName = (TextView) v.findViewById(R.id.tvGroupName);
				vh.tvNumber = (TextView) v.findViewById(R.id.tvNumber);
				v.setTag(vh);
			} else {
				vh = (ViewHolder) v.getTag();
			}
			String admin = item.getGroupBaseInfoParcel().getGroupAdminId();
			// The own-group icon is chosen when the admin id equals the user's id, e.g. self "u1"
			// and admin "u1"; any other admin, or a null one, gets the other-group icon.
			if (mSelfUserId.equals(admin))
				vh.ivIcon
						.setBackgroundResource(R.drawable.myclub_my_group_online);
			else
				vh.ivIcon
						.setBackgroundResource(R.drawable.myclub_other_group);
			vh.tvName.setText(item.getGroupBaseInfoParcel().getGroupName());
			vh.tvNumber.setText(String.valueOf(item.getGroupBaseInfoParcel()
					.getGroupMemberNum()));
			return v;
		}

		/**
		 * Caches the row's child views so recycled rows skip findViewById.
		 */
		class ViewHolder {
			ImageView ivIcon;
			TextView tvName;
			TextView tvNumber;
		}
	}

	private ServiceConnection mServiceConnect = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = IMyClubClientService.Stub.asInterface(service);
			try {
				GroupSearchResultListActivity activity = GroupSearchResultListActivity.this;
				Intent intent = activity.getIntent();
				// The callback is registered before findGroup is sent, so a quick result still
				// reaches this activity.
				mService.registerCallback(mServiceCallback);
				mSelfUserId = mService.getSelfUserId();
				QueryCondParcel cond = intent.getParcelableExtra("querycond");
				mService.findGroup(cond);
				showDialog(DLG_GROUP_PROGRESS);
				
				// Clears any earlier timeout before arming a new one for 40 * 1000 = 40000 ms,
				// i.e. 40 seconds.
				mHandler.removeMessages(MSG_GROUP_TIMEOUT);
				mHandler.sendEmptyMessageDelayed(MSG_GROUP_TIMEOUT, 40*1000);
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};

	/**
	 * Only the group-search result is handled; every other service callback is left empty.
	 */
	private IMyClubClientServiceCallBack mServiceCallback = new IMyClubClientServiceCallBack.Stub() {

		public void cbMsgFindGroupResult(GroupInfoParcel[] list)
				throws RemoteException {
			// A null or empty list both lead to the "no group" prompt. The adapter reads mList
			// directly, so the list is told of the change to refresh its count and rows.
			mList = list;
			if (null != mList && mList.length > 0) {
				mAdapter.notifyDataSetChanged();
				getListView().setVisibility(LinearLayout.VISIBLE);
			} else {
				TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
				tvPrompt.setText(getString(R.string.myclub_find_group_emply));
				tvPrompt.setVisibility(TextView.VISIBLE);
				getListView().setVisibility(LinearLayout.INVISIBLE);
			}

			if (mProgressDialog != null)
				mProgressDialog.dismiss();
			
			// Cancels the timeout so the failure alert is not shown once a result, even an empty
			// one, has arrived.
			mHandler.removeMessages(MSG_GROUP_TIMEOUT);
		}

		public void cbMsgSocketAddFriend(AddFriendParcel obj)
				throws RemoteException {
		}

		public void cbMsgSocketCreateGroupSucc(int nGroupId)
				throws RemoteException {
		}

		public void cbMsgSocketDestInfo(DestinationInfoParcel obj)
				throws RemoteException {
		}

		public void cbMsgSocketDeleteFriend(String delFriendId)
				throws RemoteException {
		}

		public void cbMsgSocketFindUserResult(UserStatusInfoParcel[] list)
				throws RemoteException {
		}

		public void cbMsgSocketFriendPOIInfo(FriendPoiParcel obj)
				throws RemoteException {
		}

		public void cbMsgSocketGroupInfo(GroupInfoParcel obj)
				throws RemoteException {
		}

		public void cbMsgSocketUpdate(int type) throws RemoteException {
		}

		public void cbMsgSocketUserInfo(UserParcel obj) throws RemoteException {
		}
	};

	/**
	 * Only the timeout message has an action: it shows the failure alert.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GROUP_TIMEOUT:
				showDialog(DLG_GROUP_TIMEOUT);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

}
