/*
 * Shows trip statistics (current speed or distance, three speed figures and three durations) that
 * come from native methods, and lets the user clear them. onCreate wires the views, registers with
 * the native side through SetNaviMapUIHandler, then draws once; later refreshes arrive through
 * JniUserRefresh, which posts MSG_UPDATE_UI so that updateData runs on the handler's thread.
 * updateData compares each native reading with the field caching the last value and redraws only
 * what changed; speed and distance share one slot, and only the visible panel is read. Clearing
 * goes through ClearRecordActivity, and an OK result resets the native data and redraws.
 */
package com.teltelio.android.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.ClearRecordActivity;

public class TourRecordActivity extends Activity implements View.OnClickListener, TeltelioDefs {

    /**
     * Request code for the clear-record screen; onActivityResult acts only on results carrying
     * this value.
     */
    private static final int REQ_CODE = 0;
    private static final int MSG_UPDATE_UI = 1;
    /**
     * Seconds per hour and per minute; showTime treats its input as a count of seconds.
     */
    private static final int BASE_HOUR = 60 * 60;
    private static final int BASE_MINUTE = 60;
    /**
     * Drawable per decimal digit, indexed by the digit itself, so callers must pass an index from
     * 0 to 9.
     */
    private static final int[] DIGITS = { R.drawable.n_0, R.drawable.n_1, R.drawable.n_2, R.drawable.n_3,
            R.drawable.n_4, R.drawable.n_5, R.drawable.n_6, R.drawable.n_7, R.drawable.n_8, R.drawable.n_9 };
    /**
     * Last values drawn, starting at -1 so the first updateData redraws unless the native call
     * returns exactly -1.
     */
    private float mCurrentSpeed = -1;
    private float mJourney = -1;
    private float mTotalAveSpeed = -1;
    private float mMoveSpeed = -1;
    private float mMaxSpeed = (float) -1;
    private int mTotalTime = -1;
    private int mRunTime = -1;
    private int mStopTime = -1;    

    /**
     * Built on the thread that creates the activity, so handled messages run there; message codes
     * other than MSG_UPDATE_UI are ignored.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_UPDATE_UI:
                    updateData();
                    break;
            }
        }

    };
    static {  
        // Loaded once at class initialisation, before any native method below can be called.
        System.loadLibrary("minisun"); 
        System.loadLibrary("Navi");
        System.loadLibrary("sde");
    }
    public native int GetStopTime();
    public native void ResetStatData();
    public native String NumAddSpeedUnit(float speed);
    public native float GetCurrentSpeed();
    public native float GetJourney();
    public native float GetTotalAveSpeed();
    public native float GetAveSpeed();
    public native float GetMaxSpeed();
    public native String NumAddDistanceUnit(float mil);
    public native int GetTotalTime();
    public native int GetRunTime();
    public native void SetNaviMapUIHandler();
    /**
     * Goes through mHandler instead of calling updateData directly, so view updates happen on the
     * handler's thread whichever thread calls this.
     */
    public void JniUserRefresh() {
        
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_UPDATE_UI;
        mHandler.sendMessage(msg);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour_record_activity);
        init();
        // Runs after init so the panel visibility that updateData checks has already been set.
        updateData();
    }
   
    private void init() {
        findViewById(R.id.setting_back).setOnClickListener(this);
        findViewById(R.id.setting_set_default).setOnClickListener(this);
        findViewById(R.id.rlAllSpeed).setOnClickListener(this);
        findViewById(R.id.rlAllTime).setOnClickListener(this);
        findViewById(R.id.rlMoveSpeed).setOnClickListener(this);
        findViewById(R.id.rlMoveTime).setOnClickListener(this);
        findViewById(R.id.rlMaxSpeed).setOnClickListener(this);
        findViewById(R.id.rlStopTime).setOnClickListener(this);
        findViewById(R.id.tour_show_speed).setOnClickListener(this);
        findViewById(R.id.tour_show_journey).setOnClickListener(this);

        findViewById(R.id.setting_up).setVisibility(View.GONE);
        findViewById(R.id.setting_down).setVisibility(View.GONE);

        // 切换速度/里程界面
        findViewById(R.id.tour_show_speed).setVisibility(View.VISIBLE);
        findViewById(R.id.tour_show_journey).setVisibility(View.GONE);
        
        // Called last in init, after every click listener and panel visibility is set.
        SetNaviMapUIHandler();
    }

    private void updateData() {
        float dbSpeed;
        float dbJourney;

        // Only the visible panel is read; the hidden one keeps its cached value, so after a switch
        // it redraws only if the reading changed since it was last shown.
        if (findViewById(R.id.tour_show_speed).getVisibility() == View.VISIBLE) {

            // 当前速度
            dbSpeed = GetCurrentSpeed();
            if (mCurrentSpeed != dbSpeed) {
                mCurrentSpeed = dbSpeed;
             // Parsing expects "number,unit/time", for example "45,km/h", which splits into "45"
             // and "km/h", then into "km" and "h".
             String strSpeed  = NumAddSpeedUnit(dbSpeed);
             String[] arrSpeed = strSpeed.split(",");
             if(arrSpeed.length>=2){
                 setCurrentSpeed(Integer.valueOf(arrSpeed[0]));
                 String[] arrKMH = arrSpeed[1].split("/");
                 if(arrKMH.length>=2){
                     ((TextView)findViewById(R.id.tvCurrentSpeedKM)).setText(arrKMH[0]);   
                     ((TextView)findViewById(R.id.tvCurrentSpeedH)).setText(arrKMH[1]);
                 }else{
                     ((TextView)findViewById(R.id.tvCurrentSpeedKM)).setText(getString(R.string.km));
                     ((TextView)findViewById(R.id.tvCurrentSpeedH)).setText(getString(R.string.hour));
                 }      
             } else{
                 
                 // With no comma, the single piece (or the whole string) is parsed as an integer;
                 // an empty string or a decimal such as "45.5" ends in NumberFormatException and
                 // shows 0.
                 try{
                         if(arrSpeed.length==1){
                             setCurrentSpeed(Integer.valueOf(arrSpeed[0]));
                         }else{
                             setCurrentSpeed(Integer.valueOf(strSpeed));
                         }
                     
                 }catch(NumberFormatException ex){
                     setCurrentSpeed(0);
                 }

             }

            }
        } else {
            dbJourney = GetJourney();
            if (mJourney != dbJourney) {
                mJourney = dbJourney;
                String strJourney = NumAddDistanceUnit(dbJourney);
                String[] arrJourney = strJourney.split(",");
                if(arrJourney.length>=2){
                    // Parsed as a float and truncated, so "12.7,km" draws 12.
                    setTotalJourney(Float.valueOf(arrJourney[0]).intValue());
                    String[] arrKMH = arrJourney[1].split("/");
                    if(arrKMH.length>=2){
                        ((TextView)findViewById(R.id.tvJourneyKM)).setText(arrKMH[0]);   
                    }else{
                        // split drops trailing empty strings, so "12, " leaves " " here, which
                        // trims to empty and falls back to the metre label.
                        if(arrJourney[1]!=null&&!arrJourney[1].trim().equals("")){
                            ((TextView)findViewById(R.id.tvJourneyKM)).setText(arrJourney[1]);
                        }else{
                            ((TextView)findViewById(R.id.tvJourneyKM)).setText(getString(R.string.metre));
                        }
                    }      
                }else{
                    // Same fallback as current speed: one integer piece or 0 when it does not
                    // parse.
                    try{
                        if(arrJourney.length==1){
                            setTotalJourney(Integer.valueOf(arrJourney[0]));
                        }else{
                            setTotalJourney(Integer.valueOf(strJourney));
                        }
                    }catch(NumberFormatException ex){
                        setTotalJourney(0);
                    }
                }

            }
        }

        // 全程平均速度
        dbSpeed = GetTotalAveSpeed();
        if (mTotalAveSpeed != dbSpeed) {
            mTotalAveSpeed = dbSpeed;
            
            
            String strSpeed  = NumAddSpeedUnit(dbSpeed);
            String[] arrSpeed = strSpeed.split(",");
            // Unlike current speed, the number is shown as text, decimals included; with no comma
            // the whole string goes into the value field and the unit labels keep their previous
            // text.
            if(arrSpeed.length>=2){
                ((TextView)findViewById(R.id.tvAllSpeed)).setText(arrSpeed[0]);
                String[] arrKMH = arrSpeed[1].split("/");
                if(arrKMH.length>=2){
                    ((TextView)findViewById(R.id.tvAllSpeedKM)).setText(arrKMH[0]);   
                    ((TextView)findViewById(R.id.tvAllSpeedH)).setText(arrKMH[1]);
                }else{
                    ((TextView)findViewById(R.id.tvAllSpeedKM)).setText(getString(R.string.km));
                    ((TextView)findViewById(R.id.tvAllSpeedH)).setText(getString(R.string.hour));
                }      
            }else{
                ((TextView)findViewById(R.id.tvAllSpeed)).setText(strSpeed);
            }

        }

        // 运动时间内平均速度
        dbSpeed = GetAveSpeed();
        // Moving-time average speed, formatted the same way as the overall average.
        if (mMoveSpeed != dbSpeed) {
            mMoveSpeed = dbSpeed;
            
            String strSpeed  = NumAddSpeedUnit(dbSpeed);
            String[] arrSpeed = strSpeed.split(",");
            if(arrSpeed.length>=2){
                ((TextView)findViewById(R.id.tvMoveSpeed)).setText(arrSpeed[0]);
                String[] arrKMH = arrSpeed[1].split("/");
                if(arrKMH.length>=2){
                    ((TextView)findViewById(R.id.tvMoveSpeedKM)).setText(arrKMH[0]);   
                    ((TextView)findViewById(R.id.tvMoveSpeedH)).setText(arrKMH[1]);
                }else{
                    ((TextView)findViewById(R.id.tvMoveSpeedKM)).setText(getString(R.string.km));
                    ((TextView)findViewById(R.id.tvMoveSpeedH)).setText(getString(R.string.hour));
                }      
            }else{
                ((TextView)findViewById(R.id.tvMoveSpeed)).setText(strSpeed);
            }
        }

        // 最大速度
        dbSpeed = GetMaxSpeed();
        // Maximum speed, formatted the same way as the two averages.
        if (mMaxSpeed != dbSpeed) {
            mMaxSpeed = dbSpeed;
            String strSpeed  = NumAddSpeedUnit(dbSpeed);
            String[] arrSpeed = strSpeed.split(",");
            if(arrSpeed.length>=2){
                ((TextView)findViewById(R.id.tvMaxSpeed)).setText(arrSpeed[0]);
                String[] arrKMH = arrSpeed[1].split("/");
                if(arrKMH.length>=2){
                    ((TextView)findViewById(R.id.tvMaxSpeedKM)).setText(arrKMH[0]);   
                    ((TextView)findViewById(R.id.tvMaxSpeedH)).setText(arrKMH[1]);
                }else{
                    ((TextView)findViewById(R.id.tvMaxSpeedKM)).setText(getString(R.string.km));
                    ((TextView)findViewById(R.id.tvMaxSpeedH)).setText(getString(R.string.hour));
                }      
            }else{
                ((TextView)findViewById(R.id.tvMaxSpeed)).setText(strSpeed);
            }

        }

        // 总时间
        int uiTime = GetTotalTime();
        // The three durations have no cache check and are reformatted on every call.
        showTime((TextView) findViewById(R.id.tvAllTime), uiTime);
         // 运动时间
         uiTime = GetRunTime();
         showTime((TextView) findViewById(R.id.tvMoveTime), uiTime);
        // 停止时间
         uiTime = GetStopTime();
        showTime((TextView) findViewById(R.id.tvStopTime), uiTime);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_back: {
                finish();
                break;
            }

            // Opens the clear screen with a title and a multi-line flag; the result comes back in
            // onActivityResult.
            case R.id.setting_set_default: {
                Intent intent = new Intent(TourRecordActivity.this, ClearRecordActivity.class);
                intent.putExtra("title_name", getString(R.string.tour_clear));
                intent.putExtra("title_singleline", false);
                startActivityForResult(intent, REQ_CODE);
                break;
            }

            // Tapping the visible panel hides it and shows the other, and updateData then reads
            // the newly visible value.
            case R.id.tour_show_speed: {
                findViewById(R.id.tour_show_speed).setVisibility(View.GONE);
                findViewById(R.id.tour_show_journey).setVisibility(View.VISIBLE);
                updateData();
                break;
            }

            case R.id.tour_show_journey: {
                findViewById(R.id.tour_show_speed).setVisibility(View.VISIBLE);
                findViewById(R.id.tour_show_journey).setVisibility(View.GONE);
                updateData();
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the clear screen resets; any other result leaves the statistics
        // as they were.
        if (requestCode == REQ_CODE) {
            if(resultCode == RESULT_OK){
                // Reset comes first so that the following redraw reads the values left after the
                // reset.
                ResetStatData();                
                updateData();
            }
        }
    }

    /**
     * The ones digit is always drawn, 0 included; up to three higher digits follow, each hidden
     * once the quotient reaches 0, so no leading zeros appear. Example 305: ones 5, then 30 gives
     * 0 (shown), 3 gives 3 (shown), 0 hides the last view, so 305 is drawn. At most four digits
     * fit: for 12345 the leading 1 is not drawn.
     */
    public void setCurrentSpeed(int speed) {

        int temp = 0;
        // 个位
        temp = speed%10;
        ((ImageView) findViewById(R.id.ivCurrentSpeed)).setBackgroundResource(DIGITS[temp]);
        // 高位数字
        for (int i = 0; i < 3; i++) {
            // Relies on the higher-digit image ids running one below another, starting at
            // ivCurrentSpeed1.
            ImageView iv = (ImageView) findViewById(R.id.ivCurrentSpeed1 - i);

                speed = speed/10;
                if (speed > 0) {
                    temp = speed % 10;
                    iv.setBackgroundResource(DIGITS[temp]);
                    iv.setVisibility(View.VISIBLE);
                } else {
                    iv.setVisibility(View.GONE);
                }

        }

    }

    /**
     * Same digit scheme as setCurrentSpeed, with the ones digit plus up to six higher digits, so
     * values up to 9999999 fit.
     */
    public void setTotalJourney(int journery) {
        
        int temp = 0;
        // +个位
        temp = journery%10;
        ((ImageView) findViewById(R.id.ivJourney)).setBackgroundResource(DIGITS[temp]);
        // 高位数字
        for (int i = 0; i < 6; i++) {
            // Relies on the higher-digit image ids running one below another, starting at
            // ivJourney1.
            ImageView iv = (ImageView) findViewById(R.id.ivJourney1 - i);
            
                journery = journery/10;
                if (journery > 0) {
                    temp = journery % 10;
                    iv.setBackgroundResource(DIGITS[temp]);
                    iv.setVisibility(View.VISIBLE);
                } else {
                    iv.setVisibility(View.GONE);
                }

        }
    }

    /**
     * From one hour up, shows hours:minutes; below an hour, minutes:seconds. Example 3725 s: hour
     * 1 and (3725 % 3600) / 60 = 2, so "01:02"; 125 s gives "02:05". The span enlarges characters
     * 3 to 5, the second field, in dip.
     */
    private void showTime(TextView tv, long time) {
        long hour = time / BASE_HOUR;
        long Minute = (time % BASE_HOUR) / BASE_MINUTE % 60;
        long Second = time % BASE_MINUTE % 60;
        SpannableString msp = null;
        // 360000 s is 100 hours, which would no longer fit in two hour digits, so dashes are shown
        // instead.
        if (time >= BASE_HOUR * 100) {
            msp = new SpannableString(String.format("--:--"));
            msp.setSpan(new AbsoluteSizeSpan(38, true), 3 /* 开始位置 */, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (time >= BASE_HOUR) {
            msp = new SpannableString(String.format("%02d:%02d", hour, Minute));
            msp.setSpan(new AbsoluteSizeSpan(38, true), 3 /* 开始位置 */, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            msp = new SpannableString(String.format("%02d:%02d", Minute, Second));
            msp.setSpan(new AbsoluteSizeSpan(28, true), 3 /* 开始位置 */, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv.setText(msp);
    }
}
