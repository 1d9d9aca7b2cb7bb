/*
 * Lists the GPX files under the folder named in the starting intent and imports the checked ones
 * through the native GpxToTrack. init fills mapNamePath from TeltelioTools.getFiles, copies its
 * keys into mNameLists while skipping names ending in "_export.gpx", and sizes iArrayChecked to
 * match. The OK button only checks that something is selected and opens ChooseTrackSourceActivity.
 * The import runs in onActivityResult, once per checked row, with an offset flag chosen from the
 * picked source. Check state survives recreation through onSaveInstanceState as long as the number
 * of listed files is unchanged.
 */
package com.teltelio.tracks;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImportTrackListActivity extends ListActivity implements
        TeltelioDefs, View.OnClickListener {

    private static final String TAG = "ImportTrackListActivity";
    private static final boolean DBG = false;
    /**
     * Indexed by position in mNameLists. It is sized in init and may be replaced by the saved
     * array in onCreate.
     */
    private int[] iArrayChecked = null;// （选中：1，未选中：0）
    /**
     * Positions in mNameLists whose import failed in one pass of onActivityResult; it is cleared
     * after each pass.
     */
    private List<Integer> failChangeList = new ArrayList<Integer>();
    /**
     * Names shown in the list: the keys of mapNamePath, minus the filtered ones.
     */
    private List<String> mNameLists = new ArrayList<String>();
    /**
     * Maps a listed name to the value passed as the file name to GpxToTrack.
     */
    private Map<String, String> mapNamePath = new HashMap<String, String>();
    private MyAdapter mAdapter = null;
    private String importPath = null;
    /**
     * The suffix checked just before the extension, so files named like "x_export.gpx" are left
     * out of the list.
     */
    private static final String FILTER_STRING = "_export";
    private static final String GPX_EXTENSION = "gpx";
    /**
     * Request code for the source picker, matched in onActivityResult.
     */
    private static final int REQ_CODE_CHOOSE_DATA_SOURCE = 0;
    /**
     * The result-extra key that ChooseTrackSourceActivity writes the source code under.
     */
    public static final String DATA_SOURCE_TYPE = "data_source_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view_activity);
        TeltelioTools.setListDivider(this, getListView());
        TeltelioHwnd.addActivityTrack(this);
        init();
        // Saved checks are restored only when the saved array has the same length as the one init
        // just built. If the folder now lists a different number of files, all rows start
        // unchecked.
        if (savedInstanceState != null) {
            int[] saved = savedInstanceState.getIntArray("checked_items");
            if (saved != null && iArrayChecked != null
                    && saved.length == iArrayChecked.length) {
                iArrayChecked = saved;
            }
        }
        // Reuses an adapter returned by getLastNonConfigurationInstance when there is one;
        // otherwise it builds a new one over mNameLists.
        mAdapter = (MyAdapter) getLastNonConfigurationInstance();
        if (mAdapter != null) {
            setListAdapter(mAdapter);
        } else {
            mAdapter = new MyAdapter(this);
            setListAdapter(mAdapter);
        }
        // With no importable files, the list is hidden and a prompt is shown in its place.
        if (mNameLists.size() <= 0) {
            TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
            tvPrompt.setVisibility(View.VISIBLE);
            tvPrompt.setText(getString(R.string.track_import_data));
            getListView().setVisibility(View.INVISIBLE);
        }

        getListView().setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under "checked_items", the key onCreate reads back.
        super.onSaveInstanceState(outState);
        outState.putIntArray("checked_items", iArrayChecked);
    }

    /**
     * Lays out the header and control bar as in the export screen, then reads the title and import
     * path from the intent and builds the file list and the check array.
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
        viewControl.findViewById(R.id.ivOK).setVisibility(View.VISIBLE);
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
        // lets init go on to scan the files.
        try {
            layoutMain.addView(layoutHeader, header);
            layoutMain.addView(layoutControl, control);
            rlListView.setLayoutParams(listview);
        } catch (IllegalStateException e) {
        }

        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("title_name");
            TextView tvHeaderTitle = (TextView) viewHeader
                    .findViewById(R.id.tvHeaderTitle);
            tvHeaderTitle.setText(title);
            importPath = intent.getStringExtra("track_import_path");
            // Both collections are emptied first; with a null path they stay empty, and the list
            // shows the prompt.
            mapNamePath.clear();
            mNameLists.clear();
            if (importPath != null) {
                // The field is replaced with the returned map; the null check below guards the
                // result.
                mapNamePath = TeltelioTools.getFiles(importPath,
                        GPX_EXTENSION);
            }

            if (mapNamePath != null) {
                Set<Map.Entry<String, String>> entries = mapNamePath.entrySet();
                if (entries != null) {
                    Iterator<Map.Entry<String, String>> iterator = entries
                            .iterator();
                    String key;
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        key = entry.getKey();
                        // skip files whose name ends with "_export.gpx"
                        if (key.indexOf(FILTER_STRING) > -1) {
                            // Compares the 7 characters before the dot and the 3-letter extension.
                            // For "trip_export.gpx" (length 15) the range is 15-7-3-1 = 4 to
                            // 15-3-1 = 11, which gives "_export", so the file is skipped. For
                            // "trip_export_old.gpx" (length 19) the range is 8 to 15, which gives
                            // "ort_old", so the file is listed.
                            if (key.subSequence(
                                    (key.length() - FILTER_STRING.length() - GPX_EXTENSION
                                            .length()) - 1,
                                    (key.length() - GPX_EXTENSION.length()) - 1)
                                    .equals(FILTER_STRING)) {
                                continue;
                            } else {
                                mNameLists.add(key);
                            }
                        } else {
                            // Names without "_export" anywhere are listed without further checks.
                            mNameLists.add(key);
                        }
                    }
                }
            }

            if (mNameLists != null) {
                // One entry per listed name, all starting at 0, so the array and the list have the
                // same length.
                iArrayChecked = new int[mNameLists.size()];
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the adapter before clearing and dropping the collections it reads.
        setListAdapter(null);
        iArrayChecked = null;
        mapNamePath.clear();
        mNameLists.clear();
        failChangeList.clear();
        failChangeList = null;
        mapNamePath = null;
        mNameLists = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivFinish:
                finish();
                break;
            case R.id.ivOK:
                // A zero-length array means no files are listed. If names exist, the user is asked
                // to choose; otherwise a no-data toast is shown and the screen closes.
                if (iArrayChecked.length <= 0) {
                    if (mNameLists.size() > 0) {

                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.track_import_choose_change_data),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.track_import_no_data),
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                    return;
                }
                // Continues only if at least one row holds 1; otherwise the user is prompted and
                // the picker is not opened.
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
                            getString(R.string.track_import_choose_change_data),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Nothing is imported here; the picker's answer arrives in onActivityResult under
                // REQ_CODE_CHOOSE_DATA_SOURCE, and the checks stay as they are until then.
                Intent intent = new Intent(this,
                        ChooseTrackSourceActivity.class);
                startActivityForResult(intent, REQ_CODE_CHOOSE_DATA_SOURCE);
                break;
            case R.id.ivCheckAll:
                // The loop bound is the adapter count, which equals mNameLists.size() and so the
                // array length.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CODE_CHOOSE_DATA_SOURCE:
                // A picker closed without a choice returns a non-OK result, so nothing is imported
                // and the checks remain.
                if (resultCode == RESULT_OK) {
                    boolean bOffset = false;
                    if (data != null) {
                        // A missing extra defaults to 2, which leaves bOffset false; any value
                        // other than 1 also leaves it false, so only 1 turns it on.
                        int sourceID = data.getIntExtra(DATA_SOURCE_TYPE, 2);
                        switch (sourceID) {
                        	// 1:Google Earth，2:Gou
                            case 1:
                                bOffset = true;
                                break;
                            case 2:
                                bOffset = false;
                                break;
                            default:
                                break;
                        }
                    }
                    // Each checked row's name is looked up in mapNamePath to get the file passed
                    // to GpxToTrack, with null as the name argument. A false return records the
                    // row's position, and convertCount counts the attempts.
                    int convertCount = 0;
                    for (int i = 0; i < iArrayChecked.length; i++) {
                        if (iArrayChecked[i] == 1) {
                            convertCount ++;
                            if (!GpxToTrack(
                                    mapNamePath.get(mNameLists.get(i)), null,
                                    bOffset)) {
                                failChangeList.add(i);
                            }
                        }
                    }
                    if (failChangeList.size() > 0) {
                        // Failed names are joined with commas and the trailing comma is removed:
                        // "a.gpx,b.gpx," becomes "a.gpx,b.gpx". The list is non-empty here, so
                        // there is always a comma to delete.
                        StringBuffer str = new StringBuffer();
                        for (Integer failIndex : failChangeList) {
                            str.append(mNameLists.get(failIndex));
                            str.append(",");
                        }
                        str.delete(str.length() - 1, str.length());
                        // If 3 rows are checked and 3 fail, the all-failed message is shown; if 3
                        // are checked and 1 fails, the mixed message is shown. The screen stays
                        // open in both cases, and only full success closes it.
                        if (failChangeList.size() == convertCount) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    String.format(
                                            getString(R.string.track_import_repeat_import),
                                            str.toString()), Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Toast.makeText(
                                    getApplicationContext(),
                                    String.format(
                                            getString(R.string.track_import_repeat_and_success_import),
                                            str.toString()), Toast.LENGTH_LONG)
                                    .show();
                        }

                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.track_import_success),
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                    // Cleared so that the next import pass reports only its own failures.
                    failChangeList.clear();
                }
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
            // the checkbox state is never read.
            iArrayChecked[position] = iArrayChecked[position] == 1 ? 0 : 1;
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The row's text and checkbox, stored as the row view's tag.
     */
    class ViewHolders {
        public TextView line1;
        public CheckBox cbSelect;
    }

    /**
     * Feeds mNameLists to the ListView. getItem returns null and item IDs equal positions, so rows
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
            return mNameLists.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Takes the name from mNameLists and the check state from iArrayChecked at the same
         * position, so both must cover every position the list asks for.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolders vh;
            String item = mNameLists.get(position);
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

            vh.line1.setText(item);
            vh.cbSelect.setChecked(iArrayChecked[position] == 1);
            return view;
        }
    }

    /**
     * Implemented in the native libraries loaded below. onActivityResult uses the boolean return
     * to decide whether a row counts as failed.
     */
    private native boolean GpxToTrack(String fileName, String name,
            boolean bOffset);

    static {
        // Runs once at class initialisation, before any native call can happen; loadLibrary throws
        // UnsatisfiedLinkError if a library cannot be found.
        System.loadLibrary("minisun");
        System.loadLibrary("Navi");
        System.loadLibrary("sde");
    }
}
