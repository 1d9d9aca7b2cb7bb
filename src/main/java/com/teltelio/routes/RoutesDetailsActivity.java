/*
 * Shows one stored route's name, distance, time and its start, end and intermediate waypoints, and
 * offers actions on that route. The route index arrives as the "route_id_selected" extra and is
 * read once in onCreate through init. Each onStart then asks the native layer for the route data
 * and rewrites the text views. Delete goes through a confirmation screen started for a result;
 * only an OK answer triggers the native removal, and the screen closes only when that removal
 * succeeds. Edit, map exploration and navigation each pass the same index on to another activity.
 */
package com.teltelio.routes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.RouteInfoParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.settings.configs.TeltelioHwnd;

public class RoutesDetailsActivity extends Activity implements
        View.OnClickListener, TeltelioDefs {
    /**
     * Request code that lets onActivityResult recognize the answer from the delete confirmation
     * screen.
     */
    private static final int REQ_CODE_DEL = 1;

    private String mRouteName = "";
    private String mRouteDistance = "";
    private String mRouteTime = "";
    private String mRouteWayPoint = "";
    /**
     * Index of the displayed route, read from the launching intent; it stays 0 when the extra is
     * absent, so a missing extra shows route 0.
     */
    private int mTrackID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_details_activity);

        TeltelioHwnd.addActivityRoute(this);
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilding the labels in onStart rather than onCreate refreshes them each time the
        // screen becomes visible again, for example after returning from the edit menu.
        showRouteInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivFinish:
                finish();
                break;
            case R.id.ivDelete:
                Intent FrmDeleteIntent = new Intent(RoutesDetailsActivity.this,
                        ClearRecordActivity.class);
                // The operation code, title and button type are passed to ClearRecordActivity, and
                // its answer comes back under REQ_CODE_DEL.
                FrmDeleteIntent.putExtra(DlgOperationTip.OPERATION, 10);
                FrmDeleteIntent.putExtra("title_name",
                        this.getString(R.string.route_delete_confirm));
                FrmDeleteIntent.putExtra(DlgOperationTip.BTNTYPE, 3);
                startActivityForResult(FrmDeleteIntent, REQ_CODE_DEL);
                break;
            case R.id.ivEdit:
                Intent FrmModifyIntent = new Intent(RoutesDetailsActivity.this,
                        RoutesEditMenuActivity.class);
                // The edit menu and the map screen both receive the index under
                // "route_id_selected", the same key init reads here.
                FrmModifyIntent.putExtra("route_id_selected", mTrackID);
                startActivity(FrmModifyIntent);
                break;
            case R.id.ivExploreMap:
                Intent FrmExploreMapIntent = new Intent(
                        RoutesDetailsActivity.this, ExploreMapActivity.class);
                FrmExploreMapIntent
                        .putExtra("route_id_selected", mTrackID);
                startActivity(FrmExploreMapIntent);
                break;
            // Navigation sends the same index under a different key, "route_id_for_navi".
            case R.id.btnNavigate:
                Intent FrmShowMapIntent = new Intent(RoutesDetailsActivity.this,
                        RoutesSelectListActivity.class);
                FrmShowMapIntent
                        .putExtra("route_id_for_navi", mTrackID);
                startActivity(FrmShowMapIntent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_DEL:
                // 删除操作
                if (resultCode == RESULT_OK) {
                    if (RemoveCurrentRoute(mTrackID)) {
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void init() {
        findViewById(R.id.btnNavigate).setOnClickListener(this);
        findViewById(R.id.ivFinish).setOnClickListener(this);
        findViewById(R.id.ivExploreMap).setOnClickListener(this);
        findViewById(R.id.ivDelete).setOnClickListener(this);
        findViewById(R.id.ivEdit).setOnClickListener(this);

        Intent FrmRouteDetailsIntent = getIntent();
        if (FrmRouteDetailsIntent != null) {
            mTrackID = FrmRouteDetailsIntent.getIntExtra("route_id_selected",
                    0);
        }
    }

    private void showRouteInfo() {
        String strName = "";
        String strDis = "";
        String strTime = "";
        String strStart = "";
        String strFinish = "";
        StringBuffer strBufferThroughPoint = null;
        // A negative index skips all lookups and leaves the layout's own texts in place.
        if (mTrackID >= 0) {
            // Both waypoint label strings go to the native call along with the index; distance and
            // time are then formatted by the native unit helpers.
            RouteInfoParcel obj = GetRouteData(mTrackID,
                    this.getString(R.string.route_throughpoint),
                    this.getString(R.string.route_throughpoint_no));
            strName = obj.mName;
            strDis = GetDistanceUnit((float) obj.mDistance);
            strTime = GetHourUnit(obj.mTime);

            ((TextView) findViewById(R.id.tvTitle)).setText(strName);
            ((TextView) findViewById(R.id.tvDistance))
                    .setText(getString(R.string.route_distance) + strDis);
            ((TextView) findViewById(R.id.tvTime)).setText(getString(R.string.route_time) + strTime);

            String strTemp = obj.mWayPoint;
            // mWayPoint holds semicolon-separated names: the first is the start, the last is the
            // end, and any in between are through points. For example, "A;B;C;D" gives start A,
            // end D and through points "B;C;". "A;B" gives start A, end B and the no-through-point
            // text. A single name "A" leaves the start and end labels without a name. String.split
            // drops trailing empty entries, so "A;B;" behaves like "A;B".
            String[] strSplite = strTemp.split(";");
            strStart = this.getString(R.string.route_startpoint);
            strFinish = this.getString(R.string.route_endpoint);
            strBufferThroughPoint = new StringBuffer();
            strBufferThroughPoint.append(this
                    .getString(R.string.route_throughpoint));
            if (strSplite != null && strSplite.length >= 2) {
                strStart += strSplite[0];
                strFinish += strSplite[strSplite.length - 1];
                if (strSplite.length > 2) {
                    for (int i = 1; i < strSplite.length - 1; i++) {
                        // Each through point is followed by ";", so the shown list ends with a
                        // semicolon.
                        strBufferThroughPoint.append(strSplite[i]).append(";");
                    }
                } else {
                    strBufferThroughPoint.append(this
                            .getString(R.string.route_throughpoint_no));
                }
            } else {
                strBufferThroughPoint.append(this
                        .getString(R.string.route_throughpoint_no));
            }

            ((TextView) findViewById(R.id.tvStartPoint)).setText(strStart);
            ((TextView) findViewById(R.id.tvEndPoint)).setText(strFinish);
            ((TextView) findViewById(R.id.tvThroughPoint))
                    .setText(strBufferThroughPoint.toString());
        }
    }

    public native boolean RemoveCurrentRoute(int index);

    public native String GetHourUnit(long llTotalHour);

    public native String GetDistanceUnit(float llDistance);

    public native RouteInfoParcel GetRouteData(
            int iRouteIndex, String strThroughPoint, String strNoThroughPoint);
}
