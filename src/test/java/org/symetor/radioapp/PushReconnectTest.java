/*
 * Checks the push notification flow and what the app does when the network comes back. Push work
 * is driven by firing the alarms the app schedules in the shadow AlarmManager, matched by their
 * NotificationTypeKey extra. Firing type 0 asks the backend for the last active notification and
 * leaves a type 1 alarm, and firing type 1 shows it. Because PushNotificationService works on its
 * own thread, each firing is followed by delivering services and a fixed wait. Connectivity is
 * faked by setting the active network info and broadcasting CONNECTIVITY_ACTION, which drives the
 * retried call, the player reload and the stream restart.
 */
package org.symetor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.enums.VersionType;
import org.symetor.radioapp.service.MusicService;
import org.symetor.radioapp.service.PushNotificationService;
import org.communicorpbulgaria.radioappcore.R;

/**
 * Push notifications, and what a reconnect makes again.
 */
public class PushReconnectTest extends HostedTest {


    private static List<ScheduledAlarm> alarms() {
        AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
        // Keeps only alarms whose PendingIntent is not cancelled, so replaced or cancelled alarms
        // are never fired.
        return shadowOf(alarms).getScheduledAlarms().stream()
                .filter(alarm -> !shadowOf(alarm.operation).isCanceled()).collect(Collectors.toList());
    }

    /** Fires the live alarm of this push notification type, as the system does at its time. */
    private void fire(int type) throws Exception {
        // Fires the first live alarm of the type and stops; with none the test fails here, so a
        // missing schedule shows at its cause.
        for (ScheduledAlarm alarm : alarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("NotificationTypeKey", -1) == type) {
                alarm.operation.send();
                AppHost.idleFor(100);
                host.deliverServices();
                waitForPushCalls();
                return;
            }
        }
        throw new AssertionError("no alarm of type " + type);
    }

    private static void waitForPushCalls() {
        // PushNotificationService works on its own thread.
        AppHost.idleFor(1500);
    }

    private static Notification push() {
        // Reads the push notification under id 44210, apart from the player's notification.
        NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(44210);
    }

    private static void network(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(info);
        // Going offline only changes what the manager reports, with no broadcast; coming online
        // also broadcasts the change with its network info, which the app's receiver gets.
        if (connected) {
            AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        }
    }

    private static boolean missedCallRecorded() {
        RadioDataSource datasource = new RadioDataSource(AppHost.app());
        datasource.open();
        // A missed call is kept as a NotReceivedNotificationCalls version row; its presence means
        // a call is waiting for a reconnect.
        boolean recorded = datasource.getVersion(VersionType.NotReceivedNotificationCalls) != null;
        datasource.close();
        return recorded;
    }

    @Test
    public void dailyAlarmSchedulesTheLastActiveNotificationWhichOpensItsPage() throws Exception {
        // A notification for 21:00 today, marked active.
        Date nine = Date.from(LocalDate.now().atTime(LocalTime.of(21, 0)).atZone(ZoneId.systemDefault()).toInstant());
        int id = backend.addPushNotification("Concert tonight", "Live from the studio at nine.", "Radio Demo",
                "http://www.radio-backend.example/concert", true, nine);
        PlayerActivity player = host.launch();

        fire(0);
        assertTrue(requests("pushNotification/lastActive") > 0);
        ScheduledAlarm active = alarms().stream()
                .filter(alarm -> shadowOf(alarm.operation).getSavedIntent().getIntExtra("NotificationTypeKey", -1) == 1)
                .findFirst().get();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(active.triggerAtTime);
        // The type 1 alarm is set at the notification's time; the check accepts hour 21 or 22.
        assertTrue(at.get(Calendar.HOUR_OF_DAY) == 21 || at.get(Calendar.HOUR_OF_DAY) == 22);

        fire(1);
        // Firing type 1 shows the notification with its title, big text and a sound.
        Notification notification = push();
        assertEquals("Concert tonight", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Live from the studio at nine.", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNotNull(notification.sound);

        // A tap opens the app, which shows the page in the player.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent carries the notification id, which MainActivity passes on to a
        // PlayerActivity start.
        assertEquals(id, tap.getIntExtra("PushNotificationId", 0));
        // MainActivity finishes in onCreate, which the system follows with onDestroy only.
        assertTrue(Robolectric.buildActivity(MainActivity.class, tap).create().destroy().get().isFinishing());
        assertNotNull(AppHost.nextActivity(PlayerActivity.class));
        // After a pause and resume the player shows a WebViewFragment loading the notification's
        // URL.
        host.playerController.pause().resume();
        AppHost.idleFor(200);
        assertTrue(player.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebViewFragment);
        WebView page = (WebView) player.findViewById(R.id.vview);
        assertEquals("http://www.radio-backend.example/concert", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aCallMissedOfflineIsMadeOnReconnectAndNothingShowsWhenTurnedOff() throws Exception {
        host.launch();
        // Offline when the type 0 alarm fires, the call cannot be made and is recorded as missed.
        network(false);
        fire(0);
        assertTrue(missedCallRecorded());

        long calls = requests("pushNotification/lastActive");
        network(true);
        AppHost.idleFor(1200);
        host.deliverServices();
        waitForPushCalls();
        // On reconnect exactly one lastActive call is made, and the missed-call record is removed.
        assertEquals(calls + 1, requests("pushNotification/lastActive"));
        assertFalse(missedCallRecorded());

        // With notifications turned off in the default preferences, a type 1 start shows nothing.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("pref_notification_allowed", false).commit();
        Intent active = new Intent(AppHost.app(), PushNotificationService.class)
                .putExtra("NotificationTypeKey", 1).putExtra("NotificationId", 1);
        // The service is built and started directly with a type 1 intent, not through an alarm.
        Robolectric.buildService(PushNotificationService.class, active).create().startCommand(0, 1);
        waitForPushCalls();
        assertNull(push());
    }

    @Test
    public void reconnectRestartsThePlayingStreamAndLoadsWhatWasMissing() throws Exception {
        // The launch with the backend down leaves the favourites unloaded and the channel list
        // never loaded. The permission is granted only afterwards, ready for the reload.
        backendDown(host::launch);
        PlayerActivity offline = host.playerController.get();
        assertFalse(PlayerActivity.myFavoritesDownloaded);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        // The network comes back: favourites load, and the never-loaded channel list is loaded.
        network(true);
        assertTrue(AppHost.idleUntil(5000, () -> PlayerActivity.myFavoritesDownloaded));
        assertTrue(offline.isFinishing());
        Intent reloaded = null;
        // On reconnect the offline player finishes and a new PlayerActivity start is issued; the
        // loop polls up to 200 × 25 ms = 5 s for that intent.
        for (int i = 0; i < 200 && reloaded == null; i++) {
            AppHost.idleFor(25);
            reloaded = AppHost.nextActivity(PlayerActivity.class);
        }
        assertNotNull(reloaded);
        // The reloaded player is built from that intent and now has both channels.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, reloaded).setup().get();
        assertEquals(2, player.streamsResponse.getAllChannels().size());

        player.findViewById(R.id.btn_playstop).performClick();
        host.deliverServices();
        assertTrue(MusicService.isPlaying());
        // The stream count is taken before a second reconnect while playing, so a fresh request
        // for the main stream can be seen once play resumes.
        long streams = requests("/main.ogg");
        network(true);
        AppHost.idleFor(200);
        // The stream is asked for again a second after it stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.deliverServices();
        assertTrue(MusicService.isPlaying());
        assertTrue(AppHost.idleUntil(5000, () -> requests("/main.ogg") > streams));
        // Stopped by hand, since this class has no cleanup that stops the service.
        host.service(MusicService.class).stopPlaying("Exit");
    }
}
