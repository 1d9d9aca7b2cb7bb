// Stand-in for the weibo SDK's WeiboException: an error answer of the weibo service (RequestListener.onError),
// with the service's error code.
package com.teltelio.android.weibo;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	private int mStatusCode;

	public WeiboException(String message, int statusCode) {
		super(message);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
