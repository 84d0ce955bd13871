package org.symetor.radioapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops the radio when the headset is unplugged while it plays. MusicService registers it for
 * ACTION_HEADSET_PLUG, whose sticky broadcast arrives at once on registration and is no unplug.
 */
public class MusicHeadsetIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        // state 0 is unplugged, 1 plugged
        if (intent.getIntExtra("state", -1) == 0 && MusicService.isPlaying()) {
            // A start command while playing stops the stream.
            MusicService.startService(context, "HeadsetUnplugged");
        }
    }
}
