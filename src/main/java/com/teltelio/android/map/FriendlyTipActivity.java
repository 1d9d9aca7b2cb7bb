/*
 * Gates app start on activation and map data: it checks the saved activation code against the
 * installed map version, asks a remote service whether this device is registered, fetches the
 * unlock price and can run an in-app payment. Network work runs on worker threads that post
 * message codes to mHandler, which changes views on the main thread and chooses the next step.
 * Once activation holds, copyResFile copies asset resources into PATH_GOU and posts MSG_FILE_RES,
 * whose storage, map and resource checks lead to startMainActivity. That method compares software
 * and map versions with the downloaded sw.ver and then opens TeltelioMap, offers a software
 * update, or deletes old map data. mPriceStatus is written only when MSG_QUERY_PRICE is handled
 * and must be set before Payer will start a payment.
 */
package com.teltelio.android.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.alipay.AlipayUtils;
import com.teltelio.android.alipay.MobileSecurePayHelper;
import com.teltelio.android.alipay.MobileSecurePayer;
import com.teltelio.android.alipay.NetworkManager;
import com.teltelio.android.alipay.ResultChecker;
import com.teltelio.android.httpresume.HttpUtility;
import com.teltelio.android.httpresume.SiteSingleFileFetch;
import com.teltelio.android.jni.JniMainGroup;
import com.teltelio.android.tools.TeltelioFile;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.SettingDataMapActivity;
import com.teltelio.settings.configs.TeltelioConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

/**
 * Serves as the click listener for its own four buttons, and all message codes below share one
 * handler switch.
 */
public class FriendlyTipActivity extends Activity implements View.OnClickListener, AlipayUtils.Defs {
	private static final String TAG 							= "FriendlyTip";
	private static final boolean DBG 							= false;
	
	/**
	 * Message codes handled by mHandler. RQF_PAY (8) goes into the same switch, so a new code must
	 * avoid 8 as well as the values listed here.
	 */
	private static final int MSG_FILE_RES 					= 4;
	private static final int MSG_MD5_ERROR               	= 5;
	private static final int MSG_QUERY_FAILED 				= 6;
	private static final int MSG_QUERY_PRICE 				= 7;
	private static final int MSG_SHOW_CODE 					= 3;
	private static final int MSG_ENABLE_VIEW 				= 2;
	private static final int MSG_TO_PAY 					= 10;
	private static final int MSG_HIDE_DIALOG 				= 9;
	private static final int MSG_INSERT_MD5_FAIL 			= 11;
	private static final int MSG_DATA_NO_MATCH 				= 12;
	private static final int MSG_QUERY_PAY_STATUS 			= 13;
	
	/**
	 * Ids passed to showDialog. onCreateDialog builds dialogs for the path input, trial, exit
	 * confirmation, software update and nation-map cases and returns null for any other id.
	 */
	private static final int	DLG_INPUT_SDPATH			= 0;
	private static final int DLG_TRIAL_SOFT 				= 1;
	private static final int DLG_CONFIRM_EXIT 				= 5;
	private static final int DLG_UPDATE_SOFT 				= 6;
	private static final int DLG_DATA_NO_MATCH_NATION 		= 7;
	private static final int DLG_DATA_NO_MATCH_PROV         = 8;
	/**
	 * Request code handed to MobileSecurePayer.pay together with mHandler. The payment result
	 * comes back as a message with this what value, and its obj is the result string parsed in the
	 * RQF_PAY case.
	 */
	private static final int RQF_PAY 						= 8;
	
	/**
	 * Result status codes compared in the RQF_PAY case. Only 9000 can lead to registration; the
	 * others pick an error text when the returned memo is shorter than 3 characters.
	 */
	private static final int PAY_SUCCESS                 	= 9000;
    /**
     * 支付参数错误
     */
    private static final int PAY_DATA_FORMAT_FAIL 			= 4001;
    /**
     * 系统交易错误
     */
    private static final int PAY_SYS_ABNORMAL 				= 4000;
    /**
     * 用户已被冻结
     */
    private static final int PAY_USER_FREEZE 				= 4001 + 2;
    /**
     * 该用户已被解除绑定
     */
    private static final int PAY_USER_HAS_UNBOUND 			= 4001 + 3;
    /**
     * 用户绑定失败
     */
    private static final int PAY_USER_BIND_FAILED 			= 4001 + 4;
    /**
     * 支付失败
     */
    private static final int PAY_PAY_FAILED 				= 4001 + 5;
    /**
     * 用户取消支付
     */
    private static final int PAY_CANCEL_PAY					= 6001;
    
	/**
	 * Running download of the update package. startApkFile replaces it only when it is null or
	 * stopped, and onDestroy stops it.
	 */
	private SiteSingleFileFetch 							mApkFile			= null;
	/**
	 * Progress dialog for the package download or a map deletion. The download receiver,
	 * delNationMap or delNoMatchProv cancels it and sets it back to null.
	 */
	private ProgressDialog 									mpDialog			= null;
	/**
	 * Busy indicator shown while paying or re-querying registration; closeProgress dismisses it.
	 */
	private ProgressDialog 									mPayProgress		= null;
	/**
	 * Price answer from the last MSG_QUERY_PRICE. Payer treats null as "price not yet known" and
	 * fetches it before doing anything else.
	 */
	private AlipayUtils.MobilePriceStatus 					mPriceStatus		= null;
	/**
	 * Thread started by queryPayStatus, kept so onDestroy can interrupt it.
	 */
	private Thread											mNetThread			= null;
	/**
	 * Set when copyResFile starts copying and cleared only in onDestroy, so every later
	 * copyResFile call skips the copy and posts MSG_FILE_RES at once.
	 */
	private Thread 											mCopyThread			= null;
	private long 											mTrialDay			= 0; /* 试用版的时间(不是试用版则此值无效)*/
	/**
	 * Set once Payer reaches the payment stage. The package receiver restarts Payer only after
	 * that, when the payment client package gets installed.
	 */
	private boolean 										bPayApp				= false;
	private String 								 			mDeviceId			= null;
	
	static {
	 	// Loads three native libraries once, when the class is initialised and before onCreate
	 	// runs. If a library is missing, the load throws and the activity cannot be created.
	 	System.loadLibrary("minisun");
	 	System.loadLibrary("Navi");
	 	System.loadLibrary("sde");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.friendlytip_activity);
		
		// Preferences must be ready before any TeltelioConfig.getInstance() read below.
		TeltelioConfig.initPreferences(this);
		
		// Listens for package installs so that a payment client installed during the flow resumes
		// Payer. The package data scheme is needed because package-added broadcasts carry a
		// package: URI.
		IntentFilter packFilter = new IntentFilter();
		packFilter.addAction(Intent.ACTION_PACKAGE_ADDED); // 安装
		packFilter.addDataScheme("package");
		registerReceiver(mTaskReceiver, packFilter); // 动态注册包接收

		// Progress broadcasts for the update download. Only this action is registered here,
		// although the receiver also accepts the zip action.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.teltelio.android.map.down.service.action");
		registerReceiver(mProgressReceiver, filter);
		
		findViewById(R.id.btnActivateCode).setOnClickListener(this);
		findViewById(R.id.btnActivation).setOnClickListener(this);
		findViewById(R.id.btnDownMapProv).setOnClickListener(this);
		findViewById(R.id.btnExit).setOnClickListener(this);
		
		// The screen starts with the payment controls hidden; MSG_QUERY_PRICE or the trial dialog
		// reveals them later.
		findViewById(R.id.btnExit).setVisibility(View.GONE);
		findViewById(R.id.btnActivation).setVisibility(View.GONE);
		findViewById(R.id.llPrice).setVisibility(View.GONE);
		findViewById(R.id.tvPrice).setVisibility(View.INVISIBLE);
		
		
		// Version name shown on screen. It stays empty if the package lookup fails.
		String versionName = "";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;
			int versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView)findViewById(R.id.tvSoftVersion)).setText(versionName);
		
        // The device id falls back to the Android id. If both are missing, only a toast is shown
        // and no verification starts.
        mDeviceId = TeltelioTools.getDeviceId(this);
		if(TextUtils.isEmpty(mDeviceId)) {
			mDeviceId = TeltelioTools.getAndroidId(getApplicationContext());
		}
		
		if(TextUtils.isEmpty(mDeviceId)) {
			Toast.makeText(this, R.string.friendlytip_no_deivceid, Toast.LENGTH_SHORT).show();
		} else {
			((TextView)findViewById(R.id.tvDeviceId)).setText(mDeviceId);
			
			// Nation maps take their version from the native map. Province setups read the basemap
			// sw.ver if it exists, otherwise the sw.ver in PATH_GOU. startMainActivity and
			// queryPayStatus repeat the same lookup.
			String mapVersion = null;
			if(TeltelioConfig.getInstance().isNationMap()) {
				mapVersion = TeltelioTools.GetMapVersion();
			} else{
				String baseVer = TeltelioConfig.PATH_GOU + "/basemap" + File.separator + "sw.ver";
				File baseVerF = new File(baseVer);
				if(baseVerF.isFile()) {
					mapVersion = HttpUtility.readMapVerFile(baseVer, 3);
				} else {
					mapVersion = HttpUtility.readMapVerFile(TeltelioConfig.PATH_GOU + File.separator + "sw.ver", 3);
				}
			}
			
			if(TextUtils.isEmpty(mapVersion)) {
				mapVersion = "";
			}
			
			// A code saved in preferences takes precedence over the one stored in ActivCode.txt.
			String name = TeltelioConfig.PATH_GOU + "/ActivCode.txt";
			String code = TeltelioConfig.getInstance().getCode();
			if(TextUtils.isEmpty(code)) {
				code = TeltelioTools.readFromFile(name);
			}
			
			final String initialMapVersion = mapVersion;
			final String deviceId = mDeviceId;
			// Activation holds only when both the map version and the code exist and the code
			// equals TeltelioTools.H87Djf3h8rW2JXM0 of the map version. Otherwise the network
			// state and which values exist choose between online verification, the file check, or
			// an offline prompt.
			if(TextUtils.isEmpty(mapVersion) || TextUtils.isEmpty(code) || !code.equals(TeltelioTools.H87Djf3h8rW2JXM0(mapVersion))) {
				if(TeltelioTools.hasNetwork(this)) {
					TextView tvPromptMsg = (TextView) findViewById(R.id.tvPromptMsg);
					tvPromptMsg.setText(R.string.friendlytip_verification);
					
					// The pay button stays disabled until this thread posts MSG_ENABLE_VIEW after
					// its queries. On the registered path it returns before that and the button
					// stays disabled.
					findViewById(R.id.btnActivation).setEnabled(false);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Downloads sw.ver into PATH_GOU first, so the later readVerFile calls
							// in startMainActivity and delNoMatchProv read the server's versions.
							String name = TeltelioConfig.PATH_GOU + File.separator + "sw.ver";
			    			SiteSingleFileFetch.getSiteFile("http://dev.mapvendor.example/map/321/sw.ver", name);
			    			
			    			boolean regConStatus = false;
			    			boolean regStatus = false;
			    			boolean priceStatus = false;
			    			AlipayUtils.MobilePriceStatus priceSts = null;
			    			final String xml = "http://dev.mapvendor.example/unlock/outdoor/android/1/price.xml";
			    			// Up to three tries, 100 ms apart. Any parsed answer ends the loop,
			    			// but only an answer whose status is true is kept as priceSts.
			    			for(int i=0; i<3; i++) {
			    				String price = NetworkManager.getHttp(xml);
			    				AlipayUtils.MobilePriceStatus obj = AlipayUtils.getPrice(price);
			    				if(obj != null) {
			    					priceStatus = true;
			    					if(obj.status) {
			    						priceSts = obj;
			    					}
			    					break;
			    				}
			    				try {
			    					Thread.sleep(100);
			    				} catch (InterruptedException e) {
			    					e.printStackTrace();
			    				}
			    			}
			    			
			    			// With no local map version, the version from the price answer is used
			    			// for the registration query. With neither, the query is skipped and
			    			// only the failure message is posted.
			    			String mapVersion = initialMapVersion;
			    			if(!TextUtils.isEmpty(mapVersion) || priceSts != null) {
			    				if(TextUtils.isEmpty(mapVersion)) {
			    					mapVersion = priceSts.mapver;
			    				}
			    				
			    				// Registration uses the same retry scheme. A registered device
			    				// saves its code and copies resources, which ends with
			    				// MSG_FILE_RES, and the thread returns at once.
			    				for(int i=0; i<3; i++) {
					    			String value = NetworkManager.queryMobileReg(deviceId, mapVersion);
					    			AlipayUtils.MobileRegStatus obj = AlipayUtils.isRegStatus(value);
					    			if(obj != null) {
					    				regConStatus = true;
					    				if(obj.status) {
					    					saveActivationCode(obj.code);
					    					copyResFile();
					    					return;
					    				}
					    				break;
					    			}
					    			try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
				    			}
			    				
			    				// If no registration answer could be parsed in three tries, the
			    				// activation-code button is revealed.
			    				if(!regConStatus) {
			    					mHandler.sendEmptyMessage(MSG_SHOW_CODE);
			    				}
			    				
			    				// Nothing in this thread sets regStatus to true, so reaching here
			    				// means not registered, and a valid price then fills the price
			    				// views.
			    				if(!regStatus && priceSts != null && priceSts.status) {
			    					Message msg = mHandler.obtainMessage();
			    					msg.obj = priceSts;
			    					msg.what = MSG_QUERY_PRICE;
			    					mHandler.sendMessage(msg);
			    				}
			    				
			    				// Failure is shown if either query got no parsed answer. Example:
			    				// price parsed but registration unparsed three times posts
			    				// MSG_SHOW_CODE, MSG_QUERY_PRICE and MSG_QUERY_FAILED in that
			    				// order, then MSG_ENABLE_VIEW, so the failure text replaces the
			    				// price prompt.
			    				if(!regStatus && (!regConStatus || !priceStatus)) {
			    					mHandler.sendEmptyMessage(MSG_QUERY_FAILED); // 查询网络失败
			    				}
			    				
			    				mHandler.sendEmptyMessage(MSG_ENABLE_VIEW);
			    				
			    			} else {
			    				mHandler.sendEmptyMessage(MSG_QUERY_FAILED); // 查询网络失败
			    			}
						}
			    	}).start();
				} else if(!TextUtils.isEmpty(code) && TextUtils.isEmpty(mapVersion)) {
					mHandler.sendEmptyMessage(MSG_FILE_RES);
				} else {
					((TextView) findViewById(R.id.tvPromptMsg)).setText(R.string.friendlytip_no_activate_or_net);
					// Offline without a valid code: the prompt, the pay button and the code-entry
					// button are shown.
					findViewById(R.id.tvPromptMsg).setVisibility(View.VISIBLE);
					findViewById(R.id.btnActivation).setVisibility(View.VISIBLE);
					mHandler.sendEmptyMessage(MSG_SHOW_CODE);
				}
			} else {
				// If ActivCode.txt is missing, it is rewritten from preferences so both stores
				// hold the same code.
				if(!TextUtils.isEmpty(code) && !new File(name).isFile()) {
					TeltelioTools.writeToFile(name, code);
				}
				// 能到这一步说明已经注册并且有正确的sw.ver文件(正常情况下应该有授权文件)
				TextView tvPromptMsg = (TextView) findViewById(R.id.tvPromptMsg);
				tvPromptMsg.setText(R.string.friendlytip_check_map);
				
				// copyResFile ends by posting MSG_FILE_RES, which goes on to startMainActivity.
				copyResFile();
			}
		}
	}
	
	/**
	 * Interrupts both worker threads, unregisters both receivers and stops the download. The
	 * fields are then set to null, so a repeated pass skips each step.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		closeProgress();
		
		if(mNetThread != null) {
			mNetThread.interrupt();
		}
		if(mCopyThread != null) {
			mCopyThread.interrupt();
		}
		if(mTaskReceiver != null) {
			unregisterReceiver(mTaskReceiver);
		}
		if(mProgressReceiver != null) {
			unregisterReceiver(mProgressReceiver);
		}
		if(mApkFile != null) {
			mApkFile.siteStop();
		}
		
		mNetThread 			= null;
		mCopyThread			= null;
		mTaskReceiver		= null;
		mProgressReceiver 	= null;
		mApkFile			= null;
	}

	/**
	 * Code entry and map download leave this screen through finish. The pay button passes true so
	 * Payer checks registration again before paying. Exit ends the process outright.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btnActivateCode:
				Intent intent = new Intent(this, ActivationActivity.class);
				startActivity(intent);
				finish();
			break;
			case R.id.btnActivation:
				Payer(true);
			break;
			case R.id.btnDownMapProv:
				intent = new Intent(this, SettingDataMapActivity.class);
				startActivity(intent);
				finish();
			break;
			case R.id.btnExit:
				System.exit(0);
			break;
		}
	}
	
	/**
	 * Back opens the exit confirmation instead of closing the activity.
	 */
	@Override
	public void onBackPressed() {
		showDialog(DLG_CONFIRM_EXIT);
	}
	
	/**
	 * The platform creates each dialog once per id and then reuses it, so values computed here,
	 * such as the trial message, reflect the time of first display.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DLG_INPUT_SDPATH:
				LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				final View inputPathView = factory.inflate(R.layout.dlg_input_sdpath, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.sdcard_path))
				.setView(inputPathView)
				.setPositiveButton(R.string.go_ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText etName = (EditText) ((Dialog)dialog).findViewById(R.id.etName);
						String sdPath = etName.getEditableText().toString();
						// The path is normalised to a leading slash and no trailing slash, so
						// "sdcard/" becomes "/sdcard". An existing directory is saved and the
						// process exits so the path applies on the next start. Empty input does
						// nothing.
						if (!TextUtils.isEmpty(sdPath)) {
							if (!sdPath.startsWith("/")) {
								sdPath = "/".concat(sdPath);
							}
							
							if(sdPath.endsWith("/")) { // 去尾巴上的"/"
								sdPath = sdPath.substring(0, sdPath.length()-1);
							}
							File file = new File(sdPath);
							if(file != null && file.isDirectory()) {		
								TeltelioConfig.getInstance().setCustomSdPath(sdPath);
								System.exit(0);
							}else{
								Toast.makeText(FriendlyTipActivity.this, getString(R.string.sdcard_path_input_error),Toast.LENGTH_SHORT).show();
							}
								
						}
					}
				})
				.setNegativeButton(R.string.go_cancel, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
				break;
			case DLG_TRIAL_SOFT:
				// The trial ends one calendar month after the free-time start, keeping day, hour
				// and minute, and December rolls into January of the next year. Example: a start
				// of 10 March 09:00 ends on 10 April 09:00.
				Date freeTime = new Date(TeltelioConfig.getInstance().getFreeTime());
				Date currTime = new Date(System.currentTimeMillis());
				Date lastTime = null;
				if(freeTime.getMonth() == 11) {
					lastTime = new Date(freeTime.getYear()+1, 0, freeTime.getDate(), freeTime.getHours(), freeTime.getMinutes());
				} else {
					lastTime = new Date(freeTime.getYear(), freeTime.getMonth()+1, freeTime.getDate(), freeTime.getHours(), freeTime.getMinutes());
				}
				// Remaining whole hours, truncated. Example: 50 hours left shows 2 days; 20 hours
				// gives 0 days and the last-day text; 0 or fewer shows the trial-ended text.
				mTrialDay = (lastTime.getTime() - currTime.getTime()) / (1000 * 3600);
				String format = getString(R.string.friendlytip_trial_format);
				String message = String.format(format, mTrialDay / 24);
				if(mTrialDay <= 0) {
					message = getString(R.string.friendlytip_trial_end);
				} else if(mTrialDay / 24 == 0) {
					message = getString(R.string.friendlytip_trial_last);
				}
				
				// While trial time remains, the positive button continues to startMainActivity.
				// After the trial ends, it reveals and enables the pay button instead.
				int buttonTextRes = (mTrialDay > 0) ? R.string.friendlytip_trial : R.string.activation_pay;
				dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.app_name))
				.setMessage(message)
				.setPositiveButton(buttonTextRes, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						if(mTrialDay > 0) {
							startMainActivity();
						} else {
							findViewById(R.id.btnActivation).setEnabled(true);
							findViewById(R.id.btnActivation).setVisibility(View.VISIBLE);
						}
					}
				})
				.setNegativeButton(R.string.alipay_cancel, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						findViewById(R.id.btnActivation).setEnabled(true);
						findViewById(R.id.btnActivation).setVisibility(View.VISIBLE);
					}
				})
				.create();
				break;
			case DLG_CONFIRM_EXIT:
				dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.exit))
				.setMessage(getString(R.string.confirm_exit_system))
				.setPositiveButton(R.string.go_yes, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
						System.exit(0);
					}
				})
				.setNegativeButton(R.string.go_no, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
				break;
			case DLG_UPDATE_SOFT:
				dialog = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.map_update_soft_msg))
				.setPositiveButton(R.string.go_ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						mpDialog = new ProgressDialog (FriendlyTipActivity.this);
						mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mpDialog.setTitle(getString(R.string.map_update_soft_title));
						mpDialog.setMessage(getString(R.string.map_update_soft_message));
						mpDialog.setMax(100);
						mpDialog.setProgress(100);
						mpDialog.setIndeterminate(false);
						mpDialog.setCancelable(true);
						mpDialog.show();
						
						// This name must match the one the progress receiver checks and the file
						// startApkFile deletes.
						startApkFile("TelteLioOutdoor.apk");
					}
				})
				.setNegativeButton(R.string.go_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						FriendlyTipActivity.this.finish();
					}
				})
				.create();
				break;
			case DLG_DATA_NO_MATCH_NATION:
				dialog = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.friendlytip_old_nation_map))
				.setPositiveButton(R.string.go_ok, new DialogInterface.OnClickListener(){
					// Deletes PATH_GOU/map on a worker thread. The root call of delNationMap then
					// resets the sd path setting, posts MSG_QUERY_PAY_STATUS and cancels this
					// spinner.
					public void onClick(DialogInterface dialog, int whichButton) {
						mpDialog = new ProgressDialog (FriendlyTipActivity.this);
						mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mpDialog.setMessage(getString(R.string.map_delete_nation_msg));
						mpDialog.setIndeterminate(false);
						mpDialog.setCancelable(false);
						mpDialog.show();
						
						new Thread(new Runnable() {
							@Override
							public void run() {
								delNationMap(true, TeltelioConfig.PATH_GOU + "/map");
							}
						}).start();
					}
				})
				.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						FriendlyTipActivity.this.finish();
					}
				})
				.create();
				break;
		}

		return dialog;
	}
    
	/**
	 * Cancel listener that forwards a dialog cancel to the given activity as a back key press,
	 * passing no key event object.
	 */
	public static class AlixOnCancelListener implements DialogInterface.OnCancelListener {
		Activity mcontext;

		public AlixOnCancelListener(Activity context){
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}

	}
	
	/**
	 * Resumes payment when the payment client package is installed, but only after Payer has set
	 * bPayApp. Installs of other packages are ignored.
	 */
	private BroadcastReceiver mTaskReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Uri data = intent.getData();
			String pkgName = data.getSchemeSpecificPart();
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				if (bPayApp && !TextUtils.isEmpty(pkgName) && pkgName.equals("com.alipay.android.app")) {
					Payer(true);
				}
			}
		}
	};

	/**
	 * Handles broadcasts from the update download. Only entries without an index (default -1)
	 * named TelteLioOutdoor.apk are used: status 2 moves the bar, and status 1 closes it and opens
	 * the installer.
	 */
	public BroadcastReceiver mProgressReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.teltelio.android.map.down.service.action".equals(action) || 
					"com.teltelio.android.map.zip.service.action".equals(action)) {
				int index 		= intent.getIntExtra("index", -1);
				int status 		= intent.getIntExtra("status", 0);
				// The extra keys must match the sender's spelling exactly, including "proresss".
				long progress 	= intent.getLongExtra("proresss", -1);
				long fileSize 	= intent.getLongExtra("filelength", -1);
				if(index < 0) {
					String name = intent.getStringExtra("name");
					if("TelteLioOutdoor.apk".equals(name)) {
						if(status == 2) { // 下载中
							// Percentage from bytes, computed in long before the cast. Example: 3
							// MB of 12 MB gives 25.
							mpDialog.setProgress((int)(100 * progress / fileSize));
						} else if(status == 1) { // 下载完成
							if(mpDialog != null) {
								mpDialog.cancel();
								mpDialog = null;
							}
							
							Intent viewIntent = new Intent(Intent.ACTION_VIEW);  
	                        String filePath = TeltelioConfig.PATH_GOU + File.separator + name;
	                        // The downloaded package is offered for install only when its
	                        // signatures equal this app's; otherwise the file is deleted and
	                        // nothing opens.
	                        if(!hasOwnSignature(filePath)) {
	                        	new File(filePath).delete();
	                        	return;
	                        }
	                        viewIntent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
	                        context.startActivity(viewIntent);
						}
					}
				}
			}
		}
	};
	
	/**
	 * Compares the archive's signature array with the installed app's, element by element in
	 * order. An unreadable archive, an archive without signatures, or a failed lookup of this
	 * package all count as no match.
	 */
	private boolean hasOwnSignature(String filePath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
			if(archive == null || archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return own.signatures != null && Arrays.equals(archive.signatures, own.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * True when the current date is before the same day-of-month in the month after the free-time
	 * start: any day of the start month, or an earlier day of the next month, including December
	 * to January. Example: a start of 15 January gives true on 14 February and false on 15
	 * February. Hours are not compared.
	 */
	private boolean isTrialSoft() {
		Date freeTime = new Date(TeltelioConfig.getInstance().getFreeTime());
		Date currTime = new Date(System.currentTimeMillis());
		if((freeTime.getYear() == currTime.getYear() && freeTime.getMonth() == currTime.getMonth())  || 
           (freeTime.getYear() == currTime.getYear() && (freeTime.getMonth()+1) == currTime.getMonth() && freeTime.getDate() > currTime.getDate()) ||
           (freeTime.getYear()+1 == currTime.getYear() && freeTime.getMonth() == 11 && currTime.getMonth() == 0 && freeTime.getDate() > currTime.getDate())) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Final gate before the map screen. It repeats the code check and, on a match, compares the
	 * installed software and map versions with the downloaded sw.ver. A code mismatch goes to
	 * queryPrice instead.
	 */
	private void startMainActivity() {
		String name = TeltelioConfig.PATH_GOU + "/ActivCode.txt";
		String code = TeltelioConfig.getInstance().getCode();
		if(TextUtils.isEmpty(code)) {
			code = TeltelioTools.readFromFile(name);
		}
		
		// Server versions from the sw.ver fetched in onCreate's thread. They are used only when a
		// local map version exists.
		HttpUtility.Version mNewVer = HttpUtility.readVerFile(TeltelioConfig.PATH_GOU + File.separator + "sw.ver");
		
		String mapVersion = null;
		if(TeltelioConfig.getInstance().isNationMap()) {
			mapVersion = TeltelioTools.GetMapVersion();
		} else{
			String baseVer = TeltelioConfig.PATH_GOU + "/basemap" + File.separator + "sw.ver";
			File baseVerF = new File(baseVer);
			if(baseVerF.isFile()) {
				mapVersion = HttpUtility.readMapVerFile(baseVer, 3);
			} else {
				mapVersion = HttpUtility.readMapVerFile(TeltelioConfig.PATH_GOU + File.separator + "sw.ver", 3);
			}
		}
		String expectedCode = TeltelioTools.H87Djf3h8rW2JXM0(mapVersion);
		
		// Nulls become empty strings, so equals below never receives null.
		if(TextUtils.isEmpty(code)) {
			code = "";
		}
		if(TextUtils.isEmpty(expectedCode)) {
			expectedCode = "";
		}
		
			if(code.equals(expectedCode)) {
				
				// 依次检查软件版本和地图数据版本
				if (!TextUtils.isEmpty(mapVersion)) {
					float softVer = HttpUtility.getSoftVersion(getApplicationContext());
					// The loop runs at most once, because every path inside returns or breaks; it
					// serves as a block that can be left early.
					for (;;) {
						try {
							// Only the first two dotted fields form the compared map version, so
							// "2.3.17" becomes 2.3. Fewer than two fields, or a value that is not
							// a number, skips the checks and opens the map directly.
							String[] mapArr = mapVersion.split("\\.");
							if(mapArr == null || mapArr.length < 2) {
								break;
							}
							String mapBuf = mapArr[0] + "." + mapArr[1];
							float mapVer = Float.valueOf(mapBuf);
							// A software update takes priority. Otherwise an older map shows the
							// mismatch prompt, and then either asks before deleting the nation map
							// or deletes mismatched province maps at once.
							if (softVer < mNewVer.mSoftVersion) {
								showDialog(DLG_UPDATE_SOFT);
							} else if (mapVer < mNewVer.mMapVersion) {
								mHandler.sendEmptyMessage(MSG_DATA_NO_MATCH);

								if (TeltelioConfig.getInstance().isNationMap()) {
									showDialog(DLG_DATA_NO_MATCH_NATION);
								} else {
									mpDialog = new ProgressDialog (FriendlyTipActivity.this);
									mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									mpDialog.setMessage(getString(R.string.map_delete_prov_msg));
									mpDialog.setIndeterminate(false);
									mpDialog.setCancelable(false);
									mpDialog.show();

									new Thread(new Runnable() {
										@Override
										public void run() {
											delNoMatchProv();
										}
									}).start();
								}
							} else {
								Intent intent = new Intent(this, TeltelioMap.class);
								startActivity(intent);
								finish();
							}

							return;
						} catch (NumberFormatException e) {
							e.printStackTrace();
							break;
						}
					}
				}

				Intent intent = new Intent(this, TeltelioMap.class);
				startActivity(intent);
				finish();
			} else {
				queryPrice();
			}
	}
	
	/**
	 * Checks run in order: price known, network available, price above zero, payment client
	 * present. With bReQueryPay true, the server is asked first whether the device is already
	 * registered; reQueryPayStatus then posts MSG_TO_PAY, which calls back with false to pay. If
	 * detectMobile_sp returns false, this method does nothing more, and bPayApp lets the install
	 * receiver call Payer again.
	 */
	private void Payer(boolean bReQueryPay) {
		if(mPriceStatus == null) {
			if(TeltelioTools.hasNetwork(this)) {
				// queryPayStatus posts the price before MSG_TO_PAY, so the handler sets
				// mPriceStatus before Payer(false) runs.
				queryPayStatus();
			} else {
				Toast.makeText(this, getString(R.string.friendlytip_price_failed), Toast.LENGTH_SHORT).show();
			}
			
		} else if(!TeltelioTools.hasNetwork(this)) {
			Toast.makeText(this, getString(R.string.call_network_invalid), Toast.LENGTH_SHORT).show();
		} else if(mPriceStatus.price <= 0) {
			Toast.makeText(this, getString(R.string.friendlytip_network_unstable), Toast.LENGTH_SHORT).show();
		} else {
			bPayApp = true;
			MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
			boolean isMobile_spExist = mspHelper.detectMobile_sp();
			if(isMobile_spExist) {
				if(bReQueryPay && TeltelioTools.hasNetwork(this)) {
					reQueryPayStatus();
					
				} else {
					// The button stays disabled during payment. Each failure path below enables it
					// again, and the RQF_PAY case does so when the result arrives.
					findViewById(R.id.btnActivation).setEnabled(false);
					try {
						// 选取合适的支付发布方式即可
						MobileSecurePayer msp = new MobileSecurePayer();
						String orderInfo = MobileSecurePayer.getOrderInfo(this, getString(R.string.app_name),
								getString(R.string.teltelio_product), String.valueOf(mPriceStatus.price),
								"http://notify.payhost.example/index.jsp");
						if(TextUtils.isEmpty(orderInfo)) {
							Toast.makeText(this, R.string.friendlytip_no_deivceid, Toast.LENGTH_SHORT).show();
							findViewById(R.id.btnActivation).setEnabled(true);
							return;
						}
						
						String signType = MobileSecurePayer.getSignType();
						String strsign = MobileSecurePayer.sign(signType, orderInfo);
						// The signature is URL-encoded before it is quoted into the order string.
						strsign = URLEncoder.encode(strsign);
						
						// 完整的符合支付宝参数规范的订单信息
						String info = orderInfo + "&sign=" + "\"" + strsign + "\"" + "&" + MobileSecurePayer.getSignType();
						
						// pay returns immediately, and the outcome arrives later as an RQF_PAY
						// message on mHandler. The busy indicator appears only if the call was
						// accepted.
						boolean bRet = msp.pay(info, mHandler, RQF_PAY, this);
						if (bRet) {
							closeProgress();
							mPayProgress = AlipayUtils.showProgress(this, null, getString(R.string.alipay_paying), false, true);
						}
					} catch (Exception e) {
						Toast.makeText(this, R.string.alipay_remote_call_failed, Toast.LENGTH_SHORT).show();
						findViewById(R.id.btnActivation).setEnabled(true);
					}
				}
			}
		}
	}
	
	/**
	 * Dismisses the pay indicator if it is shown. An exception from dismiss is swallowed, and the
	 * field then stays set.
	 */
	void closeProgress() {
		try {
			if (mPayProgress != null) {
				mPayProgress.dismiss();
				mPayProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
/**
 * Background check used when no price is known: registration first, then the price only if still
 * unknown. A missing device id or map version posts MSG_FILE_RES instead. A registered device
 * saves its code and copies resources; an unregistered device with a parsed answer gets
 * MSG_TO_PAY, posted after any price message.
 */
private void queryPayStatus() {
	((TextView) findViewById(R.id.tvPromptMsg)).setText(R.string.friendlytip_verification);
	mNetThread = new Thread(new Runnable() {
		@Override
		public void run() {
				String mapVersion = null;
				if (TeltelioConfig.getInstance().isNationMap()) {
					mapVersion = TeltelioTools.GetMapVersion();
				} else {
					String baseVer = TeltelioConfig.PATH_GOU + "/basemap" + File.separator + "sw.ver";
					File baseVerF = new File(baseVer);
					if (baseVerF.isFile()) {
						mapVersion = HttpUtility.readMapVerFile(baseVer, 3);
					} else {
						mapVersion = HttpUtility.readMapVerFile(TeltelioConfig.PATH_GOU + File.separator + "sw.ver", 3);
					}
				}
				
				if(TextUtils.isEmpty(mDeviceId) || TextUtils.isEmpty(mapVersion)) {
					mHandler.sendEmptyMessage(MSG_FILE_RES);
					mHandler.sendEmptyMessage(MSG_HIDE_DIALOG);
					return;
				}
				
				boolean regConStatus = false;
    			boolean regStatus = false;
				for(int i=0; i<3; i++) {
	    			String value = NetworkManager.queryMobileReg(mDeviceId, mapVersion);
	    			AlipayUtils.MobileRegStatus obj = AlipayUtils.isRegStatus(value);
	    			if(obj != null) {
	    				regConStatus = true;
	    				if(obj.status) {
	    					saveActivationCode(obj.code);
	    					copyResFile();
	    					mHandler.sendEmptyMessage(MSG_HIDE_DIALOG);
	    					return;
	    				}
	    				break;
	    			}
	    			
	    			try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    			}
				
				// regStatus is never set true in this thread, so this test depends only on
				// mPriceStatus, which the handler writes.
				if(!regStatus && mPriceStatus == null) {
					final String xml = "http://dev.mapvendor.example/unlock/outdoor/android/1/price.xml";
    				
					for(int i=0; i<3; i++) {
						String price = NetworkManager.getHttp(xml);
	    				AlipayUtils.MobilePriceStatus obj = AlipayUtils.getPrice(price);
	    				if(obj != null) {
	    					if(obj.status) {
	    						Message msg = mHandler.obtainMessage();
		    					msg.obj = obj;
		    					msg.what = MSG_QUERY_PRICE;
		    					mHandler.sendMessage(msg);
	    					}
	    					break;
	    				}
	    				
	    				try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	    			}
				}
				
				if(regConStatus && !regStatus) {
					mHandler.sendMessage(mHandler.obtainMessage(MSG_TO_PAY));
				}
			}
		});
		mNetThread.start();
	}
	
	/**
	 * Same registration check as queryPayStatus, but it uses the map version from the price answer
	 * and shows the busy indicator. Payer calls it only after finding mPriceStatus non-null. A
	 * registered result ends at MSG_FILE_RES through copyResFile; an unregistered one posts
	 * MSG_TO_PAY.
	 */
	private void reQueryPayStatus() {
		closeProgress();
		mPayProgress = AlipayUtils.showProgress(this, null, getString(R.string.friendlytip_verification), false, true);
		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(TextUtils.isEmpty(mDeviceId) || TextUtils.isEmpty(mPriceStatus.mapver)) {
					mHandler.sendEmptyMessage(MSG_FILE_RES);
					mHandler.sendEmptyMessage(MSG_HIDE_DIALOG);
					return;
				}
				
				boolean regConStatus = false;
    			boolean regStatus = false;
				for(int i=0; i<3; i++) {
	    			String value = NetworkManager.queryMobileReg(mDeviceId, mPriceStatus.mapver);
	    			AlipayUtils.MobileRegStatus obj = AlipayUtils.isRegStatus(value);
	    			if(obj != null) {
	    				regConStatus = true;
	    				if(obj.status) {
	    					regStatus = true;
	    					saveActivationCode(obj.code);
	    					copyResFile();
	    					mHandler.sendEmptyMessage(MSG_HIDE_DIALOG);
	    				}
	    				break;
	    			}
	    			
	    			try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    			}
				
				if(regConStatus && !regStatus) {
					mHandler.sendMessage(mHandler.obtainMessage(MSG_TO_PAY));
				}
			}
		});
		mThread.start();
	}
	
	/**
	 * Fetches the price up to three times, 100 ms apart. A valid price posts MSG_QUERY_PRICE; no
	 * parsed answer, or an answer with status false, posts MSG_QUERY_FAILED.
	 */
	private void queryPrice() {
		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean priceStatus = false;
    			AlipayUtils.MobilePriceStatus priceSts = null;
    			final String xml = "http://dev.mapvendor.example/unlock/outdoor/android/1/price.xml";
    			for(int i=0; i<3; i++) {
    				String price = NetworkManager.getHttp(xml);
    				AlipayUtils.MobilePriceStatus obj = AlipayUtils.getPrice(price);
    				if(obj != null) {
    					priceStatus = true;
    					if(obj.status) {
    						priceSts = obj;
    					}
    					break;
    				}
    				try {
    					Thread.sleep(100);
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
    			}
    			
    			if(priceStatus && priceSts != null) {
    				Message msg = mHandler.obtainMessage();
					msg.obj = priceSts;
					msg.what = MSG_QUERY_PRICE;
					mHandler.sendMessage(msg);
    			} else {
    				mHandler.sendEmptyMessage(MSG_QUERY_FAILED); // 查询网络失败
    			}
			}
	    });
		mThread.start();
	}
	
	/**
	 * Runs on the thread that created the activity, so worker threads send every view change
	 * through it. Any exception thrown inside a case is caught and dropped.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try{
			switch (msg.what) {
				case MSG_FILE_RES: {
					// Removes queued duplicates, because copyResFile, delNoMatchProv and the query
					// threads can each post this message.
					mHandler.removeMessages(MSG_FILE_RES);
					TextView tvPromptMsg = (TextView) findViewById(R.id.tvPromptMsg);
					tvPromptMsg.setText(R.string.friendlytip_check_info);
					
					// Without mounted storage, only a message is shown and the flow stops here.
					String sdState = Environment.getExternalStorageState();
			       	 if(!sdState.equals(Environment.MEDIA_MOUNTED)) {
			 			tvPromptMsg.setText(R.string.teltelio_no_sdcard);	
			 			closeProgress();
			 		 }else{
					/* 检查离线地图文件 */
						boolean bMapFile = TeltelioFile.isNationMap();
						if(!bMapFile) {
							bMapFile = TeltelioFile.isProvMap(getApplicationContext());
							if(bMapFile) {
									TeltelioConfig.getInstance().setNationMap(false);
							}	
						} else {
							TeltelioConfig.getInstance().setNationMap(true);
						}
					
					/* 检查gou目录下的res0资源文件和skins资源文件 */
						boolean bResFile = TeltelioFile.isResFile(getApplicationContext());
						// Total size of the storage at PATH_SDCARD in GiB; for example, 4194304
						// blocks of 512 bytes is 2 GiB. Under 3 GiB with neither a map nor
						// resources found, the path input dialog opens.
						StatFs statFs = new StatFs(TeltelioConfig.PATH_SDCARD);
						long blockSize = statFs.getBlockSize();
						long totalBlocks = statFs.getBlockCount();
						if((double)totalBlocks*(double)blockSize/(1024*1024*1024) < 3 && (!bMapFile && !bResFile)) {
							tvPromptMsg.setText(getString(R.string.no_found_sdcard_path));
							showDialog(DLG_INPUT_SDPATH);
						} else {
							// A missing map shows a download link and the map download button.
							// Missing resources show only the exit button. When both are present,
							// the flow continues to startMainActivity.
							if(!bMapFile) {
								tvPromptMsg.setText(Html.fromHtml(getString(R.string.friendlytip_no_found_map_left) +
										"<a href=\"" + getString(R.string.teltelio_navi_web_down) + "\">" + getString(R.string.teltelio_navi_web_down) + "</a>" +
										getString(R.string.friendlytip_no_found_map_right)));
								tvPromptMsg.setMovementMethod(LinkMovementMethod.getInstance());
								findViewById(R.id.btnDownMapProv).setVisibility(View.VISIBLE);
								findViewById(R.id.btnActivation).setVisibility(View.GONE);
								findViewById(R.id.btnActivateCode).setVisibility(View.GONE);
								findViewById(R.id.llPrice).setVisibility(View.GONE);
								findViewById(R.id.btnExit).setVisibility(View.VISIBLE);
							} else if(! bResFile) {
								tvPromptMsg.setText(R.string.friendlytip_no_found_res);
								
								findViewById(R.id.btnActivation).setVisibility(View.GONE);
								findViewById(R.id.btnActivateCode).setVisibility(View.GONE);
								findViewById(R.id.llPrice).setVisibility(View.GONE);
								findViewById(R.id.btnExit).setVisibility(View.VISIBLE);
							} else {
								findViewById(R.id.btnExit).setVisibility(View.GONE);
								findViewById(R.id.llPrice).setVisibility(View.VISIBLE);
								startMainActivity();
							}
						}
					}
				}
				break;
				case MSG_SHOW_CODE:
					findViewById(R.id.btnActivateCode).setVisibility(View.VISIBLE);
				break;
				case MSG_MD5_ERROR:
					Toast.makeText(getApplicationContext(), getString(R.string.activation_code_error), Toast.LENGTH_SHORT).show();
				break;
				case MSG_QUERY_FAILED:
					((TextView) findViewById(R.id.tvPromptMsg)).setText(R.string.friendlytip_query_failed);
					Toast.makeText(getApplicationContext(), R.string.friendlytip_query_failed, Toast.LENGTH_SHORT).show();
				break;
				case MSG_QUERY_PRICE: {
					// Stores the price for Payer and shows the price, the notice when it is
					// non-empty, and both activation buttons.
					mPriceStatus = (AlipayUtils.MobilePriceStatus) msg.obj;
					((TextView) findViewById(R.id.tvPromptMsg)).setText(R.string.friendlytip_no_activation);
					
					String price = getString(R.string.friendlytip_price) + mPriceStatus.price;
					findViewById(R.id.llPrice).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.tvPrice)).setText(price);
					findViewById(R.id.tvPrice).setVisibility(View.VISIBLE);
					
					if(!TextUtils.isEmpty(mPriceStatus.notice)) {
						((TextView) findViewById(R.id.tvNotice)).setText(mPriceStatus.notice);
						((TextView) findViewById(R.id.tvNotice)).setVisibility(View.VISIBLE);
					} else {
						((TextView) findViewById(R.id.tvNotice)).setVisibility(View.GONE);
					}
					
					findViewById(R.id.btnActivation).setVisibility(View.VISIBLE);
					findViewById(R.id.btnActivateCode).setVisibility(View.VISIBLE);
					findViewById(R.id.btnDownMapProv).setVisibility(View.GONE);
					findViewById(R.id.btnExit).setVisibility(View.GONE);
				}
				break;
				case MSG_ENABLE_VIEW:
					findViewById(R.id.btnActivation).setEnabled(true);
				break;
				case MSG_TO_PAY:
					// With false, Payer skips the registration re-query and goes straight to the
					// payment call.
					Payer(false);
				break;
				case MSG_HIDE_DIALOG:
					closeProgress();
				break;
				case RQF_PAY: {
					// The pay button is enabled again before any parsing, so it is usable whatever
					// the result.
					String strRet = (String) msg.obj;mHandler.sendEmptyMessage(MSG_ENABLE_VIEW);
                    // 处理交易结果
                    try {
                        // 获取交易状态码，并根据状态码提示用户
                    	JSONObject objContent = AlipayUtils.string2JSON(strRet, ";");
                        // resultStatus may arrive wrapped in braces: {9000} becomes 9000. A value
                        // that cannot be parsed leaves PAY_SYS_ABNORMAL.
                        String resultStatus = objContent.getString("resultStatus");
                        if(TextUtils.isEmpty(resultStatus)) {
                        	resultStatus = "";
                        } else {
                        	resultStatus = resultStatus.replace("{", "");
                        	resultStatus = resultStatus.replace("}", "");
                        }
                        
                        int nResultStatus = PAY_SYS_ABNORMAL;
                        try {
                        	nResultStatus = Integer.valueOf(resultStatus);
                        } catch (NumberFormatException e) {
                        }
                        
                        // Takes the text between "success=" and "&sign_type" inside result and
                        // strips the quotes. For example, success="true"&sign_type yields true.
                        String result = objContent.getString("result");
                        String memo = "success=";
                        int nSign = result.indexOf(memo);
                        nSign += memo.length();
                        
                        String signType = "&sign_type";
                        int nSignEnd = result.indexOf(signType);
                        
                        result = result.substring(nSign, nSignEnd);
                        if(TextUtils.isEmpty(result)) {
                        	result = "";
                        } else {
                        	result = result.replace("\"", "");
                        }
                        
                        // The memo is the text between "memo=" and ";result=" in the whole result
                        // string.
                        memo = "memo=";
                        nSign = strRet.indexOf(memo);
                        nSign += memo.length();
                        
                        signType = ";result=";
                        nSignEnd = strRet.indexOf(signType);
                        memo = strRet.substring(nSign, nSignEnd);

                        ResultChecker resultChecker = new ResultChecker(strRet);
                        // A return of 1 is treated as a failed signature. Registration needs a
                        // return of 2 together with status 9000 and result "true".
                        int retVal = resultChecker.checkSign();
                        // 验证签名失败
                        if (retVal == 1) {
                        	closeProgress();
                            AlipayUtils.showDialog(FriendlyTipActivity.this, getString(R.string.app_name), getString(R.string.alipay_check_sign_failed));
                        } else {
                        	if(nResultStatus == PAY_SUCCESS && result.equals("true") && retVal == 2) {
                        		// After payment, the code is computed locally from the priced map
                        		// version and saved, then reported to the server up to three
                        		// times, 200 ms apart. A failed report only shows a toast;
                        		// resources are copied either way.
                        		new Thread(new Runnable() {
                                	@Override
    								public void run() {
            							// Tells the server which kind of id is sent: ESN for the
            							// device id, android_id for the fallback.
            							String type = "ESN";
            							String deviceId = TeltelioTools.getDeviceId(FriendlyTipActivity.this.getApplicationContext());
            							if(TextUtils.isEmpty(deviceId)) {
            								type = "android_id";
            								deviceId = TeltelioTools.getAndroidId(FriendlyTipActivity.this.getApplicationContext());
            							}
            							// The same derivation as the check in onCreate and
            							// startMainActivity, so the saved code passes those checks
            							// when the local map version equals mapver.
            							String code = TeltelioTools.H87Djf3h8rW2JXM0(mPriceStatus.mapver);
            							String name = TeltelioConfig.PATH_GOU + "/ActivCode.txt";
    									File file = new File(name);
    		    						if(file.isFile()) {
    		    							file.delete();
    		    						}
    									saveActivationCode(code);
    									
            							boolean bInsert = false;
            							for(int i=0; i<3; i++) {
    										String value = NetworkManager.insertMobileReg(deviceId, mPriceStatus.mapver, "android", type, code, String.valueOf(mPriceStatus.price));
    										if(value != null) {
    											AlipayUtils.MobileRegStatus obj = AlipayUtils.isRegStatus(value);
    											if(obj.status) {
    												bInsert = true;
    												break;
    											}
    										}
    										
        									try {
												Thread.sleep(200);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
        								}
            							
            							if(!bInsert) {
            								mHandler.sendEmptyMessage(MSG_INSERT_MD5_FAIL);
            							}
            							
    									copyResFile();
    									mHandler.sendEmptyMessage(MSG_HIDE_DIALOG);
                        		}
                            }).start();
                        	} else {
                            	closeProgress();
                            	// A memo of at least 3 characters is shown as it is. A shorter or
                            	// empty memo is replaced by a text chosen by status; for example,
                            	// 6001 gives the cancel message.
                            	if(TextUtils.isEmpty(memo) || memo.length() < 3) {
		                            switch(nResultStatus) {
		                            case PAY_DATA_FORMAT_FAIL: memo = getString(R.string.alipay_data_format_failed); break;
		                            case PAY_SYS_ABNORMAL: memo = getString(R.string.alipay_system_abnormal); break;
		                            case PAY_USER_FREEZE: memo = getString(R.string.alipay_user_freeze); break;
		                            case PAY_USER_HAS_UNBOUND: memo = getString(R.string.alipay_user_has_unbound); break;
		                            case PAY_USER_BIND_FAILED: memo = getString(R.string.alipay_user_bind_failed); break;
		                            case PAY_PAY_FAILED: memo = getString(R.string.alipay_pay_failed); break;
		                            case PAY_CANCEL_PAY: memo = getString(R.string.alipay_cancel_pay); break;
		                            default: memo = getString(R.string.alipay_check_param_failed); break;
		                            }
                            	}
                           		AlipayUtils.showDialog(FriendlyTipActivity.this, getString(R.string.app_name), memo);
                        	}
                        }
                    } catch (Exception e) {
                    	// After a parse failure, the memo is extracted again from the raw string.
                    	// If it is shorter than 3 characters, the raw string itself is shown.
                    	closeProgress();
                        e.printStackTrace();
                        String memo = "";
                        if(!TextUtils.isEmpty(strRet)) {
                            memo = "memo=";
                            int nSign = strRet.indexOf(memo);
                            nSign += memo.length();
                            
                            String signType = ";result=";
                            int nSignEnd = strRet.indexOf(signType);
                            memo = strRet.substring(nSign, nSignEnd);
                        }
                        String value = memo;
                        if(TextUtils.isEmpty(memo) || memo.length() < 3) {
                        	value = strRet;
                        }
                        AlipayUtils.showDialog(FriendlyTipActivity.this, getString(R.string.app_name), value);
                    }
				}
				break;
				case MSG_INSERT_MD5_FAIL:
					Toast.makeText(getApplicationContext(), getString(R.string.friendlytip_service_md5_fail), Toast.LENGTH_SHORT).show();
				break;
				case MSG_DATA_NO_MATCH:
					// The nation and province prompts differ only in the text around the download
					// link; both show the map download and exit buttons.
					String mapLeft = null;
					String mapRight = null;
					if(TeltelioConfig.getInstance().isNationMap()) {
						mapLeft = getString(R.string.friendlytip_old_nation_map_left);
						mapRight = getString(R.string.friendlytip_old_nation_map_right);
					} else {
						mapLeft = getString(R.string.friendlytip_old_prov_map_left);
						mapRight = getString(R.string.friendlytip_no_found_map_right);
					}
					
					TextView tvPromptMsg = (TextView) findViewById(R.id.tvPromptMsg);
					tvPromptMsg.setText(Html.fromHtml(mapLeft +
							"<a href=\"" + getString(R.string.teltelio_navi_web_down) + "\">" + getString(R.string.teltelio_navi_web_down) + "</a>" +
							mapRight));
					tvPromptMsg.setMovementMethod(LinkMovementMethod.getInstance());
					findViewById(R.id.btnDownMapProv).setVisibility(View.VISIBLE);
					findViewById(R.id.btnActivation).setVisibility(View.GONE);
					findViewById(R.id.btnActivateCode).setVisibility(View.GONE);
					findViewById(R.id.llPrice).setVisibility(View.GONE);
					findViewById(R.id.btnExit).setVisibility(View.VISIBLE);
				break;
				// Posted after the nation map is deleted: offline goes to the file check, online
				// re-queries registration and price.
				case MSG_QUERY_PAY_STATUS: {
					if(!TeltelioTools.hasNetwork(FriendlyTipActivity.this.getApplicationContext())) {
			    		mHandler.sendEmptyMessage(MSG_FILE_RES);
			    	} else {
			    		queryPayStatus();
			    	}
					}
				break;
		    }
			} catch(Exception e) {}
		}
	};
	
	/**
	 * Writes a non-empty code to both preferences and ActivCode.txt, so either lookup in onCreate
	 * or startMainActivity finds it. A null or empty code returns false and writes nothing.
	 */
	private boolean saveActivationCode(String code) {
		boolean bRet = false;
		if(!TextUtils.isEmpty(code)) {
			String name = TeltelioConfig.PATH_GOU + "/ActivCode.txt";
			TeltelioConfig.getInstance().setCode(code);
			TeltelioTools.writeToFile(name, code);
			bRet = true;
		}
		
		return bRet;
	}
	
	/**
	 * Copies asset resources into PATH_GOU on a worker thread, then posts MSG_FILE_RES. With
	 * storage unmounted, no PATH_GOU directory, or a copy already started, it posts MSG_FILE_RES
	 * at once.
	 */
	private void copyResFile() {
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mHandler.sendEmptyMessage(MSG_FILE_RES);
			return;
		}
		
		File folder = new File(TeltelioConfig.PATH_GOU);
		if(!folder.isDirectory() || mCopyThread != null) {
			mHandler.sendEmptyMessage(MSG_FILE_RES);
			return;
		}
		
		mCopyThread = new Thread(new Runnable() {
			@Override
			public void run() {
				AssetManager assets = FriendlyTipActivity.this.getAssets();
				// Directories are created before files are copied into them, and the map-dependent
				// set follows the general set.
				TeltelioFile.createGouSubDir(getApplicationContext());
				TeltelioFile.copyGouSubFile(getApplicationContext(), assets, true);
				TeltelioFile.createGouSubDirNeedMap(getApplicationContext());
				TeltelioFile.copyGouSubFileNeedMap(getApplicationContext(), assets);
				mHandler.sendEmptyMessage(MSG_FILE_RES);
			}
    	});
		mCopyThread.start();
	}
	
	/**
	 * Deletes files recursively, emptying each child folder before deleting the folder, since a
	 * directory must be empty to delete. Only the top call (bRoot true) resets the sd path
	 * setting, posts MSG_QUERY_PAY_STATUS and cancels the spinner.
	 */
	private void delNationMap(boolean bRoot, String path) {
		File folder = new File(path);
		if(folder.isDirectory()) {
			final File[] fileList = folder.listFiles();
			if(fileList != null) {
				for(File file : fileList) {
					if(file.isFile()) {
						file.delete();
					} else if(file.isDirectory()) {
						delNationMap(false, file.getAbsolutePath());
					}
				}
			}
			
			folder.delete();
		}
		
		if(bRoot) {
			TeltelioConfig.HAS_SDCARD_PATH = false;
			TeltelioTools.saveSdPath(true);
			mHandler.sendEmptyMessage(MSG_QUERY_PAY_STATUS);
			if(mpDialog != null) {
				mpDialog.cancel();
				mpDialog = null;
			}
		}
	}
	
	/**
	 * For each province name in map_eng_name, deletes its zip file. When the province's sw.ver is
	 * missing or its map version differs from the downloaded one, it also deletes the folder's
	 * top-level files. It then tries to delete the folder, which succeeds only when it is empty.
	 * Native refresh start and end calls bracket the deletions. Without a downloaded sw.ver,
	 * nothing is deleted and no message is posted.
	 */
	private void delNoMatchProv() {
		final String[] mEngLists = getResources().getStringArray(R.array.map_eng_name);
		HttpUtility.Version mNewVer = HttpUtility.readVerFile(TeltelioConfig.PATH_GOU + File.separator + "sw.ver");
		if(mNewVer != null) {
			JniMainGroup.MapDataStartRefreshData();
			/* 删除压缩包及与新版本不匹配的省份地图 */
			for(String map : mEngLists) {
				File zipFile = new File(TeltelioConfig.PATH_GOU + File.separator + map + ".zip");
				if(zipFile.isFile()) {
					zipFile.delete();
				}
				
				final File folder = new File(TeltelioConfig.PATH_GOU + File.separator + map);
				if(folder.isDirectory()) {
					HttpUtility.Version mapVer = HttpUtility.readVerFile(TeltelioConfig.PATH_GOU + File.separator + map + File.separator + "sw.ver");
					// Compares the float map versions read from the two sw.ver files exactly.
					if(mapVer == null || mapVer.mMapVersion != mNewVer.mMapVersion) {
						File[] fileList = folder.listFiles();
						if(fileList != null) {
							for(File file : fileList) {
								file.delete();
								try {
									Thread.sleep(20);
								} catch(InterruptedException e) {}
							}
						}
					}
					
					folder.delete();
				}
			}
			JniMainGroup.MapDataEndRefreshData();
			mHandler.sendEmptyMessage(MSG_FILE_RES);
			if(mpDialog != null) {
				mpDialog.cancel();
				mpDialog = null;
			}
		}
	}
	
	/**
	 * Starts a new download only when none is running. Any earlier copy of the package is deleted
	 * first, and the fetcher is given two source addresses for the same file name.
	 */
	private void startApkFile(String name) {
        if(mApkFile == null || mApkFile.isStop()) {
        	mApkFile = null;
        	try {
            	File file = new File(TeltelioConfig.PATH_GOU + File.separator + "TelteLioOutdoor.apk");
            	if(file.isFile()) {
            		file.delete();
            	}
            	
    			final String[] url = new String[] {
    				"http://files.mapvendor.example/files" + File.separator + name,
    				"http://dev.mapvendor.example/dbank/?path=" + File.separator + name};
    			mApkFile = new SiteSingleFileFetch(getApplicationContext(), -1, url, TeltelioConfig.PATH_GOU, name);
    			mApkFile.start();
	        } catch (IOException e) {
				e.printStackTrace();
			}
        }
    }
}
