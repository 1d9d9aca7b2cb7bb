/*
 * Stand-in for the payment (Alipay) helper AlipayUtils: price and registration replies, progress and message
 * dialogs, and the key=value reply parser of the payment app. Billing is a plain stand-in: nothing here
 * activates the app.
 *
 * price.xml, served at http://dev.mapvendor.example/unlock/outdoor/android/1/price.xml (UTF-8):
 *
 *   <?xml version="1.0" encoding="UTF-8"?>
 *   <price>
 *     <status>1</status>        1 = the licence is on sale at this price (status true); anything else = not
 *     <value>18.00</value>      price, a decimal number (yuan)
 *     <mapver>1.2.3</mapver>    map version the licence is for (a.b.c, as in sw.ver's [map] line)
 *     <notice>text</notice>     optional, shown under the price
 *   </price>
 *
 * getPrice returns null (caller retries) for no text, text that is not XML, a root other than <price>, or a
 * <value> that is not a number; a missing <status> counts as not on sale.
 *
 * Registration replies (NetworkManager.queryMobileReg/insertMobileReg): isRegStatus gives null for no reply and
 * otherwise "not registered" (status false, no code); this stand-in never reports a registration.
 */
package com.teltelio.android.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class AlipayUtils {

	public interface Defs {
	}

	public static class MobilePriceStatus {
		public boolean status = false;
		public float price = 0;
		public String mapver = "";
		public String notice = "";
	}

	public static class MobileRegStatus {
		public boolean status = false;
		public String code = null;
	}

	public static MobilePriceStatus getPrice(String xml) {
		if (xml == null || xml.trim().length() == 0) {
			return null;
		}
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler());
			Element root = db.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
			if (!"price".equals(root.getTagName())) {
				return null;
			}
			MobilePriceStatus sts = new MobilePriceStatus();
			sts.status = "1".equals(text(root, "status"));
			sts.price = Float.parseFloat(text(root, "value"));
			sts.mapver = text(root, "mapver");
			sts.notice = text(root, "notice");
			return sts;
		} catch (Exception e) {
			return null;
		}
	}

	private static String text(Element root, String tag) {
		NodeList nl = root.getElementsByTagName(tag);
		if (nl.getLength() == 0) {
			return "";
		}
		return nl.item(0).getTextContent().trim();
	}

	public static MobileRegStatus isRegStatus(String value) {
		if (value == null) {
			return null;
		}
		return new MobileRegStatus();
	}

	public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}

	public static void showDialog(Activity context, String title, String message) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	/** "k1=v1<sep>k2=v2..." (as the payment app answers) to a JSON object of strings */
	public static JSONObject string2JSON(String str, String sep) {
		JSONObject json = new JSONObject();
		if (str == null) {
			return json;
		}
		for (String part : str.split(sep)) {
			int eq = part.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			try {
				json.put(part.substring(0, eq), part.substring(eq + 1));
			} catch (JSONException e) {
			}
		}
		return json;
	}
}
