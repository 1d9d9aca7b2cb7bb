/*
 * Shows one saved place, passed in as the "Parcelable" extra, and lets the user edit it through
 * DlgFavoriteEdit or delete it after confirming in ClearRecordActivity. Either outcome is sent
 * back with RESULT_OK and a "Parcelable" extra, holding the edited place or null after a delete,
 * and the screen then finishes. The launch extra details_type chooses the table: 0 deletes from
 * history, any other value from favorites.
 */
package com.teltelio.gowhere;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.provider.TeltelioDBManager;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * 收藏记录修改
 */
public class FavoriteEditActivity extends Activity implements View.OnClickListener, TeltelioDefs {
    /**
     * Separate request codes tell the edit dialog's result from the delete confirmation's result
     * in onActivityResult.
     */
    private static final int REQ_CODE_EDT = 1;
    private static final int REQ_CODE_DEL = 2;
    
    private POIParcel mPoiParcel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favoriteedit_activity);
        TeltelioHwnd.addActivity(this);

        init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivFinish:
                finish();
                break;
            case R.id.ivDelete:
                Intent intent = new Intent(FavoriteEditActivity.this, ClearRecordActivity.class);
                // The confirmation screen gets its title from here, unlike the clear-all call in
                // FavoriteActivity, which passes no title.
                intent.putExtra("title_name", getString(R.string.go_clear_record));
                startActivityForResult(intent, REQ_CODE_DEL);
                break;
            case R.id.trFavoriteEdit:
                // 点击修改收藏
                if (mPoiParcel != null) {
                    Intent it = new Intent();
                    it.setClass(FavoriteEditActivity.this, DlgFavoriteEdit.class);
                    it.putExtra("Parcelable", mPoiParcel);
                    // details_type is passed to the dialog unchanged; when it is absent, 0
                    // (history) is the default.
                    if(getIntent() != null) {
                        it.putExtra("details_type", getIntent().getIntExtra("details_type", 0));
                    }
                    startActivityForResult(it, REQ_CODE_EDT);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
            case REQ_CODE_EDT:
                if(resultCode == RESULT_OK) {
                    // On RESULT_OK the dialog's intent must hold the edited parcel, which is
                    // passed straight back to this screen's caller.
                    mPoiParcel = (POIParcel) data.getParcelableExtra("Parcelable");
                    Intent it = new Intent();
                    it.putExtra("Parcelable", mPoiParcel);
                    setResult(RESULT_OK, it);
                    finish();
                }
                break;
            case REQ_CODE_DEL:
                if(resultCode == RESULT_OK) {
                    // The where clause is built from the current parcel; type 0 goes to the
                    // history table and any other value to favorites.
                    int type = getIntent().getIntExtra("details_type", 0);

                    // 类型0为历史记录，其余为收藏记录
                    if(type == 0) {
                        String s = TeltelioDBManager.getHistoryWhereShort(getApplicationContext(), mPoiParcel);
                        TeltelioDBManager.deleteHistory(getApplicationContext(), s);
                    } else {
                        String s = TeltelioDBManager.getFavoriteWhereShort(getApplicationContext(), mPoiParcel);
                        TeltelioDBManager.deleteFavorite(getApplicationContext(), s);
                    }

                    // A null "Parcelable" in the result is how the caller learns that the place
                    // was deleted, not edited.
                    mPoiParcel = null;
                    Intent it = new Intent();
                    it.putExtra("Parcelable", mPoiParcel);
                    setResult(RESULT_OK, it);
                    finish();

                    Toast.makeText(FavoriteEditActivity.this, getString(R.string.go_delete_sucess), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * 初始化
     */
    private void init() {
        // 设置标题--收藏记录
        ((TextView) findViewById(R.id.tvHeaderTitle)).setText(R.string.go_favorite_edit);

        findViewById(R.id.trFavoriteEdit).setOnClickListener(this);
        findViewById(R.id.ivFinish).setOnClickListener(this);
        findViewById(R.id.ivDelete).setOnClickListener(this);
        findViewById(R.id.ivUp).setVisibility(View.GONE);
        findViewById(R.id.ivDown).setVisibility(View.GONE);

        Intent intent = getIntent();
        if(intent != null) {
            mPoiParcel = (POIParcel) intent.getParcelableExtra("Parcelable");
        }
    }
}
