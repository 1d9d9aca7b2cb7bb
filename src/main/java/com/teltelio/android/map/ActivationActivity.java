/*
 * Checks a typed activation code against one derived from the installed map version and opens
 * TeltelioMap when they match. onCreate shows the device identifier and, in activate-only mode,
 * shows a notice if a code is already stored in config or ActivCode.txt. onClick checks the
 * length, reads the map version and compares codes. A matching code is saved to config and the
 * file before the map starts.
 */
package com.teltelio.android.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.httpresume.HttpUtility;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;

import java.io.File;

public class ActivationActivity extends Activity implements OnClickListener {

	/**
	 * Read from the only_activate extra; stays false when the extra or the intent is absent.
	 */
	private boolean bOnlyActivete = false;
	private String mDeviceId = null;

	static {
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation_activity);

		Intent intentExtra = getIntent();
		if (intentExtra != null) {
			bOnlyActivete = intentExtra.getBooleanExtra("only_activate", false);
		}

		// Falls back to the Android ID when the device ID is empty; if both are empty the field
		// stays blank and onClick rejects every code with the no-device-ID toast.
		mDeviceId = TeltelioTools.getDeviceId(this);
		if (TextUtils.isEmpty(mDeviceId)) {
			mDeviceId = TeltelioTools.getAndroidId(getApplicationContext());// android_id
		}
		if (!TextUtils.isEmpty(mDeviceId)) {
			EditText etDeviceInfo = (EditText) findViewById(R.id.etDeviceInfo);
			etDeviceInfo.setText(mDeviceId);
		}
		findViewById(R.id.btnOK).setOnClickListener(this);

		// Activate-only mode hides the web link and uses the attention text to report whether a
		// code was stored before.
		if (bOnlyActivete) {
			findViewById(R.id.tvNaviWeb).setVisibility(View.INVISIBLE);

			String fullPath = TeltelioConfig.PATH_GOU + "/ActivCode.txt";
			// The config value wins; ActivCode.txt is read only when config holds no code.
			String code = TeltelioConfig.getInstance().getCode();
			if (TextUtils.isEmpty(code)) {
				code = TeltelioTools.readFromFile(fullPath);
			}
			if (!TextUtils.isEmpty(code)) {
				((TextView) findViewById(R.id.tvAttention))
						.setText(getString(R.string.friendlytip_no_found_map));
				findViewById(R.id.tvAttention).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.tvAttention).setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOK:
			String code = ((EditText) findViewById(R.id.etActivationCode))
					.getText().toString();
			// Only input of exactly 32 characters is checked further; anything else, including
			// empty input, gets the prompt toast.
			if (!TextUtils.isEmpty(code) && code.length() == 32) {
				String version = null;
				// Nation maps get their version from TeltelioTools.GetMapVersion; other maps read
				// it from an sw.ver file.
				if (TeltelioConfig.getInstance().isNationMap()) {
					version = TeltelioTools.GetMapVersion();
				} else {
					// Prefers basemap/sw.ver under PATH_GOU and falls back to sw.ver directly
					// under PATH_GOU; the 3 is passed through to readMapVerFile as is.
					String filePath = TeltelioConfig.PATH_GOU + "/basemap"
							+ File.separator + "sw.ver";
					File fFilePath = new File(filePath);
					if (fFilePath.isFile()) {
						version = HttpUtility.readMapVerFile(filePath, 3);
					} else {
						version = HttpUtility.readMapVerFile(
								TeltelioConfig.PATH_GOU + File.separator
										+ "sw.ver", 3);
					}
				}
				if (TextUtils.isEmpty(mDeviceId)) {
					Toast.makeText(this, R.string.friendlytip_no_deivceid,
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(version)) {
					Toast.makeText(this, R.string.friendlytip_no_found_map,
							Toast.LENGTH_SHORT).show();
				} else {
					// The expected code is computed from the map version string alone; the device
					// ID only has to be non-empty.
					String expectedCode = TeltelioTools
							.H87Djf3h8rW2JXM0(version);
					if (code.equals(expectedCode)) {
						String fullPath = TeltelioConfig.PATH_GOU
								+ "/ActivCode.txt";
						// Saved to both config and ActivCode.txt, the same two places onCreate
						// checks.
						TeltelioConfig.getInstance().setCode(code);
						TeltelioTools.writeToFile(fullPath, code);
						startMainActivity();
					} else {
						Toast.makeText(
								this,
								getString(R.string.activation_code_error),
								Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(this, getString(R.string.activation_code_prompt),
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	private void startMainActivity() {
		Intent intent = new Intent(this, TeltelioMap.class);
		startActivity(intent);
		// Finishing removes this screen, so going back from the map does not return here.
		finish();
	}
}
