/*
 * Drives the whole account lifecycle against the replacement backend, in one test. Likes are
 * seeded on the backend, and the user signs in through the login button. A like is made while
 * signed in, a removal made elsewhere is synced at the next start, an empty sync answer is
 * handled, and the user signs out. Each stage is checked in three places: the stored preferences,
 * PlayerActivity's static favourites list with its database copy, and the views. The backend clock
 * is fixed before each stage so stored times are known in advance, and the second start restores
 * the session by setting the sign-in profile and token by hand before launching.
 */
package org.symetor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.widget.LoginButton;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.symetor.radioapp.components.PrefUtil;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.enums.UserPreferences;
import org.symetor.radioapp.model.Song;
import org.communicorpbulgaria.radioappcore.R;

/**
 * Signing in and out.
 */
public class LoginTest extends HostedTest {


    /**
     * Fixes the backend clock at an ISO-8601 instant, read in the system zone, so the times the
     * backend records and returns are known in advance.
     */
    private static void clockAt(String instant) {
        backend.setClock(Clock.fixed(Instant.parse(instant), ZoneId.systemDefault()));
    }

    /**
     * Grants the phone-state permission and sets a device id before launching, then waits up to
     * ten seconds for the favourites-downloaded flag. The wait's result is ignored, so a launch
     * whose download never finishes still returns the activity.
     */
    private PlayerActivity launch() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("device-login");
        PlayerActivity player = host.launch();
        AppHost.idleUntil(10000, () -> PlayerActivity.myFavoritesDownloaded);
        return player;
    }

    /**
     * Counts favourites in the app's database rather than in memory, opening and closing the data
     * source around the read so the stored list can be checked apart from the static one.
     */
    private static int storedFavorites(Context context) {
        RadioDataSource datasource = new RadioDataSource(context);
        datasource.open();
        int count = datasource.getAllFavorites().size();
        datasource.close();
        return count;
    }

    @Test
    public void signInMergesTheUsersSongsLikesAsTheUserAndSignOutClearsThem() throws Exception {
        clockAt("2026-12-01T10:00:00Z");
        // Two likes for the user exist before the app starts; the first one's map is kept because
        // its id is used later to remove it from another device.
        Map<String, Object> first = backend.userLike("fb-42", "Old Artist", "Old Song", "");
        backend.userLike("fb-42", "Other Artist", "Other Song", "");

        // Starts another process after seeding, so the launch below sees the seeded likes from a
        // fresh start.
        AppHost.newProcess();
        PlayerActivity player = launch();
        // Nothing has played yet when the user signs in.
        PlayerActivity.songsPlaylist.setCurrentSong(null);
        // Queues the account the login button hands back on its next sign-in; this must come
        // before the touch that triggers it.
        LoginButton.setNextAccount("fb-42", "token-42", "Jane Listener");
        StartTest.touch(player, player.findViewById(R.id.login_ll_click));
        // Sign-in sets the download flag again once the user's songs are merged, and unlike the
        // wait in launch this one must pass.
        assertTrue(AppHost.idleUntil(5000, () -> PlayerActivity.myFavoritesDownloaded));

        PrefUtil prefs = new PrefUtil(player);
        assertEquals("token-42", prefs.getPreference(UserPreferences.Token));
        assertNotNull(prefs.getPreference(UserPreferences.UserId));
        // The expected text is built from the fixed clock: LocalTime prints hours and minutes,
        // e.g. 10:00 in a UTC zone, and the appended ":00" supplies the seconds of the stored
        // date-time.
        assertEquals("2026-12-01 " + java.time.LocalTime.ofInstant(Instant.parse("2026-12-01T10:00:00Z"), ZoneId.systemDefault()) + ":00",
                prefs.getPreference(UserPreferences.LastLikeDate));
        // Both seeded likes arrive, in memory and in the database.
        assertEquals(2, PlayerActivity.myFavorites.size());
        assertEquals(2, storedFavorites(player));
        assertEquals("Jane Listener", ((TextView) player.findViewById(R.id.tv_login)).getText().toString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.btn_logout).getVisibility());

        // Signed in, a like goes to the user's songs.
        clockAt("2026-12-02T10:00:00Z");
        Song song = new Song("New Artist", "New Song");
        // The like button acts on the playlist's current song, so setting it here picks the song
        // that gets liked.
        PlayerActivity.songsPlaylist.setCurrentSong(song);
        ImageView like = (ImageView) player.findViewById(R.id.btn_like);
        like.performClick();
        // Three favourites, the two merged plus the new one, and the request log shows the like
        // went through the user endpoint.
        assertTrue(AppHost.idleUntil(5000, () -> PlayerActivity.myFavorites.size() == 3));
        assertTrue(requests("user/likeSong") > 0);

        // Another device of the user's removes a song; the next start syncs the updated songs.
        clockAt("2026-12-03T10:00:00Z");
        // Removes the first seeded song straight through the backend's API, as another device
        // would, outside the app's own HTTP code.
        try (InputStream in = new URL("http://remote.radio-backend.example/api/user/dislikeSong?app_id=radiodemo"
                + "&app_secret=radiodemo-secret&loginId=fb-42&id=" + first.get("id")).openStream()) {
            in.readAllBytes();
        }
        AppHost.newProcess();
        // What the sign-in service keeps of the session across starts.
        Profile.setCurrentProfile(new Profile("fb-42", "Jane Listener"));
        AccessToken.setCurrentAccessToken(new AccessToken("token-42", "fb-42"));
        player = launch();
        // With a session present the launch asks for updated songs; the result keeps the new song
        // and drops the removed one, leaving two.
        assertTrue(requests("user/getUserUpdatedSongs") > 0);
        assertEquals(2, PlayerActivity.myFavorites.size());
        assertFalse(PlayerActivity.myFavorites.contains(new Song("Old Artist", "Old Song")));
        assertTrue(PlayerActivity.myFavorites.contains(song));

        // An empty answer to the next sync keeps the stored favourites.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts requests so the wait below knows the sync reached this server; the handler
        // answers 200 with no body (length -1), the empty answer under test.
        AtomicInteger asked = new AtomicInteger();
        empty.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        // The app's HTTP goes to this server only for these steps. checkPermissions starts the
        // sync here, and the extra 500 ms idle lets the app handle the empty answer before the
        // list is checked.
        throughProxy(empty.getAddress().getPort(), () -> {
            PlayerActivity.getInstance().checkPermissions();
            assertTrue(AppHost.idleUntil(5000, () -> asked.get() > 0));
            AppHost.idleFor(500);
        });
        // Stops the server at once, with no delay, after the proxy has been restored.
        empty.stop(0);
        assertEquals(2, PlayerActivity.myFavorites.size());

        // Sign-out clears the token and user id and both favourite stores, unselects the like
        // button, restores the login label and hides the logout button.
        player.findViewById(R.id.btn_logout).performClick();
        AppHost.idleFor(500);
        assertNull(prefs.getPreference(UserPreferences.Token));
        assertNull(prefs.getPreference(UserPreferences.UserId));
        assertEquals(0, PlayerActivity.myFavorites.size());
        assertEquals(0, storedFavorites(player));
        assertFalse(player.findViewById(R.id.btn_like).isSelected());
        assertEquals(player.getString(R.string.login), ((TextView) player.findViewById(R.id.tv_login)).getText().toString());
        assertEquals(View.GONE, player.findViewById(R.id.btn_logout).getVisibility());
    }
}
