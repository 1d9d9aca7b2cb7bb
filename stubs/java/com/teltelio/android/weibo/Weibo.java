/*
 * Stands in for the weibo sign-in and posting service (the microblog SDK and its servers are
 * outside this project). Sign-in issues a token locally with an expiry; a post is checked the way
 * the service checks it (expired token, text length, repeated text, posting too often) and is
 * kept in memory. Results come back on a worker thread through RequestListener, as from a server.
 */
package com.teltelio.android.weibo;

import com.teltelio.android.weibo.net.RequestListener;

import java.io.FileNotFoundException;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Weibo {
	/** The service's error codes. */
	public static final int ERROR_CONTENT_LONG = 20012;
	public static final int ERROR_SEND_MORE = 20016;
	public static final int ERROR_REPEAT = 20019;
	public static final int ERROR_TOKEN_EXPIRED = 21327;

	public static final int MAX_TEXT_LENGTH = 140;
	/** A token is good for a week (seconds, as the sign-in answer's expires_in). */
	public static final long EXPIRES_IN = 7L * 24 * 3600;
	/** Posts from one token must be this far apart. */
	public static final long SEND_INTERVAL = 10 * 1000;

	private static final List<String> sPosts = new ArrayList<String>();
	private static final Map<String, Long> sLastPost = new HashMap<String, Long>();

	/**
	 * Signs in for the given app key and returns the token.
	 */
	public static Oauth2AccessToken authorize(String appKey) throws WeiboException {
		if (appKey == null || appKey.length() == 0) {
			throw new WeiboException("invalid_client", 21301);
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		return new Oauth2AccessToken(token, String.valueOf(EXPIRES_IN));
	}

	/**
	 * Posts text with an image.
	 */
	public static void upload(final Oauth2AccessToken token, final String text,
			final String imagePath, final RequestListener listener) {
		new Thread() {
			public void run() {
				WeiboException error = null;
				String key = token.getToken() + "\n" + text;
				synchronized (sPosts) {
					long now = System.currentTimeMillis();
					Long last = sLastPost.get(token.getToken());
					if (!token.isSessionValid()) {
						error = new WeiboException("expired_token", ERROR_TOKEN_EXPIRED);
					} else if (text.length() > MAX_TEXT_LENGTH) {
						error = new WeiboException("Text too long", ERROR_CONTENT_LONG);
					} else if (sPosts.contains(key)) {
						error = new WeiboException("repeated weibo text", ERROR_REPEAT);
					} else if (last != null && now - last < SEND_INTERVAL) {
						error = new WeiboException("out of limit", ERROR_SEND_MORE);
					} else if (imagePath == null || !new File(imagePath).isFile()) {
						listener.onIOException(new FileNotFoundException(imagePath));
						return;
					} else {
						sPosts.add(key);
						sLastPost.put(token.getToken(), now);
					}
				}
				if (error != null) {
					listener.onError(error);
				} else {
					listener.onComplete("{\"id\":" + sPosts.size() + "}");
				}
			}
		}.start();
	}
}
