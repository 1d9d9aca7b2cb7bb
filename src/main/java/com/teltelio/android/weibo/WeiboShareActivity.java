/*
 * Posts the edited text with a photo to the weibo service picked by the wb_type extra. send checks
 * the text, gets a token through getToken, picks the image file and starts Weibo.upload. The
 * upload listener reports back through mHandler, which turns each outcome into a toast and, on
 * success, closes the screen with RESULT_OK. The OK button stays disabled while an upload runs and
 * is enabled again by whichever message comes back.
 */
package com.teltelio.android.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.weibo.net.RequestListener;
import com.teltelio.android.weibo.provider.WeiboDBManager;
import com.teltelio.settings.configs.TeltelioConfig;

import java.io.File;
import java.io.IOException;

/**
 * Shares a photo on the weibo chosen by {wb_type} (index into R.array.weibo_share). The text is
 * edited in etContent; without a stored authorization the user is signed in first and the token
 * is stored under _id = wb_type, which SetttingWeiboActivity lists.
 */
public class WeiboShareActivity extends Activity implements View.OnClickListener {

	/** The app key stored per weibo; SetttingWeiboActivity checks these values. */
	private static final String[] APP_KEYS = { "SINA_WEIBO_APP_KEY", "QQ_WEIBO_APP_KEY" };

	/**
	 * Message codes from the upload listener to mHandler; MSG_SEND_ERROR carries the
	 * WeiboException status code in arg1.
	 */
	private static final int MSG_SEND_SUCCESS = 0;
	private static final int MSG_SEND_ERROR = 1;
	private static final int MSG_SEND_EXCEPTION = 2;

	private int mWbType = 0;
	private String mPicture = null;
	private EditText etContent = null;

	/**
	 * Created while the activity is built on the main thread, so it handles messages there and may
	 * touch views even when the listener runs on another thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every outcome enables OK again, undoing the disable in send, so a failed post can be
			// retried.
			findViewById(R.id.ok).setEnabled(true);
			switch (msg.what) {
			case MSG_SEND_SUCCESS:
				Toast.makeText(WeiboShareActivity.this, R.string.weibo_send_success, Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
				break;
			case MSG_SEND_ERROR:
				int resid = R.string.weibo_send_error;
				// Known status codes get their own message; any other code keeps the generic send
				// error.
				switch (msg.arg1) {
				case Weibo.ERROR_CONTENT_LONG:
					resid = R.string.weibo_failed_content_long;
					break;
				case Weibo.ERROR_REPEAT:
					resid = R.string.weibo_failed_repeat;
					break;
				case Weibo.ERROR_SEND_MORE:
					resid = R.string.weibo_failed_send_more;
					break;
				case Weibo.ERROR_TOKEN_EXPIRED:
					resid = R.string.weibo_auto_expires;
					break;
				default:
					break;
				}
				Toast.makeText(WeiboShareActivity.this, resid, Toast.LENGTH_SHORT).show();
				break;
			case MSG_SEND_EXCEPTION:
				Toast.makeText(WeiboShareActivity.this, R.string.weibo_send_exception, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_share_activity);

		Intent intent = getIntent();
		// Defaults to 0 when absent; an out-of-range value leaves the header as laid out and makes
		// getToken refuse.
		mWbType = intent.getIntExtra("wb_type", 0);
		mPicture = intent.getStringExtra("picture");
		POIParcel poi = (POIParcel) intent.getParcelableExtra("Parcelable");

		String[] wbName = getResources().getStringArray(R.array.weibo_share);
		if (mWbType >= 0 && mWbType < wbName.length) {
			((TextView) findViewById(R.id.tvHeader)).setText(wbName[mWbType]);
		}

		etContent = (EditText) findViewById(R.id.etContent);
		// A POI with a name fills in the text, so the user edits it instead of typing it.
		if (poi != null && !TextUtils.isEmpty(poi.getName())) {
			etContent.setText(poi.getName());
		}

		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			send();
			break;
		case R.id.cancel:
			finish();
			break;
		default:
			break;
		}
	}

	private void send() {
		String text = etContent.getText().toString().trim();
		if (text.length() == 0) {
			Toast.makeText(this, R.string.weibo_input, Toast.LENGTH_SHORT).show();
			return;
		}

		Oauth2AccessToken token = getToken();
		// Every null return from getToken has already shown a toast, so nothing more is shown
		// here.
		if (token == null) {
			return;
		}

		// The GPS-tagged copy PictureInfoActivity prepared is posted; the original otherwise.
		String image = TeltelioConfig.PATH_GOU + TeltelioConfig.FILE_NAME_GPSJPG;
		if (!new File(image).isFile()) {
			image = mPicture;
		}

		// Stays disabled until mHandler receives a result, so a second tap cannot start a second
		// upload.
		findViewById(R.id.ok).setEnabled(false);
		Weibo.upload(token, text, image, new RequestListener() {
			public void onComplete(String response) {
				mHandler.sendEmptyMessage(MSG_SEND_SUCCESS);
			}

			public void onIOException(IOException e) {
				mHandler.sendEmptyMessage(MSG_SEND_EXCEPTION);
			}

			public void onError(WeiboException e) {
				mHandler.obtainMessage(MSG_SEND_ERROR, e.getStatusCode(), 0).sendToTarget();
			}
		});
	}

	/**
	 * Returns the stored token, signing in first when there is none or it has expired; null when
	 * the sign-in failed.
	 */
	private Oauth2AccessToken getToken() {
		// Both the APP_KEYS entry and the stored _id depend on mWbType, so it is bounded here
		// before any lookup.
		if (mWbType < 0 || mWbType >= APP_KEYS.length) {
			Toast.makeText(this, R.string.weibo_auto_error, Toast.LENGTH_SHORT).show();
			return null;
		}
		String appKey = APP_KEYS[mWbType];
		try {
			Oauth2AccessToken token = WeiboDBManager.query(this, appKey);
			if (token != null && token.isSessionValid()) {
				return token;
			}
			// An expired token gets a toast, then takes the same sign-in path as a missing one.
			if (token != null) {
				Toast.makeText(this, R.string.weibo_auto_expires, Toast.LENGTH_SHORT).show();
			}

			token = Weibo.authorize(appKey);
			String expires = String.valueOf(token.getExpiresTime());
			// Presence is checked by mWbType, the row's _id. An existing row is updated through
			// appKey, and a new one is inserted with _id = mWbType.
			if (WeiboDBManager.isFound(this, mWbType)) {
				WeiboDBManager.update(this, appKey, token.getToken(), expires, null, null);
			} else {
				WeiboDBManager.insert(this, mWbType, appKey, token.getToken(), expires, null, null);
			}
			return token;
		} catch (WeiboException e) {
			Toast.makeText(this, R.string.weibo_auto_error, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this, R.string.weibo_auto_exception, Toast.LENGTH_SHORT).show();
		}
		return null;
	}
}
