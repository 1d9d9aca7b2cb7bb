/*
 * Data-management menu with two rows. One row opens SettingDataMapActivity with the extra "type"
 * set to 1. The other opens SettingDataAlarmActivity. When TeltelioConfig reports a nation map,
 * the province-data row and its separator are hidden. The header back button closes the screen.
 */
package com.teltelio.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

/** 数据管理 */
public class SettingDataActivity extends Activity implements View.OnClickListener, TeltelioDefs {

    /** 被创建 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_data_manager_activity);
        TeltelioHwnd.addActivity(this);

        this.initData();
    }

    /** 点击事件 */
    public void onClick(View v) {

		// A new intent is built on every click, but only the two row cases use it.
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.setting_back:
				this.finish();
				break;
			case R.id.trSettingProvData:
				intent.setClass(getApplicationContext(), SettingDataMapActivity.class);
				// The opened screen receives the integer 1 under the extra "type".
				intent.putExtra("type", 1);
				this.startActivity(intent);
				break;
			case R.id.trSettingAlarmData:
				intent.setClass(getApplicationContext(), SettingDataAlarmActivity.class);
				this.startActivity(intent);
				break;
		}
    }

    
    /** 初始化数据 */
    private void initData() {
        ((TextView)findViewById(R.id.tvHeaderTitle)).setText(R.string.setting_data_manager);
        findViewById(R.id.setting_set_default).setVisibility(View.GONE);
        findViewById(R.id.setting_up).setVisibility(View.GONE);
        findViewById(R.id.setting_down).setVisibility(View.GONE);
        findViewById(R.id.setting_back).setOnClickListener(this);
        findViewById(R.id.trSettingAlarmData).setOnClickListener(this);
        findViewById(R.id.trSettingProvData).setOnClickListener(this);
        // For a nation map, the row and its separator line are both removed from the layout, so no
        // gap is left behind.
        if(TeltelioConfig.getInstance().isNationMap()) {
            findViewById(R.id.trSettingProvData).setVisibility(View.GONE);
            findViewById(R.id.trSettingProvDataSep).setVisibility(View.GONE);
        }
    }

}
