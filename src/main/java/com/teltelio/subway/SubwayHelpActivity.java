/*
 * Shows the help pages bundled in the assets in a WebView, starting at help/Catalog.htm. Back
 * first steps back through the pages visited and closes the screen only when none are left.
 */
package com.teltelio.subway;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.teltelio.android.map.R;

/**
 * Subway help: shows the help pages from the assets, as SettingHelpActivity does.
 */
public class SubwayHelpActivity extends Activity implements View.OnClickListener {
	private WebView mWebview = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subway_help);

		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivUp).setVisibility(View.GONE);
		findViewById(R.id.ivDown).setVisibility(View.GONE);
		findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.tvHeaderTitle)).setText(getString(R.string.help));

		mWebview = (WebView) findViewById(R.id.idWebView);
		mWebview.loadUrl("file:///android_asset/help/Catalog.htm");
	}

	/**
	 * Example: after Catalog then a linked page, the first Back returns to Catalog and the second
	 * finishes; returning true consumes the key, and other keys get default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebview.canGoBack()) {
			mWebview.goBack();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		default:
			break;
		}
	}
}
