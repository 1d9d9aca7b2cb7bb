/*
 * Shows one saved place, from the history or from the favorites, and acts on it. The mode comes
 * from the details_type extra: 0 is a history entry and 1 is an editable favorite. In history
 * mode, the edit button asks for confirmation through ClearRecordActivity and deletes the history
 * row, and the home button saves the place as a favorite. In favorite mode, edit opens
 * FavoriteEditActivity, whose returned POI replaces the shown one and updates a matching history
 * row, and home opens a dialog that stores the place as home in HomeConfig. Navigation follows the
 * same stop-track-navigation confirmation flow as the plain details screen. Results from the
 * started activities all return through onActivityResult, keyed by request code.
 */
package com.teltelio.gowhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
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
import com.teltelio.settings.configs.HomeConfig;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * 收藏夹的详细页
 */
public class DetailsFavoriteActivity extends Activity implements
        View.OnClickListener, TeltelioDefs {

    static {
        System.loadLibrary("minisun");
        System.loadLibrary("Navi");
        System.loadLibrary("sde");
    }

    /**
     * Request codes used in onActivityResult: EDIT for FavoriteEditActivity, DEL for the delete
     * confirmation, and TRACK_CHANGE_NAVI for the stop-track-navigation confirmation.
     */
    private static final int REQ_CODE_EDIT = 3; // 详细页返回
    private static final int REQ_CODE_DEL = 4; // 删除历史
    private static final int REQ_CODE_TRACK_CHANGE_NAVI = 2;

    /**
     * Dialog id handed to showDialog and matched in onCreateDialog.
     */
    private static final int DLG_HOME = 1;

    public native void SetLineGuideClose();

    public native void StopTrackNavi();

    private ImageView mSendButton;
    /**
     * Set in init from details_type, which defaults to 0; it keeps -1 only when there is no
     * intent, and then edit and home find no matching branch.
     */
    private int mType = -1;

    private POIParcel mPoiParcel = null;
    /**
     * Set after a successful edit; on close, ivFinish then reopens ExploreMapActivity with the
     * edited POI.
     */
    private boolean bEdite = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.details_favorite_activity);

        TeltelioHwnd.addActivity(this);

        // Initialises the config singleton before init and the click handlers read it.
        if (TeltelioConfig.getInstance() == null) {
            TeltelioConfig.initPreferences(this);
        }

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BtPoiConfig.clear();
        bEdite = false;
    }

    /**
     * 分享
     */
    private void sharePOI() {
        // Assumes mPoiParcel is non-null; the ivShare handler checks this before calling.
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(mPoiParcel.getName()).append(", ");
            sb.append(mPoiParcel.getPhone()).append(", ");
            sb.append(mPoiParcel.getAddress()).append(", ");
            sb.append(mPoiParcel.getCX()).append(", ");
            sb.append(mPoiParcel.getCY());

            BtPoiConfig.get().setPOI(mPoiParcel);
            Intent it = new Intent(Intent.ACTION_SEND);
            it.putExtra("sms_body", sb.toString());
            it.putExtra(Intent.EXTRA_TEXT, sb.toString());
            it.setType("text/plain");
            startActivity(it);
        } catch (ActivityNotFoundException ex) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivFinish:
                // After an edit, the explore map is reopened with the new POI before this screen
                // finishes, so it shows the changed data.
                if (bEdite) {
                    Intent intent = new Intent(getApplicationContext(),
                            ExploreMapActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP: if ExploreMapActivity is already in the task, the
                    // activities above it are removed and that instance receives this intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("details_type", 1);
                    intent.putExtra("Parcelable", mPoiParcel);
                    startActivity(intent);
                }
                finish();
                break;
            case R.id.ivEdit:
                if (mPoiParcel != null) {
                    // In history mode the edit button acts as delete, after the confirmation
                    // screen returns RESULT_OK.
                    if (mType == 0) {
                        Intent intent = new Intent(this, ClearRecordActivity.class);
                        intent.putExtra("title_name", getString(R.string.go_clear_record));
                        startActivityForResult(intent, REQ_CODE_DEL);
                    } else if (mType == 1) {
                        Intent intent = new Intent(getApplicationContext(),
                                FavoriteEditActivity.class);
                        intent.putExtra("Parcelable", mPoiParcel);
                        if (getIntent() != null) {
                            intent.putExtra("details_type", getIntent()
                                    .getIntExtra("details_type", 0));
                        }

                        startActivityForResult(intent, REQ_CODE_EDIT);
                    }
                }
                break;
            case R.id.ivShare:
                if (mPoiParcel != null) {
                    sharePOI();
                }
                break;
            case R.id.ivHome: {
                if (mPoiParcel != null) {

                    // In history mode home saves the place as a favorite, with the same
                    // insert-or-refresh logic as the plain details screen; in other modes it asks
                    // whether to set the place as home.
                    if (mType == 0) {
                        String where = TeltelioDBManager.getFavoriteWhereShort(
                                getApplicationContext(), mPoiParcel);
                        boolean exist = TeltelioDBManager.queryFavorite(
                                getApplicationContext(), where);
                        if (!exist) {

                            Uri uri = TeltelioDBManager.insertFavorite(
                                    getApplicationContext(), mPoiParcel);
                            if (uri != null) {
                                Toast.makeText(
                                        DetailsFavoriteActivity.this,
                                        getString(R.string.go_favorite_set_sucess),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Blank address or phone is not written, so stored values stay;
                            // datetime is always refreshed.
                            ContentValues cv = new ContentValues();
                            if (!TextUtils.isEmpty(mPoiParcel.getAddress()))
                                cv.put("address", mPoiParcel.getAddress());
                            if (!TextUtils.isEmpty(mPoiParcel.getPhone()))
                                cv.put("phone", mPoiParcel.getPhone());
                            cv.put("datetime", System.currentTimeMillis());
                            TeltelioDBManager.updateFavorite(getApplicationContext(),
                                    where, cv);
                            Toast.makeText(DetailsFavoriteActivity.this,
                                    getString(R.string.go_favorite_exist),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // showDialog builds the dialog through onCreateDialog the first time only
                        // and reuses it after that; the positive button reads mPoiParcel when
                        // clicked, so it uses the latest edited POI.
                        showDialog(DLG_HOME);
                    }
                }
                break;
            }
            case R.id.btnNavigate:
                if (mPoiParcel != null) {
                    SetLineGuideClose();
                    if (TeltelioConfig.getInstance() == null) {
                        TeltelioConfig.initPreferences(this);
                    }

                    if (TeltelioConfig.getInstance().getCompassNavigateState()) {
                        TeltelioConfig.getInstance().setCompassNavigateState(false);
                    }

                    // While track navigation is active, the user confirms stopping it first;
                    // navigation then starts from onActivityResult instead of here.
                    if (TeltelioConfig.getInstance().getTrackNavigateState()) {
                        Intent btnintent = new Intent();
                        btnintent.setClass(DetailsFavoriteActivity.this, ClearRecordActivity.class);
                        btnintent.putExtra("title_name", getString(R.string.track_navi_stop_track_navi));
                        btnintent.putExtra("title_singleline", false);
                        btnintent.putExtra("title_ellipsize", false);
                        startActivityForResult(btnintent, REQ_CODE_TRACK_CHANGE_NAVI);

                        break;
                    }

                    Intent intent = new Intent(getApplicationContext(),
                            NavigateMapActivity.class);
                    intent.putExtra("Parcelable", mPoiParcel);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        switch (id) {
            case DLG_HOME:
                dialog = new AlertDialog.Builder(DetailsFavoriteActivity.this)
                        .setTitle(getString(R.string.go_home_setting))
                        .setMessage(getString(R.string.go_home_set_message))
                        .setPositiveButton(R.string.go_yes,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // Stores the POI's id, city, child count, coordinates,
                                        // address and phone as home, with a fixed home title
                                        // string in place of the POI name.
                                        HomeConfig.getInstance().setPOI(
                                                mPoiParcel.getId(),
                                                mPoiParcel.getCityId(),
                                                mPoiParcel.getChildPoiNum(),
                                                mPoiParcel.getCX(),
                                                mPoiParcel.getCY(),
                                                getString(R.string.go_home_title),
                                                mPoiParcel.getAddress(),
                                                mPoiParcel.getPhone());
                                        Toast.makeText(
                                                getApplicationContext(),
                                                getString(R.string.go_home_set_sucess),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                })
                        .setNegativeButton(R.string.go_no,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {

                                        /* User clicked Cancel */
                                    }
                                }).create();
                break;
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_CODE_EDIT:
                if (resultCode == RESULT_OK) {
                    // A null POI in the editor's result is treated as a deletion, in the else
                    // branch below: this screen returns RESULT_OK and closes.
                    POIParcel tempPoiParcel = data.getParcelableExtra("Parcelable");
                    if (tempPoiParcel != null) {
                        // Null fields become empty strings, so the TextViews and the history
                        // update below receive empty text rather than null.
                        if (tempPoiParcel.getName() == null)
                            tempPoiParcel.setName("");
                        if (tempPoiParcel.getAddress() == null)
                            tempPoiParcel.setAddress("");
                        if (tempPoiParcel.getPhone() == null)
                            tempPoiParcel.setPhone("");

                        ((TextView) findViewById(R.id.tvTitle))
                                .setText(tempPoiParcel.getName());
                        ((TextView) findViewById(R.id.tvAddress))
                                .setText(tempPoiParcel.getAddress());
                        ((TextView) findViewById(R.id.tvPhone))
                                .setText(tempPoiParcel.getPhone());

                        // The where clause is built from the old mPoiParcel before it is replaced,
                        // so it matches the row as stored before the edit; built from the edited
                        // POI, it could miss that row.
                        String where = TeltelioDBManager.getHistoryWhereShort(
                                getApplicationContext(), mPoiParcel);
                        boolean exist = TeltelioDBManager.queryHistory(
                                getApplicationContext(), where);
                        // A history row is updated only if one exists; no row is inserted here.
                        if (exist) {
                            ContentValues cv = new ContentValues();
                            cv.put("name", tempPoiParcel.getName());
                            cv.put("address", tempPoiParcel.getAddress());
                            cv.put("phone", tempPoiParcel.getPhone());
                            cv.put("datetime", System.currentTimeMillis());
                            TeltelioDBManager.updateHistory(getApplicationContext(), where,
                                    cv);
                        }

                        // From here on, navigation, sharing, home and the close button all use the
                        // edited POI.
                        mPoiParcel = tempPoiParcel;
                        bEdite = true;
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                break;
            case REQ_CODE_DEL:
                // Deletion only runs in history mode and only after the confirmation screen
                // returns RESULT_OK.
                if (resultCode == RESULT_OK && mType == 0) {
                    String where = TeltelioDBManager.getHistoryWhereShort(
                            getApplicationContext(), mPoiParcel);
                    int ret = TeltelioDBManager.deleteHistory(getApplicationContext(), where);
                    // A return of -1 means the delete failed, and the screen then stays open;
                    // otherwise the caller gets RESULT_OK and this screen closes.
                    if (ret != -1) {
                        Toast.makeText(DetailsFavoriteActivity.this,
                                getString(R.string.go_delete_sucess),
                                Toast.LENGTH_LONG).show();
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                break;
            case REQ_CODE_TRACK_CHANGE_NAVI:
                switch (resultCode) {
                    // Only RESULT_OK stops track navigation, sets the track id to -1 and opens
                    // NavigateMapActivity; a cancel leaves everything as it was.
                    case RESULT_OK:
                        // 停止航迹导航
                        TeltelioConfig.getInstance().setTrackNavigateState(false);
                        TeltelioConfig.getInstance().setTrackID(-1);
                        StopTrackNavi();

                        Intent intent1 = new Intent(getApplicationContext(), NavigateMapActivity.class);
                        intent1.putExtra("Parcelable", mPoiParcel);
                        startActivity(intent1);
                        break;
                }
            default:
                break;
        }
    }

    private void init() {
        findViewById(R.id.btnNavigate).setOnClickListener(this);
        findViewById(R.id.ivFinish).setOnClickListener(this);
        findViewById(R.id.ivEdit).setOnClickListener(this);
        findViewById(R.id.ivHome).setOnClickListener(this);
        findViewById(R.id.ivShare).setOnClickListener(this);

        // Reset here as well as in onDestroy, so each new instance starts with no pending edit.
        bEdite = false;

        Intent intent = getIntent();
        if (intent != null) {
            // details_type sets the mode used by the edit, home and delete branches.
            mType = getIntent().getIntExtra("details_type", 0);
            mPoiParcel = intent.getParcelableExtra("Parcelable");
            if (mPoiParcel != null) {
                ((TextView) findViewById(R.id.tvTitle)).setText(mPoiParcel
                        .getName());
                ((TextView) findViewById(R.id.tvAddress)).setText(mPoiParcel
                        .getAddress());
                ((TextView) findViewById(R.id.tvPhone)).setText(mPoiParcel
                        .getPhone());
            }

            // history entries show delete and save buttons
            if (mType == 0) {
                // In history mode the same two buttons get delete and save images, matching their
                // delete and save-favorite actions in onClick.
                findViewById(R.id.ivEdit).setBackgroundResource(R.drawable.button_delete);
                findViewById(R.id.ivHome).setBackgroundResource(R.drawable.button_save);
            }
        }
    }
}
