/*
 * Stand-in for the weibo SDK's Oauth2AccessToken: an access token and the time it expires.
 * - new Oauth2AccessToken(token, expiresIn): from a sign-in answer; expiresIn is seconds from now (OAuth2
 *   "expires_in").
 * - new Oauth2AccessToken(token, expiresTime, openId, openKey): from a stored row (WeiboDBManager.query);
 *   expiresTime is the expiry as epoch milliseconds, i.e. what getExpiresTime() gave when it was stored.
 *   The open id/key (used by some weibo services) are not kept: nothing reads them back.
 * A number that can't be read counts as already expired.
 */
package com.teltelio.android.weibo;

import android.text.TextUtils;

public class Oauth2AccessToken {
	private String mToken = "";
	private long mExpiresTime = 0;

	public Oauth2AccessToken(String token, String expiresIn) {
		mToken = (token != null) ? token : "";
		mExpiresTime = System.currentTimeMillis() + parse(expiresIn) * 1000;
	}

	public Oauth2AccessToken(String token, String expiresTime, String openId, String openKey) {
		mToken = (token != null) ? token : "";
		mExpiresTime = parse(expiresTime);
	}

	private static long parse(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public String getToken() {
		return mToken;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mToken) && mExpiresTime > System.currentTimeMillis();
	}
}
