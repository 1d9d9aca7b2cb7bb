/*
 * Shows the members of one group, taken from the group-user content provider and filtered by the
 * group id of the GroupInfoParcel passed in the launching intent as "detail". onCreate binds to
 * MyClubClientService, registers a callback and a content observer, then fills the list by
 * getCursor, which calls MyQueryHandler.doQuery. Results come back through onQueryComplete to
 * initCursor and then to MyAdapter.changeCursor, which keeps the activity's mCursor equal to the
 * adapter's cursor. Observer changes and member-change commands from the service run that query
 * again. The adapter survives configuration changes through onRetainNonConfigurationInstance, and
 * mAdapterRetained stops onDestroy from closing a cursor the next instance still uses.
 */
package com.teltelio.myclub.group;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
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
import com.teltelio.myclub.UserLocationMapActivity;
import com.teltelio.myclub.friend.FriendInfoActivity;
import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.DestinationInfoParcel;
import com.teltelio.myclub.parcel.FriendPoiParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.provider.MyClubDBGroupInfoManager;
import com.teltelio.myclub.provider.MyClubDBGroupUserManager;
import com.teltelio.myclub.provider.MyClubDBUtils;
import com.teltelio.myclub.provider.MyClubStore;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.myclub.tools.MyClubUtils;
import com.teltelio.settings.configs.MyClubConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.ArrayList;

/*
 * class 显示群组成员信息的Activity页面
 */
public class MyGroupMemberListActivity extends ListActivity implements View.OnClickListener, CommandUtils, TeltelioDefs,
		MyClubUtils.Defs, MyClubDBUtils.Defs
{
	
	/**
	 * Request code for CreateUpdateGroupActivity; onActivityResult matches on it to decide whether
	 * this page should close too.
	 */
	public static final int	REQ_CODE_GROUP	= 0;
	
	private MyAdapter	mAdapter	= null;
	
	private ListView	mListView	= null;
	
	/**
	 * Always the same cursor the adapter shows, because it is assigned only in
	 * MyAdapter.changeCursor, so list positions can index it directly.
	 */
	private Cursor		mCursor		= null;
	
	/**
	 * Set by onRetainNonConfigurationInstance; while true, onDestroy leaves the adapter's cursor
	 * open for the recreated activity.
	 */
	private boolean		mAdapterRetained	= false;
	
	private IMyClubClientService	mService	= null;						// 后台service通讯的接口对象
	
	private GroupInfoParcel	mGroupInfo	= null;						// 群组信息的数据模型对象
	
	/**
	 * Created on the UI thread, so the content observer's onChange is delivered on the main looper
	 * and can touch the adapter.
	 */
	private Handler			mDbHandler	= new Handler();
	
	private ContentObserver	mObserver	= new ChangeObserver();
	
	/**
	 * The service is started and bound in onCreate; the callback can only be registered once the
	 * binder arrives here.
	 */
	private ServiceConnection	mServiceConnect	= new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mService = IMyClubClientService.Stub.asInterface(service);
			try
			{
				mService.registerCallback(mServiceCallback); // 注册回调接口对象,用于后台服务MyClubClientService同ui的交互 
			} catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		
		public void onServiceDisconnected(ComponentName name) { }
	}; // Service绑定的接口类，提供回调接口mServiceCallback的注册
	
	/**
	 * Only cbMsgSocketUpdate and cbMsgSocketGroupInfo react; the other callbacks are accepted and
	 * ignored.
	 */
	private IMyClubClientServiceCallBack mServiceCallback = new IMyClubClientServiceCallBack.Stub() {
		
		@Override
		public void cbMsgSocketFindUserResult(UserStatusInfoParcel[] users) throws RemoteException
		{
		}
		
		@Override
		public void cbMsgFindGroupResult(GroupInfoParcel[] groups) throws RemoteException
		{
		}
		
		@Override
		public void cbMsgSocketDestInfo(DestinationInfoParcel dest) throws RemoteException
		{
		}
		
		@Override
		public void cbMsgSocketDeleteFriend(String usrid) throws RemoteException
		{
		}
		
		@Override
		public void cbMsgSocketCreateGroupSucc(int group_id) throws RemoteException
		{
		}
		
		@Override
		public void cbMsgSocketAddFriend(AddFriendParcel addfriend) throws RemoteException
		{
		}
		
		@Override
		public void cbMsgSocketUpdate(int cmd) throws RemoteException
		{
			switch (cmd)
			{
			// Membership or online-state notices run the async query again so the list, its order
			// and the map button follow the database.
			case WM_NEWGROUPMEMBER_NOTIFY:
			case WM_EXITGROUP_NOTIFY:
			case WM_GROUPFRIEND_ONOFFLINE_NOTIFY: {
				getCursor(mAdapter.getQueryHandler(), null, true); // 刷新群成员列表
			} break;
			// Either of these commands closes the page with RESULT_OK.
			case 60:
			case 62: {
				setResult(RESULT_OK);
				finish();
			} break;
			// Reloads by the current group id so mGroupInfo, which is later passed on as "detail",
			// carries the updated attributes.
			case WM_GROUPATTRUPDATE_SUCC_VERIFY: { // 从数据库重新读取群组信息
				if (mGroupInfo != null)
				{
					mGroupInfo = MyClubDBGroupInfoManager.query(MyGroupMemberListActivity.this, mGroupInfo.getGroupBaseInfoParcel().getGroupId());
				}
			} break;
			case WM_DELGROUPMEMBER_NOTIFY: { // 群组已无成员时关闭页面
				int groupId = mGroupInfo.getGroupBaseInfoParcel().getGroupId();
				// Counts the rows left in the database for this group; when none remain, the page
				// closes with RESULT_OK.
				int count = MyClubDBGroupUserManager.getCountByGroupId(
						getApplicationContext(), groupId);
				if (count <= 0) {
					setResult(RESULT_OK);
					finish();
				}
			} break;
			default: break;
			}
			
		}
		
		@Override
		public void cbMsgSocketUserInfo(UserParcel user) throws RemoteException
		{
		}
		
		@Override
		public void cbMsgSocketGroupInfo(GroupInfoParcel updategroup) throws RemoteException
		{
			/**
			 * 如果修改的群组信息id和本页面的群组信息id相同,
			 * 则把修改的群组信息的对象赋值给本页面的群组信息
			 */
			if (mGroupInfo != null && updategroup.getGroupBaseInfoParcel().getGroupId() == mGroupInfo.getGroupBaseInfoParcel().getGroupId())
			{
				mGroupInfo = updategroup;
			}
		}
		
		@Override
		public void cbMsgSocketFriendPOIInfo(FriendPoiParcel friendpoi) throws RemoteException
		{
		}
		
	}; // service回调接口类
	
	/**
	 * Rebuilds a UserParcel from the clicked row and opens FriendInfoActivity in group mode,
	 * passing the admin id so that page knows who administers the group.
	 */
	AdapterView.OnItemClickListener	mItemListener	= new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3)
		{
			// Indexing mCursor by the list position works because changeCursor keeps mCursor
			// identical to the adapter's cursor.
			if (mCursor.moveToPosition(position))
			{
				int groupId	 = mCursor.getInt(mCursor
						.getColumnIndex("group_id"));
				int userId = mCursor.getInt(mCursor
						.getColumnIndex("user_id"));
				String nickname = mCursor.getString(mCursor
						.getColumnIndex("nick_name"));
				int online = mCursor.getInt(mCursor
						.getColumnIndex("online"));
				float distance = mCursor.getFloat(mCursor
						.getColumnIndex("distance"));
				UserParcel userParcel = new UserParcel();
				userParcel.setUser_id(userId);
				userParcel.setNick_name(nickname);
				userParcel.setOnline(online);
				userParcel.setDistance(distance);
				// Longitude and latitude use getColumnIndexOrThrow, so a projection without them
				// throws IllegalArgumentException rather than reading column -1.
				userParcel.setLongitude(
						mCursor.getLong(mCursor.getColumnIndexOrThrow(
								"longitude")));
				userParcel.setLatitude(
						mCursor.getLong(mCursor.getColumnIndexOrThrow(
								"latitude")));
				Intent intent = new Intent(getApplicationContext(), FriendInfoActivity.class);
				intent.putExtra("group_admin_id", mGroupInfo.getGroupBaseInfoParcel().getGroupAdminId());
				intent.putExtra("group_id", groupId);
				intent.putExtra("is_group", true);
				intent.putExtra("Parcelable", userParcel);
				startActivity(intent);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		setContentView(R.layout.list_view_activity);
		
		/**
		 * 把这个activity增加到Activity的栈中管理
		 */
		TeltelioHwnd.addActivityClub(this);
		
		// Registered with notifyForDescendants true, so a change to any URI under the group-user
		// content URI triggers a requery.
		getContentResolver().registerContentObserver(MyClubStore.GroupUserColumns.CONTENT_URI, true, mObserver);
		
		// 启动MyClubClientService
		Intent serviceIntent = new Intent(this, MyClubClientService.class);
		// bindService below uses flags 0, with no BIND_AUTO_CREATE, so this startService call is
		// what brings the service up.
		startService(serviceIntent);
		bindService(serviceIntent, mServiceConnect, 0);
		
		// 获取传递过来的群组信息
		Intent intent = getIntent();
		if (intent != null)
		{
			// mGroupInfo must be set before init() and getCursor(); init uses it for the title,
			// and getCursor queries nothing while it is null.
			mGroupInfo = (GroupInfoParcel) intent.getParcelableExtra("detail");
			/**
			 * 记住用户最后点击的群组列表项
			 */
			MyClubConfig.get().setLastGroupId(mGroupInfo.getGroupBaseInfoParcel().getGroupId());
			/**
			 * 更新数据库中的群组信息
			 */
			MyClubDBGroupInfoManager.update(getApplicationContext(),
					mGroupInfo.getGroupBaseInfoParcel().getGroupId(), 1);
		}
		
		init();
		
		mListView = getListView();
		mListView.setOnCreateContextMenuListener(this);
		mListView.setTextFilterEnabled(true);
		
		// Non-null only after a configuration change; the retained adapter is re-pointed at this
		// instance and its cursor is reused without a new query.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter != null)
		{
			mAdapter.setActivity(this);
			mCursor = mAdapter.getCursor();
			setListAdapter(mAdapter);
		}
		else
		{
			// Empty from/to arrays: SimpleCursorAdapter binds no columns itself, and all binding
			// happens in MyAdapter.bindView.
			mAdapter = new MyAdapter(getApplication(), this, R.layout.list_item_friend_icon, null, new String[] {}, 
					new int[] {});
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
			// Async query, so the list starts empty and is filled when onQueryComplete delivers
			// the cursor.
			getCursor(mAdapter.getQueryHandler(), null, true);
		}
		
		mListView.setOnItemClickListener(mItemListener);
		TeltelioTools.setListDivider(this, getListView());
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			if (mService != null && mServiceCallback != null)
			{
				// Unregisters before unbinding so the service stops calling into a destroyed
				// activity; mService is null if the binder never arrived.
				mService.unregisterCallback(mServiceCallback);
			}
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
		unbindService(mServiceConnect);
		
		getContentResolver().unregisterContentObserver(mObserver);
		
		// A retained adapter hands its cursor to the new instance (see
		// getLastNonConfigurationInstance in onCreate), so the cursor is closed only when no
		// adapter was retained.
		if (mAdapter != null && !mAdapterRetained)
		{
			Cursor cursor = mAdapter.getCursor();
			if (cursor != null) cursor.close();
		}
		if (mCursor != null && !mAdapterRetained) mCursor.close();
		mCursor = null;
		setListAdapter(null);
		mAdapter = null;
	}
	
	/**
     *  Activity被销毁以前调用本方法，保存已经创建好的mAdapter对象，
     * 一旦Activity重新启动，就直接取得已经创建过的mAdapter对象
     */
	public Object onRetainNonConfigurationInstance() { mAdapterRetained = mAdapter != null; return mAdapter; }
	
	/**
	 * Called when the buttons on the control bar are clicked.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ivFinish: { // 关闭
			finish();
		} break;
		case R.id.ivBrowser : { // 后台地图显示
			// Selects the members of this group that are online and have non-zero longitude and
			// latitude, which are the ones that can be placed on a map.
			String selection = "group_id = " 
					+ mGroupInfo.getGroupBaseInfoParcel().getGroupId()
					+ " AND online != 0 AND longitude != 0 AND latitude != 0";
	        String sortOrder = "nick_name ASC, distance ASC";
			Uri uri = MyClubStore.GroupUserColumns.CONTENT_URI.buildUpon()
					.appendQueryParameter("distinct", "true").build();
			Cursor cursor = getContentResolver().query(uri, 
					PROJECTION_GROUP_USER, 
					selection, null, sortOrder);
			ArrayList<UserStatusInfoParcel> userParcels = new ArrayList<UserStatusInfoParcel>();
			// Each row becomes a UserStatusInfoParcel; an empty or null cursor sends an empty list
			// to the map activity.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					UserStatusInfoParcel userParcel = 
							MyClubDBGroupUserManager.getGroupUserStatusInfoParcel(cursor);
					userParcels.add(userParcel);
				} while(cursor.moveToNext());
			}
			Intent intent = new Intent(this, UserLocationMapActivity.class);
			intent.putExtra("group_id", mGroupInfo.getGroupBaseInfoParcel().getGroupId());
			intent.putParcelableArrayListExtra("Parcelable", userParcels);
			startActivity(intent);
			// The cursor is closed only after the parcels have been built, because they are read
			// from it row by row.
			if (cursor != null) cursor.close();
		} break;
		case R.id.ivInfo : { // 查看群组信息／修改群组信息
			Intent intent = new Intent(this, CreateUpdateGroupActivity.class);
			intent.putExtra("detail", mGroupInfo);
			// The result comes back in onActivityResult under REQ_CODE_GROUP.
			startActivityForResult(intent, REQ_CODE_GROUP);
		} break;
		case R.id.ivSend : { // 群组消息
			Intent intent = new Intent(this, GroupMessageListActivity.class);
			intent.putExtra("detail", mGroupInfo);
			startActivity(intent);
		} break;
		default : break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode)
		{
		case REQ_CODE_GROUP: {
			if (resultCode == RESULT_OK && intent != null) {
				// A missing extra gives -1, which matches no group id unless a group's id is -1,
				// so the page stays open.
				int group_id = intent.getIntExtra("group_id", -1);
				if (group_id == mGroupInfo.getGroupBaseInfoParcel().getGroupId()) {
					setResult(RESULT_OK);
					finish();
				}
			}
		} break;
		default : break;
		}
	}
	
	/**
	 * Inflates the header and the bottom control bar, pins them to the top and bottom of
	 * R.id.main, and fits the list area between them.
	 */
	private void init()
	{
		LayoutInflater factory;
		RelativeLayout layoutMain;
		LinearLayout layoutHeader;
		LinearLayout layoutControl;
		
		factory = LayoutInflater.from(this);
		layoutMain = (RelativeLayout) findViewById(R.id.main);
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(R.layout.control_down_browser_info_send, null);
		layoutHeader = (LinearLayout) viewHeader.findViewById(R.id.header_title);
		layoutControl = (LinearLayout) viewControl.findViewById(R.id.control_down_browser_info_send);
		
		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivBrowser).setOnClickListener(this);
		viewControl.findViewById(R.id.ivInfo).setOnClickListener(this);
		viewControl.findViewById(R.id.ivSend).setOnClickListener(this);
		// The map button starts hidden; initCursor shows it once the group has at least one online
		// member with a position.
		viewControl.findViewById(R.id.ivBrowser).setVisibility(View.INVISIBLE);
		
		RelativeLayout.LayoutParams lpHeader = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpHeader.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    
		RelativeLayout.LayoutParams lpControl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpControl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    
		RelativeLayout.LayoutParams lpListView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.FILL_PARENT);
		lpListView.addRule(RelativeLayout.ABOVE, R.id.control_down_browser_info_send);
		lpListView.addRule(RelativeLayout.BELOW, R.id.header_title);
		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);
		
		// addView throws IllegalStateException when a view already has a parent; that case is
		// swallowed and the layout is left as is.
		try {
			layoutMain.addView(layoutHeader, lpHeader);
			layoutMain.addView(layoutControl, lpControl);
			rlListView.setLayoutParams(lpListView);
		} catch (IllegalStateException e) {
			
		}
		
		// Sets the header title only when a group was passed in, which is why init() runs after
		// mGroupInfo is read.
		if (mGroupInfo != null) {
			((TextView) findViewById(R.id.tvHeaderTitle)).setText(R.string.myclub_group_number_list);
		}
	}
	
	/**
     * 从数据库中获取群组成员列表
     * 
     * @param queryhandler
     *            异步查询对象
     * @param filter
     *            过滤条件
     * @param async
     *            是否异步查询
     * @return 取回的Cursor，异步方式为null
     */
    private Cursor getCursor(MyAdapter.MyQueryHandler queryhandler, String filter, boolean async)
    {
        Cursor cursor = null;
        if (queryhandler == null) { throw new IllegalArgumentException(); }
        if (mGroupInfo != null) {
        	String[] projection = null;
            // Example: group id 42 gives "group_id = 42"; online members sort first, then the
            // nearest, then by nick name.
            String selection = "group_id = " + mGroupInfo.getGroupBaseInfoParcel().getGroupId();
            String selectionArgs[] = null;
            String sortOrder = "online DESC, distance ASC, nick_name ASC";
            Uri uri = MyClubStore.GroupUserColumns.CONTENT_URI.buildUpon()
					.appendQueryParameter("distinct", "true").build();
            cursor = queryhandler.doQuery(uri, projection, selection, selectionArgs, sortOrder, async);
            // An async doQuery always returns null, so here the cursor is delivered later through
            // onQueryComplete to initCursor.
            if (cursor != null && async) {
            	initCursor(cursor, false);
            }
        }
        return cursor;
    }
	
    /**
     * 初始化新的群组成员列表数据
     * @param newCursor 新的群组成员列表
     * @param isLimited 是否scroll到底端
     */
    public void initCursor(Cursor newCursor, boolean isLimited)
    {
        if (mAdapter != null) {
			// Passes the cursor through MyAdapter.changeCursor, which updates mCursor, so the null
			// check below sees the new cursor.
			mAdapter.changeCursor(newCursor);
			// A null cursor means the query failed or the activity is finishing; any open context
			// menu is closed.
			if (mCursor == null) {
				closeContextMenu();
			} else {
				// Same filter as the map button's query; the button becomes visible when at least
				// one online member with a position exists, otherwise it is hidden.
				String selection = "group_id = " 
						+ mGroupInfo.getGroupBaseInfoParcel().getGroupId()
						+ " AND online != 0 AND longitude != 0 AND latitude != 0";
				Uri uri = MyClubStore.GroupUserColumns.CONTENT_URI.buildUpon()
						.appendQueryParameter("distinct", "true").build();
				Cursor cursor = getContentResolver().query(uri, 
						null, 
						selection, null, null);
				if (cursor != null && cursor.getCount() > 0) {
					findViewById(R.id.ivBrowser).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.ivBrowser).setVisibility(View.INVISIBLE);
				}
				if (cursor != null) cursor.close();
			}
		}
    }
    
    private class ChangeObserver extends ContentObserver
    {
        public ChangeObserver()
        {
            super(mDbHandler);
        }
        
         /**
          * Any change under the group-user URI runs the full async query again through the
          * adapter's query handler.
          */
         public void onChange(boolean selfChange)
        {
        	getCursor(mAdapter.getQueryHandler(), null, true);
        }
    }
    
    /**
     * Returns false while the service is not bound or when the remote call fails, so the distance
     * is then shown even for the user's own row.
     */
    private boolean isMySelf(String usrid)
    {
        boolean bval = false;
        if (mService != null)
        {
            try
            {
                bval = mService.getSelfUserId().equals(usrid);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return bval;
    }
    
    // Adapter类
    class MyAdapter extends SimpleCursorAdapter
    {
    	/**
    	 * Column positions in the current cursor, filled by getColumnIndices; bindView reads them
    	 * instead of looking up names for every row.
    	 */
    	private int IDX_USER_ID;
		private int IDX_NICK_NAME;
		private int IDX_ONLINE;
		private int IDX_DISTANCE;
		private int IDX_LONGITUDE;
		private int IDX_LATITUDE;
		
        private MyGroupMemberListActivity mActivity = null;
        
        private MyQueryHandler mQHandler = null;
        
        public MyAdapter(Context context, MyGroupMemberListActivity activity, int layout, Cursor c, String[] from,
                int[] to)
        {
            super(context, layout, c, from, to);
            
            mQHandler = new MyQueryHandler(context.getContentResolver());
            // The constructor is given a null cursor, so the indices stay 0 until changeCursor
            // supplies a real cursor.
            getColumnIndices(c);
        }
        
        public MyQueryHandler getQueryHandler()
        {
            return mQHandler;
        }
        
        public void setActivity(MyGroupMemberListActivity activity)
        {
            mActivity = activity;
        }
        
        /**
         * A null cursor leaves the previous indices unchanged.
         */
        private void getColumnIndices(Cursor cursor) {
			if (cursor != null) {
				IDX_USER_ID = cursor.getColumnIndex("user_id");
				IDX_NICK_NAME = cursor.getColumnIndex("nick_name");
				IDX_ONLINE = cursor.getColumnIndex("online");
				IDX_DISTANCE = cursor.getColumnIndex("distance");
				IDX_LONGITUDE = cursor.getColumnIndex("longitude");
				IDX_LATITUDE = cursor.getColumnIndex("latitude");
			}
		}
        
        public void changeCursor(Cursor cursor) 
        { 
			// A cursor that arrives while the activity is finishing is closed here and handled as
			// null, so nothing is bound to a closing page.
			if (mActivity.isFinishing() && cursor != null) {
				cursor.close();
				cursor = null;
			}
			// Only a different cursor is applied; super.changeCursor closes the old cursor, and
			// mCursor and the column indices are updated before the list redraws.
			if (cursor != mActivity.mCursor) {
				mActivity.mCursor = cursor;
				getColumnIndices(cursor);
				super.changeCursor(cursor);
			}
		}
        
        /**
         * Caches the row's views in a ViewHolder tag so bindView avoids findViewById for each row.
         */
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View v = super.newView(context, cursor, parent);
            
            ViewHolder vh = new ViewHolder();
            vh.tvNickName = ((TextView) v.findViewById(R.id.tvNickName));
            vh.ivOnline = ((ImageView) v.findViewById(R.id.ivOnline));
			vh.tvDistance = ((TextView) v.findViewById(R.id.tvDistance));
            
            v.setTag(vh);
            return v;
        }
        
        public void bindView(View view, Context context, Cursor cursor)
        {
            super.bindView(view, context, cursor);
            
			ViewHolder vh = (ViewHolder) view.getTag();
			
			String userId = cursor.getString(IDX_USER_ID);
			vh.tvNickName.setText(cursor.getString(IDX_NICK_NAME));
			// Any value other than 1 counts as offline: offline icon and no distance.
			if (cursor.getInt(IDX_ONLINE) != 1) {
				vh.ivOnline.setBackgroundResource(R.drawable.my_friend_offline);
				vh.tvDistance.setVisibility(View.GONE);
			} else {
				vh.ivOnline.setBackgroundResource(R.drawable.my_friend);
				// Distance is hidden for the user's own row and for members whose longitude or
				// latitude is 0, meaning no position.
				if (isMySelf(userId) || cursor.getLong(IDX_LONGITUDE) == 0
						|| cursor.getLong(IDX_LATITUDE) == 0) {
					vh.tvDistance.setVisibility(View.GONE);
				}
				else {
					// Example: a stored distance of 1234.7 is cut to 1234 before
					// TeltelioTools.getDistance formats it.
					float distance = cursor.getFloat(IDX_DISTANCE);
					vh.tvDistance.setText(
							TeltelioTools.getDistance(context, (int) distance));
					vh.tvDistance.setVisibility(View.VISIBLE);
				}
			}
        }
        
        class ViewHolder
        {
            TextView	tvNickName;
            ImageView	ivOnline;
			TextView	tvDistance;
        }
        
        class MyQueryHandler extends AsyncQueryHandler
        {
            /**
             * Cookie of the first query; it keeps the unlimited URI and arguments so
             * onQueryComplete can start the full query.
             */
            class QueryArgs
            {
                public Uri			uri;
                public String[]		projection;
                public String		selection;
                public String[]		selectionArgs;
                public String		sortOrder;
            }
            
            MyQueryHandler(ContentResolver res)
            {
                super(res);
            }
            
            public Cursor doQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
                    String sortOrder, boolean async)
            {
                Cursor cursor = null;
                
                if (async)
                {
                    // The first async query asks for at most 100 rows through the "limit" URI
                    // parameter so the list appears quickly.
                    Uri limituri = uri.buildUpon().appendQueryParameter("limit", "" + 100).build();
                    QueryArgs args = new QueryArgs();
                    // The URI stored in the cookie has no limit parameter; it is the one the
                    // follow-up query uses.
                    args.uri = uri;
                    args.projection = projection;
                    args.selection = selection;
                    args.selectionArgs = selectionArgs;
                    args.sortOrder = sortOrder;
                    
                    startQuery(0, args, limituri, projection, selection, selectionArgs, sortOrder);
                }
                else
                {
                    // The synchronous path queries directly on the calling thread and returns the
                    // cursor to the caller.
                    ContentResolver resolver = mActivity.getContentResolver();
                    if (resolver == null) { return null; }
                    cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
                }
                
                return cursor;
            }
            
            protected void onQueryComplete(int token, Object cookie, Cursor cursor)
            {
                // Every completed query, limited or full, goes to initCursor; cookie != null marks
                // the first, limited pass.
                mActivity.initCursor(cursor, cookie != null);
                
                // the first query is limited to 100 items; if the limit is reached, query all items
                if (token == 0 && cookie != null && cursor != null && cursor.getCount() >= 100)
                {
                    QueryArgs args = (QueryArgs) cookie;
                    startQuery(1, null, args.uri, args.projection, args.selection, args.selectionArgs, args.sortOrder);
                }
            }
        }
    }
}
