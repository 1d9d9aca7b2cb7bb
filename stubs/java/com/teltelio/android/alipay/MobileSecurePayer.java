/*
 * Stand-in for the payment SDK's MobileSecurePayer: builds the order text and hands it to the payment service.
 * There is no payment service here: pay() answers the caller's handler, later, with a failed payment
 * ("resultStatus={4000};memo={...};result={success="false"&sign_type="RSA"}"); it never reports success.
 * There is no merchant key either: sign() gives a Base64 SHA-256 digest of the order, which no payment
 * service accepts.
 */
package com.teltelio.android.alipay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;

public class MobileSecurePayer {

	public boolean pay(String info, Handler handler, int what, Activity activity) {
		if (TextUtils.isEmpty(info) || handler == null) {
			return false;
		}
		String result = "resultStatus={4000};memo={Payment service not available};"
				+ "result={success=\"false\"&sign_type=\"RSA\"}";
		handler.sendMessage(handler.obtainMessage(what, result));
		return true;
	}

	/** the order text, or "" when the device has no id to number the order with */
	public static String getOrderInfo(Context context, String subject, String body, String price,
			String notifyUrl) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(id)) {
			return "";
		}
		return "partner=\"local-partner\"" + "&seller=\"local-seller\""
				+ "&out_trade_no=\"" + id + "-" + System.currentTimeMillis() + "\""
				+ "&subject=\"" + subject + "\"" + "&body=\"" + body + "\""
				+ "&total_fee=\"" + price + "\"" + "&notify_url=\"" + notifyUrl + "\"";
	}

	public static String getSignType() {
		return "sign_type=\"RSA\"";
	}

	public static String sign(String signType, String content) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		return Base64.encodeToString(md.digest(content.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
