/*
 * Robolectric tests of LockService, which on screen-off adds a lock window with a pattern view and
 * a battery strip window. When a stored pattern is drawn, it switches which packages are disabled
 * and records that pattern's ID as the current hidden one. Tests store patterns and state through
 * Settings.Security, start the service with its run flag on, send broadcasts and idle the main
 * looper so that receivers run. They inspect the windows through Robolectric's window manager
 * shadow. Further cases cover a failed switch through an exited root shell, the boot receiver
 * starting the service, and the declaration of the device admin receiver.
 */
package com.syvodex.inlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvodex.lockpattern.util.Settings;
import com.syvodex.lockpattern.widget.LockPatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

	/**
	 * Component whose enabled state shows whether the app's own settings screen is hidden.
	 */
	private final Application mContext = RuntimeEnvironment.getApplication();
	private final ComponentName mSettingsScreen = new ComponentName(mContext, InLockMainSettingActivity.class);

	@Before
	public void setUp() throws Exception {
		Fixtures.reset();
	}

	/**
	 * Sets the run flag before starting, because a service started without it stops itself, as the
	 * boot test shows.
	 */
	private LockService startService() {
		Settings.Security.setServiceRun(mContext, true);
		return Robolectric.buildService(LockService.class).create().startCommand(0, 1).get();
	}

	private static List<View> windows(LockService service) {
		// The shadow lists the views added through the service's window manager, so an empty list
		// after unlocking means the lock windows are gone.
		ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
		return windowManager.getViews();
	}

	/** The added window that holds the view with this id. */
	private static View window(LockService service, int id) {
		// Returns the first added window that contains the id, and fails the test when none does.
		for (View window : windows(service))
			if (window.findViewById(id) != null)
				return window;
		throw new AssertionError("no such window");
	}

	private View screenOff(LockService service) {
		// Idling the main looper runs the service's screen-off receiver, which adds the windows
		// before the lookup.
		mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		return window(service, R.id.alp_42447968_view_lock_pattern);
	}

	@Test
	public void screenOffAddsTheLockAndTheBatteryStrip() {
		// Level 45 on scale 50 is 90 percent, which the strip must show as "90%" with the 90 green
		// icon.
		mContext.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
		LockService service = startService();
		View lock = screenOff(service);

		// The two windows are the lock and the battery strip, and both clock views on the lock
		// must be visible.
		assertEquals(2, windows(service).size());
		assertEquals(View.VISIBLE, lock.findViewById(R.id.apl_42447968_textclock).getVisibility());
		assertEquals(View.VISIBLE, lock.findViewById(R.id.apl_42447968_textclock_date).getVisibility());
		View strip = window(service, R.id.battery_value);
		assertEquals("90%", ((TextView) strip.findViewById(R.id.battery_value)).getText().toString());
		assertEquals(R.drawable.battery_90_green, shadowOf(((ImageView) strip.findViewById(R.id.battery)).getDrawable()).getCreatedFromResId());

		// A later sticky broadcast, level 5 on scale 100, updates the same strip once the looper
		// runs, so the service keeps listening for battery changes while locked.
		mContext.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5%", ((TextView) strip.findViewById(R.id.battery_value)).getText().toString());
	}

	@Test
	public void storedPatternUnlocksAndSwitchesTheHiddenApps() throws Exception {
		// The three patterns get IDs 0, 1 and 2. ID 0 has no packages and acts as the master key.
		// The current hidden ID is 2, and its packages are already in the disabled file.
		Settings.Security.addNewPattern(mContext, Fixtures.sha1(0, 1, 2, 5), "");
		Settings.Security.addNewPattern(mContext, Fixtures.sha1(0, 3, 6, 7), "com.example.mail,com.syvodex.inlock");
		Settings.Security.addNewPattern(mContext, Fixtures.sha1(2, 4, 6, 7), "com.example.game,com.example.chat");
		Settings.Security.setCurrentHidedId(mContext, "2");
		java.nio.file.Files.write(Fixtures.DISABLED.toPath(), "com.example.game\ncom.example.chat\n".getBytes());
		LockService service = startService();

		View lock = screenOff(service);
		LockPatternView view = lock.findViewById(R.id.alp_42447968_view_lock_pattern);
		TextView info = lock.findViewById(R.id.alp_42447968_textview_info);
		// Cells 8,7,6,3 match no stored hash: the view turns Wrong and shows the try-again
		// message. One second later the message resets and the drawn pattern is cleared.
		Fixtures.draw(view, 8, 7, 6, 3);
		Fixtures.await(() -> view.getDisplayMode() == LockPatternView.DisplayMode.Wrong);
		assertEquals(mContext.getString(R.string.alp_42447968_msg_try_again), info.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(mContext.getString(R.string.alp_42447968_msg_draw_pattern_to_unlock), info.getText().toString());
		assertTrue(view.getPattern().isEmpty());

		// Cells 0,3,6,7 are pattern ID 1. Drawing them removes the lock windows, enables Game and
		// Chat again, leaves only Mail disabled, and makes ID 1 current.
		Fixtures.draw(view, 0, 3, 6, 7);
		Fixtures.await(() -> windows(service).isEmpty() && Fixtures.disabled().equals(Collections.singleton("com.example.mail")));
		assertEquals("1", Settings.Security.getCurrentHidedID(mContext));
		// The app's own package is not disabled: its settings screen is.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, mContext.getPackageManager().getComponentEnabledSetting(mSettingsScreen));

		// The master key shows everything again.
		Fixtures.draw(screenOff(service).findViewById(R.id.alp_42447968_view_lock_pattern), 0, 1, 2, 5);
		// Drawing ID 0 also enables the settings screen again and sets the current ID to "0".
		Fixtures.await(() -> windows(service).isEmpty() && Fixtures.disabled().isEmpty());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, mContext.getPackageManager().getComponentEnabledSetting(mSettingsScreen));
		assertEquals("0", Settings.Security.getCurrentHidedID(mContext));
	}

	@Test
	public void aFailedSwitchKeepsTheHiddenRecord() throws Exception {
		// Only the master key and Mail's pattern are stored, and no current ID is set.
		Settings.Security.addNewPattern(mContext, Fixtures.sha1(0, 1, 2, 5), "");
		Settings.Security.addNewPattern(mContext, Fixtures.sha1(0, 3, 6, 7), "com.example.mail");
		// The root shell has exited, so writing to it fails.
		LockService.SUProcess = new ProcessBuilder("true").start();
		LockService.SUProcess.waitFor();
		LockService service = startService();

		Fixtures.draw(screenOff(service).findViewById(R.id.alp_42447968_view_lock_pattern), 0, 3, 6, 7);
		// The lock windows still close, but with the root shell gone no package ends up disabled,
		// and the current ID stays empty instead of becoming "1".
		Fixtures.await(() -> windows(service).isEmpty());
		assertTrue(Fixtures.disabled().isEmpty());
		assertEquals("", Settings.Security.getCurrentHidedID(mContext));
	}

	@Test
	public void bootStartsTheServiceWhichRunsOnlyWhileTheFlagIsOn() {
		// The boot broadcast makes the app start LockService. The run flag is still off after
		// reset, so a service built from that intent stops itself without adding windows. The
		// service from startService, which sets the flag, keeps running.
		mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(mContext).getNextStartedService();
		assertEquals(LockService.class.getName(), started.getComponent().getClassName());

		LockService service = Robolectric.buildService(LockService.class, started).create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(windows(service).isEmpty());
		assertFalse(shadowOf(startService()).isStoppedBySelf());
	}

	@Test
	public void deviceAdminReceiverIsDeclaredWithItsPolicies() throws Exception {
		ResolveInfo receiver = new ResolveInfo();
		// Reads the receiver's manifest entry with its meta-data, which DeviceAdminInfo parses.
		receiver.activityInfo = mContext.getPackageManager().getReceiverInfo(
				new ComponentName(mContext, DevicePolicy.class), PackageManager.GET_META_DATA);
		// DeviceAdminInfo refuses a receiver without BIND_DEVICE_ADMIN or a readable policies file.
		DeviceAdminInfo info = new DeviceAdminInfo(mContext, receiver);
		assertEquals(DevicePolicy.class.getName(), info.getReceiverName());
	}
}
