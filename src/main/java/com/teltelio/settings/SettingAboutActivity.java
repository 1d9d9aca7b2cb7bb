/*
 * Shows an about screen with the app version name and code, the map version, the map publication
 * details, the OS release and a device identifier. Map details come from the loaded nation map
 * when there is one. Otherwise they come from a version file under PATH_GOU and GetMapInfo(false,
 * …). Taps on the content area also count toward a hidden switch that turns logcat on in config,
 * in NavigateMapService.DBG and in TeltelioTools.
 */
package com.teltelio.settings;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.httpresume.HttpUtility;
import com.teltelio.android.map.NavigateMapService;
import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;

import java.io.File;

public class SettingAboutActivity extends Activity implements View.OnClickListener{

	/**
	 * Time of the previous counted tap in milliseconds. A value of 0 means no tap has been counted
	 * yet.
	 */
	private long mLastTime = 0;
	/**
	 * Number of quick successive taps on lyContent. It is compared against MAX_CLICK_COUNT.
	 */
	private int mClickCount = 0;
	private static final int MAX_CLICK_COUNT = 8;
	
	static{
		// Native libraries loaded at class initialization.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_about_activity);
		init();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.lyContent: {
			// Taps are counted only while config reports logcat as off.
			if (TeltelioConfig.getInstance().getLogcat() == false) {
				// The first tap sets the count to 1 and starts timing without checking the
				// threshold.
				if (mLastTime == 0) {
					mClickCount++;
					mLastTime = System.currentTimeMillis();
				} else {
					long time = System.currentTimeMillis();
					// A tap less than 2000 ms after the previous one adds 1. A slower tap resets
					// the count to 0, so that tap itself does not count.
					if (time - mLastTime < 2000) {
						mClickCount++;
					} else {
						mClickCount = 0;
					}
					mLastTime = time;

					// Eight quick taps reach the threshold: the first gives 1 and the next seven
					// give 2 through 8. After a reset to 0, it takes eight more quick taps.
					if (mClickCount >= MAX_CLICK_COUNT) {
						TeltelioConfig.getInstance().setLogcat(true);
						NavigateMapService.DBG = true;
						TeltelioTools.OpenLogcat(true);
					}
				}
			}
		}
			break;
		}
	}

	private void init() {
		findViewById(R.id.ivFinish).setOnClickListener(this);
		
		findViewById(R.id.lyContent).setOnClickListener(this);
		
		findViewById(R.id.ivUp).setVisibility(View.GONE);
		findViewById(R.id.ivDown).setVisibility(View.GONE);
		// INVISIBLE keeps llEdit's space in the layout, while GONE on ivUp and ivDown frees
		// theirs.
		findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		
		PackageManager pm = this.getPackageManager();
    	PackageInfo pi;
    	String versionName = "";
    	int versionCode = 0;
		// If the package lookup fails, the labels show an empty version name and a code of 0.
		try {
			pi = pm.getPackageInfo(this.getPackageName(), 0);
			versionName = pi.versionName;
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String deviceId = TeltelioTools.getDeviceId(this);
		
		String mapVerion = "";
	
		String dataproduction = "";
		String datapress = "";
		String isbn = "";
		String digitalmap = "";
		String publishdate = "";
		// Nation map loaded: version and the five info fields come from the nation-map calls with
		// flag true.
		if(TeltelioTools.IsNationMapLoad()){
			mapVerion = TeltelioTools.GetMapVersion6();
			
			dataproduction = TeltelioTools.GetMapInfo(true, 1);
			datapress = TeltelioTools.GetMapInfo(true, 2);
			isbn = TeltelioTools.GetMapInfo(true, 3);
			digitalmap = TeltelioTools.GetMapInfo(true, 4);
			publishdate = TeltelioTools.GetMapInfo(true, 5);
		}else{
			// basemap/sw.ver is preferred and read with argument 3. If it is not a file, sw.ver
			// directly under PATH_GOU is read with argument 6.
			String strVerPath = TeltelioConfig.PATH_GOU + "/basemap" + File.separator + "sw.ver";
			File fileTmp = new File(strVerPath);
			if(fileTmp.isFile())
				mapVerion = HttpUtility.readMapVerFile(strVerPath, 3);
			else
				mapVerion = HttpUtility.readMapVerFile(TeltelioConfig.PATH_GOU + File.separator + "sw.ver", 6);
			
			dataproduction = TeltelioTools.GetMapInfo(false, 1);
			datapress = TeltelioTools.GetMapInfo(false, 2);
			isbn = TeltelioTools.GetMapInfo(false, 3);
			digitalmap = TeltelioTools.GetMapInfo(false, 4);
			publishdate = TeltelioTools.GetMapInfo(false, 5);
		}
		
		
		((TextView)findViewById(R.id.tvSoftVersion)).setText(getString(R.string.setting_about_version)+versionName);
		((TextView)findViewById(R.id.tvSoftSN)).setText(getString(R.string.setting_about_version_sn)+versionCode);
		((TextView)findViewById(R.id.tvMiniSunVersion)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.tvAlarmPointVersion)).setVisibility(View.GONE);
		// Each empty info field falls back to a fixed name string from resources after its label.
		// The next four fields follow the same rule.
		if(TextUtils.isEmpty(dataproduction)==true){
			((TextView)findViewById(R.id.tvDataProduction)).setText(getString(R.string.setting_about_version_dataproduct)+getString(R.string.setting_about_version_dataproduct_name));
		}else{
			((TextView)findViewById(R.id.tvDataProduction)).setText(getString(R.string.setting_about_version_dataproduct)+dataproduction);
		}
		if(TextUtils.isEmpty(datapress)==true){
			((TextView)findViewById(R.id.tvDataPress)).setText(getString(R.string.setting_about_version_datapress)+getString(R.string.setting_about_version_datapress_name));
		}else{
			((TextView)findViewById(R.id.tvDataPress)).setText(getString(R.string.setting_about_version_datapress)+datapress);
		}
		if(TextUtils.isEmpty(isbn)==true){
			((TextView)findViewById(R.id.tvISBN)).setText(getString(R.string.setting_about_version_isbn)+getString(R.string.setting_about_version_isbn_name));
		}else{
			((TextView)findViewById(R.id.tvISBN)).setText(getString(R.string.setting_about_version_isbn)+isbn);
		}
		if(TextUtils.isEmpty(digitalmap)==true){
			((TextView)findViewById(R.id.tvDigitalMap)).setText(getString(R.string.setting_about_version_digitalmap)+getString(R.string.setting_about_version_digitalmap_name));
		}else{
			((TextView)findViewById(R.id.tvDigitalMap)).setText(getString(R.string.setting_about_version_digitalmap)+digitalmap);
		}
		if(TextUtils.isEmpty(publishdate)==true){
			((TextView)findViewById(R.id.tvPublishingDate)).setText(getString(R.string.setting_about_version_publishdate)+getString(R.string.setting_about_version_publishdate_name));
		}else{
			((TextView)findViewById(R.id.tvPublishingDate)).setText(getString(R.string.setting_about_version_publishdate)+publishdate);
		}
		
		((TextView)findViewById(R.id.tvGoUVersion)).setText(getString(R.string.setting_about_version_gou)+mapVerion);
		((TextView)findViewById(R.id.tvOSVersion)).setText(getString(R.string.setting_about_version_os)+Build.VERSION.RELEASE);
		// The device id is shown if present. Otherwise the Android id is shown with its own label.
		// If both are empty, tvIMSI keeps its layout text.
		if(TextUtils.isEmpty(deviceId) == false){
			((TextView)findViewById(R.id.tvIMSI)).setText(getString(R.string.setting_about_version_imei)+deviceId);
		}else{
			String androidid = TeltelioTools.getAndroidId(this);
			if(TextUtils.isEmpty(androidid) == false){
				((TextView)findViewById(R.id.tvIMSI)).setText(getString(R.string.setting_about_version_androidid)+androidid);
			}
		}
	}
}
