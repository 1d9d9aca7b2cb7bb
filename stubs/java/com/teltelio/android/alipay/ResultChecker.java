/*
 * Stand-in for the payment SDK's ResultChecker: checks the signature in a payment reply. It holds no payment
 * service key, so it never confirms a signature: a reply whose result carries no sign="..." is an invalid
 * parameter (0), any other reply fails the check (1). It never answers 2 (signature good).
 */
package com.teltelio.android.alipay;

public class ResultChecker {
	private static final int RESULT_INVALID_PARAM = 0;
	private static final int RESULT_CHECK_SIGN_FAILED = 1;

	private String mContent;

	public ResultChecker(String content) {
		mContent = content;
	}

	public int checkSign() {
		if (mContent == null) {
			return RESULT_INVALID_PARAM;
		}
		int r = mContent.indexOf("result=");
		if (r < 0 || mContent.indexOf("sign=\"", r) < 0) {
			return RESULT_INVALID_PARAM;
		}
		return RESULT_CHECK_SIGN_FAILED;
	}
}
