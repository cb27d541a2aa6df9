/*
 * Drives the settings screen under Robolectric as a user would and checks what it leaves in
 * Settings.Security, the restarts it makes and the screens it opens. Each test starts with static
 * state cleared by Fixtures.reset and Mail and Chat installed; most then save the master key under
 * ID 0 and a Mail-hiding pattern under ID 1 before launching. The results of the create-pattern
 * screen and the app list come from driving those screens through Fixtures and are handed back
 * with receiveResult, so stored hashes can be compared with Fixtures.sha1.
 */
package com.syvodex.inlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.view.menu.MenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.syvodex.lockpattern.LockPatternActivity;
import com.syvodex.lockpattern.util.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class InLockMainSettingActivityTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Fixtures.reset();
		Fixtures.installApp("com.example.mail", "Mail", "/data/app/mail.apk");
		Fixtures.installApp("com.example.chat", "Chat", "/data/app/chat.apk");
	}

	/** The master key and a pattern that hides Mail, saved before the launch. */
	private InLockMainSettingActivity launchWithPatterns() {
		Settings.Security.addNewPattern(mContext, Fixtures.sha1(0, 1, 2, 5), "");
		Settings.Security.addNewPattern(mContext, Fixtures.sha1(0, 3, 6, 7), "com.example.mail");
		// Without this flag the launch would start the create-pattern screen for a master key, as
		// the first-launch test shows.
		Settings.Security.setIsFirstPatternSet(mContext);
		return Robolectric.buildActivity(InLockMainSettingActivity.class).setup().get();
	}

	private static ViewGroup row(Activity activity, int index) {
		// Each row of layout_pattern_list holds a scroll view at child 0 and the overflow
		// ImageButton at child 1.
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.layout_pattern_list)).getChildAt(index);
	}

	private static int rowCount(Activity activity) {
		return ((ViewGroup) activity.findViewById(R.id.layout_pattern_list)).getChildCount();
	}

	/** What the row's scroll view holds: the master key's label, or the strip of icons. */
	private static ViewGroup rowContent(Activity activity, int index) {
		return (ViewGroup) ((ViewGroup) row(activity, index).getChildAt(0)).getChildAt(0);
	}

	/** The row's overflow button, then the action mode's item with this title. */
	private static void clickRowAction(Activity activity, int index, int title) {
		// The overflow button starts an action mode; its items are looked up by title anywhere
		// under the decor view, and a missing one fails at the assertion rather than with a null
		// pointer.
		row(activity, index).getChildAt(1).performClick();
		View item = findItem(activity.getWindow().getDecorView(), activity.getString(title));
		assertNotNull(item);
		item.performClick();
	}

	private static View findItem(View view, String title) {
		// Depth-first: the first MenuView.ItemView whose title matches wins, so titles are
		// expected to be unique on screen.
		if (view instanceof MenuView.ItemView && title.equals(((MenuView.ItemView) view).getItemData().getTitle().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findItem(((ViewGroup) view).getChildAt(i), title);
				if (found != null)
					return found;
			}
		return null;
	}

	private static Intent nextForResult(Activity activity, Class<?> screen) {
		// Pops the next activity started for result, so successive calls see successive screens;
		// if none was started this throws NullPointerException.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void settingsScreenShowsARowForEachPattern() {
		InLockMainSettingActivity activity = launchWithPatterns();

		assertEquals(2, rowCount(activity));
		// Row 0 is the master key, shown as a label; row 1 holds one icon, one for each package it
		// hides.
		assertEquals(activity.getString(R.string.master_key), ((TextView) rowContent(activity, 0).getChildAt(0)).getText());
		assertEquals(1, rowContent(activity, 1).getChildCount());
		assertTrue(row(activity, 0).getChildAt(1) instanceof ImageButton);
		assertTrue(row(activity, 1).getChildAt(1) instanceof ImageButton);
		assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText());
		assertTrue(InLockMainSettingActivity.IsLite);
	}

	@Test
	public void firstLaunchSavesTheMasterKeyOrClosesWhenCancelled() throws Exception {
		// Started as the launcher starts it: the activity that the manifest names.
		Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		// The launch intent comes from the package manager, so the test follows whichever activity
		// the manifest makes the launcher.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Cancelling the first create-pattern screen closes the app and saves nothing.
		shadowOf(activity).receiveResult(nextForResult(activity, LockPatternActivity.class), Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
		assertEquals("", Settings.Security.getAllPatternIDs(mContext));

		activity = Robolectric.buildActivity(launcher, launch).setup().get();
		Intent create = nextForResult(activity, LockPatternActivity.class);
		// The next launch asks for the master key again, flagged as the first pattern.
		assertTrue(create.getBooleanExtra(LockPatternActivity.EXTRA_FIRST_PATTERN, false));
		shadowOf(activity).receiveResult(create, Activity.RESULT_OK, Fixtures.createPattern(create, 0, 1, 2, 5));

		// The master key gets ID 0 and no packages, so it hides nothing.
		assertEquals("0", Settings.Security.getAllPatternIDs(mContext));
		assertArrayEquals(Fixtures.sha1(0, 1, 2, 5), Settings.Security.getPatternByID(mContext, "0"));
		assertEquals("", Settings.Security.getHidePackagesByID(mContext, "0"));
		assertEquals("Default pattern (no app will hide) set.", ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.master_key), ((TextView) rowContent(activity, 0).getChildAt(0)).getText());
		assertFalse(activity.isFinishing());
		// Once it is saved, a launch asks for no first pattern.
		assertNull(shadowOf(Robolectric.buildActivity(launcher, launch).setup().get()).getNextStartedActivityForResult());
	}

	@Test
	public void addsAPatternWithTheAppsItHides() throws Exception {
		InLockMainSettingActivity activity = launchWithPatterns();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_new_pattern));
		Intent create = nextForResult(activity, LockPatternActivity.class);
		// Both saved hashes go to the new screen, to be refused.
		assertEquals(2, ((ArrayList<?>) create.getSerializableExtra(LockPatternActivity.EXTRA_PATTERNS)).size());
		shadowOf(activity).receiveResult(create, Activity.RESULT_OK, Fixtures.createPattern(create, 2, 4, 6, 7));
		Intent list = nextForResult(activity, ListPackages.class);
		shadowOf(activity).receiveResult(list, Activity.RESULT_OK, Fixtures.chooseApps("Mail", "Chat"));

		// The new ID is one above the highest saved, 1, and the packages are joined in the order
		// their rows were checked.
		assertEquals("0,1,2", Settings.Security.getAllPatternIDs(mContext));
		assertArrayEquals(Fixtures.sha1(2, 4, 6, 7), Settings.Security.getPatternByID(mContext, "2"));
		assertEquals("com.example.mail,com.example.chat", Settings.Security.getHidePackagesByID(mContext, "2"));
		assertEquals(3, rowCount(activity));
		assertEquals(2, rowContent(activity, 2).getChildCount());
	}

	@Test
	public void editAsksForAppsAgainExceptOnTheMasterKey() throws Exception {
		InLockMainSettingActivity activity = launchWithPatterns();
		clickRowAction(activity, 1, R.string.menu_label_edit);
		Intent create = nextForResult(activity, LockPatternActivity.class);
		// Only the other patterns are refused: the edited one may be drawn again.
		assertArrayEquals(Fixtures.sha1(0, 1, 2, 5), (char[]) ((ArrayList<?>) create.getSerializableExtra(LockPatternActivity.EXTRA_PATTERNS)).get(0));
		shadowOf(activity).receiveResult(create, Activity.RESULT_OK, Fixtures.createPattern(create, 0, 3, 4, 8));
		Intent list = nextForResult(activity, ListPackages.class);
		shadowOf(activity).receiveResult(list, Activity.RESULT_OK, Fixtures.chooseApps("Chat"));

		assertArrayEquals(Fixtures.sha1(0, 3, 4, 8), Settings.Security.getPatternByID(mContext, "1"));
		assertEquals("com.example.chat", Settings.Security.getHidePackagesByID(mContext, "1"));
		// After an edit the screen finishes and starts itself again with its own component.
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getIntent().getComponent(), restart.getComponent());

		activity = Robolectric.buildActivity(InLockMainSettingActivity.class, restart).setup().get();
		// Row 0 is the master key: its pattern changes but its empty package list stays.
		clickRowAction(activity, 0, R.string.menu_label_edit);
		create = nextForResult(activity, LockPatternActivity.class);
		shadowOf(activity).receiveResult(create, Activity.RESULT_OK, Fixtures.createPattern(create, 8, 7, 6, 3));
		assertArrayEquals(Fixtures.sha1(8, 7, 6, 3), Settings.Security.getPatternByID(mContext, "0"));
		assertEquals("", Settings.Security.getHidePackagesByID(mContext, "0"));
		// No app list was asked for.
		assertNotEquals(ListPackages.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** The activity as the system makes it again, on a rotation, from the state that it saved. */
	private static InLockMainSettingActivity recreate(InLockMainSettingActivity activity) {
		Bundle state = new Bundle();
		// Saves state through the instrumentation, as the framework does before destroying the
		// activity, then builds a new instance with the same intent and that Bundle.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
		return Robolectric.buildActivity(InLockMainSettingActivity.class, activity.getIntent()).setup(state).get();
	}

	@Test
	public void editOutlivesARecreationWhileItsScreensAreOpen() throws Exception {
		InLockMainSettingActivity activity = launchWithPatterns();
		clickRowAction(activity, 1, R.string.menu_label_edit);
		Intent create = nextForResult(activity, LockPatternActivity.class);
		// Recreated while the create-pattern screen is open and again while the app list is open;
		// each result reaches a fresh instance, and the edit must still land on ID 1 rather than
		// add a pattern.
		activity = recreate(activity);
		shadowOf(activity).receiveResult(create, Activity.RESULT_OK, Fixtures.createPattern(create, 0, 3, 4, 8));
		Intent list = nextForResult(activity, ListPackages.class);
		activity = recreate(activity);
		shadowOf(activity).receiveResult(list, Activity.RESULT_OK, Fixtures.chooseApps("Chat"));

		assertArrayEquals(Fixtures.sha1(0, 3, 4, 8), Settings.Security.getPatternByID(mContext, "1"));
		assertEquals("com.example.chat", Settings.Security.getHidePackagesByID(mContext, "1"));
	}

	@Test
	public void removesAPatternButNotTheMasterKey() {
		InLockMainSettingActivity activity = launchWithPatterns();
		clickRowAction(activity, 0, R.string.menu_label_remove);
		// Removing the master key is refused with a toast and leaves the screen open.
		assertEquals(activity.getString(R.string.msg_master_key_cannot_be_removed), ShadowToast.getTextOfLatestToast());
		assertEquals("0,1", Settings.Security.getAllPatternIDs(mContext));
		assertFalse(activity.isFinishing());

		clickRowAction(activity, 1, R.string.menu_label_remove);
		assertEquals("0", Settings.Security.getAllPatternIDs(mContext));
		// Removing another pattern restarts the screen, which then shows only the master key's
		// row.
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(1, rowCount(Robolectric.buildActivity(InLockMainSettingActivity.class, restart).setup().get()));
	}

	@Test
	public void chosenBackgroundIsSavedForTheLock() throws Exception {
		InLockMainSettingActivity activity = launchWithPatterns();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_choose_background));
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri image = Uri.parse("content://media/external/images/media/1");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 8x8 PNG is registered for the content URI, so reading the picked image yields
		// decodable bytes.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));

		// The image is copied to chosen_background in the external cache and loaded into the
		// UserPreferences singleton.
		assertTrue(new File(activity.getExternalCacheDir(), "chosen_background").length() > 0);
		assertNotNull(UserPreferences.Instance().mBackground);
		// A later start reads it back from the cache.
		Fixtures.reset();
		// Fixtures.reset dropped the UserPreferences singleton, so Instance() makes a fresh one
		// and the background can only come from the cache file.
		UserPreferences.Instance().LoadPreferences(mContext);
		assertNotNull(UserPreferences.Instance().mBackground);
	}

	@Test
	public void serviceSwitchStoresTheFlagAndStartsOrStopsTheService() {
		Switch serviceSwitch = (Switch) launchWithPatterns().findViewById(R.id.switch_EnableService);
		// Each toggle writes the run flag that LockService.onStartCommand reads, stopping itself
		// when it is off; getNextStartedService and getNextStoppedService pop one intent each.
		serviceSwitch.setChecked(true);
		assertTrue(Settings.Security.getServiceRun(mContext));
		assertEquals(LockService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		serviceSwitch.setChecked(false);
		assertFalse(Settings.Security.getServiceRun(mContext));
		assertEquals(LockService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void launchEnablesAgainTheAppsLeftHidden() throws Exception {
		Settings.Security.addNewPattern(mContext, Fixtures.sha1(0, 1, 2, 5), "");
		Settings.Security.addNewPattern(mContext, Fixtures.sha1(0, 3, 6, 7), "com.example.mail,com.example.chat");
		Settings.Security.setIsFirstPatternSet(mContext);
		Settings.Security.setCurrentHidedId(mContext, "1");
		// The record starts with both hidden apps and one app that no pattern hides.
		Files.write(Fixtures.DISABLED.toPath(), "com.example.mail\ncom.example.chat\ncom.example.other\n".getBytes());
		// pm cannot rewrite its record, so the shell exits with an error: the hidden record stays.
		File blocked = new File(Fixtures.DISABLED.getPath() + ".tmp");
		blocked.mkdir();
		// This launch cannot enable the apps, and the hidden ID stays 1, so the next launch
		// retries it.
		Robolectric.buildActivity(InLockMainSettingActivity.class).setup();
		blocked.delete();
		assertEquals("1", Settings.Security.getCurrentHidedID(mContext));

		// With the record writable again, the launch enables only the hidden pattern's packages
		// and clears the hidden ID.
		Robolectric.buildActivity(InLockMainSettingActivity.class).setup();

		assertEquals(Collections.singleton("com.example.other"), Fixtures.disabled());
		assertEquals("", Settings.Security.getCurrentHidedID(mContext));
	}
}
