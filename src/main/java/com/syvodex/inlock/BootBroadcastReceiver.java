/*
 * Starts LockService each time this receiver gets a broadcast, whatever the intent's action or
 * extras.
 */
package com.syvodex.inlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Intent serviceIntent = new Intent(context, LockService.class);
		context.startService(serviceIntent);
	}
}
