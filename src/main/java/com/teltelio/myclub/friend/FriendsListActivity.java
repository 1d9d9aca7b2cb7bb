/*
 * Shows the signed-in user's friends from the club user table in a list and opens a chosen friend,
 * or returns that friend to the caller when started in message mode. Rows load through the
 * adapter's async query handler: a first query capped at 100 rows, followed by a full query when
 * the cap is reached. Each result passes through initCursor and the adapter's changeCursor, which
 * store it in mCursor; list clicks and onDestroy use that field. A bound client service is asked
 * to refresh the friend list whenever its main TCP link is up. A content observer shows or hides
 * the map button as located, online users come and go.
 */
package com.teltelio.myclub.friend;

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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.teltelio.myclub.MyClubClientService;
import com.teltelio.myclub.UserLocationMapActivity;
import com.teltelio.myclub.message.SendMessages;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.provider.MyClubDBUserManager;
import com.teltelio.myclub.provider.MyClubStore;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.ArrayList;

public class FriendsListActivity extends ListActivity 
        implements View.OnClickListener, TeltelioDefs, CommandUtils {
    private static final String TAG = FriendsListActivity.class.getSimpleName();
    private static final boolean DBG = false;
    
    private static final int MSG_UPDATE_UI = 1;
    
    /**
     * Set from the "messages" intent extra in init; when true, a clicked friend is returned as the
     * activity result instead of opening the friend's info screen.
     */
    private boolean mClubMessage = false;
    private MyAdapter mAdapter = null;
    private MyContentObserver mContentObserver = null;
    /**
     * Mirrors the cursor the adapter currently shows, because MyAdapter.changeCursor writes it;
     * initCursor checks it for null, onListItemClick reads rows from it, and onDestroy closes it.
     */
    private Cursor mCursor = null;
    private IMyClubClientService mService = null;
    /**
     * Records that bindService succeeded at least once, so onDestroy knows whether unbindService
     * is needed.
     */
    private boolean mBound = false;
    private ServiceConnection mServiceConnect = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IMyClubClientService.Stub.asInterface(service);
            try {
                // Asks for a friend list refresh only while the service reports its main TCP link
                // as connected; otherwise the list shows what the local table already holds.
                if(mService.isMainTcpConnected()){
                	mService.requestAllFriendList();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view_activity);
        TeltelioHwnd.addActivityClub(this);
   		init();
   		
        // The Handler is created on the UI thread, so onChange runs there and may touch views
        // directly.
        mContentObserver = new MyContentObserver(new Handler());
        getContentResolver().registerContentObserver(MyClubStore.UserColumns.CONTENT_URI, true, mContentObserver);
        
        // Reuses an adapter retained across a configuration change, if there is one, so its cursor
        // is not queried again here.
        mAdapter = (MyAdapter) getLastNonConfigurationInstance();
        if (mAdapter != null) {
            setListAdapter(mAdapter);
        } else {
            mAdapter = new MyAdapter(getApplication(), this, 
                    R.layout.list_item_friend_icon, null, new String[]{}, new int[]{});
            setListAdapter(mAdapter);
            // A new adapter starts with no cursor; this async query fills it later through
            // MyQueryHandler.onQueryComplete.
            getMyFriendsCursor(mAdapter.getQueryHandler(), null, true);
        }
    }
    
    /**
     * Adds the header bar and the bottom control bar to the main layout, wires the control
     * buttons, and reads the message-mode extra.
     */
    private void init(){
    	LayoutInflater factory = LayoutInflater.from(this);
    	RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.main);
    	
    	View viewHeader = factory.inflate(R.layout.header_title, null);
    	View viewControl = factory.inflate(R.layout.control_down_detail_myfriend, null);
    	
    	LinearLayout layoutHeader = (LinearLayout)viewHeader.findViewById(R.id.header_title);
    	LinearLayout layoutControl = (LinearLayout)viewControl.findViewById(R.id.control_down_detail_myfriend);
    	
    	viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
    	viewControl.findViewById(R.id.ivExploreMap).setOnClickListener(this);
    	viewControl.findViewById(R.id.ivNearUser).setVisibility(View.VISIBLE);
    	viewControl.findViewById(R.id.ivSearchUser).setVisibility(View.VISIBLE);
    	viewControl.findViewById(R.id.ivNearUser).setOnClickListener(this);
    	viewControl.findViewById(R.id.ivSearchUser).setOnClickListener(this);
    	
    	RelativeLayout.LayoutParams header = new RelativeLayout.LayoutParams(
    			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	header.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	
    	RelativeLayout.LayoutParams control = new RelativeLayout.LayoutParams(
    			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	control.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	
    	// The list area is placed between the header (top) and the control bar (bottom), so its
    	// rules refer to the ids of those two views.
    	RelativeLayout.LayoutParams listview = new RelativeLayout.LayoutParams(
    			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    	listview.addRule(RelativeLayout.ABOVE, R.id.control_down_detail_myfriend);
    	listview.addRule(RelativeLayout.BELOW, R.id.header_title);
    	
    	RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);
    	// addView throws IllegalStateException when the child already has a parent; the exception
    	// is swallowed and the title and extras below are still set.
    	try{
    		layoutMain.addView(layoutHeader, header);
    		
    		layoutMain.addView(layoutControl, control);
    		rlListView.setLayoutParams(listview);
    	}catch(IllegalStateException e){
    	}
    	
    	((TextView) findViewById(R.id.tvHeaderTitle)).setText(R.string.my_friends);
    	    	
    	Intent intent = getIntent();
    	if( intent != null ){
    		mClubMessage = intent.getBooleanExtra("messages", false);
    	}
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Binds the first time through; on later resumes with a live binding it asks for a fresh
        // list right away, as onServiceConnected does after a new binding.
        if (mService == null) {
            Intent intent = new Intent(this, MyClubClientService.class);
            // Flags 0 means no BIND_AUTO_CREATE, so the connection only comes up if the service is
            // already running; the OR keeps mBound true once any bind has succeeded.
            mBound = bindService(intent, mServiceConnect, 0) || mBound;
        } else{
        	try {
        		if(mService.isMainTcpConnected()){
        			mService.requestAllFriendList();
        		}
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        
        // Re-queries on every resume so changes made in other screens, such as an added friend,
        // appear in the list.
        if( mAdapter != null ){
            getMyFriendsCursor(mAdapter.getQueryHandler(), null, true);
        }
        super.onResume();
    }
    
    /**
     * Builds the friend-table query and hands it to the query handler; in async mode the result
     * arrives later through onQueryComplete. The filter argument is not used in the query.
     */
    private Cursor getMyFriendsCursor(MyAdapter.MyQueryHandler queryhandler, String filter, boolean async){
        if (queryhandler == null) {
            throw new IllegalArgumentException();
        }
        // Online users come first, then users are sorted by nickname, and equal nicknames by
        // distance.
        String sortOrder = "online DESC , nick_name ASC , distance ASC";
        Uri uri = MyClubStore.UserColumns.CONTENT_URI;
        uri = uri.buildUpon().appendQueryParameter("distinct", "true").build();
        Cursor ret = null;
        ret = queryhandler.doQuery(uri, null, null, null, sortOrder, async);
        if( ret != null && async ){
            initCursor(ret, false);
        }
        return ret;
        
    }
    
    /**
     * Hands the new cursor to the adapter, then switches between the list and the "no friend"
     * prompt. A null cursor, or a cursor with zero rows, shows the prompt and hides both the list
     * and the map button. The isLimited flag is not read.
     */
    public void initCursor(Cursor newCursor, boolean isLimited) {
        if( mAdapter != null ){
            mAdapter.changeCursor(newCursor);

            // changeCursor has just assigned mCursor, so null here means the new cursor was null
            // or was dropped because the activity is finishing.
            if (mCursor == null) {
            	TextView tvPrompt = (TextView)findViewById(R.id.tvPrompt);
            	tvPrompt.setText(getString(R.string.myclub_no_friend));
                findViewById(R.id.tvPrompt).setVisibility(View.VISIBLE);
                findViewById(R.id.ivExploreMap).setVisibility(View.GONE);
                getListView().setVisibility(View.INVISIBLE);
                closeContextMenu();
            } else{
            	int cur_friend = newCursor.getCount();
            	if( cur_friend <= 0){
                	TextView tvPrompt = (TextView)findViewById(R.id.tvPrompt);
                	tvPrompt.setText(getString(R.string.myclub_no_friend));
                	findViewById(R.id.tvPrompt).setVisibility(View.VISIBLE);
                	findViewById(R.id.ivExploreMap).setVisibility(View.GONE);
                	getListView().setVisibility(View.INVISIBLE);
                } else{
                	int users_cursor = newCursor.getCount();
                	findViewById(R.id.tvPrompt).setVisibility(View.GONE);
                	getListView().setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Positions the shared cursor on the clicked row; the list rows come from this same
        // cursor, so the position lines up with the row.
        mCursor.moveToPosition(position);
        
    	UserParcel mUserParcel = new UserParcel();
    	// Each column is looked up by name, so a missing column throws IllegalArgumentException
    	// from getColumnIndexOrThrow.
    	mUserParcel.setUser_id(mCursor.getLong(mCursor.getColumnIndexOrThrow(
				"user_id")));
		// Text fields are copied only when non-empty, so a null or empty column leaves the
		// parcel's default value in place.
		if(!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"user_name")))){
			mUserParcel.setUser_name(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"user_name")));
		}
		if(!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"nick_name")))){
			mUserParcel.setNick_name(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"nick_name")));
		}
		mUserParcel.setOnline(mCursor.getInt(mCursor.getColumnIndexOrThrow(
				"online")));
		mUserParcel.setDistance(mCursor.getFloat(mCursor.getColumnIndexOrThrow(
				"distance")));
		mUserParcel.setLongitude(mCursor.getLong(mCursor.getColumnIndexOrThrow(
				"longitude")));
		mUserParcel.setLatitude(mCursor.getLong(mCursor.getColumnIndexOrThrow(
				"latitude")));
		if(!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"user_info")))){
			mUserParcel.setUser_info(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"user_info")));
		}
		if(!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"vehicle_no")))){
			mUserParcel.setVehicle_no(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"vehicle_no")));
		}
		if(!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"phone")))){
			mUserParcel.setPhone(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"phone")));
		}
		mUserParcel.setSex((byte) mCursor.getInt(mCursor.getColumnIndexOrThrow(
				"sex")));
		mUserParcel.setAge((byte) mCursor.getInt(mCursor.getColumnIndexOrThrow(
				"age")));
		if(!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"email")))){
			mUserParcel.setEmail(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"email")));
		}
		mUserParcel.setBirth(mCursor.getLong(mCursor.getColumnIndexOrThrow(
				"birth")));
		if(!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"city")))){
			mUserParcel.setCity(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"city")));
		}
		mUserParcel.setAuth_type((byte) mCursor.getInt(mCursor.getColumnIndexOrThrow(
				"auth_type")));
		if(!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"brief")))){
			mUserParcel.setBrief(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"brief")));
		}
		mUserParcel.setApply_time(mCursor.getLong(mCursor.getColumnIndexOrThrow(
				"apply_time")));
		if(!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"vehicle_code")))){
			mUserParcel.setVehicle_code(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"vehicle_code")));
		}
		if(!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"interest")))){
			// The interest column holds comma-separated integers; for example "3,12" becomes the
			// list [3, 12]. Every piece goes through Integer.parseInt.
			String[] tempStr = (mCursor.getString(mCursor.getColumnIndexOrThrow(
				"interest"))).split(",");
			ArrayList<Integer> interestlist = new ArrayList<Integer>();
			for(int i = 0; i < tempStr.length; i++){
				interestlist.add(Integer.parseInt(tempStr[i]));
			}
			mUserParcel.setInterest(interestlist);
		}
		if(!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"industry")))){
			mUserParcel.setIndustry(mCursor.getString(mCursor.getColumnIndexOrThrow(
				"industry")));
		}
		
		// In message mode the parcel goes back to the activity that started this one, and this
		// screen closes.
		if(mClubMessage){
			Intent i = new Intent();
			i.setClass(this, SendMessages.class);
			i.putExtra("Parcelable", mUserParcel);
			setResult(RESULT_OK, i);
			finish();
		} else{
			Intent intent = new Intent();
			intent.setClass(this, FriendInfoActivity.class);
			intent.putExtra("Parcelable", mUserParcel);
			startActivity(intent);
		}
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
        case R.id.ivFinish:
            finish();
            break;
        case R.id.ivNearUser:
            // Nearby-user and search screens open only when the service is bound and its TCP link
            // is up; otherwise the tap does nothing.
            if( mService != null ){
                try {
                    if(mService.isMainTcpConnected()){
                        intent.setClass(this, NearUserListActivity.class);
                        startActivity(intent);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            break;
        case R.id.ivSearchUser:
            if( mService != null ){
                try {
                    if(mService.isMainTcpConnected()){
                        intent.setClass(this, SearchUserActivity.class);
                        startActivity(intent);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            break;
        case R.id.ivExploreMap:
            // Picks online users whose longitude and latitude are both non-zero, which is the same
            // filter getCount uses to show or hide this button.
            String selection = "online != 0 AND longitude != 0 AND latitude != 0";
            String sortOrder = "nick_name ASC, distance ASC";
            
            Uri uri = MyClubStore.UserColumns.CONTENT_URI;
            uri = uri.buildUpon().appendQueryParameter("distinct", "true").build();
            // Runs a synchronous query on the UI thread and converts every row into a status
            // parcel for the map screen.
            Cursor cursor = getContentResolver().query(uri, null, selection, null, sortOrder);
            ArrayList<UserStatusInfoParcel> mParcel = new ArrayList<UserStatusInfoParcel>();
            if (cursor != null && cursor.moveToFirst()){
            	do{
            		mParcel.add(MyClubDBUserManager.getUserStatusParcel(cursor));
            	}while(cursor.moveToNext());
            }
            	
            intent.setClass(this, UserLocationMapActivity.class);
            intent.putParcelableArrayListExtra("Parcelable", mParcel);
            startActivity(intent);
            // The cursor is closed only after the parcels are built and the intent is sent, since
            // every parcel is read from it.
            if (cursor != null){
            	cursor.close();
            }
            break;
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Unregisters the observer first so that no onChange runs against views that are being
        // torn down.
        if( mContentObserver != null ){
            getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }   
        if (mAdapter != null) {
            // The adapter's cursor and mCursor are normally the same object; each is closed if
            // non-null.
            Cursor c = mAdapter.getCursor();
            if (c != null) {
                c.close();
            }
        }
        if( mCursor != null ){
            mCursor.close();
        }
        // Unbinds whenever a binding was made, even if the service never connected and mService
        // stayed null.
        if (mBound) {
            unbindService(mServiceConnect);
            mBound = false;
        }
        
        mCursor = null;
        this.setListAdapter(null);
        mAdapter = null;
        mService = null;
        super.onDestroy();
    }
    
    /**
     * Cursor adapter for the friend rows. It binds the nickname, the online icon and the distance
     * itself, using column indices cached from the current cursor, and it owns the async query
     * handler.
     */
    private class MyAdapter extends SimpleCursorAdapter {
        
        /**
         * Needed to check whether the activity is finishing, to update its mCursor field, and to
         * call initCursor when a query completes.
         */
        private FriendsListActivity mActivity;
        
        /**
         * Column indices cached by getColumnIndices each time the cursor changes; bindView relies
         * on them matching the current cursor.
         */
        private int iNickName;
        private int iDistance;
        private int iOnline;
        private int iLongitude;
        private int iLatitude;
        
        private MyQueryHandler mQueryHandler = null;
        
        public MyAdapter(Context context, FriendsListActivity activity, int layout, Cursor cursor,
                String[] from, int[] to) {
            super(context, layout, cursor, from, to);
            mActivity = activity;
            mQueryHandler = new MyQueryHandler(context.getContentResolver());
            getColumnIndices(cursor);
        }
                
        public MyQueryHandler getQueryHandler() {
            return mQueryHandler;
        }

        public final class ViewHolder {
            public TextView tvNickName;
            public ImageView ivOnline;
            public TextView tvDistance;
        }
        
        /**
         * A null cursor leaves the old indices in place, which is harmless because no rows are
         * bound until a real cursor is set.
         */
        private void getColumnIndices(Cursor cursor) {
            if (cursor != null) {
            	iNickName = cursor.getColumnIndexOrThrow("nick_name");
            	iDistance = cursor.getColumnIndexOrThrow("distance");
            	iOnline = cursor.getColumnIndexOrThrow("online");
            	iLongitude = cursor.getColumnIndexOrThrow("longitude");
            	iLatitude = cursor.getColumnIndexOrThrow("latitude");
            }
        }
        
        @Override
        public void changeCursor(Cursor cursor) {
            // A query can finish after the activity has started finishing; its cursor is closed
            // and replaced with null so it is never shown.
            if (mActivity.isFinishing() && cursor != null) {
                cursor.close();
                cursor = null;
            }
            // Skips the swap when the same cursor arrives again, so super.changeCursor, which
            // closes the previous cursor, never closes the cursor that is still in use.
            if (cursor != mActivity.mCursor) {
                mActivity.mCursor = cursor;
                getColumnIndices(cursor);
                super.changeCursor(cursor);
            }
        }

        /**
         * Stores the row's child views in a ViewHolder tag so bindView avoids repeated
         * findViewById calls.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = super.newView(context, cursor, parent);
            ViewHolder vh = new ViewHolder();
            vh.tvNickName = (TextView) v.findViewById(R.id.tvNickName);
            vh.ivOnline = (ImageView) v.findViewById(R.id.ivOnline);
            vh.tvDistance = (TextView) v.findViewById(R.id.tvDistance);
            v.setTag(vh);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder vh = (ViewHolder) view.getTag();
            vh.tvNickName.setText(cursor.getString(iNickName));
            Long bOnline = cursor.getLong(iOnline);
            // Only an online value of exactly 1 counts as online; any other value gets the offline
            // icon and no distance.
            if(1 == bOnline)
            {
                vh.ivOnline.setBackgroundResource(R.drawable.my_friend);
                // A position of (0, 0) means no location, so the distance text is hidden. For
                // example, an online friend at longitude 0 and latitude 0 shows only the nickname
                // and the icon.
                if(cursor.getLong(iLongitude) == 0 && cursor.getLong(iLatitude) == 0){
                	vh.tvDistance.setVisibility(View.GONE);
                } else{
                	int distance = cursor.getInt(iDistance);
                	vh.tvDistance.setVisibility(View.VISIBLE);
                	vh.tvDistance.setText(TeltelioTools.getDistance(context, distance));
                }
            } else{
                vh.ivOnline.setBackgroundResource(R.drawable.my_friend_offline);
                vh.tvDistance.setVisibility(View.GONE);
            }
        }
        
        /**
         * Runs friend queries off the UI thread in two stages: token 0 is the first query, capped
         * at 100 rows, and token 1 is the full query, started only when the cap was reached.
         */
        public class MyQueryHandler extends AsyncQueryHandler {
            
            /**
             * Carries the uncapped query arguments as the cookie of the first query, so
             * onQueryComplete can repeat the query without the limit.
             */
            class QueryArgs {
                public Uri uri;
                public String[] projection;
                public String selection;
                public String[] selectionArgs;
                public String sortOrder;
            }

            public MyQueryHandler(ContentResolver cr) {
                super(cr);
            }

            public Cursor doQuery(Uri uri, String[] projection, String selection,
                  String[] selectionArgs, String sortOrder, boolean async) {
                // In async mode the result is always null here; the cursor is delivered to
                // onQueryComplete instead.
                if( async ){
                    // first query is limited to 100 rows; the full query follows in onQueryComplete
                    Uri limituri = uri.buildUpon().appendQueryParameter("limit", "100").build();
                    
                    QueryArgs args = new QueryArgs();
                    args.uri = uri;
                    args.projection = projection;
                    args.selection = selection;
                    args.selectionArgs = selectionArgs;
                    args.sortOrder = sortOrder;
                    
                    // The capped query goes to limituri, while args keeps the plain uri for the
                    // follow-up full query.
                    startQuery(0, args, limituri, projection, selection, selectionArgs, sortOrder);
                    return null;
                }
                // Synchronous path: the query runs on the calling thread, and the cursor is
                // returned to the caller unchanged.
                ContentResolver resolver = mActivity.getContentResolver();
                if (resolver == null) return null;
                return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
            }
            
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // Every completed query replaces the shown cursor, so the first 100 rows appear
                // quickly and the full result then takes their place.
                mActivity.initCursor(cursor, cookie != null);
                
                // The follow-up runs only after the capped query returns at least 100 rows. For
                // example, 250 friends give 100 rows first, then a token-1 query with a null
                // cookie returns all 250 rows and does not chain again.
                if (token == 0 && cookie != null && cursor != null && cursor.getCount() >= 100) {
                    QueryArgs args = (QueryArgs) cookie;
                    startQuery(1, null, args.uri, args.projection,
                            args.selection, args.selectionArgs, args.sortOrder);
                }
            }
        }
    }
    
    /**
     * Watches the user table and everything under its URI, and refreshes the visibility of the map
     * button when that data changes.
     */
    private class MyContentObserver extends ContentObserver {

        public MyContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
        	// Counts located, online users again on every change; with none, the map button is
        	// hidden.
        	int count = getCount(FriendsListActivity.this, MyClubStore.UserColumns.CONTENT_URI);
					if (count <= 0) {
						findViewById(R.id.ivExploreMap).setVisibility(View.GONE);
					} else {
						findViewById(R.id.ivExploreMap).setVisibility(View.VISIBLE);
					}
        }
    }
    
    /**
     * Returns how many users are online and have non-zero coordinates by asking the provider for
     * count(*). The result is 0 when the query returns null or no row.
     */
    private int getCount(Context context, Uri uri){
    	String selection = "online != 0 AND longitude != 0 AND latitude != 0";
    	String[] cols = {"count(*)"};
    	Cursor cur = context.getContentResolver().query(uri, cols, selection, null, null);
		int count = 0;

		if (cur != null && cur.moveToFirst())
			count = cur.getInt(0);
		if (cur != null)
			cur.close();
		return count;
    }
}
