/*
 * Displays one system message passed in as a parcelable extra, marks it read in the local message
 * store, and lets the user delete it or, for message types 5 and 11, approve or refuse it. Each
 * action opens a helper activity for a result: a confirmation screen for deletion and an
 * additional-info screen for approve or refuse. The results come back in onActivityResult, which
 * calls the bound client service and, on success, rewrites the message's type, read flag and body
 * both in memory and in the store. The service binding also fetches the current user, whose auth
 * type decides whether the approve/refuse panel appears for type 5 messages.
 */
package com.teltelio.myclub.message;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.myclub.IMyClubClientService;
import com.teltelio.myclub.MyClubClientService;
import com.teltelio.myclub.group.AdditionalInfoActivity;
import com.teltelio.myclub.parcel.SystemMsgParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.provider.MyClubDBSystemMsgManager;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.myclub.tools.MyClubUtils;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.text.SimpleDateFormat;

/**
 * Show detail of a system msg and operations can be done
 */
public class SystemMsgInfoActivity extends Activity implements View.OnClickListener, TeltelioDefs, CommandUtils {
    private static final String TAG = "SystemMsgInfoActivity";
    private static final boolean DBG = false;

    /**
     * Message being shown; set from the intent in init and changed after a successful approve or
     * refuse so that memory matches the store.
     */
    private SystemMsgParcel mSystemMsgParcel = null;
    /**
     * Bound client service; null until onServiceConnected runs, so every click path checks it
     * before use.
     */
    private IMyClubClientService mService = null;
    /**
     * Current user, fetched from the service once connected; its auth type gates the
     * approve/refuse panel.
     */
    private UserParcel mUserself = null;

    /**
     * Request codes tell onActivityResult which helper activity has returned.
     */
    private static final int REQ_CODE_DEL = 1;

    private static final int REQ_CODE_MSG_REFUSE = 3;
    private static final int REQ_CODE_MSG_APPROVE = 4;

    /**
     * What-code for the handler message that is posted after the service connects.
     */
    private static final int MSG_UPDATE_UI = 2;
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_UI:
                    // The panel is shown only when the user has auth type 1 and the message is
                    // type 5 or 11. For type 11, init has already shown it, so this mainly adds
                    // type 5 messages. Nothing here ever hides the panel.
                    if (mUserself != null
                            && mUserself.getAuth_type() == 1
                            && mSystemMsgParcel != null
                            && (mSystemMsgParcel.getMsgType() == 5 || mSystemMsgParcel.getMsgType() == 11)) {
                        findViewById(R.id.rlRefuseApprove).setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Binding callbacks; a disconnection leaves mService as it was.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IMyClubClientService.Stub.asInterface(service);
            if (null != mService) {
                try {
                    // The user lookup is a remote call; if it throws, no UI update is posted and
                    // the panel stays as init left it.
                    mUserself = mService.getSelfUserInfo();
                    // The panel change is routed through the handler instead of being done inline
                    // in the callback.
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_UPDATE_UI;
                    mHandler.sendMessage(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myclub_system_msg_info_activity);
        TeltelioHwnd.addActivityClub(this);
        // init must run first because it loads mSystemMsgParcel from the intent, and the read
        // check below depends on it.
        init();
        // An unread message (read == 0) is marked read once, both in memory and in the store; an
        // already-read message skips the write.
        if (mSystemMsgParcel != null && mSystemMsgParcel.getRead() == 0) {
            mSystemMsgParcel.setRead(1);
            MyClubDBSystemMsgManager.update(getApplicationContext(), mSystemMsgParcel.get_id(), 1); //Update read status to read
        }
    }

    /**
     * Manage events!
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivFinish:
                finish();
                break;
            case R.id.ivDelete:
                // Deletion is confirmed on a separate screen; the actual delete happens in
                // onActivityResult under REQ_CODE_DEL.
                Intent intent = new Intent(SystemMsgInfoActivity.this, ClearRecordActivity.class);
                intent.putExtra("title_name", getString(R.string.myclub_confirm_delete_msg));
                startActivityForResult(intent, REQ_CODE_DEL);
                break;
            case R.id.btnApprove:
                // Approve needs a bound service, a live main TCP connection and a loaded message.
                // If any of these is missing, the tap does nothing and gives no feedback.
                if (mService != null) {
                    try {
                        if (mService.isMainTcpConnected() && mSystemMsgParcel != null) {
                            // Only types 5 and 11 can be approved; any other type falls through
                            // silently.
                            switch (mSystemMsgParcel.getMsgType()) {
                                case 5:
                                case 11:
                                    Intent intentApprove = new Intent(SystemMsgInfoActivity.this,//To AdditionalInfoActivity
                                            AdditionalInfoActivity.class);
                                    intentApprove.putExtra("title_name", getString(R.string.myclub_group_additional_msg));
                                    intentApprove.putExtra("message", getString(R.string.enter_the_additional_information));
                                    // The text the user enters comes back as the "message" extra
                                    // and is sent along with the decision.
                                    startActivityForResult(intentApprove, REQ_CODE_MSG_APPROVE);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Refuse mirrors approve and differs only in its request code, so onActivityResult
            // passes false instead of true.
            case R.id.btnRefuse:
                if (mService != null) {
                    try {
                        if (mService.isMainTcpConnected() && mSystemMsgParcel != null) {
                            switch (mSystemMsgParcel.getMsgType()) {
                                case 5:
                                case 11:
                                    Intent intentRefuse = new Intent(SystemMsgInfoActivity.this,//To AdditionalInfoActivity
                                            AdditionalInfoActivity.class);
                                    intentRefuse.putExtra("title_name", getString(R.string.myclub_group_additional_msg));
                                    intentRefuse.putExtra("message", getString(R.string.enter_the_additional_information));
                                    startActivityForResult(intentRefuse, REQ_CODE_MSG_REFUSE);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Wires the click listeners and fills the date, title and body from the intent's "Parcelable"
     * extra. It then starts and binds the client service, which happens even when the extra is
     * missing.
     */
    private void init() {
        findViewById(R.id.ivFinish).setOnClickListener(this);
        findViewById(R.id.ivDelete).setOnClickListener(this);
        
        findViewById(R.id.btnApprove).setOnClickListener(this);
		findViewById(R.id.btnRefuse).setOnClickListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            mSystemMsgParcel = intent.getParcelableExtra("Parcelable");

            if (mSystemMsgParcel != null) {
                long date = mSystemMsgParcel.getDate();
                // The date is epoch milliseconds. SimpleDateFormat.format accepts it as a Number
                // and renders it in the default time zone, with two spaces between the date and
                // the time.
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
                String strDate = s.format(date);
                ((TextView) findViewById(R.id.tvDate)).setText(strDate);
                int msg_type = mSystemMsgParcel.getMsgType();
                // The title builder is chosen by type: types 11, 12, 15 to 18 and 20 use the
                // nickname plus the group name, types 13, 14 and 19 use the group name only, and
                // all other types use the nickname only.
                switch (msg_type) {
                    case 11:
                    case 12:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 20:
                        String group_Name = mSystemMsgParcel.getGroup_name();
                        // A null or empty group name is turned into "" before it reaches the title
                        // builder.
                        if (TextUtils.isEmpty(group_Name)) {
                            group_Name = "";
                        }
                        ((TextView) findViewById(R.id.tvMsgTitle)).setText(MyClubUtils.getTitle(getApplicationContext(), mSystemMsgParcel.getNick_name(), group_Name, msg_type));
                        break;
                    case 13:
                    case 14:
                    case 19:
                        group_Name = mSystemMsgParcel.getGroup_name();
                        if (TextUtils.isEmpty(group_Name)) {
                            group_Name = "";
                        }
                        ((TextView) findViewById(R.id.tvMsgTitle)).setText(MyClubUtils.getTitle(getApplicationContext(), group_Name, msg_type));
                        break;
                    default:
                        ((TextView) findViewById(R.id.tvMsgTitle)).setText(MyClubUtils.getTitle(getApplicationContext(), mSystemMsgParcel.getNick_name(), msg_type));
                        break;
                }

                // Type 11 shows the approve/refuse panel at once, whatever the user's auth type;
                // type 5 waits for the service callback.
                if (msg_type == 11) {
                    findViewById(R.id.rlRefuseApprove).setVisibility(View.VISIBLE);
                }

                ((TextView) findViewById(R.id.tvRemarkContent)).setText(mSystemMsgParcel.getBody());
            }
        }
        // The service is started as well as bound, so it stays running after onDestroy unbinds.
        Intent serverIntent = new Intent(this, MyClubClientService.class);
        startService(serverIntent);
        this.bindService(serverIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Completes the action chosen in onClick once the helper activity returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CODE_DEL:
                // A cancelled confirmation leaves both the message and the screen untouched.
                if (resultCode == Activity.RESULT_OK) {
                    MyClubDBSystemMsgManager.delete(getApplicationContext(), mSystemMsgParcel);
                    finish();
                }
                break;
            case REQ_CODE_MSG_REFUSE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The helper's text is optional; a missing extra becomes an empty string,
                        // so the service and the store never receive null.
                        String additional_info = data.getStringExtra("message");
                        if (additional_info == null) {
                            additional_info = "";
                        }
                        // Refuse outcomes: type 5 becomes 9 and type 11 becomes 16 when the
                        // service reports success. A false return changes nothing, but the screen
                        // still closes.
                        switch (mSystemMsgParcel.getMsgType()) {
                            case 5:
                                if (mService != null && mService.assessingAddFriendRequest(String.valueOf(mSystemMsgParcel.getUser_id()),
                                        mSystemMsgParcel.getNick_name(),
                                        additional_info, false)) {
                                    // if success
                                    mSystemMsgParcel.setMsgType(9);
                                    mSystemMsgParcel.setRead(1);
                                    mSystemMsgParcel.setBody(additional_info);
                                    // One store call writes read = 1, the new type and the body,
                                    // keeping the store in step with the in-memory parcel updated
                                    // just above.
                                    MyClubDBSystemMsgManager.update(getApplicationContext(), mSystemMsgParcel.get_id(),
                                            1, 9, additional_info);
                                }
                                break;
                            case 11:
                                if (mService != null && mService.assessingJoinGroup(String.valueOf(mSystemMsgParcel.getUser_id()),
                                        (int) mSystemMsgParcel.getGroup_id(), false, additional_info)) {
                                    mSystemMsgParcel.setMsgType(16);
                                    mSystemMsgParcel.setRead(1);
                                    mSystemMsgParcel.setBody(additional_info);
                                    MyClubDBSystemMsgManager.update(getApplicationContext(), mSystemMsgParcel.get_id(),
                                            1, 16, additional_info);
                                }
                                break;

                            default:
                                break;
                        }
                    } catch (RemoteException e) {
                        // A remote failure shows a toast and returns before finish, so the screen
                        // stays open and the user can try again.
                        e.printStackTrace();
                        Toast.makeText(this, "Operation failed, please try again", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // This runs for any result code, so cancelling the info screen also closes this
                // one.
                finish();
                break;
            case REQ_CODE_MSG_APPROVE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        String additional_info = data.getStringExtra("message");
                        if (additional_info == null) {
                            additional_info = "";
                        }
                        // Approve outcomes: type 5 becomes 8 and type 11 becomes 15 on success,
                        // written the same way as for refuse.
                        switch (mSystemMsgParcel.getMsgType()) {
                            case 5:
                                if (mService != null && mService.assessingAddFriendRequest(String.valueOf(mSystemMsgParcel.getUser_id()),
                                        mSystemMsgParcel.getNick_name(),
                                        additional_info, true)) {
                                    // if success
                                    mSystemMsgParcel.setMsgType(8);
                                    mSystemMsgParcel.setRead(1);
                                    mSystemMsgParcel.setBody(additional_info);
                                    MyClubDBSystemMsgManager.update(getApplicationContext(), mSystemMsgParcel.get_id(),
                                            1, 8, additional_info);
                                }
                                break;
                            case 11:
                                if (mService != null && mService.assessingJoinGroup(String.valueOf(mSystemMsgParcel.getUser_id()),
                                        (int) mSystemMsgParcel.getGroup_id(), true, additional_info)) {
                                    mSystemMsgParcel.setMsgType(15);
                                    mSystemMsgParcel.setRead(1);
                                    mSystemMsgParcel.setBody(additional_info);
                                    MyClubDBSystemMsgManager.update(getApplicationContext(), mSystemMsgParcel.get_id(),
                                            1, 15, additional_info);
                                }
                                break;

                            default:
                                break;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Operation failed, please try again", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in init; the service itself stays started.
        unbindService(mServiceConnection);
        super.onDestroy();
    }
}
