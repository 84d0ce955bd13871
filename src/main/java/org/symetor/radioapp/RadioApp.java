/*
 * Builds one analytics Tracker per TrackerName the first time it is asked for and caches it in a
 * map. Before that, onCreate registers the Foreground activity counter.
 */
package org.symetor.radioapp;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import org.symetor.radioapp.components.Foreground;
import org.communicorpbulgaria.radioappcore.R;

/**
 * The application: registers Foreground and hands out the analytics trackers.
 */
public class RadioApp extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        Foreground.init(this);
    }

    /**
     * Synchronized, so two callers asking at once cannot both build a tracker. The first call
     * creates it from ga_trackingId, and every later call returns the cached one.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
            mTrackers.put(trackerId, tracker);
        }
        return mTrackers.get(trackerId);
    }
}
