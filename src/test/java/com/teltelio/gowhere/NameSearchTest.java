/*
 * Exercises name input: choosing a city through the province and city lists, typing by handwriting
 * and pinyin, and the result screen's exact then fuzzy search. A second test covers quick search
 * by pinyin initials, its match count and which letters stay enabled. write feeds one synthetic
 * stroke to the writing pad, then moves the main looper's clock forward so the delayed recognition
 * runs.
 */
package com.teltelio.gowhere;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NameSearchTest {
	private final GoUser u = new GoUser();

	@After
	public void cleanUp() {
		u.cleanUp();
	}

	/** One handwritten stroke on the writing pad; recognition runs a second after the pen lifts. */
	private void write(Activity input) {
		View pad = input.findViewById(R.id.input_name_handle_imageView);
		long t = SystemClock.uptimeMillis();
		// Down and up 50 ms apart, 70 px to the right, make one horizontal stroke.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 120, 50, 0));
		// Advancing the paused main looper by 1100 ms passes the one-second delay after the pen
		// lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		u.host.settle(100);
	}

	/** Name search in a chosen municipality, by handwriting and pinyin, exact then fuzzy, shown on the map. */
	@Test
	public void nameSearchInChosenCityExactThenFuzzy() {
		// Province maps make the city switch row available; with the nation map it is hidden.
		u.provinceMaps();
		Activity go = u.gowhere();
		Activity input = u.tap(go, R.id.trInputName, InputNameActivity.class);

		u.click(input, R.id.btnSwitchCity);
		Intent provRequest = u.started(ProvinceListActivity.class);
		// The default 0 of getIntExtra makes a missing Query_type fail the check.
		assertEquals(5, provRequest.getIntExtra("Query_type", 0));
		Activity prov = u.start(provRequest);
		u.pick(prov, "上海市");
		Intent cityRequest = u.started(DiffCityActivity.class);
		Activity city = u.start(cityRequest);
		assertEquals(Arrays.asList("上海市(wholecity)", "黄浦区", "浦东新区"), u.rows(city));
		u.pick(city, 0);
		u.back(prov, cityRequest, city);
		u.back(input, provRequest, prov);
		assertEquals("上海市", GoUser.shown(input, R.id.btnSwitchCity));

		write(input);
		// The stroke reads as 一; handwriting candidate 06 swaps it for 人, and pinyin guang appends
		// 广.
		assertEquals("一", GoUser.shown(input, R.id.etInputName));
		u.click(input, R.id.input_name_handle_btn_06);
		u.spell(input, "guang", 0);
		assertEquals("人广", GoUser.shown(input, R.id.etInputName));

		u.click(input, R.id.ivOK);
		Activity result = u.open(QueryResultActivity.class);
		// The exact search for 人广 finds nothing and says so on the prompt.
		assertEquals(View.VISIBLE, result.findViewById(R.id.tvPrompt).getVisibility());
		assertEquals(u.host.app.getString(R.string.not_found_data), GoUser.shown(result, R.id.tvPrompt));

		// Fuzzy matching then finds the one station whose name holds both characters.
		u.click(result, R.id.ivEdit);
		assertEquals(Arrays.asList("人民广场地铁站"), u.rows(result));
		View row = u.list(result).getChildAt(0);
		assertEquals(Color.RED, ((TextView) row.findViewById(R.id.Title10)).getCurrentTextColor());
		u.pick(result, 0);
		Activity map = u.open(ExploreMapActivity.class);
		assertEquals("人民广场地铁站", GoUser.onMap(map).getName());
		assertEquals(12147300, GoUser.onMap(map).getCX());
	}

	/** Quick search by pinyin initials counts matches, offers only the letters that can follow, lists them. */
	@Test
	public void quickSpellByInitials() {
		Activity go = u.gowhere();
		Activity fast = u.tap(go, R.id.trFastSpell, FastSpellActivity.class);
		u.click(fast, R.id.btnW);
		u.click(fast, R.id.btnJ);
		assertEquals("WJ", GoUser.shown(fast, R.id.etInputName));
		// Four places have names with initials beginning WJ.
		assertEquals("Results: 4", GoUser.shown(fast, R.id.tvResultCount));
		StringBuilder enabled = new StringBuilder();
		// Buttons A to Z have consecutive ids, so btnA + i is letter i. Only D, G, J and T can
		// follow: the third initials of 望京地铁站, 望京公园, 望京加油站 and 望京停车场.
		for (int i = 0; i < 26; i++) {
			if (fast.findViewById(R.id.btnA + i).isEnabled()) {
				enabled.append((char) ('A' + i));
			}
		}
		assertEquals("DGJT", enabled.toString());

		u.click(fast, R.id.ivOK);
		Activity result = u.open(QueryResultActivity.class);
		assertEquals(Arrays.asList("望京地铁站", "望京公园", "望京加油站", "望京停车场"), u.rows(result));
		u.pick(result, "望京公园");
		assertEquals("望京公园", GoUser.onMap(u.open(ExploreMapActivity.class)).getName());
	}
}
