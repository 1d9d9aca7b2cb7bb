/*
 * Keeps a process-wide list of registered IMapDownloadServiceCallback listeners and broadcasts
 * delNoMatchProv to each of them. The list is static, so every instance shares it, and each access
 * holds its lock.
 */
package com.teltelio.android.httpresume;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

public class MapDownloadServiceCallback{
	private static final String TAG = "MapDownloadServiceCallback";
	private static final boolean DBG = false;
	
	final static RemoteCallbackList<IMapDownloadServiceCallback> mCallbacks = new RemoteCallbackList<IMapDownloadServiceCallback>();	
	
	public void registerCB(IMapDownloadServiceCallback cb) {
		if (cb != null) {
			synchronized (mCallbacks) {
				mCallbacks.register(cb);
				if (DBG) HttpLogUtils.info(TAG + "->ISuperCallback.Stub.Proxy(), mCallbacks.register, " + cb);
			}
		}
	}		
	
	/**
	 * unregister callback
	 */
	public void unregisterCB(IMapDownloadServiceCallback cb) {
		if (cb != null) {
			synchronized (mCallbacks) {
				mCallbacks.unregister(cb);
				if (DBG) HttpLogUtils.info(TAG + "->ISuperCallback.Stub.Proxy(), mCallbacks.unregister, " + cb);
			}
		}
	}
	
	public void cbDelNoMatchProv() {
		synchronized (mCallbacks) {
			// beginBroadcast must be paired with finishBroadcast. A RemoteException from one
			// callback is logged, and the loop goes on to the rest.
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).delNoMatchProv();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			mCallbacks.finishBroadcast();
		}
	}
}
