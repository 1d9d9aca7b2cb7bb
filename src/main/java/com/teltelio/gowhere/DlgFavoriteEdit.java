/*
 * Edits a saved place's name, phone and address. The three fields take no keyboard input: touching
 * one opens InputNameActivity with the current value, and onActivityResult writes the returned
 * InputCallRegiste text into the field and into mName, mPhone or mAddress. On OK the values are
 * compared with the intent's parcel and, if changed, written to history or favorites through
 * TeltelioDBManager, copied into the parcel and returned as the activity result.
 */
package com.teltelio.gowhere;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.provider.TeltelioDBManager;
import com.teltelio.android.tools.TeltelioDefs;

public class DlgFavoriteEdit extends Activity implements View.OnClickListener,TeltelioDefs {

	private POIParcel mPoiParcel = null;

	private EditText mEtName = null;
	private EditText mEtPhone = null;
	private EditText mEtAddress = null;
	private Button mOK = null;
	private Button mCancel = null;
	
	/**
	 * Working copies saved by OK. onStart fills them from the parcel only while null, and onResume
	 * reloads them from the fields.
	 */
	private String mName ;
	private String mPhone ;
	private String mAddress ;
	
	
	private View.OnTouchListener touch = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent e)
		{
			// Acts only on ACTION_DOWN. Request codes 0, 1 and 2 tell onActivityResult which field
			// to update. Returning false lets the EditText still receive the touch.
			if(e.getAction() == MotionEvent.ACTION_DOWN)
			{
				Intent intent = new Intent();
				switch(v.getId())
				{
				case R.id.etName:
					intent.setClass(DlgFavoriteEdit.this, InputNameActivity.class);
					intent.putExtra("Existing", mName);
					intent.putExtra("Favorite", true);
					startActivityForResult(intent, 0);
					break;
				case R.id.etPhone:
					intent.setClass(DlgFavoriteEdit.this, InputNameActivity.class);
					intent.putExtra("Existing", mPhone);
					intent.putExtra("Number", true);
					intent.putExtra("Favorite", true);
					startActivityForResult(intent, 1);
					break;
				case R.id.etAddress:
					intent.setClass(DlgFavoriteEdit.this, InputNameActivity.class);
					intent.putExtra("Existing", mAddress);
					intent.putExtra("Favorite", true);
					startActivityForResult(intent, 2);
					break;
				default:
					break;
				}
			}
			return false;
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_favorite_edit);
		mEtName = (EditText) findViewById(R.id.etName);
		mEtPhone = (EditText) findViewById(R.id.etPhone);
		mEtAddress = (EditText) findViewById(R.id.etAddress);
		mOK = (Button) findViewById(R.id.ok);
		mCancel = (Button) findViewById(R.id.cancel);	
		mEtName.setOnTouchListener(touch);
		mEtPhone.setOnTouchListener(touch);
		mEtAddress.setOnTouchListener(touch);
		mOK.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		
		// TYPE_NULL keeps the soft keyboard away, so all edits come back through
		// InputNameActivity.
		mEtName.setInputType(InputType.TYPE_NULL);
		mEtPhone.setInputType(InputType.TYPE_NULL);
		mEtAddress.setInputType(InputType.TYPE_NULL);
		
		Intent intent = getIntent();
		if(intent!=null)
		{
			mPoiParcel = (POIParcel)intent.getParcelableExtra("Parcelable");
		}
		// The Parcelable extra is required here; the fields start with its values.
		mEtName.setText(mPoiParcel.getName());
		mEtPhone.setText(mPoiParcel.getPhone());
		mEtAddress.setText(mPoiParcel.getAddress());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 得到Name Phone Address 的字符串，即未改变的字符串
			if(mName==null)
				mName = mPoiParcel.getName();
			if(mPhone==null)
				mPhone = mPoiParcel.getPhone();
			if(mAddress==null)
				mAddress = mPoiParcel.getAddress();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// onActivityResult runs before onResume, so text just set there is read back here as well.
		mName = ((EditText) findViewById(R.id.etName)).getText().toString();
		mPhone = ((EditText) findViewById(R.id.etPhone)).getText().toString();
		mAddress = ((EditText) findViewById(R.id.etAddress)).getText().toString();
	}

	public String getName()
	{
		return mEtName.getText().toString();
	}

	public String getPhone()
	{
		return mEtPhone.getText().toString();
	}

	public String getAddress()
	{
		return mEtAddress.getText().toString();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			{ 
				// 名字、电话和地址都为空时不做处理
				if (getName().trim().equals("")
						&&getPhone().trim().equals("")
						&&getAddress().trim().equals("")) {
					
				} else {
					// A details_type of 0 means a history entry; any other value means a favorite.
					int type = getIntent().getIntExtra("details_type", 0);
					String newName = mName;
					String newPhone = mPhone;
					String newAddress = mAddress;
					
					// 当编辑后的名字不为""
					if (newName != null && !newName.trim().equals("")) {
						// 当编辑后的名字、电话和地址都和原始值相同时，为没有改动
						if (mPoiParcel.getName().equals(newName) 
								&& mPoiParcel.getPhone().equals(newPhone) 
									&& mPoiParcel.getAddress().equals(newAddress)) {
							Toast.makeText(this, R.string.go_favorite_not_edit, 0).show();
						} else {
							// The where clause is built from the parcel before its setters run, so
							// it still matches the stored row's old values. History updates show
							// no toast, while favorite updates show a success toast.
							if(type==0){
								String where = TeltelioDBManager.getHistoryWhereShort(getApplicationContext(),mPoiParcel);
								TeltelioDBManager.updateHistory(getApplicationContext(), where,newName,newAddress,newPhone);
							}else{
								String where = TeltelioDBManager.getFavoriteWhereShort(getApplicationContext(),mPoiParcel);
								TeltelioDBManager.updateFavorite(getApplicationContext(), where,newName,newAddress,newPhone);
								Toast.makeText(this, R.string.go_favorite_edit_success, 0).show();
							}
							mPoiParcel.setName(newName);
							mPoiParcel.setPhone(newPhone);
							mPoiParcel.setAddress(newAddress);
							Intent intent = new Intent();		
							intent.putExtra("Parcelable", mPoiParcel);
							setResult(RESULT_OK, intent);
							finish();
						}
					} 
					else 
					{
						// A blank name blocks saving even when phone or address is filled in; the
						// activity stays open.
						if(type==0){
							Toast.makeText(this, R.string.go_history_name_empty, 0).show();
						}else{
							Toast.makeText(this, R.string.go_favorite_name_empty, 0).show();
						}
					}
				}
				break;
			}
		case R.id.cancel:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result other than RESULT_OK leaves the field and its working copy unchanged.
		switch (requestCode) {
		
			case 0:
				if (resultCode == RESULT_OK) {
					mName = data.getExtras().getString("InputCallRegiste");
					mEtName.setText(mName);
				} 
				break;
				
			case 1:
				if (resultCode == RESULT_OK) {
					mPhone = data.getExtras().getString("InputCallRegiste");
					mEtPhone.setText(mPhone);
				} 
				break;
				
			case 2:
				if (resultCode == RESULT_OK) {
					mAddress = data.getExtras().getString("InputCallRegiste");
					mEtAddress.setText(mAddress);
				} 
				break;
		}

	}
}
