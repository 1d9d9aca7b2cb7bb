/*
 * Shows the spoken-language and voice settings held in native code and lets the user change them.
 * init reads the current values through GetNativeLanguage and GetVoiceSex and shows them as
 * summary text. Tapping either row opens SettingVoiceListActivity. onActivityResult maps the
 * returned "setting_result" string back to an int and passes it to the matching native setter. The
 * restore-default button goes through ClearRecordActivity, and on RESULT_OK the native defaults
 * are applied and init runs again.
 */
package com.teltelio.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.ClearRecordActivity;

/**
 * 语言设置
 * 
 */
public class SettingLanguageActivity extends Activity implements
		OnClickListener, TeltelioDefs {

	/**
	 * Each request code routes a result in onActivityResult back to the row or button that started
	 * it.
	 */
	private static final int REQ_CODE_SOUND = 0;
	private static final int REQ_CODE_VOICE = 1;
	private static final int REQ_CODE_DEF = 2;

	static {
		// Loaded once when the class initializes, before any native method below can run; calling
		// a native method whose library is not loaded throws UnsatisfiedLinkError.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_language_activity);

		init();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_back:
			finish();
			break;
		case R.id.setting_set_default:
			Intent intent_default = new Intent(this, ClearRecordActivity.class);
			intent_default.putExtra("title_name",
					getString(R.string.setting_restore_default));
			startActivityForResult(intent_default, REQ_CODE_DEF);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQ_CODE_SOUND:
			// A cancelled pick leaves the summary and the native value unchanged, and data is only
			// read on success.
			if (resultCode != RESULT_OK) {
				return;
			}

			String strRet = data.getStringExtra("setting_result");
			((TextView) findViewById(R.id.tvSoundLanguageSummary))
					.setText(strRet);

			// 0: Mandarin, 1: Cantonese
			int language = 1;
			// Only the exact chinese string gives 0; the cantonese string or any other text falls
			// through to 1.
			if (strRet.equals(getString(R.string.chinese))) {
				language = 0;
			}

			SetNativeLanguage(language);
			break;

		case REQ_CODE_VOICE:
			if (resultCode != RESULT_OK) {
				return;
			}

			strRet = data.getStringExtra("setting_result");
			((TextView) findViewById(R.id.tvVoiceSummary)).setText(strRet);

			// 0: female voice, 1: male voice
			int pronunce;
			// Only the exact woman string gives 0; every other string, including man, gives 1.
			if (strRet.equals(getString(R.string.woman))) {
				pronunce = 0;
			} else {
				pronunce = 1;
			}

			SetVoiceSex(pronunce);
			break;

		case REQ_CODE_DEF:
			if (resultCode != RESULT_OK) {
				return;
			}

			// init runs after the reset so both summaries are read back from the native side and
			// show the new defaults; it also sets the same listeners again.
			SetLanguageToDefault();
			init();
			break;
		}
	}

	public native void SetNativeLanguage(int lang);

	public native int GetNativeLanguage();

	public native void SetVoiceSex(int voicesex);

	public native int GetVoiceSex();

	public native void SetLanguageToDefault();

	private void init() {
		((TextView) findViewById(R.id.tvHeaderTitle))
				.setText(R.string.setting_language);

		findViewById(R.id.trSoundLanguage).setOnClickListener(
				tableClickListener);
		findViewById(R.id.trVoice).setOnClickListener(tableClickListener);

		findViewById(R.id.setting_back).setOnClickListener(this);
		findViewById(R.id.setting_set_default).setOnClickListener(this);
		findViewById(R.id.setting_up).setVisibility(View.GONE);
		findViewById(R.id.setting_down).setVisibility(View.GONE);

		int language = GetNativeLanguage();
		int pronunce = GetVoiceSex();

		// Starts as chinese so a native value outside 0 and 1, such as 5, still shows as chinese.
		String strLanguage = getString(R.string.chinese);
		switch (language) {
		case 0:
			strLanguage = getString(R.string.chinese);
			break;

		case 1:
			strLanguage = getString(R.string.cantonese);
			break;
		}

		((TextView) findViewById(R.id.tvSoundLanguageSummary))
				.setText(strLanguage);

		// Starts as woman so a voice value outside 0 and 1 shows as woman.
		String strPronunce = getString(R.string.woman);
		switch (pronunce) {
		case 0:
			strPronunce = getString(R.string.woman);
			break;

		case 1:
			strPronunce = getString(R.string.man);
			break;
		}

		((TextView) findViewById(R.id.tvVoiceSummary)).setText(strPronunce);
	}

	private OnClickListener tableClickListener = new OnClickListener() {

		// One Intent is reused for both rows; setClass and the "voice" extra are overwritten on
		// each click.
		Intent intent = new Intent();

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.trSoundLanguage:
				intent.setClass(SettingLanguageActivity.this,
						SettingVoiceListActivity.class);
				// "voice" 0 asks the list screen for languages; the voice row below sends 1.
				intent.putExtra("voice", 0);
				startActivityForResult(intent, REQ_CODE_SOUND);
				break;
			case R.id.trVoice:
				intent.setClass(SettingLanguageActivity.this,
						SettingVoiceListActivity.class);
				intent.putExtra("voice", 1);
				startActivityForResult(intent, REQ_CODE_VOICE);
				break;
			}
		}
	};
}
