/*
 * Runs the club client as an Android bound service around the SocketManager singleton: onCreate
 * starts the main TCP connection, and the SocketManagerCallback methods below receive server
 * events. Most events are written to the local provider tables through the MyClubDB* managers and
 * may also raise a status-bar notification, a sound or a broadcast of ACTION_SYSMSG. Each event
 * then posts a WM_* code to mHandler, which shows toasts and forwards the event to the clients
 * registered in mCallback. Clients reach the service through ServiceStub; most calls send a
 * request to SocketManager, and the answer comes back later through a callback. A background
 * thread reports the last known position every 40 seconds while authenticated. mReHandler and the
 * connectivity receiver reconnect after a drop, and once the terminal is re-authenticated the
 * service logs in to SNS again with the remembered flags.
 */
package com.teltelio.myclub;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.parcel.WayPointParcel;
import com.teltelio.android.provider.TeltelioDBManager;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.myclub.group.GroupMessageListActivity;
import com.teltelio.myclub.message.MessagesDetail;
import com.teltelio.myclub.message.SystemMsgInfoActivity;
import com.teltelio.myclub.message.SystemMsgLink;
import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.DestinationInfoParcel;
import com.teltelio.myclub.parcel.FriendPoiParcel;
import com.teltelio.myclub.parcel.GroupBaseInfoParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.parcel.MessagesParcel;
import com.teltelio.myclub.parcel.QueryCondParcel;
import com.teltelio.myclub.parcel.SystemMsgParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.provider.MyClubDBGroupInfoManager;
import com.teltelio.myclub.provider.MyClubDBGroupUserManager;
import com.teltelio.myclub.provider.MyClubDBMsgManager;
import com.teltelio.myclub.provider.MyClubDBSystemMsgManager;
import com.teltelio.myclub.provider.MyClubDBUserManager;
import com.teltelio.myclub.provider.MyClubDBUtils;
import com.teltelio.myclub.provider.MyClubStore;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.myclub.tcpclient.PullParseHandler;
import com.teltelio.myclub.tcpclient.SocketManager;
import com.teltelio.myclub.tcpclient.SocketManagerCallback;
import com.teltelio.myclub.tcpclient.StructPnd;
import com.teltelio.myclub.tools.MyClubUtils;
import com.teltelio.settings.configs.MyClubConfig;
import com.teltelio.settings.configs.TeltelioConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The handlers are anonymous inner classes, hence the lint suppression. The implemented interfaces
 * supply the WM_* message codes and the other constants used unqualified below, and
 * SocketManagerCallback is the set of On* methods SocketManager calls on this instance.
 */
@SuppressLint("HandlerLeak")
public class MyClubClientService extends Service implements SocketManagerCallback,
		CommandUtils, TeltelioDefs, MyClubUtils.Defs, MyClubDBUtils.Defs {

	private static final String TAG = "MyClubClientService";
	/**
	 * A compile-time true, so every DBG-guarded log call runs, including those that print user
	 * ids, nicknames and message bodies.
	 */
	private static final boolean DBG = true;

	/**
	 * Action of the broadcast sent after each new entry is added to SystemMsgLink; mSysMsgIntent
	 * is the single intent that carries it.
	 */
	public static final String ACTION_SYSMSG = "com.teltelio.myclub.systemmsg.action";

	/**
	 * Every notification is posted under this one id, so each new notification replaces the one
	 * before it.
	 */
	public static final int ID_STATUS_BAR = 0;

	/**
	 * Keys into mSoundMap, passed to playSound as its sound argument.
	 */
	private static final int SOUND_MESSAGE = 1;
	private static final int SOUND_UPDOWN = 2;

	/**
	 * Fans events out to the remote callbacks registered through ServiceStub. onCreate replaces
	 * this null with a fresh instance, and every use in mHandler still checks for null.
	 */
	private MyClubClientServiceCallBack mCallback = null;
	/**
	 * Set by onBind and onRebind and cleared by onUnbind.
	 */
	private boolean mServiceInUse = false;

	private NotificationManager mNManager = null;
	/**
	 * Group waiting for a server answer. createGroup and updateGroupAttr set it.
	 * OnMsgSckUptGroupCreatedSucc reads it and clears it, and OnMsgSckUptGroupCreatedFailed clears
	 * it. OnMsgSocketGroupUpdateInfoSucc writes it to the database only when its id matches the
	 * confirmed group.
	 */
	private GroupInfoParcel mGroupInfo = null;
	/**
	 * Profile last passed to createOrUpdateSelfInfo. OnMsgSocketUserRegSucc reads it, so
	 * registration must go through that method first or the callback dereferences null.
	 */
	private UserParcel mUserInfo = null;


	/**
	 * mSoundMap maps SOUND_MESSAGE and SOUND_UPDOWN to the sample ids that SoundPool.load returned
	 * in initSoundPool.
	 */
	private SoundPool mSoundPool = null;
	private HashMap<Integer, Integer> mSoundMap = null;

	private Intent mSysMsgIntent = new Intent(ACTION_SYSMSG);

	/**
	 * Monitor on which the reporting thread sleeps between reports. stopReportLoc calls notifyAll
	 * on it to end the sleep early.
	 */
	private Object mReportLocLock = new Object();
	private boolean mIsReportLocStop = false;
	/**
	 * Volatile so the reporting thread sees each replacement or clearing. The loop exits as soon
	 * as this no longer refers to the running thread, which retires an old thread even after the
	 * stop flag has been reset to false.
	 */
	private volatile Thread mReportLocThread = null;
	/**
	 * Result of the last SNS login answer. While it is true, connectivity changes trigger
	 * reconnects, and a later terminal auth logs in again instead of only notifying clients.
	 */
	private boolean bLoginSNS = false;
	/**
	 * Set when a reconnect attempt starts. Together with bLoginSNS it tells
	 * OnMsgSocketTerminalAuthSucc that this auth follows a drop and SNS login should be repeated.
	 */
	private boolean bReConnect = false;
	/**
	 * bHidden and bShareLoc keep the arguments of the last loginSNS call so the automatic re-login
	 * uses the same choices.
	 */
	private boolean bHidden = false;
	private boolean bShareLoc = false;

	/**
	 * Performs the delayed reconnect that OnMainTcpDisconnect schedules with what 0 and a 5 s
	 * delay. It does nothing when the user chose to exit, and a successful terminal auth removes
	 * any pending message.
	 */
	private Handler mReHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if ((SocketManager.get() != null)
					&&
					!SocketManager.get().isInitiativeExit())
				if (SocketManager.get().startMainConnect(true))
					bReConnect = true;

		}
	};

	/**
	 * Runs on the main thread, because the service is constructed there. Socket callbacks post
	 * their codes here so that toasts and client callbacks happen on one thread, in the order the
	 * codes were posted.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String info = null;
			switch (msg.what) {

			// These codes carry no payload to the client, only the code itself. Clients then read
			// the details from SocketManager or the database, which the posting callback has
			// already updated.
			case WM_MAINTCPTERMINALAUTHSUCC:
			case WM_MAINTCPTERMINALAUTHFAIL:
			case WM_ACTIVEDISCONNECTED:
			case WM_BASEDATA_NOTIFY:
			case WM_BASEPARAM_NOTIFY:
			// The numbered codes here are the raw values posted by OnMsgSocketSystemInfo (15),
			// OnMsgSocketSystemMsg (41), OnMsgSocketGroupDeleteSucc (60) and
			// OnMsgSocketNotifyGroupDelFriend (62).
			case 15:
			case WM_ALLFRIENDSTATUS:
			case WM_GROUPFRIENDSTATUS:
			case WM_RECEIVEDSNSLOGINVERIFY:
			case WM_USERREGSUCCESS:
			case WM_USERREGFAILED:
			case WM_WEBREGISTER:
			case WM_WEBUSERUPDATE:
			case WM_PHONEVERIFYFAILED:
			case 41:
			case WM_ASSESSINGFRIEND_NOTIFY:
			case WM_FRIENDONOFFLINE:
			case WM_FRIENDMSG_NOTIFY:
			case WM_REQUESTJOINGROUP_NOTIFY:
			case WM_DASSESSINGJOINGROUP_NOTIFY:
			case WM_NEWGROUPMEMBER_NOTIFY:
			case WM_EXITGROUP_NOTIFY:
			case WM_LOGINGROUP_SUCC_VERIFY:
			case WM_GROUPMSG_NOTIFY:
			case 60:
			case WM_GROUPFRIEND_ONOFFLINE_NOTIFY:
			case 62:
			case WM_GROUPATTRUPDATE_SUCC_VERIFY:
			case WM_DELGROUPMEMBER_NOTIFY:
			case WM_GETSELFGROUPLIST_NOTIFY:
			case WM_MAINTCPCONNECT:
				onMsgSocketUpdate(msg.what);
				break;
			// The reason text is shown only for a drop the user did not ask for; clients get the
			// code in either case. The message is posted only after more than 5 reconnect attempts
			// or while the auth state is 1.
			case WM_MAINTCPDISCONNECT:
				if ((SocketManager.get() != null)
						&&
						!SocketManager.get().isInitiativeExit()) {
					info = (String) msg.obj;
					Toast.makeText(getApplicationContext(), info,
							Toast.LENGTH_SHORT).show();
				}
				onMsgSocketUpdate(msg.what);
				break;
			case WM_DESTINATIONPUSH:
				DestinationInfoParcel destination = (DestinationInfoParcel) msg.obj;
				if (mCallback != null) {
					mCallback.cbMsgSocketDestInfo(destination);
				}
				break;
			// Both search kinds deliver the same list, read from SocketManager at dispatch time
			// rather than taken from the message.
			case WM_FINDUSERSBYNICKNAME:
			case WM_FINDNEARBYUSERS:
				if (mCallback != null) {
					mCallback.cbMsgUserStatusInfoResult(SocketManager.get()
							.getUserStatusList());
				}
				break;
			case WM_RECIEVEDUSERINFO:
				UserParcel user = (UserParcel) msg.obj;
				if (mCallback != null) {
					mCallback.cbMsgSocketUserInfo(user);
				}
				break;
			case WM_REQUESTADDFRIEND_NOTIFY:
				AddFriendParcel friend = (AddFriendParcel) msg.obj;
				if (mCallback != null) {
					mCallback.cbMsgSocketAddFriend(friend);
				}
				break;
			case WM_DELFRIENDVERIFY:
				String delUserId = (String) msg.obj;
				if (mCallback != null) {
					mCallback.cbMsgSocketDeleteFriend(delUserId);
				}

				// The confirmation toast appears even when no client is registered.
				Toast.makeText(getApplicationContext(),
						getString(R.string.success_delete_friend),
						Toast.LENGTH_LONG).show();

				break;
			case WM_GROUPCREATED_SUCC_VERIFY:
				int nCreatedGroupId = (Integer) msg.obj;
				if (mCallback != null) {
					mCallback.cbMsgSocketCreateGroupSucc(nCreatedGroupId);
				}
				Toast.makeText(getApplicationContext(),
						getString(R.string.myclub_create_group_succ), Toast.LENGTH_SHORT)
						.show();
				break;
			case WM_GROUPLIST_NOTIFY:
				if (mCallback != null) {
					mCallback.cbMsgFindGroupResult(SocketManager.get()
							.getBasicGroupList());
				}
				break;
			case WM_GROUPATTR_NOTIFY:
				GroupInfoParcel groupInfo = (GroupInfoParcel) msg.obj;
				if (mCallback != null) {
					mCallback.cbMsgSocketGroupInfo(groupInfo);
				}
				break;
				
			// Unlike the update and delete failures below, there is no fallback text here, so the
			// server's text is shown as it is.
			case WM_GROUPCREATED_ERR_VERIFY:
				onMsgSocketUpdate(msg.what);
				info = (String) msg.obj;
				Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
				break; 
				
			// An empty or null server text is replaced by a local resource string before the toast
			// is shown.
			case WM_GROUPATTRUPDATE_ERR_VERIFY:		
				info = (String) msg.obj;
				if(TextUtils.isEmpty(info)){
					info = getString(R.string.myclub_update_group_info_failed);
				}
				Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
				break;
			case WM_GROUPDELED_ERR_VERIFY:
				info = (String) msg.obj;
				if(TextUtils.isEmpty(info)){
					info = getString(R.string.myclub_delete_group_failed);
				}
				Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
				break;
			// Posted by the connectivity receiver when the network is gone and by
			// isMainTcpConnected when it finds no connection.
			case WM_NETWORK_OFF:
				Toast.makeText(getApplicationContext(),
						getString(R.string.myclub_network_off_relogin), Toast.LENGTH_SHORT)
						.show();
				break;
			case WM_LOGINGROUP_ERR_VERIFY:
				info = (String) msg.obj;
				if (TextUtils.isEmpty(info)) {
					info = getString(R.string.myclub_login_group_failed);
				}
				Toast.makeText(getApplicationContext(), info,
						Toast.LENGTH_SHORT).show();
				break;
			case WM_FRIEND_POI:
				FriendPoiParcel friendPoiInfo = (FriendPoiParcel) msg.obj;
				if (mCallback != null) {
					mCallback.cbMsgSocketFriendPOIInfo(friendPoiInfo);
				}
				break;
			case WM_TOAST_MESSAGE:
				Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			// Any code without a case above is dropped here, with no toast and no client callback.
			default:
				break;
			}
		}
	};

	/**
	 * Forwards a bare code to all registered clients; it does nothing until onCreate has created
	 * mCallback.
	 */
	public void onMsgSocketUpdate(int what) {
		if (mCallback != null) {
			mCallback.cbMsgSocketUpdate(what);
		}
	}

	/**
	 * stopReportLoc sets mReportLocThread to null, so a new thread is always created and started
	 * here. The stop flag is reset only after the stop, so the new thread loops while the old one
	 * exits on the identity check. Without the stop first, two threads could report at the same
	 * time.
	 */
	private void startReportLoc() {
		stopReportLoc();
		mIsReportLocStop = false;
		if (mReportLocThread == null) {
			mReportLocThread = new Thread(mReportLocRunnable);
		}
		if (!mReportLocThread.isAlive())
			mReportLocThread.start();
	}

	/**
	 * notifyAll ends a sleep in keepReportLocTime, and interrupt does the same for a live thread.
	 * Clearing the field then makes the loop condition false for that thread even if another start
	 * resets the flag.
	 */
	private void stopReportLoc() {
		keepAliveNotifyAll();
		mIsReportLocStop = true;
		if (mReportLocThread != null)
			if (mReportLocThread.isAlive())
				mReportLocThread.interrupt();
		mReportLocThread = null;
	}
	
	/**
	 * Each pass sends a position only when the auth state is 2 and the main TCP link is up. Either
	 * way it then sleeps up to 40 s, so an unauthenticated client keeps polling on the same
	 * interval.
	 */
	private Runnable mReportLocRunnable = new Runnable() {

		@Override
		public void run() {
			

			while (!mIsReportLocStop && Thread.currentThread() == mReportLocThread) {
				// Auth state 2 is also the state in which onCreate requests the user id directly;
				// onCreate starts a new terminal auth for state 1.
				if ((SocketManager.get().isTerminalAuthed() == 2)
						&& SocketManager.get().isMainTcpConnected()) {
					long x = TeltelioConfig.getInstance().getLastLong();
					long y = TeltelioConfig.getInstance().getLastLati();
					// This fixed position is reported as is, without conversion
					if (x == 11649932 && y == 3997504)
						SocketManager.get().setGPSLocs(x, y, true);
					else {
						// The stored position is scaled by 100000. It is divided down to float,
						// converted by EncryptGPSPos, and multiplied back and truncated to long. A
						// stored x of 12345678 becomes about 123.45678f before conversion, and a
						// result of 123.456789 goes back as 12345678.
						WayPointParcel baidu = TeltelioTools.EncryptGPSPos((float) x / 100000, (float) y / 100000);
						SocketManager.get().setGPSLocs((long) (baidu.mCX * 100000.0), 
								(long) (baidu.mCY * 100000.0), true);
					}
					SocketManager.get().reportLocsByPhone();
				} 
				// Sleeps 40000 ms unless woken early, then the loop re-checks the stop flag and
				// the thread identity before reporting again.
				keepReportLocTime(40000L);
			}

		}
	};

	/**
	 * Wakes a reporting thread sleeping in keepReportLocTime so that it re-checks its loop
	 * condition at once instead of after the full interval.
	 */
	private void keepAliveNotifyAll() {
		try {
			synchronized (mReportLocLock) {
				mReportLocLock.notifyAll();
			}
		} catch (IllegalMonitorStateException e) {
		}
	}

	/**
	 * wait releases mReportLocLock while sleeping. An interrupt ends the wait and is swallowed
	 * here, so the caller's loop condition alone decides whether the thread continues.
	 */
	private void keepReportLocTime(long millis) {

		try {
			synchronized (mReportLocLock) {
				mReportLocLock.wait(millis);
			}
		} catch (IllegalMonitorStateException e) {
		} catch (InterruptedException e) {
		}

	}

	/**
	 * The order matters: the config prefs must exist before SocketManager is initialised, and
	 * SocketManager must exist before the callback is registered and the connection checked. If
	 * SocketManager is already connected, the auth steps resume instead of reconnecting: state 1
	 * starts terminal auth and state 2 requests the user id.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		initSoundPool();
		SystemMsgLink.init();

		MyClubConfig.initPrefer(getApplicationContext());

		SocketManager.initInstance(getApplicationContext());
		// Each start of the service forgets the last group, using the same -1 that the delete
		// handlers write.
		MyClubConfig.get().setLastGroupId(-1L);
		mCallback = new MyClubClientServiceCallBack();

		SocketManager.get().setCallback(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Every connectivity change reaches mNetworkStateReceiver; onDestroy unregisters it.
		registerReceiver(mNetworkStateReceiver, filter);

		mNManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (!SocketManager.get().isMainTcpConnected()) {
			if (TeltelioTools.hasNetwork(this))
				SocketManager.get().startMainConnect(false);
		} else {
			if (SocketManager.get().isTerminalAuthed() == 1) {
				SocketManager.get().mainTerminalAuth();
			} else if (SocketManager.get().isTerminalAuthed() == 2) {
				SocketManager.get().requestSelfUserID();
			}
		}

	}

	/**
	 * Every bind gets the same ServiceStub, which holds this service weakly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		mServiceInUse = true;
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		mServiceInUse = true;
	}

	/**
	 * Returning true makes the system call onRebind for later binds instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		mServiceInUse = false;
		return true;
	}

	/**
	 * SNS logout and stopping the reporting thread both use SocketManager.get(), so they run
	 * before unInitInstance. The receiver is removed first so a connectivity change cannot start a
	 * reconnect during teardown.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();


		unregisterReceiver(mNetworkStateReceiver);

		if (SocketManager.get().isMainTcpConnected()) {
			SocketManager.get().snsLogout();
		}
		stopReportLoc();

		SocketManager.unInitInstance();
		mSoundPool.release();
	}
	
	/**
	 * Acts only after a verified SNS login and only when the main link is down. Without a network
	 * it updates the user table through MyClubDBUserManager.update and posts WM_NETWORK_OFF for a
	 * toast. With a network it resets the retry count and reconnects, setting bReConnect so the
	 * next terminal auth logs in again.
	 */
	private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.v(TAG, "onReceive");
			if (bLoginSNS) {
				if (!SocketManager.get().isMainTcpConnected()) {
					if (!TeltelioTools.hasNetwork(getApplicationContext())) {
						MyClubDBUserManager.update(getApplicationContext());
						Message msg = mHandler.obtainMessage();
						msg.what = WM_NETWORK_OFF;
						mHandler.sendMessage(msg);
					} else {
						// The count is reset because OnMainTcpDisconnect shows its toast only
						// after more than 5 attempts; the toast counting restarts with each
						// network change.
						SocketManager.get().setReConnectNum(0);

						if (SocketManager.get().startMainConnect(true))
							bReConnect = true;
					}
				}
			}
			
		}
	};

	/**
	 * The pool plays at most 5 streams at once on the music stream. load returns sample ids at
	 * once and decodes in the background, so a playSound call that comes before decoding finishes
	 * may stay silent.
	 */
	private void initSoundPool() {
		if (DBG)
			Log.v(TAG, "initSoundPool()");

		mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		mSoundMap = new HashMap<Integer, Integer>();

		mSoundMap.put(SOUND_MESSAGE,
				mSoundPool.load(MyClubClientService.this, R.raw.msg, 1));
		
		mSoundMap.put(SOUND_UPDOWN,
				mSoundPool.load(MyClubClientService.this, R.raw.friend_updown, 1));
	}

	/**
	 * Both channels play at the music stream's current volume as a fraction of its maximum; for
	 * example 7 of 15 gives about 0.47. The number argument is SoundPool's loop count, so 0 plays
	 * once. sound must be a key in mSoundMap, because a missing key unboxes null and throws
	 * NullPointerException.
	 */
	public void playSound(int sound, int number) {
		if (DBG)
			Log.v(TAG, "playSound()");
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float audioMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float audioCurrentVolume = am
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float volumnRatio = audioCurrentVolume / audioMaxVolume;
		mSoundPool.play(mSoundMap.get(sound), volumnRatio, volumnRatio, 1,
				number, 1);
	}

	/**
	 * Builds a custom-layout notification whose tap target depends on nCategory: 2 opens
	 * SystemMsgInfoActivity with a SystemMsgParcel, 3 opens GroupMessageListActivity with the
	 * stored group, and any other value opens MessagesDetail with a MessagesParcel. The default
	 * label sits between the cases but matches only values other than 2 and 3. An empty user id is
	 * shown as the unknown-user label.
	 */
	@SuppressWarnings("deprecation")
	private void showStatusBar(int nCategory, String strUserId,
			String strMessage, Object obj) {
		if (DBG)
			Log.v(TAG, "showStatusBar(), type: " + nCategory + ", " + strUserId + ", " 
							+ strMessage + ", " + obj);
		

		Notification status = new Notification();
		long date = System.currentTimeMillis();
		String time = DateUtils.formatDateRange(getApplicationContext(), date, date,
				DateUtils.FORMAT_SHOW_TIME);
		if (TextUtils.isEmpty(strUserId))
			strUserId = getString(R.string.myclub_unknown_user);
		Intent intent = new Intent();
		switch (nCategory) {
		case 2:
			ComponentName classInfo = new ComponentName(this,
					SystemMsgInfoActivity.class);

			SystemMsgParcel sysMsg = (SystemMsgParcel) obj;
			
			if (sysMsg != null) {
				intent.putExtra("Parcelable", sysMsg);
			}
			// For system messages the text passed in is replaced by a title built from the sender,
			// the group name (an empty string when it has none) and the message type.
			strMessage = MyClubUtils.getTitle(getApplicationContext(), strUserId,
					(sysMsg.getGroup_name() == null ? "" : sysMsg.getGroup_name()),
					sysMsg.getMsgType());

			intent.setComponent(classInfo);

			break;
		// Category 1 from OnMsgSocketMsgToFriend lands here; the parcel goes under the extra
		// "Parcelable".
		default:
			classInfo = new ComponentName(this,
					MessagesDetail.class);
			MessagesParcel msg = (MessagesParcel) obj;
			if (msg != null) {
				intent.putExtra("Parcelable", msg);
			}

			intent.setComponent(classInfo);

			break;
		case 3:
			classInfo = new ComponentName(this,
					GroupMessageListActivity.class);
			StructPnd.StructGroupMessageInfo groupMessageinfo = (StructPnd.StructGroupMessageInfo) obj;
			// This local variable shadows the mGroupInfo field, so the pending group used by
			// create and update is not touched. The group is looked up in the local table by its
			// id and is attached under "detail" only when found.
			GroupInfoParcel mGroupInfo = MyClubDBGroupInfoManager.query(getApplicationContext(),
					groupMessageinfo.nGroupId);
			if (mGroupInfo != null) {
				intent.putExtra("detail", mGroupInfo);
			}

			intent.setComponent(classInfo);

			break;
		}

		RemoteViews mRemoteViews = new RemoteViews(getPackageName(),
				R.layout.myclub_status_bar_msg);
		mRemoteViews.setImageViewResource(R.id.icon, R.drawable.icon);
		mRemoteViews.setTextViewText(R.id.tvName, strUserId);
		mRemoteViews.setTextViewText(R.id.tvMessage, strMessage);
		mRemoteViews.setTextViewText(R.id.tvDate, time);

		intent.setAction(Intent.ACTION_VIEW);
		status.sound = Uri.parse("android.resource://"
				+ getPackageName() + "/2131099649");
		status.contentView = mRemoteViews;
		// Auto-cancel removes the notification when it is tapped.
		status.flags |= Notification.FLAG_AUTO_CANCEL;
		status.icon = R.drawable.icon;
		// With request code 0 and FLAG_UPDATE_CURRENT every call reuses one PendingIntent and
		// replaces its extras. Together with the single notification id, a tap always opens the
		// most recent event.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		status.contentIntent = contentIntent;
		status.when = System.currentTimeMillis();

		mNManager.notify(ID_STATUS_BAR, status);
	}

	/**
	 * Asks for the call centre number. Then it uses the stored user id if there is one and
	 * requests its profile, or else asks the server for the id, which arrives in
	 * OnMsgSocketRecvUserId. It then cancels any pending delayed reconnect and restarts position
	 * reporting. After a reconnect that follows an SNS login it logs in again with the remembered
	 * flags; otherwise it tells clients auth succeeded. In the re-login case clients get no
	 * WM_MAINTCPTERMINALAUTHSUCC.
	 */
	@Override
	public void OnMsgSocketTerminalAuthSucc() {
		if (DBG)
			Log.v(TAG, "OnMsgSocketTerminalAuthSucc()");
		SocketManager.get().requestCallCenterNumber();

		if (MyClubConfig.get() == null) {
			MyClubConfig.initPrefer(getApplicationContext());
		}
		String strUserId = MyClubConfig.get().getUserId();
		if (!TextUtils.isEmpty(strUserId)) {
			SocketManager.get().setSelfUserID(strUserId);
			requestUserInfo(strUserId);
		} 
		else {
			SocketManager.get().requestSelfUserID();
		}

		mReHandler.removeMessages(0);
		startReportLoc();
		if (bLoginSNS && bReConnect)
			loginSNS(bHidden, bShareLoc);
		else
			mHandler.sendEmptyMessage(WM_MAINTCPTERMINALAUTHSUCC);
	}

	@Override
	public void OnMsgSocketTerminalAuthFailed() {
		if (DBG)
			Log.v(TAG, "OnMsgSocketTerminalAuthFailed()");

		// The text is stored on SocketManager so clients that receive the bare failure code can
		// fetch it from there.
		String strErrorInfo = getString(R.string.myclub_terminal_auth_fail);
		SocketManager.get().setErrorInfo(strErrorInfo);
		mHandler.sendEmptyMessage(WM_MAINTCPTERMINALAUTHFAIL);

	}

	@Override
	public void OnMsgSocketKeepAliveVerify() {
		mHandler.sendEmptyMessage(WM_KEEPALIVE_VERIFY);
	}

	@Override
	public void OnMsgSocketSnsServerIpPort(String strIP, int nPort) {
		// The server's SNS address is saved in the shared config before clients are told it
		// arrived.
		MyClubConfig.get().setSnsServerIp(strIP);
		MyClubConfig.get().setSnsServerPort(nPort);
		mHandler.sendEmptyMessage(WM_SNSSERVERIPPORT);
	}

	@Override
	public void OnMsgSocketCallCenterNumber() {
		String strCallCenterNum = SocketManager.get().getCallCenterNum();
		MyClubConfig.get().setCallCenter(strCallCenterNum);
		mHandler.sendEmptyMessage(WM_CALLCENTERNUM);
	}

	@Override
	public void OnMsgSocketReportLocTimeSpan() {
		mHandler.sendEmptyMessage(WM_REPORTLOCSTIEMSPAN);
	}

	@Override
	public void OnMsgSocketAdvertTriggerRange() {
		mHandler.sendEmptyMessage(WM_ADVERTTRIGGERRANGE);
	}

	/**
	 * The data type picks the XML file under PATH_GOU/myclub that receives the data: 1
	 * interest.xml, 2 vochice.xml, 3 industry.xml, 4 age.xml. Type 3, for example, rewrites
	 * industry.xml. Any other type returns early without writing or notifying. The
	 * PullParseHandler calls must run in the order initWrite, writeTag, unInitWrite.
	 */
	@Override
	public void OnMsgSocketBaseData(StructPnd.StructBaseDataInfo baseData) {
		if (DBG)
			Log.v(TAG, "OnMsgSocketBaseData()");
		String strFile = TeltelioConfig.PATH_GOU + "/myclub";
		String strFileINTEREST = strFile + "/interest.xml";
		String strFileVOTYPE = strFile + "/vochice.xml";
		String strFileLEVEL = strFile + "/industry.xml";
		String strFileAGE = strFile + "/age.xml";

		String strFileName = null;

		switch (baseData.eDataType) {
		case 1:
			strFileName = strFileINTEREST;
			break;
		case 2:
			strFileName = strFileVOTYPE;
			break;
		case 3:
			strFileName = strFileLEVEL;
			break;
		case 4:
			strFileName = strFileAGE;
			break;
		default:
			return;
		}

		PullParseHandler pull = new PullParseHandler();
		pull.initWrite(getApplicationContext(), strFileName, "UTF-8");
		pull.writeTag(baseData);
		pull.unInitWrite();


		mHandler.sendEmptyMessage(WM_BASEDATA_NOTIFY);
	}

	@Override
	public void OnMsgSocketBaseParam(StructPnd.StructBaseParam baseParam) {
		mHandler.sendEmptyMessage(WM_BASEPARAM_NOTIFY);
	}

	/**
	 * Store and announce, the sequence the system-message handlers below repeat. It converts the
	 * parcel, inserts it, copies the new row id onto the in-memory entry, appends it to
	 * SystemMsgLink, broadcasts ACTION_SYSMSG and posts a notification. Code 15 reaches clients
	 * even when system is null and nothing was stored.
	 */
	@Override
	public void OnMsgSocketSystemInfo(MessagesParcel system) {

		if (system != null) {

			SystemMsgParcel msg = MyClubDBSystemMsgManager.msgToSysMsg(getApplicationContext(),
					system);

			Uri uri = MyClubDBSystemMsgManager.insert(getApplicationContext(), msg);
			// Takes the id from the URI that insert returned, so the entry in SystemMsgLink refers
			// to the same database row.
			msg.set_id(MyClubUtils.parseId(uri));

			SystemMsgLink.get().add(msg);

			this.sendBroadcast(mSysMsgIntent);

			showStatusBar(2, system.getNick_name(),
					system.getBody(), msg);
			
		}

		mHandler.sendEmptyMessage(15);
	}

	@Override
	public void OnMsgSocketAdvertVersion(int version) {
		mHandler.sendEmptyMessage(WM_ADVERTVERSION);
	}

	@Override
	public void OnMsgSocketAdvertList() {
		mHandler.sendEmptyMessage(WM_ADVERTLIST);
	}

	@Override
	public void OnMsgSocketAdvImgDownFinish() {
		mHandler.sendEmptyMessage(WM_ADVERTIMGDOWNLOADFINISHED);
	}

	@Override
	public void OnMsgSocketAdvertPush() {
		mHandler.sendEmptyMessage(WM_ADVERTPUSH);
	}

	@Override
	public void OnMsgSocketAdvertDel() {
		mHandler.sendEmptyMessage(WM_ADVERTDEL);
	}

	/**
	 * Saves the pushed destination as a favourite place unless one matching the short where-clause
	 * already exists, so repeated pushes of one place add no duplicates. The original parcel is
	 * then forwarded to clients.
	 */
	@Override
	public void OnMsgSocketDestInfo(DestinationInfoParcel destination) {

		if (DBG)
			Log.v(TAG, "OnMsgSocketDestInfo()");

		POIParcel poi = new POIParcel();
		poi.setId(destination.getId());
		poi.setName(destination.getName());
		poi.setPhone(destination.getPhone());
		poi.setAddress(destination.getAddress());
		poi.setCX(destination.getLongitude());
		poi.setCY(destination.getLatitude());

		String query = TeltelioDBManager.getFavoriteWhereShort(getApplicationContext(),
				poi);

		if (!TeltelioDBManager.queryFavorite(getApplicationContext(), query)) {
			TeltelioDBManager.insertFavorite(getApplicationContext(), poi);
		}

		Message msg = mHandler.obtainMessage();
		msg.what = WM_DESTINATIONPUSH;
		msg.obj = destination;
		mHandler.sendMessage(msg);

	}

	@Override
	public void OnMsgSocketPhoneReportVerify(boolean bIsVerify) {
		mHandler.sendEmptyMessage(WM_PHONEREPORTVERIFY);
	}

	/**
	 * The flag takes the server's result even when it is false. The friend list and the group list
	 * are requested either way, and their answers arrive in OnMsgSocketAllFriendList and
	 * OnMsgSckUptMyGroupList.
	 */
	@Override
	public void OnMsgSocketSnsLoginVerify(boolean bLoginSucc) {


		bLoginSNS = bLoginSucc;

		SocketManager.get().requestAllFriendList();
		
		SocketManager.get().getMyGroupList();
		
		mHandler.sendEmptyMessage(WM_RECEIVEDSNSLOGINVERIFY);


	}

	/**
	 * The server-assigned id is saved, and the profile sent earlier through createOrUpdateSelfInfo
	 * becomes the local self profile and nickname.
	 */
	@Override
	public void OnMsgSocketUserRegSucc() {
		String strUserId = SocketManager.get().getUserId();
		MyClubConfig.get().setUserId(strUserId);

		SocketManager.get().setSelfUserInfo(mUserInfo);
		MyClubConfig.get().setNickName(mUserInfo.getNick_name());
		

		mHandler.sendEmptyMessage(WM_USERREGSUCCESS);

	}

	@Override
	public void OnMsgSocketUserRegFailed(String strErrorInfo) {
		// An empty server reason falls back to a local string before it is stored for clients to
		// read.
		if (TextUtils.isEmpty(strErrorInfo)) {
			strErrorInfo = getString(R.string.call_user_invalid);
		}
		SocketManager.get().setErrorInfo(strErrorInfo);
		mHandler.sendEmptyMessage(WM_USERREGFAILED);
	}

	/**
	 * Ids are compared as strings. For another user the server profile is merged into the stored
	 * friend row, and the query result passed as the old row may be null. For the local user only
	 * the nickname in the config is refreshed.
	 */
	@Override
	public void OnMsgSocketUserInfo(UserParcel user) {
		if(DBG)
			Log.v(TAG, "OnMsgSocketUserInfo(), obj: " + user.toString());

		if (!getSelfUserId().equals(String.valueOf(user.getUser_id()))) {
			long userId = user.getUser_id();
			UserParcel friend = MyClubDBUserManager.query(getApplicationContext(),
					userId);

			MyClubDBUserManager.update(getApplicationContext(), friend, user);
		} else {
			MyClubConfig.get().setNickName(user.getNick_name());
		}

		Message msg = mHandler.obtainMessage();
		msg.what = WM_RECIEVEDUSERINFO;
		msg.obj = user;
		mHandler.sendMessage(msg);
	}

	@Override
	public void OnMsgSocketRecvUserId(String strUserId) {

		if(DBG)
			Log.v(TAG, "OnMsgSocketRecvUserId(), userId: " + strUserId);

		// An empty id changes nothing locally, but clients still get WM_RECEIVEDUSERID.
		if (!TextUtils.isEmpty(strUserId)) {
			MyClubConfig.get().setUserId(strUserId);
			requestUserInfo(strUserId);
		}

		mHandler.sendEmptyMessage(WM_RECEIVEDUSERID);
	}

	@Override
	public void OnMsgSocketSystemMsg(MessagesParcel sysMsg) {

		// Same store-and-announce sequence as OnMsgSocketSystemInfo, ending with code 41 even when
		// sysMsg is null.
		if (sysMsg != null) {
			SystemMsgParcel msg = MyClubDBSystemMsgManager.msgToSysMsg(getApplicationContext(),
					sysMsg);

			Uri uri = MyClubDBSystemMsgManager.insert(getApplicationContext(), msg);
			msg.set_id(MyClubUtils.parseId(uri));
			SystemMsgLink.get().add(msg);

			this.sendBroadcast(mSysMsgIntent);

			showStatusBar(2, sysMsg.getNick_name(),
					sysMsg.getBody(), msg);

		}

		mHandler.sendEmptyMessage(41);

	}

	@Override
	public void OnMsgSocketPhoneVerifyFailed() {
		mHandler.sendEmptyMessage(WM_PHONEVERIFYFAILED);
	}

	@Override
	public void OnMsgSocketActiveDisConnected() {

		mHandler.sendEmptyMessage(WM_ACTIVEDISCONNECTED);
	}

	@Override
	public void OnMsgSocketWebRegister() {
		mHandler.sendEmptyMessage(WM_WEBREGISTER);
	}

	@Override
	public void OnMsgSocketWebUserUpdate() {
		mHandler.sendEmptyMessage(WM_WEBUSERUPDATE);
	}

	/**
	 * Inserts friends not yet stored and updates the others, skipping the local user. Ids are
	 * parsed with Long.valueOf, so a non-numeric id throws NumberFormatException and stops the
	 * loop. An empty list changes nothing but still notifies clients.
	 */
	@Override
	public void OnMsgSocketAllFriendList(List<UserStatusInfoParcel> friendList) {

		for (UserStatusInfoParcel item : friendList) {
			if (!getSelfUserId().equals(item.getUserId())) {
				long userId = Long.valueOf(item.getUserId());
				UserParcel user = MyClubDBUserManager.query(getApplicationContext(), userId);
				
				if (user == null) {
					MyClubDBUserManager.insert(getApplicationContext(), item);
				}
				else {
		            MyClubDBUserManager.update(getApplicationContext(), user, item);
	            }
			}
		}

		mHandler.sendEmptyMessage(WM_ALLFRIENDSTATUS);
	}

	@Override
	public void OnMsgSocketFindUsersByNickName() {

		if (DBG)
			Log.v(TAG, "OnMsgSocketFindUsersByNickName()");
		mHandler.sendEmptyMessage(WM_FINDUSERSBYNICKNAME);
	}

	@Override
	public void OnMsgSocketFindUsersByNear() {
		mHandler.sendEmptyMessage(WM_FINDNEARBYUSERS);
	}

	/**
	 * Records the request as system message type 5 and notifies. When the local user's auth type
	 * is 0, it also stores the requester right away and asks for that user's status;
	 * requestAddFriend stores outgoing requests under the same auth-type check.
	 */
	@Override
	public void OnMsgSocketRecvAddFriendNotify(AddFriendParcel req) {
		Log.v(TAG, "OnMsgSocketRecvAddFriendNotify()");

		SystemMsgParcel msg = MyClubDBSystemMsgManager.addFriendToSysMsg(getApplicationContext(),
				5, req);

		Uri uri = MyClubDBSystemMsgManager.insert(getApplicationContext(), msg);
		msg.set_id(MyClubUtils.parseId(uri));
		SystemMsgLink.get().add(msg);

		this.sendBroadcast(mSysMsgIntent);

		showStatusBar(2, msg.getNick_name(),
				msg.getBody(), msg);

		if (SocketManager.get().getUserInfo().getAuth_type() == 0) {
			MyClubDBUserManager.update(getApplicationContext(), req);
			
			List<String> listUserId = new ArrayList<String>();
			listUserId.add(String.valueOf(req.getUserId()));
					
			SocketManager.get().requestUserState(listUserId);
		}

		Message msg1 = mHandler.obtainMessage();
		msg1.what = WM_REQUESTADDFRIEND_NOTIFY;
		msg1.obj = req;
		mHandler.sendMessage(msg1);
	}

	/**
	 * An accepted request (type 6) stores the friend, refreshes the friend's profile and the whole
	 * friend list, tells clients, then records and shows the system message. A refusal (type 7)
	 * only records and shows it.
	 */
	@Override
	public void OnMsgSocketAssessFriendNotify(AddFriendParcel obj) {

		Log.v(TAG, "OnMsgSocketAssessFriendNotify()");
		if (obj.getIsPassed()) {

			MyClubDBUserManager.update(getApplicationContext(), obj);

			requestUserInfo(String.valueOf(obj.getUserId()));
            
			mHandler.sendEmptyMessage(WM_ASSESSINGFRIEND_NOTIFY);

			requestAllFriendList();


			SystemMsgParcel msg = MyClubDBSystemMsgManager.addFriendToSysMsg(getApplicationContext(),
					6, obj);
			
			Uri uri = MyClubDBSystemMsgManager.insert(getApplicationContext(), msg);
			msg.set_id(MyClubUtils.parseId(uri));

			SystemMsgLink.get().add(msg);

			this.sendBroadcast(mSysMsgIntent);


			showStatusBar(2, msg.getNick_name(), msg.getBody(), msg);
		} else {
			SystemMsgParcel msg = MyClubDBSystemMsgManager.addFriendToSysMsg(getApplicationContext(),
					7, obj);
			Uri uri = MyClubDBSystemMsgManager.insert(getApplicationContext(), msg);
			msg.set_id(MyClubUtils.parseId(uri));
			SystemMsgLink.get().add(msg);

			this.sendBroadcast(mSysMsgIntent);

			showStatusBar(2, msg.getNick_name(), msg.getBody(), msg);
		}
	}

	@Override
	public void OnMsgSocketDeleteFriend(String strDelUserId) {
		if (DBG)
			Log.v(TAG,
					"OnMsgSocketDeleteFriend(), strDelUserId: " + strDelUserId);

		// The id must parse as a long; the local row is removed before clients hear of the
		// deletion.
		MyClubDBUserManager.delete(getApplicationContext(), Long.valueOf(strDelUserId));

		
		Message msg = mHandler.obtainMessage();
		msg.what = WM_DELFRIENDVERIFY;
		msg.obj = strDelUserId;
		mHandler.sendMessage(msg);

	}

	@Override
	public void OnMsgSocketNotifyFriend(UserStatusInfoParcel userStatusInfo) {
		Log.v(TAG, "OnMsgSocketNotifyFriend(), UserId: " + userStatusInfo.getUserId()
						+ ", " + userStatusInfo.getNickname() + ", " + userStatusInfo.getOnline());

		// The sound plays only when the friend comes online; going offline only updates the row.
		if (userStatusInfo.getOnline()) {
			playSound(SOUND_UPDOWN, 0);
		}
		
		MyClubDBUserManager.update(getApplicationContext(), userStatusInfo);

		mHandler.sendEmptyMessage(WM_FRIENDONOFFLINE);
	}

	/**
	 * A missing nickname is filled from the stored friend, and if that fails, from the
	 * unknown-user label, before the notification is built. The message goes to the message table
	 * through MyClubDBMsgManager.insertMessage, not the system-message table, and the
	 * SystemMsgLink entry takes that row's id.
	 */
	@Override
	public void OnMsgSocketMsgToFriend(MessagesParcel sysMsg) {

		if (TextUtils.isEmpty(sysMsg.getNick_name())) {
			long userId = sysMsg.getUser_id();
			UserParcel user = MyClubDBUserManager.query(getApplicationContext(), userId);
			if (user != null)
				sysMsg.setNick_name(user.getNick_name());

		}

		if (DBG)
			Log.v(TAG,
					"OnMsgSocketMsgToFriend(), UserId: " + sysMsg.getUser_id() + ", " + sysMsg.getNick_name()
							+ ", " + sysMsg.getRead() + ", "
							+ sysMsg.getMsgType() + ", " + sysMsg.getBody());

		String strUserName = sysMsg.getNick_name();
		if (TextUtils.isEmpty(strUserName))
			sysMsg.setNick_name(getString(R.string.myclub_unknown_user));
		
		// Category 1 takes the default branch of showStatusBar, which opens MessagesDetail.
		showStatusBar(1, sysMsg.getNick_name(),
				sysMsg.getBody(), sysMsg);

		SystemMsgParcel msg = MyClubDBSystemMsgManager.msgToSysMsg(getApplicationContext(),
				sysMsg);

		Uri uri = MyClubDBMsgManager.insertMessage(getApplicationContext(), sysMsg);
		msg.set_id(MyClubUtils.parseId(uri));
		SystemMsgLink.get().add(msg);

		this.sendBroadcast(mSysMsgIntent);

		mHandler.sendEmptyMessage(WM_FRIENDMSG_NOTIFY);
	}

	@Override
	public void OnMsgSocketPresetMsgNotify(List<String> obj) {
	}

	/**
	 * Same favourite-saving rule as OnMsgSocketDestInfo, using the destination nested in the
	 * friend's POI.
	 */
	@Override
	public void OnMsgSocketFriendPOI(FriendPoiParcel obj) {

		if (DBG)
			Log.v(TAG, "OnMsgSocketFriendPOI()");

		POIParcel poi = new POIParcel();
		poi.setId(obj.getDestInfo().getId());
		poi.setName(obj.getDestInfo().getName());
		poi.setPhone(obj.getDestInfo().getPhone());
		poi.setAddress(obj.getDestInfo().getAddress());
		poi.setCX(obj.getDestInfo().getLongitude());
		poi.setCY(obj.getDestInfo().getLatitude());
		String query = TeltelioDBManager.getFavoriteWhereShort(getApplicationContext(),
				poi);

		if (!TeltelioDBManager.queryFavorite(getApplicationContext(), query)) {
			TeltelioDBManager.insertFavorite(getApplicationContext(), poi);
		}

		Message msg = mHandler.obtainMessage();
		msg.what = WM_FRIEND_POI;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

	/**
	 * The group row is updated from the whole list first, then each member row is merged with its
	 * stored version looked up by group and user id, which may be null. Member ids must parse as
	 * long.
	 */
	@Override
	public void OnMsgSocketGroupUserStatusList(
			StructPnd.StructGroupUserStatusList userStatusList) {

		if (DBG)
			Log.v(TAG, "OnMsgSocketGroupUserStatusList()");

		MyClubDBGroupInfoManager.update(getApplicationContext(), userStatusList);

		for (UserStatusInfoParcel userInfo : userStatusList.GroupUserStateArray) {
			if (DBG)
				Log.v(TAG, "OnMsgSocketGroupUserStatusList(), userInfo: "
						+ userInfo.toString());

			long userId = Long.valueOf(userInfo.getUserId());
			UserStatusInfoParcel user = MyClubDBGroupUserManager.queryByID(getApplicationContext(), 
					userStatusList.nGroupId, userId);

			MyClubDBGroupUserManager.update(getApplicationContext(), 
					userStatusList.nGroupId, user, userInfo);
		}

		mHandler.sendEmptyMessage(WM_GROUPFRIENDSTATUS);
	}

	/**
	 * Relies on mGroupInfo set by createGroup. It takes the new id and one member, the creator,
	 * stores the group, and adds the local user as its member. mGroupInfo is cleared before
	 * anything else can reuse it.
	 */
	@Override
	public void OnMsgSckUptGroupCreatedSucc(int nGroupId) {

		if (DBG)
			Log.v(TAG, "OnMsgSckUptGroupCreatedSucc(), nGroupId: " + nGroupId);

		GroupBaseInfoParcel groupBaseInfo = mGroupInfo.getGroupBaseInfoParcel();
		groupBaseInfo.setGroupId(nGroupId);
		groupBaseInfo.setGroupMemberNum(1);
		mGroupInfo.setGroupBaseInfoParcel(groupBaseInfo);
		
		MyClubDBGroupInfoManager.insert(getApplicationContext(), mGroupInfo);

		mGroupInfo = null;

		UserParcel userParcel = SocketManager.get().getUserInfo();
		MyClubDBGroupUserManager.insert(getApplicationContext(), nGroupId, userParcel);

		Message msg = mHandler.obtainMessage();
		msg.what = WM_GROUPCREATED_SUCC_VERIFY;
		msg.obj = nGroupId;
		mHandler.sendMessage(msg);
	}

	@Override
	public void OnMsgSckUptGroupCreatedFailed(String strErrorInfo) {

		if (DBG)
			Log.v(TAG, "OnMsgSckUptGroupCreatedFailed(), info: " + strErrorInfo);

		Message msg = mHandler.obtainMessage();
		msg.what = WM_GROUPCREATED_ERR_VERIFY;
		msg.obj = strErrorInfo;
		mHandler.sendMessage(msg);

		// The pending group is dropped after the failure is posted, so a later update-success
		// callback cannot match it.
		mGroupInfo = null;
	}

	@Override
	public void OnMsgSocketFindGroupListNotify() {

		if (DBG)
			Log.v(TAG, "OnMsgSocketFindGroupListNotify()");
		mHandler.sendEmptyMessage(WM_GROUPLIST_NOTIFY);
	}

	@Override
	public void OnMsgSocketGroupAttr(GroupInfoParcel groupAttr) {
		if (DBG)
			Log.v(TAG, "OnMsgSocketGroupAttr()");

		groupAttr.toString();

		// Only a group already stored is updated, but the group name on its system messages is
		// refreshed in every case.
		GroupInfoParcel group = MyClubDBGroupInfoManager.query(getApplicationContext(), 
				groupAttr.getGroupBaseInfoParcel().getGroupId());
		
		if (group != null) {
			MyClubDBGroupInfoManager.update(getApplicationContext(), group, groupAttr);
		}
		MyClubDBSystemMsgManager.update(getApplicationContext(), 
				groupAttr.getGroupBaseInfoParcel().getGroupId(),
				groupAttr.getGroupBaseInfoParcel().getGroupName());

		Message msg = mHandler.obtainMessage();
		msg.what = WM_GROUPATTR_NOTIFY;
		msg.obj = groupAttr;
		mHandler.sendMessage(msg);
	}

	/**
	 * Records a join request as system message type 11. When the group is not stored yet, its
	 * attributes are requested, and OnMsgSocketGroupAttr later writes the name onto the stored
	 * system messages.
	 */
	@Override
	public void OnMsgSocketReqJoinGroupNotify(StructPnd.StructGroupBasicOper groupOper) {

		if (DBG)
			Log.v(TAG, "OnMsgSocketReqJoinGroupNotify(), iGroupID: "
					+ groupOper.iGroupID + ", " + groupOper.strUserID + ", "
					+ groupOper.strNickname + ", " + groupOper.bIsPassed + ", "
					+ groupOper.strAdditionInfo + ", " + groupOper.tmTime);

		GroupInfoParcel groupInfo = MyClubDBGroupInfoManager.query(getApplicationContext(), 
				groupOper.iGroupID);

		SystemMsgParcel msg = MyClubDBSystemMsgManager.groupOperToSysMsg(getApplicationContext(), 
				11, groupOper);

		if (groupInfo != null)
			msg.setGroup_name(groupInfo.getGroupBaseInfoParcel().getGroupName());
		else
			SocketManager.get().queryGroupAttr(groupOper.iGroupID);
		
		Uri uri = MyClubDBSystemMsgManager.insert(getApplicationContext(), msg);
		msg.set_id(MyClubUtils.parseId(uri));
		SystemMsgLink.get().add(msg);

		this.sendBroadcast(mSysMsgIntent);

		showStatusBar(2, msg.getNick_name(),
				msg.getBody(), msg);

		mHandler.sendEmptyMessage(WM_REQUESTJOINGROUP_NOTIFY);
	}

	@Override
	public void OnMsgSocketApprovalJoinGroupNotify(StructPnd.StructGroupBasicOper groupOper) {

		if (DBG)
			Log.v(TAG,
					"OnMsgSocketApprovalJoinGroupNotify(), iGroupID: "
							+ groupOper.iGroupID + ", " + groupOper.strUserID
							+ ", " + groupOper.strNickname + ", "
							+ groupOper.bIsPassed + ", "
							+ groupOper.strAdditionInfo + ", "
							+ groupOper.tmTime);
		
		// Oper refers to the same object as groupOper
		StructPnd.StructGroupBasicOper Oper = new StructPnd.StructGroupBasicOper();
		Oper = groupOper;
		// The nickname is copied into strUserID before the parcel is converted into a system
		// message of type 13 (approved) or 14 (refused).
		Oper.strUserID = groupOper.strNickname;
		
		SystemMsgParcel msg = MyClubDBSystemMsgManager.groupOperToSysMsg(getApplicationContext(),
				groupOper.bIsPassed ? 13 : 14, groupOper);

		Uri uri = MyClubDBSystemMsgManager.insert(getApplicationContext(), msg);
		msg.set_id(MyClubUtils.parseId(uri));
		SystemMsgLink.get().add(msg);

		this.sendBroadcast(mSysMsgIntent);

		// Asks for fresh group attributes so the local group row and names follow the decision.
		requestGroupAttr(groupOper.iGroupID);
		
		showStatusBar(2, Oper.strNickname,
				Oper.strAdditionInfo, msg);

		// The nickname field is compared with the local user id. On a match it is replaced with
		// the local nickname, otherwise it is cleared, before the member row is written.
		if (groupOper.strNickname.equals(SocketManager.get().getUserId())) {
			Oper.strNickname = SocketManager.get().getSelfNickname();
		} 
		else {
			Oper.strNickname = "";
		}
		
		// The member and group rows change only when the request was approved.
		if(groupOper.bIsPassed) {
			MyClubDBGroupUserManager.update(getApplicationContext(), Oper);
			
			MyClubDBGroupInfoManager.update(getApplicationContext(), groupOper);
			
		}
		
		mHandler.sendEmptyMessage(WM_DASSESSINGJOINGROUP_NOTIFY);
	}

	/**
	 * Stores the member, raises the member count and plays the sound. A system message (type 12)
	 * and notification are skipped only when the group is stored, has auth type 1 and the local
	 * user is its admin. A new member of a group with no stored row is still announced.
	 */
	@Override
	public void OnMsgSocketNewGroupMemberNotify(StructPnd.StructGroupBasicOper groupOper) {

		if (DBG)
			Log.v(TAG,
					"OnMsgSocketNewGroupMemberNotify(), iGroupID: "
							+ groupOper.iGroupID + ", " + groupOper.strUserID
							+ ", " + groupOper.strNickname + ", "
							+ groupOper.bIsPassed + ", "
							+ groupOper.strAdditionInfo + ", "
							+ groupOper.tmTime);

		MyClubDBGroupUserManager.update(getApplicationContext(), groupOper);
		MyClubDBGroupInfoManager.updateAddNumber(getApplicationContext(), groupOper);

		playSound(SOUND_UPDOWN, 0);
		
		GroupInfoParcel groupInfo = MyClubDBGroupInfoManager.query(getApplicationContext(), 
				groupOper.iGroupID);

		if (groupInfo == null || groupInfo.getAuth_type()!= 1
				|| !groupInfo.getGroupBaseInfoParcel().getGroupAdminId().equals(getSelfUserId())) {

			String strGroupName = "";
			SystemMsgParcel msg = MyClubDBSystemMsgManager.groupOperToSysMsg(getApplicationContext(),
					12, groupOper);
			if (groupInfo != null) {
				msg.setGroup_name(groupInfo.getGroupBaseInfoParcel().getGroupName());
				strGroupName = groupInfo.getGroupBaseInfoParcel().getGroupName();
			}

			Uri uri = MyClubDBSystemMsgManager.insert(getApplicationContext(), msg);
			msg.set_id(MyClubUtils.parseId(uri));
			SystemMsgLink.get().add(msg);

			this.sendBroadcast(mSysMsgIntent);

			String messageInfo = msg.getBody();
			// An empty body is replaced by a formatted text built from the nickname and the group
			// name, which is empty when the group is not stored.
			if (TextUtils.isEmpty(messageInfo)) {
				String format = getString(R.string.myclub_become_you_group);
				messageInfo = String.format(format, msg.getNick_name(), strGroupName);
			}
			
			showStatusBar(2, msg.getNick_name(),
					messageInfo, msg);
		}

		mHandler.sendEmptyMessage(WM_NEWGROUPMEMBER_NOTIFY);
	}

	@Override
	public void OnMsgSocketExitGroupNotify(StructPnd.StructGroupBasicOper groupOper) {

		if (DBG)
			Log.v(TAG,
					"OnMsgSocketExitGroupNotify(), GroupId: "
							+ groupOper.iGroupID + ", " + groupOper.strUserID
							+ ", " + groupOper.strNickname);

		// The member id must parse as a long. The count is lowered before the group is read back,
		// so the stored row already reflects the departure.
		MyClubDBGroupUserManager.delete(getApplicationContext(), 
				groupOper.iGroupID, 
				Long.valueOf(groupOper.strUserID));
		
		MyClubDBGroupInfoManager.updateSubNumber(getApplicationContext(), groupOper);
		GroupInfoParcel groupInfo = MyClubDBGroupInfoManager.query(getApplicationContext(), 
				groupOper.iGroupID);

		SystemMsgParcel msg = MyClubDBSystemMsgManager.groupOperToSysMsg(getApplicationContext(), 
				17, groupOper);
		if (groupInfo != null)
			msg.setGroup_name(groupInfo.getGroupBaseInfoParcel().getGroupName());

		Uri uri = MyClubDBSystemMsgManager.insert(getApplicationContext(), msg);
		msg.set_id(MyClubUtils.parseId(uri));
		SystemMsgLink.get().add(msg);

		this.sendBroadcast(mSysMsgIntent);

		// Unlike most notices, this notification shows the operation's addition info rather than
		// the stored message body.
		showStatusBar(2, msg.getNick_name(),
				groupOper.strAdditionInfo, msg);

		mHandler.sendEmptyMessage(WM_EXITGROUP_NOTIFY);
	}

	@Override
	public void OnMsgSocketGroupLoginSucc(final int nGroupId) {

		if (DBG)
			Log.v(TAG, "OnMsgSocketGroupLoginSucc(), nGroupId: " + nGroupId);

		// Joining a group is followed at once by a request for its member list.
		SocketManager.get().requestGroupFriendList(nGroupId);

		mHandler.sendEmptyMessage(WM_LOGINGROUP_SUCC_VERIFY);
	}

	@Override
	public void OnMsgSocketGroupLoginFailed(String strErrorInfo) {

		if (DBG)
			Log.v(TAG, "OnMsgSocketGroupLoginFailed(), info: " + strErrorInfo);

		Message msg = mHandler.obtainMessage();
		msg.what = WM_LOGINGROUP_ERR_VERIFY;
		msg.obj = strErrorInfo;
		mHandler.sendMessage(msg);
	}

	@Override
	public void OnMsgSocketGroupUserStatus(
			StructPnd.StructGroupUserStatusInfo userStatusInfo) {
		if (DBG)
			Log.v(TAG, "OnMsgSocketGroupUserStatus()");

		// A null report is ignored entirely, so clients get no code for it.
		if (userStatusInfo != null) {
			if (userStatusInfo.GroupUserState.getOnline()) {
				playSound(SOUND_UPDOWN, 0);
			}
			MyClubDBGroupUserManager.update(getApplicationContext(), userStatusInfo.nGroupId,
					userStatusInfo);
			mHandler.sendEmptyMessage(WM_GROUPFRIEND_ONOFFLINE_NOTIFY);
		}

	}

	@Override
	public void OnMsgSocketGroupMessage(StructPnd.StructGroupMessageInfo groupMessage) {

		// The message is listed and broadcast before its time is set to the local clock, so the
		// stored row and the notification carry the receive time.
		SystemMsgLink.get().add(groupMessage);
		this.sendBroadcast(mSysMsgIntent);


		groupMessage.MsgInfo.tmTime = (new Date()).getTime();
		
		showStatusBar(3, groupMessage.MsgInfo.strNickName,
				groupMessage.MsgInfo.strMessage, groupMessage);
		
		MyClubDBMsgManager.insertGroupMsg(getApplicationContext(), groupMessage);
		
		mHandler.sendEmptyMessage(WM_GROUPMSG_NOTIFY);
	}

	@Override
	public void OnMsgSocketGroupDeleteSucc(int groupid) {

		if (DBG)
			Log.v(TAG, "OnMsgSocketGroupDeleteSucc(), groupId: " + groupid);
		// Member rows go before the group row. The remembered last group returns to -1 when it was
		// the deleted one, matching the reset in onCreate.
		MyClubDBGroupUserManager.delete(getApplicationContext(), groupid);
		MyClubDBGroupInfoManager.delete(getApplicationContext(), groupid);

		if (MyClubConfig.get().getLastGroupId() == groupid)
			MyClubConfig.get().setLastGroupId(-1L);

		mHandler.sendEmptyMessage(60);
	}

	@Override
	public void OnMsgSocketGroupDeleteFailed(String strErrorInfo) {

		if (DBG)
			Log.v(TAG, "OnMsgSocketGroupDeleteFailed(), info: " + strErrorInfo);

		Message msg = mHandler.obtainMessage();
		msg.what = WM_GROUPDELED_ERR_VERIFY;
		msg.obj = strErrorInfo;
		mHandler.sendMessage(msg);
	}

	/**
	 * A group the user belonged to was dissolved. A type 18 system message is stored and a toast
	 * names the group, then every local trace of the group is removed. The message is built before
	 * the rows are deleted, because the group name is read from the group row.
	 */
	@Override
	public void OnMsgSocketNotifyGroupDelFriend(StructPnd.StructGroupBasicOper groupOper) {

		if (DBG)
			Log.v(TAG,
					"OnMsgSocketNotifyGroupDelFriend(), GroupId: "
							+ groupOper.iGroupID + ", " + groupOper.strUserID
							+ ", " + groupOper.strNickname);

		playSound(SOUND_MESSAGE, 0);
		
		GroupInfoParcel groupInfo = MyClubDBGroupInfoManager.query(getApplicationContext(), 
				groupOper.iGroupID);

		SystemMsgParcel msg = MyClubDBSystemMsgManager.groupOperToSysMsg(getApplicationContext(),
				18, groupOper);
		if (groupInfo != null)
			msg.setGroup_name(groupInfo.getGroupBaseInfoParcel().getGroupName());

		Uri uri = MyClubDBSystemMsgManager.insert(getApplicationContext(), msg);
		msg.set_id(MyClubUtils.parseId(uri));
		SystemMsgLink.get().add(msg);

		this.sendBroadcast(mSysMsgIntent);

		
		String strFormat = getString(R.string.myclub_disband_group);
		Message msg1 = mHandler.obtainMessage();
		msg1.what = WM_TOAST_MESSAGE;
		msg1.obj = String.format(strFormat, msg.getGroup_name()); 
		mHandler.sendMessage(msg1);



		MyClubDBGroupUserManager.delete(getApplicationContext(), groupOper.iGroupID);
		MyClubDBGroupInfoManager.delete(getApplicationContext(), groupOper.iGroupID);

		if (MyClubConfig.get().getLastGroupId() == groupOper.iGroupID)
			MyClubConfig.get().setLastGroupId(-1L);

		mHandler.sendEmptyMessage(62);
	}

	@Override
	public void OnMsgSocketGroupUpdateInfoSucc(int nGroupId) {

		if (DBG)
			Log.v(TAG,
					"OnMsgSocketGroupUpdateInfoSucc(), nGroupId: " + nGroupId);

		
		// The pending group is written only when its id matches the confirmed one; it stays set
		// afterwards.
		if (mGroupInfo != null)
			if (nGroupId == mGroupInfo.getGroupBaseInfoParcel().getGroupId()) {
				MyClubDBGroupInfoManager.update(getApplicationContext(), mGroupInfo);
			}

		mHandler.sendEmptyMessage(WM_GROUPATTRUPDATE_SUCC_VERIFY);
	}

	@Override
	public void OnMsgSocketGroupUpdateInfoFailed(String strErrorInfo) {

		if (DBG)
			Log.v(TAG, "OnMsgSocketGroupUpdateInfoFailed(), info: "
					+ strErrorInfo);

		Message msg = mHandler.obtainMessage();
		msg.what = WM_GROUPATTRUPDATE_ERR_VERIFY;
		msg.obj = strErrorInfo;
		mHandler.sendMessage(msg);

	}

	/**
	 * If the removed member is the local user, a type 19 message is stored, the whole group is
	 * deleted locally, the last group is reset when it matched, and a toast names the group.
	 * Otherwise a type 20 message is stored, only that member is removed and the count drops. In
	 * both cases the group name is read before any delete.
	 */
	@Override
	public void OnMsgSocketDelGroupFriend(StructPnd.StructGroupBasicOper groupOper) {

		if (DBG)
			Log.v(TAG, "OnMsgSocketDelGroupFriend(), GroupId: "
					+ groupOper.iGroupID + ", " + groupOper.strUserID + ", "
					+ groupOper.strNickname);

		
		playSound(SOUND_UPDOWN, 0);
		if (groupOper.strUserID.equals(getSelfUserId())) {

			GroupInfoParcel groupInfo = MyClubDBGroupInfoManager.query(getApplicationContext(), 
					groupOper.iGroupID);
			SystemMsgParcel msg = MyClubDBSystemMsgManager.groupOperToSysMsg(getApplicationContext(),
					19, groupOper);
			if (groupInfo != null)
				msg.setGroup_name(groupInfo.getGroupBaseInfoParcel().getGroupName());

			Uri uri = MyClubDBSystemMsgManager.insert(getApplicationContext(), msg);
			msg.set_id(MyClubUtils.parseId(uri));
			SystemMsgLink.get().add(msg);

			this.sendBroadcast(mSysMsgIntent);


			MyClubDBGroupUserManager.delete(getApplicationContext(), groupOper.iGroupID);
			MyClubDBGroupInfoManager.delete(getApplicationContext(), groupOper.iGroupID);

			if (MyClubConfig.get().getLastGroupId() == groupOper.iGroupID)
				MyClubConfig.get().setLastGroupId(-1L);

			String strFormat = getString(R.string.myclub_kicked_group_my);
			Message msg2 = mHandler.obtainMessage();
			msg2.what = WM_TOAST_MESSAGE;
			msg2.obj = String.format(strFormat, msg.getGroup_name());
			mHandler.sendMessage(msg2);
		} else {

			GroupInfoParcel groupInfo = MyClubDBGroupInfoManager.query(getApplicationContext(),
					groupOper.iGroupID);
			SystemMsgParcel msg = MyClubDBSystemMsgManager.groupOperToSysMsg(getApplicationContext(),
					20, groupOper);
			if (groupInfo != null)
				msg.setGroup_name(groupInfo.getGroupBaseInfoParcel().getGroupName());

			Uri uri = MyClubDBSystemMsgManager.insert(getApplicationContext(), msg);
			msg.set_id(MyClubUtils.parseId(uri));
			SystemMsgLink.get().add(msg);

			this.sendBroadcast(mSysMsgIntent);


			// The member id is parsed as an int here, so ids beyond the int range throw
			// NumberFormatException.
			MyClubDBGroupUserManager.delete(getApplicationContext(), groupOper.iGroupID,
					Integer.valueOf(groupOper.strUserID).intValue());
			
			MyClubDBGroupInfoManager.updateSubNumber(getApplicationContext(), groupOper);

			
		}
		
		mHandler.sendEmptyMessage(WM_DELGROUPMEMBER_NOTIFY);
	}

	/**
	 * Reconciles the stored groups with the server list on a new thread.
	 * WM_GETSELFGROUPLIST_NOTIFY is posted without waiting for that thread, so a client reading
	 * the table right away may see the old rows.
	 */
	@Override
	public void OnMsgSckUptMyGroupList(List<GroupBaseInfoParcel> groupList) {
		
		if(DBG)
			Log.v(TAG, "OnMsgSckUptMyGroupList()");
		
		new Thread( new Runnable() {
			@Override
			public void run() {
				
				String sortOrder = "group_id ASC";
				Cursor cursor = getContentResolver().query(
						MyClubStore.GroupinfoColumns.CONTENT_URI, 
						PROJECTION_GROUP, 
						null, null, 
						sortOrder);
				
				// An empty server list deletes every stored group.
				if (groupList.size() == 0) {
           			getContentResolver().delete(MyClubStore.GroupinfoColumns.CONTENT_URI, null, null);
				}
				else if(cursor != null && 
						(cursor == null || cursor.getCount() != 0)) {
					
					
					GroupInfoParcel obj = null;
					GroupBaseInfoParcel info = null;
					
					// Walk the stored groups (sorted by id) alongside the server list
					int index = 0;
					// A merge of two id-ordered sequences; it expects groupList in ascending id
					// order like the cursor. Stored ids with no server match are deleted, and
					// matches are updated. Server ids with no stored match are written through
					// update with a null old row. For example, stored 3,5,8 and server 5,9: delete
					// 3, update 5, delete 8, then add 9.
					int size = groupList.size();
					cursor.moveToFirst();
					 while (!cursor.isAfterLast() || index < size) {
						 obj = null;
						 info = null;
						 if (!cursor.isAfterLast()) {
	                        obj = MyClubDBGroupInfoManager.getGroupInfo(cursor);
						 }
							 
							if (index < size)
								info = groupList.get(index);
							
							
							// Reached only when getGroupInfo returns null for a row and the server
							// list is used up; the loop stops instead of spinning.
							if (obj == null && info == null) {
								break;
							}
							else if (obj == null && info != null) {
								
									MyClubDBGroupInfoManager.update(getApplicationContext(), 
											info, null);
								
								index++;
							}
							else if (obj != null && info == null) {
								MyClubDBGroupInfoManager.delete(getApplicationContext(), 
										obj.getGroupBaseInfoParcel().getGroupId());
								cursor.moveToNext();
							}
							else {
								
								long id = Long.valueOf(info.getGroupId());
								if (obj.getGroupBaseInfoParcel().getGroupId() < id) {
									MyClubDBGroupInfoManager.delete(getApplicationContext(), 
											obj.getGroupBaseInfoParcel().getGroupId());
									cursor.moveToNext();
								}
								else if (obj.getGroupBaseInfoParcel().getGroupId() == id) {
									MyClubDBGroupInfoManager.update(getApplicationContext(), 
											info, obj);
									cursor.moveToNext();
									index++;
								}
								else {
									
									MyClubDBGroupInfoManager.update(getApplicationContext(), 
											info, null);
									
									index++;
								}
									
							}
							
					 }
				}
				else for (GroupBaseInfoParcel groupBaseInfo : groupList) {
					GroupInfoParcel obj = new GroupInfoParcel();
					obj.setGroupBaseInfoParcel(groupBaseInfo);
						MyClubDBGroupInfoManager.insert(getApplicationContext(), obj);
				}
		
				// The cursor is closed on every branch, including the empty-list delete.
				if (cursor != null)
					cursor.close();
				
			}
			
		}).start();
		
		
		mHandler.sendEmptyMessage(WM_GETSELFGROUPLIST_NOTIFY);
		
	}
	@Override
	public void OnMainTcpDisconnect(String info) {
		// Reporting stops for every drop and restarts only after the next terminal auth.
		stopReportLoc();
		// Clients hear of the drop only after more than 5 reconnect attempts or when the auth
		// state is 1. For example, attempt 3 in state 2 shows nothing and only retries. An empty
		// reason is replaced by a local string.
		if (SocketManager.get().getReConnectNum() > 5
				|| SocketManager.get().isTerminalAuthed() == 1) {
			if (TextUtils.isEmpty(info))
				info = getString(R.string.call_network_disconnect);

			Message msg = mHandler.obtainMessage();
			msg.what = WM_MAINTCPDISCONNECT;
			msg.obj = info;
			mHandler.sendMessage(msg);
		}
		Log.v(TAG, "OnMainTcpDisconnect(), " + SocketManager.get().isTerminalAuthed() + ", " + info);
		// State 1 gets no automatic retry; any other state retries through mReHandler after 5000
		// ms.
		if (SocketManager.get().isTerminalAuthed() != 1) {
			mReHandler.sendEmptyMessageDelayed(0, 5 * 1000);
		}
	}


	/**
	 * Besides answering, a false result posts WM_NETWORK_OFF, so each query from a disconnected
	 * client shows the network toast.
	 */
	public boolean isMainTcpConnected() {
		boolean bConnect = SocketManager.get().isMainTcpConnected();
		if (!bConnect) {
			
			Message msg = mHandler.obtainMessage();
			msg.what = WM_NETWORK_OFF;
			mHandler.sendMessage(msg);
		}

	
		return bConnect;
	}

	public boolean isMainTcpConnecting() {
		return SocketManager.get().isMainTcpConnecting();
	}

	/**
	 * When already connected, clients only receive WM_MAINTCPCONNECT; otherwise a connection
	 * attempt starts and its outcome arrives through the callbacks.
	 */
	public void connectMainServer() {
		if (SocketManager.get().isMainTcpConnected()) {
			mHandler.sendEmptyMessage(WM_MAINTCPCONNECT);
		} 
		else
			SocketManager.get().startMainConnect(false);
	}

	public int isTerminalAuth() {
		return SocketManager.get().isTerminalAuthed();
	}

	public boolean isLoginSNS() {
		return SocketManager.get().getSNSLogin();
	}

	public String getSelfUserId() {
		return SocketManager.get().getUserId();
	}

	public UserParcel getSelfUserInfo() {
		return SocketManager.get().getUserInfo();
	}

	public UserParcel getFriendUserInfo(String userId) {
		return MyClubDBUserManager.query(getApplicationContext(), Long.valueOf(userId));
	}

	/**
	 * The flags are remembered before the request so a later automatic re-login in
	 * OnMsgSocketTerminalAuthSucc repeats them.
	 */
	public boolean loginSNS(boolean bIsHiding, boolean bIsSharingLoc) {
		bHidden = bIsHiding;
		bShareLoc = bIsSharingLoc;
		return SocketManager.get().snsLogin(bIsHiding,
				bIsSharingLoc);
	}

	/**
	 * Clearing both flags stops the connectivity receiver and the next auth from logging in again.
	 * It returns true when SocketManager reports no SNS login.
	 */
	public boolean logoutSNS() {
		bLoginSNS = false;
		bReConnect = false;
		if (SocketManager.get().getSNSLogin())
			return SocketManager.get().snsLogout();
		return true;
	}

	public void requestAllFriendList() {
		SocketManager.get().requestAllFriendList();
	}

	/**
	 * The profile is kept for OnMsgSocketUserRegSucc, which uses it once the server confirms
	 * registration.
	 */
	public boolean createOrUpdateSelfInfo(UserParcel info) {
		if (DBG)
			Log.v(TAG, info.toString());
		mUserInfo = info;
		return SocketManager.get().reportSelfInfo(info);
	}

	public boolean requestUserInfo(String strUserId) {

		return SocketManager.get().requestUserInfo(strUserId);
	}

	public boolean findUsersByNickName(String strNickName) {
		return SocketManager.get().findUsersByNickName(strNickName);
	}

	public boolean findNearbyUsers() {
		return SocketManager.get().findNearbyUsers();
	}

	/**
	 * A null user returns false without a request. The user is stored locally only when the
	 * request was sent and the user's auth type is 0.
	 */
	public boolean requestAddFriend(UserParcel user, String message) {

		boolean bRet = false;

		if (user == null)
			bRet = false;
		else {
			bRet = SocketManager.get().requestAddFriend(
					String.valueOf(user.getUser_id()), message);
			if (bRet) {
				if (user.getAuth_type() == 0) {
					MyClubDBUserManager.insert(getApplicationContext(), user);
				}
			}
		}

		return bRet;
	}

	/**
	 * After an accepted and successfully sent answer, the requester is stored with the given
	 * nickname and a status request follows; refusals change nothing locally.
	 */
	public boolean assessingAddFriendRequest(final String requestUserId,
			final String requestNickName, String message, boolean bIsAgree) {

		boolean bRet = false;

		bRet = SocketManager.get().assessingAddFriendRequest(requestUserId,
				message, bIsAgree);

		if (bIsAgree)
			if (bRet) {

				MyClubDBUserManager.update(getApplicationContext(), 
						requestUserId, requestNickName);
				
				List<String>listUserId = new ArrayList<String>();
				listUserId.add(requestUserId);
				
				SocketManager.get().requestUserState(listUserId);
			}
		return bRet;
	}

	public boolean deleteFriend(String deletedUserId) {

		return SocketManager.get().requestDeleteFriend(deletedUserId);
	}

	/**
	 * Sends one request per recipient, reusing a one-element list, and stores each message that
	 * was sent. The return value reflects only the last recipient, so an earlier failure can be
	 * hidden; an empty array returns false.
	 */
	public boolean sendMsgToFriend(String[] friendUserIds, String strMsg) {

		boolean bRet = false;

		List<String> listUserId = new ArrayList<String>();

		for (String userId : friendUserIds) {
			listUserId.add(userId);

			bRet = SocketManager.get().sendMsgToFriend(listUserId,
					strMsg);

			if (bRet)
				MyClubDBMsgManager.insertMessage(getApplicationContext(), userId, strMsg);
			listUserId.clear();
		}
		return bRet;
	}

	public boolean findCondByUsers(QueryCondParcel pQueryData) {
		return SocketManager.get().queryUserState(pQueryData);
	}

	public boolean requestGroupFriendList(int nGroupId) {
		return SocketManager.get().requestGroupFriendList(nGroupId);
	}

	public boolean createGroup(GroupInfoParcel value) {

		if (DBG)
			Log.v(TAG, "createGroup(), userId: " + value.getCreator_user_id());

		// Kept until the server answers, in OnMsgSckUptGroupCreatedSucc or
		// OnMsgSckUptGroupCreatedFailed.
		mGroupInfo = value;
		return SocketManager.get().createGroup(value);
	}

	public boolean findGroup(QueryCondParcel pQueryData) {

		return SocketManager.get().queryGroup(pQueryData);
	}

	public boolean requestGroupAttr(int nGroupId) {

		return SocketManager.get().queryGroupAttr(nGroupId);
	}

	/**
	 * Package-private, but ServiceStub in the same class exposes it to bound clients.
	 */
	boolean requestJoinGroup(int nGroupId, String strAdditionInfo) {

		return SocketManager.get().requestJoinGroup(nGroupId,
				strAdditionInfo);
	}

	public boolean assessingJoinGroup(String strRequestUserId, int nGroupId,
			boolean bIsAgree, String strAdditionalInformation) {

		if (DBG)
			Log.v(TAG,
					"assessingJoinGroup(), "
							+ "requestUserId: " + strRequestUserId + ", "
							+ nGroupId + ", " + bIsAgree + ", "
							+ strAdditionalInformation);

		return SocketManager.get().assessingJoinGroup(
				strRequestUserId, nGroupId, bIsAgree,
				strAdditionalInformation);

	}

	public boolean quitGroup(int groupId) {

		if (DBG)
			Log.v(TAG, "quitGroup(), nGroupId: " + groupId);

		// Local cleanup happens only when the request was sent: member rows, the group row and the
		// group's system messages are removed without waiting for a server answer.
		boolean bRet = SocketManager.get().quitGroup(groupId);

		if (bRet) {

			MyClubDBGroupUserManager.delete(getApplicationContext(), groupId);
			MyClubDBGroupInfoManager.delete(getApplicationContext(), groupId);

			MyClubDBSystemMsgManager.delete(getApplicationContext(), groupId);
		}

		return bRet;
	}

	public boolean loginGroup(int groupId) {
		if (DBG)
			Log.v(TAG, "loginGroup(), nGroupId: " + groupId);
		return SocketManager.get().loginGroup(groupId);
	}

	public boolean logoutGroup(int groupId) {
		if (DBG)
			Log.v(TAG, "logoutGroup(), nGroupId: " + groupId);
		return SocketManager.get().logoutGroup(groupId);
	}

	public boolean sendGroupMsg(int nGroupId, String strMsg) {

		// The outgoing message is stored locally only when the send succeeded.
		boolean bRet = SocketManager.get().sendGroupMsg(nGroupId, strMsg);

		if (bRet)
			MyClubDBMsgManager.insertGroupMsg(getApplicationContext(), nGroupId, strMsg);

		return bRet;
	}

	public boolean deleteGroup(int groupId) {
		return SocketManager.get().deleteGroup(groupId);
	}

	public boolean updateGroupAttr(GroupInfoParcel groupAttr) {

		if (DBG)
			Log.v(TAG,
					"updateGroupAttr(), GroupId: "
							+ groupAttr.getGroupBaseInfoParcel().getGroupId() + ", "
							+ groupAttr.getGroupBaseInfoParcel().getGroupMemberNum() + ", "
							+ groupAttr.getGroupBaseInfoParcel().getGroupName() + ", "
							+ groupAttr.getGroupBaseInfoParcel().getGroupAdminId() + ", "
							+ groupAttr.getBrief() + ", "
							+ groupAttr.getCreator_user_id() + ", "
							+ groupAttr.getCreator_nick_name() + ", "
							+ groupAttr.getInterest() + ", "
							+ groupAttr.getVehicle_code() + ", "
							+ groupAttr.getRegion() + ", "
							+ groupAttr.getIndustry() + ", "
							+ groupAttr.getAuth_type());

		// Kept so OnMsgSocketGroupUpdateInfoSucc can write the accepted attributes for the
		// matching group id.
		mGroupInfo = groupAttr;
		return SocketManager.get().updateGroupAttr(groupAttr);
	}

	public boolean deleteGroupFriend(int nGroupId, long deleteUserId) {

		if (DBG)
			Log.v(TAG, "deleteGroupFriend(), GroupId: " + nGroupId + ", "
					+ deleteUserId);
		boolean bRet = SocketManager.get().deleteGroupFriend(nGroupId,
				String.valueOf(deleteUserId));
		return bRet;
	}

	public boolean getMyGroupList() {
		return SocketManager.get().getMyGroupList();
	}

	/**
	 * Created once per service instance; every onBind returns this same object.
	 */
	private final IBinder mBinder = new ServiceStub(this);

	/**
	 * Binder interface for clients; each method forwards to the service of the same name. The
	 * service is held through a WeakReference, so references from bound clients do not keep it
	 * reachable. get() returns null once the service has been collected.
	 */
	static class ServiceStub extends IMyClubClientService.Stub {

		WeakReference<MyClubClientService> mService;

		@Override
		public void registerCallback(IMyClubClientServiceCallBack cb) {
			// A null callback is ignored; others join the fan-out that mHandler uses.
			if (cb != null)
				mService.get().mCallback.registerCallback(cb);

		}

		@Override
		public void unregisterCallback(IMyClubClientServiceCallBack cb) {
			if (cb != null)
				mService.get().mCallback.unregisterCallback(cb);
		}

		@Override
		public boolean isMainTcpConnected() {
			return mService.get().isMainTcpConnected();
		}

		@Override
		public boolean isMainTcpConnecting() {
			return mService.get().isMainTcpConnecting();
		}

		@Override
		public void connectMainServer() {
			mService.get().connectMainServer();
		}

		@Override
		public int isTerminalAuth() {
			return mService.get().isTerminalAuth();
		}

		@Override
		public boolean isLoginSNS() {
			return mService.get().isLoginSNS();
		}

		@Override
		public String getSelfUserId() {
			return mService.get().getSelfUserId();
		}

		@Override
		public UserParcel getSelfUserInfo() {
			return mService.get().getSelfUserInfo();
		}

		@Override
		public boolean loginSNS(boolean bIsHiding, boolean bIsSharingLoc) {
			return mService.get().loginSNS(bIsHiding, bIsSharingLoc);
		}

		@Override
		public boolean logoutSNS() {
			return mService.get().logoutSNS();
		}

		@Override
		public void requestAllFriendList() {
			mService.get().requestAllFriendList();
		}

		@Override
		public UserParcel getFriendUserInfo(String userId) {
			return mService.get().getFriendUserInfo(userId);
		}

		@Override
		public boolean createOrUpdateSelfInfo(UserParcel info) {
			return mService.get().createOrUpdateSelfInfo(info);
		}

		@Override
		public boolean requestUserInfo(String strUserId) {
			return mService.get().requestUserInfo(strUserId);
		}

		@Override
		public boolean findUsersByNickName(String strNickName) {
			return mService.get().findUsersByNickName(strNickName);
		}

		@Override
		public boolean findNearbyUsers() {
			return mService.get().findNearbyUsers();
		}

		@Override
		public boolean findCondByUsers(QueryCondParcel pQueryData) {
			return mService.get().findCondByUsers(pQueryData);
		}

		@Override
		public boolean requestAddFriend(UserParcel user, String message) {
			return mService.get().requestAddFriend(user, message);
		}

		@Override
		public boolean assessingAddFriendRequest(String requestUserId, String requestNickName,
				String message, boolean bIsAgree) {
			return mService.get().assessingAddFriendRequest(requestUserId, requestNickName, message,
					bIsAgree);
		}

		@Override
		public boolean deleteFriend(String deletedUserId) {
			return mService.get().deleteFriend(deletedUserId);
		}

		@Override
		public boolean sendMsgToFriend(String[] friendUserIds, String strMsg) {
			return mService.get().sendMsgToFriend(friendUserIds, strMsg);
		}

		@Override
		public boolean requestGroupFriendList(int nGroupId) {

			return mService.get().requestGroupFriendList(nGroupId);
		}

		@Override
		public boolean createGroup(GroupInfoParcel value) {

			return mService.get().createGroup(value);
		}

		@Override
		public boolean findGroup(QueryCondParcel pQueryData) {
			return mService.get().findGroup(pQueryData);
		}

		@Override
		public boolean requestGroupAttr(int nGroupId) {
			return mService.get().requestGroupAttr(nGroupId);
		}

		@Override
		public boolean requestJoinGroup(int nGroupId,
				String strAdditionInfo) {
			return mService.get().requestJoinGroup(nGroupId,
					strAdditionInfo);
		}

		@Override
		public boolean assessingJoinGroup(String strRequestUserId, int nGroupId,
				boolean bIsAgree, String strAdditionalInformation) {
			return mService.get().assessingJoinGroup(strRequestUserId, nGroupId, bIsAgree,
					strAdditionalInformation);
		}

		@Override
		public boolean quitGroup(int groupId) {
			return mService.get().quitGroup(groupId);
		}


		@Override
		public boolean loginGroup(int groupId) {
			return mService.get().loginGroup(groupId);
		}

		@Override
		public boolean logoutGroup(int groupId) {
			return mService.get().logoutGroup(groupId);
		}

		@Override
		public boolean sendGroupMsg(int nGroupId, String strMsg) {
			return mService.get().sendGroupMsg(nGroupId, strMsg);
		}

		@Override
		public boolean deleteGroup(int groupId) {
			return mService.get().deleteGroup(groupId);
		}

		@Override
		public boolean updateGroupAttr(GroupInfoParcel groupAttr) {
			return mService.get().updateGroupAttr(groupAttr);
		}

		@Override
		public boolean deleteGroupFriend(int nGroupId, long deleteUserId) {
			return mService.get().deleteGroupFriend(nGroupId, deleteUserId);
		}

		@Override
		public boolean getMyGroupList() {
			return mService.get().getMyGroupList();
		}

		ServiceStub(MyClubClientService service) {
			mService = new WeakReference<MyClubClientService>(service);
		}
	}
	

}
