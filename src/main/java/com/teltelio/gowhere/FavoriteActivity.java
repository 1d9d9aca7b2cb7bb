/*
 * Shows the saved favorite places in a list whose rows come from a content-provider cursor loaded
 * in the background, and sends a tapped place to the right place: back to the caller, into the
 * app's waypoint state, or to a details map screen. onCreate either reuses the adapter kept across
 * a configuration change or builds a new one and starts a query, and onResume queries again. The
 * nested query handler first asks for at most 100 rows and asks again without the limit if that
 * page came back full. Each result goes through initCursor into the adapter's changeCursor, which
 * also stores it in mCursor, the cursor the item listener reads by position. onDestroy closes
 * cursors only when the activity is not being recreated for a configuration change.
 */
package com.teltelio.gowhere;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.provider.TeltelioDBManager;
import com.teltelio.android.provider.TeltelioStore;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioPublic;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * 收藏记录
 */
public class FavoriteActivity extends ListActivity implements View.OnClickListener, TeltelioDefs {
    /**
     * Request code for the ClearRecordActivity confirmation; onActivityResult matches on it before
     * deleting every favorite.
     */
    private static final int REQ_CODE_DEL = 0;

    /**
     * Returned from onRetainNonConfigurationInstance, so one adapter, with its cursor and query
     * handler, can outlive a rotated activity instance.
     */
    private MyAdapter mAdapter = null;
    private ListView mListView = null;
    /**
     * Set only by MyAdapter.changeCursor, so it always mirrors the adapter's current cursor; it is
     * null when no data is loaded or the incoming cursor was dropped because the activity was
     * finishing.
     */
    private Cursor mCursor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view_activity);
        TeltelioHwnd.addActivity(this);

        // Must run before any query result arrives, because initCursor looks up ivDelete, which
        // exists only once init has attached the bottom control bar.
        init();

        // 设置listview属性
        mListView = getListView();
        mListView.setOnCreateContextMenuListener(this);
        mListView.setTextFilterEnabled(true);

        // 设置listview适配器
        mAdapter = (MyAdapter) getLastNonConfigurationInstance();
        if (mAdapter != null) {
            mAdapter.setActivity(this);
            mCursor = mAdapter.getCursor();
            setListAdapter(mAdapter);
        } else {
            // The from/to arrays are empty, so SimpleCursorAdapter binds no columns itself and
            // bindView fills both text lines; with a null cursor getColumnIndices does nothing
            // yet.
            mAdapter = new MyAdapter(getApplication(), this, R.layout.list_item,
                    null, new String[] {}, new int[] {});

            mAdapter.setActivity(this);
            setListAdapter(mAdapter);

            // 查询收藏记录
            getFavoriteCursor(mAdapter.getQueryHandler(), null, true);
        }
        mListView.setOnItemClickListener(mItemListener);
        TeltelioTools.setListDivider(this, getListView());
    }

    /**
     * 刷新收藏记录
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(mAdapter != null) {
            // onResume also runs straight after onCreate, so a fresh start issues this query as
            // well; each result simply replaces the current cursor through changeCursor.
            getFavoriteCursor(mAdapter.getQueryHandler(), null, true);
        }
    }

    @Override
    protected void onDestroy() {
        // Zero means the activity is not being rebuilt for a configuration change, so no later
        // instance will reuse the retained adapter and its cursor is closed here; during a
        // rotation the cursor stays open for the next instance.
        if (getChangingConfigurations() == 0) {
            if (mAdapter != null) {
                Cursor c = mAdapter.getCursor();
                if (c != null) {
                    c.close();
                }
            }
            if (mCursor != null) {
                mCursor.close();
            }
        }
        // Only this instance drops its references; the adapter object handed out by
        // onRetainNonConfigurationInstance stays alive for the new instance.
        mCursor = null;
        setListAdapter(null);
        mAdapter = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return mAdapter;
    }

    // 收藏记录点击侦听器
    AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // The list has no header rows of its own (the title bar is a separate view), so the
            // clicked position is also the cursor row.
            if (mCursor.moveToPosition(arg2)) {
                mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
                long PoiId = mCursor.getLong(mCursor.getColumnIndexOrThrow("PoiId"));
                long cityId = mCursor.getLong(mCursor.getColumnIndexOrThrow("cityId"));
                long childNumber = mCursor.getLong(mCursor.getColumnIndexOrThrow("child_number"));
                long longitude = mCursor.getLong(mCursor.getColumnIndexOrThrow("longitude"));
                long latitude = mCursor.getLong(mCursor.getColumnIndexOrThrow("latitude"));
                String name = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
                String address = mCursor.getString(mCursor.getColumnIndexOrThrow("address"));
                String phone = mCursor.getString(mCursor.getColumnIndexOrThrow("phone"));

                TeltelioPublic appState = (TeltelioPublic) getApplicationContext();
                POIParcel poiParcel = new POIParcel(PoiId, cityId, childNumber, longitude, latitude, name, address, phone);

                // The launch extras pick the branch. With NearPoint=true, the place goes back to
                // the caller as RESULT_OK and this screen finishes. compass_navigate does the same
                // and also passes compass_navigate_select along. Otherwise, add-waypoint mode in
                // the app state takes the name and coordinates. Failing all of these, the details
                // screen opens.
                Intent it = getIntent();
                if(it != null && it.getBooleanExtra("NearPoint", false)) {
                    Intent intentWhere = new Intent();
                    intentWhere.putExtra("Parcelable", poiParcel);
                    setResult(RESULT_OK, intentWhere);
                    finish();
                } else if(it != null && it.getBooleanExtra("compass_navigate", false)) {
                    Intent intentWhere = new Intent();
                    intentWhere.putExtra("Parcelable", poiParcel);
                    boolean isSelect = it.getBooleanExtra("compass_navigate_select", false);
                    intentWhere.putExtra("compass_navigate_select", isSelect);
                    setResult(RESULT_OK, intentWhere);
                    finish();
                } else if(appState != null && appState.GetAddWayPointMode()){
                    appState.SetAddedWayPointName(name);
                    // Coordinates are read as long and narrowed to int here, so values outside the
                    // int range wrap.
                    appState.SetAddedWayPointCoorX((int)longitude);
                    appState.SetAddedWayPointCoorY((int)latitude);
                    TeltelioHwnd.switchMainActivity();
                } else {
                    // 详情查询
                    Intent intent = new Intent(getApplicationContext(), ExploreMapActivity.class);
                    // A non-zero details_type is what FavoriteEditActivity treats as a favorite
                    // rather than a history entry.
                    intent.putExtra("details_type", 1);
                    intent.putExtra("Parcelable", poiParcel);
                    startActivity(intent);

                    // The list is queried again right away, and onResume queries once more when
                    // the user comes back, so edits or deletions made on the details screen show
                    // up.
                    getFavoriteCursor(mAdapter.getQueryHandler(), null, true);
                }
            }
        }
    };

    // 底部控制栏点击侦听
    @Override
    public void onClick(View v) {
        // ivUp and ivDown are hidden by init, so a click from them would only reach the default
        // branch.
        switch (v.getId()) {
            case R.id.ivFinish:// 关闭查询
                finish();
                break;
            case R.id.ivDelete:// 删除记录
                Intent intent = new Intent(FavoriteActivity.this, ClearRecordActivity.class);
                startActivityForResult(intent, REQ_CODE_DEL);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
            case REQ_CODE_DEL:
                if(resultCode == RESULT_OK) {
                    // The delete runs on this thread before the new query, so the query sees the
                    // emptied table; the empty result then hides ivDelete and resets the favorite
                    // name through initCursor.
                    TeltelioDBManager.deleteFavoriteAll(getApplicationContext());
                    getFavoriteCursor(mAdapter.getQueryHandler(), null, true);
                }
                break;
        }
    }

    /**
     * 初始化
     */
    private void init() {
        // The header and bottom bar come from their own layouts and are added into R.id.main, with
        // the list placed between them.
        final LayoutInflater factory = LayoutInflater.from(this);
        RelativeLayout layoutMain = (RelativeLayout)findViewById(R.id.main);// 获取默认框布局
        View viewHeader = factory.inflate(R.layout.header_title, null); // 顶部导航栏View
        View viewControl = factory.inflate(R.layout.control_down_close_delete_updown, null);// 底部控制栏View
        LinearLayout layoutHeader = (LinearLayout) viewHeader.findViewById(R.id.header_title);// 顶部导航栏布局
        LinearLayout layoutControl = (LinearLayout) viewControl.findViewById(R.id.control_down_close_delete_updown);// 底部控制栏布局
        viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
        viewControl.findViewById(R.id.ivDelete).setOnClickListener(this);
        viewControl.findViewById(R.id.ivUp).setOnClickListener(this);
        viewControl.findViewById(R.id.ivDown).setOnClickListener(this);
        viewControl.findViewById(R.id.ivUp).setVisibility(View.GONE);
        viewControl.findViewById(R.id.ivDown).setVisibility(View.GONE);

        // 布局参数
        RelativeLayout.LayoutParams paramsHead = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsHead.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        RelativeLayout.LayoutParams paramsControl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsControl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The list fills the space below header_title and above the control bar; these rules refer
        // to the ids of the two views added above.
        RelativeLayout.LayoutParams paramsList = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        paramsList.addRule(RelativeLayout.ABOVE, R.id.control_down_close_delete_updown);
        paramsList.addRule(RelativeLayout.BELOW, R.id.header_title);

        RelativeLayout rlListView = (RelativeLayout)findViewById(R.id.rlListView);// 获取ListView外层布局

        // addView throws IllegalStateException when the child already has a parent; the empty
        // catch absorbs it, and a throw from the first addView also skips the other two steps.
        try{
            layoutMain.addView(layoutHeader, paramsHead);
            layoutMain.addView(layoutControl, paramsControl);
            rlListView.setLayoutParams(paramsList);
        } catch (IllegalStateException e) {}

        ((TextView) findViewById(R.id.tvHeaderTitle)).setText(R.string.go_favorite);// 顶部导航栏标题
    }

    /**
     * 查询
     */
    private Cursor getFavoriteCursor(MyAdapter.MyQueryHandler queryhandler, String filter, boolean async) {
        // A null handler is rejected with IllegalArgumentException, since both query paths need
        // it.
        if (queryhandler == null) {
            throw new IllegalArgumentException();
        }
        // Newest favorites come first, ordered by the datetime column.
        String sortOrder ="datetime DESC";

        Uri uri = TeltelioStore.FavoriteColumns.CONTENT_URI.buildUpon()
                .appendQueryParameter("distinct", "true").build();

        // With MyQueryHandler an async call always returns null, so the branch below never runs
        // for these calls; the results come through onQueryComplete instead.
        Cursor cursor = queryhandler.doQuery(uri, null, null, null, sortOrder, async);

        if (cursor != null && async) {
            // 初始化数据
            initCursor(cursor, false);
        }
        return cursor;
    }

    /**
     * 初始化数据
     */
    public void initCursor(Cursor newCursor, boolean limited) {
        if (mAdapter != null) {
            // changeCursor also updates mCursor, so the check below sees the new cursor, or null
            // if the activity is finishing and the cursor was dropped.
            mAdapter.changeCursor(newCursor);

            if (mCursor == null) {
                closeContextMenu();
            } else {
                // ivDelete is shown only when there are rows; an empty or null result makes it
                // INVISIBLE, keeping its space in the bar, and sets the favorite name config to 0.
                if (newCursor != null && newCursor.getCount() > 0) {
                    findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.ivDelete).setVisibility(View.INVISIBLE);
                    TeltelioConfig.getInstance().setFavorityName(0);
                }
            }
        } else if (newCursor != null) {
            newCursor.close();
        }
    }

    /**
     * Binds each favorite to a two-line row. It caches the name and address column indices, which
     * are refreshed on every cursor change, and holds the activity it updates, which setActivity
     * swaps after a rotation.
     */
    class MyAdapter extends SimpleCursorAdapter {
        private int mName, mAddr;
        private FavoriteActivity mActivity = null;
        private MyQueryHandler mQueryHandler = null;

        public MyAdapter(Context context, FavoriteActivity currentactivity,
                int layout, Cursor cursor, String[] from, int[] to) {
            super(context, layout, cursor, from, to);
            // The handler is created on the UI thread in onCreate, so AsyncQueryHandler delivers
            // onQueryComplete back on that thread.
            mQueryHandler = new MyQueryHandler(context.getContentResolver());
            getColumnIndices(cursor);
        }

        public MyQueryHandler getQueryHandler() {
            return mQueryHandler;
        }

        public void setActivity(FavoriteActivity newactivity) {
            mActivity = newactivity;
        }

        /**
         * A null cursor leaves the earlier indices in place; the column names must exist, or
         * getColumnIndexOrThrow throws.
         */
        private void getColumnIndices(Cursor cursor) {
            if (cursor != null) {
                mName = cursor.getColumnIndexOrThrow("name");
                mAddr = cursor.getColumnIndexOrThrow("address");
            }
        }

        /**
         * 数据发生变化时
         */
        @Override
        public void changeCursor(Cursor cursor) {
             // While the activity is finishing, an incoming cursor is closed and replaced by null,
             // so nothing gets bound to it.
             if (mActivity.isFinishing() && cursor != null) {
                 cursor.close();
                 cursor = null;
             }
             // Handing over the cursor already held does nothing. Otherwise mCursor is set first,
             // so it is updated even if super.changeCursor throws IllegalStateException, which is
             // swallowed; CursorAdapter.changeCursor closes the old cursor.
             if (cursor != mActivity.mCursor) {
                 mActivity.mCursor = cursor;
                 try {
                     super.changeCursor(cursor);
                     getColumnIndices(cursor);
                 } catch (IllegalStateException e) {}
             }
        }

        /**
         * 创建View
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The holder keeps both TextViews on the row view, so bindView doesn't search the view
            // tree each time a row is reused.
            View v = super.newView(context, cursor, parent);
            ViewHolder vh = new ViewHolder();
            vh.line1 = (TextView) v.findViewById(R.id.line1);
            vh.line2 = (TextView) v.findViewById(R.id.line2);
            v.setTag(vh);
            return v;
        }

        /**
         *  绑定View
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            final ViewHolder vh = (ViewHolder) view.getTag();
            // mAddr and mName must match the current cursor, which changeCursor ensures by calling
            // getColumnIndices after each swap.
            final String address = cursor.getString(mAddr);
            vh.line1.setText(cursor.getString(mName));

            // A null or empty address sets the second line to GONE, so the row shrinks to the name
            // alone.
            if(address != null && address.length() > 0) {
                vh.line2.setText(address);
                vh.line2.setVisibility(View.VISIBLE);
            } else {
                vh.line2.setVisibility(View.GONE);
            }
        }

        /**
         * 数据查找Handler
         */
        class MyQueryHandler extends AsyncQueryHandler {
            MyQueryHandler(ContentResolver res) {
                super(res);
            }

            /**
             * In async mode it starts query token 0 on a copy of the URI limited to 100 rows and
             * returns null; the cookie keeps the unlimited URI and arguments for a possible second
             * pass. In sync mode it queries on the calling thread through the activity's resolver.
             */
            public Cursor doQuery(Uri uri, String[] projection, String selection,
                    String[] selectionArgs, String sortOrder, boolean async) {
                if (async) {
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

                Cursor c;
                final ContentResolver resolver = mActivity.getContentResolver();
                c = (resolver == null) ? null : resolver.query(uri, projection, selection, selectionArgs, sortOrder);

                return c;
            }

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor c) {
                // Only the token 0 query carries a cookie, so limited is true for the first,
                // capped page and false for the full refetch.
                mActivity.initCursor(c, (cookie != null));
                // The refetch runs only when the first page came back full. With 100 rows, token 1
                // queries again without the limit and its result replaces the page. With 40 rows,
                // the first page is already complete and nothing more is queried.
                if (token == 0 && cookie != null && c != null && c.getCount() >= 100) {
                    QueryArgs args = (QueryArgs) cookie;
                    startQuery(1, null, args.uri, args.projection, args.selection, args.selectionArgs, args.sortOrder);
                }
            }

            /**
             * Holds the original, unlimited query arguments between the two passes; it is passed
             * as the cookie.
             */
            class QueryArgs {
                public Uri uri;
                public String[] projection;
                public String selection;
                public String[] selectionArgs;
                public String sortOrder;
            }
        }

        class ViewHolder {
            TextView line1;
            TextView line2;
        }
    }
}
