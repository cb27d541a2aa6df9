/*
 * Checks that patterns saved, removed and modified through Settings.Security are read back in
 * order by UserPreferences.LoadPreferences, together with the current hidden ID.
 */
package com.syvodex.lockpattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.syvodex.inlock.Fixtures;
import com.syvodex.inlock.UserPreferences;
import com.syvodex.lockpattern.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void savedPatternsReadBackThroughUserPreferences() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Each new pattern gets the next free ID, starting at 0.
		assertEquals(0, Settings.Security.addNewPattern(context, Fixtures.sha1(0, 1, 2, 5), ""));
		assertEquals(1, Settings.Security.addNewPattern(context, Fixtures.sha1(0, 3, 6, 7), "a.b"));
		assertEquals(2, Settings.Security.addNewPattern(context, Fixtures.sha1(2, 4, 6, 7), "c.d"));
		Settings.Security.RemovePattern(context, "1");
		Settings.Security.ModifyPattern(context, "2", Fixtures.sha1(8, 7, 6, 3), "Work", "c.d,e.f");
		// A new ID is one that no saved pattern has.
		assertEquals(3, Settings.Security.addNewPattern(context, Fixtures.sha1(4, 5, 8, 7), "g.h"));
		Settings.Security.setCurrentHidedId(context, "2");

		Fixtures.reset();
		UserPreferences preferences = UserPreferences.Instance();
		preferences.LoadPreferences(context);
		// Only IDs 0, 2 and 3 remain, in that order, and ID 2 has its modified hash and packages.
		// The current ID "2" is at index 1, and its package string splits on the comma into c.d
		// and e.f.
		assertEquals(Arrays.asList("0", "2", "3"), preferences.getPatternIDList());
		assertEquals(Arrays.asList("", "c.d,e.f", "g.h"), preferences.getHidePackagesList());
		assertArrayEquals(Fixtures.sha1(8, 7, 6, 3), (char[]) preferences.getPatternList().get(1));
		assertEquals(1, preferences.getCurrentHidedIndex());
		assertArrayEquals(new String[] {"c.d", "e.f"}, preferences.getCurrentHidedPackages());
	}
}
