/*
 * Lets the user check for, download, pause, resume and cancel an updated speed-camera data file,
 * with a progress display. A check first fetches an index XML on a background task and parses it
 * into mData. If the index version is newer than the local one, a download dialog appears. The
 * download runs in SiteSingleFileFetch and writes automap.rpi.tmp. Progress broadcasts fill the
 * shared MapValue, and a Handler loop repaints the UI from it once a second. When a broadcast
 * reports completion, the .tmp file replaces automap.rpi and native code reloads it.
 */
package com.teltelio.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.httpresume.AlarmData;
import com.teltelio.android.httpresume.ParseAlarmHandler;
import com.teltelio.android.httpresume.SiteSingleFileFetch;
import com.teltelio.android.map.R;
import com.teltelio.android.provider.MapDBManager;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * 代码类型：
 * 
 * 代码描述：测速摄像数据更新过程界面逻辑。
 */
public class SettingDataAlarmActivity extends Activity implements View.OnClickListener {
	static {
		// Loads native libraries at class-load time, before any instance exists, so the native
		// ReLoadRichPOIFile declared below can be resolved when a download completes.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the matching dialog for each.
	 */
	private static final int DLG_UPDATE_ALARM = 0;  //  测速摄像数据更新对话框
	private static final int DLG_WARN_2G3G = 1;  //  2，3G环境下提示是否继续更新对话框

	/**
	 * Handler message codes: MSG_UPDATE_UI drives the repeating repaint loop, and
	 * MSG_HIDE_PROGRESS hides the progress row once.
	 */
	private static final int MSG_UPDATE_UI = 0;  //  更新UI消息
	private static final int MSG_HIDE_PROGRESS = 1;  //  不显示进度条消息

	/**
	 * Current downloader. Null or stopped means no download is running, which the pause button,
	 * the update dialog and startAlarmData all test before starting a new one.
	 */
	private SiteSingleFileFetch mAuthMap = null;  //  在线下载类
	private MyAsynTask mTask = null;  //  异步处理线程
	/**
	 * Parsed server index, set by MyAsynTask on its worker thread; it supplies the download URLs,
	 * the size text and the version compared in onPostExecute.
	 */
	private AlarmData mData = null;  //  测速数据索引类
	/**
	 * Shared download state, written by initData, the progress receiver and cancel, and read by
	 * updateData.
	 */
	private MapValue mMapV = null;  //  测速数据


	/**
	 * 
	 * @Title: onCreateDialog
	 * @Description: 创建对话框，实现对话框按钮事件响应。
	 * @param id
	 * @return
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity-managed dialogs: this runs once per id and later showDialog calls reuse the
		// built dialog. An unknown id returns null.
		Dialog d = null;
		switch (id) {
		case DLG_UPDATE_ALARM:  //  更新测速摄像数据
			d = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.setting_data_alarm_update))
			.setMessage(getString(R.string.setting_data_alarm_update_msg))
			.setPositiveButton(R.string.go_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Starts only when nothing is running, so pressing OK twice cannot
							// create a second downloader. The UI loop is then restarted at once to
							// show the new download.
							if (mAuthMap == null || mAuthMap.isStop()) {
								mAuthMap = null;
								startAlarmData();
								((TextView)findViewById(R.id.tvProgress)).setText("0.0KB/"+mData.getSize());
								mHandler.removeMessages(MSG_UPDATE_UI);
								mHandler.sendEmptyMessage(MSG_UPDATE_UI);
							}
						}
					}).setNegativeButton(R.string.go_cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									//  	 User clicked Cancel
								}
							}).create();
			break;

		case DLG_WARN_2G3G:  //  2，3G环境下提示是否继续更新
			d = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.setting_data_alarm_update))
			.setMessage(getString(R.string.map_download_notify))
			.setPositiveButton(R.string.go_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {

							// The user accepted mobile-data use, so the index check proceeds as on
							// other networks.
							checkVersion();
						}
					}).setNegativeButton(R.string.go_cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									//  	 User clicked Cancel
								}
							}).create();
			break;
		}

		return d;
	}

	/**
	 * 
	 * @Title: onCreate
	 * @Description: 初始化测速数据索引参数、设置测速数据更新广播接收器。
	 * @param savedInstanceState
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_data_alarm_activity);
		TeltelioHwnd.addActivity(this);
		initData();

		// Download progress arrives as broadcasts with this action; the receiver is registered
		// here and unregistered in onDestroy.
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("com.teltelio.android.map.down.service.action");
		registerReceiver(mProgressReceiver, iFilter);
	}

	/**
	 * 
	 * @Title: onDestroy
	 * @Description: 取注册测速数据更新广播接收器，停止并销毁测速数据更新线程。
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mProgressReceiver != null) {
			unregisterReceiver(mProgressReceiver);
			mProgressReceiver = null;
		}
		
		// Stops the download and, further down, the index task and every pending handler message,
		// so neither the fetch nor the one-second loop touches this Activity's views after it is
		// gone.
		if(mAuthMap!=null){
			mAuthMap.siteStop();
		}

		mAuthMap = null;

		if (mTask != null) {
			mTask.cancel(true);
		}
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * 
	 * @Title: onClick
	 * @Description: 具体控件的点击事件响应。
	 * @param v
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_back:  //  返回测速摄像界面
			SettingDataAlarmActivity.this.finish();
			break;

		case R.id.btnCheckVresion:  //  更新测速数据对话框
			// Three checks in turn: any network at all, then an active and available network, then
			// whether the mobile network is connected. On mobile the user is warned first;
			// otherwise the index check starts directly.
			boolean bInternet = TeltelioTools
			.hasNetwork(SettingDataAlarmActivity.this);
			if (bInternet == false) {
				Toast.makeText(SettingDataAlarmActivity.this,
						R.string.call_network_invalid,
						Toast.LENGTH_SHORT).show();
			} else {
				ConnectivityManager result;
				result = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo mInfo = result.getActiveNetworkInfo();

				if ((mInfo == null) || (!mInfo.isAvailable())) {
					Toast.makeText(
							SettingDataAlarmActivity.this,
							R.string.call_network_invalid,
							Toast.LENGTH_SHORT).show();
				} else {

					NetworkInfo mobileInfo = result.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					// getNetworkInfo returns null for a network type the device does not support,
					// so the state is compared only when present.
					android.net.NetworkInfo.State g = (mobileInfo != null) ? mobileInfo.getState() : null;
					if (android.net.NetworkInfo.State.CONNECTED == g) {

						showDialog(DLG_WARN_2G3G);

					} else {
						checkVersion();
					}
				}
			}
			break;

		case R.id.btnPause:  //  暂停或恢复测速摄像数据更新
			// Acts as a toggle: start or resume when nothing is running, otherwise stop. The UI
			// loop restarts after 100 ms so the button text follows the new state.
			if (mAuthMap == null || mAuthMap.isStop()) {
				startAlarmData();
			} else {
				mAuthMap.siteStop();
			}

			mHandler.removeMessages(MSG_UPDATE_UI);
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 100);
			break;

		case R.id.btnCancel:  //  取消测速摄像数据更新
			// 删除临时文件，停止下载线程
			File locFile = new File(TeltelioConfig.PATH_GOU + File.separator + "automap.rpi.tmp");

			// Cancel discards both the downloaded index and the partial .tmp file, so the next
			// start begins from zero; the installed automap.rpi is left alone.
			File locFileInfo = new File(TeltelioConfig.PATH_GOU + File.separator + "automap.xml");
			if (locFileInfo.isFile()) {
				locFileInfo.delete();
			}
			if (locFile.isFile()) {
				locFile.delete();
			}

			if (mAuthMap != null) {
				mAuthMap.siteStop();
			}
			mAuthMap = null;
			// Status 0 makes updateData clear the bar and hide the progress row. The repaint loop
			// is removed first so it cannot redraw the old values.
			mMapV.mCurrentPos = 0;
			mMapV.mStatus = 0;
			mHandler.removeMessages(MSG_UPDATE_UI);
			updateData();
			break;

		default:
			break;
		}
	}

	/**
	 * Wires the header and buttons, then derives the starting MapValue from the installed file.
	 * updateVersion then shows the current data version; the progress UI itself is drawn only when
	 * updateData runs later.
	 */
	private void initData() {
		((TextView)findViewById(R.id.tvHeaderTitle)).setText(R.string.setting_data_alarm_update);
		findViewById(R.id.setting_set_default).setVisibility(View.GONE);
		findViewById(R.id.setting_up).setVisibility(View.GONE);
		findViewById(R.id.setting_down).setVisibility(View.GONE);

		findViewById(R.id.setting_back).setOnClickListener(this);
		findViewById(R.id.btnCheckVresion).setOnClickListener(this);
		findViewById(R.id.btnPause).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.llProgress).setVisibility(View.INVISIBLE);

		// A missing automap.rpi leaves every field zero, which is status 0.
		mMapV = new MapValue();
		//  初始化测速摄像索引文件本地参数
		File f = new File(TeltelioConfig.PATH_GOU + File.separator + "automap.rpi");
		// The default is 3, paused with a resume button. If the file and the recorded size are
		// both empty, the file is deleted and the status becomes 0. A file at least as large as a
		// positive recorded size gives 1. An empty file, or a positive length with no recorded
		// size, gives 0. For example, 500 bytes on disk against 1000 recorded stays at 3.
		if (f.isFile()) {
			long lSize = MapDBManager.querySizeByName(this, "automap.rpi");
			mMapV.mCurrentPos = f.length();
			mMapV.mFileSize = lSize;
			mMapV.mStatus = 3;

			if ((f.length() <= 0) && (lSize <= 0)) {
				f.delete();
				mMapV.mStatus = 0;
			} else if ((f.length() >= lSize) && (lSize > 0)) {
				mMapV.mStatus = 1;  //  已下载成功
			} else if (f.length() <= 0 || f.length() >= lSize) {
				mMapV.mStatus = 0;
			}
		}

		updateVersion();
	}

	/**
	 * 
	 * @Title: updateData
	 * @Description: 根据下载文件状态更新界面。
	 */
	private void updateData() {
		((Button) findViewById(R.id.btnPause)).setEnabled(true);
		// Maps mStatus to the UI. Status 0 is idle and hidden, 1 is finished with the button
		// disabled, 2 is downloading with a pause button, 3 is paused with a resume button, and 4
		// to 6 show error texts in red. It is called by the repeating handler loop and after
		// cancel or completion.
		long lenPos = mMapV.mCurrentPos;
		long len = mMapV.mFileSize;

		//  根据状态更新界面
		switch (mMapV.mStatus) {
		case 0:
			((TextView)findViewById(R.id.tvProgress)).setText("0.0KB/"+mData.getSize());
			((ProgressBar) findViewById(R.id.progressBar)).setProgress(0);
			findViewById(R.id.llProgress).setVisibility(View.INVISIBLE);
			break;

		case 1:
			findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.btnPause))
			.setText(getString(R.string.map_has_down));
			((Button) findViewById(R.id.btnPause))
			.setEnabled(false);
			break;

		case 2:
			findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.btnPause))
			.setText(getString(R.string.map_pause));

			// When both counts are equal the text is left as it was.
			if (lenPos != len) {
				((TextView) findViewById(R.id.tvProgress))
				.setText(funcGetFileSize(lenPos) + "/" + funcGetFileSize(len));
			}
			// Whole percent by integer division before the cast; for example, 512000 of 2048000
			// bytes gives 51200000 / 2048000 = 25.
			long w = (long) (lenPos * 100 / len);
			((ProgressBar) findViewById(R.id.progressBar))
			.setProgress((int) w);
			break;

		case 3:
			findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.btnPause))
			.setText(getString(R.string.map_resume));

			if (lenPos != len) {
				// A paused state from initData may carry no recorded size, so text and bar are
				// updated only when the total is positive.
				if (len > 0) {
					((TextView) findViewById(R.id.tvProgress))
					.setText(funcGetFileSize(lenPos) + "/"
							+ funcGetFileSize(len));

					long t = (long) (lenPos * 100 / len);
					((ProgressBar) findViewById(R.id.progressBar))
					.setProgress((int) t);
				}
			}
			break;

		case 4:
			findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.btnPause))
			.setText(getString(R.string.map_resume));
			((TextView) findViewById(R.id.tvProgress))
			.setText(getString(R.string.map_file_no_success));
			((TextView) findViewById(R.id.tvProgress)).setTextColor(Color.RED);
			break;

		case 5:
			findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.btnPause))
			.setText(getString(R.string.map_resume));
			((TextView) findViewById(R.id.tvProgress))
			.setText(getString(R.string.map_unknown_file_length));
			((TextView) findViewById(R.id.tvProgress)).setTextColor(Color.RED);
			break;

		case 6:
			findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.btnPause))
			.setText(getString(R.string.map_resume));
			((TextView) findViewById(R.id.tvProgress))
			.setText(getString(R.string.map_download_failed));
			((TextView) findViewById(R.id.tvProgress)).setTextColor(Color.RED);
			break;
		}
	}

	/**
	 * 
	 * @Title: updateVersion
	 * @Description: 更新测速摄像数据版本。
	 */
	private void updateVersion() {
		// Shows the installed data version from GetAlarmVersion, or the unknown text when that is
		// null or empty.
		String szData = TeltelioTools.GetAlarmVersion();
		if (TextUtils.isEmpty(szData)) {
			szData = getString(R.string.go_unknown);
		}

		((TextView) findViewById(R.id.tvSettingAlarmData)).setText(szData);
	}

	/**
	 * 
	 * @Title: checkVersion
	 * @Description: 异步更新测速摄像数据。
	 */
	private void checkVersion() {
		// Each check builds a new task because an AsyncTask instance can run only once. The index
		// is saved as automap.xml under PATH_GOU, the same path doInBackground parses.
		mTask = new MyAsynTask(
		"http://dev.vendor.example/map/speedcamera/automap_v1.xml");
		mTask.execute(new String[]{
				TeltelioConfig.PATH_GOU + File.separator	+ "automap.xml"
		});
	}

	/**
	 * 
	 * @Title: startAlarmData
	 * @Description: 创建测速摄像数据下载线程。
	 */
	private void startAlarmData() {
		if (mAuthMap == null || mAuthMap.isStop()) {
			mAuthMap = null;
			try {
				// Both URLs from the parsed index go to the downloader, which writes
				// automap.rpi.tmp; the progress receiver moves that file into place on completion.
				String szUrls[] = {mData.getUrl1(), mData.getUrl2()};
				mAuthMap = new SiteSingleFileFetch(getApplicationContext(), -1, szUrls, TeltelioConfig.PATH_GOU, "automap.rpi.tmp");
				mAuthMap.start();
				findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
			} catch (IOException e) {

				e.printStackTrace();
				Toast.makeText(SettingDataAlarmActivity.this,
						R.string.map_download_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 
	 * @Title: funcGetFileSize
	 * @Description: 格式化文件大小。
	 * @param dFileLength
	 * @return
	 */
	private String funcGetFileSize(double dFileLength) {
		// Picks the largest unit the value reaches and shows exactly one decimal. For example,
		// 1572864 bytes is at least 1024*1024, so 1572864/1024/1024 = 1.5 gives 1.5MB, while 500
		// bytes gives 0.5KB. DecimalFormat follows the default locale, so separators can vary.
		DecimalFormat df = new DecimalFormat();
		String sFileSize;

		if (dFileLength >= 1024 * 1024 * 1024) {
			df.setMinimumFractionDigits(1);
			df.setMaximumFractionDigits(1);

			sFileSize = df.format(dFileLength / 1024 / 1024 / 1024);
			sFileSize += "GB";
		} else if (dFileLength >= 1024 * 1024) {
			df.setMinimumFractionDigits(1);
			df.setMaximumFractionDigits(1);

			sFileSize = df.format(dFileLength / 1024 / 1024);
			sFileSize += "MB";
		} else {
			df.setMinimumFractionDigits(1);
			df.setMaximumFractionDigits(1);

			sFileSize = df.format(dFileLength / 1024);
			sFileSize += "KB";
		}

		return sFileSize;
	}

	/**
	 * Snapshot of the download as last reported; mStatus uses the codes handled in updateData.
	 */
	class MapValue {
		public String mName;  //  文件名称
		public long mCurrentPos;  //  文件已下载字节数
		public long mFileSize;  //  文件总字节数
		public int mStatus;  //  下载状态
	}

	/**
	 * 
	 * 代码类型：
	 * 
	 * 代码描述：更新测速摄像数据异步线程。
	 */
	public class MyAsynTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Address of the index XML; the local target path comes in as the execute parameter.
		 */
		private String mSitePath = null;
		
		public MyAsynTask(String sSitePath){
			mSitePath = sSitePath;
		}

		/**
		 * 
		 * @Title: doInBackground
		 * @Description: 从指定site下载指定名称文件。
		 * @param params
		 * @return
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			String szFileName = params[0];
			// Runs on a worker thread. It downloads the index and, only on success, parses the
			// fixed automap.xml path into mData.
			boolean bResult = SiteSingleFileFetch.getSiteFile(mSitePath, szFileName);
			if (bResult) {
				String szFile = TeltelioConfig.PATH_GOU + File.separator
				+ "automap.xml";

				ParseAlarmHandler parse = new ParseAlarmHandler();
				parse.initRead(getApplicationContext(), szFile, "UTF-8");
				mData = parse.parse();
				parse.unInitRead();
			}

			return bResult;
		}

		/**
		 * 
		 * @Title: onPostExecute
		 * @Description: 检测服务端最新版本并对比本地版本，根据对比结果给出相对提示。
		 * @param result
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Back on the UI thread, versions are compared as strings with compareTo, character by
			// character. For example, server 2.1 against local 2.0 is greater, so the update
			// dialog appears. A server version that is not newer, with a known local version,
			// discards the index and shows the no-update message. A failed fetch also discards it.
			if (result) {
				String szVersion = TeltelioTools.GetAlarmVersion();

				if ((szVersion != null)
						&& (mData.getVersion().compareTo(szVersion) <= 0)) {
					File locFileInfo = new File(TeltelioConfig.PATH_GOU + File.separator + "automap.xml");
					if (locFileInfo.isFile()) {
						locFileInfo.delete();
					}

					Toast.makeText(getApplicationContext(),
							getString(R.string.setting_data_alarm_not_update),
							Toast.LENGTH_LONG).show();
				} else {
					showDialog(DLG_UPDATE_ALARM);
				}
			} else {
				File locFileInfo = new File(TeltelioConfig.PATH_GOU + File.separator + "automap.xml");
				if (locFileInfo.isFile()) {
					locFileInfo.delete();
				}
			}
		}

	}

	// c++接口文件
	public native void ReLoadRichPOIFile();  // 测速数据更新，重新初始化测速数据

	/*
	 * 监听更新进度广播接口
	 */
	public BroadcastReceiver mProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores broadcasts for other files by their name extra. For this file it copies
			// position, length and status into mMapV, defaulting to -1, -1 and 0 when an extra is
			// absent.
			String action = intent.getAction();
			if ("com.teltelio.android.map.down.service.action".equals(action)) {
				if (!"automap.rpi.tmp".equals(intent.getStringExtra("name"))) {
					return;
				}
				mMapV.mName = intent.getStringExtra("name");
				mMapV.mCurrentPos = intent.getLongExtra("proresss", -1);
				mMapV.mFileSize = intent.getLongExtra("filelength", -1);
				mMapV.mStatus = intent.getIntExtra("status", 0);

				// On completion the index is deleted and the .tmp file takes the place of
				// automap.rpi, then native code reloads the data. The repaint loop is stopped, the
				// progress row is hidden after 300 ms, and the version and UI are redrawn once.
				if (mMapV.mStatus == 1) {  //  测速数据下载成功
					File locFigure = new File(TeltelioConfig.PATH_GOU + File.separator + "automap.rpi");
					File locFigureNew = new File(TeltelioConfig.PATH_GOU + File.separator + "automap.rpi.tmp");
					File locFileInfo = new File(TeltelioConfig.PATH_GOU + File.separator + "automap.xml");

					if (locFileInfo.isFile()) {
						locFileInfo.delete();
					}
					// The old file is deleted first so the rename has a free target.
					if (locFigure.isFile()) {
						locFigure.delete();
					}
					if (locFigureNew.isFile()) {
						locFigureNew.renameTo(locFigure);
					}

					ReLoadRichPOIFile();

					mHandler.removeMessages(MSG_UPDATE_UI);
					mHandler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS, 300);

					updateVersion();
					updateData();
				}
			}
		}
	};

	/**
	 * 
	 * 代码类型：
	 * 
	 * 代码描述：测速摄像进度条处理消息处理器。
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_UI:
				// The literal 0 is MSG_UPDATE_UI, so the message re-posts itself one second ahead
				// before repainting. The loop runs until removeMessages or onDestroy clears it,
				// and callers remove any pending copy first so only one loop runs.
				mHandler.sendEmptyMessageDelayed(0, 1000);
				updateData();
				break;

			case MSG_HIDE_PROGRESS:
				// Posted 300 ms after completion to hide the progress row.
				findViewById(R.id.llProgress).setVisibility(View.INVISIBLE);
				break;

			default:
				break;
			}
		}

	};
}
