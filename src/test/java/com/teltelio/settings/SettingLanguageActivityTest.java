/*
 * Starts the language screen directly rather than through the map, and resets it first. It picks
 * row 1 in both the spoken-language and voice lists, then reopens the screen to see Cantonese and
 * a male voice kept. A final reset checks that the defaults, Chinese and a female voice, come
 * back.
 */
package com.teltelio.settings;

import static com.teltelio.settings.SettingsFlow.pick;
import static com.teltelio.host.ProgramHost.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;

import com.teltelio.android.map.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingLanguageActivityTest {

	/** Started directly, the language screen keeps the spoken language and voice chosen and restores its defaults. */
	@Test
	public void languageAndVoiceAreKept() {
		SettingsFlow f = new SettingsFlow();
		Activity lang = f.host.start(new Intent(f.host.app, SettingLanguageActivity.class));
		f.restoreDefaults(lang);
		assertEquals(lang.getString(R.string.chinese), text(lang, R.id.tvSoundLanguageSummary));
		assertEquals(lang.getString(R.string.woman), text(lang, R.id.tvVoiceSummary));

		// Both rows open the same list class, and the header title shows which choice it is
		// offering.
		ListActivity list = (ListActivity) f.tap(lang, R.id.trSoundLanguage, SettingVoiceListActivity.class);
		assertEquals(lang.getString(R.string.setting_soundlanguage), text(list, R.id.tvHeaderTitle));
		pick(list, 1);
		// The list must be finishing after the pick. back hands its result to the language screen,
		// which then updates its summaries.
		f.back(lang, list);
		list = (ListActivity) f.tap(lang, R.id.trVoice, SettingVoiceListActivity.class);
		assertEquals(lang.getString(R.string.setting_voice), text(list, R.id.tvHeaderTitle));
		pick(list, 1);
		f.back(lang, list);
		// Leaving the screen before starting it again means the values read next come from what
		// was kept.
		lang.findViewById(R.id.setting_back).performClick();

		Activity again = f.host.start(new Intent(f.host.app, SettingLanguageActivity.class));
		assertEquals(again.getString(R.string.cantonese), text(again, R.id.tvSoundLanguageSummary));
		assertEquals(again.getString(R.string.man), text(again, R.id.tvVoiceSummary));
		f.restoreDefaults(again);
		assertEquals(again.getString(R.string.chinese), text(again, R.id.tvSoundLanguageSummary));
		assertEquals(again.getString(R.string.woman), text(again, R.id.tvVoiceSummary));
	}
}
