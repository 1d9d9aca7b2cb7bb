/*
 * Shows one user's profile read-only, or, when started with page type PAGE_TYPE_LOG, lets the user
 * edit their own profile and send it. onCreate builds the views, loads the vehicle, interest and
 * industry tables into sorted key and name lists, fills the views from the intent's parcel, then
 * starts and binds MyClubClientService. Once bound, the service either fetches fresh info for that
 * user or supplies the self profile. Binder callbacks store the result in mUserParcel and post to
 * mHandler, which refills the views. Text fields open separate input screens on touch, and the OK
 * button validates their results and submits them under a 40-second timeout.
 */
package com.teltelio.myclub.friend;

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
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.gowhere.ProvinceListActivity;
import com.teltelio.myclub.IMyClubClientService;
import com.teltelio.myclub.IMyClubClientServiceCallBack;
import com.teltelio.myclub.MyClubClientService;
import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.DestinationInfoParcel;
import com.teltelio.myclub.parcel.FriendPoiParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.myclub.tcpclient.PullParseHandler;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the click listener for ivFinish, ivUpdate and, in edit mode, ivOK; the touch listener
 * and service callback are inner objects held in fields below.
 */
public class UserDetailInfoActivity extends Activity implements TeltelioDefs, CommandUtils, View.OnClickListener {

    private static final String TAG = "UserDetailInfoActivity";
    private static final boolean DBG = false;

    /**
     * Intent extra key read in init. Any value other than PAGE_TYPE_LOG, including a missing extra
     * (default 0), skips setControlProperties and leaves the screen read-only.
     */
    public static final String PAGE_TPYE = "page_type";
    public static final int PAGE_TYPE_LOG = 1;

    /**
     * Ids for showDialog and onCreateDialog; R.id.etInterest is also used there as a third dialog
     * id, so these must not collide with it.
     */
    private static final int DLG_PROGRESS = 1;
    private static final int DLG_TIMEOUT = 2;

    /**
     * MSG_UPDATE_UI and MSG_FILL_UI both refill the views; only MSG_UPDATE_UI can also show the
     * "updated" toast, which depends on bUpdate.
     */
    private static final int MSG_UPDATE_UI = 1;
    private static final int MSG_CONNECT_TIMEOUT = 2;
    private static final int MSG_FILL_UI = 3;

    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                    + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

    private EditText mEditNickName;
    private EditText mEditName;
    private EditText mEditPhone;
    private EditText mEditEmail;
    private EditText mEditCity;
    private EditText mEditVehicleNo;
    private EditText mEditBrief;
    private EditText mEditInterest;

    /**
     * The user being shown. It comes from the intent, from getSelfUserInfo, or is replaced by each
     * user-info callback; onClick reads its user id when saving.
     */
    private UserParcel mUserParcel = null;
    /**
     * Parcel built fresh on each OK click and handed to the service.
     */
    private UserParcel pSelfUserInfo = null;
    private Spinner mSex = null;
    private Spinner mSpAuth = null;
    private ArrayAdapter<CharSequence> mAdapterAuth = null;
    private ArrayAdapter<CharSequence> mAdapterSex = null;
    private List<String> mInterestName = null;
    /**
     * Parallel to interestKeyList: entry i says whether the interest with key
     * interestKeyList.get(i) is chosen. It is filled in place, so the interest dialog built from
     * it keeps seeing the same array.
     */
    private boolean[] checkedInterst = null;

    /**
     * The value lists back the vehicle and industry spinners directly, so a spinner position is
     * also an index into the matching key list; fillControl and onClick both rely on this.
     */
    private List<Integer> vehicleKeyList = new ArrayList<Integer>();
    private List<String> vehicleValueList = new ArrayList<String>();
    private List<Integer> interestKeyList = new ArrayList<Integer>();
    private List<String> interestValueList = new ArrayList<String>();
    private List<Integer> industryKeyList = new ArrayList<Integer>();
    private List<String> industryValueList = new ArrayList<String>();

    private List<Integer> vehicleList = new ArrayList<Integer>();
    /**
     * Keys of the currently chosen interests, in the order they were added; sent as-is on save.
     */
    private ArrayList<Integer> interestList = new ArrayList<Integer>();
    private List<Integer> industryList = new ArrayList<Integer>();
    /**
     * Holds at most one city id, the last valid one from the parcel or the city picker; onClick
     * uses entry 0 as the region.
     */
    private List<Integer> cityList = new ArrayList<Integer>();
    /**
     * Key→name maps parsed from the XML tables; the interest map also turns keys back into names
     * when the interest dialog's OK is pressed.
     */
    private Map<Integer, String> vochice = null;
    private Map<Integer, String> interest = null;
    private Map<Integer, String> industry = null;
    /**
     * Set when the progress dialog is created. Callbacks and the timeout dismiss it only if
     * non-null, and onDestroy clears it.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Null until onServiceConnected runs; onDestroy and ivUpdate check for this.
     */
    private IMyClubClientService mService = null;
    private PullParseHandler pull = null;

    /**
     * Snapshots of the field texts that onClick validates and saves, and that the touch listener
     * passes to the input screens as the existing text.
     */
    private String mNickName;
    private String mName;
    private String mVehicleNo;
    private String mPhone;
    private String mEmail;
    private String mCity;
    private String mBrief;

    /**
     * Set only by the ivUpdate button, so the "updated" toast appears after a manual refresh and
     * not after the automatic fetch on bind; cleared once shown.
     */
    private boolean bUpdate = false;
    private int iPageType = 0;

    static {

        // Runs once when the class is initialized, before any instance can call the native
        // GetCityNameById.
        System.loadLibrary("minisun");
        System.loadLibrary("Navi");
        System.loadLibrary("sde");
    }

    /**
     * Created with the activity on the main thread, so binder callbacks post here and all view
     * updates in fillControl and the dialogs run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_UI: {
                    fillControl(mUserParcel);
                    if (bUpdate) {
                        Toast.makeText(
                                UserDetailInfoActivity.this,
                                getString(R.string.friends_user_info_updated),
                                Toast.LENGTH_SHORT).show();
                        bUpdate = false;
                    }
                    break;
                }
                // Fires 40 s after a request if no callback removed it first: the progress dialog
                // is closed and the timeout prompt shown.
                case MSG_CONNECT_TIMEOUT: {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    showDialog(DLG_TIMEOUT);
                    break;
                }
                case MSG_FILL_UI: {
                    fillControl(mUserParcel);
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myclub_user_detail_info_activity);
        TeltelioHwnd.addActivityClub(this);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onClick validates these snapshots, not the live EditText text. When returning from an
        // input screen, onActivityResult runs before onResume, so its values are read again here.
        // fillControl also reads them again after it fills the views.
        readFields();
    }

    /** Takes the snapshots of the edit fields that onClick validates. */
    private void readFields() {
        mNickName = mEditNickName.getText().toString();
        mName = mEditName.getText().toString();
        mPhone = mEditPhone.getText().toString();
        mEmail = mEditEmail.getText().toString();
        mCity = mEditCity.getText().toString();
        mVehicleNo = mEditVehicleNo.getText().toString();
        mBrief = mEditBrief.getText().toString();
    }

    @Override
    protected void onPause() {
        // Drops a pending timeout so the timeout prompt is not shown while the activity is in the
        // background; a showing progress dialog is left for a callback to dismiss.
        mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before unbinding stops the service from calling back into this activity
        // once it is gone; a RemoteException is only logged, so unbinding still runs.
        try {
            if (mService != null && mServiceCallback != null) {
                mService.unregisterCallback(mServiceCallback);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        mProgressDialog = null;
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    /**
     * Order matters: pullXML must fill the key and value lists before the spinners, checkedInterst
     * and fillControl use them, and the service is bound last because onServiceConnected branches
     * on whether mUserParcel was set from the intent.
     */
    private void init() {

        mEditNickName = (EditText) findViewById(R.id.evNickName);
        mEditName = (EditText) findViewById(R.id.evName);
        mEditPhone = (EditText) findViewById(R.id.evPhone);
        mEditEmail = (EditText) findViewById(R.id.evEmail);
        mEditCity = (EditText) findViewById(R.id.evCity);
        mEditVehicleNo = (EditText) findViewById(R.id.evVehicleNo);
        mEditBrief = (EditText) findViewById(R.id.evBrief);
        mEditInterest = (EditText) findViewById(R.id.etInterest);

        // With no input type the soft keyboard does not open; in edit mode text comes only from
        // the input screens reached through the touch listener.
        mEditNickName.setInputType(InputType.TYPE_NULL);
        mEditName.setInputType(InputType.TYPE_NULL);
        mEditPhone.setInputType(InputType.TYPE_NULL);
        mEditEmail.setInputType(InputType.TYPE_NULL);
        mEditCity.setInputType(InputType.TYPE_NULL);
        mEditVehicleNo.setInputType(InputType.TYPE_NULL);
        mEditBrief.setInputType(InputType.TYPE_NULL);
        mEditInterest.setInputType(InputType.TYPE_NULL);

        findViewById(R.id.ivFinish).setOnClickListener(this);
        findViewById(R.id.ivUpdate).setOnClickListener(this);

        mSex = (Spinner) findViewById(R.id.spSex);
        mAdapterSex = ArrayAdapter.createFromResource(this, R.array.Sex,
                android.R.layout.simple_spinner_item);
        mAdapterSex.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSex.setAdapter(mAdapterSex);

        mSpAuth = (Spinner) findViewById(R.id.spAuthType);
        mAdapterAuth = ArrayAdapter.createFromResource(this, R.array.AuthType,
                android.R.layout.simple_spinner_item);
        mAdapterAuth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpAuth.setAdapter(mAdapterAuth);

        pull = new PullParseHandler();
        // Reads the three XML tables synchronously on the calling thread before any spinner is
        // built.
        pullXML();

        Spinner spVehicle = (Spinner) findViewById(R.id.spVehicle);
        ArrayAdapter<String> fruitValueArray = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, vehicleValueList);
        fruitValueArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spVehicle.setAdapter(fruitValueArray);

        Spinner spIndustry = (Spinner) findViewById(R.id.spIndustry);
        ArrayAdapter<String> spinIndustryAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, industryValueList);
        spinIndustryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spIndustry.setAdapter(spinIndustryAdapter);

        // Sized to the interest count, all false until fillControl marks the parcel's interests.
        checkedInterst = new boolean[interestKeyList.size()];
        for (boolean i : checkedInterst) {
        }

        Intent intent = getIntent();
        if (intent != null) {
            // May be null; fillControl then does nothing, and onServiceConnected loads the self
            // profile instead.
            mUserParcel = (UserParcel) intent.getParcelableExtra("Parcelable");
            iPageType = intent.getIntExtra(PAGE_TPYE, 0);
            if (iPageType == PAGE_TYPE_LOG) {
                setControlProperties();
            } else {
                // Read-only mode: disables the date picker's inner text views so the birth date
                // cannot be typed into.
                DatePicker datePicker = (DatePicker) findViewById(R.id.dpBirth);
                setDisabledTextViews(datePicker);

            }
            fillControl(mUserParcel);
        }

        // Started as well as bound, so the service keeps running after onDestroy unbinds; binding
        // with BIND_AUTO_CREATE leads to onServiceConnected.
        Intent i = new Intent(this, MyClubClientService.class);
        startService(i);
        bindService(i, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Switches the screen into edit mode: enables the text fields and spinners, routes taps on the
     * text fields to the touch listener, shows ivOK with this activity as its listener, and hides
     * the refresh button. The phone field is not given the touch listener.
     */
    private void setControlProperties() {

        mEditNickName.setEnabled(true);
        mEditName.setEnabled(true);
        mEditEmail.setEnabled(true);
        mEditCity.setEnabled(true);
        mEditVehicleNo.setEnabled(true);
        mEditBrief.setEnabled(true);

        ((Spinner) findViewById(R.id.spVehicle)).setClickable(true);
        mEditInterest.setEnabled(true);
        ((Spinner) findViewById(R.id.spIndustry)).setClickable(true);
        ((Spinner) findViewById(R.id.spSex)).setClickable(true);
        ((Spinner) findViewById(R.id.spAuthType)).setClickable(true);

        mEditNickName.setOnTouchListener(touch);
        mEditName.setOnTouchListener(touch);
        mEditEmail.setOnTouchListener(touch);
        mEditCity.setOnTouchListener(touch);
        mEditVehicleNo.setOnTouchListener(touch);
        mEditBrief.setOnTouchListener(touch);
        mEditInterest.setOnTouchListener(touch);

        findViewById(R.id.ivOK).setVisibility(View.VISIBLE);
        findViewById(R.id.ivOK).setOnClickListener(this);
        ((TextView) findViewById(R.id.tvNickName)).setText(getString(R.string.myclub_required_nickname));
        ((TextView) findViewById(R.id.tvPhone)).setText(getString(R.string.myclub_phone_unChange));
        findViewById(R.id.ivUpdate).setVisibility(View.GONE);
    }

    /**
     * Copies the parcel into the views. A null string in the parcel leaves that view's current
     * text unchanged, and a null parcel changes nothing. It ends by re-reading the field snapshots
     * so onClick sees the values just shown.
     */
    private void fillControl(UserParcel userParcel) {

        if (userParcel != null) {
            if (userParcel.getNick_name() != null) {
                mEditNickName.setText(userParcel.getNick_name());
                mEditNickName.setSelection(mEditNickName.length());
            }
            if (userParcel.getUser_name() != null) {
                mEditName.setText(userParcel.getUser_name());
                mEditName.setSelection(mEditName.length());
            }
            if (userParcel.getPhone() != null) {
                mEditPhone.setText(userParcel.getPhone());
                mEditPhone.setSelection(mEditPhone.length());
            }
            // The stored sex value is used directly as the spinner position, and onClick saves the
            // position back as the value, so the two round-trip.
            mSex.setSelection(userParcel.getSex());

            if (userParcel.getEmail() != null) {
                mEditEmail.setText(userParcel.getEmail());
                mEditEmail.setSelection(mEditEmail.length());
            }

            DatePicker datePicker = (DatePicker) findViewById(R.id.dpBirth);
            long date = userParcel.getBirth();
            // A birth value of 0 leaves the date picker at whatever date it already shows.
            if (date != 0) {
                // format the birth date numerically and split it into year, month and day
                String strDate = DateFormat.format("yyyy-MM-dd", date).toString();
                // The numeric date is year-month-day joined by '-'. For example "1985-07-04"
                // gives updateDate(1985, 6, 4), because DatePicker months start at 0.
                StringTokenizer token = new StringTokenizer(strDate, "-");
                if (token.countTokens() == 3) {
                    int year = Integer.parseInt(token.nextToken());
                    int month = Integer.parseInt(token.nextToken());
                    int day = Integer.parseInt(token.nextToken());
                    datePicker.updateDate(year, month - 1, day);
                }
            }

            // Region is a numeric string, and parseInt throws on anything else. A value of 0 or
            // less shows the no-city text and leaves cityList as it was; a positive id is looked
            // up by name and stored as the only cityList entry.
            if (!TextUtils.isEmpty(userParcel.getRegion())) {
                if (Integer.parseInt(userParcel.getRegion()) <= 0) {
                    mEditCity.setText(getString(R.string.myclub_no_city));
                    mEditCity.setSelection(mEditCity.length());
                } else {
                    // If the lookup returns null the city text is not changed, but the id is still
                    // stored in cityList.
                    String city = GetCityNameById(Integer.parseInt(userParcel.getRegion()));
                    if (city != null) {
                        mEditCity.setText(city);
                        mEditCity.setSelection(mEditCity.length());
                    }
                    cityList.clear();
                    cityList.add(Integer.parseInt(userParcel.getRegion()));
                }
            }

            if (userParcel.getVehicle_no() != null) {
                mEditVehicleNo.setText(userParcel.getVehicle_no());
                mEditVehicleNo.setSelection(mEditVehicleNo.length());
            }

            Spinner spVehicle = (Spinner) findViewById(R.id.spVehicle);

            // Finds the position whose key equals the parcel's vehicle code; for example, keys [2,
            // 5, 9] with code "5" select position 1. With no match the spinner keeps its
            // selection.
            if (!TextUtils.isEmpty(userParcel.getVehicle_code())) {
                int vehicleIdx = Integer.parseInt(userParcel.getVehicle_code());
                for (int i = 0; i < vehicleKeyList.size(); i++) {
                    if (vehicleKeyList.get(i) == vehicleIdx) {
                        spVehicle.setSelection(i);
                    }
                }
            }

            Spinner spIndustry = (Spinner) findViewById(R.id.spIndustry);
            if (!TextUtils.isEmpty(userParcel.getIndustry())) {
                int industryIdx = Integer.parseInt(userParcel.getIndustry());
                for (int i = 0; i < industryKeyList.size(); i++) {
                    if (industryKeyList.get(i) == industryIdx) {
                        spIndustry.setSelection(i);
                    }
                }
            }
            // The selection is rebuilt from the parcel on every fill. Entries in checkedInterst
            // are cleared and then set from the parcel here.
            interestList.clear();
            StringBuffer strBuf = new StringBuffer();
            if (checkedInterst != null) {
                Arrays.fill(checkedInterst, false);
                // For example, interest keys [1, 3, 5] and a parcel with [5, 1] give
                // checkedInterst [true, false, true], interestList [5, 1], and text with the name
                // for 5 first, then the name for 1, each followed by a comma.
                for (int value : userParcel.getInterest()) {
                    for (int i = 0; i < interestKeyList.size(); i++) {
                        if (value == interestKeyList.get(i)) {
                            checkedInterst[i] = true;
                            interestList.add(value);
                            strBuf.append(interestValueList.get(i)).append(",");
                        }
                    }
                }
            }
            // The text keeps a trailing comma after the last name, and is empty when nothing
            // matched.
            mEditInterest.setText(strBuf.toString());
            mEditInterest.setSelection(strBuf.toString().length());

            // Auth type, like sex, uses the stored value directly as the spinner position.
            mSpAuth.setSelection(userParcel.getAuth_type());

            if (userParcel.getBrief() != null) {
                mEditBrief.setText(userParcel.getBrief());
                mEditBrief.setSelection(mEditBrief.length());
            }

            readFields();
        }
    }

    /**
     * Walks the view tree under the given group depth-first, disabling every TextView (EditText
     * included) and descending into any nested ViewGroup. Views that are neither are left alone.
     */
    private void setDisabledTextViews(ViewGroup dp) {
        int n = dp.getChildCount();
        for (int x = 0; x < n; x++) {
            View v = dp.getChildAt(x);
            if (v instanceof TextView) {
                v.setEnabled(false);
            } else if (v instanceof ViewGroup) {
                setDisabledTextViews((ViewGroup) v);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivFinish:
                finish();
                break;
            case R.id.ivOK:
                // Validation stops at the first failure, with a toast and, for text fields, focus
                // moved to the offending field. Checks run on the snapshot strings, not the live
                // view text.
                DatePicker datePicker = (DatePicker) findViewById(R.id.dpBirth);

                if (TextUtils.isEmpty(mNickName)) {
                    mEditNickName.requestFocus();
                    Toast.makeText(this, getString(R.string.myclub_input_nickname),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // An empty phone fails before checkPhone is called, so checkPhone only sees
                // non-empty input.
                if (TextUtils.isEmpty(mPhone)) {
                    mEditPhone.requestFocus();
                    Toast.makeText(this, getString(R.string.call_phone_input), Toast.LENGTH_SHORT)
                            .show();
                    return;
                } else if (!TeltelioTools.checkPhone(mPhone)) {
                    mEditPhone.requestFocus();
                    Toast.makeText(this, getString(R.string.myclub_illegal_phone),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Email is optional: an empty value skips the pattern check.
                if (!TextUtils.isEmpty(mEmail)) {
                    Matcher m = EMAIL_ADDRESS_PATTERN.matcher(mEmail);
                    if (!m.matches()) {
                        mEditEmail.requestFocus();
                        Toast.makeText(this, getString(R.string.call_email_input_invalid),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // The picked date becomes local midnight of that day and must be strictly before
                // the current time. Today's date therefore passes except at exactly midnight,
                // while tomorrow's date fails.
                Date date1 = new Date(datePicker.getYear() - 1900, datePicker.getMonth(),
                        datePicker.getDayOfMonth());
                Date date2 = new Date(System.currentTimeMillis());
                if (date1.getTime() >= date2.getTime()) {
                    Toast.makeText(this, getString(R.string.call_birth_invalid), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                Spinner spVehicle = (Spinner) findViewById(R.id.spVehicle);
                Spinner spIndustry = (Spinner) findViewById(R.id.spIndustry);
                // The user id comes from mUserParcel, which must be set by now from the intent,
                // getSelfUserInfo or a user-info callback.
                pSelfUserInfo = new UserParcel();
                pSelfUserInfo.setUser_id(mUserParcel.getUser_id());
                // A whitespace-only nick name passes the isEmpty check above but fails this trim
                // test, so the real name is sent as the nick name instead.
                if (mNickName != null && mNickName.trim().length() > 0) {
                    pSelfUserInfo.setNick_name(mNickName);
                } else {
                    pSelfUserInfo.setNick_name(mName);
                }

                pSelfUserInfo.setUser_name(mName);

                pSelfUserInfo.setPhone(mPhone);
                pSelfUserInfo.setBirth(new Date(datePicker.getYear() - 1900,
                        datePicker.getMonth(), datePicker.getDayOfMonth()).getTime());

                // With no known city id the region is simply not set on the new parcel.
                if (cityList.size() > 0) {
                    pSelfUserInfo.setRegion(String.valueOf(cityList.get(0)));
                }

                pSelfUserInfo.setVehicle_no(mVehicleNo);
                pSelfUserInfo.setEmail(mEmail);
                pSelfUserInfo.setBrief(mBrief);
                pSelfUserInfo.setApply_time(new Date().getTime());
                // Sex and auth type are saved as their spinner positions, matching how fillControl
                // selects them.
                pSelfUserInfo.setSex((byte) mSex.getSelectedItemPosition());
                pSelfUserInfo.setAuth_type((byte) mSpAuth.getSelectedItemPosition());
                // The spinner position indexes the sorted key list; for example, keys [1, 3] with
                // the second item selected save vehicle code "3".
                if (vehicleKeyList != null) {
                    pSelfUserInfo.setVehicle_code(String.valueOf(
                            vehicleKeyList.get(spVehicle.getSelectedItemPosition())));
                }
                if (interestList != null) {
                    pSelfUserInfo.setInterest(interestList);
                }
                if (industryKeyList != null) {
                    pSelfUserInfo.setIndustry(String.valueOf(
                            industryKeyList.get(spIndustry.getSelectedItemPosition())));
                }
                // The progress dialog is shown and the timeout armed before the call, so a later
                // callback can dismiss both. A RemoteException is only logged, and the armed
                // timeout then ends the wait.
                try {
                    showDialog(DLG_PROGRESS);
                    mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                    // removeMessages first means at most one timeout is pending; 40000 ms is 40
                    // seconds.
                    mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 40000);
                    mService.createOrUpdateSelfInfo(pSelfUserInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ivUpdate:
                // Set before the request so the matching MSG_UPDATE_UI shows the toast. It is set
                // even when the service is not connected and nothing is sent.
                bUpdate = true;
                if (mUserParcel != null) {
                    try {
                        if (mService != null && mService.isMainTcpConnected()) {
                            boolean bConnect = mService.requestUserInfo(String.valueOf(mUserParcel
                                    .getUser_id()));
                            // The progress dialog and timeout are used only when requestUserInfo
                            // reports that the request went out.
                            if (bConnect) {
                                showDialog(DLG_PROGRESS);
                                mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                                mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 40000);
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                break;
        }
    }

    /**
     * Activity-managed dialogs: showDialog calls this once per id and reuses the created dialog
     * afterwards. The interest dialog therefore stays bound to the same checkedInterst array and
     * interestList for the life of the activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DLG_PROGRESS:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getString(R.string.myclub_update_userself));
                // Cancelling the wait also drops the timeout, so the timeout prompt does not
                // appear later.
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                    }
                });
                dialog = mProgressDialog;
                break;
            case DLG_TIMEOUT:
                dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.myclub_request_prompt))
                        .setMessage(getString(R.string.myclub_connect_timeout))
                        .setPositiveButton(R.string.go_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).create();
                break;
            // Multi-choice list of interest names in sorted key order. The initial ticks come from
            // checkedInterst, and each click edits interestList directly.
            case R.id.etInterest:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.myclub_interest)
                        .setMultiChoiceItems(interestValueList.toArray(new String[0]),
                        checkedInterst, new DialogInterface.OnMultiChoiceClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton,
                                    boolean isChecked) {
                                // Checking adds the key at that row's position; unchecking removes
                                // every entry equal to that key.
                                if (isChecked) {
                                    interestList.add(interestKeyList.get(whichButton));
                                } else {
                                    for (int i = 0; i < interestList.size(); i++) {
                                        Integer type = interestList.get(i);
                                        if (type.intValue() == interestKeyList.get(whichButton).intValue()) {
                                            // type is an Integer, so this calls remove(Object) and
                                            // removes by value, not by index.
                                            interestList.remove(type);
                                        }
                                    }
                                }
                            }
                        }).setPositiveButton(R.string.go_ok, new DialogInterface.OnClickListener() {
                            // Rebuilds the field text from interestList order, which is the order
                            // items were added, not the list order. Each name is looked up in the
                            // interest map and followed by a comma.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                StringBuffer strBuffer = new StringBuffer();
                                for (Iterator interest = interestList.iterator(); interest.hasNext();) {
                                    Integer type = (Integer) interest.next();
                                    strBuffer.append(
                                            UserDetailInfoActivity.this.interest.get(type));
                                    strBuffer.append(",");
                                }
                                mEditInterest.setText(strBuffer.toString());
                                mEditInterest.setSelection(mEditInterest.length());
                            }
                        }).create();
                if (dialog != null) {
                    // Makes the dialog window fullscreen before it is first shown.
                    dialog.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

                }
                break;
        }
        return dialog;
    }

    /**
     * Returns the display name for a city id, or null; fillControl only calls it for ids above 0.
     */
    public native String GetCityNameById(long id);

    /**
     * Loads the vehicle, interest and industry tables from files under
     * TeltelioConfig.PATH_GOU/myclub into key→name maps. For each table the key list is sorted
     * and the value list is built in that same order, so index i means the same entry in both.
     * Example: {3:"C", 1:"A"} gives keys [1, 3] and values ["A", "C"].
     */
    private void pullXML() {
        pull.initRead(this,
                TeltelioConfig.PATH_GOU + "/myclub" + "/vochice.xml", "UTF-8");
        vochice = pull.parse();
        pull.unInitRead();
        // Map iteration order is not relied on: the keys are collected and then sorted before the
        // names are looked up.
        for (Map.Entry<Integer, String> entry : vochice.entrySet()) {
            vehicleKeyList.add(entry.getKey());
        }

        Collections.sort(vehicleKeyList);

        for (Integer i : vehicleKeyList) {
            vehicleValueList.add(vochice.get(i));
        }

        pull.initRead(this, TeltelioConfig.PATH_GOU + "/myclub" + "/interest.xml", "UTF-8");
        interest = pull.parse();
        pull.unInitRead();
        for (Map.Entry<Integer, String> entry : interest.entrySet()) {
            interestKeyList.add(entry.getKey());
        }

        Collections.sort(interestKeyList);

        for (Integer i : interestKeyList) {
            interestValueList.add(interest.get(i));
        }

        pull.initRead(this, TeltelioConfig.PATH_GOU + "/myclub" + "/industry.xml", "UTF-8");
        industry = pull.parse();
        pull.unInitRead();
        for (Map.Entry<Integer, String> entry : industry.entrySet()) {
            industryKeyList.add(entry.getKey());
        }

        Collections.sort(industryKeyList);

        for (Integer i : industryKeyList) {
            industryValueList.add(industry.get(i));
        }
    }

    /**
     * Request codes match the touch listener: 0 nick name, 1 name, 2 vehicle number, 3 phone, 4
     * email, 5 city, 6 brief. Any result other than RESULT_OK leaves both the field and its
     * snapshot unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    // Text screens return their value under the extra "input_search_user"; the
                    // snapshot is set here too, and onResume reads it again from the field.
                    mNickName = data.getExtras().getString("input_search_user");
                    mEditNickName.setText(mNickName);
                    mEditNickName.setSelection(mEditNickName.length());

                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    mName = data.getExtras().getString("input_search_user");
                    mEditName.setText(mName);
                    mEditName.setSelection(mEditName.length());

                }
                break;

            case 2:
                if (resultCode == RESULT_OK) {
                    mVehicleNo = data.getExtras().getString("input_search_user");
                    mEditVehicleNo.setText(mVehicleNo);
                    mEditVehicleNo.setSelection(mEditVehicleNo.length());
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    mPhone = data.getExtras().getString("input_search_user");
                    mEditPhone.setText(mPhone);
                    mEditPhone.setSelection(mEditPhone.length());
                }
                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    mEmail = data.getExtras().getString("input_search_user");
                    mEditEmail.setText(mEmail);
                    mEditEmail.setSelection(mEditEmail.length());
                }
                break;
            case 5:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The city picker returns a POIParcel: its name becomes the field text,
                        // and its id becomes the saved region.
                        POIParcel poi = (POIParcel) data.getParcelableExtra("Parcelable");
                        if (poi != null) {
                            mEditCity.setText(poi.getName());
                            mEditCity.setSelection(mEditCity.length());
                            if (cityList != null) {
                                // The id goes through its string form to an int, and parseInt
                                // throws if it does not fit. An id of -1 still shows the name but
                                // keeps the previous cityList entry, so the saved region does not
                                // change.
                                if (Integer.parseInt(String.valueOf(poi.getId())) != -1) {
                                    cityList.clear();
                                    cityList.add(Integer.parseInt(String.valueOf(poi.getId())));
                                }
                            }
                        }
                    }
                }
                break;
            case 6:
                if (resultCode == RESULT_OK) {
                    mBrief = data.getExtras().getString("input_search_user");
                    mEditBrief.setText(mBrief);
                    mEditBrief.setSelection(mEditBrief.length());

                }
                break;
            default:
                break;

        }
    }

    /**
     * Shared by every editable field in edit mode. On the first touch-down it focuses the field,
     * then opens the matching input screen or the interest dialog, passing the current snapshot as
     * the existing text.
     */
    private View.OnTouchListener touch = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            // Only touch-down starts an action, but true is returned for every event, so the
            // EditText never handles the touch itself.
            if (action == MotionEvent.ACTION_DOWN) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                Intent intent = new Intent();
                switch (v.getId()) {
                    case R.id.evNickName:
                        intent.setClass(UserDetailInfoActivity.this, InputNameActivity.class);
                        intent.putExtra("Existing", mNickName);
                        intent.putExtra("search_user_activity", true);
                        startActivityForResult(intent, 0);
                        break;
                    case R.id.evName:
                        intent.setClass(UserDetailInfoActivity.this, InputNameActivity.class);
                        intent.putExtra("Existing", mName);
                        intent.putExtra("search_user_activity", true);
                        startActivityForResult(intent, 1);
                        break;
                    case R.id.evPhone:
                        intent.setClass(UserDetailInfoActivity.this, InputNameActivity.class);
                        intent.putExtra("Number", true);
                        intent.putExtra("Existing", mPhone);
                        intent.putExtra("search_user_activity", true);
                        startActivityForResult(intent, 3);
                        break;
                    case R.id.evEmail:
                        intent.setClass(UserDetailInfoActivity.this, InputNameActivity.class);
                        intent.putExtra("Existing", mEmail);
                        intent.putExtra("search_user_activity", true);
                        startActivityForResult(intent, 4);
                        break;
                    case R.id.evCity:
                        intent.setClass(UserDetailInfoActivity.this, ProvinceListActivity.class);
                        intent.putExtra("Query_type", 4);
                        intent.putExtra("search_user_activity", true);
                        startActivityForResult(intent, 5);
                        break;
                    case R.id.evVehicleNo:
                        intent.setClass(UserDetailInfoActivity.this, InputNameActivity.class);
                        intent.putExtra("Existing", mVehicleNo);
                        intent.putExtra("search_user_activity", true);
                        startActivityForResult(intent, 2);
                        break;
                    case R.id.evBrief:
                        intent.setClass(UserDetailInfoActivity.this, InputNameActivity.class);
                        intent.putExtra("Existing", mBrief);
                        intent.putExtra("search_user_activity", true);
                        startActivityForResult(intent, 6);
                        break;
                    case R.id.etInterest:
                        // The view id doubles as the dialog id handled in onCreateDialog.
                        showDialog(R.id.etInterest);
                        break;
                }
            }
            return true;
        }
    };

    /**
     * The returned IBinder is cast directly to IMyClubClientService, so the bound object must
     * itself implement that interface.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = (IMyClubClientService) service;
            try {
                // The callback is registered before any request so the reply to requestUserInfo
                // can reach cbMsgSocketUserInfo.
                mService.registerCallback(mServiceCallback);

                // With a user from the intent, fresh info is requested under the same progress and
                // timeout pattern as onClick. Without one, the self profile is read synchronously
                // and shown through MSG_FILL_UI without a toast.
                if (mUserParcel != null) {
                    boolean bConnect = mService.requestUserInfo(String.valueOf(mUserParcel
                            .getUser_id()));
                    if (bConnect) {
                        showDialog(DLG_PROGRESS);
                        mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 40000);
                    }
                } else {
                    mUserParcel = mService.getSelfUserInfo();
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_FILL_UI;
                    mHandler.sendMessage(msg);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Leaves mService as it was; later calls through it may throw RemoteException, which the
        // callers only log.
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Receives results from the service on binder threads. Only the user-info and update callbacks
     * act; the others are empty.
     */
    private IMyClubClientServiceCallBack mServiceCallback = new IMyClubClientServiceCallBack.Stub() {

        @Override
        public void cbMsgSocketDestInfo(DestinationInfoParcel obj) throws RemoteException {

        }

        @Override
        public void cbMsgSocketUserInfo(UserParcel obj) throws RemoteException {
            // Any user-info reply ends the current wait by removing the timeout and dismissing the
            // progress dialog.
            mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            if (obj != null) {
                if (mUserParcel != null) {
                    // Keeps the online status of the parcel being replaced, so a refresh does not
                    // change the shown online state.
                    obj.setOnline(mUserParcel.getOnline());
                }
                // A null reply ends the wait but keeps the old parcel and views.
                mUserParcel = obj;
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_UPDATE_UI;
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void cbMsgSocketFriendPOIInfo(FriendPoiParcel obj) throws RemoteException {

        }

        @Override
        public void cbMsgSocketFindUserResult(UserStatusInfoParcel[] list) throws RemoteException {

        }

        @Override
        public void cbMsgSocketAddFriend(AddFriendParcel obj) throws RemoteException {
        }

        @Override
        public void cbMsgSocketDeleteFriend(String delFriendId) throws RemoteException {
        }

        // Result of createOrUpdateSelfInfo. Each type ends the wait; only the success and failure
        // codes also show a toast.
        @Override
        public void cbMsgSocketUpdate(int type) throws RemoteException {
            mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            switch (type) {
                case WM_USERREGSUCCESS:
                    Toast.makeText(UserDetailInfoActivity.this,
                            getString(R.string.friends_user_info_updated), Toast.LENGTH_SHORT)
                            .show();
                    break;
                case WM_USERREGFAILED:
                    Toast.makeText(UserDetailInfoActivity.this,
                            getString(R.string.myclub_userinfo_update_failed), Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
        }

        @Override
        public void cbMsgSocketGroupInfo(GroupInfoParcel obj) throws RemoteException {

        }

        @Override
        public void cbMsgFindGroupResult(GroupInfoParcel[] list) throws RemoteException {

        }

        @Override
        public void cbMsgSocketCreateGroupSucc(int nGroupId) throws RemoteException {

        }

    };

}
