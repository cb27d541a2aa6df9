package com.syvodex.inlock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.syvodex.lockpattern.util.Settings;

import java.io.DataOutputStream;

/**
 * Keeps the lock: on screen off it adds the lock windows, so that they are there when the screen
 * comes on, and it keeps the battery strip up to date. It runs only while the run flag that the
 * settings switch stores is on.
 */
public class LockService extends Service {

	//Root shell opened by OverlayLockPatternHandler.HideApp, kept for later switches
	public static Process SUProcess = null;
	public static DataOutputStream SUOutputStream = null;

	//The lock windows are added and removed on the main thread
	public final Handler mHandler = new Handler(Looper.getMainLooper());

	private OverlayLockPatternHandler mOverlayLockPatternHandler = null;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				mOverlayLockPatternHandler.AddOverlayView();
			}
			else if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				mOverlayLockPatternHandler.SetBatteryPercentage(level * 100 / scale);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!Settings.Security.getServiceRun(this)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		if (mOverlayLockPatternHandler == null) {
			mOverlayLockPatternHandler = new OverlayLockPatternHandler(this, this);
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(mReceiver, filter);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mOverlayLockPatternHandler != null) {
			unregisterReceiver(mReceiver);
			mOverlayLockPatternHandler.ClearOverlayView();
		}
		super.onDestroy();
	}
}
