/*
 * Exercises liking and the favourites screen through the launched player, the app's database and
 * the backend's request counts. Each test gets a fresh device id and starts with the backend on
 * the system clock; like pins that clock to a chosen day so that liked songs get distinct update
 * times. The tests cover the READ_PHONE_STATE request before favourites load, a like from the
 * playlist row, failures while the backend is down, newest-first listing and removal, the empty
 * list, and skipping the favourites download on a start whose server version is unchanged.
 */
package org.symetor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.model.Song;
import org.communicorpbulgaria.radioappcore.R;

/**
 * Liking a song, and the favourites.
 */
public class FavoritesTest extends HostedTest {

    private PlayerActivity player;

    @Before
    public void deviceWithItsId() throws Exception {
        // like fixes the backend clock, so each test first puts it back on the system clock.
        backend.setClock(Clock.systemDefaultZone());
        TelephonyManager telephony = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        // A nanoTime suffix gives each test a device id of its own, so no two tests share an id.
        shadowOf(telephony).setDeviceId("device-" + System.nanoTime());
    }

    private void launchWithPermission() {
        // Granted before launch so that the start loads the favourites and the wait below can see
        // myFavoritesDownloaded.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        player = host.launch();
        AppHost.idleUntil(10000, () -> PlayerActivity.myFavoritesDownloaded && PlayerActivity.songsPlaylist.getCurrentSong() != null);
    }

    /** Likes this song from the player's like button, the backend's clock at the given day. */
    private ImageView like(Song song, int day) {
        // The day is appended after a single 0, so only 1 to 9 give a valid instant; a later day
        // means a later like.
        backend.setClock(Clock.fixed(Instant.parse("2026-12-0" + day + "T10:00:00Z"), ZoneId.systemDefault()));
        PlayerActivity.songsPlaylist.setCurrentSong(song);
        ImageView like = (ImageView) player.findViewById(R.id.btn_like);
        Utils.checkSong(like, song);
        like.performClick();
        // Returns once a toast naming the song appears, or after five seconds.
        AppHost.idleUntil(5000, () -> ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(song.getTitle()));
        return like;
    }

    /**
     * Reads what the app's database holds, apart from the in-memory PlayerActivity.myFavorites.
     */
    private static List<String> storedTitles(Context context) {
        RadioDataSource datasource = new RadioDataSource(context);
        datasource.open();
        List<String> titles = new ArrayList<>();
        for (Song song : datasource.getAllFavorites()) {
            titles.add(song.getTitle());
        }
        datasource.close();
        return titles;
    }

    @Test
    public void likeWithoutPermissionAsksForItWithCode11ThenLoadsFavourites() {
        player = host.launch();
        AppHost.idleUntil(10000, () -> PlayerActivity.songsPlaylist.getCurrentSong() != null);
        // Without the permission, the like first shows a rationale dialog; its positive button
        // makes the request.
        player.findViewById(R.id.btn_like).performClick();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(100);
        assertEquals(11, shadowOf(player).getLastRequestedPermission().requestCode);
        // Nothing downloads while the permission is only requested.
        assertFalse(PlayerActivity.myFavoritesDownloaded);

        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The result is handed to the activity directly, as the shadow only records the request.
        // The favourites must then download within five seconds.
        player.onRequestPermissionsResult(11, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(AppHost.idleUntil(5000, () -> PlayerActivity.myFavoritesDownloaded));
    }

    @Test
    public void likeStoresTheFavouriteAndAFailureTurnsTheButtonBack() throws Exception {
        launchWithPermission();
        // hasPlaylist needs more than one row, so this waits for the answer of a playlist channel.
        AppHost.idleUntil(5000, () -> PlayerActivity.songsPlaylist.hasPlaylist());
        Song onAir = PlayerActivity.songsPlaylist.getCurrentSong();

        // A like from the playlist's row of the song on air marks the player's button too.
        Spinner playlist = (Spinner) player.findViewById(R.id.spinner_playlist);
        // Row 0 is the song on air, since SongsPlaylist.setAllSongs lists it first.
        View row = playlist.getAdapter().getDropDownView(0, null, playlist);
        ImageView like = (ImageView) player.findViewById(R.id.btn_like);
        row.findViewById(R.id.btn_row_like).performClick();
        assertTrue(AppHost.idleUntil(5000, () -> ShadowToast.getLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(player.getString(R.string.added_to_favorites)));
        assertTrue(row.findViewById(R.id.btn_row_like).isSelected());
        assertTrue(like.isSelected());
        assertTrue(PlayerActivity.myFavorites.contains(onAir));
        // The database then holds exactly that one title, and the backend has seen the likeById
        // call.
        assertEquals(List.of(onAir.getTitle()), storedTitles(player));
        assertTrue(requests("favorite/likeById") > 0);

        backendDown(() -> {
            Song other = new Song("Nobody", "Unknown Song");
            PlayerActivity.songsPlaylist.setCurrentSong(other);
            Utils.checkSong(like, other);
            like.performClick();
            // A failed like shows not_added_to_favorites, turns the button back to unselected and
            // keeps the song out of myFavorites.
            AppHost.idleUntil(5000, () -> player.getString(R.string.not_added_to_favorites).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(like.isSelected());
            assertFalse(PlayerActivity.myFavorites.contains(other));
        });
    }

    @Test
    public void favouritesListNewestFirstAndRemovingOneLowersTheCount() throws Exception {
        launchWithPermission();
        // Liked on days 1, 3 and 2, so the listing must follow update time rather than like order:
        // THIRD first, FIRST last.
        like(new Song("Artist A", "First"), 1);
        like(new Song("Artist C", "Third"), 3);
        like(new Song("Artist B", "Second"), 2);

        StartTest.touch(player, player.findViewById(R.id.favorites_ll_click));
        AppHost.idleFor(300);
        FavoritesFragment favorites = (FavoritesFragment) player.getSupportFragmentManager().findFragmentByTag(PlayerActivity.FAVORITES_FRAGMENT_TAG);
        ListView list = favorites.getListView();
        TextView count = (TextView) player.findViewById(R.id.songsCount);
        assertEquals("3", count.getText().toString());
        // Titles come back in upper case, though the songs were liked as "Third" and "First".
        assertEquals("THIRD", ((Song) list.getAdapter().getItem(0)).getTitle());
        assertEquals("FIRST", ((Song) list.getAdapter().getItem(2)).getTitle());

        backendDown(() -> {
            list.getAdapter().getView(0, null, list).findViewById(R.id.btn_remove_favorite).performClick();
            AppHost.idleUntil(5000, () -> player.getString(R.string.not_remove_of_favorites).equals(ShadowToast.getTextOfLatestToast()));
            // A removal that fails leaves the count at 3 and shows not_remove_of_favorites.
            assertEquals("3", count.getText().toString());
        });

        // Row 0 is THIRD. Removing it online leaves FIRST and SECOND, which are sorted before the
        // compare because the database's order is not asserted.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_remove_favorite).performClick();
        assertTrue(AppHost.idleUntil(5000, () -> "2".equals(count.getText().toString())));
        assertEquals(List.of("FIRST", "SECOND"), storedTitles(player).stream().sorted().toList());
        assertEquals(2, list.getAdapter().getCount());

        // Pull to refresh syncs again: the backend holds the same two.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) favorites.getView().findViewById(R.id.swipeRefresh);
        // The refresh listener has no public getter, so it is read by reflection and called as a
        // pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        AppHost.idleFor(1000);
        assertEquals("2", count.getText().toString());
        // The refresh indicator must be off once the sync ends.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void noFavouritesShowTheSingleRowAndZero() {
        launchWithPermission();
        StartTest.touch(player, player.findViewById(R.id.favorites_ll_click));
        AppHost.idleFor(300);
        FavoritesFragment favorites = (FavoritesFragment) player.getSupportFragmentManager().findFragmentByTag(PlayerActivity.FAVORITES_FRAGMENT_TAG);
        ListView list = favorites.getListView();
        // An empty list still has one row, and that row carries the no_favorites text.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("0", ((TextView) player.findViewById(R.id.songsCount)).getText().toString());
        assertEquals(player.getString(R.string.no_favorites),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.favorite_title)).getText().toString());
    }

    @Test
    public void startSyncDownloadsFavouritesOnlyWhenTheServerVersionChanged() throws Exception {
        launchWithPermission();
        like(new Song("Artist A", "First"), 1);
        // The baseline favorite/get count, taken after the first start and one like.
        long downloads = requests("favorite/get");

        // The like changed the server's version: the next start downloads the device's favourites.
        AppHost.newProcess();
        // newProcess keeps the database, so this start compares the stored version with the
        // server's.
        launchWithPermission();
        // Exactly one more download, and it brings back the single liked song.
        assertEquals(downloads + 1, requests("favorite/get"));
        assertEquals(1, PlayerActivity.myFavorites.size());

        // Same version: the database answers.
        AppHost.newProcess();
        launchWithPermission();
        // No download this time; the favourite read from the database is still FIRST.
        assertEquals(downloads + 1, requests("favorite/get"));
        assertEquals("FIRST", PlayerActivity.myFavorites.get(0).getTitle());
    }
}
