/*
 * Shows a menu of four labelled image buttons and opens the map navigation screen when any of them
 * is tapped. onCreate inflates the layout, registers this activity as both click and touch
 * listener on each button and sets each button's caption from a string resource. Touches pass
 * straight through onTouch, so every tap ends in onClick, which starts NavigateMapActivity
 * whichever button was pressed.
 */
package com.teltelio.foursonline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.teltelio.android.customcontrol.TextImageButton;
import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;

public class FoursOnlineActivity extends Activity implements
        View.OnTouchListener, View.OnClickListener {

    /**
     * The casts below require the four ids to be TextImageButton views in this layout; any other
     * view type there throws ClassCastException.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fours_online_activity);

        findViewById(R.id.ivRemote).setOnClickListener(this);
        findViewById(R.id.ivReserve).setOnClickListener(this);
        findViewById(R.id.ivClub).setOnClickListener(this);
        findViewById(R.id.ivShopping).setOnClickListener(this);

        // Each button has a touch listener as well as a click listener; because onTouch returns
        // false, no touch is consumed and the tap still reaches onClick.
        findViewById(R.id.ivRemote).setOnTouchListener(this);
        findViewById(R.id.ivReserve).setOnTouchListener(this);
        findViewById(R.id.ivClub).setOnTouchListener(this);
        findViewById(R.id.ivShopping).setOnTouchListener(this);

        ((TextImageButton) findViewById(R.id.ivRemote)).setText(getString(R.string.foursonline_remote));
        ((TextImageButton) findViewById(R.id.ivReserve)).setText(getString(R.string.foursonline_reserve));
        ((TextImageButton) findViewById(R.id.ivClub)).setText(getString(R.string.foursonline_club));
        ((TextImageButton) findViewById(R.id.ivShopping)).setText(getString(R.string.foursonline_shopping));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false tells the framework the event was not handled, so the view's own click
        // handling still runs.
        return false;
    }

    @Override
    public void onClick(View v) {
        // The intent starts with no target; the switch sets its class before startActivity is
        // called.
        Intent intent = new Intent();
        // Every case targets the same NavigateMapActivity class. Only the four buttons listed
        // here have this listener.
        switch (v.getId()) {
            case R.id.ivRemote:
                intent.setClass(this, NavigateMapActivity.class);
                break;
            case R.id.ivReserve:
                intent.setClass(this, NavigateMapActivity.class);
                break;
            case R.id.ivClub:
                intent.setClass(this, NavigateMapActivity.class);
                break;
            case R.id.ivShopping:
                intent.setClass(this, NavigateMapActivity.class);
                break;
        }
        startActivity(intent);
    }

}
