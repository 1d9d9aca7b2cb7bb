/*
 * Downloads one file over HTTP into a local path, resuming from the bytes already on disk, and
 * reports progress by broadcast and by status rows in MapDBManager. The constructor measures any
 * existing file and opens it for writing at that offset. run() probes each mirror URL with
 * getFileSize, takes the first that reports a length, and loops over ranged requests until the
 * file is complete or a stop is requested. siteStop and setStop set the shared stop flag and wake
 * the per-chunk wait so the loop exits promptly. getSiteFile is a separate blocking download that
 * always starts from byte zero.
 */
package com.teltelio.android.httpresume;

import android.content.Context;
import android.content.Intent;

import com.teltelio.android.provider.MapDBManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SiteSingleFileFetch extends Thread {
      
    /**
     * Both timeouts are in milliseconds, so 10 * 1000 is 10 seconds; BUFF_LENGTH is the chunk size
     * read per loop step, 20480 bytes.
     */
    public  static final int MAX_TIMEOUT_CONNECT = 10 * 1000;
    public  static final int MAX_TIMEOUT_READ    = 10 * 1000;
    public  static final int BUFF_LENGTH     = 1024 * 20;    
    
    private Context     mContext  = null;        
    private int         mIndex    = -1;
    private String[]    mUrlList  = null;
    private String      mPathName = null;
    private String      mFileName = null;
    /**
     * Next byte offset to write. It starts at the existing file's length and advances by what each
     * write reports, so it also serves as the progress value.
     */
    private long        mStartPos = 0;
    /**
     * Total size reported by the server, or 0 or a negative getFileSize code when no length is
     * known.
     */
    private long        mFileLength = 0;
    private boolean     mbDownOver = false;
    /**
     * Written by siteStop or setStop on the caller's thread and read by run() between chunks and
     * between connections.
     */
    private boolean     mbStop     = false;
    private FileRandomAccess mFileAccess = null;
	/**
	 * Monitor for thd_wait and the notify methods; a stop request notifies it to cut the throttle
	 * delay short.
	 */
	private Object 		mObject = new Object();

    public SiteSingleFileFetch(Context context, int index, String[]sURL, 
    			    			String sPathName, String sFileName) throws IOException {
    	mContext = context;
    	mIndex = index;
    	mUrlList = sURL;
    	mPathName = sPathName;
    	mFileName = sFileName;
    	File file = new File(mPathName + File.separator + mFileName);
        // Resume point: a 400-byte partial file makes the first request ask for bytes=400-. A
        // missing path or a directory leaves it at 0.
        if (file.exists() && file.isFile()) mStartPos = file.length();
        mFileAccess = new FileRandomAccess( file.getAbsolutePath(), mStartPos);
    }        
    
    public void run() {
		String mURL = null;
    	
    	HttpLogUtils.info("run()");
    	// Broadcasts the size stored by an earlier run, if any, before the network probe. It is
    	// then cleared so that only the probe result decides the path taken.
    	mFileLength = MapDBManager.querySizeByName(mContext, mFileName);
    	if (mFileLength > 0) sendBroadcast(2);
    	mFileLength = 0;

        // Mirrors are tried in order and the first positive length wins. If every mirror fails,
        // mFileLength keeps the last mirror's code and mURL stays null.
        for (String url : mUrlList) {
        	mFileLength = getFileSize(url);
        	if (mFileLength > 0) {
        		mURL = url;
        		break;
        	}
        }    	
        
        // The row is written before the length check, so a failed probe still records the file
        // with status 2.
        if (!MapDBManager.isFound(mContext, mFileName))	
        	MapDBManager.insert(mContext, mFileName, mFileLength, 2);
        else				
        	MapDBManager.update(mContext, mFileName, 2);
        HttpLogUtils.info("run(), mFileLength: " + mFileLength + ", " + mFileName);

        // Probe failures map to statuses: -1 (unknown length) sends 5, -2 (a reply other than
        // 200/206) sends 4, and a length of 0 sends 6.
        if (mFileLength <= 0) {
        	if (mFileLength == -1) {
            	HttpLogUtils.error("File Length is not known!");
            	sendBroadcast(5);
            }else if (mFileLength == -2) {
            	HttpLogUtils.error("File is not access!");
            	sendBroadcast(4);
            }else {
            	sendBroadcast(6);
            }
        } else {

	        // Indicate the file length for caller.
	        sendBroadcast(2);
	        // A file already as long as the server copy is reported complete, and the loop below
	        // is skipped.
	        if (mStartPos >= mFileLength) {
	        	mbDownOver = true;
	        	sendBroadcast(1);
	    		MapDBManager.update(mContext, mFileName, 1);
	    	}
	      
	        // Each pass opens a new ranged connection from the current offset. A pass whose stream
	        // ends early without an error reconnects from where it stopped.
	        while(mStartPos < mFileLength && !mbStop) {                                  
	            InputStream input = null;
	    		try {  
	                URL url = new URL(mURL);
	                String sProperty = "bytes=" + mStartPos + "-";
	                HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
	                httpConnection.setConnectTimeout(MAX_TIMEOUT_CONNECT);   
	                httpConnection.setReadTimeout(MAX_TIMEOUT_READ);
	                httpConnection.setRequestProperty("User-Agent", "NetFox");                
	                httpConnection.setRequestProperty("RANGE", sProperty);
	                input = httpConnection.getInputStream();
	                // A 200 reply to a request from a non-zero offset means the server ignored the
	                // range and is sending the whole body. Writing therefore restarts at offset 0
	                // on a reopened file.
	                if (mStartPos > 0 && httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
	                	mStartPos = 0;
	                	if (mFileAccess != null) mFileAccess.close();
	                	mFileAccess = null;
	                }

	    			// Null on every pass after the first, because the finally block closes the
	    			// file; it is reopened at mStartPos.
	    			if (mFileAccess == null) {
	    				mFileAccess = new FileRandomAccess( mPathName + File.separator + mFileName, mStartPos);
	    			}
	                
	                byte[] b = new byte[BUFF_LENGTH];
	                int nRead;
	                int nFinish = 0;         
	                HttpLogUtils.info("#start#Thread: " + Thread.currentThread().getId() + ", mbStop: " +  mbStop);
	                HttpLogUtils.info("#start#Thread: " + Thread.currentThread().getId() + ", startPos: " +  mStartPos + ", endPos: " +  mFileLength);
	                // The stop flag and the length are checked before every read, so a stop takes
	                // effect within one chunk. The wait before each write throttles by
	                // HttpUtility.getSleepTime(); a negative value blocks until a stop notifies
	                // the monitor.
	                while(!mbStop && mStartPos < mFileLength && (nRead = input.read(b, 0, BUFF_LENGTH)) > 0) {
	                	thd_wait(HttpUtility.getSleepTime());
	                	// Progress advances by the count that write returns. Every chunk then
	                	// sends a status 2 broadcast carrying the new offset.
	                	mStartPos += mFileAccess.write(b, 0, nRead);
	                	sendBroadcast(2);
					}  
	                if ((mStartPos)>=mFileLength) {
	                	nFinish = 1;
	                }
	                if (nFinish == 1) {
	                	HttpLogUtils.info("#over#Thread: " + Thread.currentThread().getId() + ", startPos: " +  mStartPos + ", endPos: " +  mFileLength);
	                	mbDownOver = true;
	                }
	            } catch (MalformedURLException e) {
	                e.printStackTrace();
	                mbStop = true;
	            } catch (Exception e) {
	                e.printStackTrace();
	                mbStop = true;
	            } finally {
	                if (input != null) {
	                    try {
	                        input.close();
	                    } catch (IOException e) {                	
	                        e.printStackTrace();
	                    }                	
	                }
	                // Closing on every pass keeps at most one handle open. It also forces the next
	                // pass to reopen the file at the updated offset.
	                closeFileAccess();
	            }
	        }
	        
	        // Final status: 1 when complete, 3 when stopped with a partial file on disk, and 0
	        // when stopped with no file present.
	        if (mbDownOver) {
	        	sendBroadcast(1);
	    		MapDBManager.update(mContext, mFileName, 1);
	    	} else if (mbStop) {
	        	File file = new File(mPathName + File.separator + mFileName);
	        	if (file.isFile()) {
	        		sendBroadcast(3);
	    			MapDBManager.update(mContext, mFileName, 3);
	        	} else {
	        		sendBroadcast(0);
	    			MapDBManager.update(mContext, mFileName, 0);
	        	}
	        }
        }
        // Also closes the file the constructor opened when the loop never ran.
        closeFileAccess();
    }

    private void closeFileAccess() {
        if (mFileAccess != null) {
        	try {
        		mFileAccess.close();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        	mFileAccess = null;
        }
    }
    
    /**
     * Every broadcast carries the same extras. The key "proresss" holds the byte offset and
     * "filelength" the total, so a receiver can derive a percentage; for example, 400 of 1000 is
     * 40%.
     */
    private void sendBroadcast(int status) {
        Intent intent = new Intent("com.teltelio.android.map.down.service.action");
        intent.putExtra("index", mIndex);
        intent.putExtra("name", mFileName);
        intent.putExtra("proresss", mStartPos);
        intent.putExtra("filelength", mFileLength);
        intent.putExtra("status", status);
        mContext.sendBroadcast(intent);        	
    }

    /**
     * Returns the content length, -2 if the server does not answer with 200/206,
     * or -1 if the length is unknown or the request failed.
     */
    public static long getFileSize(String sURL) {
        // Starts at -1, so any exception falls through to the failed-request result.
        long nFileLength = -1;
        HttpURLConnection httpConnection = null;
        try {
            URL url = new URL(sURL);                        
            httpConnection = (HttpURLConnection)url.openConnection();
            httpConnection.setConnectTimeout(MAX_TIMEOUT_CONNECT);            
            httpConnection.setRequestProperty("User-Agent", "NetFox");
            int responseCode = httpConnection.getResponseCode();                        
            // Any reply other than 200 or 206, for example 404 or 204, returns -2.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL
                    || responseCode >= 400) {
                return -2;
            }
            nFileLength = httpConnection.getContentLength();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }catch (IOException e) {
              e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpConnection != null) httpConnection.disconnect();
        }
        return nFileLength;
    }
    
	/**
	 * Downloads sURL to sPathName from byte zero. Returns true only if the bytes written reach the
	 * length that getFileSize reported; returns false when the size probe fails or any exception
	 * occurs.
	 */
	public static boolean getSiteFile(String sURL, String sPathName) {
		HttpLogUtils.info("getSiteFile(), " + sURL + ", " + sPathName);
		boolean bResult = false;
		String sProperty;
		long nFileLength = getFileSize(sURL);
		long startPos = 0; 
		long endPos = 0;
		if (nFileLength <= 0) return false;

		InputStream input = null;
		FileRandomAccess fileAccess = null;
		try {  
            File file = new File(sPathName);
            // Opening a FileOutputStream without append truncates an existing file to zero length,
            // so stale bytes from an earlier download cannot remain past the new end.
            if (file.isFile()) new FileOutputStream(file).close();
            if (!file.isFile()) file.createNewFile();            
            startPos = 0; 
            endPos = nFileLength;
            HttpLogUtils.info("getSiteFile(), " + startPos + ", " + endPos + ", " + sPathName);
            URL url = new URL(sURL);
            sProperty = "bytes=" + startPos + "-";
            HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
            httpConnection.setConnectTimeout(MAX_TIMEOUT_CONNECT);   
            httpConnection.setReadTimeout(MAX_TIMEOUT_READ);
            httpConnection.setRequestProperty("User-Agent", "NetFox");                
            httpConnection.setRequestProperty("RANGE", sProperty);
            input = httpConnection.getInputStream();
			fileAccess = new FileRandomAccess( sPathName, startPos);
            byte[] b = new byte[BUFF_LENGTH];
            int nRead;                        
            // Unlike run(), this loop has no throttle, stop check or reconnect, so a stream that
            // ends short leaves bResult false.
            while(startPos < endPos && (nRead = input.read(b, 0, BUFF_LENGTH)) > 0) {             	
            	startPos += fileAccess.write(b, 0, nRead); 
			}              
            bResult = startPos >= endPos;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {                	
                    e.printStackTrace();
                }                	
            }
            if (fileAccess != null) {
            	try {
            		fileAccess.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }                	
            }
        }
        return bResult;
    }
	
    /**
     * A negative msecs waits until notified; otherwise the wait lasts at most msecs milliseconds.
     * An interrupt is only logged, so the caller carries on.
     */
    private void thd_wait(long msecs) {
        synchronized (mObject) {
            try {
                if (msecs < 0) {
					mObject.wait();
                } else {
					mObject.wait(msecs);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
	
	private void thd_notify() {		
		synchronized (mObject) {
			mObject.notify();
		}
	}

	private void thd_notifyAll() {		
		synchronized (mObject) {
			try {
				mObject.notifyAll();
			} catch (IllegalMonitorStateException e) {

			}
		}
	}

	/**
	 * Sets the flag and then wakes the waiter, so run() stops after writing the chunk it already
	 * holds.
	 */
	public void siteStop() {		
		HttpLogUtils.verb("siteStop()");
		mbStop = true;
		thd_notifyAll();
	}
	
    /**
     * setStop(false) only clears the flag; it does not restart a thread whose run() has already
     * returned.
     */
    public void setStop(boolean value) {
        mbStop = value;
        if (mbStop) thd_notify();
    }
    
    public boolean isStop() {
        return mbStop;
    }
    
    public boolean isDownOver() {
        return mbDownOver;
    }
    
    public String getFileName() {
        return mFileName;
    }    
}
