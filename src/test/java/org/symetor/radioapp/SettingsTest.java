/*
 * Drives the settings screen as a user would: it launches the app, switches to the second channel
 * so it plays, and opens UserSettingActivity from the player's settings area. It then picks the
 * other stream and turns the push checkbox off and on. Every step that starts or stops
 * MusicService is followed by host.deliverServices(), because only then do the commands reach it.
 */
package org.symetor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.symetor.radioapp.service.MusicService;
import org.symetor.radioapp.service.PushNotificationReceiver;
import org.communicorpbulgaria.radioappcore.R;

/**
 * The settings screen.
 */
public class SettingsTest extends HostedTest {


    /**
     * FLAG_NO_CREATE returns null unless the regular alarm's PendingIntent, with this request
     * code, already exists.
     */
    private static PendingIntent regularAlarm(Context context) {
        return PendingIntent.getBroadcast(context, 234324243, new Intent(context, PushNotificationReceiver.class), PendingIntent.FLAG_NO_CREATE);
    }

    /** Alarms whose intent is not cancelled: the system drops the others. */
    static long liveAlarms(AlarmManager alarms) {
        // Cancelled intents stay listed in the shadow, so they are filtered out.
        return shadowOf(alarms).getScheduledAlarms().stream()
                .filter(alarm -> !shadowOf(alarm.operation).isCanceled()).count();
    }

    @Test
    public void settingsChooseTheStreamThatPlaysAndTurnPushAlarmsOffAndOn() throws Exception {
        PlayerActivity player = host.launch();
        assertNotNull(regularAlarm(player));

        // The rock channel, which has two streams, plays.
        player.findViewById(R.id.btn_channels).performClick();
        // Lets the spinner lay out; its selection reaches the listener only after layout.
        AppHost.idleFor(100);
        ((Spinner) player.findViewById(R.id.spinner_channels)).setSelection(1);
        AppHost.idleFor(300);
        host.deliverServices();
        assertTrue(MusicService.isPlaying());

        StartTest.touch(player, player.findViewById(R.id.settings_ll_click));
        Intent open = AppHost.nextActivity(UserSettingActivity.class);
        // The started intent carries the current channel, which onCreate reads for the stream
        // entries.
        UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class, open).setup().get();
        ListPreference streams = (ListPreference) settings.findPreference("pref_stream");
        assertEquals(2, streams.getEntries().length);
        assertEquals("Rock HQ", streams.getSummary());

        // Writing the value fires onSharedPreferenceChanged, which sets the main stream and
        // restarts playback.
        streams.setValue("Rock LQ");
        AppHost.idleFor(1000);
        // The new stream is asked for 800 ms after the old one stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        host.deliverServices();
        assertTrue(MusicService.isPlaying());
        assertEquals("Rock LQ", player.streamsResponse.getMainStream().getTitle());
        // The backend log proves the new stream was really requested.
        assertTrue(AppHost.idleUntil(5000, () -> requests("/rock-lq.ogg") > 0));

        CheckBoxPreference notifications = (CheckBoxPreference) settings.findPreference("pref_notification_allowed");
        AlarmManager alarms = (AlarmManager) player.getSystemService(Context.ALARM_SERVICE);
        notifications.setChecked(false);
        // Unchecking cancels the PendingIntent, so the lookup finds none.
        assertNull(regularAlarm(player));
        assertEquals(0, liveAlarms(alarms));
        notifications.setChecked(true);
        assertNotNull(regularAlarm(player));
        assertEquals(1, liveAlarms(alarms));

        host.service(MusicService.class).stopPlaying("Exit");
    }
}
