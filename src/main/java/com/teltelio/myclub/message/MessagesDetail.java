/*
 * Shows the conversation with one club user and lets the user send, forward and delete messages.
 * The peer is set from intent extras; when an "id" is given, the parcel is reloaded from the
 * message store by that user id. The list is filled asynchronously by MyAdapter's query handler,
 * which reads MessagesColumns rows filtered by user_id and sorted by receive_date. A first query
 * is limited to 100 rows, and a second unlimited query runs when that limit is hit.
 * MyAdapter.changeCursor keeps the activity's mCursor equal to the adapter's cursor, and the
 * context menu, item clicks and bindView all read rows through mCursor. A bound
 * MyClubClientService sends messages, and its WM_FRIENDMSG_NOTIFY callback re-runs the query.
 */
package com.teltelio.myclub.message;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import com.teltelio.myclub.parcel.MessagesParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.provider.MyClubDBMsgManager;
import com.teltelio.myclub.provider.MyClubStore;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

public class MessagesDetail extends ListActivity implements View.OnClickListener , TeltelioDefs, CommandUtils{

	private static final String TAG = "MessagesDetail";
	private static final boolean DBG = false;
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int REQ_CODE_DEL       = 0;
	private static final int REQ_CODE_INPUT     = 1;
	
	/**
	 * Item ids for the two context-menu entries added in onCreateContextMenu.
	 */
	private final int ForwardMENU=18;
	private final int DeleteMENU=19;
	
	private IMyClubClientService mService = null;
	
	private MessagesParcel mParcel = null;
	private String mNickName;
	private MyAdapter mAdapter = null;
	private ListView mListView = null;
	private Cursor mCursor = null;
	private EditText mSendView;
	/**
	 * -1 means no "id" extra was given; getCursor and the send and delete paths test for it.
	 */
	private long userId = -1;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.myclub_messages_detail);
		
		TeltelioHwnd.addActivityClub(this);
		
		// The service is started explicitly and then bound with flags 0, so the binding does not
		// create it by itself. The callback is registered only once onServiceConnected runs.
		Intent intent = new Intent(this, MyClubClientService.class);
        startService(intent);
        bindService(intent, mServiceConnect, 0);
		
		intent = getIntent();
		if(intent != null){
			mParcel = intent.getParcelableExtra("Parcelable");
			userId = intent.getLongExtra("id", -1);
			mNickName = intent.getStringExtra("name");
			
			// An explicit user id takes priority, so a parcel passed as an extra is replaced by
			// the stored one.
			if(userId != -1){
				mParcel = MyClubDBMsgManager.queryStructMsgInfoByUserID(this , userId);
			}
		}
		
		init();

    	mListView = getListView();
        mListView.setOnCreateContextMenuListener(this);
        mListView.setTextFilterEnabled(true);
        mListView.setSelector(R.drawable.backg_transparency);
        mListView.setDivider(null);
		
        // A retained adapter is re-pointed at this activity instance, because changeCursor and
        // doQuery reach back through mActivity.
        mAdapter = (MyAdapter) getLastNonConfigurationInstance();
        if (mAdapter != null) {
            mAdapter.setActivity(this);
            setListAdapter(mAdapter);
        } else {
            // The adapter starts with no cursor and empty column mappings; bindView fills each row
            // itself.
            mAdapter = new MyAdapter(getApplication(), this,
                    R.layout.list_item_myclub_msg, null, // cursor
                    new String[] {},
                    new int[] {});
            mAdapter.setActivity(this);
            setListAdapter(mAdapter);
            // With async true this returns null, and rows arrive later through onQueryComplete and
            // initCursor.
            getCursor(mAdapter.getQueryHandler(), null, true);
        }
        
        mListView.setOnItemClickListener(mItemListener);
        
        registerForContextMenu(mListView); 
	}

	/*
	 * 上下文菜单
	 **/
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.add(0, ForwardMENU, 0, getString(R.string.forwarding));
		menu.add(0, DeleteMENU, 0, getString(R.string.go_delete));
		menu.setHeaderIcon(R.drawable.baidumap_search);
		menu.setHeaderTitle(R.string.myclub_operate_message);
	}

	/**
	 *菜单功能选择 
	 **/
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = menuInfo.position;
        // Relies on mCursor being the adapter's cursor, so the menu's row position indexes the
        // same rows that are on screen.
        mCursor.moveToPosition(position);
		
		boolean superReslut =true;
		
		switch (item.getItemId()) {
		case ForwardMENU:
			// An empty or null body is forwarded as "".
			String messageBody = "";
			if (!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndexOrThrow("body")))) {
				messageBody = mCursor.getString(mCursor.getColumnIndexOrThrow("body"));
			}
			Intent inten = new Intent();
			inten.setClass(this, SendMessages.class);
			inten.putExtra("title_name", messageBody);
			startActivity(inten);
			break;
		case DeleteMENU:
			// Deletes a single row by _id. The success toast shows only when exactly one row was
			// removed, but the list is re-queried either way.
			int id =mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
			try {
				int result = MyClubDBMsgManager.deleteMessageById(this, id) ;
				if(1 == result){
					Toast.makeText(this, 
							getString(R.string.myclub_success_del_msg), 
							Toast.LENGTH_SHORT).show();
				}
				getCursor(mAdapter.getQueryHandler(), null, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			// Unknown items go to the framework, and its result is returned unchanged.
			superReslut = super.onContextItemSelected(item);
			break;
		}
		
		return superReslut ;
	}
	
	ServiceConnection mServiceConnect = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = IMyClubClientService.Stub.asInterface(service);
            try {
                mService.registerCallback(mServiceCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };
	
    private IMyClubClientServiceCallBack mServiceCallback = new IMyClubClientServiceCallBack.Stub() {

        @Override
        public void cbMsgSocketUserInfo(UserParcel obj) throws RemoteException {
        }

        @Override
        public void cbMsgSocketDestInfo(DestinationInfoParcel inputPoi) throws RemoteException {
        }

        @Override
        public void cbMsgSocketUpdate(int status) throws RemoteException {
            // Only WM_FRIENDMSG_NOTIFY reloads the conversation; every other status is ignored.
            switch (status) {
                case WM_FRIENDMSG_NOTIFY:
                    getCursor(mAdapter.getQueryHandler(), null, true);
                    break;
            }
        }

        @Override
        public void cbMsgSocketFindUserResult(UserStatusInfoParcel[] result) throws RemoteException {
        }

        @Override
        public void cbMsgSocketAddFriend(AddFriendParcel parcel) throws RemoteException {
        }

        @Override
        public void cbMsgSocketDeleteFriend(String nFriend) throws RemoteException {
        }

        @Override
        public void cbMsgSocketCreateGroupSucc(int nGroupId) throws RemoteException {
        }

        @Override
        public void cbMsgSocketGroupInfo(GroupInfoParcel parcel) throws RemoteException {
        }

        @Override
        public void cbMsgFindGroupResult(GroupInfoParcel[] parcel) throws RemoteException {
        }

        @Override
        public void cbMsgSocketFriendPOIInfo(FriendPoiParcel info)
                throws RemoteException {
            
        }
    };
    
    AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping a row marks it read (read = 1) if it was 0. The list is not re-queried here,
            // so the row stays bold until the next reload.
            mCursor.moveToPosition(position);

            long msgId = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
            int read = mCursor.getInt(mCursor.getColumnIndexOrThrow("read"));

            if (read==0) {
                MyClubDBMsgManager.updateMessage(getApplicationContext(), msgId, 1);
            }
        }
        
    };
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
            // The callback is unregistered before unbinding, while mService is still usable.
            if (mService!=null && mServiceCallback != null)
                mService.unregisterCallback(mServiceCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        unbindService(mServiceConnect);
		
		if (mAdapter != null) {
            // After changeCursor the adapter cursor and mCursor are normally the same object. Both
            // are closed, and the fields are cleared so that late query results are closed by
            // initCursor instead of being bound.
            Cursor oldCursor = mAdapter.getCursor();
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = null;
        setListAdapter(null);
        mAdapter = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId() ) {
			case R.id.ivFinish:
				finish();
				break;
			case R.id.ivDelete:
				Intent inten = new Intent(this, ClearRecordActivity.class);
				inten.putExtra("title_name", getString(R.string.myclub_clear));
				startActivityForResult(inten, REQ_CODE_DEL);
				break;
			// This listener is registered only when the built-in input system is turned off (see
			// init). The text is then edited in InputNameActivity, and the result comes back as
			// REQ_CODE_INPUT.
			case R.id.etMessage: 
				String value = mSendView.getText().toString(); 
				Intent intent = new Intent();
				intent.setClass(this, InputNameActivity.class);
				intent.putExtra("Existing", value);
				intent.putExtra("messages", true);
				startActivityForResult(intent, REQ_CODE_INPUT);
				break;
			case R.id.tvSendMsg:
				if (mService != null) { 
					try {
						// Nothing is sent while the main TCP link is down. If the check itself
						// throws, the send is still attempted.
						if (!mService.isMainTcpConnected()) {
							break;
						}
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
					String value1 = mSendView.getText().toString();
					if(!TextUtils.isEmpty(value1)){ 
						// The recipient is userId when it is set, otherwise the parcel's user id.
						// For example, userId 42 gives ids = {"42"}.
						String[] ids = new String[1]; 
						if (userId != -1) {
							ids[0] = String.valueOf(userId);
						} else if(mParcel != null){
							ids[0] = String.valueOf(mParcel.getUser_id());
						}
						
						try {
							boolean result = mService.sendMsgToFriend(ids, value1);
							if(result){
								Toast.makeText(this, 
										getString(R.string.myclub_send_success), 
										Toast.LENGTH_SHORT).show(); 
							}  
							// The list is reloaded and the field is cleared whether or not
							// sendMsgToFriend reported success.
							getCursor(mAdapter.getQueryHandler(), null, true);
						} catch (RemoteException e) { 
							e.printStackTrace();
						}  
						mSendView.setText(null);
					}
				} 
				break;
		}
	}
	
    /**
     * Builds a literal where-clause from the parcel's user id, or from userId when there is no
     * parcel. For example, a parcel user id of 42 gives "user_id = 42" with receive_date ASC. All
     * shown callers pass async true, and doQuery then returns null, so the initCursor branch below
     * does not run for them.
     */
    private Cursor getCursor(MyAdapter.MyQueryHandler qh, String filter, boolean async) {
        if (qh == null) {
            // A null handler is rejected outright rather than being treated as an empty result.
            throw new IllegalArgumentException();
        }
        
        String orderby = "receive_date ASC";
        String where = null;
        if (mParcel == null) {
        	where = "user_id = " + userId;
        } else {
        	where = "user_id = " + mParcel.getUser_id();
        }
        
        Cursor ret = qh.doQuery(MyClubStore.MessagesColumns.CONTENT_URI, null, where, null,
                orderby, async);
        if (ret != null && async) {
            initCursor(ret, false);
        }
        return ret;
    }
    
    /**
     * Called with each finished query. When the adapter is gone (after onDestroy) the cursor is
     * closed and discarded. Otherwise changeCursor updates mCursor, and the view state follows
     * from it: no cursor or zero rows shows the "no messages" prompt and hides the delete button,
     * while any rows hide the prompt and show the delete button.
     */
    public void initCursor(Cursor newCursor, boolean isLimited) {
        if (mAdapter == null) {
            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }
        mAdapter.changeCursor(newCursor);

        if (mCursor == null) {
        	findViewById(R.id.ivDelete).setVisibility(View.GONE);
        	((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.myclub_no_messages));
        	((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.VISIBLE);
    		closeContextMenu();
		} else if (newCursor.getCount() <= 0) {
			((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.myclub_no_messages));
			findViewById(R.id.tvPrompt).setVisibility(View.VISIBLE);
    		findViewById(R.id.ivDelete).setVisibility(View.GONE);
		} else {
    		findViewById(R.id.tvPrompt).setVisibility(View.INVISIBLE);
    		findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
		}
    }
	
	/**
	 * Inflates the shared header and bottom control bar, pins them to the top and bottom of the
	 * main layout, and lays the list between them by view id. The up and down arrows are hidden.
	 */
	private void init(){
		
		LayoutInflater factory = LayoutInflater.from(this);
		
		RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.main);
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(R.layout.control_down_close_delete_updown, null);
		LinearLayout layoutHeader = (LinearLayout) viewHeader.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl
				.findViewById(R.id.control_down_close_delete_updown);
		
		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivDelete).setOnClickListener(this);
		findViewById(R.id.tvSendMsg).setOnClickListener(this);
		viewControl.findViewById(R.id.ivUp).setVisibility(View.GONE);
		viewControl.findViewById(R.id.ivDown).setVisibility( View.GONE);
		
		mSendView = (EditText) findViewById(R.id.etMessage);
		// When the built-in input system is off, the field takes no keyboard input, and a tap
		// opens InputNameActivity instead.
		if (!TeltelioConfig.getInstance().getInputSystem()) {
            mSendView.setOnClickListener(this);
            mSendView.setInputType(EditorInfo.TYPE_NULL);
        }
		
		RelativeLayout.LayoutParams paramtopcontrols = 
			new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paramtopcontrols.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		RelativeLayout.LayoutParams paramfootcontrols = 
			new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paramfootcontrols.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		RelativeLayout.LayoutParams paramlist = 
			new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		paramlist.addRule(RelativeLayout.ABOVE, R.id.control_down_close_delete_updown);
		paramlist.addRule(RelativeLayout.BELOW, R.id.header_title);
		
		RelativeLayout rlListView = (RelativeLayout) findViewById( R.id.rlListView);
		// Any IllegalStateException from addView or setLayoutParams is ignored, which leaves the
		// layout as inflated.
		try {
            layoutMain.addView(layoutHeader, paramtopcontrols);
            layoutMain.addView(layoutControl, paramfootcontrols);
            rlListView.setLayoutParams(paramlist);
        } catch (IllegalStateException e) {
        }
		// The title is the parcel's nick name, then the intent's "name", then the unknown-user
		// string. A null parcel name falls back to mNickName, but an empty one skips straight to
		// the unknown-user string.
		String name = null ;
		if(mParcel != null){
			name =mParcel.getNick_name() ;
		}
		if(null == name){
			name = mNickName;
		}
		if(TextUtils.isEmpty(name)){
			name = getString(R.string.myclub_unknown_user);
		}
		
		((TextView)findViewById(R.id.tvHeaderTitle)).setText(
				name);
	}
	
    /**
     * Row views cached on each item view's tag by newView and read back in bindView.
     */
    private class ViewHolders {
    	
		LinearLayout ryListItem;
		TextView line1;
		TextView line2;
		TextView tvDate; 
	}
	
	/**
	 * Keeps the hosting activity's mCursor in step with its own cursor and owns the
	 * AsyncQueryHandler used for loading.
	 */
	class MyAdapter extends SimpleCursorAdapter{
		
    	private MessagesDetail mActivity = null;
        private MyQueryHandler mQueryHandler = null;
		
		public MyAdapter(Context context, MessagesDetail activity, int layout, Cursor c,
	            String[] from, int[] to) {
	        super(context, layout, c, from, to);
	        mQueryHandler = new MyQueryHandler(context.getContentResolver());
	        getColumnIndices(c);
	    }
		
		public MyQueryHandler getQueryHandler() {
	        return mQueryHandler;
	    }

	    public void setActivity(MessagesDetail newactivity) {
	        mActivity = newactivity;
	    }

	    private void getColumnIndices(Cursor cursor) {
	        
	    }

	    @Override
	    public void changeCursor(Cursor cursor) {
	        // After finish() has begun, an incoming cursor is closed and treated as null, so
	        // initCursor shows the empty state.
	        if (mActivity.isFinishing() && cursor != null) {
	            cursor.close();
	            cursor = null;
	        }
	        // Swaps only when the cursor really changes. The framework's changeCursor also closes
	        // the previous cursor.
	        if (cursor != mActivity.mCursor) {
	            mActivity.mCursor = cursor;
	            getColumnIndices(cursor);
	            super.changeCursor(cursor);
	        }
	    }
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			
			final View v =  super.newView(context, cursor, parent);
			
			ViewHolders vh = new ViewHolders();
			vh.ryListItem =(LinearLayout) v.findViewById(R.id.ryListItem);
			vh.line1 = (TextView) v.findViewById(R.id.line1);
			vh.tvDate = (TextView) v.findViewById(R.id.tvDate);
			
			v.setTag(vh);
			
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			
			// Values are read through the activity's mCursor rather than the cursor parameter.
			// This works because the adapter has already moved that same cursor to this row.
			ViewHolders vh = (ViewHolders)view.getTag(); 
			
			MessagesDetail.this.mCursor.getString(MessagesDetail.this.mCursor.getColumnIndexOrThrow("nick_name"));
			String body = MessagesDetail.this.mCursor.getString(MessagesDetail.this.mCursor.getColumnIndexOrThrow("body"));
			long date = MessagesDetail.this.mCursor.getLong(MessagesDetail.this.mCursor.getColumnIndexOrThrow("date"));
			boolean bfakebold;
			// Unread rows (read == 0) are drawn bold and read rows normally, as applied further
			// down.
			if (MessagesDetail.this.mCursor.getInt(MessagesDetail.this.mCursor.getColumnIndexOrThrow("read")) == 0) { 
				bfakebold = false;
			}else{
				bfakebold = true;
			}
			
			int type = MessagesDetail.this.mCursor.getInt(MessagesDetail.this.mCursor.getColumnIndexOrThrow("msg_type"));
			
			int nResId = R.drawable.bg_msg_send ;
			
			String line1 ;
			
			line1 = DateUtils.formatDateRange(context, date, date, DateUtils.FORMAT_SHOW_DATE| 
					DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY |
					DateUtils.FORMAT_SHOW_TIME);
			vh.tvDate.setText(line1);
			vh.line1.setText(body);
			// msg_type 0 uses the sent bubble and 1 the received bubble; any other value keeps the
			// sent default.
			switch (type) {
			case 0: 
				nResId = R.drawable.bg_msg_send ;
				break;
			case 1: 
				nResId = R.drawable.bg_msg_receive ;
				break;
			}
			
			if(bfakebold){
				vh.line1.getPaint().setFakeBoldText(false);
			}else {
				vh.line1.getPaint().setFakeBoldText(true);
			}
			vh.ryListItem.setBackgroundResource(nResId) ; 
			vh.line1.setTextColor(0xFF32464F);
			vh.tvDate.setTextColor(0xFF000000);
		}

		class MyQueryHandler extends AsyncQueryHandler {
			/**
			 * @param cr The content resolver to use
			 */
			MyQueryHandler(ContentResolver cr) {
				super(cr);
			}

			/**
			 * create a cursor for the listview, using smart query strategy
			 * 
			 * @param uri Uri to query
			 * @param projection projection to use
			 * @param selection selection to use
			 * @param selectionArgs selection args to use
			 * @param orderBy how to order the results
			 * @param async if true, use the async query handler, otherwise do a
			 *            direct query
			 */
			public Cursor doQuery(Uri uri, String[] projection, String selection,
			        String[] selectionArgs, String orderBy, boolean async) {
			    // Runs a first query with a "limit" of 100 on the URI and passes the full
			    // arguments as the cookie under token 0, then returns null. The non-async path
			    // queries directly and returns the cursor.
			    if (async) {
			        // Get 100 results first, which is enough to allow the user to
			        // view the
			        // first "page" Smart query
			        Uri limituri = uri.buildUpon().appendQueryParameter("limit", "100").build();

			        QueryArgs args = new QueryArgs();
			        args.uri = uri;
			        args.projection = projection;
			        args.selection = selection;
			        args.selectionArgs = selectionArgs;
			        args.orderby = orderBy;
			        startQuery(0, args, limituri, projection, selection, selectionArgs, orderBy);
			        return null;
			    }
			    ContentResolver resolver = mActivity.getContentResolver();
			    if (resolver == null) {
			        return null;
			    }

			    return resolver.query(uri, projection, selection, selectionArgs, orderBy);
			}

			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			    // A non-null cookie marks the limited first query.
			    mActivity.initCursor(cursor, cookie != null);
			
			    // check unlimited query
			    if (token == 0 && cookie != null && cursor != null
			            && cursor.getCount() >= 100) {
			        QueryArgs qArgs = (QueryArgs) cookie;
			        startQuery(1, null, qArgs.uri, qArgs.projection, qArgs.selection,
			                qArgs.selectionArgs, qArgs.orderby);
			    }
			}
			
			/**
			 * Holds the unlimited query's arguments between the two queries.
			 */
			class QueryArgs {
			    public Uri uri;
			
			    public String[] projection;
			
			    public String selection;
			
			    public String[] selectionArgs;
			
			    public String orderby;
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){ 
		case REQ_CODE_DEL:
			// Deletes every message of this user, trying the parcel's id before userId, with the
			// id narrowed to int. The toast shows only when the call returns exactly 1, but the
			// list reloads on any confirmed delete.
			if (resultCode == RESULT_OK){
				try {
					int result = 0;
					if(mParcel != null){
						result = MyClubDBMsgManager.deleteMessage(getApplicationContext(), (int)(mParcel.getUser_id()));
					} else if (userId != -1) {
						result = MyClubDBMsgManager.deleteMessage(getApplicationContext(), (int) userId);
					}
					
					if (1 == result) { 
						Toast.makeText(this, 
								getString(R.string.myclub_success_del_msg), 
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}   
				getCursor(mAdapter.getQueryHandler(), null, true);
			} 
			break;
		case REQ_CODE_INPUT:
			if(resultCode == RESULT_OK){
				// Puts the edited text from the "input" extra into the field and moves the caret
				// to its end.
				String content=data.getStringExtra("input");
				mSendView.setText(content);
				mSendView.setSelection(mSendView.getText().length());
			}
			break;
		}
	}
}
