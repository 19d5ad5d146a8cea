/*
 * Listens for broadcasts aimed at NotifyService. When the int extra "RQS" is 1, it clears all
 * notifications and stops the owning service. Any other value, or a missing extra (read as 0), is
 * ignored.
 */
package com.prirovio.serverweb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Broadcast receiver to determine when to exit service
public class NotifyService$NotifyServiceReceiver extends BroadcastReceiver {

    final NotifyService service;

    
    public NotifyService$NotifyServiceReceiver(NotifyService service) {
		this.service = service;
	}
    
	@Override
    public void onReceive(Context context, Intent intent) {
        int data = intent.getIntExtra("RQS", 0);
        if (data == 1) {
            if (NotifyService.notificationManager != null)
				NotifyService.notificationManager.cancelAll();
            service.stopSelf();
        }
    }
}
