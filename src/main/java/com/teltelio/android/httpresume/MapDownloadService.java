/*
 * Runs map downloads as a long-lived Android service: it compares a local version file with one
 * fetched from the map site, then starts per-map fetch threads, unzip tasks, an APK fetch or a
 * background deletion of map folders. Requests arrive either as start intents with an action and
 * command extra or through the bound stub, and both paths call the same private methods on the
 * main thread. Progress broadcasts on ACTION are caught by the service's own receiver, which moves
 * finished downloads into unzip tasks and refreshes native map data after unzipping. Map requests
 * made before the remote version is known wait in a queue until the version task finishes.
 */
package com.teltelio.android.httpresume;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import com.teltelio.android.jni.JniMainGroup;
import com.teltelio.android.map.R;
import com.teltelio.android.provider.MapDBManager;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MapDownloadService extends Service {
	
	/**
	 * Version read from the local sw.ver in onCreate; it can stay null if neither local file is
	 * readable, and then the mismatch checks in startMap are skipped.
	 */
	private HttpUtility.Version mOldVer = null;
	/**
	 * Version from the downloaded sw.ver; while it is null, startMap only queues requests.
	 */
	private HttpUtility.Version mNewVer = null;
	/**
	 * English map names from resources; entry 0 is the base map, and a name's position is the
	 * index sent in deletion broadcasts.
	 */
	private String[] mEngLists = null;
	/**
	 * Set once the version download succeeds, so startMap does not launch another version task
	 * after that.
	 */
	private boolean mSWDown = false;
	private MySWTask mSWTask = null;
	private SiteResFileFetch mResFile = null;
	private SiteSingleFileFetch mBaseMap = null;
	private SiteSingleFileFetch mApkFile = null;
	/**
	 * Requests that arrived before mNewVer was known; offers and draining both lock on the queue.
	 */
	private Queue<MapStruct> mMapQueue = new LinkedList<MapStruct>();
	/**
	 * Running province fetches; its size sets the shared HTTP sleep time and the receiver removes
	 * finished entries.
	 */
	private List<SiteSingleFileFetch> mFetchList = new ArrayList<SiteSingleFileFetch>(); 
	/**
	 * Running unzip tasks; an entry is removed by the receiver when a status 8 broadcast finds a
	 * finished parse.
	 */
	private List<MyAsynZipTask> mZipList = new ArrayList<MyAsynZipTask>();
	private Thread mDelMapThread = null;
	/**
	 * Read by the deletion thread between files; true means it should stop at its next check.
	 */
	private boolean mDelMapStop = true;	
	private MapDownloadServiceCallback mCallback = null;
	
	/**
	 * Extra keys and command values shared by start intents, progress broadcasts and update
	 * broadcasts.
	 */
	public static final String INDEX = "index";
	public static final String NAME = "name";	
	public static final String PROGRESS = "proresss";
	public static final String FILE_LEN = "filelength";
	public static final String STATUS = "status";
	public static final String CMDNAME = "command";
	public static final String CMDSTART = "start";
	public static final String	CMDSTOP = "stop";
	public static final String	CMDSTOPALL = "stop_all";
	public static final String	CMDDELETE = "delete";
	public static final String	CMDUPDATE = "update";
	public static final String	CMDDELSTOP = "delstop";
	
	/**
	 * ACTION names both the download start command and the progress broadcast, so the service
	 * hears its own progress through mProgressReceiver.
	 */
	public static final String ACTION = "com.teltelio.android.map.down.service.action";
	public static final String ACTION_ZIP = "com.teltelio.android.map.zip.service.action";
	public static final String ACTION_UPDATE = "com.teltelio.android.map.update.action";
	
	/**
	 * Holds one queued startMap request until the version file arrives.
	 */
	class MapStruct {
		int     mMapIndex = -1;
		String  mMapName = null;
		public MapStruct() {}
		public MapStruct(int index, String name) {
			mMapIndex = index;
			mMapName = name;
		}
	}

	@Override
	public void onRebind(Intent intent) {
		HttpLogUtils.info("onRebind()");
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		HttpLogUtils.info("onUnbind()");
		// Returning true makes Android call onRebind instead of onBind when a client binds again.
		return true;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		HttpLogUtils.info("onCreate()");
		mCallback = new MapDownloadServiceCallback();
		//register broadcast receiver
		IntentFilter progressFilter = new IntentFilter ();
		progressFilter.addAction (ACTION);
		progressFilter.addAction (ACTION_ZIP);
		// The receiver must be registered before any fetch starts, or the first completion
		// broadcast could be missed.
		registerReceiver (mProgressReceiver, progressFilter);
		//get english name array
		mEngLists = getResources().getStringArray(R.array.map_eng_name);
		//get old version
		String verPath = TeltelioConfig.PATH_GOU + File.separator + "/basemap" 
				          + File.separator + "sw.ver";
		File f = new File(verPath);
		// Prefers the version file inside the base map folder and falls back to the one at the
		// root of the map path.
		if (f.isFile()) {
			mOldVer = HttpUtility.readVerFile(verPath);
		} else {
			verPath= TeltelioConfig.PATH_GOU + File.separator + "sw.ver";
			mOldVer = HttpUtility.readVerFile(verPath);
		}
		// Without a network no version task is started here, so the first startMap call queues its
		// request and starts the task itself.
		if (TeltelioTools.hasNetwork(getApplicationContext())) {
			//download new version file
			String sitePath = "http://dev.mapvendor.example/map/321/" + "sw.ver";
			mSWTask = new MySWTask(sitePath);
			String fileName = TeltelioConfig.PATH_GOU + File.separator + "sw.ver";
			mSWTask.execute(fileName);
		}		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mProgressReceiver != null) {
			// Nulling the receiver keeps a second onDestroy from unregistering it twice.
			unregisterReceiver(mProgressReceiver);
			mProgressReceiver = null;
		}
		if (mResFile != null) {
			mResFile.siteStop();
		}
		if (mBaseMap != null) {
			mBaseMap.siteStop();
		}
		if (mApkFile != null) {
			mApkFile.siteStop();
		}
		for (SiteSingleFileFetch item : mFetchList) {
			item.siteStop();
		}
		for (MyAsynZipTask item : mZipList) {
			item.siteStop();
		}
		stopDelNoMatchMap();
		
		mResFile   = null;
		mBaseMap   = null;
		mApkFile   = null;
		
		// Pending queue entries are dropped rather than started once the service is gone.
		mMapQueue.clear();
		mFetchList.clear();mFetchList = null;
		mZipList.clear();mZipList = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//handle service
		HttpLogUtils.info("onStartCommand()");
		
		// A sticky restart can deliver a null intent, in which case nothing is done.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION.equals(action)) {
				String cmdName = intent.getStringExtra(CMDNAME);
				int    index   = intent.getIntExtra(INDEX, 0);
				String name    = intent.getStringExtra(NAME);
				// A name ending in .apk starts the APK fetch whatever the command is; a null name
				// would throw here.
				if (name.endsWith(".apk")) {
					startApkFile(name);
				} else if (CMDSTART.equals(cmdName)) {
					startMap(index, name);
				} else if (CMDSTOP.equals(cmdName)) {
					stopMap(name);
				} else if (CMDSTOPALL.equals(cmdName)) {
					stopAllMap();
				}		
			} else if (ACTION_ZIP.equals(action)) {
				String cmdName = intent.getStringExtra(CMDNAME);
				// The zip branch defaults the index to -1, while the download branch above
				// defaults it to 0.
				int    index   = intent.getIntExtra(INDEX, -1);
				String name    = intent.getStringExtra(NAME);
				if (CMDSTART.equals(cmdName)) {
					startZipMap(index, name);
				} else if (CMDSTOP.equals(cmdName)) {
					stopZipMap(name);
				} else if (CMDSTOPALL.equals(cmdName)) {
					stopAllZipMap();
				}
			} else if (ACTION_UPDATE.equals(action)) {
				String cmdName = intent.getStringExtra(CMDNAME);
				
				HttpLogUtils.info("ACTION_UPDATE(), " + cmdName);
				if (CMDDELETE.equals(cmdName)) {
					// Any deletion thread already running is stopped first, so only one thread
					// walks the folders at a time.
					stopDelNoMatchMap();
					startDelNoMatchMap();
				}
			}
		}
		
		// START_STICKY asks Android to recreate the service after it is killed, with a null
		// intent.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

    // 广播接收器  
	public BroadcastReceiver mProgressReceiver = new BroadcastReceiver () {  
        @Override  
        public void onReceive (Context context, Intent intent) {  
            int status = intent.getIntExtra(STATUS, 0);
            // Status 1 is handled as a finished download and status 8 as a finished unzip; other
            // statuses are ignored here.
            if (status == 1) {
            	int index = intent.getIntExtra(INDEX, -1);
            	String name = intent.getStringExtra(NAME);   
            	SiteSingleFileFetch bfind = null;
            	
            	// While the base map is unfinished, the first finished province fetch is removed
            	// and the sleep time is reset from the remaining count, for example 3 left gives
            	// 60 and 0 left gives 20; once the base map is done, its reference is cleared
            	// instead.
            	if ((mBaseMap == null) || (mBaseMap.isDownOver() == false)) {
            		for (SiteSingleFileFetch item : mFetchList) {
                		if (item.isDownOver()) {
                			bfind = item;
                			break;
                		}            		             		
                	}
            		if (bfind != null) {
                		mFetchList.remove(bfind);
                		int cut = mFetchList.size();
                		if (cut < 1) {cut = 1;}
                		HttpUtility.setSleepTime(cut * 20);
                	}                			
            	} else {
					mBaseMap = null;
				}
            	// Only non-negative indexes are unzipped, so the APK fetch (index -1) is never
            	// unzipped while the base map (index 0) is; the path check keeps the zip inside
            	// the map folder.
            	if ((index >= 0) && isInsideBase(TeltelioConfig.PATH_GOU, name)) {
            		String zipFileName = TeltelioConfig.PATH_GOU + File.separator + name;
    				MyAsynZipTask task = new MyAsynZipTask(getApplicationContext(), index, 
    								TeltelioConfig.PATH_GOU, zipFileName);
    				mZipList.add(task);
    				task.execute(0);
            	}
            } else if (status == 8) {
            	MyAsynZipTask bFind = null;
            	for (MyAsynZipTask item : mZipList) {
    				if (item.isParseFinish()) {
    					bFind = item;
    					break;
    				}
    			}
            	if (bFind != null) {
            		mZipList.remove(bFind);
            		// The start and end refresh calls bracket the data change so native code
            		// reloads the unzipped map.
            		JniMainGroup.MapDataStartRefreshData();
    				JniMainGroup.MapDataEndRefreshData();
            	}
            }
        }
	};
	
	/**
	 * Downloads the remote sw.ver to the given local path in the background and then releases
	 * queued map requests on the main thread.
	 */
	public class MySWTask extends AsyncTask<String, Integer, Boolean> {
		private String mSitePath = null;
		
		public MySWTask(String sSitePath) {
			mSitePath = sSitePath;
		}
		@Override
		protected Boolean doInBackground(String... params) {
			String name = params[0];
			return SiteSingleFileFetch.getSiteFile(mSitePath, name);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if (result) {
				// The file just written is read into mNewVer before draining, so each startMap
				// call below takes its non-queue branch.
				mNewVer = HttpUtility.readVerFile(TeltelioConfig.PATH_GOU 
								+ File.separator + "sw.ver");
				//deal waiting queue
				synchronized (mMapQueue) {
					if (!mMapQueue.isEmpty()) {
						do {
							MapStruct object = mMapQueue.poll();
							startMap(object.mMapIndex, object.mMapName);
						} while (!mMapQueue.isEmpty());
					}					
				}
				mSWDown = true;
			} else if (mMapQueue.isEmpty()){
				Toast.makeText(getApplicationContext(), 
						getString(R.string.map_download_failed), Toast.LENGTH_LONG).show();
			}
			// Clearing the task lets startMap start a new version download if this one failed.
			mSWTask = null;
		}
	};
	
	/**
	 * 开始下载 apk 文件 name:路径名
	 * 
	 * @param name
	 */
	private void startApkFile(String name) {
		HttpLogUtils.info("startApkFile()");
		// Rejects names that would resolve outside the map folder, such as ones with "..".
		if (!isInsideBase(TeltelioConfig.PATH_GOU, name)) {
			HttpLogUtils.info("startApkFile(), invalid name: " + name);
			return;
		}

		// A new fetch is made only when none exists or the previous one has stopped; it is given
		// two URLs, and the index -1 keeps it out of unzipping.
		if ((mApkFile == null) || mApkFile.isStop()) {
			mApkFile = null;
			try {
				String url1 = "http://files.mapvendor.example/files" + File.separator + name;
				String url2 = "http://dev.mapvendor.example/dbank/?path=" + File.separator + name;
				String[] bUrl = { url1, url2 };
				mApkFile = new SiteSingleFileFetch(getApplicationContext(), -1, bUrl,
						TeltelioConfig.PATH_GOU, name);
				mApkFile.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 开始下载资源文件
	 */
	private void startResFile() {
		HttpLogUtils.info("startResFile()");
		
		// Same restart rule as the APK fetch: a running resource fetch is left alone.
		if ((mResFile == null) || mResFile.isStop()) {
			mResFile = null;
			try {
				mResFile = new SiteResFileFetch(getApplicationContext(), 
						TeltelioConfig.PATH_GOU);
				mResFile.start();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
	}

	/**
	 * 开始下载basemap
	 */
	private void startBaseMap() {
		HttpLogUtils.info("startBaseMap()");
		
		// The resource fetch is started with every base map request.
		startResFile();//开始下载资源文件，【判断启动】
		//down base map zip 【base文件】
		String baseMap = mEngLists[0] + ".zip";
		//default row id ==> 0
		if ((mBaseMap == null) || mBaseMap.isStop()) {
			// The base map fetch uses row id 0, which the receiver lets through to unzip.
			mBaseMap = null;
			try {
				String url1 = "http://dev.mapvendor.example/map/321/" + baseMap;
				String url2 = "http://dev.mapvendor.example/map/321/" + baseMap;
				String[] bUrl = {url1, url2};
				mBaseMap = new SiteSingleFileFetch(getApplicationContext(), 
										0, bUrl, TeltelioConfig.PATH_GOU, baseMap);
				mBaseMap.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
    /**
     * stop base map
     * 
     */
	private void stopBaseMap() {
		HttpLogUtils.info("stopBaseMap()");
		// Asks the thread to stop, waits up to 200 ms for it to finish, interrupts it if it is
		// still alive, and then drops the reference.
		if (mBaseMap != null) {
			mBaseMap.siteStop();
			if (mBaseMap.isAlive()) {
				try {
					mBaseMap.join(200);
				} catch (Exception e) {}
			}
			if (mBaseMap.isAlive()) {
				mBaseMap.interrupt();
			}
			mBaseMap = null;
		}
	}

	/**
	 * 开始下载地图，如果地图出现不需要下载的情况，则会判断basemap，资源【res】文件是否需要下载
	 * index 地图ID
	 * name  地图名称
	 * @param index
	 * @param name
	 */
    private void startMap(int index, String name) {
    	HttpLogUtils.info("startMap(), " + index + ", " + name);
    	
    	// The request is queued and a version task is started only when none is running and none
    	// has succeeded yet.
    	if (mNewVer == null) {//地图没有准备好，则需要将地图放到队列里面，并请求ver文件   
    		MapStruct object = new MapStruct(index, name);
    		synchronized (mMapQueue) {
				mMapQueue.offer(object);
			}
    		if ((mSWTask == null) && (mSWDown == false)) {
    			String sitePath = "http://dev.mapvendor.example/map/321/" + "sw.ver";
    			mSWTask = new MySWTask(sitePath);
        		String fileName = TeltelioConfig.PATH_GOU + File.separator + "sw.ver";
        		mSWTask.execute(fileName);
    		}    		
    	} else {
    		String lName = name + ".zip";
    		HttpLogUtils.info("startMap(), " + name + ", " + lName);
    		String baseMap = mEngLists[0] + ".zip";
    		
    		if (baseMap.equals(lName)) {//如果启动的是base文件，需要判断version文件是否需要更新，判断数据库
    			float softVer = HttpUtility.getSoftVersion(getApplicationContext());
    			// When the installed software is older than the remote version, an update
    			// broadcast is sent instead of downloading.
    			if (softVer >= mNewVer.mSoftVersion) {
    				//需要判断database中的status
    				long status = MapDBManager.queryStatusByName(this, baseMap);    				
    				// Only database status 0 or 3 leads to any action; with another status the
    				// request is dropped.
    				if ((status == 0) || (status == 3)) {
    					//版本不匹配则需要删除操作
    					if ((mOldVer != null) 
    							&& ((mOldVer.mMapVersion != mNewVer.mMapVersion) || (mOldVer.mSoftVersion != mNewVer.mSoftVersion))) {
    						stopDelNoMatchMap();
    						startDelNoMatchMap();
    					} else {//need down
    						startBaseMap();    						
    					}
    				}
    			} else {//软件版本需要更新
    				Intent intent = new Intent(MapDownloadService.ACTION_UPDATE);
    				intent.putExtra(MapDownloadService.CMDNAME, MapDownloadService.CMDUPDATE);
    				sendBroadcast(intent);
    			}
    		} else { //启动的是省级地图
    			//首先看资源目录下的[地图]文件是否存在
    			File f = new File(TeltelioConfig.PATH_GOU + File.separator + mEngLists[0]);
    			// An existing base map folder means its own sw.ver decides whether the province
    			// can be fetched.
    			if (f.isDirectory()) {
    				//若地图存在，需要判断地图的版本和code是否匹配，
    				String verPath = TeltelioConfig.PATH_GOU + File.separator + mEngLists[0] 
    						+ File.separator + "sw.ver";
    				HttpUtility.Version bVer = HttpUtility.readVerFile(verPath);
    				// If the base map's version file cannot be read, the request is dropped
    				// without any broadcast.
    				if (bVer != null) {
						if ((bVer.mMapVersion == mNewVer.mMapVersion) 
								&& (bVer.mSoftVersion == mNewVer.mSoftVersion) ) {
							//当目录下存在basemap，并且版本匹配，则可以下载省级文件。
							startProvMap(index, name);
						} else {//匹配不行
							float softVer = HttpUtility.getSoftVersion(getApplicationContext());
							if (softVer >= mNewVer.mSoftVersion) {
								//地图版本和code不匹配，需要删除目录
								//这个action是由service启动的
								Intent intent = new Intent(MapDownloadService.ACTION_UPDATE);
			    				intent.putExtra(MapDownloadService.CMDNAME, MapDownloadService.CMDDELSTOP);
			    				sendBroadcast(intent);
							} else {
								Intent intent = new Intent(MapDownloadService.ACTION_UPDATE);
			    				intent.putExtra(MapDownloadService.CMDNAME, MapDownloadService.CMDUPDATE);
			    				sendBroadcast(intent);
							}
						}   					
    				}
    			} else { //basemap不存在时
    				String lBaseMap = mEngLists[0] + ".zip";
    				//需要判断database中的status
    				long status = MapDBManager.queryStatusByName(this, lBaseMap);
    				// With no base map folder and status 0 or 3, the base map and the province are
    				// started together, unless the versions differ.
    				if ((status == 0) || (status == 3)) {    					
    					//判断软件版本是否匹配，不匹配则需要删除操作
    					if ((mOldVer != null) 
    							&& ((mOldVer.mMapVersion != mNewVer.mMapVersion) || (mOldVer.mSoftVersion != mNewVer.mSoftVersion))) {
    						stopDelNoMatchMap();
    						startDelNoMatchMap();
    					} else {
    						//start base map
    						startBaseMap();
    						startProvMap(index, name);    						
    					}
    				} else { //base map 在下载队列中
    					//判断软件版本是否匹配，不匹配则需要删除操作
    					if ((mOldVer != null) 
    							&& ((mOldVer.mMapVersion != mNewVer.mMapVersion) || (mOldVer.mSoftVersion != mNewVer.mSoftVersion))) {
    						stopDelNoMatchMap();
    						startDelNoMatchMap();
    					} else {
    						// Any other status takes this branch, and only the province is
    						// started.
    						startProvMap(index, name);
    					}
					}   				
    			}
    		}
    	} 
    }
	
	/**
	 * Skips a name that is already being fetched and starts the resource fetch if there is none.
	 * The sleep time uses the count minus one with a minimum of 1, so 3 running fetches give 40.
	 */
	private void startProvMap(int index, String name) {
		HttpLogUtils.info("startProvMap()");
		String url1 = "http://dev.mapvendor.example/map/321/" + name + ".zip";
		String url2 = "http://dev.mapvendor.example/map/321/" + name + ".zip";
		String fName = name + ".zip";
		String[] bUrl = { url1, url2 };
		if (!isInsideBase(TeltelioConfig.PATH_GOU, fName)) {
			HttpLogUtils.info("startProvMap(), invalid name: " + name);
			return;
		}
		
		try {
			boolean bfind = false;
			for (SiteSingleFileFetch item : mFetchList) {
				if (fName.equals(item.getFileName())) {
					bfind = true;
					break;
				}
			}
			if (bfind == false) {
				//check resource file and down
				if (mResFile == null) {
					startResFile();
				}
				SiteSingleFileFetch fileFetch = new SiteSingleFileFetch(getApplicationContext(), 
						index, bUrl, TeltelioConfig.PATH_GOU, fName);
				fileFetch.start();
				mFetchList.add(fileFetch);
				int cut = mFetchList.size();
				cut = cut - 1;
				if (cut < 1) {cut = 1;}
				HttpUtility.setSleepTime(cut * 20);	
			}
		} catch (IOException e) {
			e.printStackTrace();
		}			
	}
    
	/**
	 * 停止下载地图
	 * @param name
	 */
    private void stopMap(String name) {
    	HttpLogUtils.info("stopMap()");
    	
    	// Names arrive without an extension and are matched against fetch file names with .zip
    	// added.
    	String fileName = name + ".zip";
    	SiteSingleFileFetch object = null; 
    	boolean bBaseMap = false;
		if ((mEngLists != null) && (mEngLists[0] != null)) {
			String baseName = mEngLists[0] + ".zip";
			if (fileName.equals(baseName) == true) {//是base map 文件
				bBaseMap = true;
			}
		}
		if (bBaseMap == false) {
			for (SiteSingleFileFetch item : mFetchList) {
	    		if (fileName.equals(item.getFileName())) {
	    			object = item;
	    			// Stop is requested inside the loop, but the list is changed only after the
	    			// loop ends, which keeps the iteration valid.
	    			object.siteStop();
	    			break;
	    		}
	    	}
		}    	
    	if (bBaseMap) {//是base map
    		stopBaseMap();
    	} else {
	    	if (object != null) {
		    	mFetchList.remove(object);
		    	
				// Same wait-then-interrupt sequence as stopBaseMap: up to 200 ms, then interrupt.
				if (object.isAlive()) {
					try {
						object.join(200);
					} catch (Exception e) {}
				}
				if (object.isAlive()) {
					object.interrupt();
				}
	    	}	
    	}
    	
    	//重设休眠时间
		int cut = mFetchList.size();
		if (cut < 1) {cut = 1;}
		HttpUtility.setSleepTime(cut * 20);
    }
   
    private void stopAllMap() {
    	HttpLogUtils.info("stopAllMap()");
    	for (SiteSingleFileFetch item : mFetchList) {
    		item.siteStop();
    	}
    	// Threads are only asked to stop here, with no join or interrupt.
    	mFetchList.clear();
    }
    
    private void startZipMap(int index, String name) {
		HttpLogUtils.info("startZipMap()");
		// The .zip name is checked because that is the file the task will open.
		if (!isInsideBase(TeltelioConfig.PATH_GOU, name + ".zip")) {
			HttpLogUtils.info("startZipMap(), invalid name: " + name);
			return;
		}

		String zipFileName = TeltelioConfig.PATH_GOU + File.separator + name + ".zip";
		MyAsynZipTask task = new MyAsynZipTask(getApplicationContext(), index, 
						TeltelioConfig.PATH_GOU, zipFileName);
		mZipList.add(task);
		task.execute(0);
		
		HttpLogUtils.verb("startZipMap(), " + zipFileName);
	}
	
	private void stopZipMap(String name) {
		HttpLogUtils.info("stopZipMap()");
		
		String zipFileName = name + ".zip";
		for (MyAsynZipTask item : mZipList) {
			String fName = item.getZipFileName();
			// Matches by suffix because the stored name is a full path; the task stays in the list
			// until the receiver removes it.
			if (fName.endsWith(zipFileName)) {
				item.siteStop();
				break;
			}
		}
	}
	
	private void stopAllZipMap() {
		HttpLogUtils.info("stopAllZipMap()");
		for (MyAsynZipTask item : mZipList) {
			item.siteStop(); 
		}
		mZipList.clear();
	}
	
	/**
	 * start thread to delete no match map
	 */
	private void startDelNoMatchMap() {
		HttpLogUtils.info("startDelNoMatchMap()");
		
		// The flag is cleared before the thread starts so the first isDelStopped check does not
		// end the run at once.
		mDelMapStop = false;		
		mDelMapThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				delNoMatchProv();
			}
		});
		
		mDelMapThread.start();
	}
	
	private void stopDelNoMatchMap() {
		HttpLogUtils.info("stopDelNoMatchMap()");

		mDelMapStop = true;
		// Waits 100 ms once if the thread is still running, then interrupts it; the reference is
		// dropped either way.
		if ((mDelMapThread != null) && (mDelMapThread.isAlive())) {
			try {
				Thread.sleep(100l);
			} catch (InterruptedException e) {
			}
		}
		if ((mDelMapThread != null) && (mDelMapThread.isAlive())) {
			mDelMapThread.interrupt();
		}
		mDelMapThread = null;
	}
	
	/**
	 * delete single map directory
	 * @param position
	 * @return 
	 */
	private boolean deleteSingleProvinceMap(int position) {
		// Deletes the zip and a one-level map folder for mEngLists[position] between refresh
		// calls, then broadcasts status 0 with that name. The result is that of the last delete
		// tried, and it is false when neither exists.
		boolean result = false;
		String name = mEngLists[position];
		File zipFile = new File(TeltelioConfig.PATH_GOU + File.separator + name + ".zip");
		File mapDir = new File(TeltelioConfig.PATH_GOU + File.separator + name);
		JniMainGroup.MapDataStartRefreshData();
		//delete zip
		if ((zipFile.exists()) && (zipFile.isFile())) {
			result = zipFile.delete();
		}
		if ((mapDir.exists()) && (mapDir.isDirectory())) {
			File[] fArray = mapDir.listFiles();
			if (fArray != null) {
				for (File child : fArray) {
					child.delete();
				}
			}
			result = mapDir.delete();
		}
		JniMainGroup.MapDataEndRefreshData();
		String sName = name + ".zip";
		sendBroadcast(0, position, sName, 0, 0);
		return result;
	}
	
	private boolean isDelStopped() {
		// True after stopDelNoMatchMap sets the flag or after the thread is interrupted.
		return mDelMapStop || Thread.currentThread().isInterrupted();
	}
	
	/**
	 * delete no match province map
	 */
	private void delNoMatchProv() {
		HttpLogUtils.info("delNoMatchProv()");

		// Loads the downloaded version file when the version task has not filled it, for example
		// after a restart; if it is still null, nothing is deleted and no callback is made.
		if (mNewVer == null) {
			mNewVer = HttpUtility.readVerFile(TeltelioConfig.PATH_GOU 
							+ File.separator + "sw.ver");
		}
		if (mNewVer != null) {
			int pos = 0;
			boolean stopped = false;
			JniMainGroup.MapDataStartRefreshData();
			// pos follows each name's position in mEngLists, so the broadcasts carry the same
			// index as deleteSingleProvinceMap.
			for (String name : mEngLists) {	
				if (isDelStopped()) { 
					stopped = true;
					break;
				}
				//delete zip
				File zipFile = new File(TeltelioConfig.PATH_GOU + File.separator 
						+ name +".zip");
				// Every leftover zip is deleted, whatever its version.
				if ((zipFile.isFile() == true) && zipFile.exists()) {
					zipFile.delete();
					String sName = name + ".zip";
					sendBroadcast(0, pos, sName, 0, 0);
				}
				//delete maplist[]
				File f = new File(TeltelioConfig.PATH_GOU + File.separator + name);
				if (f.isDirectory()) {//if it is directory
					String verFile = TeltelioConfig.PATH_GOU + File.separator 
							+ name + File.separator + "sw.ver";
					//get old version
					HttpUtility.Version bVer = HttpUtility.readVerFile(verFile);
					//check version
					if ((bVer == null) || (bVer.mMapVersion != mNewVer.mMapVersion)) {
						File[] fArray = f.listFiles();
						if (fArray != null) {
							for (File child : fArray) {
								if (isDelStopped()) {
									stopped = true;
									break;
								} else {
									child.delete();
									try {
										// The pause of 20 ms after each file deletion spreads the
										// disk work out and gives a stop request a chance to land.
										Thread.sleep(20);
									} catch (InterruptedException e) {
										// The interrupt flag is restored so the next isDelStopped
										// check sees it and ends the loop.
										Thread.currentThread().interrupt();
									}
								}
							}
						}
						// The folder delete runs even after a stop in the middle of its files, and
						// then it fails on a non-empty folder.
						f.delete();
						String sName = name + ".zip";
						sendBroadcast(0, pos, sName, 0, 0);
					}
				}
				pos = pos + 1;
			}
			JniMainGroup.MapDataEndRefreshData();
			// Listeners are told only when the walk covered every name without being stopped.
			if ((mCallback != null) && !stopped) {
				mCallback.cbDelNoMatchProv();
			}
		}
	}
	
	/**
	 * check that a file name resolves to a location inside the base folder
	 */
	private static boolean isInsideBase(String base, String name) {
		// Compares canonical paths so that ".." and links are resolved first. With base /sd/map
		// and name "../x.zip" the result /sd/x.zip lacks the prefix /sd/map/ and is rejected; the
		// trailing separator also keeps /sd/mapx from matching.
		if (name == null) {
			return false;
		}
		try {
			String basePath = new File(base).getCanonicalPath();
			String filePath = new File(base + File.separator + name).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void sendBroadcast(int status, int index, String name,
			int pos, int length) {
		// Builds a progress broadcast on ACTION, which this service's receiver also gets; progress
		// and length are sent as long extras.
		Intent intent = new Intent(MapDownloadService.ACTION);
		intent.putExtra(INDEX, index);
		intent.putExtra(NAME, name);
		intent.putExtra(PROGRESS, (long) pos);
		intent.putExtra(FILE_LEN, (long) length);
		intent.putExtra(STATUS, (int) status);
		sendBroadcast(intent);
	}
	
	
	/**
	 * The stub holds the service weakly, so a bound client's reference does not keep the service
	 * object alive.
	 */
	private final IBinder mBinder = new ServiceStub(this);
	static class ServiceStub extends IMapDownloadService.Stub {
		WeakReference<MapDownloadService> mService;
		
		ServiceStub(MapDownloadService service) {
			mService = new WeakReference<MapDownloadService>(service);
		}
		
		@Override
		public void registerCB(IMapDownloadServiceCallback cb) {
			if (cb != null) {
				// Null callbacks are ignored; registration goes to the list created in onCreate.
				mService.get().mCallback.registerCB(cb);
			}
		}

		@Override
		public void unregisterCB(IMapDownloadServiceCallback cb) {
			if (cb != null) {
				mService.get().mCallback.unregisterCB(cb);
			}
		}
		
		@Override
		public void startApkFile(String apkName) {
			mService.get().startApkFile(apkName);
		}
		
		@Override
		public void startMap(int index, String name) {
			mService.get().startMap(index, name);
		}

		@Override
		public void stopMap(String name) {
			mService.get().stopMap(name);
		}

		@Override
		public void stopAllMap() {
			mService.get().stopAllMap();
		}

		@Override
		public void startZip(int index, String name) {
			mService.get().startZipMap(index, name);
		}

		@Override
		public void stopZip(String name) {
			mService.get().stopZipMap(name);
		}

		@Override
		public void stopAllZip() {
			mService.get().stopAllZipMap();
		}

		@Override
		public void deleteNoMatchMap() {
			// Same stop-then-restart order as the intent path, so only one deletion thread runs.
			mService.get().stopDelNoMatchMap();
			mService.get().startDelNoMatchMap();
		}

		@Override
		public boolean deleteSingleMap(int position) {
			// Runs on the binder thread and returns the delete result to the caller.
			return mService.get().deleteSingleProvinceMap(position);
		}
	}
}
