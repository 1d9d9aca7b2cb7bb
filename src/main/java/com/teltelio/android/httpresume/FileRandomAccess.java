/*
 * Wraps a read-write RandomAccessFile that is opened and positioned at a given offset, so
 * downloaded byte ranges can be written from that point on. Writes report failure as -1 instead of
 * throwing.
 */
package com.teltelio.android.httpresume;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

public class FileRandomAccess implements Serializable{
	private RandomAccessFile mSavedFile = null;

	public FileRandomAccess(String sName, long nPos) throws IOException {
		mSavedFile = new RandomAccessFile(sName, "rw");
		mSavedFile.seek(nPos);
	}
	
	public FileRandomAccess() throws IOException {
		this("", 0);
	}

	/**
	 * Returns nLen on success or -1 if the write throws; synchronized so two threads sharing one
	 * instance cannot interleave their writes.
	 */
	public synchronized int write(byte[] b, int nStart, int nLen) {
		int n = -1;
		try {
			mSavedFile.write(b, nStart, nLen);
			n = nLen;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return n;
	}

	public void close() throws IOException {
		if (mSavedFile != null) {
			mSavedFile.close();
		}
		
		mSavedFile = null;
	}
}
