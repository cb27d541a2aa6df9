/*
 * Device-admin receiver that passes every broadcast unchanged to DeviceAdminReceiver's own
 * handling and adds no behavior.
 */
package com.syvodex.inlock;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class DevicePolicy extends DeviceAdminReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		super.onReceive(context, intent);
	}	
}
