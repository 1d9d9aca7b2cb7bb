/*
 * Lets the user create a club group, or view, edit, quit or disband an existing one, and keeps the
 * form in step with a bound MyClubClientService. onCreate starts and binds the service, fills the
 * spinners and interest names from XML files, and shows any group passed in the "detail" extra.
 * The OK button sends a create or update request, shows a progress dialog and arms a 40-second
 * timeout message. Service callbacks then refresh mGroupInfo and the form, dismiss the progress
 * dialog and cancel the timeout. Delete or quit goes through a confirmation screen whose result
 * comes back in onActivityResult.
 */
package com.teltelio.myclub.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.gowhere.ProvinceListActivity;
import com.teltelio.myclub.IMyClubClientService;
import com.teltelio.myclub.IMyClubClientServiceCallBack;
import com.teltelio.myclub.MyClubClientService;
import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.DestinationInfoParcel;
import com.teltelio.myclub.parcel.FriendPoiParcel;
import com.teltelio.myclub.parcel.GroupBaseInfoParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.provider.MyClubDBGroupInfoManager;
import com.teltelio.myclub.provider.MyClubDBMsgManager;
import com.teltelio.myclub.provider.MyClubStore;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.myclub.tcpclient.PullParseHandler;
import com.teltelio.myclub.tools.MyClubUtils;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CreateUpdateGroupActivity extends Activity implements View.OnClickListener,TeltelioDefs, CommandUtils,MyClubUtils.Defs{
	static {
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	private static final boolean DBG = false;
	private static final String TAG = "CreateUpdateGroupActivity";
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the returning screens apart
	 * by these values, plus R.id.etCity for the city picker.
	 */
	private static final int REQ_CODE_DEL = 0;   // 删除返回码
	private static final int REQ_CODE_INPUT_NAME = 1;
	private static final int REQ_CODE_INPUT_BRIFE = 2;
	private EditText mNameView;	
    private EditText mBriefView;
    private EditText mCity;
    private EditText mInterest;
	/**
	 * Interest labels parsed from interest.xml; a label's position in this list is the interest
	 * code used in mInterestList and checkedInterst.
	 */
	private List<String> mInterestName = null;
	/**
	 * Holds at most one region id, since the city result handler clears it before adding; only its
	 * first entry is sent as the group region.
	 */
	private List<Integer> mCitysList = new ArrayList<Integer>();
	/**
	 * Positions into mInterestName that are currently selected, in the order they were picked;
	 * sent as the group's interest list.
	 */
	private List<Integer> mInterestList = new ArrayList<Integer>();
	/**
	 * Checked state for the multi-choice interest dialog, sized to mInterestName so the two stay
	 * index-aligned.
	 */
	private boolean[] checkedInterst = null; 	
	/**
	 * The group being shown or edited; it stays null in create mode until OK is pressed or a
	 * create-success callback arrives.
	 */
	private GroupInfoParcel mGroupInfo = null; 
	private static final int DLG_GROUP_PROGRESS = 1;
	private static final int DLG_GROUP_TIMEOUT = 2;
	private IMyClubClientService mService = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Empty until the service reports a connected TCP link; every admin check compares this
	 * against the group's admin id.
	 */
	private String mSelfUserId = "";
	/**
	 * Read when the progress dialog is created or prepared, so it must be set before
	 * showDialog(DLG_GROUP_PROGRESS).
	 */
	private String mProgressMessage = "";
	
	/**
	 * The service is started in onCreate before binding with flags 0, so this connection can
	 * attach even though the bind itself would not create the service.
	 */
	private ServiceConnection mServiceConnect = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IMyClubClientService.Stub.asInterface(service);
			try {
				mService.registerCallback(mServiceCallback);
				// The self id is only fetched with a live TCP link; otherwise it stays empty and
				// the admin checks treat the user as a non-admin of any group that has an admin
				// id.
				if(mService.isMainTcpConnected()){
					mSelfUserId = mService.getSelfUserId();
				}
				
				// Re-runs updateUI because the first call in onCreate ran before mSelfUserId was
				// known, which may have shown an admin's own group read-only.
				updateUI(mGroupInfo);
			} catch (RemoteException e) {
				e.printStackTrace();
			}	
		}
	};	
	
	/**
	 * Receives server results from the service; the success paths dismiss the progress dialog and
	 * cancel the pending timeout so the failure dialog does not appear afterwards.
	 */
	private IMyClubClientServiceCallBack mServiceCallback = new IMyClubClientServiceCallBack.Stub() {
		
		@Override
		public void cbMsgSocketUserInfo(UserParcel obj) throws RemoteException {
		}
		
		@Override
		public void cbMsgSocketUpdate(int msgType) throws RemoteException {
			switch (msgType) {
			// On a create error only the progress dialog and timeout are cleared; no failure
			// dialog is shown from here.
			case WM_GROUPCREATED_ERR_VERIFY:
				if(mProgressDialog != null){
					mProgressDialog.dismiss();
				}
				mHandler.removeMessages(MSG_GROUP_TIMEOUT);
				break;
			case 60:
				// close the page when the group no longer exists locally
				if(mGroupInfo != null && MyClubDBGroupInfoManager.query(
						CreateUpdateGroupActivity.this, mGroupInfo.getGroupBaseInfoParcel().getGroupId()) == null){	
					finish();
				}
				break;
			case WM_GROUPATTRUPDATE_SUCC_VERIFY:
				if (mGroupInfo != null && mGroupInfo != null && 
						mGroupInfo.getGroupBaseInfoParcel() != null && 
						mGroupInfo.getGroupBaseInfoParcel().getGroupId() > 0) {
					// Reloads the group from the local database, so the form shows what the
					// service stored after the update succeeded.
					mGroupInfo = MyClubDBGroupInfoManager.query(
							CreateUpdateGroupActivity.this, mGroupInfo.getGroupBaseInfoParcel().getGroupId());					
					updateUI(mGroupInfo);	
					
					if(mProgressDialog != null){
						mProgressDialog.dismiss();
					}
					
					Toast.makeText(getApplicationContext(), getString(R.string.myclub_update_group_info_success), Toast.LENGTH_SHORT).show();
					mHandler.removeMessages(MSG_GROUP_TIMEOUT);
				}
				break;
				
			case WM_GROUPATTRUPDATE_ERR_VERIFY:
				// report the failure right away instead of waiting for the timeout
				mHandler.removeMessages(MSG_GROUP_TIMEOUT);
				mHandler.sendEmptyMessage(MSG_GROUP_TIMEOUT);									
				break;
			default:
				break;
			}
		}

		@Override
		public void cbMsgSocketDestInfo(DestinationInfoParcel obj)
				throws RemoteException {
		}

		@Override
		public void cbMsgSocketFindUserResult(UserStatusInfoParcel[] list)
				throws RemoteException {
		}

		@Override
		public void cbMsgSocketAddFriend(AddFriendParcel obj)
				throws RemoteException {			
		}

		@Override
		public void cbMsgSocketDeleteFriend(String deleteUserId)
				throws RemoteException {
		}

		@Override
		public void cbMsgSocketGroupInfo(GroupInfoParcel obj)
				throws RemoteException {
			// The received group replaces mGroupInfo only when its id matches, but the form is
			// refreshed and the success toast shown whenever a group is loaded.
			if(mGroupInfo != null){
				if(obj.getGroupBaseInfoParcel().getGroupId() == mGroupInfo.getGroupBaseInfoParcel().getGroupId()){
					mGroupInfo = obj;
				}
				updateUI(mGroupInfo);
				
				if(mProgressDialog != null){
					mProgressDialog.dismiss();
				}
				
				Toast.makeText(getApplicationContext(), getString(R.string.myclub_update_group_info_success), Toast.LENGTH_SHORT).show();
				mHandler.removeMessages(MSG_GROUP_TIMEOUT);
			}		
		}

		@Override
		public void cbMsgFindGroupResult(GroupInfoParcel[] list)
				throws RemoteException {
		}

		@Override
		public void cbMsgSocketCreateGroupSucc(int groupId)
				throws RemoteException {
			// In create mode there may be no group object yet, so an empty one is built to hold
			// the new id.
			if(mGroupInfo == null){
				mGroupInfo = new GroupInfoParcel();
				GroupBaseInfoParcel groupBaseInfo = new GroupBaseInfoParcel();
				mGroupInfo.setGroupBaseInfoParcel(groupBaseInfo);
			}
			
			GroupBaseInfoParcel groupBaseInfo = mGroupInfo.getGroupBaseInfoParcel();
			groupBaseInfo.setGroupId(groupId);
			// Storing the new id switches later OK presses to the update path, which is chosen by
			// groupId > 0.
			mGroupInfo.setGroupBaseInfoParcel(groupBaseInfo);
			((TextView)findViewById(R.id.tvHeaderTitle)).setText(getString(R.string.myclub_update_group));			
			findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);			
			
			// The delete button's image depends on ownership: the admin gets disband, anyone else
			// gets quit.
			if(mSelfUserId.trim().equals(mGroupInfo.getGroupBaseInfoParcel().getGroupAdminId())){
				((ImageView)findViewById(R.id.ivDelete)).setBackgroundResource(R.drawable.button_disband_group);
			}else{
				((ImageView)findViewById(R.id.ivDelete)).setBackgroundResource(R.drawable.button_quit_group);
			}
			
			findViewById(R.id.ivUpdate).setVisibility(View.INVISIBLE);
			
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
			}
			
			mHandler.removeMessages(MSG_GROUP_TIMEOUT);
			
		}

		@Override
		public void cbMsgSocketFriendPOIInfo(FriendPoiParcel obj)
				throws RemoteException {
		}
		
	};
	
	private static final int MSG_GROUP_TIMEOUT = 1;
	/**
	 * Created on the thread that builds the activity; it delivers the delayed timeout posted by
	 * onClick and the immediate one sent on an update error.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {			
			
			case MSG_GROUP_TIMEOUT:
                if(mProgressDialog != null) {
                   mProgressDialog.dismiss(); 
                }                
                // Both a real timeout and an update error end here, so the user sees one failure
                // dialog either way.
                showDialog(DLG_GROUP_TIMEOUT);             
				break;

			default:
				break;
			}
		}
	};
	
	
	/**
	 * Dialogs are cached per id after the first call, so anything that changes between showings is
	 * refreshed in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DLG_GROUP_PROGRESS:
			 mProgressDialog = new ProgressDialog(this);
             mProgressDialog.setMessage(mProgressMessage);
             dialog = mProgressDialog;			
			break;
		case DLG_GROUP_TIMEOUT:
			String title = getString(R.string.myclub_update_group);
			String messg = getString(R.string.myclub_update_group_info_failed);
    		// A group with no id above zero has not been created yet, so the create-failure
    		// wording is used instead of the update wording.
    		if(mGroupInfo == null || mGroupInfo.getGroupBaseInfoParcel() == null ||
       		     mGroupInfo.getGroupBaseInfoParcel().getGroupId() <= 0){
    		  title = getString(R.string.myclub_create_group);
     		  messg = getString(R.string.myclub_create_group_info_failed);
    		}
			dialog = new AlertDialog.Builder(CreateUpdateGroupActivity.this)
					.setTitle(title)
					.setMessage(messg)
					.setPositiveButton(R.string.go_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
					})
					.create();
			break;				
		// The view id doubles as the dialog id, matching the showDialog(v.getId()) call in
		// mOnTouchListener.
		case R.id.etInterest:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.myclub_interest).
					setMultiChoiceItems(mInterestName.toArray(new String[mInterestName.size()]),
							checkedInterst,
							new DialogInterface.OnMultiChoiceClickListener(){

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton, boolean isChecked) {
									// Because index is an Integer, remove(index) matches
									// List.remove(Object) and deletes that value rather than the
									// element at that position.
									if(!isChecked){
										// 当前是选中的，现在取消
										for(Integer index: mInterestList){
											if(index == whichButton){
												mInterestList.remove(index);
												return;
											}
										}
										return;
									}
									
									// Adds the position on check; the list is not searched first,
									// so order follows the order of taps.
									mInterestList.add(whichButton);
								}									
							})
							.setPositiveButton(R.string.go_ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// Joins the selected labels in mInterestList order, each
									// followed by a comma; picking positions 2 then 0 gives
									// "label2,label0,".
									StringBuffer strBuffer = new StringBuffer();
									for(Integer index:mInterestList){
										strBuffer.append(mInterestName.get(index));
										strBuffer.append(",");										
									}
									mInterest.setText(strBuffer.toString());
									mInterest.setSelection(mInterest.length());
								}
							})
							.create();
			// Fullscreen flag keeps the dialog from bringing back the status bar.
			if(dialog != null){
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			            WindowManager.LayoutParams.FLAG_FULLSCREEN);  
			}
			break;
		}
		
		return dialog;
	}
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);       
        switch (id) {
        case DLG_GROUP_PROGRESS:
        	  // Needed because the cached progress dialog would otherwise keep the first message,
        	  // such as "creating" after the group has since been created.
        	  mProgressDialog.setMessage(mProgressMessage);              
              break;
        case DLG_GROUP_TIMEOUT:
    		String title = getString(R.string.myclub_update_group);
    		String messg = getString(R.string.myclub_update_group_info_failed);
    		// Recomputed on every showing: a first failure during create and a later failure
    		// during update must use different wording.
    		if(mGroupInfo == null || mGroupInfo.getGroupBaseInfoParcel() == null ||
  			     mGroupInfo.getGroupBaseInfoParcel().getGroupId() <= 0){
    		  title = getString(R.string.myclub_create_group);
     		  messg = getString(R.string.myclub_create_group_info_failed);
    		}
            ((AlertDialog)dialog).setTitle(title);
            ((AlertDialog)dialog).setMessage(messg);
            break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myclub_createupdate_group);
		
		TeltelioHwnd.addActivityClub(this);
		
		Intent intent = new Intent(this, MyClubClientService.class);
		startService(intent);
		// Flags 0 means the bind does not create the service itself; the startService call just
		// above makes sure it is running.
		bindService(intent, mServiceConnect, 0);
		
		intent = getIntent();
		if(intent != null){
			// A group passed under "detail" puts the screen in view/update mode; without it the
			// screen creates a new group.
			mGroupInfo = intent.getParcelableExtra("detail");			
		}
		
		// In create mode there is nothing to delete or refresh, so those buttons are removed from
		// the layout.
		if(mGroupInfo != null){
			((TextView)findViewById(R.id.tvHeaderTitle)).setText(getString(R.string.myclub_update_group));
		}else{
			findViewById(R.id.ivDelete).setVisibility(View.GONE);
			findViewById(R.id.ivUpdate).setVisibility(View.GONE);
		}

		((ImageView) findViewById(R.id.ivFinish)).setOnClickListener(this);
		((ImageView) findViewById(R.id.ivUpdate)).setOnClickListener(this);
		((ImageView) findViewById(R.id.ivDelete)).setOnClickListener(this);
		((ImageView) findViewById(R.id.ivOK)).setOnClickListener(this);		
		mInterest = (EditText) findViewById(R.id.etInterest);
		mCity = (EditText) findViewById(R.id.etCity);
		// TYPE_NULL stops the keyboard; the touch listener opens the interest dialog instead.
		mInterest.setInputType(InputType.TYPE_NULL);
		mInterest.setOnTouchListener(mOnTouchListener);
		mCity.setOnTouchListener(mOnTouchListener);
		mNameView = (EditText) findViewById(R.id.etName);
		mBriefView = (EditText) findViewById(R.id.etBrief);
		
		// Without the system input method, name and brief become non-typable and a touch opens
		// InputNameActivity, whose result fills the field.
		if(!TeltelioConfig.getInstance().getInputSystem()){
			mNameView.setOnTouchListener(touch);
			mNameView.setInputType(InputType.TYPE_NULL);
			mBriefView.setOnTouchListener(touch);
			mBriefView.setInputType(InputType.TYPE_NULL);
		}		
		
		// The same parser is reused for three files, each by initRead, parseName, then unInitRead,
		// in that order.
		PullParseHandler parseHandler = new PullParseHandler();		
		parseHandler.initRead(this, TeltelioConfig.PATH_GOU + "/myclub"
				+ "/vochice.xml", "UTF-8");
		List<String> vehicleList = parseHandler.parseName();
		parseHandler.unInitRead();

		Spinner vehicle = (Spinner) findViewById(R.id.spVehicle);
		// The adapter gets an array copied from the list, so clearing the list afterwards leaves
		// the spinner items intact.
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item, vehicleList.toArray(new String[vehicleList.size()]));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		vehicle.setAdapter(adapter);
		vehicleList.clear();

		parseHandler.initRead(this, TeltelioConfig.PATH_GOU + "/myclub"
				+ "/industry.xml", "UTF-8");
		List<String> industryList = parseHandler.parseName();
		parseHandler.unInitRead();

		Spinner industry = (Spinner) findViewById(R.id.spIndustry);
		ArrayAdapter<CharSequence> industryAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,
		industryList.toArray(new String[industryList.size()]));
		industryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		industry.setAdapter(industryAdapter);
		industryList.clear();

		Spinner authType = (Spinner) findViewById(R.id.spAuthType);
		ArrayAdapter<CharSequence> authTypeAdapter = ArrayAdapter.createFromResource(this, R.array.AuthType,
		android.R.layout.simple_spinner_item);
		authTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		authType.setAdapter(authTypeAdapter);

		parseHandler.initRead(this, TeltelioConfig.PATH_GOU + "/myclub"
		         + "/interest.xml", "UTF-8");
		mInterestName = parseHandler.parseName();
		parseHandler.unInitRead();
		
		// One flag per interest label, so checkedInterst[i] matches mInterestName.get(i).
		checkedInterst = new boolean[mInterestName.size()];
		for(boolean check:checkedInterst){
			check = false;
		}
		
		// Fills the form from the passed group; the admin state is corrected again once the
		// service connects.
		updateUI(mGroupInfo);	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending timeout so the failure dialog is not shown for a destroyed activity.
		mHandler.removeMessages(MSG_GROUP_TIMEOUT);

		try {
			if(mService != null && mServiceCallback != null){
			    // Unregistered before unbinding so the service stops calling back into this
			    // activity.
			    mService.unregisterCallback(mServiceCallback);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		unbindService(mServiceConnect);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {

		case R.id.ivFinish:
			finish();
				break;

		case R.id.ivOK:
			try {
				// Submitting needs both a TCP link and SNS login; when the link is up but there is
				// no login, a network toast is shown instead.
				if(mService != null && mService.isMainTcpConnected()){
					if(mService.isLoginSNS()){
						String groupName = mNameView.getText().toString();
						String groupBrief = mBriefView.getText().toString();
						Spinner vehicle = (Spinner) findViewById(R.id.spVehicle);
						Spinner adminstry = (Spinner) findViewById(R.id.spIndustry);
						Spinner authType = (Spinner) findViewById(R.id.spAuthType);
						if(TextUtils.isEmpty(groupName)){
							Toast.makeText(this, getString(R.string.myclub_group_name_not_emply), Toast.LENGTH_SHORT).show();
							break;
						}else if(groupName.length() > 9){
							Toast.makeText(this, getString(R.string.myclub_group_name_max), Toast.LENGTH_SHORT).show();
							break;
						}

						String userId = mService.getSelfUserId();
						UserParcel userInfo = mService.getSelfUserInfo();
						// Falls back to the friend lookup for the self id when the self profile is
						// not available; the nick name is set only if one of them returns data.
						if(userInfo == null){
							userInfo = mService.getFriendUserInfo(userId);
						}

						if (mGroupInfo == null) {
							mGroupInfo = new GroupInfoParcel();			
						}
						
					// Reuses the existing base info so a known group id is kept, and only builds a
					// new one when none exists.
					GroupBaseInfoParcel groupBaseInfo = mGroupInfo.getGroupBaseInfoParcel() ;
					if(mGroupInfo.getGroupBaseInfoParcel() == null){
						groupBaseInfo = new GroupBaseInfoParcel();
					}
					groupBaseInfo.setGroupName(groupName);
					groupBaseInfo.setGroupAdminId(userId);
					mGroupInfo.setGroupBaseInfoParcel(groupBaseInfo);

					mGroupInfo.setBrief(groupBrief);
					mGroupInfo.setCreator_user_id(Long.parseLong(userId));
					if(userInfo != null){
						mGroupInfo.setCreator_nick_name(userInfo.getNick_name());
					}

					// Interests are sent as spinner-style positions, not the large codes that
					// updateUI converts down.
					mGroupInfo.setInterest(mInterestList);
					mGroupInfo.setCreator_time(new Date().getTime());
					// Region is left unchanged when no city was picked in this session.
					if (mCitysList.size() > 0) {
						mGroupInfo.setRegion(mCitysList.get(0));
					}		
					
					// Spinner positions are stored as the codes; updateUI reads such small values
					// back directly as positions.
					mGroupInfo.setVehicle_code(vehicle.getSelectedItemPosition()) ;
					mGroupInfo.setIndustry(adminstry.getSelectedItemPosition());
					mGroupInfo.setAuth_type(authType.getSelectedItemPosition());
					
					// Update or create is chosen by whether the group already has an id above
					// zero.
					if(mGroupInfo != null && mGroupInfo.getGroupBaseInfoParcel() != null &&
							mGroupInfo.getGroupBaseInfoParcel().getGroupId() > 0){
						mProgressMessage = getString(R.string.myclub_submiting_group);
						mService.updateGroupAttr(mGroupInfo);
					}else{
						// Creation is limited by the local database count of groups this user
						// administers; with 5 already, the request is not sent.
						String selection = "administrators = " + mService.getSelfUserId();
						int count = MyClubDBMsgManager.getCount(getApplicationContext(),
								MyClubStore.GroupinfoColumns.CONTENT_URI, selection);
						if(count >= 5){
							Toast.makeText(getApplicationContext(), 
									getString(R.string.myclub_max_group_count), Toast.LENGTH_SHORT).show();
							break;
						}
						
						mProgressMessage = getString(R.string.myclub_creating_group);
						mService.createGroup(mGroupInfo);
					}					
					
					// The timeout is removed before being re-armed so only one 40-second (40000
					// ms) timeout is pending at a time.
					showDialog(DLG_GROUP_PROGRESS);
					mHandler.removeMessages(MSG_GROUP_TIMEOUT);
					mHandler.sendEmptyMessageDelayed(MSG_GROUP_TIMEOUT, 40000L);
					
					}else{
						Toast.makeText(this, getString(R.string.myclub_network_end), Toast.LENGTH_SHORT).show();
					}
				}								
			}catch (RemoteException e) {
				e.printStackTrace();
			}									
			break;
		case R.id.ivDelete:
			try {
				if(mService != null && mService.isMainTcpConnected()){
					Intent intent = new Intent(this, ClearRecordActivity.class);			
					// The confirmation screen is titled delete for the admin and quit for anyone
					// else; the choice is acted on in onActivityResult.
					if(mSelfUserId.trim().equals(mGroupInfo.getGroupBaseInfoParcel().getGroupAdminId())){
						intent.putExtra("title_name", getString(R.string.myclub_delete_qroup));
					}else{
						intent.putExtra("title_name", getString(R.string.myclub_quit_qroup));
					}
					
					startActivityForResult(intent,REQ_CODE_DEL);
				}				
			}catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case R.id.ivUpdate:
			try {
				if(mService != null && mService.isMainTcpConnected()){
					if(mService.isLoginSNS()){
						// Without SNS login no request goes out, so the progress dialog then ends
						// only through the 40-second timeout.
						mService.requestGroupAttr(mGroupInfo.getGroupBaseInfoParcel().getGroupId());
					}					
					
					mProgressMessage = getString(R.string.myclub_updating_group);
					showDialog(DLG_GROUP_PROGRESS);
					mHandler.removeMessages(MSG_GROUP_TIMEOUT);
					mHandler.sendEmptyMessageDelayed(MSG_GROUP_TIMEOUT, 40000L);
				}				
			}catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
				
		switch (requestCode) {		
		case REQ_CODE_DEL:
			try {
				// Acts only on a confirmed result, with a bound service and a loaded group.
				if(resultCode == RESULT_OK && mService != null && mGroupInfo != null){
					// The admin disbands the group; nothing here finishes the activity after a
					// delete, which is left to the service callbacks.
					if(mSelfUserId.trim().equals(mGroupInfo.getGroupBaseInfoParcel().getGroupAdminId())){
						mService.deleteGroup(mGroupInfo.getGroupBaseInfoParcel().getGroupId());
					}else if(mService.quitGroup(mGroupInfo.getGroupBaseInfoParcel().getGroupId())){
						Intent result = new Intent();
						result.putExtra("group_id", mGroupInfo.getGroupBaseInfoParcel().getGroupId());
						setResult(RESULT_OK, result);;
						finish();
					}				
				}
			}catch (RemoteException e) {
				e.printStackTrace();
			}
			
			break;
		case REQ_CODE_INPUT_NAME:				
			// InputNameActivity returns the edited text under "input".
			if(resultCode == RESULT_OK){
				mNameView.setText(intent.getStringExtra("input"));
				mNameView.setSelection(mNameView.length());
			}
			break;
		case REQ_CODE_INPUT_BRIFE:
			if(resultCode == RESULT_OK){
				mBriefView.setText(intent.getStringExtra("input"));
				mBriefView.setSelection(mBriefView.length());
			}
			break;
		// The city picker returns a POIParcel under "Parcelable"; its name is shown and its id
		// becomes the only entry of mCitysList.
		case R.id.etCity:
			if(resultCode == RESULT_OK){
				if(intent != null){
					POIParcel poi = intent.getParcelableExtra("Parcelable");
					if(poi != null){
						mCity.setText(poi.getName());
						mCity.setSelection(mCity.length());
						
						mCitysList.clear();
						// The POI id is narrowed to int before being stored.
						mCitysList.add((int)poi.getId());
					}
				}
			}
		default:
			break;
		}
	}

	private void updateUI(GroupInfoParcel detail){
		if(detail != null){
			String adminId = mGroupInfo.getGroupBaseInfoParcel().getGroupAdminId().trim();
			
			//  判断群管理员是否是自己，如果是，显示更新，否则显示群组信息
			 if(!mSelfUserId.trim().equals(adminId)){	
				 ((TextView)findViewById(R.id.tvHeaderTitle)).setText(getString(R.string.myclub_group_detail));
				 findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
				 findViewById(R.id.ivUpdate).setVisibility(View.VISIBLE);
				 
				 findViewById(R.id.ivOK).setVisibility(View.GONE);			 
			 }else{			
				// An empty admin id equal to an empty self id is treated as a group not yet
				// created, so the create title is shown with only OK visible.
				if(!TextUtils.isEmpty(adminId)){
				((TextView)findViewById(R.id.tvHeaderTitle)).setText(getString(R.string.myclub_update_group));
				findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
				findViewById(R.id.ivUpdate).setVisibility(View.INVISIBLE);
  			 	findViewById(R.id.ivOK).setVisibility(View.VISIBLE);
				}else{
					((TextView)findViewById(R.id.tvHeaderTitle)).setText(getString(R.string.myclub_create_group));
					findViewById(R.id.ivDelete).setVisibility(View.GONE);
					findViewById(R.id.ivUpdate).setVisibility(View.GONE);
					findViewById(R.id.ivOK).setVisibility(View.VISIBLE);
				}
			}
			
			GroupBaseInfoParcel info = detail.getGroupBaseInfoParcel();  						
			if(info != null){
				mNameView.setText(info.getGroupName());
				mNameView.setSelection(mNameView.length());
			}						  							
			mBriefView.setText(detail.getBrief());
			mBriefView.setSelection(mBriefView.length());
			
			Spinner vehicle = (Spinner) findViewById(R.id.spVehicle);
			Spinner industry = (Spinner) findViewById(R.id.spIndustry);
			Spinner authType = (Spinner) findViewById(R.id.spAuthType);
			
			// Values above 1000 are mapped to a spinner position, while smaller values are used as
			// positions as they stand; 200300 gives (200300 - 200100) / 100 = 2.
			int index = detail.getVehicle_code();
			if(index > 1000){
				index = (index - 200100)/100;
			}
			vehicle.setSelection(index);
			
			index = detail.getIndustry();
			if(index > 1000){
				// Same mapping with a different base and step: 303000 gives (303000 - 301000) /
				// 1000 = 2.
				index = (index - 301000)/1000;
			}
			industry.setSelection(index);
			authType.setSelection(detail.getAuth_type());
			
			// Only the admin may edit; for everyone else every field and spinner is disabled.
			if(!mSelfUserId.trim().equals(adminId)){				
				mNameView.setEnabled(false);
				mBriefView.setEnabled(false);
				mInterest.setEnabled(false);
				mCity.setEnabled(false);
				vehicle.setEnabled(false);
				industry.setEnabled(false);
				authType.setEnabled(false);
			}else{
				mNameView.setEnabled(true);
				mBriefView.setEnabled(true);
				mInterest.setEnabled(true);
				mCity.setEnabled(true);
				vehicle.setEnabled(true);
				industry.setEnabled(true);
				authType.setEnabled(true);
			}

			// 兴趣标签
			mInterestList.clear();
			// Rebuilds mInterestList and the interest text from the group; codes are converted
			// like the spinners, for example 103000 gives (103000 - 101000) / 1000 = 2.
			StringBuffer strBuffer = new StringBuffer();
			if(checkedInterst != null){
				int length = checkedInterst.length;
				for(Integer code: detail.getInterest()){
					if(code > 1000) {
						code = (code - 101000)/1000;
					}
					// Codes outside the label list are skipped, so an out-of-range code neither
					// marks a box nor throws.
					if (code < length) {
						checkedInterst[code] = true;
						strBuffer.append(mInterestName.get(code)).append(",");
						mInterestList.add(code);
					}
				}
			}
			mInterest.setText(strBuffer.toString());
			mInterest.setSelection(mInterest.length());
						
			// A region of zero or less shows the no-city text; otherwise the native lookup
			// supplies the name.
			if (detail.getRegion() <= 0) {
				mCity.setText(getString(R.string.myclub_no_city));
				mCity.setSelection(mCity.length());
			}else{
				// A null name from the native lookup leaves the city field as it was.
				String city = GetCityNameById(detail.getRegion());
				if (city != null) {
					mCity.setText(city);
					mCity.setSelection(mCity.length());
				}
			}
			
						
			if(mSelfUserId.trim().equals(mGroupInfo.getGroupBaseInfoParcel().getGroupAdminId())){
				((ImageView)findViewById(R.id.ivDelete)).setBackgroundResource(R.drawable.button_disband_group);
			}else{
				((ImageView)findViewById(R.id.ivDelete)).setBackgroundResource(R.drawable.button_quit_group);
			}
		}
	}
	
	/**
	 * Implemented in one of the native libraries loaded by the static initializer.
	 */
	public native String GetCityNameById(long nCityId);
	
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Acts only on ACTION_DOWN, so one tap opens one dialog or picker.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				switch (v.getId()) {
				case R.id.etInterest:
				case R.id.etVehicle:
				case R.id.etIndustry:
					showDialog(v.getId());
					break;

				case R.id.etCity:
					Intent intent = new Intent();
					intent.setClass(CreateUpdateGroupActivity.this, ProvinceListActivity.class);
					intent.putExtra("Query_type", 4);
					intent.putExtra("search_user_activity", true);
					startActivityForResult(intent, R.id.etCity);
					break;
				}

			// Returning false lets the EditText handle the touch as well.
			return false;
		}
	};
	
	/**
	 * Used only when the system input method is off; it routes name and brief edits through
	 * InputNameActivity with the current text under "Existing".
	 */
	private View.OnTouchListener touch = new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int actionCode = event.getAction();
			
			if(actionCode ==  MotionEvent.ACTION_DOWN){
				String value;
				Intent intent;
				
				// Focus is requested by hand because the field's TYPE_NULL input type means a
				// touch alone does not start editing.
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				v.requestFocus();
				switch(v.getId()){
				case R.id.etName:
					value = mNameView.getText().toString();
					intent = new Intent();
					intent.setClass(CreateUpdateGroupActivity.this, InputNameActivity.class);
					intent.putExtra("Existing", value);
					intent.putExtra("messages", true);
					startActivityForResult(intent, REQ_CODE_INPUT_NAME);	
					break;
				case R.id.etBrief:
					value = mBriefView.getText().toString();
					intent = new Intent();
					intent.setClass(CreateUpdateGroupActivity.this, InputNameActivity.class);
					intent.putExtra("Existing", value);
					intent.putExtra("messages", true);
					startActivityForResult(intent, REQ_CODE_INPUT_BRIFE);	
					break;
				default:
					break;
						
			
				}				
			}
			
			// Consumes every touch so the non-typable field never begins its own editing.
			return true;
		}
	};
}
