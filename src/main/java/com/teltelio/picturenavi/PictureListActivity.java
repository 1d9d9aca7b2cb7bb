/*
 * Shows a list of the device's MediaStore images whose latitude and longitude are both nonzero,
 * newest first, with each image's thumbnail, its name without extension, its distance from a start
 * position and a direction string. Clicking a row opens PictureInfoActivity with the whole id list
 * and the clicked index. The adapter's query handler fetches rows asynchronously, first limited to
 * 10 and then, if that limit is filled, unlimited, and each result goes through initCursor, which
 * swaps the adapter cursor and rebuilds the id array. mCursor is shared between the activity and
 * the adapter, and only the adapter's changeCursor sets it. Thumbnails come from BitmapCache or
 * from ThreadPool tasks, and loading is held back while the list flings.
 */
package com.teltelio.picturenavi;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.WayPointParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * Lists MediaStore images with a nonzero latitude and longitude, newest first, showing each one's
 * distance and direction from the start position; a click opens PictureInfoActivity.
 */
public class PictureListActivity extends ListActivity
        implements View.OnClickListener, TeltelioDefs, CommandUtils {

    static {
        // Loads three native libraries when the class is first initialized; NumAddDistanceUnit is
        // declared native with no Java body, so its implementation has to come from what is loaded
        // here.
        System.loadLibrary("minisun");
        System.loadLibrary("Navi");
        System.loadLibrary("sde");
    }
    /**
     * Created once in onCreate unless a retained adapter is returned, and set to null in onDestroy
     * so that initCursor closes late query results instead of binding them.
     */
    private MyAdapter mAdapter = null;
    private ListView mListView = null;
    /**
     * Current cursor of the adapter; MyAdapter.changeCursor writes it, and initCursor and
     * onListItemClick read it.
     */
    private Cursor mCursor = null;
    private Bitmap mDefBitmap = null;
    /**
     * Image _ID values in the same order as the list rows, so index i is the id shown at position
     * i; null while a new cursor is being installed or when nothing is shown.
     */
    private long[] mIdList = null;
    /**
     * True only during a fling; bindView then shows cached thumbnails or the placeholder without
     * starting load tasks.
     */
    private boolean mScroll = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view_activity);
        TeltelioHwnd.addActivity(this);
        init();
        Drawable d = getResources().getDrawable(R.drawable.load_image);
        // Renders the placeholder drawable into a bitmap of its intrinsic size; an opaque drawable
        // gets RGB_565, anything else ARGB_8888 to keep transparency. The bitmap is handed to
        // ThreadPool.init and recycled in onDestroy.
        mDefBitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
                d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(mDefBitmap);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        d.draw(canvas);
        BitmapCache.Instance();
        ThreadPool.init(this, mDefBitmap);
        mListView = getListView();

        // A non-null value means an adapter from an earlier instance is reused as is, with no
        // query here (onResume still issues one); otherwise a new adapter starts with no cursor
        // and an async query fills it.
        mAdapter = (MyAdapter) getLastNonConfigurationInstance();
        if (mAdapter != null) {
            setListAdapter(mAdapter);
        } else {
            // Empty from and to arrays mean the superclass binds no columns, so every row field is
            // set in bindView.
            mAdapter = new MyAdapter(getApplication(), this,
                    R.layout.list_item_picture_navigate, null, new String[]{}, new int[]{});
            setListAdapter(mAdapter);
            getMyPictureCursor(mAdapter.getQueryHandler(), null, true);
        }
        TeltelioTools.setListDivider(this, getListView());
        mListView.setOnScrollListener(onScrollListener);
        try {
            // Asks for a media rescan of external storage so newly copied photos get indexed;
            // where this broadcast is refused, the SecurityException is ignored and the list shows
            // what is already indexed.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
                    .parse("file://" + Environment.getExternalStorageDirectory())));
        } catch (SecurityException ex) {
        }
        IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        f.addDataScheme("file");
        // The receiver requeries when a scan of a file-scheme path finishes; it is unregistered in
        // onDestroy.
        registerReceiver(mReceiver, f);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the drawable callbacks of the visible rows' thumbnails so those drawables no
        // longer refer back to views of this activity.
        int index = mListView.getChildCount();
        for (int i = 0; i < index; i++) {
            ImageView imageView = (ImageView) mListView.getChildAt(i).findViewById(R.id.ivPicture);
            if (imageView != null) {
                ((BitmapDrawable) imageView.getDrawable()).setCallback(null);
            }
        }
        if (mAdapter != null) {
            // mCursor is normally the same object as the adapter's cursor; both references are
            // closed and mCursor is cleared.
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null) {
                cursor.close();
            }
        }
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        // With the adapter and mAdapter cleared, any query result that arrives later is closed in
        // initCursor instead of being bound.
        this.setListAdapter(null);
        mAdapter = null;
        mListView = null;
        if (mDefBitmap != null) {
            if (!mDefBitmap.isRecycled()) {
                mDefBitmap.recycle();
            }
            mDefBitmap = null;
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        mReceiver = null;
        // Releases the shared bitmap cache and the worker pool set up in onCreate.
        BitmapCache.unInit();
        ThreadPool.unInit();
    }

    /**
     * Builds the screen chrome: the inflated header is pinned to the top of the main layout, the
     * close bar to the bottom, and the list container is stretched between them using their two
     * ids as anchors.
     */
    private void init() {
        LayoutInflater lif = LayoutInflater.from(this);
        RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.main);
        View headerTitle, controlDown;
        headerTitle = lif.inflate(R.layout.header_title, null);
        controlDown = lif.inflate(R.layout.control_down_close, null);
        LinearLayout header = (LinearLayout) headerTitle.findViewById(R.id.header_title);
        LinearLayout ctrDown = (LinearLayout) controlDown.findViewById(R.id.control_down_close);
        View view;
        view = controlDown.findViewById(R.id.ivFinish);
        view.setOnClickListener(this);

        RelativeLayout.LayoutParams headParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        headParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        RelativeLayout.LayoutParams ctrParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        ctrParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RelativeLayout.LayoutParams listViewParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        listViewParam.addRule(RelativeLayout.ABOVE, R.id.control_down_close);
        listViewParam.addRule(RelativeLayout.BELOW, R.id.header_title);
        RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);
        // addView throws IllegalStateException when the view already has a parent; it is
        // swallowed, leaving the layout as the XML defined it.
        try {
            rlMain.addView(header, headParam);
            rlMain.addView(ctrDown, ctrParam);
            rlListView.setLayoutParams(listViewParam);
        } catch (IllegalStateException ex) {
        }
        TextView tvTitle = (TextView) findViewById(R.id.tvHeaderTitle);
        tvTitle.setText(R.string.picture_list);
        getListView().setFocusable(true);
        // A long press only marks the row selected; returning true consumes the event, so no click
        // and no PictureInfoActivity launch follow it.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView,
                                           int position, long id) {

                // 设置选项为被选中状态
                itemView.setSelected(true);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdapter != null) {
            getMyPictureCursor(mAdapter.getQueryHandler(), null, true);
        }
    }

    /**
     * Queries external images with both coordinates nonzero, newest DATE_ADDED first, with a
     * distinct query parameter on the URI; a null handler throws IllegalArgumentException.
     */
    private Cursor getMyPictureCursor(MyAdapter.MyQueryHandler queryhandler, String filter,
            boolean bAsync) {
        if (queryhandler == null) {
            throw new IllegalArgumentException();
        }
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.
                buildUpon().appendQueryParameter("distinct", "true").build();
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC ";
        String strWhere = "latitude <> 0  and longitude <> 0 ";

        // In async mode doQuery starts the query and returns null, so the result reaches
        // initCursor through onQueryComplete; in sync mode the caller gets the cursor back and has
        // to install it itself.
        Cursor cursor = queryhandler.doQuery(uri, null, strWhere, null, sortOrder, bAsync);
        if (cursor != null && bAsync) {//异步查询
            initCursor(cursor, false);
        }
        return cursor;
    }

    /**
     * Installs a query result, or closes it and returns when the adapter is already gone. After
     * changeCursor, mCursor is the new cursor, or null if the activity is finishing. A null cursor
     * shows the no-picture prompt, hides the list and closes any context menu; zero rows show the
     * same prompt; otherwise the list is shown and ids are copied row by row. After a limited
     * first result of 10 rows, mIdList holds 10 ids until the full result replaces it.
     */
    public void initCursor(Cursor newCursor, boolean isLimited) {
        TextView tvPrompt;
        if (mAdapter == null) {
            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }
        // Cleared so the id array never outlives the cursor it was built from; it stays null in
        // both empty cases.
        mIdList = null;
        mAdapter.changeCursor(newCursor);
        if (mCursor == null) {
            tvPrompt = (TextView) findViewById(R.id.tvPrompt);
            tvPrompt.setText(getString(R.string.picture_no_picture));
            findViewById(R.id.tvPrompt).setVisibility(View.VISIBLE);
            getListView().setVisibility(View.INVISIBLE);
            closeContextMenu();
        } else if (newCursor.getCount() <= 0) {
            tvPrompt = (TextView) findViewById(R.id.tvPrompt);
            tvPrompt.setText(getString(R.string.picture_no_picture));
            findViewById(R.id.tvPrompt).setVisibility(View.VISIBLE);
            getListView().setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.tvPrompt).setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
            // The array size equals the row count and ids are stored in cursor order; for example,
            // 3 rows with ids 42, 17 and 9 give {42, 17, 9}, matching list positions 0 to 2.
            mIdList = new long[mCursor.getCount()];
            int index = 0;
            if (mCursor.moveToFirst()) {
                int idx = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                do {
                    long id = mCursor.getLong(idx);
                    mIdList[index++] = id;
                } while (mCursor.moveToNext());
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        mCursor.moveToPosition(position);
        Intent inent = new Intent(this, PictureInfoActivity.class);
        // The whole id array and the clicked position are passed; position indexes mIdList because
        // both follow the same cursor order.
        inent.putExtra("Parcelable", mIdList);
        inent.putExtra("position", position);
        startActivity(inent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivFinish:
                finish();
                break;
        }
    }

    /**
     * Only a finished scan matters: it requeries so that newly indexed images appear, while a
     * started scan is ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                //开始扫描
            } else if (intent.getAction().equals(
                    Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                getMyPictureCursor(mAdapter.getQueryHandler(), null, true);
            }
        }
    };
    /**
     * Tracks fling state for bindView; when scrolling stops, invalidateViews rebinds the visible
     * rows with mScroll false, so rows that showed the placeholder during the fling now get cached
     * bitmaps or load tasks.
     */
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                // A finger drag loads thumbnails as usual; only a fling defers loading.
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    mScroll = false;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    mScroll = true;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    mScroll = false;
                    mListView.invalidateViews();
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Cursor adapter that fills each row itself through a ViewHolder and owns the query handler;
     * its changeCursor also keeps the activity's mCursor and the column indices in step.
     */
    private class MyAdapter extends SimpleCursorAdapter {

        private PictureListActivity mActivity;
        private MyQueryHandler mQueryHandler = null;
        /**
         * Column positions of _ID, DISPLAY_NAME, LONGITUDE and LATITUDE in the current cursor,
         * refreshed whenever the cursor changes.
         */
        private int iPicID;
        private int iPicName;
        private int iLongitude;
        private int iLatitude;

        /**
         * Start position used for every row's distance, fixed when the adapter is created.
         */
        private double mStartLati;//当前起点纬度经过加密后
        private double mStartLong;

        public final class ViewHolder {

            public TextView tvPicName;
            public ImageView ivPicture;
            public TextView tvDistance;
            public TextView tvDirection;
        }

        /**
         * The start position comes from TeltelioTools.GetCurPos as "longitude,latitude" scaled by
         * 100000, so "11632000,3990000" gives 116.32 and 39.9. If that string is empty or has
         * fewer than two comma parts, the last position stored in TeltelioConfig is used with the
         * same scale.
         */
        public MyAdapter(Context context, PictureListActivity pictureListActivity,
                int layout, Cursor cursor, String[] from, int[] to) {
            super(context, layout, cursor, from, to);

            mActivity = pictureListActivity;
            mQueryHandler = new MyQueryHandler(context.getContentResolver());
            // The cursor is null when called from onCreate, so the indices are first set on the
            // first real changeCursor.
            getColumnIndices(cursor);
            String pt = TeltelioTools.GetCurPos();
            if (TextUtils.isEmpty(pt)) {//无法取得当前点
                mStartLong = TeltelioConfig.getInstance().getLastLong()
                        / 100000.0F;
                mStartLati = TeltelioConfig.getInstance().getLastLati()
                        / 100000.0F;
            }
            else {
                String[] array = pt.split(",");
                if (array.length < 2) {
                    mStartLong = TeltelioConfig.getInstance().getLastLong() / 100000.0F;
                    mStartLati = TeltelioConfig.getInstance().
                            getLastLati() / 100000.0F;
                }
                else {
                    mStartLong = Double.valueOf(array[0]) / 100000;
                    mStartLati = Double.valueOf(array[1]) / 100000;
                }
            }
        }

        public MyQueryHandler getQueryHandler() {
            return mQueryHandler;
        }

        /**
         * A null cursor leaves the previous indices in place; a cursor missing any of the columns
         * makes getColumnIndexOrThrow throw IllegalArgumentException.
         */
        private void getColumnIndices(Cursor cursor) {
            //首先获取相关列之索引
            if (cursor != null) {
                iPicID = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                iPicName = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                iLongitude = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LONGITUDE);
                iLatitude = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LATITUDE);
            }
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // While the activity is finishing, the incoming cursor is closed and treated as null.
            if (mActivity.isFinishing() && cursor != null) {
                cursor.close();
                cursor = null;
            }
            // A cursor identical to mCursor is ignored. Otherwise mCursor and the indices are
            // updated before the superclass swap, which closes the old cursor and refreshes rows,
            // so no row binds with the old indices.
            if (cursor != mActivity.mCursor) {
                mActivity.mCursor = cursor;
                getColumnIndices(cursor);
                super.changeCursor(cursor);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The holder keeps the four row views so that binding a recycled row needs no
            // findViewById.
            View view = super.newView(context, cursor, parent);
            ViewHolder holder = new ViewHolder();
            holder.tvPicName = (TextView) view.findViewById(R.id.tvPictureName);
            holder.ivPicture = (ImageView) view.findViewById(R.id.ivPicture);
            holder.tvDistance = (TextView) view.findViewById(R.id.tvDistance);
            holder.tvDirection = (TextView) view.findViewById(R.id.tvDirection);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            ViewHolder holder = (ViewHolder) view.getTag();
            // The display name is cut at its first dot: "IMG_001.jpg" shows "IMG_001", and
            // "a.b.jpg" shows "a".
            String str = cursor.getString(iPicName);
            String[] token = str.split("\\.");//扩展名后缀
            holder.tvPicName.setText(token[0]);
            long lPicId = cursor.getLong(iPicID);
            String keyId = String.valueOf(lPicId);
            // The row id is both the BitmapCache key and the tag on the image view that is handed
            // to the load task.
            holder.ivPicture.setTag(keyId);
            // Outside a fling a cache miss queues a ThreadPool task; during a fling a miss shows
            // the placeholder, and the idle handler rebinds the row later.
            if (mScroll == false) {
                Bitmap bitmap = BitmapCache.Instance().get(keyId);
                if (bitmap != null) {
                    holder.ivPicture.setImageBitmap(bitmap);
                } else {
                    ThreadPool.ThreadTask task = new ThreadPool.ThreadTask(keyId, holder.ivPicture);
                    ThreadPool.Instance().addTask(task);
                }
            }
            else {
                Bitmap bitmap = BitmapCache.Instance().get(keyId);
                if (bitmap != null) {
                    holder.ivPicture.setImageBitmap(bitmap);
                } else {
                    holder.ivPicture.setImageResource(R.drawable.load_image);
                }
            }
            double dLongitude = cursor.getDouble(iLongitude);
            double dLatitude = cursor.getDouble(iLatitude);
            // Raw degrees are scaled by 100000 and truncated for GetDirAngle, so 116.5 becomes
            // 11650000; the distance uses the converted coordinates below instead.
            long lLongitude = (long) (dLongitude * 1e5);
            long lLatitude = (long) (dLatitude * 1e5);
            // The row's coordinates are passed through EncryptGPSPos and replaced by its mCX and
            // mCY, and the distance is measured from the start position to that converted point.
            WayPointParcel obj = TeltelioTools.EncryptGPSPos(dLongitude, dLatitude);
            dLongitude = obj.mCX;
            dLatitude = obj.mCY;
            double dDistance = TeltelioTools.getDistance(mStartLati, mStartLong, dLatitude,
                    dLongitude);

            String strDirection = TeltelioTools.GetDirAngle(lLongitude, lLatitude);
            // NumAddDistanceUnit returns a value and a unit joined by a comma: "1.2,km" shows
            // "1.2km", while "350, " has a blank unit and shows 350 followed by the metre string.
            // split drops trailing empty strings, so "350," yields one part and leaves the
            // distance text unchanged.
            String strDistance = NumAddDistanceUnit((float) dDistance);
            String[] arrDistance = strDistance.split(",");
            if (arrDistance.length >= 2) {
                if (arrDistance[1] != null && !arrDistance[1].trim().equals("")) {
                    holder.tvDistance.setText(arrDistance[0] + arrDistance[1]);
                } else {
                    holder.tvDistance.setText(arrDistance[0] + getString(R.string.metre));
                }
            }
            holder.tvDirection.setText(strDirection);
        }

        /**
         * Runs the MediaStore query either in two passes through AsyncQueryHandler or directly on
         * the calling thread.
         */
        public class MyQueryHandler extends AsyncQueryHandler {

            public MyQueryHandler(ContentResolver cr) {
                super(cr);
            }

            public Cursor doQuery(Uri uri, String[] projection,
                    String selection, String[] selectionArgs,
                    String sortOrder, boolean async) {

                if (async) {
                    // The first pass asks for at most 10 rows with token 0 and carries the
                    // unlimited arguments as the cookie; returning null tells the caller that the
                    // result will come through onQueryComplete.
                    Uri limituri = uri.buildUpon().appendQueryParameter("limit", "10").build();
                    QueryArgs args = new QueryArgs();
                    args.uri = uri;
                    args.projection = projection;
                    args.selection = selection;
                    args.selectionArgs = selectionArgs;
                    args.sortOrder = sortOrder;
                    startQuery(0, args, limituri, projection, selection,
                            selectionArgs, sortOrder);
                    return null;
                } else {
                    // Synchronous path: a blocking query with the given arguments and no limit.
                    ContentResolver resolver = mActivity.getContentResolver();
                    if (resolver == null) {
                        return null;
                    }
                    return resolver.query(uri, projection, selection, selectionArgs,
                            sortOrder);
                }
            }

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // Each completed query replaces the adapter cursor; the cookie is non-null only
                // for the limited first pass.
                mActivity.initCursor(cursor, cookie != null); //true::有限制

                // The full query runs only when the limited pass returned at least 10 rows,
                // because more may exist: 25 matching images show 10 first and then all 25, while
                // 7 images need one query. The second pass has token 1 and no cookie, so it never
                // chains again.
                if (token == 0 && cookie != null && cursor != null && !cursor.isClosed()
                        && (cursor.getCount() >= 10)) {
                    QueryArgs args = (QueryArgs) cookie;
                    startQuery(1, null, args.uri, args.projection,
                            args.selection, args.selectionArgs, args.sortOrder);
                }
            }

            /**
             * Saved arguments of the unlimited query, carried as the cookie from the first pass to
             * the second.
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

    /**
     * Formats a distance into the comma-separated value-and-unit string that bindView splits.
     */
    public native String NumAddDistanceUnit(float dis);
}
