/*
 * Shows the user's groups from the group-info content provider as a list, and logs into a group or
 * opens its member list when a row is tapped. Rows are loaded through an asynchronous query
 * handler owned by the adapter; the query reruns whenever the provider changes, the client service
 * connects, or the service reports a join or member-deletion event. Joining a group other than the
 * last-used one is a handshake: the tap sends login and attribute requests, shows a progress
 * dialog and arms a 40-second timeout, and a service callback then either opens the member list or
 * triggers the failure dialog. The adapter and its cursor are handed to the next instance across
 * configuration changes, and mAdapterRetained tells onDestroy not to close that cursor.
 */
package com.teltelio.myclub.group;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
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
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.provider.MyClubDBGroupInfoManager;
import com.teltelio.myclub.provider.MyClubStore;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.myclub.tools.MyClubUtils;
import com.teltelio.settings.configs.MyClubConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * Implements the constant interfaces so that message codes such as WM_LOGINGROUP_SUCC_VERIFY can
 * be used unqualified.
 */
public class MyGroupListActivity extends ListActivity implements
		View.OnClickListener, TeltelioDefs,CommandUtils,MyClubUtils.Defs{
	/**
	 * Dialog ids and the handler message code share small integers; they are used by different
	 * APIs, so equal values do not clash.
	 */
	private static final int DLG_GROUP_PROGRESS = 1;
	private static final int DLG_GROUP_TIMEOUT = 2;
	private static final int MSG_GROUP_TIMEOUT = 1;
	
	/**
	 * Request code for the member-list screen; onActivityResult uses it to decide whether the list
	 * must be reloaded.
	 */
	private static final int REQ_CODE_GROUP = 1;
	private MyAdapter mAdapter = null;
	
	private ListView mListView = null;
	/**
	 * Cursor currently shown by the adapter; MyAdapter.changeCursor sets it, and the item click
	 * listener reads rows from it.
	 */
	private Cursor mCursor = null;
	/**
	 * Set only in onRetainNonConfigurationInstance; while true, onDestroy leaves the adapter's
	 * cursor open for the next instance.
	 */
	private boolean mAdapterRetained = false;
	private IMyClubClientService mService = null;
	/**
	 * Group picked by the last row tap; it names the progress dialog and is passed as the "detail"
	 * extra to the member list.
	 */
	private GroupInfoParcel mSelGroup = null;
	private String mSelfUserId = "";
	/**
	 * Last-used group id read at creation, compared in onActivityResult to detect a group switch
	 * made in the member screen.
	 */
	private long mCurrentGroupId = -1;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Builds the progress dialog and keeps it in mProgressDialog so callbacks and the timeout
	 * handler can dismiss it. The message is the login text plus ": name" when the selected group
	 * has a non-empty name, e.g. a group named Hikers gives "<login text>: Hikers".
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DLG_GROUP_PROGRESS:
			String msg = getString(R.string.myclub_login_group);
			if(mSelGroup != null && mSelGroup.getGroupBaseInfoParcel() != null){
				String strGrouuName = mSelGroup.getGroupBaseInfoParcel().getGroupName();
				if(!TextUtils.isEmpty(strGrouuName)){
					msg += ": " + mSelGroup.getGroupBaseInfoParcel().getGroupName();
				}
			}
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(msg);
			dialog = mProgressDialog;
			break;

		// The OK button has no action; pressing it only closes the dialog.
		case DLG_GROUP_TIMEOUT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.myclub_login_group))
					.setMessage(getString(R.string.myclub_login_group_failed))
					.setPositiveButton(R.string.go_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							});
			dialog = builder.create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	/**
	 * The platform caches a dialog after its first onCreateDialog, so the message is rebuilt here
	 * on every show; otherwise a second login would still name the first group. It relies on
	 * mProgressDialog having been set in onCreateDialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DLG_GROUP_PROGRESS:
			String msg = getString(R.string.myclub_login_group);
			if(mSelGroup != null && mSelGroup.getGroupBaseInfoParcel() != null){
				String strGrouuName = mSelGroup.getGroupBaseInfoParcel().getGroupName();
				if(!TextUtils.isEmpty(strGrouuName)){
					msg += ": " + mSelGroup.getGroupBaseInfoParcel().getGroupName();
				}
			}
			mProgressDialog.setMessage(msg);
			break;

		default:
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_view_activity);

		//将该Activity保存到管理类
		TeltelioHwnd.addActivityClub(this);
		
		// Observe the whole group table, descendants included, so that any change reloads the list
		// through ChangeObserver.
		getContentResolver().registerContentObserver(MyClubStore.GroupinfoColumns.CONTENT_URI, true, mObserver);

		Intent service = new Intent(MyGroupListActivity.this,MyClubClientService.class); 
		// The service is started as well as bound, so it keeps running after this activity
		// unbinds; flag 0 binds without auto-creating.
		startService(service);
		bindService(service, mServiceConnect, 0);
		
		// The preference config may not be initialised if this is the first screen in the process,
		// so it is set up before getLastGroupId is read.
		if (MyClubConfig.get() == null) {
			MyClubConfig.initPrefer(getApplicationContext());
		}
		mCurrentGroupId = MyClubConfig.get().getLastGroupId();
		
		// init must run before getListView so the header and control bar are already attached
		// around the list container.
		init();

		mListView = getListView();
		mListView.setOnCreateContextMenuListener(this);
		mListView.setTextFilterEnabled(true);

		// After a rotation the previous instance's adapter comes back here; it is re-pointed at
		// this activity and its cursor adopted. Only a fresh adapter triggers a new query.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter != null) {
			mAdapter.setActivity(this);
			mCursor = mAdapter.getCursor();
			setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(getApplication(), this,
					R.layout.list_item_group, null, new String[] {},
					new int[] {});
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
			getCursor(mAdapter.getQueryHandler(), null, true);
		}
		mListView.setOnItemClickListener(mItemListener);

		// 设置List分割线
		TeltelioTools.setListDivider(this, getListView());
	}

	/**
	 * Pending timeouts are removed first so the failure dialog cannot be shown for a destroyed
	 * activity, and the callback is unregistered before unbinding so the service stops calling
	 * into this instance.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeMessages(MSG_GROUP_TIMEOUT);
		try {
			if(mService != null && mServiceCallback != null){
				mService.unregisterCallback(mServiceCallback);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		unbindService(mServiceConnect);
		getContentResolver().unregisterContentObserver(mObserver);
		// Unless the adapter is retained for the next instance, both the adapter's cursor and
		// mCursor are closed. The adapter is detached from the list before being dropped.
		if (mAdapter != null && !mAdapterRetained) {
			Cursor c = mAdapter.getCursor();
			if (c != null) {
				c.close();
			}
		}
		// mCursor normally equals the adapter's cursor, which may already be closed just above; it
		// is closed again only when not retained.
		if (null != mCursor && !mAdapterRetained) {
			mCursor.close();
		}
		mCursor = null;
		setListAdapter(null);
		mAdapter = null;
	}

	/**
	 * After the member screen returns, the list is reloaded if the last-used group changed
	 * meanwhile; with no change it reloads only on RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case REQ_CODE_GROUP:
			if(mCurrentGroupId != MyClubConfig.get().getLastGroupId()){
				mCurrentGroupId = MyClubConfig.get().getLastGroupId();
				getCursor(mAdapter.getQueryHandler(), null, true);
			}else{
				if(resultCode == RESULT_OK){
					getCursor(mAdapter.getQueryHandler(), null, true);
				}
			}
			break;
		}
	}
	
	/**
	 * Marks the adapter as handed over, so onDestroy of this instance skips closing the cursor the
	 * next instance will use.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		mAdapterRetained = true;
		return mAdapter;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 点击触发返回(Finish)
		case R.id.ivFinish:
			finish();
			break;
		// Search and create screens open only when the main TCP link is up; otherwise the tap does
		// nothing.
		case R.id.ivFind:
			if(mService != null){
				try {
					if(mService.isMainTcpConnected()){
						Intent iSearch = new Intent(MyGroupListActivity.this,GroupSearchCategoryActivity.class);
						startActivity(iSearch);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.ivCreate:
			if(mService != null){
				try {
					if(mService.isMainTcpConnected()){
						Intent iCreate = new Intent(MyGroupListActivity.this,CreateUpdateGroupActivity.class);
						startActivity(iCreate);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Inflates the header title and the bottom find/create bar, attaches both to the main
	 * RelativeLayout and stretches the list container between them. The three buttons on the bar
	 * all route to onClick.
	 */
	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);
		RelativeLayout layoutMain = (RelativeLayout)findViewById(R.id.main);
		View viewHeader = factory.inflate(R.layout.header_title,null);
		View viewControl = factory.inflate(R.layout.control_down_find_create,null);
		LinearLayout layoutHeader = (LinearLayout)viewHeader.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout)viewControl.findViewById(R.id.control_down_find_create);
		
		View ivFinish = viewControl.findViewById(R.id.ivFinish);
		ivFinish.setOnClickListener(this);
		
		View ivFind = viewControl.findViewById(R.id.ivFind);
		ivFind.setOnClickListener(this);
		
		View ivCreate = viewControl.findViewById(R.id.ivCreate);
		ivCreate.setOnClickListener(this);
		
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		//将listview放在控制栏的上面，头部标题的下面
		params3.addRule(RelativeLayout.ABOVE,R.id.control_down_find_create);
		params3.addRule(RelativeLayout.BELOW,R.id.header_title);
		
		RelativeLayout rlListView =(RelativeLayout)findViewById(R.id.rlListView); 
		// addView throws IllegalStateException when a view already has a parent; that exception is
		// swallowed, and any steps after the failing call in this block are then skipped.
		try{
			layoutMain.addView(layoutHeader, params1);
			layoutMain.addView(layoutControl, params2);
			rlListView.setLayoutParams(params3);
		}catch(IllegalStateException e){
			
		}
		
		TextView tvHeaderTitle = (TextView)findViewById(R.id.tvHeaderTitle);
		tvHeaderTitle.setText(R.string.myclub_my_group);
	}

	/**
	 * Queries the group table with a "distinct" parameter, ordered by the type column. With async
	 * true, doQuery returns null and the rows arrive later through onQueryComplete, which calls
	 * initCursor. A null handler is rejected with IllegalArgumentException.
	 */
	private Cursor getCursor(MyAdapter.MyQueryHandler queryhandler, String filter,
			boolean async) {
		if (queryhandler == null) {
			throw new IllegalArgumentException();
		}

		String sortOrder = "type ASC";

		Uri uri = MyClubStore.GroupinfoColumns.CONTENT_URI
				.buildUpon().appendQueryParameter("distinct", "true").build();
		Cursor ret = queryhandler.doQuery(uri, null, null, null, sortOrder,
				async);
		if (null != ret && async) {
			initCursor(ret, false);
		}
		return ret;
	}

	/**
	 * Hands the cursor to the adapter, which also stores it in mCursor, so the branches below test
	 * the new cursor. A null cursor shows the list, a non-empty one shows the list, and an empty
	 * one hides the list behind the "no group" prompt. Without an adapter the cursor is closed,
	 * since nothing would own it.
	 */
	public void initCursor(Cursor cursor, boolean limited) {
		if (null != mAdapter) {
			mAdapter.changeCursor(cursor);
			if (mCursor == null) {
				findViewById(R.id.tvPrompt).setVisibility(View.INVISIBLE);
				mListView.setVisibility(View.VISIBLE);
				closeContextMenu();
			} else if (mCursor.getCount() > 0) {
				findViewById(R.id.tvPrompt).setVisibility(View.INVISIBLE);
				mListView.setVisibility(View.VISIBLE);
			} else {
				((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.myclub_no_group));
				findViewById(R.id.tvPrompt).setVisibility(View.VISIBLE);
				mListView.setVisibility(View.INVISIBLE);
			}
		} else if (null != cursor) {
			cursor.close();
		}
	}

	/**
	 * Reruns the full query on every provider change, so the list tracks online status and
	 * membership updates written to the table.
	 */
	private class ChangeObserver extends ContentObserver {
		public ChangeObserver() {
			// Uses mDbHandler so onChange is posted to the main thread; mDbHandler is declared
			// before mObserver, so it is already set when this constructor runs.
			super(mDbHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			getCursor(mAdapter.getQueryHandler(), null, true);
		}
	}

	private Handler mDbHandler = new Handler();
	private ChangeObserver mObserver = new ChangeObserver();

	/**
	 * Caches a row's child views in the row's tag, so bindView avoids repeated findViewById
	 * lookups.
	 */
	private class ViewHolder {
		ImageView ivIcon;
		TextView tvName;
		TextView tvNumber;
	}

	/**
	 * Empty from/to arrays mean SimpleCursorAdapter maps no columns itself; bindView fills every
	 * view from the cached column indices.
	 */
	class MyAdapter extends SimpleCursorAdapter {
		private MyGroupListActivity mActivity = null;
		private MyQueryHandler mQHandler = null;
		/**
		 * Column indices are refreshed on each cursor change, because a new cursor may order its
		 * columns differently.
		 */
		private int IDX_NUMBER;
		private int IDX_DISPLAY_NAME;
		private int IDX_GROUP_ID;
		private int IDX_ADMINISTRATORS;
		public MyAdapter(Context context, MyGroupListActivity activity,
				int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			mQHandler = new MyQueryHandler(context.getContentResolver());

			getColumnIndices(c);
		}

		public MyQueryHandler getQueryHandler() {
			return mQHandler;
		}

		public void setActivity(MyGroupListActivity newactivity) {
			mActivity = newactivity;
		}

		private void getColumnIndices(Cursor cursor) {
			if (cursor != null) {
				IDX_GROUP_ID = cursor.getColumnIndex("group_id");
				IDX_ADMINISTRATORS = cursor.getColumnIndex("administrators");
				IDX_DISPLAY_NAME = cursor.getColumnIndex("display_name");
				IDX_NUMBER = cursor.getColumnIndex("number");
			}
		}

		/**
		 * While the activity is finishing, an incoming cursor is closed and replaced by null so it
		 * cannot leak. Passing the cursor already held is a no-op, which keeps the superclass from
		 * closing the cursor that is still in use.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			if (mActivity.isFinishing() && null != cursor) {
				cursor.close();
				cursor = null;
			}
			if (cursor != mActivity.mCursor) {
				mActivity.mCursor = cursor;
				getColumnIndices(cursor);
				super.changeCursor(cursor);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = super.newView(context, cursor, parent);
			ViewHolder vh = new ViewHolder();
			vh.ivIcon = (ImageView)v.findViewById(R.id.ivIcon);
			vh.tvName = (TextView) v.findViewById(R.id.tvGroupName);
			vh.tvNumber = (TextView) v.findViewById(R.id.tvNumber);
			v.setTag(vh);
			return v;
		}

		/**
		 * Icon choice: administrators equal to the own user id selects a "my group" icon,
		 * otherwise an "other group" icon; a group id equal to the last-used id selects the online
		 * variant. For example, a group created by someone else that is currently logged in gets
		 * myclub_other_group_online.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			final ViewHolder vh = (ViewHolder) view.getTag();
			int number = cursor.getInt(IDX_NUMBER);
			long groupId = cursor.getLong(IDX_GROUP_ID);
			String name = cursor.getString(IDX_DISPLAY_NAME);
			String administrators  = cursor.getString(IDX_ADMINISTRATORS);
			// Until the service has supplied the user id, mSelfUserId keeps its initial value.
			if(mSelfUserId.equals(administrators)){//判断是不是我创建的群组
				if(MyClubConfig.get().getLastGroupId() == groupId){//正在使用的群组
					vh.ivIcon.setBackgroundResource(R.drawable.myclub_my_group_online);
				}else{
					vh.ivIcon.setBackgroundResource(R.drawable.myclub_my_group_offline);
				}
			}else{
				if(MyClubConfig.get().getLastGroupId() == groupId){//正在使用的群组
					vh.ivIcon.setBackgroundResource(R.drawable.myclub_other_group_online);
				}else{
					vh.ivIcon.setBackgroundResource(R.drawable.myclub_other_group_offline);
				}
			}
			vh.tvName.setText(name);
			vh.tvNumber.setText(String.valueOf(number));
		}

		public class MyQueryHandler extends AsyncQueryHandler {
			public MyQueryHandler(ContentResolver res) {
				super(res);
			}

			/**
			 * Keeps the unlimited query so onQueryComplete can repeat it without the row limit.
			 */
			class QueryArgs {

				public Uri uri;
				public String[] projection;
				public String selection;
				public String[] selectionArgs;
				public String sortOrder;
			}

			/**
			 * The async path posts a query limited to 100 rows with token 0 and the arguments as
			 * cookie, then returns null. The sync path returns the resolver's cursor directly, or
			 * null when there is no resolver.
			 */
			public Cursor doQuery(Uri uri, String[] projection, String selection,
					String[] selectionArgs, String sortOrder, boolean async) {
				if (async) {
					Uri limituri = uri.buildUpon()
							.appendQueryParameter("limit", "100").build();
					QueryArgs args = new QueryArgs();
					args.uri = uri;
					args.projection = projection;
					args.selection = selection;
					args.selectionArgs = selectionArgs;
					args.sortOrder = sortOrder;
					startQuery(0, args, limituri, projection, selection,
							selectionArgs, sortOrder);

					return null;
				}
				final ContentResolver resolver = mActivity.getContentResolver();
				if (resolver == null)
					return null;
				return resolver.query(uri, projection, selection, selectionArgs,
						sortOrder);
			}

			/**
			 * A limit hit is detected as 100 or more rows; the follow-up query uses token 1 and a
			 * null cookie, so its result is displayed but never triggers a third query.
			 */
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				mActivity.initCursor(cursor, (null != cookie));
				// the first query is limited to 100 rows; if the limit was hit, load everything
				if (0 == token && null != cookie && null != cursor
						&& cursor.getCount() >= 100) {
					QueryArgs args = (QueryArgs) cookie;
					startQuery(1, null, args.uri, args.projection, args.selection,
							args.selectionArgs, args.sortOrder);
				}
			}

		}

	}
	
	/**
	 * On connect, the callback is registered, the own user id is fetched only when the main TCP
	 * link is up, and the list is reloaded so the row icons can use that id. A RemoteException
	 * skips the remaining steps.
	 */
	private ServiceConnection mServiceConnect = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IMyClubClientService.Stub.asInterface(service);
			try {
				mService.registerCallback(mServiceCallback);
				if(mService.isMainTcpConnected()){
					mSelfUserId = mService.getSelfUserId();
				}
				getCursor(mAdapter.getQueryHandler(), null, true);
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
		public void cbMsgSocketUpdate(int msg) throws RemoteException {
			switch (msg) {
			// A join-approval notice changes membership, so the list is reloaded.
			case WM_DASSESSINGJOINGROUP_NOTIFY:
				getCursor(mAdapter.getQueryHandler(), null, true);
				break;
			// Login accepted: a previously used group is logged out and every group marked offline
			// in the database before the member screen opens for mSelGroup. The progress dialog
			// and the pending timeout are then cleared.
			case WM_LOGINGROUP_SUCC_VERIFY:
				if(MyClubConfig.get().getLastGroupId() != -1){//正在使用的群组
					mService.logoutGroup((int)MyClubConfig.get().getLastGroupId());
					MyClubConfig.get().setLastGroupId(-1);
					//将所有群组的登录状态设为未登录状态
					MyClubDBGroupInfoManager.updateOnlineStatus(getApplicationContext());
				}
				Intent iMember = new Intent(MyGroupListActivity.this,MyGroupMemberListActivity.class);
				iMember.putExtra("detail", mSelGroup);
				startActivityForResult(iMember, REQ_CODE_GROUP);
				if(mProgressDialog != null){
					mProgressDialog.dismiss();
				}
				//将超时消息删除
				mHandler.removeMessages(MSG_GROUP_TIMEOUT);
				break;
			// Login rejected: the delayed timeout is replaced by an immediate one, so the failure
			// dialog appears now rather than after 40 seconds.
			case WM_LOGINGROUP_ERR_VERIFY:
				//将超时消息删除
				mHandler.removeMessages(MSG_GROUP_TIMEOUT);
				mHandler.sendEmptyMessage(MSG_GROUP_TIMEOUT);
				break;
			case WM_DELGROUPMEMBER_NOTIFY:
				getCursor(mAdapter.getQueryHandler(), null, true);
				break;
			default:
				break;
			}
		}

		// The remaining callbacks carry data this screen does not show, so they are empty.
		@Override
		public void cbMsgSocketDestInfo(DestinationInfoParcel obj)
				throws RemoteException {
			
		}

		@Override
		public void cbMsgSocketUserInfo(UserParcel obj) throws RemoteException {
			
		}


		@Override
		public void cbMsgSocketFindUserResult(UserStatusInfoParcel[] list)
				throws RemoteException {
			
		}

		@Override
		public void cbMsgSocketAddFriend(AddFriendParcel obj)
				throws RemoteException {
			
		}

		@Override
		public void cbMsgSocketDeleteFriend(String delFriendId)
				throws RemoteException {
			
		}

		@Override
		public void cbMsgSocketCreateGroupSucc(int groupId)
				throws RemoteException {
			
		}

		@Override
		public void cbMsgSocketGroupInfo(GroupInfoParcel obj)
				throws RemoteException {
			
		}

		@Override
		public void cbMsgFindGroupResult(GroupInfoParcel[] list)
				throws RemoteException {
			
		}

		@Override
		public void cbMsgSocketFriendPOIInfo(FriendPoiParcel obj)
				throws RemoteException {
			
		}
		
		
	};


	/**
	 * Dismisses the progress dialog on timeout or rejection, and shows the failure dialog only if
	 * the activity is not finishing, since showing a dialog on a finishing activity can fail.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_GROUP_TIMEOUT:
				// 取消加载进度条
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// 判断是否需要进行超时提示
				if (!MyGroupListActivity.this.isFinishing()) {
					showDialog(DLG_GROUP_TIMEOUT);
				}
				break;
			default:
				break;
			}
		}
	};


	/**
	 * Acts only while the service is bound and the main TCP link is up. Tapping a group other than
	 * the last-used one starts the login handshake; tapping the last-used group skips login,
	 * requests its member list and opens the member screen directly.
	 */
	AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mCursor.moveToPosition(position)) {
				try {
					if(mService != null && mService.isMainTcpConnected()){
						// The group id is read as an int and compared with the long last-used id;
						// Java widens the int, so equal ids still match.
						int groupId = mCursor.getInt(mCursor.getColumnIndex("group_id"));
						mSelGroup = MyClubDBGroupInfoManager.query(MyGroupListActivity.this,groupId);
						if(groupId != MyClubConfig.get().getLastGroupId()){
							mService.loginGroup(groupId);
							mService.requestGroupAttr(groupId);
							//显示进度条
							showDialog(DLG_GROUP_PROGRESS);
							//40秒之后超时失败
							mHandler.removeMessages(MSG_GROUP_TIMEOUT);
							mHandler.sendEmptyMessageDelayed(MSG_GROUP_TIMEOUT, 40*1000);
						}else{
							try {
								if (mService != null) {
									mService.requestGroupFriendList(groupId);
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							Intent iMember = new Intent(MyGroupListActivity.this,MyGroupMemberListActivity.class);
							iMember.putExtra("detail", mSelGroup);
							startActivityForResult(iMember, REQ_CODE_GROUP);
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
