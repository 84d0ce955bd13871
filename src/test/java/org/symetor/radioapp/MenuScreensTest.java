/*
 * Opens each menu screen from the player and checks what it shows against the replacement
 * backend's data. The backend clock is fixed at 13:00 today before every launch. The schedule and
 * about tests count backend requests to show that a second opening is served from what the app
 * already holds. The schedule test also moves the clock to check the current-show label and the
 * schedule-update flag. Network failure is made with backendDown, and the intents that rows start
 * are read from the shadow activity rather than run.
 */
package org.symetor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.communicorpbulgaria.radioappcore.R;

/**
 * The menu's screens: schedule and current show, contacts, about, and live TV.
 */
public class MenuScreensTest extends HostedTest {

    /**
     * Launched fresh before each test, after the clock is set; every test works on this activity.
     */
    private PlayerActivity player;

    @Before
    public void launch() throws Exception {
        // The clock is set before the launch so the first current-show request already sees 13:00.
        at(13);
        player = host.launch();
    }

    /** The backend's clock at this hour today. */
    private static void at(int hour) {
        // Keeps the real date and fixes only the time of day; for example at(19) is 19:00 today in
        // the system zone.
        ZoneId zone = ZoneId.systemDefault();
        backend.setClock(Clock.fixed(LocalDate.now().atTime(LocalTime.of(hour, 0)).atZone(zone).toInstant(), zone));
    }

    private String currentShow() {
        return ((TextView) player.findViewById(R.id.current_show)).getText().toString();
    }

    @Test
    public void scheduleShowsTodayWithTheShowOnAirColouredAndTheLabelFollowsIt() throws Exception {
        // At 13:00 the label names the show on air; the wait covers its asynchronous load.
        assertTrue(AppHost.idleUntil(5000, () -> currentShow().equals("Lunch Beats")));
        StartTest.touch(player, player.findViewById(R.id.schedule_ll_click));
        assertTrue(AppHost.idleUntil(5000, () -> player.findViewById(R.id.schedule_ll) != null));
        LinearLayout rows = (LinearLayout) player.findViewById(R.id.schedule_ll);
        // Four rows of today's schedule. The third (index 2) is on air at 13:00 and takes the
        // on-air colour, and the row before it does not.
        assertEquals(4, rows.getChildCount());
        int onAir = player.getResources().getColor(R.color.on_air_color);
        TextView lunch = (TextView) rows.getChildAt(2).findViewById(R.id.tv_schedule_name);
        assertEquals("Lunch Beats", lunch.getText().toString());
        assertEquals(onAir, lunch.getCurrentTextColor());
        assertNotEquals(onAir, ((TextView) rows.getChildAt(1).findViewById(R.id.tv_schedule_name)).getCurrentTextColor());

        // Fresh: the cached schedule opens without a request.
        long fetched = requests("schedule/get");
        player.returnToPlayerFragment();
        AppHost.idleFor(100);
        StartTest.touch(player, player.findViewById(R.id.schedule_ll_click));
        // The 300 ms idle gives a request, if any were sent, time to reach the backend before
        // counting.
        AppHost.idleFor(300);
        assertEquals(fetched, requests("schedule/get"));

        // Half an hour later both are stale: the label follows the show now on air.
        at(19);
        // Runs the current-show checker once by hand instead of waiting for its timer, so it picks
        // up the new clock; updateSchedule then marks the held schedule for a reload.
        player.mStatusCheckerCurrentShow.run();
        assertTrue(AppHost.idleUntil(5000, () -> currentShow().equals("Evening Drive")));
        assertTrue(PlayerActivity.updateSchedule);
    }

    @Test
    public void scheduleOfflineSaysSo() throws Exception {
        // Inside backendDown the schedule request cannot connect, and the app answers with the
        // connection-alert toast.
        backendDown(() -> {
            StartTest.touch(player, player.findViewById(R.id.schedule_ll_click));
            assertTrue(AppHost.idleUntil(5000, () -> ShadowToast.getLatestToast() != null));
            assertEquals(player.getString(R.string.alert_inet_connection_title), ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void contactsShowFiveRowsThatOpenTheirApps() {
        StartTest.touch(player, player.findViewById(R.id.contacts_ll_click));
        // Waits until the contacts screen exists and all five rows are added.
        assertTrue(AppHost.idleUntil(5000, () -> player.findViewById(R.id.contacts_ll) != null
                && ((LinearLayout) player.findViewById(R.id.contacts_ll)).getChildCount() == 5));
        LinearLayout rows = (LinearLayout) player.findViewById(R.id.contacts_ll);
        String[] texts = new String[5];
        Intent[] opened = new Intent[5];
        // Each row is touched in turn and getNextStartedActivity takes what it started, so
        // opened[i] lines up with row i only while every touch starts exactly one activity.
        for (int i = 0; i < 5; i++) {
            texts[i] = ((TextView) rows.getChildAt(i).findViewById(R.id.tv_contact)).getText().toString();
            StartTest.touch(player, rows.getChildAt(i));
            opened[i] = shadowOf(player).getNextStartedActivity();
        }
        assertEquals("+359 2 123 4567", texts[0]);
        assertEquals("studio@radio-backend.example", texts[1]);
        assertEquals("RadioDemo Live", texts[2]);
        assertEquals("radiodemo", texts[3]);
        assertEquals("ads@radio-backend.example", texts[4]);

        // The phone row dials a tel: URI. Both mail rows send their email intent as the started
        // intent's EXTRA_INTENT. The social row's name is URL-encoded into the page link (the
        // space becomes %20), and the site row opens SITE_URL.
        assertEquals(Intent.ACTION_DIAL, opened[0].getAction());
        assertEquals(Uri.parse("tel:+359 2 123 4567"), opened[0].getData());
        Intent mail = opened[1].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("studio@radio-backend.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("https://facebook.com/RadioDemo%20Live", opened[2].getDataString());
        assertEquals(player.getString(R.string.SITE_URL), opened[3].getDataString());
        Intent marketing = opened[4].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ads@radio-backend.example", marketing.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void aboutShowsTheBackendsPageOnce() {
        StartTest.touch(player, player.findViewById(R.id.info_ll_click));
        assertTrue(AppHost.idleUntil(5000, () -> player.findViewById(R.id.vview) != null));
        WebView page = (WebView) player.findViewById(R.id.vview);
        // The page is loaded as data between the html_start and html_end strings and read back
        // from the WebView shadow.
        assertEquals(player.getString(R.string.html_start)
                        + "<h1>Radio Demo</h1><p>The demo station of this app, on air day and night.</p>"
                        + player.getString(R.string.html_end),
                shadowOf(page).getLastLoadDataWithBaseURL().data);

        // Reopening the about screen sends no second page request.
        long fetched = requests("page/content");
        player.returnToPlayerFragment();
        AppHost.idleFor(100);
        StartTest.touch(player, player.findViewById(R.id.info_ll_click));
        AppHost.idleFor(300);
        assertEquals(fetched, requests("page/content"));
    }

    @Test
    public void liveTvOpensItsUrlOrSaysNoPlayerWasFound() {
        // checkActivities(true) makes starting an activity that nothing resolves fail, so the
        // first touch finds no player and shows the not-found toast.
        shadowOf(AppHost.app()).checkActivities(true);
        StartTest.touch(player, player.findViewById(R.id.live_tv_ll_click));
        assertEquals(player.getString(R.string.tv_player_not_founded), ShadowToast.getTextOfLatestToast());

        // Registers a made-up activity for the live-TV view intent; with it resolvable, the second
        // touch starts an intent with the LIVE_TV_URL data.
        ResolveInfo tvPlayer = new ResolveInfo();
        tvPlayer.activityInfo = new ActivityInfo();
        tvPlayer.activityInfo.packageName = "tv.player";
        tvPlayer.activityInfo.name = "tv.player.Play";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(player.getString(R.string.LIVE_TV_URL)));
        shadowOf(player.getPackageManager()).addResolveInfoForIntent(view, tvPlayer);
        StartTest.touch(player, player.findViewById(R.id.live_tv_ll_click));
        assertEquals(view.getData(), shadowOf(player).getNextStartedActivity().getData());
    }
}
