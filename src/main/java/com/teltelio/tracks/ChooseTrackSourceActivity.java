/*
 * Shows a picker with two rows and returns the chosen GPX data source to the activity that started
 * it for a result. Tapping a row puts an integer code under
 * ImportTrackListActivity.DATA_SOURCE_TYPE into a result intent, sets RESULT_OK and finishes. The
 * close button finishes without setting a result, which the caller receives as RESULT_CANCELED.
 */
package com.teltelio.tracks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;

public class ChooseTrackSourceActivity extends Activity implements
        View.OnClickListener, TeltelioDefs {
   
    private static final String TAG = "ChooseTrackSourceActivity";
    private static final boolean DBG = false;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_track_source_activity);
        init();
    }
    
    @Override
    public void onClick(View v) {
        // The codes 1 and 2 must match the switch in ImportTrackListActivity.onActivityResult.
        // There, 1 turns on the offset flag passed to GpxToTrack, and 2 or any other value leaves
        // it off.
        switch (v.getId()) {
            case R.id.ivFinish:
                finish();
                break;
            case R.id.trGoogleEarth: {
                Intent intent = new Intent();
                // 1: Google Earth
                intent.putExtra(ImportTrackListActivity.DATA_SOURCE_TYPE, 1);
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
            case R.id.trGou: {
                Intent intent = new Intent();
                // 2: Gou
                intent.putExtra(ImportTrackListActivity.DATA_SOURCE_TYPE, 2);
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Hides the header controls this picker does not use and wires only the close button and the
     * two source rows.
     */
    private void init() {
        TextView tvHeaderTitle = (TextView) findViewById(R.id.tvHeaderTitle);
        tvHeaderTitle.setText(R.string.track_import_choose_track_source);
        
        findViewById(R.id.ivFinish).setOnClickListener(this);
        findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
        findViewById(R.id.ivUp).setVisibility(View.GONE);
        findViewById(R.id.ivDown).setVisibility(View.GONE);
        findViewById(R.id.trGoogleEarth).setOnClickListener(this);
        findViewById(R.id.trGou).setOnClickListener(this);
    }
    
}
