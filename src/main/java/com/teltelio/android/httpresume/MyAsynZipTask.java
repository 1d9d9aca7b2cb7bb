/*
 * Extracts a zip archive into an output folder on an AsyncTask worker thread and reports progress
 * through broadcast Intents tagged with the task's index. doInBackground makes two passes: a
 * ZipInputStream pass counts entries and sums file sizes into mSumFile and mTotalSum, then a
 * ZipFile pass writes each entry while adding to mCurrSum. onPostExecute compares mCurrSum with
 * mTotalSum to decide whether extraction is complete. The stop flag, set through siteStop or
 * setStop, ends the loops and switches onPostExecute to cleanup.
 */
package com.teltelio.android.httpresume;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class MyAsynZipTask extends AsyncTask<Integer, Integer, String> {
	/**
	 * Copy buffer of 204800 bytes, allocated anew for each extracted entry.
	 */
	private static final int BUFFER_LEN = 200*1024;
	private Context mContext = null;

	private String mZipFileName;  //Zip文件名
	private String mOutFilePath;  //解压到某个路径
	
	private int mIndex = -1;
	/**
	 * Checked by every loop in doInBackground, and read again in onPostExecute to choose between
	 * finishing and cleanup.
	 */
	private boolean mbStop = false; 
	/**
	 * Set only in onPostExecute, once extraction counts as complete; exposed by isParseFinish.
	 */
	private boolean mParseFinish = false;
	
	private int mIdxFile = 0;     //Zip包内条目索引，包括目录，从1开始
	private int mSumFile = 0;     //Zip包内条目总个数，包括目录
	private long mCurrSum = 0;    //Zip包解压工作量
	private long mTotalSum = 0;   //Zip包解压总工作量
	
	/**
	 * Creates the output folder at once, with any missing parents, so it exists before any entry
	 * is written.
	 */
	public MyAsynZipTask(Context contxt, int index, String sOutPath, String sZipFileName) {
		mContext = contxt;
		mIndex = index;
		mOutFilePath = sOutPath;
		mZipFileName = sZipFileName;
		
		File folder = new File(mOutFilePath);
		if (!folder.isDirectory()) {
			folder.mkdirs();
		}
		
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(Integer... params) {
		
		// Counts entries in the first pass only to throttle the progress broadcasts.
		int index=0;
		ZipInputStream zipInput = null;
		
		try {
			FileOutputStream fileWriter;
			InputStream is;
			
			File zipFN = new File(mZipFileName);
			
			// The first pass streams the archive in order to total the work before anything is
			// written.
			zipInput = new ZipInputStream(new FileInputStream(zipFN));
			
			sendBroadcast(7); //正在解压数据
			
			ZipEntry zipEntry;
			long sumTmp = 0;
			int cntTmp = 0;
			while ((zipEntry = zipInput.getNextEntry()) != null && !mbStop) {
				cntTmp++;
				
				if (!zipEntry.isDirectory()) {
					// Directories add no bytes; only the file sizes reported by getSize go into
					// the running total.
					sumTmp += zipEntry.getSize();
				}

				// 这里降低一下通知频率，避免非有意义的频繁通知
				if (++index % 2 == 0) {
					// Uses the overload that takes an explicit total, because mTotalSum is not set
					// until this pass ends; with five entries this fires after the second and the
					// fourth.
					sendBroadcast(10, sumTmp);
				}
			}

			mSumFile = cntTmp;
			mTotalSum = sumTmp;
			
			// The second pass reopens the same archive with ZipFile to read each entry's data; the
			// ZipInputStream stays open until the outer finally.
			ZipFile zipFile = new ZipFile(mZipFileName);
			Enumeration<?> zipEntries = zipFile.entries();
			
			while (zipEntries.hasMoreElements() && !mbStop) {
				ZipEntry entry = (ZipEntry) zipEntries.nextElement();
				
				String szName = entry.getName();
				// Running 1-based position among all entries, directories included, logged against
				// mSumFile.
				mIdxFile++;
				HttpLogUtils.info("mIdxFile: " + mIdxFile + ", mSumFile: " + mSumFile); 
				if (entry.isDirectory()) {
					// 去掉目录名末尾的分隔符
					szName = szName.substring(0, szName.length() - 1);
					// Directory names end in a separator, so "maps/" becomes "maps" before it is
					// joined to the output path; folders that resolve outside that path are not
					// created.
					File folder = new File(mOutFilePath + File.separator + szName);
					if (isInsideOutPath(folder)) {
						folder.mkdirs();
					}
					continue;
				}
						
				// Entries whose canonical path falls outside the output folder are skipped and add
				// nothing to mCurrSum.
				File file = new File(mOutFilePath + File.separator + szName);
				if (!isInsideOutPath(file)) {
					continue;
				}
				if (file.isFile()) {
					// 检查文件大小一致性,如果大小相同则跳过，否则重新写入文件
					long filSize = file.length();
					// An existing non-empty file whose length equals the entry size is kept and
					// counted toward mCurrSum, which lets a rerun resume; a size mismatch falls
					// through and the file is overwritten.
					long zipSize = entry.getSize();
					if (filSize != 0 && filSize == zipSize) {
						HttpLogUtils.verb("zipEntries()" + ", " + filSize + ", " + zipSize);
						mCurrSum += filSize;
						continue;
					}
				}
				else {
					// createNewFile throws when the parent is missing, so the parents are made and
					// the create is retried; a second failure propagates to the outer catch and
					// ends extraction.
					try {
						file.createNewFile();
					}
					catch (IOException e1) {
						// Assume parent directory doesn't exist!
						file.getParentFile().mkdirs();
						file.createNewFile();
					}
				}
				
				is = null;
				fileWriter = null;
				int numRead = 0;

				byte[] buffer = new byte[BUFFER_LEN];
				
				try {
					// Opening the FileOutputStream truncates the file, so a partial or mismatched
					// copy is rewritten from its start.
					fileWriter = new FileOutputStream(file);
	
					is = zipFile.getInputStream(entry);
					
					// Each chunk is flushed, added to mCurrSum and broadcast, then
					// HttpUtility.sleep(20) paces the loop; a stop leaves the current file partly
					// written.
					while ((numRead = is.read(buffer)) != -1 && !mbStop) {
					    fileWriter.write(buffer, 0, numRead);
					    fileWriter.flush();
					    
					    mCurrSum += numRead;
					    
					    //发送解压进度广播
					    sendBroadcast(10);
					    HttpUtility.sleep(20);
			        }
				}
				catch (FileNotFoundException e) {
				}
				catch (IOException e) {
				}
				finally {
					if (is != null) {
						try {
							is.close();
						}
						catch (IOException e) {
						}
					}
					
					if (fileWriter != null) {
						try {
							fileWriter.close();
						}
						catch (IOException e) {
						}
					}
				}
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			
			sendBroadcast(11); //解压失败
		}
		catch (IOException e) {
			e.printStackTrace();
			
			sendBroadcast(11); //解压失败
		}
		finally {
			if (zipInput != null) {
				try {
					zipInput.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The result is always null; onPostExecute works from the fields instead.
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
	}

	/**
	 * Runs on the main thread after doInBackground returns.
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		File zipFN = new File(mZipFileName);
		
		// The folder checked and cleaned is the archive path without its .zip suffix, so a.zip in
		// some folder gives a sibling folder "a", not mOutFilePath.
		String zipName = getZipFileName();
		if (zipName.endsWith(".zip")) {
			zipName = zipName.substring(0, zipName.length() - ".zip".length());
		}
		
		File folder = new File(zipName);
		
		if (!mbStop) {
			// Completion needs both that folder to exist and mCurrSum to have reached mTotalSum;
			// only then is status 8 sent and the archive deleted, otherwise nothing is broadcast.
			if (folder.exists() && mCurrSum >= mTotalSum) {
				mParseFinish = true;
				sendBroadcast(8);
				if (zipFN.isFile()) {
					zipFN.delete();
				}
			}
			
			return;
		}
		
		// If mbStop == true, do below.
		if (folder.isDirectory()) {
			// Delete the entries directly in the folder
			File[] fileList = folder.listFiles();
			// Only direct children are removed, and File.delete does not remove a non-empty
			// subfolder.
			if (fileList != null) {
				for (File file : fileList) {
					file.delete();
				}
			}
			
			// Then delete it
			folder.delete();
			
			// Status 9 is sent whenever the path was a directory, whether or not the deletes
			// succeeded.
			sendBroadcast(9);
		}
	}
	
	/**
	 * Compares canonical paths so ".." segments are resolved first; the base gets a trailing
	 * separator for the prefix test, so with base /out the target /out/a passes but /outside does
	 * not.
	 */
	private boolean isInsideOutPath(File file) throws IOException {
		String base = new File(mOutFilePath + File.separator).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	
	/**
	 * Used while totals are still being counted: the extras carry mIndex, mCurrSum under key
	 * "proresss", the given total under "filelength", and the status.
	 */
	private void sendBroadcast(int status, long totalSum) {
		Intent intent = new Intent("com.teltelio.android.map.zip.service.action");
		intent.putExtra("index", mIndex);
		intent.putExtra("proresss", mCurrSum);
		intent.putExtra("filelength", totalSum);
		intent.putExtra("status", status);
		
        this.mContext.sendBroadcast(intent);
	}
	
	/**
	 * Same Intent as the other overload but with mTotalSum as the total, so before the first pass
	 * ends it carries 0.
	 */
	private void sendBroadcast(int status) {
		Intent intent = new Intent("com.teltelio.android.map.zip.service.action");
		intent.putExtra("index", mIndex);
		intent.putExtra("proresss", mCurrSum);
		intent.putExtra("filelength", mTotalSum);
		intent.putExtra("status", status);
		
        this.mContext.sendBroadcast(intent);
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
	
	public boolean isParseFinish() {
		return mParseFinish;
	}
	
	public String getZipFileName() {
		return mZipFileName;
	}
}
