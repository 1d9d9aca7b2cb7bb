/*
 * Bound service that checks for a newer app build and downloads it. checkVersion runs a background
 * task that fetches the version XML with SiteSingleFileFetch.getSiteFile, parses it into mData and
 * compares its version with the installed one. When the remote version is newer, it broadcasts
 * ACTION with command=update. startApkFile then downloads the package from the two URLs in mData
 * on a SiteSingleFileFetch thread; that thread's status broadcasts reach mProgressReceiver, and
 * status 1 posts a message that opens the package installer. Clients reach these methods through
 * ServiceStub.
 */
package com.teltelio.android.httpresume;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.provider.MapDBManager;
import com.teltelio.settings.configs.TeltelioConfig;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class SoftUpdateService extends Service {

	public static final String TAG = "SoftUpdateService";
	
	public static final String ACTION = "com.teltelio.android.soft.update.action";
	public static final String COMMAND = "command";
	public static final String UPDATE  = "update";
	public static final String NAME    = "name";
	
	private SiteSingleFileFetch mInstance = null;
	private MyAsynTask mTask = null;
	private SoftVersion mData = null;
	private String  mSoftVer  = null;
	private boolean mbToast = false;
	
	public static final boolean DBG = true;
	                
    private static final int MSG_INSTALL_PKG = 1;
    
    /**
     * Android creates services on the main thread, so this handler uses the main looper; the
     * receiver posts to it to launch the installer.
     */
    private Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {            
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_INSTALL_PKG:
                	try {
                		String name = (String)(msg.obj);
	                	String fileName = TeltelioConfig.PATH_GOU + File.separator + name;
	                	Intent intent = new Intent(Intent.ACTION_VIEW);
	                    // NEW_TASK is required because a Service has no activity task in which to
	                    // start the installer.
	                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    intent.setDataAndType(Uri.fromFile(new File(fileName)), 
	                            "application/vnd.android.package-archive");
	                    startActivity(intent);
                	} catch (ActivityNotFoundException e) {
		                e.printStackTrace();
                	}

                    break;                
                default:
            break;
        }
    }};	
                    
    @Override
    public void onCreate() {
        super.onCreate();
        if (DBG) Log.v(TAG, "onCreate()");
        
        //init broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.teltelio.android.map.down.service.action");
        registerReceiver(mProgressReceiver, filter);

	    // Each creation clears the database row and any package file left by a previous run, so a
	    // later download starts from zero rather than resuming.
	    MapDBManager.
	    	delete(this, "TelteLioOutdoor.apk");
   	
	    File file = new File(TeltelioConfig.PATH_GOU + 
	    					 File.separator + "TelteLioOutdoor.apk");
	    if (file.isFile()) {
	    	file.delete();
	    }
	            
        //Set the current version
        String versionName = getCurrSoftVersion(this);
        // An empty name, from a failed package lookup, falls back to a string resource.
        // compareVersion then reads that string's leading digits, or 0 if it has none.
        if (TextUtils.isEmpty(versionName)) {
        	versionName = getString(R.string.go_unknown);
        }
        mSoftVer = versionName;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DBG) Log.v(TAG, "onDestroy()");
        // unregister mProgressReceiver
        if (mProgressReceiver != null) {        	
        	unregisterReceiver(mProgressReceiver);
        	mProgressReceiver = null;
        }
        // Stops the fetch thread and wakes its throttle wait; the thread finishes its current
        // chunk on its own.
        if (mInstance != null) mInstance.siteStop();
        mInstance = null;
    }     
        
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
                
    /**
     * Results arrive asynchronously: mData is set in the background, and the outcome is broadcast
     * or toasted in onPostExecute. bToast controls only the no-update toast.
     */
    public void checkVersion(boolean bToast) {
        if (DBG) Log.v(TAG, "checkVersion()");        
        mbToast = bToast;
        mTask = new MyAsynTask("http://updates.example/map/sw/outdoor/android/sw_v1.xml");         
        mTask.execute(TeltelioConfig.PATH_GOU + 
        			  File.separator + "sw_v1.xml");
    }
    
    public void startApkFile(String path, String apkName) {
    	if (DBG) Log.v(TAG, "startApkFile()");        
    	// A fetch starts only when none exists or the existing one has its stop flag set;
    	// otherwise the call does nothing. A new instance resumes from the bytes already on disk.
    	if (mInstance == null || mInstance.isStop()) {
    		mInstance = null;        
    		try {        			
    			// The mirror URLs come from mData, which only a successful checkVersion run sets;
    			// url1 is tried before url2.
    			String[] url = {mData.getUrl1(), mData.getUrl2()};       			
		    	mInstance = new SiteSingleFileFetch( getApplicationContext(), -1, url,
		    								   TeltelioConfig.PATH_GOU, "TelteLioOutdoor.apk");
			    mInstance.start();			     
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }

    public void stopApkFile() {
    	if (DBG) Log.v(TAG, "stopApkFile()");
    	if (mInstance != null) mInstance.siteStop();
    	mInstance = null;
    }
    
    public String getApkSize() {
    	return (mData != null ? mData.getSize() : "0.0KB");
    }
    
    public boolean isStop() {
    	// True before any download starts and after stopApkFile, because both leave mInstance
    	// null.
    	return mInstance == null || mInstance.isStop();
    }
    
    static public String getCurrSoftVersion(Context context) {    	
    	PackageManager pm = context.getPackageManager();
    	String versionName = "";
    	try {
    		PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);			
    		versionName = pi.versionName;
    		int    versionCode = pi.versionCode;
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	return versionName;
    }
    
    /**
     * Compares dot-separated numeric parts left to right, padding the shorter list with zeros.
     * "1.10.2" against "1.9" gives 10 - 9 = 1 at the second part, so a positive result means v1 is
     * newer; "2.0" against "2" gives 0.
     */
    private static int compareVersion(String v1, String v2) {
    	String[] a = v1.trim().split("\\.");
    	String[] b = v2.trim().split("\\.");
    	for (int i = 0; i < Math.max(a.length, b.length); i++) {
    		int diff = versionPart(a, i) - versionPart(b, i);
    		if (diff != 0) return diff;
    	}
    	return 0;
    }
    
    private static int versionPart(String[] parts, int i) {
    	if (i >= parts.length) return 0;
    	// Keeps only the leading digits: "3beta" becomes 3 and "rc1" becomes 0. A part too long
    	// for an int also yields 0.
    	String s = parts[i].trim().replaceAll("\\D.*", "");
    	try {
    		return s.length() == 0 ? 0 : Integer.parseInt(s);
    	} catch (NumberFormatException e) {
    		return 0;
    	}
    }
    
    /**
     * Receives every SiteSingleFileFetch broadcast but acts only on status 1 for the package file,
     * handing the install to mHandler.
     */
    public BroadcastReceiver mProgressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {                     		
            String action = intent.getAction();           
            if ("com.teltelio.android.map.down.service.action".equals(action)) {

    	    	int    mIndex    = intent.getIntExtra("index", -1);
	    	    String mName 	 = intent.getStringExtra("name");
	    		int    mStatus   = intent.getIntExtra("status", 0);
	    		
	    		// status 1: download complete
	    		if (mStatus == 1) {
	    			if (mName.equals("TelteLioOutdoor.apk")) {
	    				Message msg = mHandler.obtainMessage(MSG_INSTALL_PKG);
	    				msg.obj = mName;
	    				mHandler.sendMessage(msg);
	    			}
	    		}
            }
        }
    };
    
	public class MyAsynTask extends AsyncTask<String, Integer, Boolean> {
		private String mSitePath   = null;
		private String mPathName   = null;
    	
    	public MyAsynTask(String sSitePath) {    		
			mSitePath = sSitePath;			    		
    	}
		
		/**
		 * Runs off the main thread. It downloads the XML to params[0], then parses the fixed path
		 * under PATH_GOU, which is the same file when checkVersion supplies the argument.
		 */
		@Override
	    protected Boolean doInBackground(String... params) {			
	    	boolean bResult = false;
	    	if (DBG) Log.v(TAG, "doInBackground()");
	    	mPathName = params[0];
	    	bResult = SiteSingleFileFetch.getSiteFile(mSitePath, mPathName);
	    	if (bResult) {
	    		String authPath = TeltelioConfig.PATH_GOU + 
	    					      File.separator + "sw_v1.xml";
	    		ParseSoftVerHandler parse = new ParseSoftVerHandler(); 
	            parse.initRead( getApplicationContext(), authPath, "UTF-8");
	            mData = parse.parse();
	            parse.unInitRead();
	    	}
			return bResult;
	    }   
	
	    @Override
	    protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);
	        if (DBG) Log.v(TAG, "onPostExecute(), result: " + result);
	        // The XML is kept only when an update is offered; otherwise it is deleted, so the next
	        // check fetches a fresh copy.
	        if (result) {
	            if (mData != null && mData.getVersion() != null &&
	            		compareVersion(mData.getVersion(), mSoftVer) > 0) {            
	            	Intent actIntent = new Intent(ACTION);
	            	actIntent.putExtra(COMMAND, UPDATE);
	        		sendBroadcast(actIntent); 
	            } else {
			    	File file = new File(TeltelioConfig.PATH_GOU + 
			    						 File.separator + "sw_v1.xml");
				    if (file.isFile()) file.delete();
				    if (mbToast) {
				    	Toast.makeText(getApplicationContext(), 
			            		       getString(R.string.setting_soft_not_update),
			            		       Toast.LENGTH_LONG).show();
				    }
	            }
	        } else {
		    	File file = new File(TeltelioConfig.PATH_GOU + 
		    						 File.separator + "sw_v1.xml");
			    if (file.isFile()) file.delete();
	        }
	    }
	}
	
    /**
     * Holds the service through a WeakReference so the binder alone does not keep the service
     * reachable. Each call forwards to the service method of the same name.
     */
    static class ServiceStub extends ISoftUpdateService.Stub {
            WeakReference<SoftUpdateService> mService;
            
            ServiceStub(SoftUpdateService service) {
                        mService = new WeakReference<SoftUpdateService>(service);
    }
                        
    public void chkSoftVersion(boolean bToast) {
        mService.get().checkVersion(bToast);
    }
    
    public void startApkFile(String path, String apkName) {
    	mService.get().startApkFile(path, apkName);
    }

    public void stopApkFile() {
    	mService.get().stopApkFile();
    }
    
    public String getApkSize() {
    	return mService.get().getApkSize();
    }
    
    public boolean isStop() {
    	return mService.get().isStop();
    }
    }
    
    private final IBinder mBinder = new ServiceStub(this);
}
