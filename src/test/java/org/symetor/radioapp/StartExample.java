package org.symetor.radioapp;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.communicorpbulgaria.radioappcore.R;

/**
 * The start, not a test: starts the backend replacement, launches the app under Robolectric as
 * the launcher does, lets the loading finish and prints what the player screen shows.
 * Run: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHost.startBackend();
        PlayerActivity player = new AppHost().launch();
        AppHost.idleUntil(10000, () -> PlayerActivity.songsPlaylist.getCurrentSong() != null);
        AppHost.idleFor(1000);

        System.out.println("Current show: " + text(player, R.id.current_show).replace('\n', ' '));
        System.out.println("Song title:   " + text(player, R.id.current_song_title));
        System.out.println("Song artist:  " + text(player, R.id.current_song_artist));
        System.out.println("Main channel: " + player.streamsResponse.getMainChannel().getTitle()
                + " (" + player.streamsResponse.getMainStream().getUrl() + ")");
        System.out.println("Channels:     " + player.streamsResponse.getAllChannels().size());
    }

    private static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }
}
