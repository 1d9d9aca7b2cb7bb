/*
 * Shows a natively drawn map of the club users passed as a list in the launching intent, and acts
 * on the user selected in that map. onCreate starts and binds MyClubClientService. Once it
 * connects, a callback stub is registered, so user-info answers requested through getUserInfo come
 * back to cbMsgSocketUserInfo. That method merges them into the selected user and shows the call
 * and navigate buttons when a phone number or coordinates are known. The navigate, call and
 * message buttons then read that selected user from mUserView. onDestroy releases the map view,
 * unregisters the callback and unbinds, in that order.
 */
package com.teltelio.myclub;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.teltelio.android.map.MapBitmap;
import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.myclub.message.MessagesDetail;
import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.DestinationInfoParcel;
import com.teltelio.myclub.parcel.FriendPoiParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.tools.MyClubUtils;

import java.util.ArrayList;

public class UserLocationMapActivity extends Activity implements OnClickListener, TeltelioDefs, MyClubUtils.Defs {

	static {
		// The native libraries are loaded once when the class loads, before any map code in this
		// activity can call into them.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	private IMyClubClientService mService = null;
	private UserLocationMapView mUserView = null;
	private ImageView mIvUserView = null;
	private ImageView mIvZoomIn = null;
	private ImageView mIvZoomOut = null;
	/**
	 * Stays -1 when the launching intent has no group_id extra, and is read back through
	 * getGroupId.
	 */
	private int mGroupId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.myclub_user_location_activity);
		mUserView = (UserLocationMapView) findViewById(R.id.userView);
		mIvZoomIn = (ImageView) findViewById(R.id.ivZoomin);
		mIvZoomOut = (ImageView) findViewById(R.id.ivZoomout);
		mIvUserView = (ImageView) findViewById(R.id.ivUserView);

		// 启动service
		Intent intent = new Intent(this, MyClubClientService.class);
		startService(intent);
		// 绑定service
		bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

		Intent getIntent = getIntent();
		mGroupId = getIntent.getIntExtra("group_id", -1);
		// The same Parcelable list is read again in cbMsgSocketUserInfo to fill in missing
		// coordinates, so the intent must keep it for the life of the activity.
		ArrayList<UserStatusInfoParcel> lstData = getIntent.getParcelableArrayListExtra("Parcelable");
		mUserView.setActivity(this);
		mUserView.init(lstData);

		mIvZoomIn.setOnClickListener(mZoomInListener);
		mIvZoomOut.setOnClickListener(mZoomOutListener);
		
		((ImageView)findViewById(R.id.ivFinish)).setOnClickListener(this);
		findViewById(R.id.btnNavi).setOnClickListener(this);
		findViewById(R.id.btnCall).setOnClickListener(this);
		findViewById(R.id.btnMsg).setOnClickListener(this);
		
		// These four views start hidden, and the navigate, call and message actions hide
		// llNaviCallMsg again after use.
		findViewById(R.id.background).setVisibility(View.INVISIBLE);
		findViewById(R.id.ivHome).setVisibility(View.INVISIBLE);
		findViewById(R.id.ivDetail).setVisibility(View.INVISIBLE);
		findViewById(R.id.llNaviCallMsg).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mUserView.unInit();

		try {
			// mService is still null if the activity is destroyed before the connection arrives,
			// and then there is nothing to unregister. unbindService runs either way.
			if (mService != null && mServiceCallback != null) {
				mService.unregisterCallback(mServiceCallback);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		unbindService(mServiceConnection);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MapBitmap.setWndType(2);
		mUserView.setNaviMapUIHandler();
		mUserView.JniUserRefresh();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ivFinish:
			finish();
			break;
		case R.id.btnNavi:
			naviToMap();
			break;
		case R.id.btnCall:
			callToUser();
			break;
		case R.id.btnMsg:
			msgToUser();
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Returning null means no dialog id is handled here.
		return null;
	}

	private OnClickListener mZoomInListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The ivZoomin button calls MapZoomOut, and only while the scale is above 1.
			// setZoomView then disables whichever button has reached its bound.
			if (mUserView.getZoomScale() > 1) {
				mUserView.MapZoomOut(mUserView.getZoomScale());
				setZoomView();
			}
		}
	};

	private OnClickListener mZoomOutListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Mirrors the listener above: ivZoomout calls MapZoomIn while the scale is below 23.
			if (mUserView.getZoomScale() < 23) {
				mUserView.MapZoomIn(mUserView.getZoomScale());
				setZoomView();
			}
		}
	};

	public void setZoomView() {
		// The scale runs from 1 to 23. At 1 ivZoomin is disabled, at 23 ivZoomout is disabled, and
		// at 10 both are enabled.
		mIvZoomIn.setEnabled(mUserView.getZoomScale() > 1);
		mIvZoomOut.setEnabled(mUserView.getZoomScale() < 23);
	}

	//获取用户信息
	public void getUserInfo(long id) {
		try {
			// The answer is not returned here but arrives later in
			// mServiceCallback.cbMsgSocketUserInfo. Nothing is requested before the service has
			// connected.
			if (mService != null) {
				mService.requestUserInfo(String.valueOf(id));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iservice) {
			// The direct cast needs the bound service to return an object that itself implements
			// IMyClubClientService, as a binder in the same process does. The callback is
			// registered right away, so updates are received from the moment mService becomes
			// usable.
			mService = (IMyClubClientService) iservice;
			try {
				mService.registerCallback(mServiceCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}
	};

	private IMyClubClientServiceCallBack mServiceCallback = new IMyClubClientServiceCallBack.Stub() {
		@Override
		public void cbMsgSocketUpdate(int nCode) throws RemoteException {
		}

		@Override
		public void cbMsgSocketUserInfo(UserParcel obj) throws RemoteException {
			// Updates for any user other than the one selected in the map are ignored.
			if(mUserView != null && mUserView.getSelUserId() == obj.getUser_id()){
				UserParcel user = mUserView.getUserInfo();
				user.setNick_name(obj.getNick_name());
				// An empty phone number leaves both the stored phone and the call button
				// unchanged.
				if(!TextUtils.isEmpty(obj.getPhone())){
					findViewById(R.id.btnCall).setVisibility(View.VISIBLE);
					if(!obj.getPhone().equals(user.getPhone())){
						mUserView.getUserInfo().setPhone(obj.getPhone());
					}
				}
				// Coordinates at or below zero count as unknown. For example, selected user 42
				// with longitude 0 is looked up as "42" in the intent's list and takes that
				// entry's coordinates, which also shows the navigate button.
				if(user.getLongitude() <= 0 || user.getLatitude() <= 0){
					String strUser = String.valueOf(user.getUser_id());
					ArrayList<UserStatusInfoParcel> lstData = getIntent().getParcelableArrayListExtra("Parcelable");
					for(UserStatusInfoParcel i : lstData){
						if(i.getUserId().equals(strUser)){
							user.setLongitude(i.getLongitude());
							user.setLatitude(i.getLatitude());
							findViewById(R.id.btnNavi).setVisibility(View.VISIBLE);
							break;
						}
					}
				}
				// The changed user object is handed back so the view picks up the new name, phone
				// and position.
				mUserView.setUserInfo(user);
			}
		}

		@Override
		public void cbMsgSocketDestInfo(DestinationInfoParcel obj) throws RemoteException {
		}

		@Override
		public void cbMsgSocketFindUserResult(UserStatusInfoParcel[] arUserStatus) throws RemoteException {
		}

		@Override
		public void cbMsgSocketAddFriend(AddFriendParcel obj) throws RemoteException {
		}

		@Override
		public void cbMsgSocketDeleteFriend(String delFriendId) throws RemoteException {
		}
		
		@Override
		public void cbMsgSocketFriendPOIInfo(FriendPoiParcel obj) throws RemoteException {
		}

		@Override
		public void cbMsgSocketCreateGroupSucc(int nGroupId) throws RemoteException {
		}

		@Override
		public void cbMsgSocketGroupInfo(GroupInfoParcel obj) throws RemoteException {
		}

		@Override
		public void cbMsgFindGroupResult(GroupInfoParcel[] arGroupInfo) throws RemoteException {
		}
	};
	
	public void naviToMap() {
		findViewById(R.id.llNaviCallMsg).setVisibility(View.INVISIBLE);
		UserParcel user = mUserView.getUserInfo();
		// Navigation is skipped unless both coordinates are positive, matching the
		// unknown-position rule in cbMsgSocketUserInfo. Longitude becomes the POI's X and latitude
		// its Y.
		if(user != null && user.getLongitude() > 0 && user.getLatitude() > 0){
			POIParcel data = new POIParcel();
			data.setName(user.getUser_name());
			data.setCX(user.getLongitude());
			data.setCY(user.getLatitude());
			Intent intent = new Intent(getApplicationContext(), NavigateMapActivity.class);
			intent.putExtra("Parcelable", data);
			startActivity(intent);
			// This activity closes once navigation starts, so going back does not return to the
			// user map.
			finish();
		}
	}
	
	public void callToUser() {
		findViewById(R.id.llNaviCallMsg).setVisibility(View.INVISIBLE);
		UserParcel user = mUserView.getUserInfo();
		// With no phone number known nothing is dialed, but the panel is still hidden.
		if(user != null && !TextUtils.isEmpty(user.getPhone())){
			TeltelioTools.callPhone(UserLocationMapActivity.this, user.getPhone());
		}
	}
	
	public void msgToUser() {
		UserParcel user = mUserView.getUserInfo();
		// Unlike the navigate and call actions, this one leaves the panel visible when no user is
		// selected.
		if(user != null){
			findViewById(R.id.llNaviCallMsg).setVisibility(View.INVISIBLE);
			Intent intent = new Intent(this, MessagesDetail.class);
			intent.putExtra("id", user.getUser_id());
			intent.putExtra("name", user.getNick_name());
			startActivity(intent);
		}
	}

	public int getGroupId() {
		return mGroupId;
	}
}
