/*
 * Stand-in for the payment SDK's MobileSecurePayHelper: detects the payment app. The payment app and its
 * service can't be had here, so it is always reported as not available (with a toast), and no payment starts.
 */
package com.teltelio.android.alipay;

import android.app.Activity;
import android.widget.Toast;

public class MobileSecurePayHelper {
	private Activity mActivity;

	public MobileSecurePayHelper(Activity activity) {
		mActivity = activity;
	}

	public boolean detectMobile_sp() {
		Toast.makeText(mActivity, "Payment app not available", Toast.LENGTH_SHORT).show();
		return false;
	}
}
