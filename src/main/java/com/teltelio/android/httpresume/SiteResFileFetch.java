/*
 * Downloads two fixed resource files into a folder on its own thread, resuming from whatever
 * length each file already has on disk. run probes each mirror in turn for the file sizes and
 * records every file it finds in MapDBManager. It then fetches the missing byte ranges with
 * downResFile and finally stores each file's database status by whether its on-disk length reached
 * the remote size. The volatile stop flag, set from another thread, is checked in the probing and
 * download loops.
 */
package com.teltelio.android.httpresume;

import android.content.Context;

import com.teltelio.android.provider.MapDBManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SiteResFileFetch extends Thread {
	public final static int MAX_TIMEOUT_CONNECT = 10000; //10s
	public final static int MAX_TIMEOUT_READ = 10000; //10s
	/**
	 * Read chunk of 20480 bytes.
	 */
	public static final int BUFF_LENGTH = 20480;
	
	/**
	 * Index i of these arrays describes file mRFileName[i]; mRStartPos holds the bytes already on
	 * disk and mRFsLength the remote size, which stays 0 until a mirror reports it.
	 */
	private long[] mRStartPos = new long[2];
    private long[] mRFsLength = new long[2];
    private String[] mRFileName = new String[2];
    
	private Context mContext = null;
	private String mPathName = null;
	
	/**
	 * Volatile, so a siteStop call from another thread is seen by the running loops.
	 */
	private volatile boolean mbStop = false;
	/**
	 * Set only at the end of run; true when no file's recorded length is below its known size.
	 */
	private boolean mbDownOver = false;
	
	public SiteResFileFetch(Context context, String sPath) throws IOException {
		mContext = context;
		mPathName = sPath;
	}

	@Override
	public void run() {
		HttpLogUtils.info("run()");
		
		String[] resUrlList = {
				"http://res1.example/files",
				"http://res2.example/dbank/?path=",
		};
		
		mRFileName[0] = "jhwrdic.dat";
        mRFileName[1] = "Resource.irf";
		
        //1.获取断点位置
        for (int i=0; i<2; i++) {
        	// An existing file's length becomes its resume offset; a missing file keeps offset 0.
        	File file = new File(mPathName + File.separator + mRFileName[i]);
        	if (file.isFile()) {
        		mRStartPos[i] = file.length();
        	}
        }
        
        //2.获取文件大小
        String[] resSiteList = new String[2];
        
        // Mirrors are tried in order, and a file already sized by an earlier mirror is skipped, so
        // each file is fetched from the first mirror that reports a positive size.
        for (String resSite : resUrlList) {
        	if (mbStop) {
        		break;
        	}
        	
        	for (int i=0; i<2; i++) {
        		if (mbStop) {
        			break;
        		}
        		
        		if (mRFsLength[i] > 0) {
        			continue;
        		}
        		String sUrl = resSite + File.separator + mRFileName[i];
        		// A result of zero or less counts as unknown, and the next mirror is tried for
        		// that file.
        		mRFsLength[i] = SiteSingleFileFetch.getFileSize(sUrl);
        		
        		if (mRFsLength[i] > 0) {
        			resSiteList[i] = resSite;
        			
        			// 更新数据库，如果没有则插入，如果有则更新
        			if (!MapDBManager.isFound(mContext, mRFileName[i])) {
        				// A new file is inserted with its size and status 2; a known one only has
        				// its status set to 2.
        				MapDBManager.insert(mContext, mRFileName[i], mRFsLength[i], 2);
        			}
        			else {
        				MapDBManager.update(mContext, mRFileName[i], 2);
        			}
        		}
        	}
        }
        
        //3.下载资源索引文件
        for (int i=0; i<2; i++) {
        	if (mbStop) {
        		break;
        	}
        	
        	// Skips files that no mirror sized and files whose local length already covers the
        	// remote size.
        	if (mRFsLength[i] <= 0 || mRStartPos[i] >= mRFsLength[i]) {
        		continue;
        	}
    		String sUrl = resSiteList[i] + File.separator + mRFileName[i];
    		String sPathName = mPathName + File.separator + mRFileName[i];
    		
    		// 待下载的文件起始位置和大小已经设定
    		downResFile(sUrl, sPathName, mRStartPos[i], mRFsLength[i]);
    		// Re-reads the length from disk, since downResFile returns nothing, so step 4 judges
    		// each file by what was actually written.
    		mRStartPos[i] = new File(sPathName).length();
        }
        
        //4.设置下载完成标记变量
        mbDownOver = true;
        // Status 3 is stored for each file still short of its size and 1 otherwise; a file never
        // sized has 0 of 0 bytes and gets 1.
        for (int i=0; i<2; i++) {
        	if (mRStartPos[i] < mRFsLength[i]) {
        		mbDownOver = false;
        		
        		// 更新数据库
        		MapDBManager.update(mContext, mRFileName[i], 3);
        	}
        	else {
        		// 更新数据库
        		MapDBManager.update(mContext, mRFileName[i], 1);
        	}
        }
	}
	
	/**
	 * Repeats ranged requests until iStartPos reaches iFsLength, a stop is requested, or an
	 * attempt makes no progress.
	 */
	private void downResFile(String sSiteUrl, String sPathName, long iStartPos, long iFsLength) {
		while (iStartPos < iFsLength && !mbStop) {
			long iTryPos = iStartPos;
			InputStream is = null;
			FileRandomAccess randFile = null;
			
			// Declared inside the loop, so it is false on every attempt and each attempt opens a
			// new FileRandomAccess.
			boolean bFirstRead = false;
			
			try {
				URL url = new URL(sSiteUrl);
				// Requests bytes from the current offset to the end, e.g. "bytes=40960-" after two
				// full 20480-byte chunks.
				String sProperty = "bytes=" + iStartPos + "-";
				
				HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setConnectTimeout(MAX_TIMEOUT_CONNECT); //10s
				httpConnection.setReadTimeout(MAX_TIMEOUT_READ);
				httpConnection.setRequestProperty("User-Agent", "NetFox");
				httpConnection.setRequestProperty("RANGE", sProperty); // 从指定位置开始下载
				
				is = httpConnection.getInputStream();
				// A server that ignores the range answers with a code other than 206 Partial
				// Content and sends the whole file, so writing restarts at offset 0.
				if (iStartPos > 0 && httpConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					iStartPos = 0;
				}
				
				if (!bFirstRead) {
					bFirstRead = true;
					randFile = new FileRandomAccess(sPathName, iStartPos);
				}
				
				byte[] buffer = new byte[BUFF_LENGTH];
				int nRead = 0;
				
				// Advances by the count that write returns, not by nRead, and stops once iFsLength
				// is reached even if the server keeps sending.
				while (!mbStop && iStartPos < iFsLength && (nRead = is.read(buffer, 0, BUFF_LENGTH)) > 0) {
					int pos = randFile.write(buffer, 0, nRead);
					
					iStartPos += (long) pos;
					
					HttpUtility.sleep();
				}
			}
			catch (MalformedURLException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (is != null) {
					try {
						is.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if (randFile != null) {
					try {
						randFile.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Retries end when an attempt leaves iStartPos where it began, as when the connection
			// fails before any byte is read; otherwise the next attempt resumes from the new
			// offset.
			if (iStartPos == iTryPos) {
				break;
			}
		}
	}
	
	public void siteStop() {
		HttpLogUtils.verb("siteStop()");
		mbStop = true;
	}
	
	public void setStop(boolean value) {
		mbStop = value;
	}
	
	public boolean isStop() {
		return mbStop;
	}
	
	public boolean isDownOver() {
		return mbDownOver;
	}

}
