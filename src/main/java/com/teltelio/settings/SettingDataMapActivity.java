/*
 * Shows the downloadable map packages as a list, where each row tracks one map's download or
 * unpack state and offers download, pause and delete actions. On creation the activity scans the
 * map folder to give each map a starting status and restarts unfinished work through
 * MapDownloadService. Progress then arrives as broadcasts that update the shared mMapLists array,
 * and a Handler loop redraws the list once a second from that array. Commands go to the bound
 * service through IMapDownloadService, and its callback reports when mismatched maps are deleted.
 * The same broadcasts also drive an app update: download the package, check its signature, then
 * open the installer.
 */
package com.teltelio.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.httpresume.IMapDownloadService;
import com.teltelio.android.httpresume.IMapDownloadServiceCallback;
import com.teltelio.android.httpresume.MapDownloadService;
import com.teltelio.android.map.R;
import com.teltelio.android.map.TeltelioMap;
import com.teltelio.android.provider.MapDBManager;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.settings.configs.TeltelioConfig;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;

public class SettingDataMapActivity extends ListActivity implements View.OnClickListener, TeltelioDefs {
	/**
	 * Period in milliseconds between list redraws while the MSG_UPDATE_UI loop runs.
	 */
	private static final int UPDATE_TIME_INTERVAL = 1000;
	/**
	 * Delay in milliseconds before the first redraw after the loop is (re)started.
	 */
	private static final int UPDATE_TIME_DELAY = 100;
	private static final int MSG_UPDATE_UI = 0;
	private static final int MSG_DELETE_FINISH = 1;
	/**
	 * Request code for the delete confirmation screen; onActivityResult matches on it.
	 */
	private static final int REQ_CODE_DEL = 1;
	
	private static final int DLG_UPDATE_SOFT = 1;
	private static final int DLG_DELETE_DATA = 2;
	private static final int DLG_NETWORK_MOBILE = 3;
	
	/**
	 * Live state of one map row: mStatus picks the row layout in getView, and mCurrentPos over
	 * mFileSize gives the progress fraction.
	 */
	class MapValue {
		public String name;
		public int mStatus;
		public long mCurrentPos;
		public long mFileSize;
	}

	/**
	 * Indexed in step with mEngLists and mChnLists; the service and the broadcasts identify a map
	 * by this same index.
	 */
	private MapValue mMapLists[] = null;
	private String[] mEngLists = null;
	private String[] mChnLists = null;
	private MyAdapter mAdapter = null;
	private ListView mListView = null;
	/**
	 * Set from the launching intent's "type" extra; the browse button is only offered when it is
	 * not 1.
	 */
	private int mFormType = 2;
	/**
	 * True once map index 0 is unpacked; together with nShowBrow it decides whether the browse
	 * button is shown.
	 */
	private boolean mBaseMap = false;
	/**
	 * Counts unpacked maps other than index 0; it only grows, from the startup scan and from
	 * status 8 broadcasts.
	 */
	private int nShowBrow = 0;
	private ProgressDialog mpDialog = null;
	private IMapDownloadService mService = null;
	/**
	 * Row whose delete is waiting for the ClearRecordActivity answer.
	 */
	private int mDelPosition = 0;
	/**
	 * mPosition and mName hold the map chosen in mapDownload so the mobile-network dialog can
	 * start it later.
	 */
	private int mPosition;
	/**
	 * Per-row visibility of the delete button, View.VISIBLE or View.GONE; allocated by MyAdapter's
	 * constructor.
	 */
	private int[] mShowDelBtn = null;
	private String mName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);

		// Without the extra, mFormType keeps 2, which allows the browse button.
		Intent intent = getIntent();
		if (intent != null) {
			mFormType = intent.getIntExtra("type", 2);
		}

		init();

		IntentFilter fIntent = new IntentFilter();
		fIntent.addAction("com.teltelio.android.map.down.service.action");
		fIntent.addAction("com.teltelio.android.map.zip.service.action");
		// Progress for both downloads and unpacking arrives on these two actions; one receiver
		// handles both.
		this.registerReceiver(mProgressReceiver, fIntent);

		IntentFilter fIntent2 = new IntentFilter();
		fIntent2.addAction("com.teltelio.android.map.update.action");
		this.registerReceiver(mUpdateReceiver, fIntent2);
		
		IntentFilter fIntent3 = new IntentFilter();  
		fIntent3.addAction("android.intent.action.PACKAGE_ADDED");  
		fIntent3.addAction("android.intent.action.PACKAGE_CHANGED");  
		fIntent3.addAction("android.intent.action.PACKAGE_REPLACED");  
		// Package broadcasts carry a package: URI, so the filter needs the data scheme or none
		// would match.
		fIntent3.addDataScheme("package");  
		this.registerReceiver(mTaskReceiver, fIntent3);

		final Intent it = new Intent(SettingDataMapActivity.this, MapDownloadService.class);
		// Starting the service before binding with flag 0 lets the bind attach without creating
		// it, and keeps the service running between binds.
		this.startService(it);
		bindService(it, mServiceConnect, 0);

		mEngLists = this.getResources().getStringArray(R.array.map_eng_name);
		mChnLists = this.getResources().getStringArray(R.array.map_chn_name);

		// mMapLists is sized by the Chinese names but filled by iterating the English names, so
		// both arrays must list the same maps in the same order.
		mMapLists = new MapValue[mChnLists.length];
		int n = 0;
		for (String name : mEngLists) {
			mMapLists[n] = new MapValue();
			// A .zip present means a download exists for this map; a folder of the same name means
			// it was already unpacked.
			File file = new File(TeltelioConfig.PATH_GOU + File.separator + name + ".zip");
			if (file.isFile()) {
				// The expected full size comes from the database record, not the file. With file
				// length 500 and size 1000 the map stays at status 3 and a resume download is
				// sent; with 1000 and 1000 it becomes status 1 and an unpack is sent; with both 0
				// the empty file is deleted and the status is 0.
				long size = MapDBManager.querySizeByName(this, name + ".zip");
				mMapLists[n].mCurrentPos = file.length();
				mMapLists[n].mFileSize = size;
				mMapLists[n].mStatus = 3;
				// A zero-length file with a known size, or a non-empty file with size 0, matches
				// no branch and keeps status 3 with no service request.
				if (file.length() <= 0 && size <= 0) {
					file.delete();
					mMapLists[n].mStatus = 0;
				} else if (file.length() >= size && size > 0) {
					mMapLists[n].mStatus = 1;
					Intent zipIt = new Intent(SettingDataMapActivity.this, MapDownloadService.class);
					zipIt.setAction("com.teltelio.android.map.zip.service.action");
					zipIt.putExtra("command", "start");
					// The index lets the service's progress broadcasts be matched back to this
					// row.
					zipIt.putExtra("index", n);
					zipIt.putExtra("name", name);
					this.startService(zipIt);
				} else if (file.length() > 0 && file.length() < size) {
					Intent downIt = new Intent(SettingDataMapActivity.this, MapDownloadService.class);
					downIt.setAction("com.teltelio.android.map.down.service.action");
					downIt.putExtra("command", "start");
					downIt.putExtra("index", n);
					downIt.putExtra("name", name);
					this.startService(downIt);
				}
			} else if (new File(TeltelioConfig.PATH_GOU + File.separator + name).isDirectory()) {
				mMapLists[n].mStatus = 1;
				// Index 0 is treated as the base map; every other unpacked map counts toward
				// showing the browse button.
				if (n == 0) {
					mBaseMap = true;
				} else {
					nShowBrow++;
				}
			} else {
				mMapLists[n].mStatus = 0;
			}
			// Writes the status found on disk back to the database so it matches the files.
			MapDBManager.update(this, name + ".zip", mMapLists[n].mStatus);
			n++;
		}

		// The same browse-button check runs on every MSG_UPDATE_UI tick, because broadcasts can
		// change mBaseMap and nShowBrow later.
		if (mFormType != 1) {
			if (mBaseMap) {
				if (nShowBrow >= 1) {
					findViewById(R.id.ivEdit).setVisibility(View.VISIBLE);
					findViewById(R.id.ivEdit).setBackgroundResource(R.drawable.button_browser);
				}
			}
		}

		mListView = getListView();
		// Reuses an adapter kept across a configuration change if there is one; otherwise builds a
		// new one, which also allocates mShowDelBtn.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter != null) {
			setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);
		}
		mListView.setOnItemClickListener(mItemListener);
		mListView.setOnItemLongClickListener(mItemLongClickListener);
		mListView.setOnScrollListener(mScrollListener);

		// Clearing any pending tick first keeps only one redraw loop running.
		mHandler.removeMessages(MSG_UPDATE_UI);
		mHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, UPDATE_TIME_DELAY);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the self-rescheduling redraw loop so it does not touch views after destruction.
		mHandler.removeCallbacksAndMessages(null);
		if (mProgressReceiver != null) {
			unregisterReceiver(mProgressReceiver);
			mProgressReceiver = null;
		}
		if (mUpdateReceiver != null) {
			unregisterReceiver(mUpdateReceiver);
			mUpdateReceiver = null;
		}
		if (mTaskReceiver != null) {
			unregisterReceiver(mTaskReceiver);
			mTaskReceiver = null;
		}
		try {
			// The callback is removed before unbinding so the service stops calling into this
			// destroyed activity.
			if (mService != null && mServiceCB != null) {
				mService.unregisterCB(mServiceCB);
			}
			unbindService(mServiceConnect);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		final Intent it = new Intent(this, MapDownloadService.class);
		// Stopping the service here ends all its work once the screen closes, since startService
		// started it in onCreate.
		this.stopService(it);
	}

	public void onClick(View v) {
		Intent it = new Intent();
		switch (v.getId()) {
		// The browse button turns the nation map flag off and opens the map screen in place of
		// this one.
		case R.id.ivEdit:
				TeltelioConfig.getInstance().setNationMap(false);
				it.setClass(SettingDataMapActivity.this, TeltelioMap.class);
				this.startActivity(it);
				finish();
			break;

		case R.id.ivFinish:
			finish();
			break;
		}
	}

	private ServiceConnection mServiceConnect = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// mService stays null until this runs, and every use of it in this class checks for
			// null or runs after a user action.
			mService = IMapDownloadService.Stub.asInterface(service);
			try {
				mService.registerCB(mServiceCB);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};
	
	private IMapDownloadServiceCallback mServiceCB = new IMapDownloadServiceCallback.Stub() {
		@Override
		public void delNoMatchProv() throws RemoteException {
			mHandler.sendEmptyMessage(MSG_DELETE_FINISH);
		}
	};

	public BroadcastReceiver mProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.teltelio.android.map.down.service.action".equals(action)
					|| "com.teltelio.android.map.zip.service.action".equals(action)) {
				// Index -1 (the default) marks the app package download instead of a map row; an
				// index past the list end is dropped.
				int index = intent.getIntExtra("index", -1);
				int status = intent.getIntExtra("status", 0);
				long proresss = intent.getLongExtra("proresss", -1);
				long filelength = intent.getLongExtra("filelength", -1);
				if (index >= mMapLists.length) {
					return;
				}
				if (index >= 0) {
					mMapLists[index].mStatus = status;
					mMapLists[index].mCurrentPos = proresss;
					mMapLists[index].mFileSize = filelength;
					// Status 8 counts the map as unpacked for the browse-button rule; each such
					// broadcast adds one more to nShowBrow.
					if (status == 8) {
						if (index == 0) {
							mBaseMap = true;
						} else if (index != 0) {
							nShowBrow++;
						}
					}
				} else {
					String name = intent.getStringExtra("name");
					if ("TelteLioOutdoor.apk".equals(name)) {
						// Status 2 reports progress as a percent, for example 250 of 1000 bytes
						// gives 25; status 1 means the package is complete.
						if (status == 2) {
							if (mpDialog != null && filelength > 0) {
								mpDialog.setProgress((int) (100 * proresss / filelength));
							}
						} else if (status == 1) {
							if (mpDialog != null) mpDialog.cancel();
							String path = TeltelioConfig.PATH_GOU + File.separator + name;
							// The installer is opened only when the downloaded package is signed
							// with the same signatures as this app.
							if (!hasSameSignature(path)) {
								return;
							}
							Intent it = new Intent(Intent.ACTION_VIEW);
							it.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
							context.startActivity(it);
						}
					}
				}
			}
		}
	};
	
	/**
	 * Reads the signatures from the package file at path and from the installed app, and returns
	 * true only if both arrays are equal element by element in the same order. An unreadable
	 * archive, an archive with no signatures, or an app name lookup failure all return false.
	 */
	private boolean hasSameSignature(String path) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The service asks this screen to show a dialog: "update" offers the app update, "delstop"
	 * offers deletion of mismatched maps.
	 */
	public BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String command = intent.getStringExtra("command");
			if ("update".equals(command)) {
				showDialog(DLG_UPDATE_SOFT);
			} else if ("delstop".equals(command)) {
				showDialog(DLG_DELETE_DATA);
			}
		}
	};
	
	/**
	 * When this app's own package is installed, changed or replaced, the downloaded package file
	 * has served its purpose and is deleted.
	 */
	private BroadcastReceiver mTaskReceiver = new BroadcastReceiver(){  
	    @Override  
	    public void onReceive(Context context, Intent intent) {  
	        String action = intent.getAction();  
	        Uri uri = intent.getData();  
	        String packageName = uri.getSchemeSpecificPart();  
	        if(action.equals("android.intent.action.PACKAGE_ADDED") 
	        		|| action.equals("android.intent.action.PACKAGE_CHANGED")
	        		|| action.equals("android.intent.action.PACKAGE_REPLACED")){  
	            if(packageName.equals(getPackageName())){  
	                File file = new File(TeltelioConfig.PATH_GOU + File.separator + "TelteLioOutdoor.apk");
	                if (file.isFile()) file.delete();
	            }  
	        }
	    }  
	};  

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CODE_DEL:
			if (resultCode == RESULT_OK) {
				mapDeleted(mDelPosition);
			} else if (resultCode == RESULT_CANCELED) {
				mShowDelBtn[mDelPosition] = View.GONE;
				mAdapter.notifyDataSetChanged();
			}
			break;
		}
	}
	
	/**
	 * The Activity creates each dialog once per id and reuses it on later showDialog calls, so the
	 * click handlers read fields like mPosition and mName when clicked, not when built.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case DLG_UPDATE_SOFT:
			dlg = new AlertDialog.Builder(SettingDataMapActivity.this)				
				.setMessage(getString(R.string.map_update_soft_msg))
				.setPositiveButton(R.string.go_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							// The download progress dialog is created here, and mProgressReceiver
							// moves it forward and closes it from the service's broadcasts.
							mService.startApkFile("TelteLioOutdoor.apk");
							mpDialog = new ProgressDialog(SettingDataMapActivity.this);
							mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							mpDialog.setTitle(getString(R.string.map_update_soft_title));
							mpDialog.setMessage(getString(R.string.map_update_soft_message));
							mpDialog.setMax(100);
							mpDialog.setProgress(0);
							mpDialog.setIndeterminate(false);
							mpDialog.setCancelable(true);
							mpDialog.show();
						} catch (RemoteException e) {
						}
					}
				}).setNegativeButton(R.string.go_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
			break;
			
		case DLG_DELETE_DATA:
			dlg = new AlertDialog.Builder(SettingDataMapActivity.this)				
				.setMessage(getString(R.string.map_delete_stop_msg))
				.setPositiveButton(R.string.go_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							// The spinner cannot be cancelled; it closes when the service's
							// delNoMatchProv callback posts MSG_DELETE_FINISH.
							mService.deleteNoMatchMap();
							mpDialog = new ProgressDialog(SettingDataMapActivity.this);
							mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							mpDialog.setMessage(getString(R.string.map_delete_message));
							mpDialog.setIndeterminate(false);
							mpDialog.setCancelable(false);
							mpDialog.show();
							// The redraw loop restarts so rows follow the deletion;
							// MSG_DELETE_FINISH stops it again.
							mHandler.removeMessages(MSG_UPDATE_UI);
							mHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, UPDATE_TIME_DELAY);
						} catch (RemoteException e) {
						}
					}
				}).setNegativeButton(R.string.go_stop, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
			break;
			
		case DLG_NETWORK_MOBILE:
			dlg = new AlertDialog.Builder(SettingDataMapActivity.this) 
				.setTitle(getString(R.string.map_network_notify)) 
				.setMessage(getString(R.string.map_download_notify))  
				.setPositiveButton(R.string.go_yes, new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {
						// Confirms a download on mobile data for the map chosen in mapDownload;
						// like the Wi-Fi path, it starts only if the map folder is missing,
						// unlistable, or has at most one entry.
						File dir = new File(TeltelioConfig.PATH_GOU + File.separator + mName);
						if (!dir.isDirectory() ||
							dir.listFiles() == null || dir.listFiles().length <=1) {
							try {
								mService.startMap(mPosition, mName);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							mHandler.removeMessages(MSG_UPDATE_UI);
							mHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, UPDATE_TIME_DELAY);
						}
					}  
				})  
				.setNegativeButton(R.string.go_no, new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
					}  
				})  
				.create(); 
			break;
		}
		return dlg;
	}

	/**
	 * Adds the header bar at the top and the control bar at the bottom of the main layout, and
	 * fits the list between them. Of the bar buttons only finish stays visible; the browse button
	 * (ivEdit) is shown later by the browse-button check.
	 */
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.main);
		View headerView = inflater.inflate(R.layout.header_title, null);
		View controlView = inflater.inflate(R.layout.control_down_close_updown, null);

		LinearLayout headerLayout = (LinearLayout) headerView.findViewById(R.id.header_title);
		LinearLayout controlLayout = (LinearLayout) controlView.findViewById(R.id.control_down_close_updown);

		controlView.findViewById(R.id.ivFinish).setOnClickListener(this);
		controlView.findViewById(R.id.ivEdit).setOnClickListener(this);
		controlView.findViewById(R.id.ivUp).setOnClickListener(this);
		controlView.findViewById(R.id.ivDown).setOnClickListener(this);

		controlView.findViewById(R.id.ivEdit).setVisibility(View.GONE);
		controlView.findViewById(R.id.ivInput).setVisibility(View.GONE);
		controlView.findViewById(R.id.ivUp).setVisibility(View.GONE);
		controlView.findViewById(R.id.ivDown).setVisibility(View.GONE);

		TextView tvTitle = (TextView) headerView.findViewById(R.id.tvHeaderTitle);
		tvTitle.setText(getString(R.string.map_download_prov));

		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		param1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		param2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		param3.addRule(RelativeLayout.ABOVE, R.id.control_down_close_updown);
		param3.addRule(RelativeLayout.BELOW, R.id.header_title);
		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);

		// addView throws IllegalStateException if a view already has a parent; in that case the
		// layout is left as is.
		try {
			rlMain.addView(headerLayout, param1);
			rlMain.addView(controlLayout, param2);
			rlListView.setLayoutParams(param3);
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Handles a tap on a row or its button. Status 2 stops the running download; status 1 with a
	 * known size does nothing; any other status starts a download at once on Wi-Fi or asks first
	 * on mobile data. Without a network only a toast is shown, and before the service is bound
	 * nothing happens.
	 */
	private void mapDownload(int position) {
		if (!TeltelioTools.hasNetwork(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), this.getString(R.string.call_network_invalid), Toast.LENGTH_SHORT).show();
			return;
		}

		if (mService != null) {
			try {
				// Saved so the mobile-network dialog can start this same map later.
				mPosition = position;
				String name = mEngLists[position];
				mName = name;
				if (mMapLists[position].mStatus == 2) {
					mService.stopMap(name);
				} else if (mMapLists[position].mStatus == 1 && mMapLists[position].mFileSize > 0) {
					// already downloaded: nothing to do
				} else {
					ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = conn.getActiveNetworkInfo();
					if (info.getType() == ConnectivityManager.TYPE_WIFI) {
						// A folder with more than one entry is taken as an unpacked map, and no
						// download is started.
						File dir = new File(TeltelioConfig.PATH_GOU + File.separator + name);
						if (!dir.isDirectory() ||
							dir.listFiles() == null || dir.listFiles().length <=1) {
							mService.startMap(position, name);
							mHandler.removeMessages(MSG_UPDATE_UI);
							mHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, UPDATE_TIME_DELAY);
						}
					} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
						showDialog(DLG_NETWORK_MOBILE);
					}
				}
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Called after the user confirms in ClearRecordActivity. Any running download (status 2) or
	 * unpack (status 10) is stopped first, then the service deletes the map's files. When neither
	 * the .zip nor the folder exists, the row is just reset to status 0.
	 */
	private void mapDeleted(int position) {
		if (mService != null) {
			try {
				String name = mEngLists[position];
				if (mMapLists[position].mStatus == 2) {
					mService.stopMap(name);
				} else if (mMapLists[position].mStatus == 10) {
					mService.stopZip(name);
				}
				
				File zipFile = new File(TeltelioConfig.PATH_GOU + File.separator + name + ".zip");
				File mapFile = new File(TeltelioConfig.PATH_GOU + File.separator + name);
				if (!zipFile.exists() && !mapFile.exists()) {
					mMapLists[position].mStatus = 0;
					mShowDelBtn[position] = View.GONE;
					mAdapter.notifyDataSetChanged();
					Toast.makeText(this, getString(R.string.map_delete_no_map), Toast.LENGTH_LONG).show();
				} else {
					// The row is only reset to status 0 when the service reports a successful
					// delete; otherwise it keeps its status.
					if (mService.deleteSingleMap(position)) {
						mMapLists[position].mStatus = 0;
						mShowDelBtn[position] = View.GONE;
						mAdapter.notifyDataSetChanged();
						Toast.makeText(this, getString(R.string.map_delete_success), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(this, getString(R.string.map_delete_fail), Toast.LENGTH_LONG).show();
					}
				}
			} catch (RemoteException e) {
			}
		}
	}

	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			// When the list comes to rest it redraws at once and, through the Handler, restarts
			// the one-second loop.
			case SCROLL_STATE_IDLE:
				mHandler.removeMessages(MSG_UPDATE_UI);
				mHandler.sendEmptyMessage(MSG_UPDATE_UI);
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
				// A touch scroll hides every delete button and pauses redraws while the rows move.
				Arrays.fill(mShowDelBtn, View.GONE);
				mAdapter.notifyDataSetChanged();
				mHandler.removeMessages(MSG_UPDATE_UI);
				break;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Builds list rows from mChnLists for the labels and mMapLists for state; it returns no items
	 * and uses the position as the id.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private Context mContext = null;

		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			// getCount reads mChnLists, so the names must be loaded before the adapter is built,
			// as onCreate does.
			mShowDelBtn = new int[getCount()];
			Arrays.fill(mShowDelBtn, View.GONE);
		}

		public int getCount() {
			return mChnLists.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows keep their subviews in a ViewHolders tag, and every field is reset on each
		 * bind, because a reused view still shows the previous row's state.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			String lists = mChnLists[position];
			ViewHolders holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_updatemap, null);

				holder = new ViewHolders();
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvProgress = (TextView) convertView.findViewById(R.id.tvProgress);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
				holder.btnDownload = (Button) convertView.findViewById(R.id.btnDownload);
				holder.btnDelete = (Button) convertView.findViewById(R.id.btnDelete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolders) convertView.getTag();
			}
			holder.tvName.setText(lists);
			holder.tvName.setTextColor(Color.BLACK);
			holder.tvProgress.setTextColor(Color.BLACK);

			// Status decides the button label, whether it is enabled, and whether progress is
			// shown. Statuses 1, 7, 8, 9, 10 and 11 disable the button; 4, 5, 6, 9 and 11 show red
			// text.
			int status = mMapLists[position].mStatus;
			long currPos = mMapLists[position].mCurrentPos;
			long fileSize = mMapLists[position].mFileSize;
			holder.btnDownload.setEnabled(true);
			switch (status) {
			case 0:
				holder.btnDownload.setText(getString(R.string.map_download));
				holder.tvProgress.setVisibility(View.INVISIBLE);
				holder.progressBar.setVisibility(View.INVISIBLE);
				break;

			case 1:
				holder.btnDownload.setText(getString(R.string.map_has_down));
				holder.tvProgress.setVisibility(View.INVISIBLE);
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.btnDownload.setEnabled(false);
				break;

			case 2:
				holder.tvProgress.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.btnDownload.setText(getString(R.string.map_pause));
				if (currPos != fileSize) {
					holder.tvProgress.setText(funcGetFileSize(currPos) + "/" + funcGetFileSize(fileSize));
				}
				// Percent done, for example 3 MiB of 12 MiB gives 25; the text reads
				// "3.0MB/12.0MB" and is left unchanged when both values are equal.
				long pos = 100 * currPos / fileSize;
				holder.progressBar.setProgress((int) pos);
				break;

			case 3:
				holder.btnDownload.setText(getString(R.string.map_resume));
				if (currPos != fileSize) {
					// The progress of a paused download is only shown when the full size is known
					// and is greater than zero.
					if (fileSize > 0) {
						holder.tvProgress.setText(funcGetFileSize(currPos) + "/" + funcGetFileSize(fileSize));
						pos = 100 * currPos / fileSize;
						holder.progressBar.setProgress((int) pos);
						holder.tvProgress.setVisibility(View.VISIBLE);
						holder.progressBar.setVisibility(View.VISIBLE);
					} else {
						holder.tvProgress.setVisibility(View.INVISIBLE);
						holder.progressBar.setVisibility(View.INVISIBLE);
					}
				} else {
					holder.tvProgress.setVisibility(View.INVISIBLE);
					holder.progressBar.setVisibility(View.INVISIBLE);
				}
				
				break;

			case 4:
				holder.tvProgress.setVisibility(View.VISIBLE);
				holder.btnDownload.setText(getString(R.string.map_resume));
				holder.tvProgress.setText(getString(R.string.map_file_no_success));
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.tvProgress.setTextColor(Color.RED);
				break;

			case 5:
				holder.tvProgress.setVisibility(View.VISIBLE);
				holder.btnDownload.setText(getString(R.string.map_resume));
				holder.tvProgress.setText(getString(R.string.map_unknown_file_length));
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.tvProgress.setTextColor(Color.RED);
				break;

			case 6:
				holder.tvProgress.setVisibility(View.VISIBLE);
				holder.btnDownload.setText(getString(R.string.map_resume));
				holder.tvProgress.setText(getString(R.string.map_download_failed));
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.tvProgress.setTextColor(Color.RED);
				break;

			case 7:
				holder.btnDownload.setEnabled(false);
				holder.tvProgress.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.btnDownload.setText(getString(R.string.map_has_down));
				holder.tvProgress.setText(getString(R.string.map_zip_parse_start));
				break;

			case 8:
				holder.btnDownload.setEnabled(false);
				holder.tvProgress.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.btnDownload.setText(getString(R.string.map_has_down));
				holder.tvProgress.setText(getString(R.string.map_zip_parse_finish));
				break;

			case 9:
				holder.btnDownload.setEnabled(false);
				holder.tvProgress.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.btnDownload.setText(getString(R.string.map_has_down));
				holder.tvProgress.setText(getString(R.string.map_zip_parse_stop));
				holder.tvProgress.setTextColor(Color.RED);
				break;

			case 10:
				holder.btnDownload.setEnabled(false);
				holder.tvProgress.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.btnDownload.setText(getString(R.string.map_zip_parseing));
				if (currPos != fileSize) {
					holder.tvProgress.setText(funcGetFileSize(currPos) + "/" + funcGetFileSize(fileSize));
				}
				long zippos = 100 * currPos / fileSize;
				holder.progressBar.setProgress((int) zippos);
				break;

			case 11:
				holder.btnDownload.setEnabled(false);
				holder.tvProgress.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.btnDownload.setText(getString(R.string.map_has_down));
				holder.tvProgress.setText(getString(R.string.map_zip_parse_failed));
				holder.tvProgress.setTextColor(Color.RED);
				break;
			}

			// The position is kept in the tag because listeners are attached to recycled views;
			// each bind replaces them with new ones.
			holder.btnDownload.setTag(position);
			holder.btnDownload.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					int pos = (Integer) view.getTag();
					mapDownload(pos);
				}
			});

			// Any value in mShowDelBtn other than VISIBLE is treated as GONE.
			holder.btnDelete.setVisibility(mShowDelBtn[position] == View.VISIBLE ? View.VISIBLE : View.GONE);
			holder.btnDelete.setTag(position);
			holder.btnDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					mDelPosition = (Integer) view.getTag();
					Intent it = new Intent(SettingDataMapActivity.this, ClearRecordActivity.class);
					it.putExtra("title_name", getString(R.string.map_delete_sure));
					startActivityForResult(it, REQ_CODE_DEL);
				}
			});
			return convertView;
		}
	}

	AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A tap while the row's delete button is showing only hides it; otherwise it acts like
			// the download button.
			if (mShowDelBtn[position] != View.VISIBLE) {
				mapDownload(position);
			} else {
				mShowDelBtn[position] = View.GONE;
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		// A long press shows the delete button only when the map has a .zip or folder; returning
		// false when it has neither leaves the long press unconsumed.
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			boolean flag = true;
			String name = mEngLists[position];
			File zipFile = new File(TeltelioConfig.PATH_GOU + File.separator + name + ".zip");
			File mapFile = new File(TeltelioConfig.PATH_GOU + File.separator + name);
			if (zipFile.exists() || mapFile.exists()) {
				mShowDelBtn[position] = View.VISIBLE;
				mAdapter.notifyDataSetChanged();
			} else {
				flag = false;
			}
			return flag;
		}

	};

	/**
	 * Holds one row's subviews so getView avoids findViewById on reused rows.
	 */
	class ViewHolders {
		public TextView tvName;
		public TextView tvProgress;
		public ProgressBar progressBar;
		public Button btnDownload;
		public Button btnDelete;
	}

	/**
	 * Formats a byte count with one decimal in GB, MB or KB using 1024 steps, for example 1536
	 * gives "1.5KB" and 5242880 gives "5.0MB". Sizes below 1 MB always use KB, so 0 gives "0.0KB";
	 * the decimal separator follows the default locale.
	 */
	public static String funcGetFileSize(double dFileLength) {
		DecimalFormat df = new DecimalFormat();
		String sFileSize = "";
		if (dFileLength >= 1024 * 1024 * 1024) {
			df.setMinimumFractionDigits(1);
			df.setMaximumFractionDigits(1);
			sFileSize = df.format(dFileLength / 1024d / 1024d / 1024d) + "GB";
		} else if (dFileLength >= 1024 * 1024) {
			df.setMinimumFractionDigits(1);
			df.setMaximumFractionDigits(1);
			sFileSize = df.format(dFileLength / 1024d / 1024d) + "MB";
		} else {
			df.setMinimumFractionDigits(1);
			df.setMaximumFractionDigits(1);
			sFileSize = df.format(dFileLength / 1024d) + "KB";
		}
		return sFileSize;
	}

	/**
	 * Runs on the main thread: MSG_UPDATE_UI redraws all visible rows and sends itself again after
	 * UPDATE_TIME_INTERVAL; MSG_DELETE_FINISH closes the delete progress and ends that loop.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case MSG_UPDATE_UI:
				mListView.invalidateViews();
				// Rescheduling first keeps the loop going; only removeMessages elsewhere stops it.
				mHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, UPDATE_TIME_INTERVAL);
				if (mFormType != 1) {
					if (mBaseMap) {
						if (nShowBrow >= 1) {
							findViewById(R.id.ivEdit).setVisibility(View.VISIBLE);
							findViewById(R.id.ivEdit).setBackgroundResource(
									R.drawable.button_browser);
						}
					}
				}
				break;
				
			case MSG_DELETE_FINISH:
				if (mpDialog != null) mpDialog.cancel();
				mListView.invalidateViews();
				// Stops the refresh loop once deletion is done; the next scroll to idle or a new
				// download starts it again.
				mHandler.removeMessages(MSG_UPDATE_UI);
				break;
			}
		}
	};

}
