/*
 * Shows an ongoing status notification while the bundled lighttpd process is running, and lets a
 * broadcast remove it again. onStartCommand reads the default shared preferences. Only when the
 * notification_bar option is on and a lighttpd process is found does it register
 * NotifyService$NotifyServiceReceiver for the NotifyServiceAction broadcast and post the
 * notification. The receiver later cancels the notification through the shared static manager and
 * stops this service.
 */
package com.prirovio.serverweb;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;

import com.prirovio.serverweb.utils.SystemUtils;

public class NotifyService extends Service {

	/**
	 * Static so the receiver can reach it. It stays null until onStartCommand posts a
	 * notification, which is why the receiver checks for null.
	 */
	static NotificationManager notificationManager;

	NotifyService$NotifyServiceReceiver receiver;
	boolean registered;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		receiver = new NotifyService$NotifyServiceReceiver(this);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// release receiver
		if (registered) unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String port = prefs.getString("porthttp", "8080");
		if (prefs.getBoolean("notification_bar", true)) {
			if (SystemUtils.checkProcess(App.getFilesPath()+"lighttpd/lighttpd")>0) {
				// filter for send to service
				IntentFilter filter = new IntentFilter();
				filter.addAction("NotifyServiceAction");
				// Register the receiver using our filter
				registerReceiver(receiver, filter);
				registered = true;

				notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				PendingIntent contentIntent = PendingIntent.getActivity(
						getBaseContext(), 0, new Intent(this, WebServer.class),
						PendingIntent.FLAG_CANCEL_CURRENT);
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						this);
				mBuilder.setSmallIcon(R.drawable.ic_notification);
		        mBuilder.setAutoCancel(false);
				mBuilder.setContentTitle(getString(R.string.notif_running));
				mBuilder.setContentText(getString(R.string.notif_runningtext,
						port));
				mBuilder.setContentIntent(contentIntent);
				// Id 27 is used on every start, so a repeat start replaces the shown notification
				// instead of adding a second one.
				notificationManager.notify(27, mBuilder.build());
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
