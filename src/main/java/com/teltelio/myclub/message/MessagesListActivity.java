/*
 * Shows the stored messages as a list, read from the provider's group-by URI with distinct=true
 * and ordered by receive_date ascending, and opens each row in MessagesDetail. getCursor hands the
 * query to MyQueryHandler, whose completion calls initCursor, which passes the cursor to
 * MyAdapter.changeCursor; that override writes it back into mCursor, so mCursor stays equal to the
 * adapter's current cursor. The activity starts and binds MyClubClientService and registers a
 * callback so a friend-message notification reloads the list. Returning from the detail screen, or
 * confirming deletion in ClearRecordActivity, also reloads it.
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
import com.teltelio.myclub.provider.MyClubStore;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.text.DateFormat;

public class MessagesListActivity extends ListActivity implements
		View.OnClickListener, TeltelioDefs, CommandUtils {

	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult: REQ_CODE_MSG
	 * for the detail screen, REQ_CODE_DEL for the delete confirmation.
	 */
	private static final int REQ_CODE_MSG = 1;
	private static final int REQ_CODE_DEL = 2;

	private MyAdapter mAdapter = null;
	/**
	 * Set only by MyAdapter.changeCursor; onListItemClick reads rows from it, and initCursor
	 * treats null as no result.
	 */
	private Cursor mCursor = null;

	private IMyClubClientService mService = null;

	private ServiceConnection mServiceConnect = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// Registering right after connecting is what lets the service push update
			// notifications to this list; onDestroy unregisters the same callback object.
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

		// Only WM_FRIENDMSG_NOTIFY is acted on, by starting a fresh asynchronous query; every
		// other code, and every other callback in this stub, does nothing.
		public void cbMsgSocketUpdate(int n) throws RemoteException {
			switch (n) {
			case WM_FRIENDMSG_NOTIFY:
				getCursor(mAdapter.getmQueryHandler(), null, true);
				break;
			default:
				break;
			}
		}

		public void cbMsgSocketFriendPOIInfo(FriendPoiParcel obj)
				throws RemoteException {
		}

		public void cbMsgSocketAddFriend(AddFriendParcel obj)
				throws RemoteException {
		}

		public void cbMsgSocketCreateGroupSucc(int nGroupId)
				throws RemoteException {
		}

		public void cbMsgSocketDeleteFriend(String delFriendId)
				throws RemoteException {

		}

		public void cbMsgSocketDestInfo(DestinationInfoParcel obj)
				throws RemoteException {

		}

		public void cbMsgSocketFindUserResult(UserStatusInfoParcel[] objs)
				throws RemoteException {

		}

		public void cbMsgSocketGroupInfo(GroupInfoParcel obj)
				throws RemoteException {

		}

		public void cbMsgSocketUserInfo(UserParcel obj) throws RemoteException {

		}

		public void cbMsgFindGroupResult(GroupInfoParcel[] objs)
				throws RemoteException {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);
		TeltelioHwnd.addActivityClub(this);
		init();

		// A retained adapter keeps its cursor and is repointed at this instance, so its query
		// handler and changeCursor report to the live activity rather than the one it was created
		// with.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter != null) {
			mAdapter.setmActivity(this);
			setListAdapter(mAdapter);
		} else {
			// The empty from/to arrays mean SimpleCursorAdapter binds no columns itself and
			// bindView fills each row by hand; the cursor starts null and arrives from the async
			// query.
			mAdapter = new MyAdapter(getApplication(), this,
					R.layout.list_item_messages, null, new String[] {}, new int[] {});
			setListAdapter(mAdapter);
			getCursor(mAdapter.getmQueryHandler(), null, true);
		}
	}

	/**
	 * 初始化界面
	 */
	private void init() {
		// Builds the screen from three pieces: the header is pinned to the top of the main
		// RelativeLayout, the control bar to the bottom, and the list container sits between them
		// through ABOVE/BELOW rules on the two bars' ids.
		LayoutInflater mInflater = LayoutInflater.from(this);
		RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.main);
		View viewHeader = mInflater.inflate(R.layout.header_title, null);
		View viewControl = mInflater.inflate(
				R.layout.control_down_close_delete_updown, null);

		LinearLayout llHeader = (LinearLayout) viewHeader
				.findViewById(R.id.header_title);
		LinearLayout llControl = (LinearLayout) viewControl
				.findViewById(R.id.control_down_close_delete_updown);
		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivDelete).setOnClickListener(this);
		// Only the finish and delete buttons are used here, so the up and down arrows are hidden.
		viewControl.findViewById(R.id.ivUp).setVisibility(View.GONE);
		viewControl.findViewById(R.id.ivDown).setVisibility(View.GONE);

		// 组织布局
		RelativeLayout.LayoutParams rlpTop = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rlpTop.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		RelativeLayout.LayoutParams rlpBottom = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rlpBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout.LayoutParams rlpCenter = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		rlpCenter.addRule(RelativeLayout.ABOVE,
				R.id.control_down_close_delete_updown);
		rlpCenter.addRule(RelativeLayout.BELOW, R.id.header_title);

		RelativeLayout linearLayout = (RelativeLayout) findViewById(R.id.rlListView);
		// addView throws IllegalStateException when a view already has a parent; the exception is
		// swallowed and the layout stays as it is.
		try {
			rlMain.addView(llHeader, rlpTop);
			rlMain.addView(llControl, rlpBottom);
			linearLayout.setLayoutParams(rlpCenter);
		} catch (IllegalStateException e) {
		}

		TextView tvHeaderTitle = (TextView) findViewById(R.id.tvHeaderTitle);
		tvHeaderTitle.setText(R.string.myclub_str_message);
		// bindService with flags 0 does not create the service, so the startService call before it
		// is what brings the service up and keeps it running apart from this binding.
		Intent i = new Intent(this, MyClubClientService.class);
		startService(i);
		bindService(i, mServiceConnect, 0);
	}

	private Cursor getCursor(final MyAdapter.MyQueryHandler queryhandler,
			final String filter, final boolean async) {
		// Every query goes through the handler, so a null one is rejected up front.
		if (queryhandler == null) {
			throw new IllegalArgumentException();
		}

		String sortOrder = "receive_date ASC";

		// distinct=true travels to the provider as a query parameter on the group-by URI.
		Uri uri = MyClubStore.SystemMsgColumns.GROUPBY_URI.buildUpon()
				.appendQueryParameter("distinct", "true").build();

		// With async true, doQuery queues the work and returns null, so the list is updated later
		// from onQueryComplete; only a synchronous call returns a cursor to the caller.
		Cursor cursor = queryhandler.doQuery(uri, null, null, null, null,
				sortOrder, async);
		if (cursor != null && async) {
			initCursor(cursor, false);
		}

		return cursor;
	}

	/**
	 * Because changeCursor writes the new cursor into mCursor, or null when the activity is
	 * finishing, the checks below see the result just installed.
	 */
	public void initCursor(final Cursor newCursor, final boolean isLimited) {
		if (mAdapter != null) {
			mAdapter.changeCursor(newCursor);
			// No result: show the no-messages prompt, hide the delete button and close any open
			// context menu.
			if (mCursor == null) {
				TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
				tvPrompt.setText(getString(R.string.myclub_no_messages));
				findViewById(R.id.tvPrompt).setVisibility(View.VISIBLE);
				findViewById(R.id.ivDelete).setVisibility(View.GONE);

				closeContextMenu();
			} else if (newCursor.getCount() <= 0) {
				TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
				tvPrompt.setText(getString(R.string.myclub_no_messages));
				findViewById(R.id.tvPrompt).setVisibility(View.VISIBLE);
				findViewById(R.id.ivDelete).setVisibility(View.GONE);
			} else {
				findViewById(R.id.tvPrompt).setVisibility(View.INVISIBLE);
				findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
			}
		} else if (newCursor != null) {
			newCursor.close();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cursors are released before the adapter is detached, and the callback is unregistered
		// before unbinding, while mService is still connected.
		if (mAdapter != null) {
			Cursor c = mAdapter.getCursor();
			if (c != null) {
				c.close();
			}
		}
		if (mCursor != null) {
			mCursor.close();
		}

		mCursor = null;

		setListAdapter(null);
		mAdapter = null;
		try {
			if (mService != null && mServiceCallback != null) {
				mService.unregisterCallback(mServiceCallback);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		unbindService(mServiceConnect);
	}

	class MyAdapter extends SimpleCursorAdapter {

		/**
		 * Receives query results; replaced through setmActivity when the adapter is reused after a
		 * configuration change.
		 */
		private MessagesListActivity mActivity = null;
		private MyQueryHandler mQueryHandler = null;

		public MyAdapter(Context context, MessagesListActivity activity,
				int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);

			mActivity = activity;
			mQueryHandler = new MyQueryHandler(context.getContentResolver());
			getColumnIndices(c);
		}

		public MyQueryHandler getmQueryHandler() {
			return mQueryHandler;
		}

		public void setmActivity(MessagesListActivity mActivity) {
			this.mActivity = mActivity;
		}

		/**
		 * Caches column positions for bindView; a null cursor leaves the previous indices in
		 * place, and a cursor lacking nick_name or date makes getColumnIndexOrThrow throw.
		 */
		private void getColumnIndices(Cursor cursor) {
			if (cursor != null) {
				IDX_NICKNAME = cursor
						.getColumnIndexOrThrow("nick_name");
				IDX_DATE = cursor.getColumnIndexOrThrow("date");
			}
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// A result that arrives while the activity is finishing is closed and replaced by
			// null, so the adapter never holds a cursor that onDestroy has already passed.
			if (mActivity.isFinishing() && cursor != null) {
				cursor.close();
				cursor = null;
			}
			super.changeCursor(cursor);

			// Keeps mActivity.mCursor in step with the adapter and recomputes the column indices
			// only when the cursor actually changes.
			if (cursor != mActivity.mCursor) {
				mActivity.mCursor = cursor;
				getColumnIndices(cursor);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = super.newView(context, cursor, parent);

			// The holder stores the row's child views in the view tag, so bindView avoids a
			// findViewById lookup on each rebind.
			ViewHolder holder = new ViewHolder();
			holder.icon = (ImageView) v.findViewById(R.id.ivIcon);
			holder.text = (TextView) v.findViewById(R.id.tvNickName);
			holder.date = (TextView) v.findViewById(R.id.tvDate);
			v.setTag(holder);

			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);

			ViewHolder holder = (ViewHolder) view.getTag();

			holder.icon.setBackgroundResource(R.drawable.my_friend);

			// Rows with a null or empty nick_name show the unknown-user string instead.
			String name = cursor.getString(IDX_NICKNAME);

			if (TextUtils.isEmpty(name)) {
				name = getString(R.string.myclub_unknown_user);
			}

			holder.text.setText(name);

			// The date column is read as a long and shown as a date only, in the default locale's
			// medium style; java.text.DateFormat.format accepts a Number as epoch milliseconds.
			String formatedate = DateFormat.getDateInstance(DateFormat.MEDIUM)
					.format(cursor.getLong(IDX_DATE));
			holder.date.setText(formatedate);
		}

		private int IDX_NICKNAME;
		private int IDX_DATE;

		class MyQueryHandler extends AsyncQueryHandler {
			/**
			 * Carries the query arguments as the cookie of the limited first pass, so
			 * onQueryComplete can rerun the same query without the limit.
			 */
			class QueryArgs {
				public Uri uri;
				public String[] projection;
				public String selection;
				public String[] selectionArgs;
				public String groupBy;
				public String sortOrder;
			}

			MyQueryHandler(ContentResolver res) {
				super(res);
			}

			/**
			 * The async branch runs the query on the handler's worker thread and returns null; the
			 * synchronous branch queries the activity's ContentResolver on the calling thread and
			 * returns that cursor.
			 */
			public Cursor doQuery(Uri uri, String[] projection,
					String selection, String[] selectionArgs, String groupBy,
					String sortOrder, boolean async) {
				if (async) {
					// first query is limited; the full query runs from onQueryComplete
					Uri limituri = uri.buildUpon()
							.appendQueryParameter("limit", "100").build();
					QueryArgs args = new QueryArgs();
					args.uri = uri;
					args.projection = projection;
					args.selection = selection;
					args.selectionArgs = selectionArgs;
					args.groupBy = groupBy;
					args.sortOrder = sortOrder;
					// Token 0 marks the limited pass, and the args object travels with it as its
					// cookie.
					this.startQuery(0, args, limituri, projection, selection,
							selectionArgs, sortOrder);

					return null;
				}

				ContentResolver resolver = mActivity.getContentResolver();
				return resolver == null ? null : resolver.query(uri,
						projection, selection, selectionArgs, sortOrder);
			}

			@Override
			protected void onQueryComplete(int n, Object o, Cursor result) {
				// Every completed pass replaces the displayed cursor, so the first 100 rows appear
				// before the full list arrives.
				mActivity.initCursor(result, o != null);

				// Only a token-0 pass that hit the limit starts the full query: 100 rows back
				// means more may exist, so token 1 reruns without the limit and with a null
				// cookie, which stops any further pass; 37 rows back means the list is complete
				// and nothing more runs.
				if (n == 0 && o != null && result != null
						&& !result.isClosed() && result.getCount() >= 100) {
					QueryArgs args = (QueryArgs) o;
					startQuery(1, null, args.uri, args.projection,
							args.selection, args.selectionArgs, args.sortOrder);
				}
			}
		}
	}

	/**
	 * Child views of one row, stored in its tag by newView and read back in bindView.
	 */
	private class ViewHolder {
		ImageView icon;
		TextView text;
		TextView date;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;

		// Deletion is confirmed in ClearRecordActivity first; the delete itself runs in
		// onActivityResult, and only on RESULT_OK.
		case R.id.ivDelete:
			Intent intent = new Intent();
			intent.setClass(MessagesListActivity.this, ClearRecordActivity.class);
			intent.putExtra("title_name", getString(R.string.myclub_delete_message));
			startActivityForResult(intent, REQ_CODE_DEL);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// mCursor is the adapter's cursor, so the clicked position maps straight to its row.
		mCursor.moveToPosition(position);

		String nickName = mCursor.getString(mCursor
				.getColumnIndexOrThrow("nick_name"));

		if (TextUtils.isEmpty(nickName)) {
			nickName = getString(R.string.myclub_unknown_user);
		}

		MessagesParcel messagesParcel = new MessagesParcel();

		// Copies the row into a MessagesParcel; body is set only when non-empty, and an empty
		// nick_name becomes the unknown-user string, as in bindView.
		messagesParcel.set_id(mCursor.getLong(mCursor
				.getColumnIndexOrThrow("_id")));
		messagesParcel.setUser_id(mCursor.getLong(mCursor
				.getColumnIndexOrThrow("user_id")));
		messagesParcel.setNick_name(nickName);
		if (!TextUtils.isEmpty(mCursor.getString(mCursor
				.getColumnIndexOrThrow("body"))))
			messagesParcel.setBody(mCursor.getString(mCursor
					.getColumnIndexOrThrow("body")));
		messagesParcel.setDate(mCursor.getLong(mCursor
				.getColumnIndexOrThrow("date")));
		messagesParcel.setRead(mCursor.getInt(mCursor
				.getColumnIndexOrThrow("read")));
		messagesParcel.setMsgType(mCursor.getInt(mCursor
				.getColumnIndexOrThrow("msg_type")));

		Intent listIntent = new Intent();
		listIntent.setClass(MessagesListActivity.this, MessagesDetail.class);
		listIntent.putExtra("Parcelable", messagesParcel);
		startActivityForResult(listIntent, REQ_CODE_MSG);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQ_CODE_MSG:
			// Reloads the list after the detail screen returns, whatever its result code.
			getCursor(mAdapter.getmQueryHandler(), null, true);
			break;

		case REQ_CODE_DEL:
			if (resultCode == RESULT_OK) {
				ContentResolver cr = getContentResolver();
				// A null selection deletes every row under the messages content URI, after which
				// the list is queried again.
				cr.delete(MyClubStore.MessagesColumns.CONTENT_URI, null, null);
				getCursor(mAdapter.getmQueryHandler(), null, true);

			}

			break;

		default:
			break;
		}
	}
	
}
