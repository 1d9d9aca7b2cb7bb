/*
 * Search form for finding groups, which collects a group name and four sets of numeric filter
 * codes (interest, vehicle, city and industry) and passes them to GroupSearchResultListActivity.
 * In onCreate the screen starts and binds MyClubClientService and loads three code-to-label maps
 * from XML files. Touching a filter field opens either a multi-choice dialog that adds and removes
 * codes in the matching list, or the province picker for the city. The OK button sends the lists
 * in a QueryCondParcel, but only while the service reports a live TCP connection and an SNS login.
 */
package com.teltelio.myclub.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.gowhere.ProvinceListActivity;
import com.teltelio.myclub.IMyClubClientService;
import com.teltelio.myclub.IMyClubClientServiceCallBack;
import com.teltelio.myclub.MyClubClientService;
import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.DestinationInfoParcel;
import com.teltelio.myclub.parcel.FriendPoiParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.parcel.QueryCondParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.tcpclient.PullParseHandler;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class GroupSearchCategoryActivity extends Activity implements OnClickListener,TeltelioDefs{
	private static final int REQ_CODE_INPUT = 0;
	private IMyClubClientService mService = null;
	private EditText mNameView,mInterest,mVehicle,mCity,mIndustry;
	/**
	 * Codes picked for each filter. They are sent as they are when OK is pressed, and an empty
	 * list is sent as an empty list.
	 */
	private List<Integer> mCitysList = new ArrayList<Integer>();
	private List<Integer> mInterestList = new ArrayList<Integer>();
	private List<Integer> mVehicleList = new ArrayList<Integer>();
	private List<Integer> mIndustryList = new ArrayList<Integer>();
	/**
	 * Code-to-label maps read from XML in onCreate. The dialogs depend on each map's entrySet
	 * iterating in the same order every time, because a row's position is turned back into its
	 * code by walking the entries again.
	 */
	private Map<Integer,String> mInterestMap = null,mVehicleMap = null,mIndustryMap = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myclub_group_search_activity);
        TeltelioHwnd.addActivityClub(this);
		Intent myClubintent = new Intent(this, MyClubClientService.class);
		// The service is started before it is bound because bindService with flag 0 does not
		// create the service itself. Binding alone would then never connect if the service was not
		// already running.
		this.startService(myClubintent);
		this.bindService(myClubintent, mServiceConnect, 0);
		mNameView = (EditText)findViewById(R.id.evName);
		mInterest = (EditText)findViewById(R.id.etInterest);
		mVehicle = (EditText)findViewById(R.id.etVehicle);
		mCity = (EditText)findViewById(R.id.etCity);
		mIndustry = (EditText)findViewById(R.id.etIndustry);
		((ImageView)findViewById(R.id.ivFinish)).setOnClickListener(this);
		((ImageView)findViewById(R.id.ivOK)).setOnClickListener(this);
		mInterest.setOnTouchListener(mOnTouchListener);
		mVehicle.setOnTouchListener(mOnTouchListener);
		mCity.setOnTouchListener(mOnTouchListener);
		mIndustry.setOnTouchListener(mOnTouchListener);
		// TYPE_NULL keeps the soft keyboard from opening, so the filter fields change only through
		// the dialogs or the city picker.
		mInterest.setInputType(InputType.TYPE_NULL);
		mVehicle.setInputType(InputType.TYPE_NULL);
		mCity.setInputType(InputType.TYPE_NULL);
		mIndustry.setInputType(InputType.TYPE_NULL);
		// With the configured input system off, the name field also has no keyboard and instead
		// opens InputNameActivity when clicked.
		if (!TeltelioConfig.getInstance().getInputSystem()) {
			mNameView.setOnClickListener(this);
			mNameView.setInputType(InputType.TYPE_NULL);
		}
		
		// One handler is reused for all three files. For each file, initRead, parse and unInitRead
		// must run in that order.
		PullParseHandler handler = new PullParseHandler();
		handler.initRead(this, TeltelioConfig.PATH_GOU+"/myclub"+"/interest.xml","UTF-8");
		mInterestMap = handler.parse();
		handler.unInitRead();
		handler.initRead(this, TeltelioConfig.PATH_GOU+"/myclub"+"/vochice.xml","UTF-8");
		mVehicleMap = handler.parse();
		handler.unInitRead();
		handler.initRead(this, TeltelioConfig.PATH_GOU+"/myclub"+"/industry.xml","UTF-8");
		mIndustryMap = handler.parse();
		handler.unInitRead();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The callback is removed before unbinding while the binder is still valid. mService
			// stays null if the connection never came up.
			if (mService != null && mServiceCallback != null) {
				mService.unregisterCallback(mServiceCallback);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		this.unbindService(mServiceConnect);
	}
	private ServiceConnection mServiceConnect = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IMyClubClientService.Stub.asInterface(service);
			try {
				mService.registerCallback(mServiceCallback);
			} catch (RemoteException e) {

				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName name) {

		}
	};

	/**
	 * Registered once the service connects and removed in onDestroy. Each method here returns
	 * without acting.
	 */
	private IMyClubClientServiceCallBack mServiceCallback = new IMyClubClientServiceCallBack.Stub() {

		public void cbMsgSocketUpdate(int tipscode) throws RemoteException {
			
		}

		public void cbMsgSocketDestInfo(DestinationInfoParcel pDestData)
				throws RemoteException {
			
		}

		public void cbMsgSocketUserInfo(UserParcel pUserInfoData)
				throws RemoteException {
			
		}

		public void cbMsgSocketFindUserResult(UserStatusInfoParcel[] friendinfo)
				throws RemoteException {
			
		}

		public void cbMsgSocketAddFriend(AddFriendParcel pFriend)
				throws RemoteException {
			
		}

		public void cbMsgSocketDeleteFriend(String friendid)
				throws RemoteException {
			
		}

		public void cbMsgSocketCreateGroupSucc(int iGroupId)
				throws RemoteException {
			
		}

		public void cbMsgSocketGroupInfo(GroupInfoParcel pGroudInfo)
				throws RemoteException {
			
		}

		public void cbMsgFindGroupResult(GroupInfoParcel[] GroupInfo)
				throws RemoteException {
			
		}

		public void cbMsgSocketFriendPOIInfo(FriendPoiParcel pNewFriendPoi)
				throws RemoteException {

		}
		
	};
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				switch (v.getId()) {
				case R.id.etInterest:
				case R.id.etVehicle:
				case R.id.etIndustry:
					// showDialog creates a dialog through onCreateDialog the first time an id is
					// used and reuses it after that. Ticked items and the code lists therefore
					// stay in step across openings.
					showDialog(v.getId());
					break;
				case R.id.etCity:
					Intent intent = new Intent();
					intent.setClass(GroupSearchCategoryActivity.this, ProvinceListActivity.class);
					intent.putExtra("Query_type", 4);
					intent.putExtra("search_user_activity", true);
					// R.id.etCity doubles as the request code so onActivityResult can tell the
					// city reply apart from REQ_CODE_INPUT.
					startActivityForResult(intent, R.id.etCity);
					break;
				default:
					break;
				}
				
				break;

			default:
				break;
			}
			// Returning false lets the EditText go on handling the touch after the dialog or
			// picker has been launched.
			return false;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivOK:

			try {
				// If mService is null or the main TCP link is down, nothing happens and no message
				// is shown. The toast appears only when the link is up but there is no SNS login.
				if(mService != null && mService.isMainTcpConnected()){
					if(mService.isLoginSNS()){
						String groupname = mNameView.getText().toString();
						QueryCondParcel pQueryData = 
								new QueryCondParcel();
						// The group name goes into the parcel's user-name field alongside the four
						// code lists.
						pQueryData.setUserName(groupname);
						pQueryData.setInterestCodeList(mInterestList);
						pQueryData.setVehTypeCodeList(mVehicleList);
						pQueryData.setCityCodeList(mCitysList);
						pQueryData.setIndustryCodeList(mIndustryList);
						Intent intent=new Intent(this,GroupSearchResultListActivity.class);
						intent.putExtra("querycond", pQueryData);
		
						startActivity(intent);
					}else 
						Toast.makeText(this, getString(R.string.myclub_network_end), Toast.LENGTH_SHORT).show();	
				}
			} catch (RemoteException e) { 
				e.printStackTrace(); 
			}
			break;
		case R.id.evName:
			String name = mNameView.getText().toString();
			Intent intent = new Intent();
			intent.setClass(this, InputNameActivity.class);
			// The current text is passed in so the input screen can start from it. Its reply comes
			// back under "input" with REQ_CODE_INPUT.
			intent.putExtra("Existing", name);
			intent.putExtra("messages", true);
			startActivityForResult(intent, REQ_CODE_INPUT);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_CODE_INPUT:
			if (resultCode == RESULT_OK) {
				mNameView.setText(data.getStringExtra("input"));
				// Moves the cursor to the end of the new text.
				mNameView.setSelection(mNameView.length());
			}
			break;
		case R.id.etCity:
			if (resultCode == RESULT_OK && data != null) {
				POIParcel poiParcel = (POIParcel) data.getParcelableExtra("Parcelable");
				if (null != poiParcel) {
					mCity.setText(poiParcel.getName());
					mCity.setSelection(mCity.length());
					// The city list holds at most one code, and a new pick replaces the old one.
					// An id of -1 shows the name but adds no code, so the search then has no city
					// filter.
					mCitysList.clear();
					if (poiParcel.getId() != -1L) {
						// The long POI id is narrowed to int to fit the Integer code list.
						mCitysList.add(Integer.valueOf((int) poiParcel.getId()));
					}
				}
			}
			break;
		default:
			break;
		}
	}

	
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		int index = 0;
		switch (id) {
		case R.id.etInterest://兴趣
			// Labels are copied in entrySet order, so row N of the dialog is the Nth entry of the
			// map.
			String[] interest =new String[mInterestMap.size()];
			Set<Entry<Integer,String>> data = mInterestMap.entrySet();
			for (Entry<Integer, String> e : data) {
				interest[index++] = e.getValue();
			}
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.myclub_interest)
			.setMultiChoiceItems(interest, null, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
					// Turns the row position back into a code by walking the entries again. For
					// example, with entries (3,"A") then (7,"B"), whichButton 1 matches the second
					// entry and adds 7.
					int i = 0;
					Set<Entry<Integer,String>> data = mInterestMap.entrySet();
					for (Entry<Integer, String> e : data) {
						if (i++ == whichButton) {
							if (isChecked) {
								mInterestList.add(e.getKey());
							} else {
								// Because the key is an Integer, List.remove(Object) is used,
								// which removes the code by value rather than by index.
								mInterestList.remove(e.getKey());
							}
							break;
						}
					}
				}
			})
			.setPositiveButton(R.string.go_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Joins labels in the order the codes were ticked, and every label gets a
					// comma. Ticking 7 and then 3 from the example gives "B,A,".
					StringBuffer strBuffer = new StringBuffer();
					for (final Integer type : mInterestList) {
						strBuffer.append(mInterestMap.get(type));
						strBuffer.append(",");
					}
					mInterest.setText(strBuffer.toString());
					mInterest.setSelection(mInterest.length());
				}
			}) 
			.create();
			break;
		case R.id.etVehicle://交通工具
			// Same scheme as the interest dialog, using mVehicleMap and mVehicleList.
			String[] vehicle =new String[mVehicleMap.size()];
			Set<Entry<Integer,String>> data2 = mVehicleMap.entrySet();
			for (Entry<Integer, String> e : data2) {
				vehicle[index++] = e.getValue();
			}
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.myclub_vehicle)
			.setMultiChoiceItems(vehicle, null, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
					int i = 0;
					Set<Entry<Integer,String>> data = mVehicleMap.entrySet();
					for (Entry<Integer, String> e : data) {
						if (i++ == whichButton) {
							if (isChecked){
								mVehicleList.add(e.getKey());
							}else{
								mVehicleList.remove(e.getKey());
							}
							break;
						}
					}
				}
			})
			.setPositiveButton(R.string.go_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					StringBuffer strBuffer = new StringBuffer();
					for (final Integer type : mVehicleList) {
						strBuffer.append(mVehicleMap.get(type));
						strBuffer.append(",");
					}
					mVehicle.setText(strBuffer.toString());
					mVehicle.setSelection(mVehicle.length());
				}
			}) 
			.create();
			break;
		case R.id.etIndustry://行业
			// Same scheme as the interest dialog, using mIndustryMap and mIndustryList.
			String[] industry =new String[mIndustryMap.size()];
			Set<Entry<Integer,String>> data3 = mIndustryMap.entrySet();
			for (Entry<Integer, String> e : data3) {
				industry[index++] = e.getValue();
			}
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.myclub_industry)
			.setMultiChoiceItems(industry, null, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
					int i = 0;
					Set<Entry<Integer,String>> data = mIndustryMap.entrySet();
					for (Entry<Integer, String> e : data) {
						if (i++ == whichButton) {
							if (isChecked){
								mIndustryList.add(e.getKey());
							}else{
								mIndustryList.remove(e.getKey());
							}
							break;
						}
					}			
				}
			})
			.setPositiveButton(R.string.go_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					StringBuffer strBuffer = new StringBuffer();
					for (final Integer type : mIndustryList) {
						strBuffer.append(mIndustryMap.get(type));
						strBuffer.append(",");
					}
					mIndustry.setText(strBuffer.toString());
					mIndustry.setSelection(mIndustry.length());
				}
			})  
			.create();
			break;
		default:
			break;
		}
		// An unknown id leaves dialog null, and null is returned without touching a window.
		if (dialog!=null) {
			// Makes the dialog window fullscreen.
			dialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		return dialog;
	}

}
