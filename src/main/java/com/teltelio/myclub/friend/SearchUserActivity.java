/*
 * Collects search criteria for finding users and hands them to SearchUserListActivity. The text
 * fields cannot be typed into: touching one opens an input screen or a multi-choice dialog, and
 * the results come back through onActivityResult or the dialog callbacks into the field strings
 * and code lists. At startup the age, vochice, interest and industry tables are parsed from XML
 * files by one shared PullParseHandler, and their keys are sorted so that a spinner or dialog
 * position maps to a code. The OK button packs everything into a QueryCondParcel, starts the
 * result list and closes this screen.
 */
package com.teltelio.myclub.friend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.gowhere.ProvinceListActivity;
import com.teltelio.myclub.parcel.QueryCondParcel;
import com.teltelio.myclub.tcpclient.PullParseHandler;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class SearchUserActivity extends Activity implements OnClickListener,
		TeltelioDefs {
	private static final String TAG = "SearchFriendsActivity";

	private static final boolean DBG = false;

	private Spinner spSex, spAges;

	private EditText mEditNickName, mEditName, mEditPhoneNumber, mEditCity,
			mEditVehicleNo, mEditVehicle, mEditInterest, mEditIndustry;

	private SimpleAdapter agesAdapter;

	private ArrayAdapter<CharSequence> sexAdapter;

	private String mNickName, mName, mVehicleNo, mPhoneNumber;

	/**
	 * Age codes in ascending order, including the added key 0. Index i is the code shown at age
	 * spinner position i, which is how onClick turns a position back into a code.
	 */
	private List<Integer> ageCodeSelectedList = new ArrayList<Integer>();

	/**
	 * Sorted keys of the vochice table. Dialog item i stands for the key at index i, and
	 * vehicleValueList holds the matching labels in the same order.
	 */
	private List<Integer> vehicleKeyList = new ArrayList<Integer>();// vochice
	private List<String> vehicleValueList = new ArrayList<String>();

	/**
	 * Sorted interest keys and their labels, kept index-aligned in the same way as the vehicle
	 * lists.
	 */
	private List<Integer> interestKeyList = new ArrayList<Integer>();
	private List<String> interestValueList = new ArrayList<String>();

	/**
	 * Sorted industry keys and their labels, kept index-aligned in the same way as the vehicle
	 * lists.
	 */
	private List<Integer> industryKeyList = new ArrayList<Integer>();
	private List<String> industryValueList = new ArrayList<String>();

	/**
	 * Codes currently checked in each multi-choice dialog, in the order they were checked. These
	 * lists are sent with the query even when empty.
	 */
	private List<Integer> vehicleList = new ArrayList<Integer>();
	private List<Integer> interestList = new ArrayList<Integer>();
	private List<Integer> industryList = new ArrayList<Integer>();

	/**
	 * Code-to-label tables filled by pullXML. The OK buttons of the dialogs use them to turn
	 * checked codes back into text.
	 */
	private Map<Integer, String> vochice = null;
	private Map<Integer, String> interest = null;
	private Map<Integer, String> industry = null;

	/**
	 * Holds at most one city code, because each accepted pick clears the list before adding.
	 */
	private List<Integer> cityList = new ArrayList<Integer>();

	/**
	 * Reused for every table, so each parse must be bracketed by initRead and unInitRead before
	 * the next file is opened.
	 */
	private PullParseHandler pull = new PullParseHandler();
	// ages
	private Map<Integer, String> ageMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.myclub_search_user_activity);

		TeltelioHwnd.addActivityClub(this);

		init();
	}

	private void init() {
		// EditTexts

		mEditNickName = (EditText) findViewById(R.id.etNickName);
		mEditName = (EditText) findViewById(R.id.etName);
		mEditCity = (EditText) findViewById(R.id.etCity);
		mEditVehicleNo = (EditText) findViewById(R.id.etVehicleNo);
		mEditVehicle = (EditText) findViewById(R.id.etVehicle);
		mEditInterest = (EditText) findViewById(R.id.etInterest);
		mEditIndustry = (EditText) findViewById(R.id.etIndustry);
		mEditPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);

		// TYPE_NULL keeps the soft keyboard from opening, so these fields only ever receive text
		// set by code.
		mEditNickName.setInputType(InputType.TYPE_NULL);
		mEditName.setInputType(InputType.TYPE_NULL);
		mEditCity.setInputType(InputType.TYPE_NULL);
		mEditVehicleNo.setInputType(InputType.TYPE_NULL);
		mEditVehicle.setInputType(InputType.TYPE_NULL);
		mEditInterest.setInputType(InputType.TYPE_NULL);
		mEditIndustry.setInputType(InputType.TYPE_NULL);
		mEditPhoneNumber.setInputType(InputType.TYPE_NULL);

		// Disabling long press removes the text selection and paste menu, so a field cannot be
		// filled except through its own input screen or dialog.
		mEditNickName.setLongClickable(false);
		mEditName.setLongClickable(false);
		mEditCity.setLongClickable(false);
		mEditVehicleNo.setLongClickable(false);
		mEditVehicle.setLongClickable(false);
		mEditInterest.setLongClickable(false);
		mEditIndustry.setLongClickable(false);
		mEditPhoneNumber.setLongClickable(false);

		// One shared listener serves every field and chooses what to open by view id.
		mEditNickName.setOnTouchListener(touch);
		mEditName.setOnTouchListener(touch);
		mEditCity.setOnTouchListener(touch);
		mEditVehicleNo.setOnTouchListener(touch);
		ImageView ivFinish = (ImageView) findViewById(R.id.ivFinish);
		ivFinish.setOnClickListener(this);
		ImageView ivOk = (ImageView) findViewById(R.id.ivOk);
		ivOk.setOnClickListener(this);
		mEditVehicle.setOnTouchListener(touch);
		mEditInterest.setOnTouchListener(touch);
		mEditIndustry.setOnTouchListener(touch);
		mEditPhoneNumber.setOnTouchListener(touch);

		// init Spinner of sex
		spSex = (Spinner) findViewById(R.id.spSex);
		sexAdapter = ArrayAdapter.createFromResource(this,
				R.array.search_sex, android.R.layout.simple_spinner_item);
		sexAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSex.setAdapter(sexAdapter);

		// init Spinner of ages
		spAges = (Spinner) findViewById(R.id.spAges);

		pull.initRead(this, TeltelioConfig.PATH_GOU + "/myclub"
				+ "/age.xml", "UTF-8");
		// Parses the age table. Key 0 is then added with the "no age" label so the spinner has a
		// no-filter entry; a key 0 already in the file would be replaced by it.
		ageMap = pull.parse();
		pull.unInitRead();
		ageMap.put(0, this.getString(R.string.myclub_no_age));

		List<Map<String, String>> items = new ArrayList<Map<String, String>>();

		for (Entry<Integer, String> id : ageMap.entrySet()) {
			ageCodeSelectedList.add(id.getKey());
		}
		// Sorting fixes the spinner order by code, so the order of entrySet is never relied on.
		Collections.sort(ageCodeSelectedList);
		for (Integer id : ageCodeSelectedList) {
			Map<String, String> item = new HashMap<String, String>();

			item.put("text", ageMap.get(id));

			items.add(item);
		}

		agesAdapter = new SimpleAdapter(this, items,
				android.R.layout.simple_spinner_item, new String[] { "text" },
				new int[] { android.R.id.text1 });
		agesAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spAges.setAdapter(agesAdapter);

		pullXML();
	}

	/**
	 * Builds the parallel key/label lists for the three dialogs. For example, if vochice parses as
	 * {3:"A", 1:"B"}, vehicleKeyList becomes [1, 3] and vehicleValueList becomes ["B", "A"], so
	 * dialog item 0 means code 1.
	 */
	private void pullXML() {
		// parse Vochice
		pull.initRead(this, TeltelioConfig.PATH_GOU + "/myclub"
				+ "/vochice.xml", "UTF-8");
		vochice = pull.parse();
		pull.unInitRead();
		for (Entry<Integer, String> id : vochice.entrySet()) {
			vehicleKeyList.add(id.getKey());
		}
		Collections.sort(vehicleKeyList);
		for (Integer id : vehicleKeyList) {
			vehicleValueList.add(vochice.get(id));
		}
		// parse Interest
		pull.initRead(this, TeltelioConfig.PATH_GOU + "/myclub"
				+ "/interest.xml", "UTF-8");
		interest = pull.parse();
		pull.unInitRead();
		for (Entry<Integer, String> id : interest.entrySet()) {
			interestKeyList.add(id.getKey());
		}
		Collections.sort(interestKeyList);
		for (Integer id : interestKeyList) {
			interestValueList.add(interest.get(id));
		}
		// parse Industry
		pull.initRead(this, TeltelioConfig.PATH_GOU + "/myclub"
				+ "/industry.xml", "UTF-8");
		industry = pull.parse();
		pull.unInitRead();
		for (Entry<Integer, String> id : industry.entrySet()) {
			industryKeyList.add(id.getKey());
		}
		Collections.sort(industryKeyList);
		for (Integer id : industryKeyList) {
			industryValueList.add(industry.get(id));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reads the four field strings from their views. getText().toString() never returns null,
		// so the query never carries null here even if the user never opened an input screen.
		mNickName = mEditNickName.getText().toString();
		mName = mEditName.getText().toString();
		mVehicleNo = mEditVehicleNo.getText().toString();
		mPhoneNumber = mEditPhoneNumber.getText().toString();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivOk:
			QueryCondParcel mQuery = new QueryCondParcel();
			mQuery.setNickname(mNickName);
			mQuery.setUserName(mName);
			mQuery.setPhoneNumber(mPhoneNumber);
			mQuery.setVehicleNo(mVehicleNo);
			// Sex spinner position 0 means "any" and is sent as -1. Any other position is shifted
			// down by one, so position 2 becomes code 1.
			mQuery.setSexCode(spSex.getSelectedItemPosition() == 0 ? -1
					: spSex.getSelectedItemPosition() - 1);
			// Age position 0 is sent as -1 and is not looked up in the table. Any other position
			// is looked up in the sorted codes: with codes [0, 1, 2], position 2 sends code 2.
			mQuery.setAgeDivCode(spAges.getSelectedItemPosition() == 0 ? -1
					: ageCodeSelectedList.get(spAges.getSelectedItemPosition()));
			if (null != cityList) {
				mQuery.setCityCodeList(cityList);
			}
			if (null != vehicleList) {
				mQuery.setVehTypeCodeList(vehicleList);
			}
			if (null != interestList) {
				mQuery.setInterestCodeList(interestList);
			}
			if (null != industryList) {
				mQuery.setIndustryCodeList(industryList);
			}

			Intent intent = new Intent(this, SearchUserListActivity.class);
			intent.putExtra("Parcelable", mQuery);
			startActivity(intent);
			// Finishing removes the search form from the back stack, so Back from the result list
			// skips it.
			finish();
			break;
		default:
			break;
		}
	}

	/** Add Dialog to popup */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case R.id.etVehicle:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.myclub_vehicle)
					.setMultiChoiceItems(
							vehicleValueList.toArray(new String[0]),
							null, new OnMultiChoiceClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton, boolean isChecked) {
									// A check adds the key for item whichButton. An uncheck scans
									// the list and removes the entry equal to that key.
									if (isChecked) {
										vehicleList.add(vehicleKeyList
												.get(whichButton));
									} else {
										for (int i = 0; i < vehicleList.size(); i++) {
											Integer type = vehicleList.get(i);
											if (type.intValue() == vehicleKeyList
													.get(whichButton).intValue()) {
												vehicleList.remove(type);
											}
										}
									}
								}
							})
					.setPositiveButton(R.string.go_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Joins the labels of the checked codes in the order they were
									// checked, each followed by a comma. For example, codes [2, 5]
									// give "label2,label5,".
									StringBuffer strBuffer = new StringBuffer();
									for (Integer id : vehicleList) {
										strBuffer.append(vochice.get(id));
										strBuffer.append(",");
									}
									mEditVehicle.setText(strBuffer.toString());
									mEditVehicle.setSelection(mEditVehicle
											.length());
								}
							}).create();
			break;

		case R.id.etInterest:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.myclub_interest)
					.setMultiChoiceItems(
							interestValueList.toArray(new String[0]), null,
							new OnMultiChoiceClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton, boolean isChecked) {

									// Same add and remove scheme as the vehicle dialog, applied to
									// interestList with interestKeyList.
									if (isChecked) {
										interestList.add(interestKeyList
												.get(whichButton));
									} else {
										for (int i = 0; i < interestList.size(); i++) {
											Integer type = interestList.get(i);
											if (type.intValue() == interestKeyList
													.get(whichButton).intValue()) {
												interestList.remove(type);
											}
										}
									}
								}
							})
					.setPositiveButton(R.string.go_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Writes the checked interest labels into the field, each
									// followed by a comma.
									StringBuffer strBuffer = new StringBuffer();
									for (Integer id : interestList) {
										strBuffer.append(interest.get(id));
										strBuffer.append(",");
									}
									mEditInterest.setText(strBuffer.toString());
									mEditInterest.setSelection(mEditInterest
											.length());
								}
							}).create();
			break;

		case R.id.etIndustry:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.myclub_industry)
					.setMultiChoiceItems(
							industryValueList.toArray(new String[0]), null,
							new OnMultiChoiceClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton, boolean isChecked) {
									// Same add and remove scheme as the vehicle dialog, applied to
									// industryList with industryKeyList.
									if (isChecked) {
										industryList.add(industryKeyList
												.get(whichButton));
									} else {
										for (int i = 0; i < industryList.size(); i++) {
											Integer type = industryList.get(i);
											if (type.intValue() == industryKeyList
													.get(whichButton).intValue()) {
												industryList.remove(type);
											}
										}
									}
								}
							})
					.setPositiveButton(R.string.go_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Writes the checked industry labels into the field, each
									// followed by a comma.
									StringBuffer strBuffer = new StringBuffer();
									for (Integer id : industryList) {
										strBuffer.append(industry.get(id));
										strBuffer.append(",");
									}
									mEditIndustry.setText(strBuffer.toString());
									mEditIndustry.setSelection(mEditIndustry
											.length());
								}
							}).create();
			break;
		}
		// Any dialog built above is shown fullscreen. An unknown id returns null.
		if (dialog != null) {
			dialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		return dialog;
	}

	/**
	 * Acts only on ACTION_DOWN, but returns true for every event, so the EditText never handles
	 * touches itself. Request codes 0 to 4 match the cases in onActivityResult.
	 */
	private OnTouchListener touch = new OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {

			int action = event.getAction();

			if (action == MotionEvent.ACTION_DOWN) {

				// The field is made focusable before requesting focus; without this the touched
				// field would not show focus.
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				v.requestFocus();

				Intent intent = new Intent();

				switch (v.getId()) {
				case R.id.etNickName:
					intent.setClass(SearchUserActivity.this,
							InputNameActivity.class);
					// The current value is passed as "Existing" so the input screen can start from
					// it.
					intent.putExtra("Existing", mNickName);
					intent.putExtra("search_user_activity", true);
					startActivityForResult(intent, 0);

					break;

				case R.id.etName:
					intent.setClass(SearchUserActivity.this,
							InputNameActivity.class);
					intent.putExtra("Existing", mName);
					intent.putExtra("search_user_activity", true);
					startActivityForResult(intent, 1);

					break;

				case R.id.etVehicleNo:
					intent.setClass(SearchUserActivity.this,
							InputNameActivity.class);
					intent.putExtra("Existing", mVehicleNo);
					intent.putExtra("search_user_activity", true);
					startActivityForResult(intent, 2);

					break;

				case R.id.etPhoneNumber:
					intent.setClass(SearchUserActivity.this,
							InputNameActivity.class);
					intent.putExtra("Existing", mPhoneNumber);
					// Only the phone field adds the "Number" extra.
					intent.putExtra("Number", true);
					intent.putExtra("search_user_activity", true);
					startActivityForResult(intent, 3);

					break;
				case R.id.etCity:
					intent.setClass(SearchUserActivity.this,
							ProvinceListActivity.class);
					// Query_type 4 goes to the province list, and the chosen place comes back
					// under request code 4.
					intent.putExtra("Query_type", 4);
					intent.putExtra("search_user_activity", true);
					startActivityForResult(intent, 4);

					break;
				case R.id.etVehicle:
					showDialog(R.id.etVehicle);
					break;
				case R.id.etInterest:
					showDialog(R.id.etInterest);
					break;
				case R.id.etIndustry:
					showDialog(R.id.etIndustry);
					break;
				}
			}

			return true;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 0:
			// Cases 0 to 3 each read the "input_search_user" string, store it and put the cursor
			// at the end of the text.
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				mNickName = extras.getString("input_search_user");
				mEditNickName.setText(mNickName);

				mEditNickName.setSelection(mEditNickName.length());

			}
			break;
		case 1:
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				mName = extras.getString("input_search_user");
				mEditName.setText(mName);
				mEditName.setSelection(mEditName.length());

			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				mVehicleNo = extras.getString("input_search_user");
				mEditVehicleNo.setText(mVehicleNo);
				mEditVehicleNo.setSelection(mEditVehicleNo.length());

			}
			break;
		case 3:
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				mPhoneNumber = extras.getString("input_search_user");
				mEditPhoneNumber.setText(mPhoneNumber);
				mEditPhoneNumber.setSelection(mEditPhoneNumber.length());

			}
			break;
		case 4:

			// The city result arrives as a POIParcel under "Parcelable", and both the intent and
			// the parcel are checked for null.
			if (resultCode == RESULT_OK && null != data) {
				POIParcel poi = data.getParcelableExtra("Parcelable");

				if (null != poi) {
					mEditCity.setText(poi.getName());
					mEditCity.setSelection(mEditCity.length());

					if (null != cityList) {
						// The id passes through String.valueOf and parseInt, so any numeric id
						// that fits in an int works. An id of -1 changes the field text but keeps
						// the previous city code.
						if (Integer.parseInt(String.valueOf(poi.getId())) != -1) {
							cityList.clear();
							cityList.add(Integer.parseInt(String.valueOf(poi
									.getId())));
						}
					}
				}
			}

			break;

		default:
			break;
		}
	}

}
