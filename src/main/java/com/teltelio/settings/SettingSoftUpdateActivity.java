/*
 * Drives the software update screen over a bound AIDL service and two broadcast receivers. A
 * version check either runs at once or waits for the mobile-data warning dialog; the service's
 * "update" broadcast then opens the download dialog. Starting a download begins a once-a-second
 * Handler loop that redraws the progress area from mMapV. mProgressReceiver refreshes mMapV for
 * the APK and ends the loop on completion. The pause, resume and cancel buttons call the service
 * and restart the loop or reset the state.
 */
package com.teltelio.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.httpresume.ISoftUpdateService;
import com.teltelio.android.httpresume.SoftUpdateService;
import com.teltelio.android.map.R;
import com.teltelio.android.provider.MapDBManager;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Shows the current software version, asks SoftUpdateService for updates, and downloads
 * TelteLioOutdoor.apk into PATH_GOU with pause, resume and cancel.
 */
public class SettingSoftUpdateActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Handler message codes. MSG_UPDATE_UI reschedules itself, and MSG_HIDE_PROGRESS hides the
	 * progress area once.
	 */
	private static final int MSG_UPDATE_UI = 0;
	private static final int MSG_HIDE_PROGRESS = 1;

	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DLG_UPDATE_SOFT = 0;
	private static final int DLG_WARN_2G3G = 1;
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. It is null until the binding
	 * completes.
	 */
	private ISoftUpdateService mService = null;
	/**
	 * Latest download state. It is seeded from any partial file in initData and overwritten by
	 * progress broadcasts; updateData draws only this object.
	 */
	private MapValue mMapV = null;
	private String mSoftVer = null;
	private ColorStateList mProgressColors = null;
	
	static {
    	// Loads the three native libraries when the class is first initialized. A missing library
    	// throws UnsatisfiedLinkError.
    	System.loadLibrary("minisun");
		System.loadLibrary("Navi");
        System.loadLibrary("sde");
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DLG_UPDATE_SOFT:
			dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.setting_soft_find_new))
			.setMessage(getString(R.string.setting_soft_update_msg))
			.setPositiveButton(R.string.go_update, new  DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
					// Stops any running transfer before starting the APK download, then shows the
					// progress area and starts the redraw loop right away.
					try {
						mService.stopApkFile();
						mService.startApkFile(TeltelioConfig.PATH_GOU, "TelteLioOutdoor.apk");
						findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.tvProgress)).setText("0.0KB/" + mService.getApkSize());
						// Removing pending redraws first keeps just one polling chain alive.
						mHandler.removeMessages(MSG_UPDATE_UI);
						mHandler.sendEmptyMessage(MSG_UPDATE_UI);
					} catch (RemoteException e) {
					}
				}
			}) 
			.setNegativeButton(R.string.go_no_update, new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface dialog, int which) {
				}
			}) 
			.create();
			break;
		case DLG_WARN_2G3G:
			dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.soft_update))
			.setMessage(getString(R.string.map_download_notify))
			.setPositiveButton(R.string.go_ok, new  DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
					try {
						mService.chkSoftVersion(true);
					} catch (RemoteException e) {
					}
				}
			}) 
			.setNegativeButton(R.string.go_cancel, new DialogInterface.OnClickListener() {
						
				public void onClick(DialogInterface dialog, int which) {
				}
			}) 
			.create();
			break;

		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.setting_soft_update_activity);
        
        TeltelioHwnd.addActivity(this);
        
		initData();
		
		// The receivers are registered before the service starts, so broadcasts the service sends
		// are caught; onDestroy unregisters both.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.teltelio.android.map.down.service.action");
		registerReceiver(mProgressReceiver, filter);
		
		IntentFilter filterSoft = new IntentFilter();
		filterSoft.addAction("com.teltelio.android.soft.update.action");
		registerReceiver(mSoftUptReceiver, filterSoft);
		
		// Started and then bound with flags 0, so the service keeps running after this activity
		// unbinds.
		Intent serviceIntent = new Intent(this, SoftUpdateService.class);
		startService(serviceIntent);
		bindService(serviceIntent, mServiceConnect, 0);
		
		// An empty or null version string shows the go_unknown text.
		String verIdx = SoftUpdateService.getCurrSoftVersion(this);
		if (TextUtils.isEmpty(verIdx)) {
			verIdx = getString(R.string.go_unknown);
		}
		mSoftVer = verIdx;
		
		TextView tvVer = (TextView) findViewById(R.id.tvSettingSoftUpdate);
		tvVer.setText(mSoftVer);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued redraws so the loop cannot touch views after destroy.
		mHandler.removeCallbacksAndMessages(null);
		// Each receiver is nulled after unregistering, which stops a second unregister.
		if (mProgressReceiver != null) {
			unregisterReceiver(mProgressReceiver);
			mProgressReceiver = null;
		}
		if (mSoftUptReceiver != null) {
			unregisterReceiver(mSoftUptReceiver);
			mSoftUptReceiver = null;
		}
		if (mServiceConnect != null) {
			unbindService(mServiceConnect);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.setting_back:
			finish();
			break;

		case R.id.btnCheckVresion:
			// Two checks: TeltelioTools.hasNetwork, then the active NetworkInfo, which must be
			// non-null and available.
			if(!TeltelioTools.hasNetwork(this)){
				Toast.makeText(this, R.string.call_network_invalid, Toast.LENGTH_SHORT).show();
				break;
			}
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			if (networkInfo == null || !networkInfo.isAvailable()) {
				Toast.makeText(this,R.string.call_network_invalid, Toast.LENGTH_SHORT).show();
				break;
			}
			// on a mobile connection, warn the user before checking
			NetworkInfo mobileInfo = connManager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE);
			NetworkInfo.State state = mobileInfo != null ? mobileInfo.getState() : null;
            if (NetworkInfo.State.CONNECTED == state) {
            	showDialog(DLG_WARN_2G3G);
            }  else {
				try {
					mService.chkSoftVersion(true);
				} catch (RemoteException e) {
				}
				
			}
			break;

		case R.id.btnPause:
			try {
				// Toggles the transfer. When the service reports it stopped, the download restarts
				// into the same path and name; otherwise it is paused. In both cases the redraw
				// loop restarts 100 ms later.
				if (mService.isStop()) {
					mService.startApkFile(TeltelioConfig.PATH_GOU, "TelteLioOutdoor.apk");
					findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
				} else {
					mService.stopApkFile();
				}
			} catch (RemoteException e) {
			}
			mHandler.removeMessages(MSG_UPDATE_UI);
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 100);
			break;

		case R.id.btnCancel:
			// Cancel deletes the partial file, stops the service, resets the state to 0 and
			// redraws once, which hides the progress area and zeroes the bar.
			File file = new File(TeltelioConfig.PATH_GOU + File.separator + "TelteLioOutdoor.apk");
			if (file.isFile()) {
				file.delete();
			}
			try {
				mService.stopApkFile();
			} catch (RemoteException e) {
			}
			mMapV.mCurrentPos = 0;
			mMapV.mStatus = 0;
			mHandler.removeMessages(MSG_UPDATE_UI);
			updateData();
			break;
		}
	}
	
	private void initData() {
		((TextView) findViewById(R.id.tvHeaderTitle)).setText(R.string.soft_update);
        findViewById(R.id.setting_set_default).setVisibility(View.GONE);
        findViewById(R.id.setting_up).setVisibility(View.GONE);
        findViewById(R.id.setting_down).setVisibility(View.GONE);
        findViewById(R.id.setting_back).setOnClickListener(this);
        findViewById(R.id.btnCheckVresion).setOnClickListener(this);
        findViewById(R.id.btnPause).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        
        findViewById(R.id.llProgress).setVisibility(View.INVISIBLE);
        mProgressColors = ((TextView) findViewById(R.id.tvProgress)).getTextColors();
        
		// Derives the start state from a partial file and the size recorded in MapDBManager. Empty
		// file and no size: the file is deleted and the state is 0. Length at least a positive
		// size: 1. Length between 0 and size: 3; for example 400 KB of 1000 KB gives 3, or 40%.
		// Otherwise: 0.
		mMapV = new MapValue();
		File file = new File(TeltelioConfig.PATH_GOU + File.separator + "TelteLioOutdoor.apk");
		if (file.isFile()) {
			long size = MapDBManager.querySizeByName(SettingSoftUpdateActivity.this, "TelteLioOutdoor.apk");
			mMapV.mCurrentPos = file.length();
			mMapV.mFileSize = size;
			mMapV.mStatus = 3;
			if (file.length() <= 0 && size <= 0) {
				file.delete();
				mMapV.mStatus = 0;
			} else if (file.length() >= size && size > 0) {
				mMapV.mStatus = 1;
			} else if (file.length() > 0 && file.length() < size) {
				mMapV.mStatus = 3;
			} else {
				mMapV.mStatus = 0;
			}
		}
	}
	
	class MapValue{
        public String mName;
        public int mStatus;
        public long mCurrentPos;
        public long mFileSize;
	}
	
	public BroadcastReceiver mProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sAction = intent.getAction();
			// Acts only on broadcasts whose "name" is the APK, so other downloads on the same
			// action are ignored.
			if ("com.teltelio.android.map.down.service.action".equals(sAction)) {
				intent.getIntExtra("index", -1);
				if (!"TelteLioOutdoor.apk".equals(intent.getStringExtra("name"))) {
					return;
				}
				mMapV.mName = intent.getStringExtra("name");
				mMapV.mCurrentPos = intent.getLongExtra("proresss", -1);
				mMapV.mFileSize = intent.getLongExtra("filelength", -1);
				mMapV.mStatus = intent.getIntExtra("status", 0);
				// Only completion of the APK stops polling. The progress area is hidden 300 ms
				// after the done state is drawn. Other APK broadcasts only update mMapV, and the
				// polling loop draws them.
				if (mMapV.mStatus == 1 && "TelteLioOutdoor.apk".equals(mMapV.mName)) {
					mHandler.removeMessages(MSG_UPDATE_UI);
					mHandler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS, 300);
					updateData();
				}
			}
		}
	};
	
	private BroadcastReceiver mSoftUptReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.teltelio.android.soft.update.action".equals(action)) {
				String command = intent.getStringExtra("command");
				// Only the "update" command opens the download dialog.
				if ("update".equals(command)) {
					showDialog(DLG_UPDATE_SOFT);
				}
			}
		}
	};
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case MSG_UPDATE_UI:
				// Schedules the next tick before redrawing, so the loop runs about every 1000 ms
				// until MSG_UPDATE_UI is removed.
				mHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 1000);
				updateData();
				break;
			
			case MSG_HIDE_PROGRESS:
				findViewById(R.id.llProgress).setVisibility(View.INVISIBLE);
				break;
			}
			
		}
	};
	
	private void updateData() {

		((Button) findViewById(R.id.btnPause)).setEnabled(true);
		((TextView) findViewById(R.id.tvProgress)).setTextColor(mProgressColors);
		long currPos = mMapV.mCurrentPos;
		long fileSize = mMapV.mFileSize;
		String size;
		// Status 0 hides the area and zeroes the bar; 1 disables the button with the map_has_down
		// label; 2 shows the map_pause label; 3 shows the map_resume label; 4, 5 and 6 show an
		// error string in red. The color is reset at the top of each redraw.
		switch (mMapV.mStatus) {
		case 0:
			try {
				size = mService.getApkSize();
				((TextView) findViewById(R.id.tvProgress)).setText("0.0KB/" + size);
			} catch (RemoteException e) {
			}
			((ProgressBar) findViewById(R.id.progressBar)).setProgress(0);
			findViewById(R.id.llProgress).setVisibility(View.INVISIBLE);
			break;

		case 2:
			findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.btnPause)).setText(getString(R.string.map_pause));
			if (currPos != fileSize) {
				((TextView) findViewById(R.id.tvProgress)).setText(
								funcGetFileSize(currPos)+ "/" + funcGetFileSize(fileSize));
			}
			// Percent in long arithmetic, 0 when the size is unknown. For example, 300 of 1200
			// bytes gives 30000 / 1200 = 25.
			long process = fileSize > 0 ? (currPos * 100) / fileSize : 0;
			((ProgressBar) findViewById(R.id.progressBar)).setProgress((int)process);
			break;

		case 3:
			findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.btnPause)).setText(getString(R.string.map_resume));
			// Text and bar change only when the size is known and the download is not at its end.
			if (currPos != fileSize && fileSize > 0) {
				((TextView) findViewById(R.id.tvProgress)).setText(
								funcGetFileSize(currPos)+ "/" + funcGetFileSize(fileSize));
				process = (currPos * 100) / fileSize;
				((ProgressBar) findViewById(R.id.progressBar)).setProgress((int)process);
			}
			break;

		case 1:
			findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.btnPause)).setText(getString(R.string.map_has_down));
			((Button) findViewById(R.id.btnPause)).setEnabled(false);
			break;
			
		case 4:
			findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.btnPause)).setText(getString(R.string.map_resume));
			((TextView) findViewById(R.id.tvProgress)).setText(getString(R.string.map_file_no_success));
			((TextView) findViewById(R.id.tvProgress)).setTextColor(Color.RED);
			break;

		case 5:
			findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.btnPause)).setText(getString(R.string.map_resume));
			((TextView) findViewById(R.id.tvProgress)).setText(getString(R.string.map_unknown_file_length));
			((TextView) findViewById(R.id.tvProgress)).setTextColor(Color.RED);
			break;
			
		case 6:
			findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.btnPause)).setText(getString(R.string.map_resume));
			((TextView) findViewById(R.id.tvProgress)).setText(getString(R.string.map_download_failed));
			((TextView) findViewById(R.id.tvProgress)).setTextColor(Color.RED);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Picks the largest of GB, MB or KB that the value reaches, with exactly one fractional digit
	 * in the default locale's DecimalFormat style. For example, 1572864 gives 1.5MB and 512 gives
	 * 0.5KB.
	 */
	private String funcGetFileSize(double dFileLength) {
		String sFileSize = null;
		DecimalFormat df = new DecimalFormat();
		if (dFileLength >= 1024.0 * 1024 * 1024) {
			df.setMinimumFractionDigits(1);
			df.setMaximumFractionDigits(1);
			sFileSize = df.format( dFileLength / 1024 / 1024 / 1024)+ "GB";
		} else if (dFileLength >= 1024.0 * 1024) {
			df.setMinimumFractionDigits(1);
			df.setMaximumFractionDigits(1);
			sFileSize = df.format(dFileLength / 1024 / 1024)+ "MB";
		} else {
			df.setMinimumFractionDigits(1);
			df.setMaximumFractionDigits(1);
			sFileSize = df.format(dFileLength / 1024) + "KB";
		}
		return sFileSize;
	}
	
	private ServiceConnection mServiceConnect = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the binder as the AIDL interface. Service calls made before this runs find
			// mService null.
			mService = ISoftUpdateService.Stub.asInterface(service);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};
}
