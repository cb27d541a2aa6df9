/*
 * Robolectric tests of ListPackages, the screen that lists installed apps as check rows, shows
 * each checked app as an icon in a strip, and on confirm returns the checked package names in the
 * EXTRA_PACKAGES_TO_HIDE result extra. setUp installs the same four apps before each test, so
 * every test starts from one known package list. The tests check rows through Fixtures helpers,
 * choose menu actions with RoboMenuItem, and read the result code and intent through the
 * activity's shadow. The last test builds the row adapter directly from the resolve-info list that
 * UserPreferences gives.
 */
package com.syvodex.inlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ListPackagesTest {

	@Before
	public void setUp() throws Exception {
		// Reset comes first so that apps from an earlier test are not in the package list; the
		// /system/ path given to Settings is what keeps that app off the list.
		Fixtures.reset();
		Fixtures.installApp("com.example.mail", "Mail", "/data/app/mail.apk");
		Fixtures.installApp("com.example.chat", "Chat", "/data/app/chat.apk");
		Fixtures.installApp("com.example.game", "Game", "/data/app/game.apk");
		Fixtures.installApp("com.android.settings", "Settings", "/system/app/Settings.apk");
	}

	@Test
	public void checkedAppsJoinTheStripUpToTheLiteLimit() throws Exception {
		// The Lite build's settings screen sets the limit's variant.
		Robolectric.buildActivity(InLockMainSettingActivity.class).setup();
		ListPackages activity = Fixtures.startListPackages();
		CheckBox mail = Fixtures.rowOf(activity, "Mail");
		CheckBox chat = Fixtures.rowOf(activity, "Chat");
		CheckBox game = Fixtures.rowOf(activity, "Game");
		// Mail, Chat, Game and this app itself; Settings, under /system/, is not listed.
		assertEquals(4, ((ViewGroup) activity.findViewById(R.id.Layout1)).getChildCount());
		ViewGroup strip = (ViewGroup) activity.findViewById(R.id.linearLayout_Icons);

		// Two checks put two icons in the strip, but the third is refused: Game's box is unchecked
		// again and the strip stays at two, so the limit under this setup is two apps.
		mail.performClick();
		chat.performClick();
		assertEquals(2, strip.getChildCount());
		game.performClick();
		assertFalse(game.isChecked());
		assertEquals(2, strip.getChildCount());
		// The refusal shows a dialog, and its positive button opens the store link; idling the
		// main looper lets the button's click run before the started activity is read.
		AlertDialog getPro = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_get_pro_version_to_hide_more), shadowOf(getPro).getMessage().toString());
		getPro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse(activity.getString(R.string.link_inlock_pro_in_playstore)), shadowOf(activity).getNextStartedActivity().getData());

		// Unchecking Chat takes its icon out of the strip and leaves only Mail checked, so the
		// confirmed result extra holds exactly Mail's package name.
		chat.performClick();
		assertEquals(1, strip.getChildCount());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("com.example.mail", shadowOf(activity).getResultIntent().getStringExtra(ListPackages.EXTRA_PACKAGES_TO_HIDE));
	}

	@Test
	public void returningToTheListKeepsItsRowsAndChecks() throws Exception {
		ListPackages activity = Fixtures.startListPackages();
		Fixtures.rowOf(activity, "Mail").performClick();
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// Drives the activity by hand through pause, stop, restart, start and resume. The wait
		// then lets the latest dialog close before the rows are counted, and Mail's check must
		// still reach the confirmed result.
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
		instrumentation.callActivityOnRestart(activity);
		instrumentation.callActivityOnStart(activity);
		instrumentation.callActivityOnResume(activity);
		Fixtures.await(() -> !ShadowDialog.getLatestDialog().isShowing());

		assertEquals(4, ((ViewGroup) activity.findViewById(R.id.Layout1)).getChildCount());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
		assertEquals("com.example.mail", shadowOf(activity).getResultIntent().getStringExtra(ListPackages.EXTRA_PACKAGES_TO_HIDE));
	}

	@Test
	public void cancelReturnsCancelled() throws Exception {
		ListPackages activity = Fixtures.startListPackages();
		Fixtures.rowOf(activity, "Mail").performClick();
		// Cancel gives RESULT_CANCELED even though Mail is checked.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_cancel));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void adapterRowsShowEachAppsNameAndIcon() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// The first two entries of the resolve-info list feed the adapter, so setUp must have
		// installed at least two listed apps. Each row's text must be the app's label followed by
		// a newline, and its icon must be set.
		ListViewPackagesAdapter adapter = new ListViewPackagesAdapter(context,
				UserPreferences.Instance().GetResolveInfoList(context).subList(0, 2), null, new ArrayList(), new ArrayList());
		assertEquals(2, adapter.getCount());
		for (int i = 0; i < 2; i++) {
			View row = adapter.getView(i, null, new LinearLayout(context));
			assertEquals(adapter.getItem(i).activityInfo.applicationInfo.nonLocalizedLabel + "\n",
					((TextView) row.findViewById(R.id.textView_PackageName)).getText().toString());
			assertNotNull(((ImageView) row.findViewById(R.id.imageView_PackageIcon)).getDrawable());
		}
	}
}
