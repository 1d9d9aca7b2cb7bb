/*
 * Shows five alarm-type toggles and exchanges their states with the caller as one bitmask. Bit
 * 0x01 maps to the first toggle, 0x02 to the second, and so on up to 0x10 for the fifth. init
 * reads the starting mask from the native GetAlarmFixmode. backData packs the toggles back into a
 * mask and sets it as the activity result. Both the header back button and the hardware back key
 * call backData before the screen closes, so the caller gets the mask either way.
 */
package com.teltelio.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.settings.configs.TeltelioHwnd;

/** 报警类型 */
public class SettingAlarmTypeActivity extends Activity implements View.OnClickListener, TeltelioDefs {

    /** 被创建 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_alarm_type_activity);
        TeltelioHwnd.addActivity(this);
        // init looks up views, so it must run after setContentView has inflated the layout.
        this.init();
    }

    /**
     * Handles a click on a View.
     * @param v
     */
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.setting_back:
				// The result is stored before finish, because a result set after finishing is not
				// returned to the caller.
				this.backData();
				this.finish();
				break;
			// A click anywhere on a row flips that row's toggle. The mask is not computed here,
			// only when the screen is left.
			case R.id.trSettingAlarmType1: {
				boolean bChecked = ((ToggleButton)findViewById(R.id.tbSettingAlarmType1)).isChecked();
				((ToggleButton)findViewById(R.id.tbSettingAlarmType1)).setChecked(!bChecked);
				break;
			}
			case R.id.trSettingAlarmType2: {
				boolean bChecked = ((ToggleButton)findViewById(R.id.tbSettingAlarmType2)).isChecked();
				((ToggleButton)findViewById(R.id.tbSettingAlarmType2)).setChecked(!bChecked);
				break;
			}
			case R.id.trSettingAlarmType3: {
				boolean bChecked = ((ToggleButton)findViewById(R.id.tbSettingAlarmType3)).isChecked();
				((ToggleButton)findViewById(R.id.tbSettingAlarmType3)).setChecked(!bChecked);
				break;
			}
			case R.id.trSettingAlarmType4: {
				boolean bChecked = ((ToggleButton)findViewById(R.id.tbSettingAlarmType4)).isChecked();
				((ToggleButton)findViewById(R.id.tbSettingAlarmType4)).setChecked(!bChecked);
				break;
			}
			case R.id.trSettingAlarmType5: {
				boolean bChecked = ((ToggleButton)findViewById(R.id.tbSettingAlarmType5)).isChecked();
				((ToggleButton)findViewById(R.id.tbSettingAlarmType5)).setChecked(!bChecked);
				break;
			}
		}
	}

    /** 按下手机back按键 */
    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, so the result has to be set before it.
        this.backData();
        super.onBackPressed();
    }

    /** 初始化界面 */
    private void init() {
        ((TextView)findViewById(R.id.tvHeaderTitle)).setText(R.string.setting_alarm_type);
        // These header controls have no use on this screen, so they are hidden.
        findViewById(R.id.setting_set_default).setVisibility(View.GONE);
        findViewById(R.id.setting_up).setVisibility(View.GONE);
        findViewById(R.id.setting_down).setVisibility(View.GONE);
        findViewById(R.id.setting_back).setOnClickListener(this);
        findViewById(R.id.trSettingAlarmType1).setOnClickListener(this);
        findViewById(R.id.trSettingAlarmType2).setOnClickListener(this);
        findViewById(R.id.trSettingAlarmType3).setOnClickListener(this);
        findViewById(R.id.trSettingAlarmType4).setOnClickListener(this);
        findViewById(R.id.trSettingAlarmType5).setOnClickListener(this);

        // Example: a mask of 0x05 checks toggles one and three and leaves the other three off.
        // Bits above 0x10 are ignored.
        int iType = GetAlarmFixmode();
        int iBitFlag = iType & 0x01;
        ((ToggleButton)findViewById(R.id.tbSettingAlarmType1)).setChecked(iBitFlag != 0);
        iBitFlag = iType & 0x02;
        ((ToggleButton)findViewById(R.id.tbSettingAlarmType2)).setChecked(iBitFlag != 0);
        iBitFlag = iType & 0x04;
        ((ToggleButton)findViewById(R.id.tbSettingAlarmType3)).setChecked(iBitFlag != 0);
        iBitFlag = iType & 0x08;
        ((ToggleButton)findViewById(R.id.tbSettingAlarmType4)).setChecked(iBitFlag != 0);
        iBitFlag = iType & 0x10;
        ((ToggleButton)findViewById(R.id.tbSettingAlarmType5)).setChecked(iBitFlag != 0);
    }

    /** 返回上一页带回的数据 */
    private void backData() {

        // Each bit is added at most once, so the sums act like bitwise OR. Example: toggles one
        // and four checked give 0x01 + 0x08 = 0x09, and no toggle checked gives 0.
        int iType = 0;
        if(((ToggleButton)findViewById(R.id.tbSettingAlarmType1)).isChecked()) {
            iType += 0x01;
        }
        if(((ToggleButton)findViewById(R.id.tbSettingAlarmType2)).isChecked()) {
            iType += 0x02;
        }
        if(((ToggleButton)findViewById(R.id.tbSettingAlarmType3)).isChecked()) {
            iType += 0x04;
        }
        if(((ToggleButton)findViewById(R.id.tbSettingAlarmType4)).isChecked()) {
            iType += 0x08;
        }
        if(((ToggleButton)findViewById(R.id.tbSettingAlarmType5)).isChecked()) {
            iType += 0x10;
        }

        Intent intent = new Intent();
        // The mask is returned under the extra key "id" with RESULT_OK, even when nothing was
        // changed.
        intent.putExtra("id", iType);
        this.setResult(Activity.RESULT_OK, intent);
    }

    /** 获取报警类型位掩码 */
    public native int GetAlarmFixmode();
}
