/*
 * Forwards each push notification alarm to PushNotificationService. It copies the notification
 * type ordinal and the notification id from the alarm's intent into a new service intent.
 */
package org.symetor.radioapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.symetor.radioapp.components.PushNotificationHelper;

/**
 * Receives the push notification alarms and hands their type and notification id to
 * PushNotificationService.
 */
public class PushNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, PushNotificationService.class);
        // A missing type extra becomes 0, which is Regular, and a missing id becomes 0.
        serviceIntent.putExtra(PushNotificationHelper.NOTIFICATION_TYPE_KEY,
                intent.getIntExtra(PushNotificationHelper.NOTIFICATION_TYPE_KEY, 0));
        serviceIntent.putExtra(PushNotificationHelper.NOTIFICATION_ID,
                intent.getIntExtra(PushNotificationHelper.NOTIFICATION_ID, 0));
        context.startService(serviceIntent);
    }
}
