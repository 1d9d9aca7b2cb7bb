/*
 * Shows the destination search menu: each row opens a different way to find a place, and the
 * header buttons close the screen, scroll it or open the nearby-places screen. A static block
 * loads three native libraries, whose SetEnv is called before the views are set up. onCreate
 * creates a Bluetooth send thread, which becomes the shared instance, and onDestroy stops it and
 * clears that instance. The home row also serves add-waypoint mode, and the waypoint list row
 * appears only when the launch intent carries route_add_way_point_mark 127.
 */
package com.teltelio.gowhere;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.teltelio.android.map.MapBitmap;
import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioPublic;
import com.teltelio.myclub.bluetooth.BtSendThread;
import com.teltelio.point.ManageWaypoint;
import com.teltelio.settings.configs.HomeConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * 到哪导航目的地查询选择界面
 */

public class GowhereActivity extends Activity implements View.OnClickListener, TeltelioDefs {
    static {
        // The libraries load when the class is first used, so the native SetEnv and
        // SetLineGuideClose can be bound; if one is missing, UnsatisfiedLinkError is thrown at
        // that point.
        System.loadLibrary("minisun");
        System.loadLibrary("Navi");
        System.loadLibrary("sde");
    }
    
    private boolean mbAddRouteWayPointMode = false;
    private BtSendThread mThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gowhere_activity);
        TeltelioHwnd.addActivity(this);
        MapBitmap.freeAll();
        // SetEnv is native and runs before init, so the native side is set up before any menu row
        // can be tapped.
        SetEnv();
        init();

        // 启动蓝牙发送线程
        {
            // The thread is kept both in the field and as BtSendThread's shared instance;
            // onDestroy clears both.
            mThread = new BtSendThread(getApplicationContext());
            BtSendThread.setInstance(mThread);
        }
}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mThread != null) {
            // The worker is stopped before the shared instance is cleared, so nothing can pick up
            // a thread that has been stopped.
            mThread.stopWorker();
        }
        mThread = null;
        BtSendThread.setInstance(null);
    }

    /**
     * Returns true whenever the app state is in add-waypoint mode, even with no home set, in which
     * case it only shows a toast. With home set, home's name and coordinates become the added
     * waypoint and the main activity is brought forward. Outside that mode it returns false and
     * changes nothing.
     */
    private boolean GetWayPoint() {
        boolean bRet = true;
        TeltelioPublic appState = (TeltelioPublic)getApplicationContext();
        if (!appState.GetAddWayPointMode()) {
            bRet = false;
        } else {
            if (!HomeConfig.getInstance().isHasHome()) {
                Toast.makeText(getApplicationContext(),getString(R.string.no_sethome), Toast.LENGTH_LONG).show();
            } else {
                appState.SetAddedWayPointName(HomeConfig.getInstance().getName());
                // Home coordinates are narrowed to int for the waypoint state.
                appState.SetAddedWayPointCoorX((int) HomeConfig.getInstance().getCX());
                appState.SetAddedWayPointCoorY((int) HomeConfig.getInstance().getCY());
                TeltelioHwnd.switchMainActivity();
            }
        }

        return bRet;
    }

    /**
     * 选择项对应的点击事件接口
     */
    private View.OnClickListener tableClickListener = new View.OnClickListener() {

        // One Intent is reused for every tap; each case sets only its class and its own extras, so
        // extras from an earlier tap, such as is_crossroad, stay on it.
        Intent intent = new Intent();

        @Override
        public void onClick(View v) {
            // The home branch sets this to false when it has already started HomeSettingActivity
            // itself, so the shared startActivity below is skipped.
            boolean bNextMenu = true;

            switch (v.getId()) {
            case R.id.trInputName:
                intent.setClass(GowhereActivity.this, InputNameActivity.class);
                intent.putExtra("Query_type", "name");
                intent.putExtra("title_name", getString(R.string.go_inputname));
                break;
            case R.id.trInterestPoint:
                intent.setClass(GowhereActivity.this, InterestPointActivity.class);
                break;
            case R.id.trHistoryRecord:
                intent.setClass(GowhereActivity.this, HistoryRecordActivity.class);
                break;
            case R.id.trFavorite:
                intent.setClass(GowhereActivity.this, FavoriteActivity.class);
                break;
            case R.id.trHome:
                // In add-waypoint mode the tap is fully handled by GetWayPoint and no screen opens
                // from here.
                if(GetWayPoint()) {
                    return;
                } else {
                    if (!HomeConfig.getInstance().isHasHome()) {
                        bNextMenu = false;
                        intent.setClass(GowhereActivity.this, HomeSettingActivity.class);
                        startActivity(intent);
                        Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.no_sethome), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        intent.setClass(GowhereActivity.this, HomeActivity.class);
                    }
                }
                break;
            case R.id.trAddress:
                intent.setClass(GowhereActivity.this, WhereCityActivity.class);
                intent.putExtra("is_crossroad", false);
                break;
            case R.id.trCrossroads:
                intent.setClass(GowhereActivity.this, WhereCityActivity.class);
                intent.putExtra("is_crossroad", true);
                break;
            case R.id.trFastSpell:
                intent.setClass(GowhereActivity.this, FastSpellActivity.class);
                break;
            case R.id.trWayPointList:
                intent.setClass(GowhereActivity.this, ManageWaypoint.class);
                break;
            default:
                break;
            }

            if(bNextMenu) {
                try{
                    // ActivityNotFoundException is caught and logged, so a target that can't be
                    // resolved doesn't close the menu.
                    startActivity(intent);
                }catch(ActivityNotFoundException e){
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 滚动视图，供上下按钮翻页
     */
    private ScrollView m_scrollView;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivFinish:
                finish();
                break;
            case R.id.ivUp:
                // Each press scrolls 600 pixels; init hides both buttons, though their listeners
                // stay set.
                m_scrollView.smoothScrollBy(0, -600);
                break;
            case R.id.ivDown:
                m_scrollView.smoothScrollBy(0, 600);
                break;
            case R.id.ivNearPoint:
                Intent intent = new Intent(GowhereActivity.this, NearPointActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化
     */
    private void init() {
        
        {
            mbAddRouteWayPointMode = false;
            Intent intent = getIntent();
            if (intent != null) {
                // Only the exact value 127 turns on route waypoint mode; a missing extra reads as
                // 0.
                if (intent.getIntExtra("route_add_way_point_mark", 0) == 127) {
                    mbAddRouteWayPointMode = true;
                }
            }
        }
        
        // 设置按钮点击事件
        findViewById(R.id.trInputName).setOnClickListener(tableClickListener);
        findViewById(R.id.trFastSpell).setOnClickListener(tableClickListener);
        findViewById(R.id.trInterestPoint).setOnClickListener(tableClickListener);
        findViewById(R.id.trHome).setOnClickListener(tableClickListener);
        findViewById(R.id.trHistoryRecord).setOnClickListener(tableClickListener);
        findViewById(R.id.trFavorite).setOnClickListener(tableClickListener);
        findViewById(R.id.trAddress).setOnClickListener(tableClickListener);
        findViewById(R.id.trCrossroads).setOnClickListener(tableClickListener);
        findViewById(R.id.trWayPointList).setOnClickListener(tableClickListener);
        findViewById(R.id.ivFinish).setOnClickListener(this);
        findViewById(R.id.ivNearPoint).setOnClickListener(this);
        findViewById(R.id.ivUp).setOnClickListener(this);
        findViewById(R.id.ivDown).setOnClickListener(this);
        findViewById(R.id.ivUp).setVisibility(View.GONE);
        findViewById(R.id.ivDown).setVisibility(View.GONE);
        m_scrollView = (ScrollView) findViewById(R.id.svGowhere);

        // The waypoint list row is visible only in route waypoint mode and GONE otherwise.
        if(mbAddRouteWayPointMode){
            findViewById(R.id.trWayPointList).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.trWayPointList).setVisibility(View.GONE);
        }
        
    }
    
    /**
     * Both are provided by the native libraries loaded in the static block.
     */
    public native void SetEnv();
    public native void SetLineGuideClose();
}
