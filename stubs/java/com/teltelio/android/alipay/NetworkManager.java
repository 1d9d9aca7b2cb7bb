/*
 * Stand-in for the payment helper NetworkManager: plain HTTP GET of a text (used for price.xml) and the
 * licence registration service. There is no registration service here: a query with a device id and a map
 * version is answered "not registered" (REPLY_NOT_REGISTERED), an incomplete one fails (null), and a
 * registration is never stored (insert fails, null). It never hands out an activation code.
 */
package com.teltelio.android.alipay;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkManager {
	private static final String REPLY_NOT_REGISTERED = "registered=false";

	/** body of a 200 answer as UTF-8 text, or null */
	public static String getHttp(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String queryMobileReg(String deviceId, String mapVer) {
		if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(mapVer)) {
			return null;
		}
		return REPLY_NOT_REGISTERED;
	}

	public static String insertMobileReg(String deviceId, String mapVer, String os, String idType, String code,
			String price) {
		return null;
	}
}
