/*
 * Starts background services from preferences on each broadcast it receives: the cloud service
 * alarm, plus a BLE or non-BLE background service.
 */
package com.sydaro.tktpms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadReceivMy extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		if (PrefStatic.isCloudService(context))
			mServiceBlackBox.setServiceAlarm(context, true);
		
		// The BLE service is used when BLE is supported; either service gets 15000.
		if (PrefStatic.isBackgroundService(context))
			if (PrefStatic.isBleSupported(context)) 
				mServiceBLE.setServiceAlarm(context, true, 15000); 
			else 
				mService.setServiceAlarm(context, true, 15000);		
		
		if (PrefStatic.isCloudService(context))
			mServiceBlackBox.setServiceAlarm(context, true);

	}
}
