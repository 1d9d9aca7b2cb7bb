/*
 * Relays navigation display updates to every client registered through registerCallback. All
 * instances share one static RemoteCallbackList, so a client registered through one instance
 * receives broadcasts made through any other. Each cb method takes the same steps under a lock on
 * that list: beginBroadcast fixes the client count, each client's method is called in turn, and
 * finishBroadcast ends the pass. A RemoteException from one client is logged and the loop moves
 * on, so one failing client does not stop the rest.
 */
package com.teltelio.android.map;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.teltelio.android.parcel.ByteArrayParcel;
import com.teltelio.android.parcel.TrackNaviInfoParcel;

/**
 * Holds one process-wide callback list and fans each navigation event out to every registered client.
 */
public class NavigateMapServiceCallback {

	private static final String TAG = "NavigateMapServiceCallback";
	/**
	 * Static and package-visible, so the list and its monitor are shared by every instance.
	 * RemoteCallbackList drops a client whose process dies, so no explicit unregister is needed in
	 * that case.
	 */
	static final RemoteCallbackList<INavigateMapServiceCallback> mCallbacks = new RemoteCallbackList<INavigateMapServiceCallback>();

	public void registerCallback(INavigateMapServiceCallback cb) {
		// A null callback is ignored rather than registered.
		if (cb != null){
			// Registration waits for any running broadcast to end, because both hold this list's
			// monitor.
			synchronized (mCallbacks) { 
				mCallbacks.register(cb);
			}
		}
	}

	public void unregisterCallback(INavigateMapServiceCallback cb) {
		// Null is ignored; unregistering a client that was never registered leaves the list
		// unchanged.
		if (cb != null){
			synchronized (mCallbacks) {
				mCallbacks.unregister(cb);
			}
		}
	}

	public void cbUpdateTip(String value) {
		// The lock is needed because RemoteCallbackList allows one broadcast at a time. A second
		// beginBroadcast before finishBroadcast throws IllegalStateException, so cb calls from
		// different threads must queue here.
		synchronized (mCallbacks) {
			// N counts the clients as of this call; getBroadcastItem is valid only for indexes 0
			// to N-1 until finishBroadcast.
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).updateTip(value);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbUpdateTip");
					e.printStackTrace();
				}
			}
			// Must follow every beginBroadcast; without it the next cb call would fail in
			// beginBroadcast.
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Same pass as cbUpdateTip, handing the string unchanged to each client's updateBottom.
	 */
	public void cbUpdateBottom(String value) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).updateBottom(value);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbUpdateBottom");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Forwards the state text as given; this class neither checks nor formats it.
	 */
	public void cbUpdateState(String value) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).updateState(value);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbUpdateState");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * The value and its unit travel as two separate strings, and neither is checked here. The
	 * sender picks the unit text, and each client gets exactly the pair it was given.
	 */
	public void cbShowRemainDis(String value, String tmUnit) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).showRemainDis(value, tmUnit);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbShowRemainDis");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Remaining time as a value and unit string pair, passed on unchanged to showRemainTime.
	 */
	public void cbShowRemainTime(String value, String tmUnit) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).showRemainTime(value, tmUnit);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbShowRemainTime");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Arrival time as a value and unit pair; the same two strings reach every client.
	 */
	public void cbShowArrivedTime(String value, String tmUnit) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).showArrivedTime(value, tmUnit);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbShowArrivedTime");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * The drive direction also arrives as a value and unit string pair and is passed on as given.
	 */
	public void cbShowDriveDir(String value, String tmUnit) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).showDriveDir(value, tmUnit);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbShowDriveDir");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Current time as a value and unit pair, forwarded without change.
	 */
	public void cbShowCurrentTime(String value, String tmUnit) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).showCurrentTime(value, tmUnit);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbShowCurrentTime");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Distance already travelled, as a value and unit pair for showArrivedDistance.
	 */
	public void cbShowArrivedDistance(String value, String tmUnit) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).showArrivedDistance(value, tmUnit);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbShowArrivedDistance");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Current speed as a value and unit pair; cbShowNaviCurrentSpeed is the separate call for the
	 * navigation-view speed.
	 */
	public void cbShowCurrentSpeed(String value, String tmUnit) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).showCurrentSpeed(value, tmUnit);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbShowCurrentSpeed");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Alarm type and limit speed are plain ints handed through unchanged; what they mean is left
	 * to the clients' showAlarmTip.
	 */
	public void cbShowAlarmTip(int alarmType, int limitSpeed) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).showAlarmTip(alarmType, limitSpeed);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbShowAlarmTip");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * The lane arrays are passed as given. For a client in another process, each call writes them
	 * into its own Parcel, so the cost of one broadcast grows with the client count.
	 */
	public void cbRefreshRoadWay(boolean bHaveWayInfo, int nLanNum, ByteArrayParcel laneDir, ByteArrayParcel outLaneDir) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).refreshRoadWay(bHaveWayInfo, nLanNum, laneDir, outLaneDir);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbRefreshRoadWay");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * A show flag and a direction int, forwarded as they are to refreshTurnInfo.
	 */
	public void cbRefreshTurnInfo(boolean bShow, int direction) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).refreshTurnInfo(bShow, direction);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbRefreshTurnInfo");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Only the visibility flag is sent; what the panel holds is up to each client.
	 */
	public void cbShowRightPanel(boolean bShow) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).showRightPanel(bShow);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbShowRightPanel");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * The flag and title go together in one call, so clients get both in a single update.
	 */
	public void cbRefreshExpand(boolean bShow, String title) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).refreshExpand(bShow, title);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbRefreshExpand");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * The same ByteArrayParcel object is handed to every client in the pass.
	 */
	public void cbRefreshNaviMap(ByteArrayParcel obj) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).refreshNaviMap(obj);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbRefreshNaviMap");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Like cbRefreshNaviMap but for refreshExpandMap; the parcel is passed as given.
	 */
	public void cbRefreshExpandMap(ByteArrayParcel obj) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).refreshExpandMap(obj);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbRefreshExpandMap");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * A type code and a message string for showNaviWnd; neither is checked here.
	 */
	public void cbShowNaviWnd(int type, String msg) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).showNaviWnd(type, msg);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbShowNaviWnd");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Carries no data: each client's showTipAddWayPointActivity is simply triggered once per call.
	 */
	public void cbshowTipAddWayPointActivity() {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).showTipAddWayPointActivity();
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbshowTipAddWayPointActivity");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Data-free like the add-waypoint tip, triggering showTipReplaceWayPointActivity on every
	 * client.
	 */
	public void cbshowTipReplaceWayPointActivity() {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).showTipReplaceWayPointActivity();
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbshowTipReplaceWayPointActivity");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * The long is passed through unchanged, with no range or unit check.
	 */
	public void cbRefreshNaviDegress(long naviDegress) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).refreshNaviDegress(naviDegress);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbRefreshNaviDegress");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Tells clients whether the flag for the comp navigation view is on; the boolean is sent
	 * unchanged.
	 */
	public void cbUpdateCompNaviUI(boolean bCompNavi) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).updateCompNaviUI(bCompNavi);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbUpdateCompNaviUI");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Speed value and unit pair for the navigation view's showNaviCurrentSpeed, separate from
	 * cbShowCurrentSpeed.
	 */
	public void cbShowNaviCurrentSpeed(String value, String tmUnit) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).showNaviCurrentSpeed(value, tmUnit);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbShowNaviCurrentSpeed");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Remaining distance as a value and unit pair for the navigation view, separate from
	 * cbShowRemainDis.
	 */
	public void cbShowNaviRemainDis(String value, String tmUnit) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).showNaviRemainDis(value, tmUnit);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbShowNaviRemainDis");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * The TrackNaviInfoParcel goes as given to every client's refreshTrackNaviInfo.
	 */
	public void cbRefreshTrackNaviInfo(TrackNaviInfoParcel info) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).refreshTrackNaviInfo(info);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on NavigateMapServiceCallback callback get broadcast cbRefreshTrackNaviInfo");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}
}
