package com.syvodex.inlock;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvodex.lockpattern.LockPatternActivity;
import com.syvodex.lockpattern.widget.LockPatternUtils;
import com.syvodex.lockpattern.widget.LockPatternView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Shared set-up for the tests: clean static state, installed apps, the pm stand-in's record, and the app's screens driven as a user does. */
public final class Fixtures {

	/** Where the pm stand-in in stubs/ keeps the disabled packages. */
	public static final File DISABLED = new File("target/pm-disabled.txt");

	/** Robolectric keeps static fields from test to test, so the app's singletons start clean. */
	public static void reset() throws Exception {
		Field instance = UserPreferences.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		if (LockService.SUProcess != null)
			LockService.SUProcess.destroy();
		LockService.SUProcess = null;
		LockService.SUOutputStream = null;
		DISABLED.delete();
	}

	/** An app with a launcher activity, installed under the given source path. */
	public static void installApp(String packageName, String label, String sourceDir) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		info.activityInfo.applicationInfo.nonLocalizedLabel = label;
		info.activityInfo.applicationInfo.publicSourceDir = sourceDir;
		Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);
	}

	public static char[] sha1(int... cells) {
		List<LockPatternView.Cell> pattern = new ArrayList<LockPatternView.Cell>();
		for (int cell : cells)
			pattern.add(LockPatternView.Cell.of(cell / 3, cell % 3));
		return LockPatternUtils.patternToSha1(pattern).toCharArray();
	}

	/** Drags a finger over the centres of the cells, each given as row * 3 + column. */
	public static void draw(LockPatternView view, int... cells) {
		long time = SystemClock.uptimeMillis();
		float x = 0, y = 0;
		for (int i = 0; i < cells.length; i++) {
			x = (cells[i] % 3 + 0.5f) * view.getWidth() / 3;
			y = (cells[i] / 3 + 0.5f) * view.getHeight() / 3;
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The create-pattern screen started with this intent: the pattern drawn twice and confirmed. */
	public static Intent createPattern(Intent intent, int... cells) {
		LockPatternActivity activity = Robolectric.buildActivity(LockPatternActivity.class, intent).setup().get();
		LockPatternView view = activity.findViewById(R.id.alp_42447968_view_lock_pattern);
		draw(view, cells);
		draw(view, cells);
		activity.findViewById(R.id.alp_42447968_button_confirm).performClick();
		return shadowOf(activity).getResultIntent();
	}

	/**
	 * Starts the app list. AppCompat 23 gives its activities Resources made with the deprecated
	 * constructor, which load drawable classes through the system class loader: under Robolectric
	 * that holds the uninstrumented android-all, so the list's progress spinner would not inflate.
	 * The activity's own class loader is put in its place before the spinner shows.
	 */
	public static ListPackages startListPackages() throws Exception {
		ActivityController<ListPackages> controller = Robolectric.buildActivity(ListPackages.class).create();
		Field classLoader = Resources.class.getDeclaredField("mClassLoader");
		classLoader.setAccessible(true);
		classLoader.set(controller.get().getResources(), controller.get().getClassLoader());
		Field drawableInflater = Resources.class.getDeclaredField("mDrawableInflater");
		drawableInflater.setAccessible(true);
		drawableInflater.set(controller.get().getResources(), null);
		return controller.start().postCreate(null).resume().visible().get();
	}

	/** The app list: the apps with these labels checked, then confirmed. */
	public static Intent chooseApps(String... labels) throws Exception {
		ListPackages activity = startListPackages();
		for (String label : labels)
			rowOf(activity, label).performClick();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
		return shadowOf(activity).getResultIntent();
	}

	/** The check box of the app list's row that shows this label, once the list has built it. */
	public static CheckBox rowOf(ListPackages activity, String label) {
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.Layout1);
		CheckBox[] found = new CheckBox[1];
		await(() -> {
			for (int i = 0; i < rows.getChildCount(); i++) {
				ViewGroup row = (ViewGroup) rows.getChildAt(i);
				if (((TextView) row.getChildAt(1)).getText().toString().trim().equals(label))
					found[0] = (CheckBox) row.getChildAt(0);
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The packages that the pm stand-in has disabled. */
	public static Set<String> disabled() {
		try {
			return DISABLED.exists() ? new HashSet<String>(Files.readAllLines(DISABLED.toPath())) : new HashSet<String>();
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** Runs the main looper until the condition holds: the root shell and the lock's AsyncTask work on threads of their own. */
	public static void await(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}
}
