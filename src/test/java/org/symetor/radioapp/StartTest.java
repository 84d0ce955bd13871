package org.symetor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.symetor.radioapp.components.SlideHolder;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.enums.VersionType;
import org.symetor.radioapp.model.StreamsResponse;
import org.communicorpbulgaria.radioappcore.R;

/**
 * The start, and the menu and keys.
 */
public class StartTest extends HostedTest {


    @Test
    public void startStoresChannelsAndDownloadsThemAgainOnlyWhenTheirVersionChanges() throws Exception {
        PlayerActivity player = host.launch();

        assertNotNull(player.getSupportFragmentManager().findFragmentByTag(PlayerActivity.PLAYER_FRAGMENT_TAG));
        assertEquals("Radio Demo", player.streamsResponse.getMainChannel().getTitle());
        assertEquals(2, player.streamsResponse.getAllChannels().size());
        assertNotNull(player.getFavoritesVersion());
        assertTrue(new File(player.getFilesDir(), "background.png").exists());
        AppHost.idleUntil(5000, () -> !((TextView) player.findViewById(R.id.current_show)).getText().toString().contains("\n"));
        assertEquals(PlayerActivity.currentShow, ((TextView) player.findViewById(R.id.current_show)).getText().toString());
        assertFalse(PlayerActivity.currentShow.isEmpty());
        RadioDataSource datasource = new RadioDataSource(player);
        datasource.open();
        assertEquals("2026-12-01 10:00:00", datasource.getVersion(VersionType.ChannelsLastUpdate).getValue());
        datasource.close();

        long downloads = requests("application/streamChannel");
        AppHost.newProcess();
        PlayerActivity second = host.launch();
        assertEquals(downloads, requests("application/streamChannel"));
        assertEquals(2, second.streamsResponse.getAllChannels().size());

        backend.setChannels("2026-12-02 10:00:00", "[{\"order\":0,\"isMain\":true,\"title\":\"Only One\","
                + "\"metaSongsNumber\":\"1\",\"metaUrl\":\"http://meta.radio-backend.example/?radio=radiodemo\","
                + "\"stream\":{\"title\":\"One\",\"url\":\"http://stream.radio-backend.example/one.ogg\","
                + "\"format\":\"application/ogg\",\"getMetaAuto\":0}}]");
        AppHost.newProcess();
        PlayerActivity third = host.launch();
        assertEquals(downloads + 1, requests("application/streamChannel"));
        assertEquals("Only One", third.streamsResponse.getMainChannel().getTitle());
        assertFalse(third.streamsResponse.hasAdditionalChannels());
    }

    @Test
    public void firstStartWithTheBackendUnreachableOpensTheDefaultChannel() throws Exception {
        backendDown(() -> {
            PlayerActivity player = host.launch();
            assertEquals(player.getString(R.string.DEFAULT_STREAM_URL), player.streamsResponse.getMainStream().getUrl());
            assertEquals(new StreamsResponse(player.radioConsts).getMainChannel().getTitle(),
                    player.streamsResponse.getMainChannel().getTitle());
        });
    }

    @Test
    public void menuAndKeysToggleTheMenuAndBringThePlayerBack() throws Exception {
        PlayerActivity player = host.launch();
        SlideHolder menu = (SlideHolder) player.findViewById(R.id.slideHolder);

        player.findViewById(R.id.btn_menu).performClick();
        assertTrue(menu.isOpened());
        player.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertFalse(menu.isOpened());

        touch(player, player.findViewById(R.id.info_ll_click));
        AppHost.idleUntil(5000, () -> player.getSupportFragmentManager().findFragmentByTag(PlayerActivity.PLAYER_FRAGMENT_TAG) == null);
        assertTrue(player.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AboutFragment);
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.idleFor(200);
        assertNotNull(player.getSupportFragmentManager().findFragmentByTag(PlayerActivity.PLAYER_FRAGMENT_TAG));
        assertFalse(player.isFinishing());

        touch(player, player.findViewById(R.id.contacts_ll_click));
        AppHost.idleUntil(5000, () -> player.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ContactUsFragment);
        player.findViewById(R.id.bgr_logo).performClick();
        AppHost.idleFor(200);
        assertNotNull(player.getSupportFragmentManager().findFragmentByTag(PlayerActivity.PLAYER_FRAGMENT_TAG));

        touch(player, player.findViewById(R.id.exit_ll_click));
        assertTrue(player.isFinishing());
    }

    @Test
    public void aRecreatedPlayerTakesTapsAndTheOldOneLeavesNoCurrentShowChecker() throws Exception {
        PlayerActivity old = host.launch();
        AppHost.idleUntil(10000, () -> PlayerActivity.songsPlaylist.getCurrentSong() != null);
        host.playerController.recreate();
        PlayerActivity player = host.playerController.get();
        AppHost.idleFor(500);

        Handler oldHandler = ReflectionHelpers.getField(old, "mHandler");
        assertFalse(oldHandler.hasCallbacks(old.mStatusCheckerCurrentShow));
        Dialog last = ShadowDialog.getLatestDialog();
        player.findViewById(R.id.btn_share).performClick();
        assertNotEquals(last, ShadowDialog.getLatestDialog());
    }

    /**
     * Taps the view as a user does: a finger down and up at its place on the screen, handed to the
     * activity's window, which passes it down the view tree. A menu row is tapped with the menu
     * opened by its button.
     */
    static void touch(Activity activity, View view) {
        if (!view.isShown()) {
            touch(activity, activity.findViewById(R.id.btn_menu));
        }
        AppHost.idleFor(50);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idleFor(50);
    }
}
