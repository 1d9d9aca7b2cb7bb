/*
 * Lists the track records held by the native library and exports the checked ones as GPX through
 * TrackToGpx, into the path passed in the starting intent. init builds mTrkLists from the native
 * calls, and onStart sizes iArrayChecked to match it. Row taps and the check-all buttons flip
 * entries in that array, and the OK button exports each checked row. The adapter reads the list
 * and the array at the same position, so the two must stay the same length and index-aligned.
 * Failed rows are gathered by position in failChangeList and reported together in one toast.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ExportTrackListActivity extends ListActivity implements
        TeltelioDefs, View.OnClickListener {

    private static final String TAG = "ImportTrackListActivity";
    private static final boolean DBG = false;
    /**
     * Indexed by list position, not by record ID, and rebuilt in onStart.
     */
    private int[] iArrayChecked = null;// （选中：1，未选中：0）
    /**
     * Each row's trkID is the native record index passed to TrackToGpx, or -1 for the temp track
     * that init puts first.
     */
    private List<StructTrack> mTrkLists = new ArrayList<StructTrack>();
    /**
     * Positions in mTrkLists whose export failed during one OK press; it is cleared at the end of
     * that press.
     */
    private List<Integer> failChangeList = new ArrayList<Integer>();
    /**
     * Set by init when GetTempTrack returns true; it counts as data when choosing between the
     * empty prompt and the no-data toast.
     */
    private boolean bTempTrack = false;// 是否存在增量轨迹
    private MyAdapter mAdapter = null;
    /**
     * Passed unchanged to every TrackToGpx call; it is null when the intent has no
     * "track_export_path" extra.
     */
    private String exportPath = null;

    /**
     * One list row: the ID handed to TrackToGpx and the name shown.
     */
    class StructTrack {
        int trkID;
        String trkName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view_activity);
        TeltelioTools.setListDivider(this, getListView());
        TeltelioHwnd.addActivityTrack(this);
        init();
        // Reuses an adapter returned by getLastNonConfigurationInstance when there is one;
        // otherwise it builds a new adapter over mTrkLists.
        mAdapter = (MyAdapter) getLastNonConfigurationInstance();
        if (mAdapter != null) {
            setListAdapter(mAdapter);
        } else {
            mAdapter = new MyAdapter(this);
            setListAdapter(mAdapter);
        }
        // With no records and no temp track, the list is hidden and a prompt text is shown in its
        // place.
        if (mTrkLists.size() <= 0 && !bTempTrack) {
            TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
            tvPrompt.setVisibility(View.VISIBLE);
            tvPrompt.setText(getString(R.string.track_export_data));
            getListView().setVisibility(View.INVISIBLE);
        }
        getListView().setOnItemClickListener(mOnItemClickListener);
    }

    /**
     * Places the inflated header at the top of R.id.main and the control bar at the bottom, with
     * the list area between them. It then fills mTrkLists from the native library and reads the
     * title and export path from the intent.
     */
    private void init() {
        LayoutInflater factory = LayoutInflater.from(this);
        RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.main);
        View viewHeader = factory.inflate(R.layout.header_title, null);
        View viewControl = factory.inflate(R.layout.control_down_close_export,
                null);
        LinearLayout layoutHeader = (LinearLayout) viewHeader
                .findViewById(R.id.header_title);
        LinearLayout layoutControl = (LinearLayout) viewControl
                .findViewById(R.id.control_down_close_export);
        // 界面控件监听
        viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
        viewControl.findViewById(R.id.ivOK).setOnClickListener(this);
        viewControl.findViewById(R.id.ivCheckAll).setOnClickListener(this);
        viewControl.findViewById(R.id.ivUncheckAll).setOnClickListener(this);
        // 添加控件
        RelativeLayout.LayoutParams header = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        header.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        RelativeLayout.LayoutParams control = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        control.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RelativeLayout.LayoutParams listview = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        listview.addRule(RelativeLayout.ABOVE, R.id.control_down_close_export);
        listview.addRule(RelativeLayout.BELOW, R.id.header_title);

        RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);
        // addView throws IllegalStateException when a view already has a parent; the empty catch
        // lets init go on to load the tracks either way.
        try {
            layoutMain.addView(layoutHeader, header);
            layoutMain.addView(layoutControl, control);
            rlListView.setLayoutParams(listview);
        } catch (IllegalStateException e) {
        }

        // The temp track is added first, so when it exists it takes position 0 and record rows
        // start at 1.
        mTrkLists.clear();
        // 增量轨迹
        if (GetTempTrack()) {
            StructTrack obj = new StructTrack();
            obj.trkID = -1;
            obj.trkName = getString(R.string.all_track_temp);
            mTrkLists.add(obj);
            bTempTrack = true;
        }

        // Records with an empty name are skipped, so list position and trkID can differ. For
        // example, with names "A", "" and "B" and a temp track present, positions 1 and 2 hold
        // trkID 0 and 2.
        int iCount = GetRecordCount();
        for (int i = 0; i < iCount; i++) {
            String strName = GetRecordName(i);
            if (!TextUtils.isEmpty(strName)) {
                StructTrack obj = new StructTrack();
                obj.trkID = i;
                obj.trkName = strName;
                mTrkLists.add(obj);
            }
        }
        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("title_name");
            TextView tvHeaderTitle = (TextView) viewHeader
                    .findViewById(R.id.tvHeaderTitle);
            tvHeaderTitle.setText(title);
            exportPath = intent.getStringExtra("track_export_path");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after onCreate and again whenever the activity restarts from stopped, so every
        // start clears all checks. The new array's length equals mTrkLists.size() at that moment.
        if (mTrkLists != null) {
            iArrayChecked = new int[mTrkLists.size()];
            Arrays.fill(iArrayChecked, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the adapter before dropping the list and array it reads.
        setListAdapter(null);
        iArrayChecked = null;
        mTrkLists.clear();
        mTrkLists = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivFinish:
                finish();
                break;
            case R.id.ivOK:
                // A zero-length array means no rows. If data is reported, the user is asked to
                // choose; otherwise a no-data toast is shown and the screen closes.
                if (iArrayChecked.length <= 0) {
                    if (mTrkLists.size() > 0 || bTempTrack) {

                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.track_export_choose_change_data),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.track_export_no_data),
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                    return;
                }
                // Export starts only when at least one row holds 1; otherwise the user is prompted
                // and nothing is written.
                boolean bChanger = false;
                for (int i = 0; i < iArrayChecked.length; i++) {
                    if (iArrayChecked[i] == 1) {
                        bChanger = true;
                        break;
                    }
                }
                if (!bChanger) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.track_export_choose_change_data),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // convertCount counts the checked rows attempted so it can be compared with the
                // failures afterwards. Rows are exported in list order, and a false return from
                // TrackToGpx records the row's position.
                int convertCount = 0;
                for (int i = 0; i < iArrayChecked.length; i++) {
                    if (iArrayChecked[i] == 1) {
                        convertCount ++;
                        if (!TrackToGpx(mTrkLists.get(i).trkID, exportPath)) {
                            failChangeList.add(i);
                        }
                    }
                }
                // Failed names are joined with commas and the trailing comma is removed: failures
                // "A" and "B" give "A,B," and then "A,B". The list is non-empty here, so there is
                // always a comma to delete.
                if (failChangeList.size() > 0) {
                    StringBuffer str = new StringBuffer();
                    for (Integer failIndex : failChangeList) {
                        str.append(mTrkLists.get(failIndex).trkName);
                        str.append(",");
                    }
                    str.delete(str.length() - 1, str.length());
                    // If 2 rows are checked and 2 fail, the all-failed message is shown; if 2 are
                    // checked and 1 fails, the mixed message is shown. In both cases the screen
                    // stays open so the user can change the selection.
                    if (failChangeList.size() == convertCount) {
                        Toast.makeText(
                                getApplicationContext(),
                                String.format(
                                        getString(R.string.track_export_repeat_export),
                                        str.toString()), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                String.format(
                                        getString(R.string.track_export_repeat_and_success_export),
                                        str.toString()), Toast.LENGTH_LONG)
                                .show();
                    }

                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.track_export_success),
                            Toast.LENGTH_LONG).show();
                    finish();
                }
                // Cleared so that the next OK press reports only its own failures.
                failChangeList.clear();
                break;
            case R.id.ivCheckAll:
                // The loop bound is the adapter count, which equals mTrkLists.size() and so the
                // array length set in onStart.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    iArrayChecked[i] = 1;
                }
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.ivUncheckAll:
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    iArrayChecked[i] = 0;
                }
                mAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }

    }
    
    
    /**
     * 生成选项卡事件
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Toggles the row between 1 and 0 and redraws it, so the checkbox mirrors the array;
            // the checkbox state itself is never read.
            iArrayChecked[position] = iArrayChecked[position] == 1 ? 0 : 1;
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The row's text and checkbox, stored as the row view's tag so getView can find them again.
     */
    class ViewHolders {
        public TextView line1;
        public CheckBox cbSelect;
    }

    /**
     * Feeds mTrkLists to the ListView. getItem returns null and item IDs equal positions, so rows
     * are handled by position only.
     */
    public class MyAdapter extends BaseAdapter {
        private Context mContext = null;
        private LayoutInflater mInflater;
        /**
         * Holds one inflated row per position for the adapter's lifetime; getView reuses these
         * views instead of convertView, so each position is inflated at most once.
         */
        private HashMap<Integer, View> map = new HashMap<Integer, View>();

        public MyAdapter(Context c) {
            this.mContext = c;
            mInflater = LayoutInflater.from(mContext);
        }

        public synchronized int getCount() {
            return mTrkLists.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Takes the name from mTrkLists and the check state from iArrayChecked at the same
         * position, so both must cover every position the list asks for.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolders vh;
            StructTrack item = mTrkLists.get(position);
            View v = map.get(position);
            if (v == null) {
                view = mInflater.inflate(R.layout.list_item_checkbox, null);
                vh = new ViewHolders();
                vh.cbSelect = (CheckBox) view.findViewById(R.id.cbSelect);
                vh.line1 = (TextView) view.findViewById(R.id.line1);
                map.put(position, view);
                view.setTag(vh);
            } else {
                view = v;
                vh = (ViewHolders) view.getTag();
            }

            vh.line1.setText(item.trkName);
            vh.cbSelect.setChecked(iArrayChecked[position] == 1);
            return view;
        }
    }

    /**
     * Implemented in the native libraries loaded below, which must be loaded before any of these
     * is called.
     */
    public native int GetRecordCount();

    public native boolean GetTempTrack();

    public native String GetRecordName(int id);

    public native void RemoveAllTrack();

    public native boolean TrackToGpx(int trkID, String fileName);

    static {
        // Runs once at class initialisation, before onCreate can reach a native call; loadLibrary
        // throws UnsatisfiedLinkError if a library cannot be found.
        System.loadLibrary("minisun");
        System.loadLibrary("Navi");
        System.loadLibrary("sde");
    }
}
