/*
 * Registers two notification channels with the system. The first has default importance, lights in
 * green and vibration. The second has low importance, with lights, vibration and badges off. Both
 * show full content on the lock screen. Below API 26 channels don't exist, so the method returns
 * without doing anything.
 */
package com.caldanix.fieldservice.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

public class NotificationUtils {

	public static void createChannels(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) 
		{
    		return;
    	}
        
        // create android channel
        CharSequence name = "Ministry Assistant";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Notifications are routed by this id; registering under a new id creates a separate
        // channel rather than renaming this one.
        NotificationChannel mChannel = new NotificationChannel("MimmiChannel", name, importance);
        mChannel.enableLights(true);
        mChannel.enableVibration(true);
        mChannel.setLightColor(Color.GREEN);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager notificationManager = 
        		(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(mChannel);
        
        // create android timer channel
        CharSequence name1 = "Ministry timer notification";
        // Low importance shows the notification without sound or a heads-up popup.
        int importance1 = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel1 = new NotificationChannel("MimmiTimerChannelNoSound", name1, importance1);
        mChannel1.enableLights(false);
        mChannel1.enableVibration(false);
        mChannel1.setShowBadge(false);
        mChannel1.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(mChannel1);
	}
}
