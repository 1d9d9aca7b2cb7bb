/*
 * Shows the map settings (detail level, view mode, colour scheme, vehicle icon and which POI icons
 * appear) using values read from native getters, and lets the user change each one through a child
 * list screen started for a result. onActivityResult turns the returned label or index back into
 * the integer code and writes it through the matching native setter. init wires the rows to the
 * shared click listener and fills the summary labels. It runs again after a restore-default is
 * confirmed, so the screen re-reads every value.
 */
package com.teltelio.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.ClearRecordActivity;

import java.util.ArrayList;

/**
 * @brief 地图设置类
 */
public class SettingMapActivity extends Activity implements View.OnClickListener,
        TeltelioDefs {
    /**
     * Request codes tell onActivityResult which child screen replied; REQ_CODE_DEF is used by the
     * restore-default button in onClick, not by the row listener.
     */
    private static final int REQ_CODE_VIEW = 1;  //视图
    private static final int REQ_CODE_DEF = 2; //默认
    private static final int REQ_CODE_COLOR = 3; //配色
    private static final int REQ_CODE_CAR = 4; //汽车显示
    private static final int REQ_CODE_POI = 5; //地图兴趣点图标
    /**
     * Detail uses 0, which is also the listener's starting reqCode, so a click on an id that
     * matches no case launches with the detail code.
     */
    private static final int REQ_CODE_DETAIL = 0; //细节

    //得到地图兴趣点显示标记数组
    private int[] poiShowArr = null;
    //得到地图兴趣点名称数组
    private ArrayList<String> listMapPoi = new ArrayList<String>();

    //设置元素的监听事件
    private View.OnClickListener tableClickListener = new View.OnClickListener() {
        // One Intent is kept for the listener's whole lifetime and reconfigured on every click;
        // each branch sets its target class and overwrites the extras it uses.
        Intent intent = new Intent();

        public void onClick(View v) {
            // 发送Intent，调用ListActivity
            intent.setClass(SettingMapActivity.this,
                    SettingListActivity.class);
            // Starts as the detail code; each case below replaces it before the launch.
            int reqCode = REQ_CODE_DETAIL;
            switch (v.getId()) {
                case R.id.setting_map_list_detail: {
                    reqCode = REQ_CODE_DETAIL;
                    // The resource array is copied into an ArrayList because
                    // putStringArrayListExtra needs one; the child shows these labels under the
                    // "title_name" heading and replies with the chosen label as "setting_result".
                    String[] btnStrings = getResources()
                            .getStringArray(R.array.settingMapDetails);
                    ArrayList<String> keylist = new ArrayList<String>();
                    for (String str : btnStrings) {
                        keylist.add(str);
                    }
                    intent.putStringArrayListExtra("setting_detail", keylist);
                    intent.putExtra("title_name", getString(R.string.setting_map_detail));
                    break;
                }
                case R.id.setting_map_list_view: {
                    reqCode = REQ_CODE_VIEW;
                    String[] btnStrings = getResources()
                            .getStringArray(R.array.settingMapView);
                    ArrayList<String> keylist = new ArrayList<String>();
                    for (String str : btnStrings) {
                        keylist.add(str);
                    }
                    intent.putStringArrayListExtra("setting_detail", keylist);
                    intent.putExtra("title_name", getString(R.string.setting_map_view));
                    break;
                }
                // Colour uses the same list screen; its reply is matched against the
                // classic/elegant strings in onActivityResult.
                case R.id.setting_map_list_color: {
                    reqCode = REQ_CODE_COLOR;
                    String[] arrMapColor = getResources().getStringArray(R.array.settingMapColor);
                    ArrayList<String> listMapColor = new ArrayList<String>();
                    for (String str : arrMapColor) {
                        listMapColor.add(str);
                    }
                    intent.putStringArrayListExtra("setting_detail", listMapColor);
                    intent.putExtra("title_name", getString(R.string.setting_map_color));
                    break;
                }
                // The vehicle row targets its own list screen, starts it here and returns, so it
                // does not reach the shared launch at the end; its reply carries an index as well
                // as the label.
                case R.id.setting_map_list_car: {
                    reqCode = REQ_CODE_CAR;
                    String[] arrMapCar = getResources().getStringArray(R.array.settingMapCar);
                    ArrayList<String> listMapCar = new ArrayList<String>();
                    for (String str : arrMapCar) {
                        listMapCar.add(str);
                    }
                    intent.setClass(SettingMapActivity.this, SettingVehicleListActivity.class);
                    intent.putStringArrayListExtra("setting_detail", listMapCar);
                    intent.putExtra("title_name", getString(R.string.setting_map_car));
                    startActivityForResult(intent, reqCode);
                    return;
                }
                case R.id.setting_map_list_poi: {
                    reqCode = REQ_CODE_POI;
                    // The show flags are re-read from native code on each click, so the POI screen
                    // receives the current 0/1 int array rather than a list of labels.
                    poiShowArr = GetMapPoiShow();
                    intent.setClass(SettingMapActivity.this, SettingPoiShowListActivity.class);
                    intent.putExtra("setting_detail", poiShowArr);
                    intent.putExtra("title_name", getString(R.string.setting_map_poi));
                    startActivityForResult(intent, reqCode);
                    return;
                }
            }

            // Shared launch for the detail, view and colour rows, which only configure the intent
            // in the switch.
            try {
                startActivityForResult(intent, reqCode);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * On create回调函数
     *
     * @param savedInstanceState Bundle
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingmap_activity);
        // init must run after setContentView because every step in it looks up views in that
        // layout.
        init();
    }

    /**
     * 界面显示相关的初始化
     */
    private void init() {
        findViewById(R.id.setting_map_list_detail).setOnClickListener(
                tableClickListener);
        findViewById(R.id.setting_map_list_view).setOnClickListener(
                tableClickListener);
        findViewById(R.id.setting_map_list_color).setOnClickListener(
                tableClickListener);
        findViewById(R.id.setting_map_list_car).setOnClickListener(
                tableClickListener);
        findViewById(R.id.setting_map_list_poi).setOnClickListener(
                tableClickListener);
        ((android.widget.TextView) findViewById(R.id.tvHeaderTitle)).setText(R.string.setting_map);
        findViewById(R.id.setting_back).setOnClickListener(this);
        findViewById(R.id.setting_set_default).setOnClickListener(this);
        // This screen has no paging, so the up/down controls are hidden.
        findViewById(R.id.setting_up).setVisibility(View.GONE);
        findViewById(R.id.setting_down).setVisibility(View.GONE);

        //地图配色 汽车显示
        TextView tvMapColor = (TextView) findViewById(R.id.setting_map_color_type);
        TextView tvMapCar = ((TextView) findViewById(R.id.setting_map_car_type));
        // Reads each setting's current code from native code; the switches below turn the codes
        // into labels.
        int iMapDetail = GetMapDetail();
        int iMapView = GetMapView();
        int iMapColor = GetMapColor();
        int iMapCar = GetMapCar();
        poiShowArr = GetMapPoiShow();
        // POI names in poi_array line up by index with poiShowArr, so name i belongs to flag i.
        String[] arrMapPoi = getResources().getStringArray(R.array.poi_array);
        for (String str : arrMapPoi) {
            listMapPoi.add(str);
        }
        String strPoi = "";
        int iPoiCount = 0;
        // 最多显示5个兴趣点，其余的关闭
        for (int i = 0; i < poiShowArr.length; i++) {
            if (poiShowArr[i] == 1) {
                iPoiCount++;
                if (iPoiCount <= 5)
                    strPoi += listMapPoi.get(i) + ", ";
                else
                    poiShowArr[i] = 0;
            }
        }
        // Flags are written back only when some were cleared. The label then drops the trailing ",
        // ", so "A, B, " becomes "A, B", while an empty string stays empty.
        if (iPoiCount > 5)
            SetMapPoiShow(poiShowArr);
        ((TextView) findViewById(R.id.setting_map_poi_type)).setText(strPoi.substring(0, strPoi.length() - 2 > 0 ? strPoi.length() - 2 : strPoi.length()));
        // Fallback labels for codes outside 0..2: detail shows "common" and view shows 3D.
        String btnStringDetail = getString(R.string.common);
        String btnStringView = getString(R.string.three_d);
        // Detail codes are 0 more, 1 common and 2 less; onActivityResult applies the inverse
        // mapping, so the two must change together.
        switch (iMapDetail) {
            case 0:
                btnStringDetail = getString(R.string.more);
                break;
            case 1:
                btnStringDetail = getString(R.string.common);
                break;
            case 2:
                btnStringDetail = getString(R.string.less);
                break;
        }
        switch (iMapView) {
            case 0:
                btnStringView = getString(R.string.north);
                break;
            case 1:
                btnStringView = getString(R.string.three_d);
                break;
            case 2:
                btnStringView = getString(R.string.car);
                break;
        }
        // Colour code 1 shows elegant; every other value shows classic.
        switch (iMapColor) {
            case 1:
                tvMapColor.setText(getString(R.string.setting_map_color_elegant));
                break;
            default:
                tvMapColor.setText(getString(R.string.setting_map_color_classic));
                break;
        }
        String[] carArr = getResources().getStringArray(R.array.settingMapCar);
        // The vehicle code is used directly as an index into settingMapCar.
        tvMapCar.setText(carArr[iMapCar]);

        ((TextView) findViewById(R.id.setting_map_list_name)).setText(btnStringDetail);
        ((TextView) findViewById(R.id.setting_map_list_type)).setText(btnStringView);
    }

    /**
     * On click回调函数
     *
     * @param v View
     */
    public void onClick(View v) {
        // Back closes the screen. Restore-default opens a confirmation screen, and the reset
        // itself happens only when that screen returns RESULT_OK.
        switch (v.getId()) {
            case R.id.setting_back: {
                finish();
                break;
            }
            case R.id.setting_set_default: {

                Intent intent = new Intent(this, ClearRecordActivity.class);

                intent.putExtra("title_name", getString(R.string.setting_restore_default));
                startActivityForResult(intent, REQ_CODE_DEF);

                break;
            }
            default:
                break;
        }

    }

    /**
     * GetMapDetail 获取地图详细度
     * SetMapDetail 设置地图详细度
     */
    public native int GetMapDetail();

    /**
     * Detail codes use the same 0/1/2 encoding as init and onActivityResult.
     */
    public native void SetMapDetail(int iUniMapDetail);

    /**
     * GetMapView 获取地图视图显示模式
     * SetMapView 设置地图视图显示模式
     */
    public native int GetMapView();

    /**
     * View codes are 0 north-up, 1 3D and 2 car-heading, the same as the labels built in init.
     */
    public native void SetMapView(int iUniMapView);

    /**
     * A colour code of 1 displays as elegant and any other as classic; onActivityResult passes the
     * setter 0 or 1.
     */
    public native int GetMapColor();

    public native void SetMapColor(int iUniMapColor);

    /**
     * The getter's value indexes settingMapCar; the setter receives the index returned by the
     * vehicle list screen.
     */
    public native int GetMapCar();

    public native void SetMapCar(int iUniMapCar);

    /**
     * GetMapPoiShow 获取地图兴趣点图标显示
     * SetMapPoiShow 设置地图兴趣点图标显示
     * value is 1 or 0; 1 show 0 unshow
     */
    public native int[] GetMapPoiShow();

    /**
     * The setter receives either the array with flags cleared beyond five (from init) or the array
     * returned by the POI screen.
     */
    public native void SetMapPoiShow(int[] poiShow);

    /**
     * Called only after the restore-default confirmation, just before init redraws the labels.
     */
    public native void SetMapToDefault();


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as the user backing out, leaves both the labels
        // and the native values untouched.
        if (resultCode != RESULT_OK) return;
        String strRet = "";
        switch (requestCode) {
            // The chosen label is shown as is, then mapped back to a code: more becomes 0, common
            // 1, and any other label 2.
            case REQ_CODE_DETAIL: {
                strRet = data.getStringExtra("setting_result");
                ((TextView) findViewById(R.id.setting_map_list_name)).setText(strRet);
                int iRet = 1;
                if (strRet.equals(getString(R.string.more))) {
                    iRet = 0;
                } else if (strRet.equals(getString(R.string.common))) {
                    iRet = 1;
                } else {
                    iRet = 2;
                }
                SetMapDetail(iRet);
                break;
            }
            // North maps to 0, 3D to 1, and any other label to 2.
            case REQ_CODE_VIEW: {
                strRet = data.getStringExtra("setting_result");
                ((TextView) findViewById(R.id.setting_map_list_type)).setText(strRet);
                int iRet = 0;
                if (strRet.equals(getString(R.string.north))) {
                    iRet = 0;
                } else if (strRet.equals(getString(R.string.three_d))) {
                    iRet = 1;
                } else {
                    iRet = 2;
                }
                SetMapView(iRet);
                break;
            }
            case REQ_CODE_DEF: {
                // Resets the native values first so that init reads the defaults back.
                SetMapToDefault();
                init();
                break;
            }
            case REQ_CODE_COLOR: {

                // Classic maps to 0 and elegant to 1; a label matching neither also stays 0.
                strRet = data.getStringExtra("setting_result");
                ((TextView) findViewById(R.id.setting_map_color_type)).setText(strRet);
                int iRet = 0;
                if (strRet.equals(getString(R.string.setting_map_color_classic))) {
                    iRet = 0;
                } else if (strRet.equals(getString(R.string.setting_map_color_elegant))) {
                    iRet = 1;
                }
                SetMapColor(iRet);
                break;

            }
            case REQ_CODE_CAR: {
                // The vehicle code comes from the returned index (0 if absent); the label is only
                // displayed.
                int iIndex = data.getIntExtra("setting_ret_idx", 0);
                strRet = data.getStringExtra("setting_result");
                ((TextView) findViewById(R.id.setting_map_car_type)).setText(strRet);
                SetMapCar(iIndex);
                break;
            }
            case REQ_CODE_POI: {
                // The label is trimmed of its trailing separator in the same way as in init, and
                // the returned flag array is passed straight to native code.
                strRet = data.getStringExtra("setting_result");
                ((TextView) findViewById(R.id.setting_map_poi_type)).setText(strRet.substring(0, strRet.length() - 2 > 0 ? strRet.length() - 2 : strRet.length()));
                int[] arry = data.getIntArrayExtra("setting_ret_idx");
                SetMapPoiShow(arry);
                break;
            }
        }

    }

}
