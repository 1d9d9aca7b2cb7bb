/*
 * Shows one group's chat history from a content provider and lets the user send, clear and mark
 * those messages as read through a bound client service. onCreate starts and binds the service,
 * reads the group from the "detail" extra, adds the header and control bars, then either reuses an
 * adapter kept across a configuration change or builds a new one and starts an async query. Query
 * results go through onQueryComplete, then initCursor, then the adapter's changeCursor, which
 * keeps mCursor and the adapter's cursor the same object so bindView and item clicks read the
 * right row. Service callbacks requery on new group messages, refresh the title when group info
 * changes and finish on update type 60. onDestroy unregisters the callback, unbinds, and closes
 * cursors unless the adapter was handed to the next instance.
 */
package com.teltelio.myclub.group;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.gowhere.InputNameActivity;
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
import com.teltelio.myclub.provider.MyClubDBMsgManager;
import com.teltelio.myclub.provider.MyClubStore;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * 群聊天记录
 */
public class GroupMessageListActivity extends ListActivity implements View.OnClickListener, CommandUtils, TeltelioDefs {
	
	/**
	 * Group being shown, taken from the "detail" extra; while null, no query runs and the title
	 * stays unset.
	 */
	private GroupInfoParcel mGroupInfo = null;
	/**
	 * Stays null until onServiceConnected runs; the send and teardown paths check for null before
	 * using it.
	 */
	private IMyClubClientService mService = null; 

	private MyAdapter mAdapter = null;
	private ListView mListView = null;
	/**
	 * Set only by MyAdapter.changeCursor, so it matches the adapter's cursor; bindView and the
	 * item click listener read rows from it directly.
	 */
	private Cursor mCursor = null;	
	/**
	 * Becomes true once the adapter is handed to the next instance, telling onDestroy not to close
	 * a cursor that is still in use.
	 */
	private boolean mAdapterRetained = false;

	private EditText mMsgView = null;
	
	/**
	 * 删除对话框
	 */
    private static final int REQ_CODE_DEL = 0;
	/**
	 * 输入内容
	 */
    private static final int REQ_CODE_INPUT = 1;
    
	/**
	 * 连接服务
	 */
	private ServiceConnection mServiceConnect = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The callback is registered only here, so no updates reach this screen until the bind
			// completes.
			mService = IMyClubClientService.Stub.asInterface(service);
			try {
				mService.registerCallback(mServiceCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * 回调接口
	 */
	private IMyClubClientServiceCallBack mServiceCallback = new IMyClubClientServiceCallBack.Stub() {
		
		@Override
		public void cbMsgSocketUserInfo(UserParcel obj) throws RemoteException {
		}
		
		@Override
		public void cbMsgSocketUpdate(int nUpdateType) throws RemoteException {
			switch(nUpdateType) {			
			/**
			 * 接收群组消息,更新界面
			 */
			case WM_GROUPMSG_NOTIFY:
				// Starts an async requery of the group's messages; the rows arrive later through
				// onQueryComplete.
				getCursor(mAdapter.getQueryHandler(), null, true);
				break;
			case WM_GROUPATTRUPDATE_SUCC_VERIFY:
				/**
				 * 群组名称发生变化
				 */
				if(null != mGroupInfo) {
					// Reloads the group from the local database by id instead of using a value
					// passed in by the update.
					mGroupInfo = MyClubDBGroupInfoManager.query(GroupMessageListActivity.this, mGroupInfo.getGroupBaseInfoParcel().getGroupId());
					if(null != mGroupInfo) {
						((TextView)findViewById(R.id.tvHeaderTitle)).setText(mGroupInfo.getGroupBaseInfoParcel().getGroupName());
					}
				}
				break;
			// Update type 60 ends this screen.
			case 60:
				/**
				 * 状态不正常,直接结束当前页面
				 */
				finish();
				break;
			}			
		}

		@Override
		public void cbMsgSocketDestInfo(DestinationInfoParcel obj)
				throws RemoteException {
			
		}

		@Override
		public void cbMsgSocketFindUserResult(UserStatusInfoParcel[] lst)
				throws RemoteException {
		}

		@Override
		public void cbMsgSocketAddFriend(AddFriendParcel obj)
				throws RemoteException {
		}

		@Override
		public void cbMsgSocketDeleteFriend(String objUserId) throws RemoteException {
		}
		
		@Override
		public void cbMsgSocketCreateGroupSucc(int groupId) throws RemoteException {
		}
		
		@Override
		public void cbMsgSocketGroupInfo(GroupInfoParcel obj)
				throws RemoteException {
			/**
			 * 群组名称更新
			 */
			if(null != mGroupInfo) {
				// Only info for the group already shown replaces mGroupInfo; the title is then set
				// again from whichever info is current.
				if(obj.getGroupBaseInfoParcel().getGroupId() == mGroupInfo.getGroupBaseInfoParcel().getGroupId()) {
					mGroupInfo = obj;
				}
				
				if(null != mGroupInfo) {					
					((TextView)findViewById(R.id.tvHeaderTitle)).setText(mGroupInfo.getGroupBaseInfoParcel().getGroupName());
				}
			}
		}

		@Override
		public void cbMsgFindGroupResult(GroupInfoParcel[] lst)
				throws RemoteException {
		}

		@Override
		public void cbMsgSocketFriendPOIInfo(FriendPoiParcel obj)
				throws RemoteException {
		}
	};
	
	/**
	 * 点击消息时将其标记为已读
	 */
	AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
			// List positions map directly to cursor rows because the adapter and mCursor share one
			// cursor.
			if (mCursor.moveToPosition(position)) {
				long msgId = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
				int nRead = mCursor.getInt(mCursor.getColumnIndexOrThrow("read"));
				/**
				 * 更新数据库当前未读消息
				 */
				if(nRead == 0) {
					// Writes read = 1 only for unread rows, which avoids a database write for
					// messages that are already read.
					MyClubDBMsgManager.updateGroupMsg(getApplicationContext(), msgId, 1);
				}
			}
		}
	};
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myclub_messages_detail);
		TeltelioHwnd.addActivityClub(this);		
		/**
		 * 与服务连接
		 */
		Intent intent = new Intent(this, MyClubClientService.class);
		// bindService with flags 0 does not create the service, so startService first makes sure
		// it is running before the bind.
		startService(intent);
		bindService(intent, mServiceConnect, 0);
		
		Intent mIntent = getIntent();
		if(null != mIntent) {
			// A missing extra leaves mGroupInfo null, and the screen then shows no messages.
			mGroupInfo = (GroupInfoParcel)mIntent.getParcelableExtra("detail");
		}
		
		// Runs after mGroupInfo is set so that init can fill in the header title.
		init();
		
	    mListView = getListView();
	    mListView.setOnCreateContextMenuListener(this);
	    mListView.setTextFilterEnabled(true);
	    mListView.setSelector(R.drawable.backg_transparency);
	    mListView.setDivider(null);
	    
	    // Non-null only when a previous instance returned its adapter from
	    // onRetainNonConfigurationInstance.
	    Object obj = getLastNonConfigurationInstance();
	    /**
	     * 填充消息服务
	     */
	    if (null != obj){
	        // var mAdapter was previously initialized in a call to
	        // {@link #onRetainNonConfigurationInstance()}
	      mAdapter = (MyAdapter) obj;
	      // Points the reused adapter at this instance so changeCursor and bindView work with this
	      // activity's mCursor.
	      mAdapter.setActivity(this);	      
	      mCursor = mAdapter.getCursor();
	      setListAdapter(mAdapter);
	    } else {
	    	// No cursor yet and empty from/to arrays: every field is filled by hand in bindView
	    	// once the first query returns.
	    	mAdapter = new MyAdapter(getApplication(),
	    			this,
	    			R.layout.list_item_myclub_group_msg,
	    			null, // 游标后序初始化
	    			new String[] {},
	    			new int[] {});

	    	mAdapter.setActivity(this);	    	
	    	setListAdapter(mAdapter);	    	
	    	getCursor(mAdapter.getQueryHandler(), null, true);
	    }  
	    
	    /**
	     * 当前列表监听
	     */
	    mListView.setOnItemClickListener(mItemListener);	    
	    mMsgView = (EditText)findViewById(R.id.etMessage);
		/**
		 * 是否使用输入系统输入
		 */
	    if(!TeltelioConfig.getInstance().getInputSystem()) {
	    	// Tapping the box then opens InputNameActivity instead of the keyboard; the typed text
	    	// comes back through onActivityResult.
	    	mMsgView.setOnClickListener(this);			
	    	mMsgView.setInputType(InputType.TYPE_NULL);//关闭软键盘
	    }
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Requeries each time the screen returns to the front, for example after the clear or
		// input screens close.
		if(mAdapter != null) {
			/**
			 * 回调界面刷新群组消息内容
			 */
			getCursor(mAdapter.getQueryHandler(), null, true);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		/**
		 * 解绑服务回调接口
		 */
		try {
			if(mService != null && mServiceCallback != null) {
				mService.unregisterCallback(mServiceCallback);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		/**
		 * 解绑服务
		 */
		unbindService(mServiceConnect);
		
        // A retained adapter's cursor is still used by the next instance, so it is closed only
        // when nothing was retained.
        if (mAdapter != null && !mAdapterRetained) {
            Cursor cursor = mAdapter.getCursor();
            if(null != cursor) {
            	cursor.close();
            }
		}
        if(mCursor != null && !mAdapterRetained) {
        	mCursor.close();
        }
		mCursor = null;
		// 释放内存
		setListAdapter(null);
		mAdapter = null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Records whether an adapter is actually being handed over, since a null adapter leaves
		// nothing for the next instance to reuse.
		mAdapterRetained = mAdapter != null;
        return mAdapter;
	}

	public void onClick(View view) {
		// One listener serves the close, clear, input box and send views.
		switch(view.getId()) {
		/**
		 * 关闭当前对话框
		 */
		case R.id.ivFinish:
			finish();
			break;
		/**
		 * 删除当前对话框
		 */
		case R.id.ivDelete:
			// The clear screen's answer comes back as REQ_CODE_DEL; messages are deleted only if
			// it returns RESULT_OK.
			Intent mIntent = new Intent(this, ClearRecordActivity.class);
			mIntent.putExtra("title_name", getString(R.string.myclub_clear));
			startActivityForResult(mIntent,REQ_CODE_DEL);
			break;		
		/**
		 * 点击输入框
		 */
		case R.id.etMessage:
			
			// The current draft is passed as "Existing" so the input screen opens with it already
			// filled in.
			String message = mMsgView.getText().toString();
			Intent intent = new Intent();
			intent.setClass(this, InputNameActivity.class);
			intent.putExtra("Existing", message);
			intent.putExtra("messages", true);
			
			startActivityForResult(intent, REQ_CODE_INPUT);
			break;
		/**
		 * 发送消息
		 */
		case R.id.tvSendMsg:
			try {
				if(null != mService) {
					// When the main TCP link is down the tap does nothing and no message is shown.
					if(mService.isMainTcpConnected()) {					
						message = mMsgView.getText().toString();
						if(TextUtils.isEmpty(message)) {
							Toast.makeText(this, getString(R.string.myclub_message_hint), Toast.LENGTH_SHORT).show();	
							return;
						}						
						if(null != mService && null != mGroupInfo) {
							// Sends through the service by group id; only a true result clears the
							// draft, hides the prompt and shows the delete button.
							boolean bRet = mService.sendGroupMsg(mGroupInfo.getGroupBaseInfoParcel().getGroupId(), message);
							if(bRet) {
								((EditText)findViewById(R.id.etMessage)).setText("");	
								((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.INVISIBLE);
								findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
							}
						}
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}			
			break;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		/**
		 * 删除当前对话框
		 */
		case REQ_CODE_DEL:
			if(resultCode == RESULT_OK) {
				if(null != mGroupInfo) {
					// Deletes every stored message for this group id, and the requery below then
					// shows the empty-list prompt.
					MyClubDBMsgManager.deleteGroupMsg(getApplicationContext(), mGroupInfo.getGroupBaseInfoParcel().getGroupId());
				}
				getCursor(mAdapter.getQueryHandler(), null, true);
			}
			break;
		/**
		 * 输入参数
		 */
		case REQ_CODE_INPUT:
			if(resultCode == RESULT_OK) {			
				// The edited text comes back in the "input" extra and replaces the draft.
				mMsgView.setText(data.getStringExtra("input"));
				// Moves the caret to the end of the restored text.
				mMsgView.setSelection(mMsgView.getText().length());
			}
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 功能:最上方显示的标题与下方的关闭与下一条
	 */
	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);
		RelativeLayout layoutMain = (RelativeLayout)findViewById(R.id.main);
		// Header and control bars are inflated without a parent and added to the main layout by
		// hand.
		View view_header = factory.inflate(R.layout.header_title, null);
		View view_control = factory.inflate(R.layout.control_down_close_delete_updown, null);
		LinearLayout layoutHeader = (LinearLayout)view_header.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout)view_control.findViewById(R.id.control_down_close_delete_updown);
		
		view_control.findViewById(R.id.ivFinish).setOnClickListener(this);
		view_control.findViewById(R.id.ivDelete).setOnClickListener(this);
		// The delete button stays hidden until initCursor finds at least one message; the up and
		// down buttons are not used on this screen.
		view_control.findViewById(R.id.ivDelete).setVisibility(View.GONE);
		view_control.findViewById(R.id.ivUp).setVisibility(View.GONE);
		view_control.findViewById(R.id.ivDown).setVisibility(View.GONE);
		
		/**
		 * 发送信息
		 */
		findViewById(R.id.tvSendMsg).setOnClickListener(this);

		RelativeLayout.LayoutParams paramsHeader = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paramsHeader.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout.LayoutParams paramsControl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paramsControl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		RelativeLayout.LayoutParams paramsListView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		/**
		 * 设置位置
		 */
		paramsListView.addRule(RelativeLayout.ABOVE, R.id.control_down_close_delete_updown);
		// The list sits between the two added bars, using the ids of the inflated header and
		// control layouts as anchors.
		paramsListView.addRule(RelativeLayout.BELOW, R.id.header_title);
		RelativeLayout rl_listView = (RelativeLayout)findViewById(R.id.rlListView);
		// addView throws IllegalStateException if a view already has a parent; the exception is
		// caught so onCreate goes on without the bars being placed.
		try {
			layoutMain.addView(layoutHeader, paramsHeader);
			layoutMain.addView(layoutControl, paramsControl);
			rl_listView.setLayoutParams(paramsListView);
		} catch (IllegalStateException e) {
		}
		/**
		 * 设置标题
		 */
		if(null != mGroupInfo) {
			((TextView)findViewById(R.id.tvHeaderTitle)).setText(mGroupInfo.getGroupBaseInfoParcel().getGroupName());
		}
	}
	
	
	/**
	 * Builds a query for this group's messages in ascending receive_date order, e.g. group id 12
	 * gives "group_id = 12", with distinct=true added to the URI. Throws on a null handler. In
	 * async mode doQuery returns null and the rows arrive through onQueryComplete; in sync mode
	 * the cursor is returned. With no group set it returns null and queries nothing.
	 */
	private Cursor getCursor(MyAdapter.MyQueryHandler queryhandler, String filter, boolean async) {		
		if (queryhandler == null) {
			throw new IllegalArgumentException();
		}
		
		Cursor cursor = null;
		if(null != mGroupInfo) {		
			String where = "group_id = " + mGroupInfo.getGroupBaseInfoParcel().getGroupId();
			String orderBy = "receive_date ASC";
			Uri uri = MyClubStore.GroupMsgColumns.CONTENT_URI;
			uri = uri.buildUpon().appendQueryParameter("distinct", "true").build();

			cursor = queryhandler.doQuery(uri,
					null,
					where,
					null,
					orderBy,
					async);

			if(cursor != null) {
				if (async) {
					initCursor(cursor,false);
				}
			}		
		}
		return cursor;
	}
	
	/**
	 * Installs the new cursor in the adapter, then updates the controls: rows present shows the
	 * delete button and hides the prompt, while zero rows or no cursor shows the "no messages"
	 * prompt and hides delete. Once onDestroy has cleared mAdapter, late query results are just
	 * closed.
	 */
	public void initCursor(Cursor cursor, boolean hasMore) {
		if (mAdapter != null) {
			mAdapter.changeCursor(cursor);	

			// Checks mCursor rather than the argument because changeCursor closes and drops the
			// cursor when the activity is finishing.
			if(mCursor == null) {
				findViewById(R.id.ivDelete).setVisibility(View.GONE);
				findViewById(R.id.tvPrompt).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.myclub_no_messages));
				closeContextMenu();
			} else {
				if(cursor.getCount() > 0) {
					findViewById(R.id.tvPrompt).setVisibility(View.INVISIBLE);
					findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
				} else {
					((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.myclub_no_messages));
					findViewById(R.id.tvPrompt).setVisibility(View.VISIBLE);
					findViewById(R.id.ivDelete).setVisibility(View.GONE);
				}
			}		
		} else if (null != cursor) {
			cursor.close();
		}
	}
	
	
	/**
	 * Cursor adapter that binds each row by hand from columns looked up by name, and owns the
	 * query handler that loads rows in two stages.
	 */
	class MyAdapter extends SimpleCursorAdapter {
		private GroupMessageListActivity mActivity = null;
		private MyQueryHandler mQHandler = null;		
		
		
		/**
		 * Column positions taken from the latest non-null cursor; they stay 0 until the first
		 * cursor arrives.
		 */
		private int IDX_NICK;
		private int IDX_BODY;
		private int IDX_DATE;
		private int IDX_READ;
		private int IDX_TYPE;

		public MyAdapter(Context context, GroupMessageListActivity activity, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			mQHandler = new MyQueryHandler(context.getContentResolver());
			// The cursor passed in at creation is null, so no indices are read here.
			getColumnIndices(c);
		}

		public MyQueryHandler getQueryHandler() {
			return mQHandler;
		}
		
		public void setActivity(GroupMessageListActivity newactivity) {
			mActivity = newactivity;
		}

		private void getColumnIndices(Cursor cursor) {
			if (cursor != null) {
				IDX_NICK = cursor.getColumnIndexOrThrow("nick_name");
				IDX_BODY = cursor.getColumnIndexOrThrow("body");
				IDX_DATE = cursor.getColumnIndexOrThrow("date");
				IDX_READ = cursor.getColumnIndexOrThrow("read");
				IDX_TYPE = cursor.getColumnIndexOrThrow("msg_type");				
			}
		}
		
		@Override
		public void changeCursor(Cursor cursor) {
			// A cursor that arrives while the activity is finishing is closed and replaced by null
			// so it cannot leak.
			if (mActivity.isFinishing() && cursor != null) {
				cursor.close();
				cursor = null;
			}
			// Passing the current cursor again is skipped, because the base changeCursor closes
			// the old cursor and would close the one in use.
			if (cursor != mActivity.mCursor) {
				mActivity.mCursor = cursor;
				getColumnIndices(cursor);
				super.changeCursor(cursor);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			// The holder caches the child view lookups so bindView does not search the tree for
			// every row.
			ViewHolder vh = new ViewHolder();
			vh.ryListItem = (LinearLayout)view.findViewById(R.id.ryListItem);
			vh.tvNick = (TextView)view.findViewById(R.id.tvNickName);
			vh.line1 = (TextView)view.findViewById(R.id.line1);
			vh.tvDate  = (TextView)view.findViewById(R.id.tvDate);		
			view.setTag(vh);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ViewHolder vh = (ViewHolder)view.getTag();
			
			// mActivity.mCursor is the same object as the cursor argument, which the base adapter
			// has already moved to this row.
			String nickname =  mActivity.mCursor.getString(IDX_NICK);
			String body =  mActivity.mCursor.getString(IDX_BODY);
			long date = mActivity.mCursor.getLong(IDX_DATE);
			int read = mActivity.mCursor.getInt(IDX_READ);
			boolean isRead = false;
			if(read == 0) {
				isRead = false;
			} else {
				isRead = true;
			}			
			
			int msgType = mActivity.mCursor.getInt(IDX_TYPE);		
			// Equal start and end times produce a single timestamp with weekday, date, year and
			// time.
			String time = DateUtils.formatDateRange(context, date, date,
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
			
			vh.tvNick.setText(nickname);
			vh.line1.setText(body);
			vh.tvDate.setText(time);
			
			// msg_type 1 uses the receive background; every other value uses the send background.
			int resid = R.drawable.bg_msg_send;
			switch (msgType) {
			case 1:
				resid = R.drawable.bg_msg_receive;
				break;
			}
			
			// Unread messages (read = 0) are drawn in bold.
			if(isRead) {
				vh.line1.getPaint().setFakeBoldText(false);
			} else {
				vh.line1.getPaint().setFakeBoldText(true);
			}
			
			vh.ryListItem.setBackgroundResource(resid);
			vh.line1.setTextColor(0xFF32464F);
			vh.tvNick.setTextColor(Color.BLACK);
			vh.tvDate.setTextColor(Color.BLACK);
		}
		/**
		 * Loads the first 100 rows quickly, then the full result if the first batch may have been
		 * cut off.
		 */
		class MyQueryHandler extends AsyncQueryHandler {
			class QueryArgs {
				public Uri uri;
				public String[] projection;
				public String selection;
				public String[] selectionArgs;
				public String sortOrder;
			}

			MyQueryHandler(ContentResolver res) {
				super(res);
			}

			public Cursor doQuery(Uri uri, String[] projection, String selection,
					String[] selectionArgs, String sortOrder, boolean async) {
				if (async) {
					// Get 100 results first, which is enough to allow the user to view no more than
					// a screen at a time
					

					Uri limituri = uri.buildUpon().appendQueryParameter("limit", "100").build();
					// The cookie keeps the URI without the limit so the full query can be sent
					// afterwards.
					QueryArgs args = new QueryArgs();
					args.uri = uri;
					args.projection = projection;
					args.selection = selection;
					args.selectionArgs = selectionArgs;
					args.sortOrder = sortOrder;

					// Token 0 marks the limited first stage.
					startQuery(0, args, limituri, projection, selection, selectionArgs, sortOrder);
                    
					// Async callers always get null and receive the cursor through
					// onQueryComplete.
					return null;
				}
				ContentResolver resolver = mActivity.getContentResolver();
                if (resolver == null) {
                    return null;
                }
				// Sync mode queries the resolver directly on the calling thread.
				return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
			}

            @Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				// Each stage's result replaces the shown cursor, so the full result takes the
				// place of the first 100 rows.
				mActivity.initCursor(cursor, (cookie != null));
				// Only a token-0 result with 100 or more rows starts the full query, e.g. 100 rows
				// leads to a token-1 query and 40 rows stops here. The second query's null cookie
				// keeps it from repeating.
				if (token == 0 && cookie != null && cursor != null && cursor.getCount() >= 100) {
					// Issue the entire query now
					QueryArgs args = (QueryArgs) cookie;
					startQuery(1, null, args.uri, args.projection, args.selection,
							args.selectionArgs, args.sortOrder);
				}
			}
		}
	}
	
	/**
	 * Holds the row's child views, saved by newView in the view's tag.
	 */
	class ViewHolder {
		public LinearLayout ryListItem;
		public TextView tvNick;
		public TextView line1;
		public TextView tvDate;
	}
}
