/*
 * Shows the navigation settings: route type, road avoidance, guidance and simulated-navigation
 * speed. It reads them from native getters into cached fields and edits them through child screens
 * started for a result. onActivityResult writes each choice through a native setter. When the
 * route type or avoidance changes while a navigation (not compass navigation) is running and the
 * match mode is 0, it broadcasts a route-recalculation request and opens NavigateMapActivity. In
 * match mode 1 the route and avoidance rows are hidden and their values are not read. The native
 * libraries are loaded in a static block, so they are present before any native method runs.
 */
package com.teltelio.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.jni.JniNavigate;
import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.ArrayList;

/**
 * @brief 导航设置类
 */
public class SettingNavigateActivity extends Activity implements
        android.view.View.OnClickListener, TeltelioDefs {
    /**
     * Request codes link each child screen to its branch in onActivityResult; REQ_CODE_DEF belongs
     * to the restore-default button.
     */
    private static final int REQ_CODE_NAV = 2; //标志位 导航
    private static final int REQ_CODE_DEF = 5; //标志位 默认
    private static final int REQ_CODE_AVERT = 3;//标志位 规避
    private static final int REQ_CODE_GUIDE = 4;//标志位 引导方式
    private static final int REQ_CODE_SPPED = 6;//标志位 模拟模式速度
    /**
     * Cached unit setting: 0 selects the metric speed labels and any other value the imperial
     * ones.
     */
    private int m_iUnit = 0;
    /**
     * The cached route and avoidance codes are compared with new choices to decide whether a
     * recalculation is needed.
     */
    private int m_iNavi = 0;
    private int m_iAvoid = 0;
    private int m_iLeading = 0;
    private int m_iSpeed = 0;

    /**
     * A value of 1 hides the route and avoidance rows in init; 0 is required before any
     * recalculation is triggered.
     */
    private int m_iMatchtype = 0; //匹配模式

    private View.OnClickListener tableClickListener = new View.OnClickListener() {
        // One Intent is kept for the listener's whole lifetime; each branch resets its class and
        // the extras it uses before the shared launch.
        Intent intent = new Intent();

        public void onClick(View v) {
            // Stays 127 only when the clicked id matches no case.
            int reqCodeId = 127; //一般返回值
            switch (v.getId()) {
                case R.id.setting_nav_list_road: {
                    reqCodeId = REQ_CODE_NAV;
                    intent.setClass(SettingNavigateActivity.this, SettingListActivity.class);
                    String[] btnStrings = getApplicationContext().getResources()
                            .getStringArray(R.array.settingNavRoad);
                    ArrayList<String> keylist = new ArrayList<String>();
                    for (String str : btnStrings) {
                        keylist.add(str);
                    }
                    // 发送Intent，调用ListActivity 路线
                    intent.putStringArrayListExtra("setting_detail", keylist);
                    intent.putExtra("title_name", getString(R.string.setting_nav_road));
                    break;
                }
                // The avoidance screen gets the current native value as the int extra
                // "ParaSettingToList" and replies with "setting_avert_result".
                case R.id.setting_nav_list_avoid: {
                    reqCodeId = REQ_CODE_AVERT;
                    intent.setClass(SettingNavigateActivity.this, SettingAvertActivity.class);
                    int iAvoid = GetNaviAvoid();
                    intent.putExtra("ParaSettingToList", iAvoid);
                    break;
                }
                // The guidance screen receives its current value the same way and replies with
                // "setting_guide_result".
                case R.id.setting_nav_list_leader: {
                    reqCodeId = REQ_CODE_GUIDE;
                    intent.setClass(SettingNavigateActivity.this, SettingGuideActivity.class);
                    int iLeading = GetNaviLeading();
                    intent.putExtra("ParaSettingToList", iLeading);
                    break;
                }
                case R.id.tr_setting_simul_navi_speed: {
                    reqCodeId = REQ_CODE_SPPED;
                    intent.setClass(SettingNavigateActivity.this, SettingListActivity.class);
                    String[] speedLevel;
                    // The speed labels follow the cached unit. The list screen replies with the
                    // chosen position as "setting_ret_idx", which is stored as the speed code.
                    if (m_iUnit == 0) {
                        speedLevel = getResources().getStringArray(R.array.settingSpeedLevelMetric);
                    } else {
                        speedLevel = getResources().getStringArray(R.array.settingSpeedLevelImperial);
                    }
                    ArrayList<String> speedlist = new ArrayList<String>();
                    for (String str : speedLevel) {
                        speedlist.add(str);
                    }
                    // 发送Intent，调用ListActivity 模拟速度
                    intent.putStringArrayListExtra("setting_detail", speedlist);
                    intent.putExtra("title_name", getString(R.string.setting_simul_navi_speed));
                }
            }

            // Shared launch for all four rows, using the request code chosen above.
            try {
                startActivityForResult(intent, reqCodeId);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        }
    };

    // 加载so库
    static {
        // Loaded once when the class is initialised, before any native method of this screen can
        // be called.
        System.loadLibrary("minisun");
        System.loadLibrary("Navi");
        System.loadLibrary("sde");
    }

    /**
     * On create回调函数
     *
     * @param savedInstanceState Bundle
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingnavigate_activity);
        TeltelioHwnd.addActivity(this);
        // init runs after setContentView because it looks up views in that layout.
        init();
    }

    /**
     * 界面显示相关的初始化
     */
    private void init() {
        findViewById(R.id.setting_nav_list_road).setOnClickListener(
                tableClickListener);                       //导航方式设置
        findViewById(R.id.setting_nav_list_avoid).setOnClickListener(
                tableClickListener);                      //规避信息设置
        findViewById(R.id.setting_nav_list_leader).setOnClickListener(
                tableClickListener);                     //引导方式设置
        findViewById(R.id.tr_setting_simul_navi_speed).setOnClickListener(
                tableClickListener);                     //模拟模式速度设置
        ((TextView) findViewById(R.id.tvHeaderTitle)).setText(R.string.setting_navigate);
        findViewById(R.id.setting_back).setOnClickListener(this);
        findViewById(R.id.setting_set_default).setOnClickListener(this);
        // This screen has no paging, so the up/down controls are hidden.
        findViewById(R.id.setting_up).setVisibility(View.GONE);
        findViewById(R.id.setting_down).setVisibility(View.GONE);
        m_iUnit = GetUnit();
        m_iLeading = GetNaviLeading();
        m_iSpeed = GetSimulNaviSpeed();

        // 方向导航，不能设置导航方式和规避设置
        m_iMatchtype = TeltelioTools.GetMatchMode();
        // In match mode 1 the rows and their separators are hidden, and m_iNavi and m_iAvoid keep
        // what they held (0 on first creation), so the labels show fastest and off.
        if (m_iMatchtype == 1) {
            findViewById(R.id.setting_nav_list_road).setVisibility(View.GONE);
            findViewById(R.id.setting_nav_list_road_sep).setVisibility(View.GONE);
            findViewById(R.id.setting_nav_list_avoid).setVisibility(View.GONE);
            findViewById(R.id.setting_nav_list_avoid_sep).setVisibility(View.GONE);
        } else {
            m_iNavi = GetRoadNavi();
            m_iAvoid = GetNaviAvoid();
        }
        String btnStringNavi = getString(R.string.fastest);
        String btnStringAvoid = getString(R.string.setting_off);
        String btnStringLeading = getString(R.string.setting_off);

        // Route codes are 0 fastest, 1 shortest and 5 straight; any other code leaves the fastest
        // label. onActivityResult uses the inverse mapping.
        switch (m_iNavi) {
            case 0:
                btnStringNavi = getString(R.string.fastest);
                break;
            case 1:
                btnStringNavi = getString(R.string.shortest);
                break;
            case 5:
                btnStringNavi = getString(R.string.straight);
                break;
        }

        // Any positive avoidance or guidance value shows as on; 0 or below shows as off.
        if (m_iAvoid > 0) {
            btnStringAvoid = getString(R.string.setting_on);
        } else {
            btnStringAvoid = getString(R.string.setting_off);
        }


        if (m_iLeading > 0) {
            btnStringLeading = getString(R.string.setting_on);
        } else {
            btnStringLeading = getString(R.string.setting_off);
        }
        ((TextView) findViewById(R.id.setting_nav_list_road_elem)).setText(btnStringNavi);
        ((TextView) findViewById(R.id.setting_nav_list_avoid_elem)).setText(btnStringAvoid);
        ((TextView) findViewById(R.id.setting_nav_list_leader_elem)).setText(btnStringLeading);

        setSimulNaviSpeedMsg();
    }


    /**
     * On click回调函数
     *
     * @param v View
     */
    public void onClick(android.view.View v) {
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

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child screen changes nothing.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case REQ_CODE_NAV: {
                String strRet = data.getStringExtra("setting_result");

                ((TextView) findViewById(R.id.setting_nav_list_road_elem)).setText(strRet);
                // Fastest maps to 0, shortest to 1, and any other label to 5, matching the codes
                // read in init.
                int iRet = 0;
                if (strRet.equals(getString(R.string.fastest))) {
                    iRet = 0;
                } else if (strRet.equals(getString(R.string.shortest))) {
                    iRet = 1;
                } else {
                    iRet = 5;
                }
                // The new route type is always stored; a recalculation is considered only when it
                // differs from the cached m_iNavi.
                SetRoadNavi(iRet);
                // 如果导航方式发生变化，则重新开始导航
                if (m_iNavi != iRet) {
                    // 真实导航和模拟导航中
                    boolean bRealNavi = JniNavigate.IsSimulOrRealNavi();
                    // 指南针导航中
                    boolean bCompassNavi = bRealNavi && TeltelioConfig.getInstance()
                            .getCompassNavigateState();
                    // Recalculation needs a running real or simulated navigation that is not
                    // compass navigation, with match mode 0. m_iNavi is updated only in this
                    // branch.
                    if (bRealNavi && !bCompassNavi
                            && TeltelioTools.GetMatchMode() == 0) {
                        m_iNavi = iRet;  // 记录最新的导航方式
                        Intent intentMessage = new Intent(
                                "com.teltelio.naviservice.calcroute.action");
                        // Broadcast with need_calcroute=1 as a route-recalculation request, after
                        // which the navigation map is brought up.
                        intentMessage.putExtra("need_calcroute", 1);
                        sendBroadcast(intentMessage);
                        TeltelioHwnd.switchMainActivity();
                        Intent intent1 = new Intent(this,
                                NavigateMapActivity.class);
                        startActivity(intent1);
                    }

                }

                break;
            }

            case REQ_CODE_AVERT: {
                // 0 means avoidance off; any other returned value shows as on and is stored
                // unchanged.
                int iRet = data.getIntExtra("setting_avert_result", 0);
                if (iRet == 0) {
                    ((TextView) findViewById(R.id.setting_nav_list_avoid_elem))
                            .setText(getString(R.string.setting_off));

                } else {
                    ((TextView) findViewById(R.id.setting_nav_list_avoid_elem))
                            .setText(getString(R.string.setting_on));
                }
                SetNaviAvoid(iRet);

                // 如果规避方式发生变化，则重新开始导航
                if (m_iAvoid != iRet) {
                    // 真实导航和模拟导航中
                    boolean bRealNavi = JniNavigate.IsSimulOrRealNavi();
                    // 指南针导航中
                    boolean bCompassNavi = bRealNavi && TeltelioConfig.getInstance()
                            .getCompassNavigateState();
                    if (bRealNavi && !bCompassNavi
                            && TeltelioTools.GetMatchMode() == 0) {
                        m_iAvoid = iRet;// 记录最新的规避方式
                        Intent intentMessage = new Intent(
                                "com.teltelio.naviservice.calcroute.action");
                        intentMessage.putExtra("need_calcroute", 1);
                        sendBroadcast(intentMessage);

                        Intent intent1 = new Intent(this,
                                NavigateMapActivity.class);
                        startActivity(intent1);
                    }
                }
                break;
            }
            case REQ_CODE_GUIDE: {

                // Guidance changes are stored and displayed but never trigger a recalculation.
                int iRet = data.getIntExtra("setting_guide_result", 0);
                if (iRet == 0) {
                    ((TextView) findViewById(R.id.setting_nav_list_leader_elem))
                            .setText(getString(R.string.setting_off));
                } else {
                    ((TextView) findViewById(R.id.setting_nav_list_leader_elem))
                            .setText(getString(R.string.setting_on));
                }
                SetNaviLeading(iRet);
                break;
            }
            case REQ_CODE_DEF: {
                boolean bRealNavi = JniNavigate.IsSimulOrRealNavi();
                // A nonzero return from SetNaviToDefault is treated as success. On success during
                // a qualifying navigation the route is recalculated and the map opened; otherwise
                // init re-reads and redraws every value.
                boolean bSetAllResault = SetNaviToDefault() == 0 ? false : true;
                // 恢复默认后若在导航中（非指南针导航），则重新计算路线
                if (bSetAllResault && bRealNavi
                        && !TeltelioConfig.getInstance().getCompassNavigateState()
                        && TeltelioTools.GetMatchMode() == 0) {
                    Intent intentCalcRote = new Intent(
                            "com.teltelio.naviservice.calcroute.action");
                    intentCalcRote.putExtra("need_calcroute", 1);
                    sendBroadcast(intentCalcRote);
                    Intent intent1 = new Intent(this,
                            NavigateMapActivity.class);
                    startActivity(intent1);
                } else {
                    init();
                }
                break;
            }
            case REQ_CODE_SPPED: {
                // The returned position becomes the speed code; it is cached before
                // setSimulNaviSpeedMsg reads it, and then passed to native code.
                int iSpeed = data.getIntExtra("setting_ret_idx", 0);
                m_iSpeed = iSpeed;
                setSimulNaviSpeedMsg();
                SetSimulNaviSpeed(iSpeed);
            }
        }
    }

    /**
     * Looks up the label for the cached speed in the array for the current unit; an index past the
     * end falls back to the first entry, so speed 7 with five labels shows label 0.
     */
    private void setSimulNaviSpeedMsg() {
        String strSpeed = "";
        if (m_iUnit == 0) {
            String[] speedLevel = getResources().getStringArray(R.array.settingSpeedLevelMetric);
            if (speedLevel.length <= m_iSpeed) {
                strSpeed = speedLevel[0];
            } else {
                strSpeed = speedLevel[m_iSpeed];
            }
        } else {
            String[] speedLevel = getResources().getStringArray(R.array.settingSpeedLevelImperial);
            if (speedLevel.length <= m_iSpeed) {
                strSpeed = speedLevel[0];
            } else {
                strSpeed = speedLevel[m_iSpeed];
            }
        }
        ((TextView) findViewById(R.id.tv_setting_simul_navi_speed_msg)).setText(strSpeed);
    }

    /**
     * Avoidance value: any positive value is shown as on.
     */
    public native int GetNaviAvoid();

    public native void SetNaviAvoid(int iAvoid);

    /**
     * Route codes 0, 1 and 5, as mapped in init and onActivityResult.
     */
    public native int GetRoadNavi();

    public native void SetRoadNavi(int iRoad);

    public native int GetNaviLeading();

    /**
     * 0 selects metric speed labels and any other value imperial.
     */
    public native int GetUnit();

    public native int GetAlarmFixmode();

    public native void SetNaviLeading(int iLeader);

    /**
     * The caller treats any nonzero return as a successful reset.
     */
    public native int SetNaviToDefault();

    public native void SetAlarmFixmode(int iFixmode);

    /**
     * Takes the position chosen in the speed list, which the getter later returns to index the
     * label arrays.
     */
    public native void SetSimulNaviSpeed(int speed);

    public native int GetSimulNaviSpeed();
}
