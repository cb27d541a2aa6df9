/*
 * Robolectric tests of LockPatternActivity in pattern-creation mode. The activity takes the hashes
 * of patterns already in use and asks for a new pattern to be drawn twice. On confirm it returns
 * the pattern's SHA-1 as a char array in EXTRA_PATTERN. Each test calls start to build the
 * activity, and the helpers draw cells through Fixtures and read the info text and whether the
 * confirm button is enabled.
 */
package com.syvodex.lockpattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.syvodex.inlock.Fixtures;
import com.syvodex.inlock.R;
import com.syvodex.lockpattern.widget.LockPatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LockPatternActivityTest {

	private LockPatternActivity mActivity;
	private LockPatternView mView;

	/**
	 * Passes the used hashes as an ArrayList in EXTRA_PATTERNS and runs the activity through setup
	 * before it finds the pattern view, so it must be called before any other helper.
	 */
	private void start(char[]... usedPatterns) {
		Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, RuntimeEnvironment.getApplication(), LockPatternActivity.class);
		intent.putExtra(LockPatternActivity.EXTRA_PATTERNS, new ArrayList<char[]>(Arrays.asList(usedPatterns)));
		mActivity = Robolectric.buildActivity(LockPatternActivity.class, intent).setup().get();
		mView = mActivity.findViewById(R.id.alp_42447968_view_lock_pattern);
	}

	private void draw(int... cells) {
		Fixtures.draw(mView, cells);
	}

	private String info() {
		return ((TextView) mActivity.findViewById(R.id.alp_42447968_textview_info)).getText().toString();
	}

	private boolean canConfirm() {
		return mActivity.findViewById(R.id.alp_42447968_button_confirm).isEnabled();
	}

	@Test
	public void drawnTwiceAndConfirmedReturnsItsSha1() {
		start();
		// The stroke from 0 to 2 passes over 1, which joins the pattern: 0,1,2,5.
		draw(0, 2, 5);
		// After the first drawing the activity asks for the pattern again. The second drawing
		// names cell 1 itself and still matches.
		assertEquals(mActivity.getString(R.string.alp_42447968_msg_redraw_pattern_to_confirm), info());
		draw(0, 1, 2, 5);
		assertTrue(canConfirm());
		mActivity.findViewById(R.id.alp_42447968_button_confirm).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
		// The digest returned on confirm is compared character by character with the expected one.
		assertArrayEquals("101b2a675e9fb9546336d5b9ef70418b594184f4".toCharArray(),
				shadowOf(mActivity).getResultIntent().getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN));
	}

	@Test
	public void refusesShortUsedAndMismatchedPatterns() {
		start(Fixtures.sha1(3, 4, 5, 8));
		// Three cells are too few, so the view turns Wrong and asks for four dots.
		draw(0, 1, 2);
		assertEquals(mActivity.getString(R.string.alp_42447968_msg_connect_4dots), info());
		assertEquals(LockPatternView.DisplayMode.Wrong, mView.getDisplayMode());

		// A pattern whose hash was passed in is refused as already in use.
		draw(3, 4, 5, 8);
		assertEquals(mActivity.getString(R.string.alp_42447968_msg_pattern_in_use), info());

		// A second drawing that differs from the first is a mismatch, and confirm stays disabled.
		draw(0, 3, 6, 7);
		draw(0, 3, 6, 8);
		assertEquals(mActivity.getString(R.string.alp_42447968_msg_try_again), info());
		assertFalse(canConfirm());
		// After a mismatch the next drawing is a first one again.
		draw(0, 3, 6, 8);
		assertEquals(mActivity.getString(R.string.alp_42447968_msg_redraw_pattern_to_confirm), info());
	}

	@Test
	public void cancelReturnsCancelled() {
		start();
		// Cancel finishes the activity with RESULT_CANCELED.
		mActivity.findViewById(R.id.alp_42447968_button_cancel).performClick();
		assertTrue(mActivity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mActivity).getResultCode());
	}
}
