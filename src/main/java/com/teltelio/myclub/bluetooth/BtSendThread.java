/*
 * Sends a POI over a Bluetooth RFCOMM socket on a worker thread and reports the outcome as an
 * ACTION broadcast with TYPE_FINISH or TYPE_FAILED. The shared instance is set with setInstance
 * and read with get, which returns null until it is set. startWorker reuses an open stream for the
 * same device address, and otherwise tears everything down, creates a socket, and starts a thread
 * that runs run(). The caller's thread and the worker share mSocket, mOutput, mIsStop and
 * mRunnable, and mLock lets stopWorker wake a worker that is waiting after connect.
 */
package com.teltelio.myclub.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.teltelio.android.parcel.POIParcel;
import com.teltelio.myclub.tcpclient.SocketManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BtSendThread implements Runnable {
	public static final String ACTION = "com.teltelio.bluetooth.send.action";
	public static final String TYPE = "type";
	
	private static final boolean DBG = true;
	private static final String TAG = "BtSendThread";
	
	public static final int TYPE_FAILED  = 0;
	public static final int TYPE_FINISH = 1;
	
	private static final UUID BT_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private static BtSendThread mBtThread = null;
	
	private Context 	   mContext = null;
	private POIParcel      mPoiParcel = null;
	private BluetoothSocket mSocket = null;
	private BluetoothDevice mDevice = null;
	private BluetoothAdapter mAdapter = null;
	private OutputStream    mOutput = null;
	
	private boolean			mIsStop = false;
	private Thread			mRunnable = null;
	// 锁变量，用于Sleep
	private Object 			mLock = new Object();
	
	public BtSendThread(Context context) {
		mContext = context;
	}
	
	public static void setInstance(BtSendThread obj) {
		mBtThread = obj;
	}
	
	public static BtSendThread get() {
		return mBtThread;
	}
	
	public void startWorker(String macAddress, POIParcel poi) {
		if (DBG) Log.v(TAG, "startWorker()");
		// An empty address or a null POI returns without any broadcast, so a listening activity is
		// not closed.
		if (TextUtils.isEmpty(macAddress)
				|| poi == null) {
			return;
		}
		
		if (BtSocketService.get() != null) {
			BtSocketService.get().stopWorker();
		}
		
		mPoiParcel = poi;
		
		// 准备发送目的地
		if (mDevice != null
				&& mDevice.getAddress().equals(macAddress)
				&& mOutput != null) {
			if (DBG) Log.v(TAG, "SocketManager.get().sendPoiToBt()");
			SocketManager.get().sendPoiToBt(mOutput, mPoiParcel);
			sendBroast(TYPE_FINISH);
		}
		// 打开另一个蓝牙
		else {
			stopWorker();
			// stopWorker leaves mIsStop true and mRunnable null, so the flag is cleared here and
			// the null check below always starts a new thread.
			mIsStop = false;
			
			createSocket(macAddress);
			if (mRunnable == null) {
				mRunnable = new Thread(this);
				mRunnable.start();
			}
		}
	}
	
	public void stopWorker() {
		if (DBG) Log.v(TAG, "stopWorker()");
		// Notifying first wakes a worker blocked in sleepTime; closeSocket then makes a pending
		// connect fail with IOException.
		setNotifyAll();
		
		mIsStop = true;
		if (mRunnable != null) {
			if (mRunnable.isAlive()) {
				mRunnable.interrupt();
			}
			mRunnable = null;
		}
		closeSocket();
	}
	
	/**
	 * 用于Wait激活
	 */
	private void setNotifyAll() {
		try {
			synchronized (mLock) {
				mLock.notifyAll();
			}
		} catch (IllegalMonitorStateException exception) {
			return;
		}
	}
	
	/**
	 * 等待固定时间，进行连接
	 */
	private void sleepTime(long time) {
		// Waits up to time ms three times, so 100 gives about 300 ms; a notify or interrupt cuts
		// short only the current wait, and the loop goes on.
		for (int i = 0; i < 3; i++) {
			try {
				synchronized (mLock) {
					mLock.wait(time);
				}
			} catch (IllegalMonitorStateException | InterruptedException e) {
			}
		}
	}

	@Override
	public void run() {
		// A missing adapter or a failed socket creation in createSocket ends up here as
		// TYPE_FAILED.
		if (mAdapter == null || mSocket == null) {
			sendBroast(TYPE_FAILED);
			return;
		}

		// Discovery is cancelled because an ongoing scan slows an RFCOMM connect.
		mAdapter.cancelDiscovery();

		try {
			if (DBG) Log.v(TAG, "connect()");
			mSocket.connect();
			// 沉睡等待状态稳定
			sleepTime(100);
			
			// stopWorker may have closed and nulled the socket during the wait; the worker then
			// exits without a broadcast.
			if (mSocket == null) {
				return;
			}
			
			mOutput = mSocket.getOutputStream();
			if (DBG) Log.v(TAG, "mSocket.getOutputStream()");
		} catch (IOException e) {
			e.printStackTrace();
			// A worker replaced or stopped by a later call leaves the new connection alone.
			if (Thread.currentThread() != mRunnable) {
				return;
			}
			stopWorker();
			sendBroast(TYPE_FAILED);
			return;
		}
		
		// 发送点数据
		if (!mIsStop) {
			if (DBG) Log.v(TAG, "SocketManager.get().sendPoiToBt()");
			SocketManager.get().sendPoiToBt(mOutput, mPoiParcel);
			sendBroast(TYPE_FINISH);
		}
	}

	private void createSocket(String address) {
		if (DBG) Log.v(TAG, "createSocket(), address: " + address);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mAdapter != null) {
			mDevice = mAdapter.getRemoteDevice(address);
			if (mDevice != null) {
				try {
					mSocket = mDevice.createRfcommSocketToServiceRecord(BT_UUID);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void closeSocket() {
		if (DBG) Log.v(TAG, "closeSocket()");
		
		if (mOutput != null) {
			try {
				mOutput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Both references are nulled even when close fails, which turns off the reuse path in
		// startWorker until a new connection opens a stream.
		mOutput = null;

		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mSocket = null;
	}
	
	private void sendBroast(int type) {
		Intent intent = new Intent(ACTION);
		intent.putExtra(TYPE, type);
		// With no context, the result is not reported.
		if (mContext != null)
			mContext.sendBroadcast(intent);
	}
}
