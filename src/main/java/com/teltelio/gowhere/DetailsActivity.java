/*
 * Shows one point of interest, received as a POIParcel in the "Parcelable" extra, and offers
 * actions on it: close, save as favorite, view on the explore map, share as text, and navigate.
 * Saving checks the favorites table through TeltelioDBManager, inserting a new row or refreshing
 * the existing one. Navigation first closes route guidance through a native call and clears
 * compass navigation. If track navigation is active, it asks for confirmation in
 * ClearRecordActivity. On a RESULT_OK reply, onActivityResult stops track navigation and opens
 * NavigateMapActivity; otherwise the map opens directly. The POI handed to sharing is stored in
 * BtPoiConfig and cleared in onDestroy.
 */
package com.teltelio.gowhere;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.provider.TeltelioDBManager;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.settings.configs.BtPoiConfig;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

public class DetailsActivity extends Activity implements View.OnClickListener,
        TeltelioDefs {

    private static final boolean D = false;
    private static final String TAG = "DetailsActivity";

    static {
        // Loaded once, when the class is initialised, so the native methods below can link; if a
        // library is missing, loading throws UnsatisfiedLinkError and the activity class cannot be
        // used.
        System.loadLibrary("minisun");
        System.loadLibrary("Navi");
        System.loadLibrary("sde");
    }

    /**
     * Request code for the stop-track-navigation confirmation; onActivityResult matches on it.
     */
    private static final int REQ_CODE_TRACK_CHANGE_NAVI = 1;

    private ImageView mSendButton;

    /**
     * Filled by init from the "Parcelable" extra; stays null when the extra is absent, and the
     * save and share actions then do nothing.
     */
    private POIParcel mPoiParcel = null;

    /**
     * Implemented in the native libraries loaded above; called before every navigation start.
     */
    public native void SetLineGuideClose();

    public native void StopTrackNavi();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.details_activity);

        TeltelioHwnd.addActivity(this);

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the POI that sharePOI stored in BtPoiConfig.
        BtPoiConfig.clear();
    }

    /**
     * 分享
     */
    private void sharePOI() {
        if (mPoiParcel == null) {
            return;
        }
        try {
            // Builds "name, phone, address, cx, cy"; for example name Cafe, phone 555, address
            // Main St, CX 100 and CY 200 give "Cafe, 555, Main St, 100, 200".
            StringBuffer sb = new StringBuffer();
            sb.append(mPoiParcel.getName()).append(", ");
            sb.append(mPoiParcel.getPhone()).append(", ");
            sb.append(mPoiParcel.getAddress()).append(", ");
            sb.append(mPoiParcel.getCX()).append(", ");
            sb.append(mPoiParcel.getCY());

            BtPoiConfig.get().setPOI(mPoiParcel);
            Intent it = new Intent(Intent.ACTION_SEND);
            // The same text goes in both sms_body, read by messaging apps, and the standard
            // EXTRA_TEXT, so either kind of receiver gets it.
            it.putExtra("sms_body", sb.toString());
            it.putExtra(Intent.EXTRA_TEXT, sb.toString());
            it.setType("text/plain");
            // If no app handles ACTION_SEND, the ActivityNotFoundException is caught and the tap
            // does nothing.
            startActivity(it);
        } catch (ActivityNotFoundException ex) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivFinish:
                finish();
                break;
            case R.id.ivSave:
                if (mPoiParcel != null) {
                    // The same where clause is used both for the existence query and for the
                    // update in the else branch, so both act on the same favorite row.
                    String where = TeltelioDBManager.getFavoriteWhereShort(
                            getApplicationContext(), mPoiParcel);
                    boolean exist = TeltelioDBManager.queryFavorite(
                            getApplicationContext(), where);
                    // A new favorite is inserted; a null uri means the insert failed, and then no
                    // toast is shown and the counter is not changed.
                    if (!exist) {

                        Uri uri = TeltelioDBManager.insertFavorite(
                                getApplicationContext(), mPoiParcel);
                        if (uri != null) {
                            if (getIntent() != null) {
                                // When the caller marks the POI name as missing, the favorite-name
                                // counter in TeltelioConfig is incremented after a successful
                                // insert; for example 3 becomes 4.
                                boolean bPoiNameIsNull = getIntent().getBooleanExtra("poi_name_is_null", false);
                                if (bPoiNameIsNull) {
                                    int index = TeltelioConfig.getInstance().getFavorityName();
                                    ++index;
                                    TeltelioConfig.getInstance().setFavorityName(index);
                                }
                            }

                            Toast.makeText(
                                    DetailsActivity.this,
                                    getString(R.string.go_favorite_set_sucess),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The row already exists: address and phone are written only when
                        // non-empty, so blank values never overwrite stored ones, while datetime
                        // is always refreshed.
                        ContentValues cv = new ContentValues();
                        if (!TextUtils.isEmpty(mPoiParcel.getAddress()))
                            cv.put("address", mPoiParcel.getAddress());
                        if (!TextUtils.isEmpty(mPoiParcel.getPhone()))
                            cv.put("phone", mPoiParcel.getPhone());
                        cv.put("datetime", System.currentTimeMillis());
                        TeltelioDBManager.updateFavorite(getApplicationContext(), where,
                                cv);
                        Toast.makeText(DetailsActivity.this,
                                getString(R.string.go_favorite_exist),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.ivExploreMap:
                // Passes the same POIParcel under the same "Parcelable" key that init reads.
                Intent intent = new Intent(this, ExploreMapActivity.class);
                intent.putExtra("Parcelable", mPoiParcel);
                startActivity(intent);
                break;
            case R.id.ivShare:
                sharePOI();
                break;
            case R.id.btnNavigate:
                // Runs before the config checks, so route guidance is closed even when the
                // track-navigation prompt then stops this tap.
                SetLineGuideClose();

                // Initialises the config singleton if it does not exist yet, so the getInstance
                // calls below have an instance to use.
                if (TeltelioConfig.getInstance() == null) {
                    TeltelioConfig.initPreferences(this);
                }

                // Compass navigation is switched off before any route navigation starts.
                if (TeltelioConfig.getInstance().getCompassNavigateState()) {
                    TeltelioConfig.getInstance().setCompassNavigateState(false);
                }

                // While track navigation is active, the user must confirm stopping it; break skips
                // the direct start, and navigation resumes only from onActivityResult.
                if (TeltelioConfig.getInstance().getTrackNavigateState()) {
                    Intent btnintent = new Intent();
                    btnintent.setClass(DetailsActivity.this, ClearRecordActivity.class);
                    btnintent.putExtra("title_name", getString(R.string.track_navi_stop_track_navi));
                    // Lets the long prompt wrap over several lines without being cut off.
                    btnintent.putExtra("title_singleline", false);
                    btnintent.putExtra("title_ellipsize", false);
                    startActivityForResult(btnintent, REQ_CODE_TRACK_CHANGE_NAVI);

                    break;
                }

                Intent intent1 = new Intent(this, NavigateMapActivity.class);
                intent1.putExtra("Parcelable", mPoiParcel);
                startActivity(intent1);
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_TRACK_CHANGE_NAVI:
                switch (resultCode) {
                    // Only RESULT_OK acts; a cancel leaves track navigation running and opens
                    // nothing.
                    case RESULT_OK:
                        // 停止航迹导航
                        TeltelioConfig.getInstance().setTrackNavigateState(false);
                        // The track state is cleared and the track id is set to -1 before the
                        // native StopTrackNavi call, then NavigateMapActivity opens with the
                        // current POI.
                        TeltelioConfig.getInstance().setTrackID(-1);
                        StopTrackNavi();

                        Intent intent1 = new Intent(this,
                                NavigateMapActivity.class);
                        intent1.putExtra("Parcelable", mPoiParcel);
                        startActivity(intent1);
                        break;
                }
            default:
                break;
        }
    }

    /**
     * Called once from onCreate after setContentView, since findViewById needs the inflated
     * layout.
     */
    private void init() {
        findViewById(R.id.btnNavigate).setOnClickListener(this);
        findViewById(R.id.ivFinish).setOnClickListener(this);
        findViewById(R.id.ivExploreMap).setOnClickListener(this);
        findViewById(R.id.ivSave).setOnClickListener(this);
        findViewById(R.id.ivShare).setOnClickListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            // The title, address and phone views are filled only when a POI was passed; otherwise
            // they keep their layout defaults.
            mPoiParcel = intent.getParcelableExtra("Parcelable");
            if (mPoiParcel != null) {
                ((TextView) findViewById(R.id.tvTitle)).setText(mPoiParcel
                        .getName());
                ((TextView) findViewById(R.id.tvAddress)).setText(mPoiParcel
                        .getAddress());
                ((TextView) findViewById(R.id.tvPhone)).setText(mPoiParcel
                        .getPhone());
            }
        }
    }
}
