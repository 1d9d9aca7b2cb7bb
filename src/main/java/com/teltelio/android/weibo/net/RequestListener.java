/*
 * Callback contract for a request with three outcomes: a response string, an IOException, or a
 * WeiboException.
 */
package com.teltelio.android.weibo.net;

import com.teltelio.android.weibo.WeiboException;

import java.io.IOException;

public interface RequestListener {
	public void onComplete(String response);

	public void onIOException(IOException e);

	public void onError(WeiboException e);

}
