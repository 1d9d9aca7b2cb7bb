/*
 * Lists the temporary tracks held by the native navigation libraries, with an "all tracks" row at
 * the top, and lets the user view, save or clear them. RefreshList fills mTrkLists from
 * GetTempTrackCount and GetTempTrackName, and MyAdapter draws rows straight from that list.
 * Tapping a row opens ExploreMapActivity with -1 for the "all" row or the track's native index
 * otherwise. Delete, and save while track navigation is active, first open ClearRecordActivity;
 * onActivityResult acts only on RESULT_OK, and for the navigation cases also sends a stop command
 * to NavigateMapService. Every successful path sets RESULT_OK and finishes the activity.
 */
package com.teltelio.tracks;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.NavigateMapService;
import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 临时轨迹列表
 */
public class TrackTempListActivity extends ListActivity implements View.OnClickListener, TeltelioDefs {

    static {
        // Loads the shared libraries when the class initialises, so the native methods below can
        // be bound; if one is missing, class loading fails with UnsatisfiedLinkError.
        System.loadLibrary("minisun");
        System.loadLibrary("Navi");
        System.loadLibrary("sde");
    }

    /**
     * Returns the name of the temporary track at a native index from 0 to GetTempTrackCount() - 1;
     * RefreshList skips any index whose name is null or empty.
     */
    public native String GetTempTrackName(int TempTrackNo);

    public native int GetTempTrackCount();

    /**
     * Returns whether the save worked; both callers finish the activity only on true and stay open
     * otherwise.
     */
    public native boolean SaveTempTrack();

    public native void ClearTempTrack();

    /**
     * Inner adapter with no list of its own: it reads the activity's mTrkLists on every call, so
     * changing that list and redrawing is enough to update the rows.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext = null;

        public MyAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * 创建list项
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row and its holder when one is passed in, so findViewById runs
            // only when a row is first inflated.
            ViewHolders holder;
            StructTrack track = mTrkLists.get(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_single_line, null);
                holder = new ViewHolders();
                holder.line1 = (TextView) convertView.findViewById(R.id.line1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolders) convertView.getTag();
            }
            holder.line1.setText(track.trkTmpName);
            holder.line1.setTextSize(18);
            return convertView;
        }

        /**
         * The count includes the "all" row, so it is one more than the number of named tracks
         * whenever any exist.
         */
        public int getCount() {
            return mTrkLists.size();
        }

        public Object getItem(int position) {
            return null;
        }

        /**
         * The row position doubles as the id; onListItemClick reads trkTmpID from the list and
         * ignores this id.
         */
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * view holder
     */
    class ViewHolders {
        TextView line1;
    }

    /** 适配器 */
    private MyAdapter mAdapter = null;
    /** 临时轨迹列表 */
    private List<StructTrack> mTrkLists = new ArrayList<StructTrack>();

    /** 请求码-仅删除 */
    private static final int REQ_CODE_ONLY_DELETE = 0;
    /** 请求码-删除临时轨迹 */
    private static final int REQ_CODE_DELETE_TEMP_TRACK = 1;
    /** 请求码-保存临时轨迹*/
    private static final int REQ_CODE_SAVE_TEMP_TRACK = 2;

    /**
     * Order matters: init must install the adapter and controls before RefreshList shows or hides
     * the delete button and redraws the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_temp_list_activity);
        TeltelioTools.setListDivider(this, getListView());
        TeltelioHwnd.addActivityTrack(this);
        init();

        // 刷新列表
        RefreshList();
    }

    // 释放资源
    @Override
    protected void onDestroy() {
        // Detaches the adapter and drops the list so the list view no longer holds the track
        // entries.
        super.onDestroy();
        mTrkLists.clear();
        setListAdapter(null);
        mAdapter = null;
        mTrkLists = null;
    }

    /**
     * 初始化
     */
    private void init() {
        // Inflates the title bar and the bottom control bar, moves them into the main layout, then
        // places the list between them.
        LayoutInflater factory = LayoutInflater.from(this);
        RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.track_temp_list_layout);
        View viewHeader = factory.inflate(R.layout.header_title, null);
        View viewControls = factory.inflate(R.layout.control_down_close_delete_updown, null);

        LinearLayout llHeader = (LinearLayout) viewHeader.findViewById(R.id.header_title);
        LinearLayout llControls = (LinearLayout) viewControls.findViewById(R.id.control_down_close_delete_updown);

        // Every button is routed to onClick, including ivDown, which is hidden just below.
        viewControls.findViewById(R.id.ivFinish).setOnClickListener(this);
        viewControls.findViewById(R.id.ivDelete).setOnClickListener(this);
        viewControls.findViewById(R.id.ivUp).setOnClickListener(this);
        viewControls.findViewById(R.id.ivDown).setOnClickListener(this);
        // 上移按钮用作保存按钮，隐藏下移按钮
        ((ImageView) viewControls.findViewById(R.id.ivUp)).setBackgroundDrawable(getResources().getDrawable(R.drawable.button_save));
        viewControls.findViewById(R.id.ivDown).setVisibility(View.GONE);

        // The title is pinned to the top, the controls to the bottom, and the list fills the gap
        // between the two inflated bars by their ids.
        LayoutParams lpTitle = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lpTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        LayoutParams lpControls = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lpControls.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        LayoutParams lpList = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        lpList.addRule(RelativeLayout.ABOVE, R.id.control_down_close_delete_updown);
        lpList.addRule(RelativeLayout.BELOW, R.id.header_title);

        RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);
        // If a bar already has a parent, addView throws IllegalStateException; it is swallowed so
        // the screen still opens with the existing layout.
        try {
            rlMain.addView(llHeader, lpTitle);
            rlMain.addView(llControls, lpControls);
            rlListView.setLayoutParams(lpList);
        } catch (IllegalStateException maybeIgnore) {
            // 忽略布局异常
        }

        TextView tvTitle = (TextView) viewHeader.findViewById(R.id.tvHeaderTitle);
        // 设置标题
        tvTitle.setText(R.string.track_temp_list_header);

        // Reuses an adapter retained from an earlier instance of this activity if one is returned;
        // otherwise creates a new one bound to this instance.
        mAdapter = (MyAdapter) getLastNonConfigurationInstance();  
        if (mAdapter != null) {
            setListAdapter(mAdapter);  
        } else {  
            mAdapter = new MyAdapter(this);  
            setListAdapter(mAdapter);  
        }  

    }// end init

    /**
     * 刷新列表
     */
    private void RefreshList() {
        // 清空原有数据
        mTrkLists.clear();

        // 创建文件夹
        File fPath = new File(TeltelioConfig.PATH_GOU + "/Track");
        // Makes sure the Track folder exists before the native layer is asked for tracks; mkdirs
        // also creates any missing parent folders.
        if (!fPath.isDirectory()) {
            fPath.mkdirs();
        }

        // The "all" row is added only when the native count is above zero; with zero tracks the
        // list is hidden and the no-data prompt is shown.
        int nTrackCount = GetTempTrackCount();
        // 1、添加"全部"选项
        if (nTrackCount > 0) {
            StructTrack trackAll = new StructTrack();
            trackAll.trkTmpName = getString(R.string.all_track_temp);
            mTrkLists.add(trackAll);
            findViewById(R.id.tvPrompt).setVisibility(View.INVISIBLE);
        } else {
            TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
            tvPrompt.setVisibility(View.VISIBLE);
            tvPrompt.setText(getString(R.string.track_setting_no_data));

            this.getListView().setVisibility(View.INVISIBLE);
        }

        // Each kept entry stores its native index i, so skipped empty names leave gaps: with 3
        // tracks and an empty name at index 1, the rows are "all", index 0 and index 2, and row 2
        // opens track 2.
        String strIndexName = "";
        // 2、列出所有的临时轨迹
        for (int i = 0; i < nTrackCount; i++) {
            strIndexName = GetTempTrackName(i);
            if (TextUtils.isEmpty(strIndexName)) {
                continue;
            }
            // 显示在界面上的名称
            StructTrack trkItem = new StructTrack();
            trkItem.trkTmpID = i;
            trkItem.trkTmpName = strIndexName;
            mTrkLists.add(trkItem);
        }// end for

        // 控制删除按钮是否显示
        findViewById(R.id.ivDelete).setVisibility(mTrkLists.size() > 1 ? View.VISIBLE : View.GONE);

        // Redraws the visible rows; the adapter picks up the new size and names from mTrkLists.
        getListView().invalidateViews();
    }

    /**
     * Handles the three visible buttons; ivUp has been turned into the save button by init.
     */
    public void onClick(View view) {
        switch (view.getId()) {
        // 返回
        case R.id.ivFinish:
            finish();
            break;
        // 删除
        case R.id.ivDelete:
            // While track navigation is active, deleting goes through ClearRecordActivity with
            // REQ_CODE_DELETE_TEMP_TRACK, so approval also stops the navigation service.
            if (TeltelioConfig.getInstance().getTrackNavigateState()) {
                Intent it = new Intent();
                it.setClass(TrackTempListActivity.this, ClearRecordActivity.class);
                it.putExtra("title_name", getString(R.string.track_navi_stop_track_delete));
                it.putExtra("title_singleline", false);
                it.putExtra("title_ellipsize", false);
                startActivityForResult(it, REQ_CODE_DELETE_TEMP_TRACK);
            } else {
                Intent intent = new Intent(TrackTempListActivity.this, ClearRecordActivity.class);
                intent.putExtra(DlgOperationTip.OPERATION, 12);
                intent.putExtra("title_name", getString(R.string.clean_track_temp));
                intent.putExtra("title_ellipsize", false);
                intent.putExtra(DlgOperationTip.BTNTYPE, 3);
                // The literal 0 equals REQ_CODE_ONLY_DELETE, so a RESULT_OK reply clears the
                // temporary tracks without touching the navigation service.
                startActivityForResult(intent, 0);
            }
            break;
        // 保存
        case R.id.ivUp:
            // While navigating, saving is deferred to REQ_CODE_SAVE_TEMP_TRACK in
            // onActivityResult; otherwise the tracks are saved at once and the activity closes
            // only if SaveTempTrack returns true.
            if (TeltelioConfig.getInstance().getTrackNavigateState()) {
                Intent it = new Intent();
                it.setClass(TrackTempListActivity.this, ClearRecordActivity.class);
                it.putExtra("title_name", getString(R.string.track_navi_stop_track_save));
                it.putExtra("title_singleline", false);
                it.putExtra("title_ellipsize", false);
                startActivityForResult(it, REQ_CODE_SAVE_TEMP_TRACK);
            } else {
                boolean bSaveSuc = SaveTempTrack();
                if (bSaveSuc) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Every branch acts only on RESULT_OK, so a cancelled or failed reply leaves the tracks and
     * the list as they are.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQ_CODE_ONLY_DELETE:
            if (resultCode == RESULT_OK) {
                // 删除临时轨迹
                ClearTempTrack();
                setResult(RESULT_OK);
                finish();
            }
            break;

        // Clears the tracks first, then sends the stop command to NavigateMapService, then reports
        // RESULT_OK to the caller and closes.
        case REQ_CODE_DELETE_TEMP_TRACK:
            // 停止结束临时轨迹
            if (resultCode == RESULT_OK) {
                // 删除临时轨迹
                ClearTempTrack();

                // 停止导航服务
                Intent stopIntent = new Intent(TrackTempListActivity.this, NavigateMapService.class);
                // The service receives this action with the "stop" command extra.
                stopIntent.setAction("com.teltelio.android.map.naviservice.action");
                stopIntent.putExtra("command", "stop");
                startService(stopIntent);

                setResult(RESULT_OK);
                finish();
            }
            break;
        // The navigation service is stopped only if the save succeeds; if it fails, navigation
        // keeps running and the activity stays open.
        case REQ_CODE_SAVE_TEMP_TRACK:
            // 停止结束临时轨迹
            if (resultCode == RESULT_OK) {
                boolean bSaveSuc = SaveTempTrack();
                if (bSaveSuc) {
                    // 停止导航服务
                    Intent stopIntent = new Intent(TrackTempListActivity.this, NavigateMapService.class);
                    stopIntent.setAction("com.teltelio.android.map.naviservice.action");
                    stopIntent.putExtra("command", "stop");
                    startService(stopIntent);

                    setResult(RESULT_OK);
                    finish();
                }
            }
            break;
        default:
            break;
        }// end switch
    }

    /**
     * 显示四种情况的提示框
     * 
     * @param nId 1：无数据 2：轨迹点过少 3：保存成功 4：保存失败
    */
    public void dialogOk(int nId) {
        // Any nId other than 1 to 4 leaves the message empty, yet the tip dialog still opens.
        String strMsg = "";
        switch (nId) {
        case 1:
            strMsg = getString(R.string.track_setting_no_data);
            break;
        case 2:
            strMsg = getString(R.string.track_setting_point_little);
            break;
        case 3:
            strMsg = getString(R.string.track_setting_save_success);
            break;
        case 4:
            strMsg = getString(R.string.track_setting_save_failed);
            break;
        default:
            break;
        }
        Intent intent = new Intent(this, DlgOperationTip.class);
        intent.putExtra(DlgOperationTip.OPERATION, 9);
        intent.putExtra(DlgOperationTip.MESSAGE, strMsg);
        intent.putExtra(DlgOperationTip.BTNTYPE, 1);
        startActivity(intent);
    }

    /**
     * Position 0 is always the "all" row when the list is visible, since RefreshList adds it first
     * whenever the count is above zero.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // 显示所有轨迹点
        if (position == 0) { 
            // 显示轨迹
            Intent intent = new Intent();
            intent.setClass(TrackTempListActivity.this, ExploreMapActivity.class);
            intent.putExtra("TempTrackParaShow", true);
            // -1 asks the map screen to show every temporary track rather than a single native
            // index.
            intent.putExtra("TempTrackParaId", -1);
            startActivity(intent);
            
        } else {
            // Takes the native index stored for the row rather than the row position, which
            // differs by one because of the "all" row and by more when empty names were skipped.
            StructTrack track = mTrkLists.get(position);
            // 显示轨迹
            Intent intent = new Intent(this, ExploreMapActivity.class);
            intent.putExtra("TempTrackParaShow", true);
            intent.putExtra("TempTrackParaId", track.trkTmpID);
            startActivity(intent);
        }     
        
    }
    

    /**
     * 轨迹结构
     */
    class StructTrack {
        /** 临时轨迹ID*/
        int trkTmpID;
        /** 临时轨迹名称 */
        String trkTmpName;
    }

}
