/*
 * Shows a pattern lock as two system windows: a strip the height of the status bar with a battery
 * readout at the top, and the pattern area filling the rest below it. AddOverlayView builds both
 * windows' parameters once, clears the pattern and posts ShowLockPattern to the service's handler,
 * and ClearOverlayView posts HideLockPattern the same way. A finished pattern goes to
 * doComparePattern, which hashes it and searches the stored patterns held by UserPreferences. On a
 * match it removes the overlay and calls HideApp with the matched index. HideApp compares the
 * packages hidden now with those tied to that index and writes pm enable or disable lines to a
 * root shell kept on LockService.
 */
package com.syvodex.inlock;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.syvodex.lockpattern.util.LoadingDialog;
import com.syvodex.lockpattern.widget.LockPatternUtils;
import com.syvodex.lockpattern.widget.LockPatternView;

import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OverlayLockPatternHandler {
	
	/**
	 * Both views are inflated once in the constructor and reused on every show, so their state
	 * carries over between shows.
	 */
	private View mMainLayout;
	private LockPatternView mLockPatternView;

	private TextView mTextInfo;
	WindowManager.LayoutParams mMainLayoutParams;
	WindowManager.LayoutParams mStatusBarParams;
	
	private Context mContext;
	private LockService mService;
	private int mRetryCount = 0;
	/**
	 * Index into the parallel lists of UserPreferences for the last matched pattern;
	 * doInBackground writes it and onPostExecute of the same comparison reads it.
	 */
	private int mPatternIndex = -1;
	
	private ImageView batteryView = null;
	private TextView batteryPercentage = null;
	public View mStatusBar;
	private WindowManager mWindowManager;
	
	public final Runnable ShowLockPattern = new Runnable(){
		@Override
		public void run() {
			try {
				// If the first addView throws, the strip is not added either; the exception is
				// only logged.
				mWindowManager.addView(mMainLayout, mMainLayoutParams);
				mWindowManager.addView(mStatusBar, mStatusBarParams);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("LockPatternUtils", e.getMessage());
			}
		}
	};
	
	public final Runnable HideLockPattern = new Runnable(){
		@Override
		public void run() {
			try {
				mWindowManager.removeViewImmediate(mMainLayout);
				mWindowManager.removeViewImmediate(mStatusBar);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("LockPatternUtils", e.getMessage());
			}
		}
	};
	
	/**
	 * The context supplies resources and the window service; the service supplies mHandler and is
	 * the source for the wallpaper.
	 */
	public OverlayLockPatternHandler(Context context, LockService service){
		mService = service;
		mContext = context;
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		mMainLayout = View.inflate(mContext, R.layout.alp_42447968_lock_pattern_activity,null);
		mStatusBar = View.inflate(mContext, R.layout.status_bar,null);
		initContentView();
	}

	private static final long DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW = 1000;

	/**
	 * When fields from an earlier call exist, their text, pattern and display mode are copied onto
	 * the freshly looked-up views so nothing the user saw is lost; on the first call from the
	 * constructor both are null and defaults apply.
	 */
	private void initContentView() {
		CharSequence infoText = null;
		LockPatternView.DisplayMode lastDisplayMode = null;
		List<LockPatternView.Cell> lastPattern = null;
		if (mTextInfo != null) {
			infoText = mTextInfo.getText();
		}
		if (mLockPatternView != null) {
			lastDisplayMode = mLockPatternView.getDisplayMode();
			lastPattern = mLockPatternView.getPattern();
		}
		
		mTextInfo = (TextView) mMainLayout.findViewById(R.id.alp_42447968_textview_info);
		mLockPatternView = (LockPatternView) mMainLayout.findViewById(R.id.alp_42447968_view_lock_pattern);
		
		mLockPatternView.setFocusableInTouchMode(true);
		mLockPatternView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mLockPatternView.setFocusableInTouchMode(true);
				mLockPatternView.setFocusable(true);
			}
		});
		
		// A background chosen in UserPreferences wins, otherwise the system wallpaper is used;
		// setBackground only exists from Jelly Bean, so older releases use setBackgroundDrawable.
		if(UserPreferences.Instance().mBackground != null)
		{
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				mMainLayout.setBackgroundDrawable(UserPreferences.Instance().mBackground);
			} else {
				mMainLayout.setBackground(UserPreferences.Instance().mBackground);
			}							
		}
		else
		{
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				mMainLayout.setBackgroundDrawable(WallpaperManager.getInstance(mService).getDrawable());
			} else {
				mMainLayout.setBackground(WallpaperManager.getInstance(mService).getDrawable());
			}							
				
		}

		TextClock clock = (TextClock) mMainLayout.findViewById(R.id.apl_42447968_textclock);
		clock.setVisibility(View.VISIBLE);
		TextClock dateclock = (TextClock) mMainLayout.findViewById(R.id.apl_42447968_textclock_date);
		dateclock.setVisibility(View.VISIBLE);
		// Only large and extra-large screens get the fixed square size from dimens, and those
		// cases fall through to the break in default; other sizes keep the layout's own size.
		switch (mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			int size = mContext.getResources().getDimensionPixelSize(R.dimen.alp_42447968_lockpatternview_size);
			ViewGroup.LayoutParams lp = mLockPatternView.getLayoutParams();
			lp.width = size;
			lp.height = size;
			mLockPatternView.setLayoutParams(lp);
		default:
			break;
		}
		boolean hapticFeedbackEnabled = false;
		// Haptic feedback follows the system setting, with a missing value read as 0 (off); any
		// failure leaves it off.
		try {
			hapticFeedbackEnabled = Settings.System.getInt(mContext.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
		} catch (Throwable e) {
			Log.e("LockPatternUtils", e.getMessage());
		}
		mLockPatternView.setTactileFeedbackEnabled(hapticFeedbackEnabled);
		mLockPatternView.setInStealthMode(false);
		mLockPatternView.setOnPatternListener(mLockPatternViewListener);

		if (lastPattern != null && lastDisplayMode != null) {
			mLockPatternView.setPattern(lastDisplayMode, lastPattern);
		}

		if (TextUtils.isEmpty(infoText)) {
			// Set default text info
			mTextInfo.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
		} else {
			// Restore last text info
			mTextInfo.setText(infoText);
		}
	}
	
	public void AddOverlayView()
	{
		// Sizes are measured on the first call only and reused later. Example: a 1920-pixel-tall
		// display with a 75-pixel bar gives a 1845-pixel pattern window at the bottom and a
		// 75-pixel strip at the top, together covering the screen.
		if (mMainLayoutParams == null) {
			Display display = mWindowManager.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int bar_height = getBarHeight();

			mMainLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
					size.y - bar_height,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.TRANSLUCENT);
			mMainLayoutParams.gravity = Gravity.BOTTOM;
			mMainLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			
			mStatusBarParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
					bar_height,
					WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
					WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.TRANSLUCENT);
			mStatusBarParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			mStatusBarParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
		}
		
		// Clearing before showing keeps a pattern from the last attempt off the returning overlay.
		mLockPatternView.clearPattern();
		// Window changes run on the service handler in the order posted, so a show followed by a
		// hide is applied in that order.
		mService.mHandler.post(ShowLockPattern);
	}
	
	public void ClearOverlayView()
	{
		mService.mHandler.post(HideLockPattern);
	}

	/**
	 * Starting or clearing a pattern cancels any pending reload and resets the mode and the
	 * prompt; a completed pattern is sent for checking.
	 */
	private final LockPatternView.OnPatternListener mLockPatternViewListener = new LockPatternView.OnPatternListener() {

		@Override
		public void onPatternStart() {
			mLockPatternView.removeCallbacks(mLockPatternViewReloader);
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
			mTextInfo.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
		}

		@Override
		public void onPatternCleared() {
			mLockPatternView.removeCallbacks(mLockPatternViewReloader);
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
			mTextInfo.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
		}

		@Override
		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		}

		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			doComparePattern(pattern);
		}

	};

	/**
	 * A null pattern is ignored. doInBackground loads the preferences if they are not loaded yet,
	 * hashes the drawn pattern and compares it with each stored entry in turn, stopping at the
	 * first match; onPostExecute acts on the Boolean result.
	 */
	private void doComparePattern(final List<LockPatternView.Cell> pattern) {
		if (pattern != null) {
			new LoadingDialog<Void, Void, Boolean>(mContext, false) {

				@Override
				protected Boolean doInBackground(Void... params) {
					boolean result = false;
					if(!UserPreferences.Instance().isLoadedPreference())
						UserPreferences.Instance().LoadPreferences(OverlayLockPatternHandler.this.mContext);
					ArrayList currentPatternList = UserPreferences.Instance().getPatternList();
					for(int i = 0; i < currentPatternList.size(); i++){
						char[] currentPattern = (char[]) currentPatternList.get(i);
						// Stored entries are char arrays, so they are compared element by element
						// with Arrays.equals; the hash is recomputed on every pass of the loop.
						result = Arrays.equals(currentPattern, LockPatternUtils.patternToSha1(pattern).toCharArray());
						if(result){
							mPatternIndex = i;
							break;
						}
					}
					return result;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// On a match the overlay is removed before any package changes, so it goes
					// away even if HideApp fails.
					if (result) {
						ClearOverlayView();
						HideApp(mPatternIndex);
					} else {
						mRetryCount++;
						// Every failed attempt raises mRetryCount, and nothing here resets it.
						// From the 1000th failure on, the drawn pattern is left as it is, with no
						// wrong mark and no reload.
						if (mRetryCount < 1000) {
							mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
							mTextInfo.setText(R.string.alp_42447968_msg_try_again);
							// The wrong pattern stays visible for
							// DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW, 1000 ms, before the reloader
							// clears it.
							mLockPatternView.postDelayed(mLockPatternViewReloader, DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
						}
					}

				}

			}.execute();
		}
	}

	/**
	 * Clears the pattern, then reuses onPatternCleared to reset the mode and the prompt.
	 */
	private final Runnable mLockPatternViewReloader = new Runnable() {
		@Override
		public void run() {
			mLockPatternView.clearPattern();
			mLockPatternViewListener.onPatternCleared();
		}
	};

	/**
	 * Thresholds are checked from the top down: 96 and above shows the full icon, 86–95 the 90
	 * icon, 61–85 the 75, 36–60 the 50, 21–35 the 35, 11–20 the 20, and anything lower the 10
	 * icon. For example, 50 shows battery_50_green with the text "50%".
	 */
	public void SetBatteryPercentage(int batteryLevel){
		int battery_res;
        if (batteryLevel > 95)
        	battery_res = R.drawable.battery_full_green;
        else if (batteryLevel > 85)
        	battery_res = R.drawable.battery_90_green;
        else if (batteryLevel > 60)
        	battery_res = R.drawable.battery_75_green;
        else if (batteryLevel > 35)
        	battery_res = R.drawable.battery_50_green;
        else if (batteryLevel > 20)
        	battery_res = R.drawable.battery_35_green;
        else if (batteryLevel > 10)
        	battery_res = R.drawable.battery_20_green;
        else
        	battery_res = R.drawable.battery_10_green;
        
		batteryView = (ImageView) mStatusBar.findViewById(R.id.battery);
		batteryPercentage = (TextView)mStatusBar.findViewById(R.id.battery_value);
		batteryPercentage.setText(String.valueOf(batteryLevel) + "%");
		batteryView.setImageResource(battery_res);
	}
	
	/**
	 * Reads the platform's internal status_bar_height dimension id by reflection on
	 * com.android.internal.R$dimen, then converts it to pixels with this context's resources; any
	 * failure returns the fixed fallback.
	 */
	public int getBarHeight(){
		Class<?> c = null;
		int sbar = 0;
		Object obj = null;
		Field field = null;
		int x = 0;
		try {
			c = Class.forName("com.android.internal.R$dimen");
			obj = c.newInstance();
			field = c.getField("status_bar_height");
			x = Integer.parseInt(field.get(obj).toString());
			sbar = mContext.getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			sbar = 38; // fallback status bar height
			e1.printStackTrace();
			Log.e("LockPatternUtils", e1.getMessage());
		}
		return sbar;
	}
	
	/**
	 * English ordinal suffix for a day of the month: 1, 21 and 31 get st; 2 and 22 get nd; 3 and
	 * 23 get rd; every other day, 11 to 13 included, gets th.
	 */
	public String getDateSuffix(int day){
		String suffix = "th";
		switch(day){
			case 1:
			case 21:
			case 31: suffix = "st";break;
			case 2:
			case 22: suffix = "nd";break;
			case 3:
			case 23: suffix = "rd";break;
		}
		return suffix;
	}
	
	/**
	 * Returns at once when the matched pattern's package set is already the hidden one. Otherwise
	 * the packages that are hidden now and also in the target stay untouched, the ones only hidden
	 * now are shown, and the ones only in the target are hidden. Example: hidden {a,b} with target
	 * "b,c" gives show {a} and hide {c}, and b is left alone.
	 */
	private void HideApp(int patternIndex) {
		if(UserPreferences.Instance().getCurrentHidedIndex() != patternIndex){
			String[] currentHidedPackages = UserPreferences.Instance().getCurrentHidedPackages();
			String[] targetHidedPackages = {};
			List<String> toHidePackages = new ArrayList<String>();
			String temp = (String) UserPreferences.Instance().getHidePackagesList().get(patternIndex);
			// An empty package list keeps targetHidedPackages empty, so this pattern hides nothing
			// and every package now hidden is shown.
			if(temp.length() > 0){
				targetHidedPackages = temp.split(",");
				Collections.addAll(toHidePackages,targetHidedPackages);
			}
				
			List<String> toShowPackages = new ArrayList<String>();
			for(String currentHidedPackage : currentHidedPackages){
				boolean isMatch = false;
				for(String toHidedPackage : toHidePackages){
					if(currentHidedPackage.equals(toHidedPackage)){
						isMatch = true;
						// Removing from the list being looped over works only because break
						// follows at once; continuing the loop would throw
						// ConcurrentModificationException.
						toHidePackages.remove(toHidedPackage);
						break;
					}	
				}
				if(!isMatch)
					toShowPackages.add(currentHidedPackage);
			}
			
			try {
				DataOutputStream os = null;
				// The su process and its stream are created once and kept on LockService for later
				// calls; nothing is started when there is nothing to change.
				if(toShowPackages.size() > 0 || toHidePackages.size() > 0){
					if(LockService.SUProcess == null)
						LockService.SUProcess = Runtime.getRuntime().exec("su");
					if(LockService.SUOutputStream == null)
						LockService.SUOutputStream = new DataOutputStream(LockService.SUProcess.getOutputStream());
					os = LockService.SUOutputStream;
				}
				String thePackageName = mContext.getPackageName();
				for(String toShowPackage : toShowPackages){
					// This app's own package is never passed to pm; instead, PackageManager
					// toggles only its settings activity component.
					if(toShowPackage.equals(thePackageName)){
						PackageManager p = mContext.getPackageManager();
						ComponentName componentName = new ComponentName(mContext, InLockMainSettingActivity.class);
						p.setComponentEnabledSetting(componentName,PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					}else{
						os.writeBytes("pm enable " + toShowPackage + "\n");
					}
				}
				for(String toHidePackage : toHidePackages){
					if(toHidePackage.equals(thePackageName)){
						PackageManager p = mContext.getPackageManager();
						ComponentName componentName = new ComponentName(mContext, InLockMainSettingActivity.class);
						p.setComponentEnabledSetting(componentName,PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
					}else{
						os.writeBytes("pm disable " + toHidePackage + "\n");
					}
				}
				// All the commands go out with one flush, and their output is not read back here.
				if(toShowPackages.size() > 0 || toHidePackages.size() > 0)
					os.flush();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("LockPatternUtils", e.getMessage());
				return;
			}
			
			// The stored state is updated only when writing to the shell did not throw.
			com.syvodex.lockpattern.util.Settings.Security.setCurrentHidedId(mContext,
					UserPreferences.Instance().getIDByIndex(patternIndex));
			// Storing the index makes the next match of this same pattern return early.
			UserPreferences.Instance().setCurrentHidedIndex(patternIndex);
			UserPreferences.Instance().setCurrentHidedPackages(targetHidedPackages);
		}
	}
	
}
