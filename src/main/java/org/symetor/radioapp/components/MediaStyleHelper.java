package org.symetor.radioapp.components;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Builds the notification actions as media button presses; MediaButtonReceiver hands them to
 * MusicService.
 */
public class MediaStyleHelper {

    public static PendingIntent getActionIntent(Context context, int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(context.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // The key code as request code keeps one PendingIntent per action.
        return PendingIntent.getBroadcast(context, keyCode, intent, 0);
    }
}
