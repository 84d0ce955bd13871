package org.symetor.radioapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import java.util.List;

import org.symetor.radioapp.components.PushNotificationHelper;
import org.symetor.radioapp.model.StreamChannel;
import org.symetor.radioapp.model.StreamsResponse;
import org.symetor.radioapp.service.MusicService;
import org.communicorpbulgaria.radioappcore.R;

/**
 * The settings: push notifications on or off, and the stream of the main channel (extra
 * MusicService.CURRENT_CHANNEL) that plays.
 */
public class UserSettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        ListPreference streamPreference = (ListPreference) findPreference(StreamsResponse.PREF_STREAM);
        StreamChannel channel = (StreamChannel) getIntent().getSerializableExtra(MusicService.CURRENT_CHANNEL);
        List<String> titles = channel.getSettingStreamsTitles();
        String[] entries = titles.toArray(new String[titles.size()]);
        streamPreference.setEntries(entries);
        streamPreference.setEntryValues(entries);
        streamPreference.setSummary(channel.getMainStream().getTitle());
        // Only a channel with several streams offers a choice.
        streamPreference.setEnabled(entries.length > 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pref_notification_allowed".equals(key)) {
            // The helper reads the setting when it is made, so it is made after the change.
            PushNotificationHelper notificationHelper = new PushNotificationHelper(this);
            if (sharedPreferences.getBoolean(key, true)) {
                notificationHelper.startRegularPushNotificationsCheck();
            } else {
                notificationHelper.cancelAllPushNotificationCalls();
            }
        } else if (StreamsResponse.PREF_STREAM.equals(key)) {
            findPreference(key).setSummary(sharedPreferences.getString(key, null));
            PlayerActivity player = PlayerActivity.getInstance();
            if (player != null && player.streamsResponse != null) {
                player.streamsResponse.setMainStream(this);
                // As for a channel change: a playing radio goes on with the chosen stream.
                if (MusicService.isPlaying()) {
                    player.restartPlaying("Change Stream");
                }
            }
        }
    }
}
