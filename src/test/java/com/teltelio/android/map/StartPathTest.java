/*
 * Drives the start from the launcher to FriendlyTipActivity on a TestPhone and checks four cases:
 * map data with a stored code, a typed activation code, a purchase attempt, and the custom card
 * path dialog. Each test builds its own TestPhone, which points storage at a fresh folder and
 * changes static config state. Results are read from started intents, toasts, files under Gou and
 * the config singleton.
 */
package com.teltelio.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.host.ProgramHost;
import com.teltelio.settings.configs.TeltelioConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
	/**
	 * Runs after every test, passing or failing, so static paths, flags and served services do not
	 * carry over into the next test.
	 */
	@After
	public void restore() {
		TestPhone.restore();
	}

	/**
	 * A 32-character code: the activation test uses it as a code of the accepted length and its
	 * 31-character tail as one of another length.
	 */
	static final String CODE = "0123456789abcdef0123456789abcdef";

	/** With map data and a code file on the card, the start copies its assets into Gou and the licence check refuses. */
	@Test
	public void welcomeCopiesAssetsAndRefusesTheStoredCode() throws Exception {
		TestPhone p = new TestPhone();
		p.provinceMaps();
		// The code is written as activecode.txt, but the assertions below expect the same text
		// back under ActivCode.txt in Gou.
		p.put("Gou/activecode.txt", CODE);
		p.host.start(p.host.launcherIntent());
		// A null result would fail on the next line as a NullPointerException rather than as an
		// assertion.
		Intent next = p.host.nextStarted(10000);
		assertEquals(FriendlyTipActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(CODE, TeltelioTools.readFromFile(p.gou + "/ActivCode.txt"));
		for (String f : new String[] { "sw.ver", "Sys.ini", "Default.ini", "CfgDefault.ini", "Resource.irf", "jhwrdic.dat",
				"skin/day.dat", "cfg2/cfg.dat", "Language/lang.dat", "veh/veh.dat", "basemap/mapcfg.dat",
				"topicmaps/Yunnan.rpi", "Car rental/Car rental.rpi", "SharedPictures/zhazha.JPG" }) {
			assertTrue(f, new File(p.gou, f).isFile());
		}
		assertTrue(new File(p.gou, "import/Track").isDirectory());
		assertFalse(TeltelioConfig.getInstance().isNationMap());
	}

	/** An activation code of the right length is checked and refused; one of another length gets the prompt. */
	@Test
	public void activationCodeIsRefused() throws Exception {
		TestPhone p = new TestPhone();
		p.provinceMaps();
		Activity tip = p.toFriendlyTip();
		// The test polls for up to eight seconds, delivering service starts, until the
		// activate-code button is visible.
		assertTrue(p.waitFor(() -> TestPhone.shown(tip, R.id.btnActivateCode), 8000));
		tip.findViewById(R.id.btnActivateCode).performClick();
		Intent next = p.host.nextStarted(2000);
		assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
		Activity act = p.host.start(next);
		assertEquals(ProgramHost.DEVICE_ID, ((TextView) act.findViewById(R.id.etDeviceInfo)).getText().toString());

		((EditText) act.findViewById(R.id.etActivationCode)).setText(CODE);
		act.findViewById(R.id.btnOK).performClick();
		// A 32-character code gets past the length check but is refused. The test expects the
		// error toast, no new screen within 300 ms, no ActivCode.txt and an unchanged config code.
		assertEquals(act.getString(R.string.activation_code_error), ShadowToast.getTextOfLatestToast());
		assertNull(p.host.nextStarted(300));
		assertFalse(new File(p.gou, "ActivCode.txt").exists());
		assertNotEquals(CODE, TeltelioConfig.getInstance().getCode());

		((EditText) act.findViewById(R.id.etActivationCode)).setText(CODE.substring(1));
		act.findViewById(R.id.btnOK).performClick();
		assertEquals(act.getString(R.string.activation_code_prompt), ShadowToast.getTextOfLatestToast());
	}

	/** The price comes from the served price.xml; buying through the billing stand-in activates nothing. */
	@Test
	public void buyingShowsTheServedPriceAndStaysUnpaid() throws Exception {
		TestPhone p = new TestPhone();
		Activity tip = p.toFriendlyTip();
		assertTrue(p.waitFor(() -> TestPhone.shown(tip, R.id.tvPrice), 8000));
		// The expected text is the price label resource followed by the number 18.0.
		assertEquals(tip.getString(R.string.friendlytip_price) + "18.0", ((TextView) tip.findViewById(R.id.tvPrice)).getText().toString());
		assertEquals("One licence for this device and map version.", ((TextView) tip.findViewById(R.id.tvNotice)).getText().toString());
		assertTrue(TestPhone.shown(tip, R.id.btnActivation));

		tip.findViewById(R.id.btnActivation).performClick();
		p.host.settle(1000);
		assertEquals("Payment app not available", ShadowToast.getTextOfLatestToast());
		assertNull(p.host.nextStarted(300));
		assertFalse(new File(p.gou, "ActivCode.txt").exists());
		assertTrue(TextUtils.isEmpty(TeltelioConfig.getInstance().getCode()));
	}

	/**
	 * On a small card with neither maps nor resources, buying once the network is back asks for the card's path;
	 * a path that does not exist is refused, an existing one is stored and the program exits to use it.
	 */
	@Test
	public void customSdPathDialogStoresThePath() throws Exception {
		// Offline leaves no active network, with both mobile and Wi-Fi disconnected, and the tip
		// screen then shows the no-activation-or-network message.
		TestPhone p = new TestPhone().offline();
		Activity tip = p.toFriendlyTip();
		p.host.settle(500);
		assertEquals(tip.getString(R.string.friendlytip_no_activate_or_net), ((TextView) tip.findViewById(R.id.tvPromptMsg)).getText().toString());
		// Wi-Fi is connected only after that message, and with neither maps nor resources on the
		// card the click opens the path dialog.
		p.wifi();
		tip.findViewById(R.id.btnActivation).performClick();
		assertTrue(p.waitFor(() -> TestPhone.dialog() != null, 5000));
		// This reference is kept and written to again for the second try, so the test relies on
		// the reopened dialog using this same field.
		EditText path = (EditText) TestPhone.dialog().findViewById(R.id.etName);
		path.setText("no/such/card");
		p.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(tip.getString(R.string.sdcard_path_input_error), ShadowToast.getTextOfLatestToast());

		File card = new File(p.sd.getParentFile(), "extsd");
		card.mkdirs();
		tip.findViewById(R.id.btnActivation).performClick();
		assertTrue(p.waitFor(() -> TestPhone.dialog() != null, 5000));
		// A trailing slash is added, while the stored path is expected without it.
		path.setText(card.getAbsolutePath() + "/");
		// ExitTrap turns System.exit into a SecurityException and records the status, and
		// try-with-resources removes it even if an assertion fails.
		try (TestPhone.ExitTrap exit = new TestPhone.ExitTrap()) {
			p.pressExpectingExit(DialogInterface.BUTTON_POSITIVE);
			assertEquals(Integer.valueOf(0), exit.status);
		}
		// Preferences are reloaded so that the assertion reads the stored value rather than state
		// held in memory.
		TeltelioConfig.initPreferences(p.app);
		assertEquals(card.getAbsolutePath(), TeltelioConfig.getInstance().getCustomSdPath());
	}
}
