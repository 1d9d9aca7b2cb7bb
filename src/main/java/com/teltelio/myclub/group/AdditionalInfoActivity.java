/*
 * Collects a free-text message for another screen and returns it to the caller as the "message"
 * extra with RESULT_OK. The caller's "title_name", "descrip" and "message" extras fill the header,
 * description and message labels; an empty description or message leaves that label's layout text
 * in place. When the config's input-system flag is off, the edit field takes no keyboard input,
 * and a tap on it opens InputNameActivity instead, whose "input" reply is written back into the
 * field.
 */
package com.teltelio.myclub.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

public class AdditionalInfoActivity extends Activity implements View.OnClickListener, TeltelioDefs {

	/**
	 * Request code matched in onActivityResult to pick out the reply from InputNameActivity.
	 */
	private static final int REQ_CODE_INPUT	= 0;

	private EditText mMsgView = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myclub_additionalinfo_activity);
		
		TeltelioHwnd.addActivityClub(this);
		
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivOk).setOnClickListener(this);
		
		Intent intent = getIntent();
		if(null != intent) {
			String title = intent.getStringExtra("title_name");
			String descrip = intent.getStringExtra("descrip");
			String message = intent.getStringExtra("message");
			((TextView)findViewById(R.id.tvHeaderTitle)).setText(title);
			if(! TextUtils.isEmpty(descrip)) {
				((TextView)findViewById(R.id.tvDescrip)).setText(descrip);
			}
			if(! TextUtils.isEmpty(message)) {
				((TextView)findViewById(R.id.tvMessage)).setText(message);
			}
		}
		
		mMsgView	= (EditText)findViewById(R.id.etMessage);
		// With the flag off, input type 0 keeps the soft keyboard from editing the field, so the
		// click listener is the only way to change its text.
		if (! TeltelioConfig.getInstance().getInputSystem()) {
			mMsgView.setOnClickListener(this);
			mMsgView.setInputType(0);	// 禁用系统输入法
		}
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivOk:
			// Whatever the field holds is returned, including an empty string; the ivFinish button
			// finishes without setResult, so the caller gets RESULT_CANCELED.
			String value = mMsgView.getText().toString();
			Intent data = new Intent();
			data.putExtra("message", value);
			setResult(Activity.RESULT_OK, data);
			finish();
			break;
		case R.id.etMessage:	// 更多消息
			String message	= mMsgView.getText().toString();
			Intent intent = new Intent();
			intent.setClass(this, InputNameActivity.class);
			// The current text is passed as "Existing" so editing continues from it, along with
			// the "messages" flag set to true.
			intent.putExtra("Existing", message);
			intent.putExtra("messages", true);
			startActivityForResult(intent, REQ_CODE_INPUT);
			break;
		}
	}
	
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case REQ_CODE_INPUT:
			if(resultCode == RESULT_OK) {
				mMsgView.setText(data.getStringExtra("input"));
				// Puts the cursor after the returned text.
				mMsgView.setSelection(mMsgView.getText().length());
			}
			break;
		}
	}
}
