/*
 * Fans out events to every client callback held in one RemoteCallbackList. Clients add and remove
 * themselves through registerCallback and unregisterCallback, and each cb method forwards one
 * event to all of them. Every broadcast holds the list's lock, takes a snapshot with
 * beginBroadcast, calls each listener in turn and then releases the snapshot with finishBroadcast.
 * A RemoteException from one listener is logged and the loop moves on to the next, so one failing
 * client does not stop delivery to the others. Because the list is static, all instances of this
 * class share the same listeners.
 */
package com.teltelio.myclub;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.DestinationInfoParcel;
import com.teltelio.myclub.parcel.FriendPoiParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;

import java.util.List;

public class MyClubClientServiceCallBack {

	private static final String TAG = "MyClubClientServiceCallBack";
	private final static boolean DBG = false;
	/**
	 * Static, so a registration made through any instance is seen by broadcasts from any other
	 * instance. RemoteCallbackList also drops a callback by itself when its hosting process dies,
	 * so no explicit unregister is needed in that case.
	 */
	static final RemoteCallbackList<IMyClubClientServiceCallBack> mCallbacks = new RemoteCallbackList<IMyClubClientServiceCallBack>();

	public void registerCallback(IMyClubClientServiceCallBack cb) {
		// A null callback is ignored silently rather than passed to the list.
		if (cb != null){
			synchronized (mCallbacks) { 
				mCallbacks.register(cb);
			}
		}
	}

	/**
	 * Removing a callback that was never registered leaves the list unchanged. The same lock used
	 * by the broadcasts keeps a removal from overlapping a loop in progress.
	 */
	public void unregisterCallback(IMyClubClientServiceCallBack cb) {
		if (cb != null){
			synchronized (mCallbacks) {
				mCallbacks.unregister(cb);
			}
		}
	}

	public void cbMsgSocketUpdate(int nCode) {
		synchronized (mCallbacks) {
			// RemoteCallbackList does not allow beginBroadcast while another broadcast is open, so
			// the lock around each begin/finish pair keeps two threads from overlapping. N is the
			// snapshot size, so a callback registered during the loop is only called from the next
			// broadcast on.
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).cbMsgSocketUpdate(nCode);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on MyClubClientServiceCallBack callback get broadcast cbMsgSocketUpdate");
					e.printStackTrace();
				}
			}
			// Must follow each beginBroadcast so the snapshot is released and the next broadcast
			// can begin.
			mCallbacks.finishBroadcast();
		}
	}
	
	public void cbMsgSocketDestInfo(DestinationInfoParcel obj) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).cbMsgSocketDestInfo(obj);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on MyClubClientServiceCallBack callback get broadcast cbMsgSocketDestInfo");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}
	
	public void cbMsgSocketUserInfo(UserParcel obj) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).cbMsgSocketUserInfo(obj);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on MyClubClientServiceCallBack callback get broadcast cbMsgSocketUserInfo");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}
	
	/**
	 * Forwards to the listeners' cbMsgSocketFindUserResult, which takes the same data as an array.
	 * With no listeners the list is never converted.
	 */
	public void cbMsgUserStatusInfoResult(List<UserStatusInfoParcel> lstObj) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					// A new array is built for each listener. For a list of 3 entries and 2
					// listeners, two 3-element arrays are created.
					mCallbacks.getBroadcastItem(i)
							.cbMsgSocketFindUserResult(lstObj.toArray(new UserStatusInfoParcel[lstObj.size()]));
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on MyClubClientServiceCallBack callback get broadcast cbMsgUserStatusInfoResult");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}
	
	public void cbMsgSocketAddFriend(AddFriendParcel obj) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).cbMsgSocketAddFriend(obj);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on MyClubClientServiceCallBack callback get broadcast cbMsgSocketAddFriend");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}
	
	public void cbMsgSocketDeleteFriend(String delFriendId) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).cbMsgSocketDeleteFriend(delFriendId);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on MyClubClientServiceCallBack callback get broadcast cbMsgSocketDeleteFriend");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}
	
	public void cbMsgSocketFriendPOIInfo(FriendPoiParcel obj) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).cbMsgSocketFriendPOIInfo(obj);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on MyClubClientServiceCallBack callback get broadcast cbMsgSocketFriendPOIInfo");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}
	
	public void cbMsgSocketCreateGroupSucc(int nGroupId) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).cbMsgSocketCreateGroupSucc(nGroupId);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on MyClubClientServiceCallBack callback get broadcast cbMsgSocketCreateGroupSucc");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}
	
	public void cbMsgSocketGroupInfo(GroupInfoParcel obj) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).cbMsgSocketGroupInfo(obj);
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on MyClubClientServiceCallBack callback get broadcast cbMsgSocketGroupInfo");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}
	
	public void cbMsgFindGroupResult(List<GroupInfoParcel> lstObj) {
		synchronized (mCallbacks) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					// Uses the same list-to-array conversion as cbMsgUserStatusInfoResult, built
					// once per listener. An empty list yields an empty array.
					mCallbacks.getBroadcastItem(i).cbMsgFindGroupResult(lstObj.toArray(new GroupInfoParcel[lstObj.size()]));
				} catch (RemoteException e) {
					Log.e(TAG,"RemoteException on MyClubClientServiceCallBack callback get broadcast cbMsgFindGroupResult");
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}
}
