package com.teltelio.android.map;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltelio.android.httpresume.HttpUtility;
import com.teltelio.android.httpresume.SiteSingleFileFetch;
import com.teltelio.android.tools.TeltelioFile;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;

import java.io.File;

public class WelcomeActivity extends Activity implements Animation.AnimationListener {

    private TextView tvCopyright = null;
    private ImageView mImageView = null;
    private Animation mAnimation = null;
    /**
     * Starts true and only the copy thread clears it, so when that thread never runs the tip
     * screen is shown.
     */
    private boolean mNoGouFile = true;
    private String mFlag = null;
    /**
     * Volatile because the copy thread writes it and the main thread reads it.
     */
    private volatile boolean mThreadEnd = false;
	/**
	 * When true, every launch that passed the file check goes to the tip screen, skipping the code
	 * comparison.
	 */
	private static final boolean ONLY_ACTIVATION = false;

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Re-posts itself until the copy thread finishes, then moves on exactly once.
            if (!mThreadEnd) {
                mHandler.sendEmptyMessageDelayed(0, 100/* 延时时间为0.1s */);

            } else {
                startActivityUI();
            }

        }
    };

    static {
        System.loadLibrary("minisun");
        System.loadLibrary("Navi");
        System.loadLibrary("sde");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        TeltelioConfig.initPreferences(this);
        TeltelioConfig.HAS_SDCARD_PATH = false;
        mImageView = (ImageView) findViewById(R.id.ivWelcome);
        tvCopyright = (TextView) findViewById(R.id.tvCopyright);

        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        String year = String.valueOf(t.year);
        String format = getString(R.string.teltelio_copyright_notice);
        String promptMsg = String.format(format, year);
        tvCopyright.setText(promptMsg);

        mAnimation = AnimationUtils.loadAnimation(this, R.anim.welcome_alpha);
        // Keeps the animation's end state on screen after it completes.
        mAnimation.setFillEnabled(true);
        mAnimation.setFillAfter(true);
        mImageView.setAnimation(mAnimation);
        mAnimation.setAnimationListener(this);
        tvCopyright.setAnimation(mAnimation);
        mFlag = TeltelioTools.getFlag(WelcomeActivity.this);
        TeltelioTools.saveSdPath(true);
        File fGouFile = new File(TeltelioConfig.PATH_GOU);
        if(fGouFile!=null&&fGouFile.isDirectory()){
            // Moves an activation code stored under the older file name to the name that
            // startActivityUI reads.
            File oldCodeF = new File(TeltelioConfig.PATH_GOU+"/activecode.txt");
            File newCodeF = new File(TeltelioConfig.PATH_GOU+"/ActivCode.txt");
            if(oldCodeF.isFile()){
                oldCodeF.renameTo(newCodeF);
            }            
            String srcPath = "sw.ver";
            String desPath = TeltelioConfig.PATH_GOU + File.separator +"sw.ver";
            AssetManager assets = getAssets();
            // Puts the bundled sw.ver in place before the copy thread may download a newer one to
            // the same path.
            TeltelioTools.copyAssetFile(assets,srcPath,desPath);
            File fmap = new File(TeltelioConfig.PATH_GOU+"/map");
            File fbase = new File(TeltelioConfig.PATH_GOU+"/basemap");
            // The copy thread runs only when a map or basemap folder exists; otherwise the splash
            // moves on right after the animation.
            if((fmap!=null&&fmap.isDirectory())||(fbase!=null&&fbase.isDirectory())){
                copyResFile();
            }else{
                mThreadEnd = true;
            }
        }else{
            mThreadEnd = true;
        }
        TeltelioTools.InitMapPath(TeltelioConfig.PATH_SDCARD,mFlag);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // If copying is already done the next screen opens now; otherwise polling starts.
        if (!mThreadEnd) {
            mHandler.sendEmptyMessageDelayed(0, 100/* 延时时间为0.1s */);

        } else {
            startActivityUI();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    private void startActivityUI() {
        if (mNoGouFile) {
            Intent intent = new Intent(this, FriendlyTipActivity.class);
            startActivity(intent);
        }else{
                // 先从共享域读取激活码
                String code = TeltelioConfig.getInstance().getCode(); 
                String name = TeltelioConfig.PATH_GOU+"/ActivCode.txt";   
                File file = new File(name);
                // 激活码文件不存在，共享域激活码也不为空
                if (!file.isFile() && !TextUtils.isEmpty(code)) {
                    TeltelioTools.writeToFile(name, code);
                }
                // 若共享域读取的激活码为空，则从激活码文件中读取
                if (TextUtils.isEmpty(code)) {
                    code = TeltelioTools.readFromFile(name);
                }
                String mapVersion;
                // Version text comes from the national map, or else from basemap/sw.ver, falling
                // back to the sw.ver in the map data directory.
                if(TeltelioConfig.getInstance().isNationMap()){
                    mapVersion = TeltelioTools.GetMapVersion();
                }else{
                    String baseVer = TeltelioConfig.PATH_GOU+"/basemap"+ File.separator +"sw.ver";
                    File baseVerF = new File(baseVer);
                    if(baseVerF.isFile()){
                        mapVersion = HttpUtility.readMapVerFile(baseVer,3);
                    }else{
                     mapVersion = HttpUtility.readMapVerFile(TeltelioConfig.PATH_GOU + File.separator +"sw.ver",3);
                    }
                } 
                // code2 is derived from the map version, and the launch proceeds only if the
                // stored code equals it.
                String code2 = TeltelioTools.H87Djf3h8rW2JXM0(mapVersion);
                if(TextUtils.isEmpty(code)){
                    code = "";
                }
                if(TextUtils.isEmpty(code2)){
                    code2 = "";
                }
                // An empty or mismatched code sends the user to the tip screen instead of the map.
                if(ONLY_ACTIVATION || ( TextUtils.isEmpty(code)||!code.equals(code2))) {
                    Intent intent = new Intent(this, FriendlyTipActivity.class);
                    startActivity(intent);
                }else{
                    if(!TextUtils.isEmpty(mapVersion)){
                        float softVer = HttpUtility.getSoftVersion(getApplicationContext());
                        HttpUtility.Version mNewVer = HttpUtility.readVerFile(TeltelioConfig.PATH_GOU + File.separator +"sw.ver");
                        try{                            
                            // Only the first two parts are compared, so "3.2.7" becomes 3.2.
                            String[] mapArr = mapVersion.split("\\.");
                            if(mapArr!=null&&mapArr.length>=2){
                                String mapBuf = mapArr[0]+"."+mapArr[1];
                                float mapVer = Float.valueOf(mapBuf);
                                // Installed software or map older than the versions listed in
                                // sw.ver sends the user to the tip screen.
                                if(softVer<mNewVer.mSoftVersion||mapVer<mNewVer.mMapVersion){
                                    Intent intent = new Intent(this, FriendlyTipActivity.class);
                                    startActivity(intent);
                                    // Returns here so the finish call at the end is not reached a
                                    // second time.
                                    finish();
                                    return;
                                }
                            }             
                        }catch(NumberFormatException e){
                            e.printStackTrace();
                        }
                    }
                    Intent intent = new Intent(this, TeltelioMap.class);
                    startActivity(intent);
                }                
        }
        // The splash finishes on every path, so Back does not return to it.
        finish();
    }

    private void copyResFile() {
        // File work runs off the main thread, and the handler polls mThreadEnd to learn when it is
        // done.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 有网络时从服务器下载版本文件
                if (TeltelioTools.hasNetwork(getApplicationContext())) {
                	String swName = TeltelioConfig.PATH_GOU + File.separator + "sw.ver";
            		// Fetched into the same sw.ver path that onCreate filled from assets.
            		SiteSingleFileFetch.getSiteFile("http://dev.mapvendor.example/map/321/sw.ver", swName);
                }
                AssetManager assets = getAssets();
                TeltelioFile.createGouSubDir(getApplicationContext());
                // 将Asset中的文件拷贝到Gou下
                TeltelioFile.copyGouSubFile(getApplicationContext(), assets, true);
                // 判断是否含有全国地图或省地图
                boolean bMapFile = TeltelioFile.isNationMap();
                if (bMapFile == false) {
                    bMapFile = TeltelioFile.isProvMap(getApplicationContext());
                }
                boolean bResFile = TeltelioFile.isResFile(getApplicationContext());
                // mNoGouFile is cleared only when both map files and resource files are present.
                if (bMapFile == true && bResFile == true) {
                    mNoGouFile = false;
                }

                if (bMapFile) {
                    // 创建目录
                    TeltelioFile.createGouSubDirNeedMap(getApplicationContext());

                    // 拷贝文件
                    TeltelioFile.copyGouSubFileNeedMap(getApplicationContext(), getAssets());
                }
                // Set last; the earlier write to mNoGouFile is visible to the main thread once it
                // reads this volatile flag as true.
                mThreadEnd = true;
            }
        }).start();

    }

}
