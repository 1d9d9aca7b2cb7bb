/*
 * Shows the stored club system messages as a list, newest first, and lets the user open one or
 * clear them all. A content observer on the system message URI and the delete confirmation result
 * both start an asynchronous query through the adapter's query handler. When the query completes,
 * the cursor goes to initCursor, which swaps it into the adapter and toggles the empty prompt and
 * the delete button. The adapter's changeCursor keeps the activity's mCursor field pointing at the
 * cursor being shown, and item clicks read from that field. Each query first fetches at most 100
 * rows and fetches the full set only when that limit is reached.
 */
package com.teltelio.myclub.message;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.myclub.parcel.SystemMsgParcel;
import com.teltelio.myclub.provider.MyClubDBSystemMsgManager;
import com.teltelio.myclub.provider.MyClubStore;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.myclub.tools.MyClubUtils;
import com.teltelio.settings.configs.TeltelioHwnd;

public class SystemMsgListActivity extends ListActivity implements View.OnClickListener, TeltelioDefs, CommandUtils{
	
	private static final String TAG = "SystemMsgListActivity";
	private static final boolean DBG = false;
	
	/**
	 * Created in onCreate or reused from a retained instance, and set to null in onDestroy; the
	 * query handler checks for null to discard late results.
	 */
	private MyAdapter mAdapter = null;
	/**
	 * Cursor currently shown by the adapter, written only through MyAdapter.changeCursor; null
	 * until the first query completes.
	 */
	private Cursor mCursor = null;
	
	/**
	 * Request code for the delete confirmation screen, matched again in onActivityResult.
	 */
	private static final int REQ_CODE_DEL = 2;
	
	/**
	 * Created while the activity is constructed on the main thread, so observer callbacks are
	 * posted to the UI thread.
	 */
	private Handler mDbHandler = new Handler();
	private ContentObserver mObserver = new ChangeObserver();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view_activity);
        
        TeltelioHwnd.addActivityClub(this);
        
        init();
        
        // Registered with descendants set to true, so a change to any URI under the system message
        // URI triggers a requery; it is unregistered in onDestroy.
        getContentResolver().registerContentObserver(MyClubStore.SystemMsgColumns.CONTENT_URI, true, mObserver);
        
        // An adapter retained across a configuration change already holds its cursor, so no new
        // query is started in that case.
        mAdapter = (MyAdapter)getLastNonConfigurationInstance();
        if (mAdapter != null){
        	setListAdapter(mAdapter);
    	} else{
    		// No cursor and empty from/to arrays: bindView fills each row itself, and column
    		// indices are read once a cursor arrives.
    		mAdapter = new MyAdapter(getApplication(),
			this,
			R.layout.myclub_list_item_message_icon,
			null,
			new String[] {},
			new int[] {});
    		setListAdapter(mAdapter);
    		getSystemMsgCursor(mAdapter.getQueryHandler(),null,true);
    	}
    }
    /**
     * Places the inflated header at the top and the control bar at the bottom of the main layout,
     * with the list area stretched between them.
     */
    private void init(){
        String title;
        LayoutInflater factory = LayoutInflater.from(this);
        
		RelativeLayout layoutMain =
			(RelativeLayout)findViewById(R.id.main);
		
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl =
			factory.inflate(R.layout.control_down_close_delete_updown, null);
		
		LinearLayout layoutHeader =
			(LinearLayout) viewHeader.findViewById(R.id.header_title);
		LinearLayout layoutControl = 
			(LinearLayout) viewControl.findViewById(R.id.control_down_close_delete_updown);  		
		
		RelativeLayout.LayoutParams header = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		header.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		RelativeLayout.LayoutParams control = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		control.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		RelativeLayout.LayoutParams listview = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		listview.addRule(RelativeLayout.ABOVE, R.id.control_down_close_delete_updown);
		listview.addRule(RelativeLayout.BELOW, R.id.header_title);
        
		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);
		
		// addView throws IllegalStateException when a view already has a parent; the exception is
		// caught so that setup still sets the title and the buttons.
		try{
			layoutMain.addView(layoutHeader, header);
			layoutMain.addView(layoutControl, control);
			rlListView.setLayoutParams(listview);
		}
		catch(IllegalStateException e){
			
		}
        title = getString(R.string.myclub_system_msg);
        ((TextView) findViewById(R.id.tvHeaderTitle)).setText(title);
		
        viewControl.findViewById(R.id.ivFinish)
		.setOnClickListener(this);

        viewControl.findViewById(R.id.ivDelete)
		.setOnClickListener(this);

        // Only finish and delete are handled in onClick, so the paging arrows are hidden.
        viewControl.findViewById(R.id.ivUp)
		.setVisibility(View.GONE);

        viewControl.findViewById(R.id.ivDown)
		.setVisibility(View.GONE);
    }
    
    /**
     * Builds the query and hands it to the handler. With async true, doQuery queues the query and
     * returns null, so the result arrives later through onQueryComplete and initCursor. Throws
     * IllegalArgumentException on a null handler.
     */
    private Cursor getSystemMsgCursor(MyAdapter.MyQueryHandler queryhandler, String filter, boolean async) {

        if (queryhandler == null) {
            throw new IllegalArgumentException();
        }

        String sortOrder = "receive_date DESC";

        // The distinct flag is passed to the provider as a query parameter; the handler adds the
        // row limit on top of this URI.
        Uri uri = MyClubStore.SystemMsgColumns.CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build();

        Cursor cursor = queryhandler.doQuery(uri, null, null,null, sortOrder, async);

        if (cursor != null && async) {
            initCursor(cursor, false);
        }
        return cursor;
    }
    
    /**
     * Called with each query result, including a null cursor.
     */
    public void initCursor(Cursor newCursor, boolean isLimited) {
        if (mAdapter != null) {

            // changeCursor updates mCursor first, so the checks below see the new cursor. A null
            // cursor or one with no rows shows the no-messages prompt and hides the delete button,
            // since there is nothing to clear.
            mAdapter.changeCursor(newCursor);

            if (mCursor == null) {
                TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
                tvPrompt.setText(
                        getString(R.string.myclub_no_messages));
                findViewById(R.id.tvPrompt).setVisibility(View.VISIBLE);
                findViewById(R.id.ivDelete).setVisibility(View.GONE);
                this.closeContextMenu();
            } else {
                if (mCursor.getCount() <= 0) {
                    TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
                    tvPrompt.setText(
                            getString(R.string.myclub_no_messages));
                    findViewById(R.id.tvPrompt).setVisibility(View.VISIBLE);
                    findViewById(R.id.ivDelete).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.tvPrompt).setVisibility(View.INVISIBLE);
                    findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        // List rows map one to one to cursor positions, so the clicked position selects the
        // message row.
        mCursor.moveToPosition(position);
        SystemMsgParcel mSystemMsgParcel = new SystemMsgParcel();
        mSystemMsgParcel.set_id(mCursor.getInt(mCursor.getColumnIndexOrThrow("_id")));
        mSystemMsgParcel.setUser_id(mCursor.getLong(mCursor.getColumnIndexOrThrow("user_id")));
        mSystemMsgParcel.setGroup_id(mCursor.getLong(mCursor.getColumnIndexOrThrow("group_id")));
        // Null or empty text columns are left unset on the parcel instead of being copied.
        if(!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndexOrThrow("group_name")))){
        	mSystemMsgParcel.setGroup_name(mCursor.getString(mCursor.getColumnIndexOrThrow("group_name")));
        }
        if(!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndexOrThrow("nick_name")))){
        	
        	mSystemMsgParcel.setNick_name(mCursor.getString(mCursor.getColumnIndexOrThrow("nick_name")));
        }
        if(!TextUtils.isEmpty(mCursor.getString(mCursor.getColumnIndexOrThrow("body")))){
        	mSystemMsgParcel.setBody(mCursor.getString(mCursor.getColumnIndexOrThrow("body")));
        }
        mSystemMsgParcel.setDate(mCursor.getLong(mCursor.getColumnIndexOrThrow("date")));
        mSystemMsgParcel.setMsgType(mCursor.getInt(mCursor.getColumnIndexOrThrow("msg_type")));
		mSystemMsgParcel.setRead(mCursor.getInt(mCursor.getColumnIndexOrThrow("read")));
        // The whole row travels as a parcelable extra under the key Parcelable, so the detail
        // screen does not need a query of its own.
        Intent intent = new Intent(this,SystemMsgInfoActivity.class);
        intent.putExtra("Parcelable",mSystemMsgParcel);
        startActivity(intent);
	}


	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivDelete:
			// Deletion is confirmed in a separate screen, and nothing is removed until that screen
			// returns RESULT_OK.
			Intent intent = new Intent(
					this, ClearRecordActivity.class);
	        intent.putExtra( 
	        		"title_name",   
	        		getString(R.string.myclub_confirm_delete_all_message));
	        startActivityForResult(intent, REQ_CODE_DEL);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(
			final int requestCode,
			final int resultCode,
			final Intent dataIntent) {
		
		switch(requestCode){
		case REQ_CODE_DEL:
			if (resultCode == RESULT_OK){
				// Deletes every stored system message, then requeries so that the list and the
				// empty prompt update.
				MyClubDBSystemMsgManager.deleteAll(getApplicationContext());
				getSystemMsgCursor(mAdapter.getQueryHandler(),null, true);
			}
			break;
		default:
			break;
		}
	}

    @Override
    protected void onDestroy() {
        // Unregistered first so that no change notification starts a query while the cursors are
        // being closed.
        getContentResolver().unregisterContentObserver(mObserver);
        if (mAdapter != null) {
            Cursor c = mAdapter.getCursor();
            if (c != null)
            	c.close();
        }
        if(mCursor != null)
        	mCursor.close();
        mCursor = null;
        setListAdapter(null);
        // With mAdapter null, a query that finishes after this point closes its cursor in
        // onQueryComplete instead of binding it.
        mAdapter = null;
        super.onDestroy();
    }
	
    private class ChangeObserver extends ContentObserver {
		
        public ChangeObserver() {
            super(mDbHandler);
        }

        @Override
        public void onChange(final boolean selfChange) {
            // Every change, including selfChange, starts a fresh asynchronous query.
            getSystemMsgCursor(mAdapter.getQueryHandler(),null, true);
        }
    }
    
	/**
	 * Binds message rows with a read icon and a title formatted per message type, and owns the
	 * query handler that feeds it cursors.
	 */
	private final class MyAdapter extends SimpleCursorAdapter{
		
		private SystemMsgListActivity mActivity;

         private MyQueryHandler mQueryHandler = null;
         
         /**
          * Column positions in the current cursor, refreshed on each cursor change; they stay 0
          * until a non-null cursor arrives.
          */
         private int iRead;
         private int iTitle;
         private int iMsgType;
         private int iGroupName;
		
		public MyAdapter(Context context, SystemMsgListActivity activity,
				int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			mActivity = activity;
			mQueryHandler = new MyQueryHandler(context.getContentResolver());
			getColumnIndices(c);
		}

        public MyQueryHandler getQueryHandler() {
            return mQueryHandler;
        }

		private void getColumnIndices(Cursor cursor) {
			if (cursor != null) {
				iRead = cursor.getColumnIndexOrThrow("read");
				iTitle = cursor.getColumnIndexOrThrow("nick_name");
				iMsgType = cursor.getColumnIndexOrThrow("msg_type");
				iGroupName = cursor.getColumnIndexOrThrow("group_name");
			}
		}
		
        @Override
        public void changeCursor(Cursor cursor) {
            // A result that lands while the activity is finishing is closed and treated as null,
            // so it is never bound.
            if (mActivity.isFinishing() && cursor != null) {
                cursor.close();
                cursor = null;
            }
            // Passing the cursor already shown does nothing. Otherwise the indices are refreshed
            // before super.changeCursor so that bindView reads the new columns.
            if (cursor != mActivity.mCursor) {
                mActivity.mCursor = cursor;
                getColumnIndices(cursor);
                super.changeCursor(cursor);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = super.newView(context, cursor, parent);
            // The holder caches the two child views on the row so bindView avoids repeated
            // lookups.
            ViewHolder vh = new ViewHolder();
            vh.ivReadIcon = (ImageView) v.findViewById(R.id.ivReadIcon);
            vh.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            v.setTag(vh);
            return v;
        }
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			final ViewHolder vh = (ViewHolder) view.getTag();

			// The raw nick name is set first and then replaced below by the title formatted for
			// the message type.
			vh.tvTitle.setText(cursor.getString(iTitle));
			
			int msg_type = cursor.getInt(iMsgType);
			// A null or empty group name is replaced with an empty string before formatting; for
			// example, type 13 with no group name formats an empty string.
			String group_Name = cursor.getString(iGroupName);
			// Message types whose title combines the nick name and the group name
			if(   msg_type != 11
					&& msg_type != 12
					&& msg_type != 16
					&& msg_type != 15
					&& msg_type != 17
					&& msg_type != 18
					&& msg_type != 20){
				// Message types whose title uses only the group name
				if(   msg_type != 19
						&& msg_type != 13
						&& msg_type != 14){
					// Any type outside both lists, such as 1, formats the nick name alone.
					vh.tvTitle.setText(MyClubUtils.getTitle(
							mActivity, cursor.getString(iTitle),cursor.getInt(iMsgType)));
				}else{
					if(TextUtils.isEmpty(group_Name)){
						group_Name = "";
					}
					vh.tvTitle.setText(MyClubUtils.getTitle(
							mActivity, group_Name,cursor.getInt(iMsgType)));
				}
			}else{
				if(TextUtils.isEmpty(group_Name)){
					group_Name = "";
				}
				vh.tvTitle.setText(MyClubUtils.getTitle(
						mActivity, cursor.getString(iTitle),group_Name,cursor.getInt(iMsgType)));
			}
			// Only a read value of exactly 1 shows the read icon; 0 or any other value shows the
			// unread icon.
			if(cursor.getInt(iRead) == 1){
				vh.ivReadIcon.setBackgroundResource(R.drawable.myclub_msg_readed);
			}else{
				vh.ivReadIcon.setBackgroundResource(R.drawable.myclub_msg_unread);
			}
			
		}
        public final class ViewHolder {
            public ImageView ivReadIcon;
            public TextView tvTitle;
        }
        
        /**
        *
        * Query handler class to run the system message queries 
        *   - on a background thread to avoid blocking the UI,
        *   - but also allow subclasses to override onQueryComplete() to run things
        *     on the UI again.
        */
       public class MyQueryHandler extends AsyncQueryHandler {
           public MyQueryHandler(ContentResolver cr) {
               super(cr);
           }

           /**
            * Queue an asynchronous query, or run it synchronously when async is false.
            * @see AsyncQueryHandler#startQuery(int, Object, Uri, String[], String, String[], String)
            */ 
           public Cursor doQuery(
                   Uri uri, 
                   String[] projection, 
                   String selection,
                   String[] selectionArgs,
                   String sortOrder,
                   boolean async) {

               // The limited query carries the full query in a QueryArgs cookie under token 0, so
               // onQueryComplete can reissue it without the limit.
               if (async) {
                   // Get 100 results, sorted
                   Uri limituri = uri.buildUpon().appendQueryParameter("limit", "100").build();
                   QueryArgs args = new QueryArgs();
                   args.uri = uri;
                   args.projection = projection;
                   args.selection = selection;
                   args.selectionArgs = selectionArgs;
                   args.sortOrder = sortOrder;
                   startQuery(0, args, limituri, projection, selection, selectionArgs, sortOrder);
                   return null;
               }

               // Synchronous path: the query runs on the calling thread and returns the full,
               // unlimited result.
               ContentResolver resolver = mActivity.getContentResolver();
               return resolver == null ? null : 
                       resolver.query(uri, projection, selection, selectionArgs, sortOrder);
           }

           @Override
           protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
               if (mActivity.mAdapter == null) {
                   if (cursor != null) {
                       cursor.close();
                   }
                   return;
               }
               // The cookie is non-null only for the first, limited query.
               mActivity.initCursor(cursor, (cookie != null));

               // The limited query filled up, so fetch the full result set
               if (token == 0 && cookie != null && cursor != null && cursor.getCount() >= 100) {
                   // Example: with 250 messages, the list first shows 100 rows. The token 1 query
                   // then returns all 250 and, having a null cookie, is not repeated. With 40
                   // messages, only the first query runs.
                   QueryArgs args = (QueryArgs) cookie;
                   startQuery(1, null, args.uri , args.projection, args.selection, args.selectionArgs, args.sortOrder);
               }
           }
           
           /**
            * Holds the unlimited query parameters between the two query passes.
            */
           class QueryArgs {
               public Uri uri;
               public String[] projection;
               public String selection;
               public String[] selectionArgs;
               public String sortOrder;
           }
       }
	}


}
