/*
 * Shows a menu screen with two counts: the MediaStore images whose latitude and longitude are both
 * nonzero, and the entries in a share folder under TeltelioConfig.PATH_GOU. Its rows open
 * PrivatePictureListActivity or PictureListActivity. The share count is recomputed on create and
 * on each resume, and the image count on create, after a media scan finishes and whenever the
 * content observer reports a change under the images URI. The receiver and the observer registered
 * in onCreate are removed in onDestroy.
 */
package com.teltelio.picturenavi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.io.File;

/**
 * 图片导航主界面
 */
public class PictureMainActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_main_activity);
        TeltelioHwnd.addActivity(this);
        // Triggers a media rescan where the platform allows it; updateImage runs again when it finishes.
        try {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
                    .parse("file://" + Environment.getExternalStorageDirectory())));
        } catch (SecurityException e) {
            // Protected broadcast on newer platforms; rely on the observer instead.
        }
        IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        f.addDataScheme("file");
        registerReceiver(mReceiver, f);
        // notifyForDescendants is true, so changes to single image URIs below the collection also
        // trigger updateImage.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mObserver);
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //注销监听程序
        getContentResolver().unregisterContentObserver(mObserver);
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        mReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The share folder can change while another screen is in front, so its count is recomputed
        // each time this screen returns.
        updateShare();
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        switch (view.getId()) {
            case R.id.ivFinish:
                finish();
                break;
            case R.id.trPrivatePic:
                intent = new Intent(this, PrivatePictureListActivity.class);
                startActivity(intent);
                break;
            case R.id.trPictureNavi:
                intent = new Intent(this, PictureListActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
    /**
     * Declared before mObserver, so it already exists when that field initializer runs; onChange
     * is then delivered on the thread that created this Handler.
     */
    private Handler mHandler = new Handler();

    private void initData() {
        TextView tvMain = (TextView) findViewById(R.id.tvHeaderTitle);
        tvMain.setText(R.string.picture_navigater);
        // Hides the header's OK button, which this screen does not use.
        findViewById(R.id.ivOK).setVisibility(View.GONE);
        View.OnClickListener listener = this;
        findViewById(R.id.ivFinish).setOnClickListener(listener);
        findViewById(R.id.trPrivatePic).setOnClickListener(listener);
        findViewById(R.id.trPictureNavi).setOnClickListener(listener);
        updateShare();
        updateImage();//更新图像显示信息
    }

    /**
     * listFiles returns null when the folder is missing or is not a directory, which counts as 0;
     * otherwise every entry counts, subfolders included, and the count is the only argument to the
     * format string.
     */
    private void updateShare() {
        //在此查找
        String strFolderGou = TeltelioConfig.PATH_GOU + File.separator
                + getString(R.string.picture_from_share);
        File file = new File(strFolderGou);
        File[] files = file.listFiles();
        String strFormat = getString(R.string.picture_count_format);
        int count = (files != null ? files.length : 0);
        TextView tVPrivateMsg = (TextView) findViewById(R.id.tvPrivatePicMsg);
        tVPrivateMsg.setText(String.format(strFormat, count));
    }
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                //开始扫描
            } else if (intent.getAction().equals(
                    Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                updateImage();
            }
        }
    };
    private ContentObserver mObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            PictureMainActivity.this.updateImage();
        }
    };

    private void updateImage() {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String strWhere = "latitude <> 0  and longitude <> 0 ";
        // Blocking query on the calling thread with no projection or sort; the rows are only
        // counted, the cursor is closed, and a null cursor shows 0.
        Cursor c = this.getContentResolver().query(uri, null, strWhere, null, null);
        int count = 0;
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        String strFormat = getString(R.string.picture_count_format);
        TextView tVNaviMsg = (TextView) findViewById(R.id.tvPictureNaviMsg);
        tVNaviMsg.setText(String.format(strFormat, count));
    }
}
