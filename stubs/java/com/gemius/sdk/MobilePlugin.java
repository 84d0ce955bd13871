/*
 * Stand-in for the Gemius audience measurement service (not served here): each start is a hit,
 * logged and kept with its identifier and the server prefix from its preferences.
 */
package com.gemius.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobilePlugin extends Service {

    public static final String SHARED_PREFS_NAME = "GemiusMobilePlugin";
    public static final String SERVERPREFIX = "serverPrefix";
    public static final String IDENTIFIER = "identifier";

    /** "prefix/identifier" of each hit, oldest first. */
    public static final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String prefix = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getString(SERVERPREFIX, "");
            String hit = prefix + "/" + intent.getStringExtra(IDENTIFIER);
            hits.add(hit);
            Log.i("MobilePlugin", "hit " + hit);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
