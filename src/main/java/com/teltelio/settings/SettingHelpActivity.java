/*
 * Shows bundled HTML help from the app assets in a WebView with JavaScript enabled, starting at
 * the catalog page. Both the back key and the header finish icon first step back through the
 * WebView's page history. Only when there is no earlier page do they close the Activity.
 */
package com.teltelio.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.teltelio.android.map.R;

/**
 * 
 * 代码类型：
 * 
 * 代码描述：显示帮助文件内容。
 */
public class SettingHelpActivity extends Activity implements View.OnClickListener {
	private WebView mWebview = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_help_activity);
		
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivUp).setVisibility(View.GONE);
		findViewById(R.id.ivDown).setVisibility(View.GONE);
		findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.tvHeaderTitle)).setText(getString(R.string.help));
		
		mWebview = (WebView) findViewById(R.id.idWebView);

		// 设置支持JavaScript脚本
		WebSettings webSettings = mWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);

		mWebview.loadUrl("file:///android_asset/help/Catalog.htm");
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here by returning true, whether it goes to the previous page or
		// finishes; other keys fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebview.canGoBack()) {
			mWebview.goBack(); // goBack()表示返回WebView的上一页面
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
			// Mirrors the back key so both ways out behave the same.
			if(mWebview.canGoBack()){
				mWebview.goBack();
			}else{
				finish();
			}
			
			break;

		default:
			break;
		}
	}
}
