/*
 * Runs a foreground service that keeps a notification with the conference name showing while a
 * conference is active. onStartCommand stores the name extra from each intent and then branches on
 * the action. The start action builds the notification and passes it to startForeground, reading
 * the name from the field. The stop action removes the notification and ends the service. On
 * Android O and later a notification channel is created first and its id is given to the builder.
 */
package com.zallatra.zallatra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

public class OnlineForegroundService extends Service {
	public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
	public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
	
	/**
	 * Overwritten by every non-null intent before its action runs. It is null when the extra is
	 * absent, and startForegroundService then shows empty text.
	 */
	private String conferenceName = "";

	@Override

	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The extra key is a string resource, so the sender must use the same resource for the
			// name to arrive. The name is read for the stop action too.
			conferenceName = intent.getStringExtra(getString(R.string.CONFERENCE_NAME));
			
			switch (action) {
				case ACTION_START_FOREGROUND_SERVICE:
					startForegroundService();
					break;
				case ACTION_STOP_FOREGROUND_SERVICE:
					stopForegroundService();
					break;
			}
		}
		
		// The base return value sets the restart mode; a restart can deliver a null intent, which
		// the check above passes over.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void startForegroundService() {
		// Stays empty only below O, where there are no channels.
		String channelId = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelId = createNotificationChannel("ZALLATRA", "Conference");
		}
		
		Intent notificationIntent = new Intent(this, ConferenceActivity.class);
		// SINGLE_TOP makes a tap reuse the conference activity if it is already on top instead of
		// stacking a second copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// With request code 0 and FLAG_UPDATE_CURRENT, a later start updates this same pending
		// intent instead of adding another.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.setBigContentTitle("ZALLATRA");
		builder.setContentTitle("ZALLATRA");
		if (conferenceName != null) {
			style.bigText(conferenceName);
			builder.setContentText(conferenceName);
		} else {
			style.bigText("");
			builder.setContentText("");
		}
		builder.setStyle(style);
		builder.setWhen(System.currentTimeMillis());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setSmallIcon(R.drawable.ic_notification);
		} else {
			builder.setSmallIcon(R.mipmap.ic_launcher);
		}
		Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
		builder.setLargeIcon(largeIcon);
		// PRIORITY_MAX matters only below O; from O on, the channel's low importance rules.
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setContentIntent(pendingIntent);
		// A fixed id of 1 means a second start replaces the shown notification, for example with a
		// new conference name.
		startForeground(1, builder.build());
	}
	
	private void stopForegroundService() {
		// Passing true removes the notification before the service stops itself.
		stopForeground(true);
		stopSelf();
	}
	
	@RequiresApi(Build.VERSION_CODES.O)
	private String createNotificationChannel(String channelId, String channelName) {
		// The channel is created at IMPORTANCE_LOW (shown, without sound), with no badge, and is
		// private on the lock screen. Creating it again with the same id on each start does not
		// add a channel.
		NotificationChannel chan = new NotificationChannel(channelId,channelName, NotificationManager.IMPORTANCE_LOW);
		chan.setShowBadge(false);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		service.createNotificationChannel(chan);
		return chan.getId();
	}
}
