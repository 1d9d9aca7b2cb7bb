/*
 * Drives the Weibo management screen under Robolectric: two authorisations are stored, the list is
 * opened from settings, and each row's text colour tells a stored account (black) from a removed
 * one (gray). Removing one row goes through a confirmation screen; restoring defaults clears what
 * is left.
 */
package com.teltelio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.weibo.provider.WeiboDBManager;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.host.ProgramHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetttingWeiboActivityTest {

	/** An authorisation as the photo-sharing screen stores it after signing in. */
	static void signIn(Context c, int type, String appKey) {
		// The token is built from the type, so each stored authorisation differs; the expiry goes
		// in as the string "3600".
		WeiboDBManager.insert(c, type, appKey, "token" + type, "3600", null, null);
	}

	private static int colour(ListActivity list, int i) {
		// Builds a fresh row view with no view to reuse, so the colour read reflects the adapter's
		// current data.
		return ((TextView) list.getListAdapter().getView(i, null, list.getListView()).findViewById(R.id.line1)).getCurrentTextColor();
	}

	/** One authorisation is removed after confirming; the rest are removed all at once. */
	@Test
	public void authorisationsAreRemovedOneAndAll() {
		SettingsFlow f = new SettingsFlow();
		Context c = f.host.app;
		signIn(c, 0, "SINA_WEIBO_APP_KEY");
		signIn(c, 1, "QQ_WEIBO_APP_KEY");
		ListActivity list = (ListActivity) f.tap(f.openSettings(), R.id.trSettingWeiboMng, SetttingWeiboActivity.class);
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals(Color.BLACK, colour(list, 0));
		assertEquals(Color.BLACK, colour(list, 1));

		SettingsFlow.pick(list, 0);
		Activity ask = f.follow(ClearRecordActivity.class);
		assertEquals(String.format(c.getString(R.string.weibo_delete_auto), "Sina Weibo"), ProgramHost.text(ask, R.id.tvPrompt));
		ask.findViewById(R.id.btnYes).performClick();
		f.back(list, ask);
		assertFalse(WeiboDBManager.isFound(c, 0));
		assertTrue(WeiboDBManager.isFound(c, 1));
		assertEquals(Color.GRAY, colour(list, 0));
		assertEquals(Color.BLACK, colour(list, 1));

		SettingsFlow.pick(list, 0);
		// Once removed, a gray row opens nothing: no screen starts within 300 ms.
		assertNull(f.host.nextStarted(300));

		// Restoring defaults removes the remaining authorisation without a confirmation screen in
		// between.
		f.restoreDefaults(list);
		assertFalse(WeiboDBManager.isFound(c, 1));
		assertEquals(Color.GRAY, colour(list, 1));
	}
}
