/*
 * Menu for editing one route: renaming it or opening the waypoint editor. init reads the route
 * index from "route_id_selected". The rename row fetches the current editable name from native
 * code, keeps it in mstrTrackName and opens InputNameActivity for a result. onActivityResult
 * compares the returned name with that kept one before asking the native layer to rename, and
 * reports each outcome with a long toast centered on the screen.
 */
package com.teltelio.routes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.InputNameActivity;

public class RoutesEditMenuActivity extends Activity implements
        View.OnClickListener, TeltelioDefs {
    /**
     * Used both as the request code and as the "route_edit_activity_id" extra, so the input screen
     * receives the same number.
     */
    private static final int REQ_CODE_ROUTE_MODE_NEW_NAME = 20;
    private int mTrackID = 0;
    /**
     * Name fetched when the rename row was last tapped; onActivityResult compares against it, so
     * it has to be set before the input screen starts.
     */
    private String mstrTrackName = "";

    public native int RouteRename(int nRouteID, String strName);

    public native String GetRouteNameEditName(int iRouteIndex);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_edit_menu_activity);
        init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivFinish:
                finish();
                break;

            default:
                break;
        }
    }

    private void init() {
        ((TextView) findViewById(R.id.tvHeaderTitle)).setText(R.string.route_edit);
        findViewById(R.id.ivFinish).setOnClickListener(this);

        // The shared menu layout's edit bar is made invisible, so it still takes its space, while
        // the up and down arrows are removed from the layout entirely.
        findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
        findViewById(R.id.ivUp).setVisibility(View.GONE);
        findViewById(R.id.ivDown).setVisibility(View.GONE);

        findViewById(R.id.trUpdateName).setOnClickListener(tableClickListener);
        findViewById(R.id.trUpdateRoute).setOnClickListener(tableClickListener);
        Intent FrmRouteDetailsIntent = getIntent();
        if (FrmRouteDetailsIntent != null) {
            mTrackID = FrmRouteDetailsIntent.getIntExtra("route_id_selected",
                    0);
        }

    }

    private View.OnClickListener tableClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.trUpdateName:
                    Intent FrmInputIntent = new Intent(
                            RoutesEditMenuActivity.this, InputNameActivity.class);
                    // Fetched fresh on every tap, so a second rename compares against the name
                    // left by the first.
                    mstrTrackName = GetRouteNameEditName(mTrackID);
                    FrmInputIntent.putExtra("route_edit_name_mark",
                            mstrTrackName);
                    FrmInputIntent.putExtra("route_edit_activity_id",
                            REQ_CODE_ROUTE_MODE_NEW_NAME);
                    RoutesEditMenuActivity.this.startActivityForResult(
                            FrmInputIntent, REQ_CODE_ROUTE_MODE_NEW_NAME);
                    break;

                case R.id.trUpdateRoute:
                    Intent FrmModifyIntent = new Intent(
                            RoutesEditMenuActivity.this,
                            RouteEditListActivity.class);
                    // The waypoint editor gets the same index under the key this screen itself
                    // reads.
                    FrmModifyIntent.putExtra("route_id_selected", mTrackID);
                    startActivity(FrmModifyIntent);
                    break;
                default:
                    break;
            }
        }
    };

    protected void dialogRouteRenameTip(String strCtx) {
        Toast toast = Toast.makeText(getApplicationContext(),
                strCtx, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with no data, a non-OK code or no "title_name_new" extra are ignored without any
        // message.
        if (data != null) {
            String strRes = data.getStringExtra("title_name_new");
            if (resultCode == RESULT_OK && strRes != null) {
                switch (requestCode) {
                    case REQ_CODE_ROUTE_MODE_NEW_NAME:
                        // An unchanged name only shows a notice and returns before RouteRename is
                        // called.
                        if (mstrTrackName.equals(strRes)) {
                            Log.v("SDE", "006");
                            this.dialogRouteRenameTip(this
                                    .getString(R.string.filename_no_change));
                            return;
                        }
                        int nRet = RouteRename(mTrackID, strRes);
                        // Return codes as mapped here: 1 shows the too-long message, -1 the
                        // failure message, and any other value (for example 0) the success
                        // message.
                        if (nRet == 1) {
                            this.dialogRouteRenameTip(this
                                    .getString(R.string.filename_overlength));
                        } else {
                            if (nRet == -1) {
                                this.dialogRouteRenameTip(this
                                        .getString(R.string.filename_rework_failure));
                            } else {
                                this.dialogRouteRenameTip(this
                                        .getString(R.string.filename_rework_success));
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }

    }
}
