/*
 * Exercises the radio service through the player screen. It covers play and stop from the button
 * and from the notification's actions, and stopping on headset unplug, focus loss and an
 * unreachable stream. It also covers a system restart of the service, the now-playing title and
 * playlist, and switching channels. Playing is judged by two signals together: MusicService's
 * static flag and the bytes the shadow AudioTrack received through a listener registered before
 * launch. Started services only run when the test calls host.deliverServices, so each action that
 * asks for the service is followed by that call and a short idle. After each test the listener is
 * removed and any running service is stopped so nothing keeps playing.
 */
package org.symetor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.service.MusicService;
import org.communicorpbulgaria.radioappcore.R;

/**
 * Play and stop, now playing, and the channels.
 */
public class PlayerTest extends HostedTest {

    /**
     * Total bytes written to any AudioTrack during the test; above zero means sound reached the
     * audio output, not just that the flag was set.
     */
    private final AtomicInteger soundBytes = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener sound = (track, data, format) -> soundBytes.addAndGet(data.length);
    private PlayerActivity player;

    /**
     * Registered before launch so bytes from the very first play are counted.
     */
    @Before
    public void launch() throws Exception {
        ShadowAudioTrack.addAudioDataListener(sound);
        player = host.launch();
    }

    @After
    public void exit() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(sound);
        // The service may already be gone, for example after an exit action, so it is stopped only
        // when present.
        MusicService service = host.service(MusicService.class);
        if (service != null) {
            service.stopPlaying("Exit");
        }
    }

    /** Presses the player's play button and lets the service do what it is asked. */
    private void pressPlay() throws Exception {
        player.findViewById(R.id.btn_playstop).performClick();
        // The click only asks for the service; deliverServices runs that start, and the idle lets
        // the service's posted work happen.
        host.deliverServices();
        AppHost.idleFor(300);
    }

    private Notification notification() {
        // Reads the notification posted under id 44209; null when nothing is posted under it.
        NotificationManager manager = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(44209);
    }

    /** The image resource that the play button shows. */
    private int buttonImage() {
        // The drawable is a BitmapDrawable made from a resource, so the shadow bitmap tells which
        // resource id it came from; the cast fails if the button holds another drawable type.
        Drawable drawable = ((ImageView) player.findViewById(R.id.btn_playstop)).getDrawable();
        return shadowOf(((BitmapDrawable) drawable).getBitmap()).getCreatedFromResId();
    }

    private boolean playing() {
        return MusicService.isPlaying() && soundBytes.get() > 0;
    }

    @Test
    public void playStopsAndStartsFromTheButtonAndTheNotification() throws Exception {
        // Before any play the button shows the play image.
        assertEquals(R.drawable.btn_play_normal, buttonImage());
        pressPlay();
        // Allows up to ten seconds for the stream to open and sound bytes to arrive; the log then
        // shows the main stream was requested.
        assertTrue(AppHost.idleUntil(10000, this::playing));
        assertTrue(requests("/main.ogg") > 0);
        assertTrue(AppHost.idleUntil(3000, () -> buttonImage() == R.drawable.btn_play_clicked));
        Notification playingNotification = notification();
        // While playing, the notification has two actions: play/pause first and exit second.
        assertEquals(2, playingNotification.actions.length);
        assertEquals(player.getString(R.string.NOTIFICATION_ACTION_PLAY), playingNotification.actions[0].title.toString());

        // Each refresh of the notification releases the media session of the one before.
        MediaSessionCompat session = ReflectionHelpers.getField(host.service(MusicService.class), "mediaSession");
        // The session is read before this second press, which stops play and refreshes the
        // notification, so the test can see the old session destroyed through its internal
        // mImpl.mDestroyed field.
        pressPlay();
        assertTrue((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mDestroyed"));
        // Stopping clears the flag at once, and the button image follows within three seconds; the
        // notification stays.
        assertFalse(MusicService.isPlaying());
        AppHost.idleFor(300);
        assertTrue(AppHost.idleUntil(3000, () -> buttonImage() == R.drawable.btn_play_normal));
        assertNotNull(notification());

        // The notification's play/pause action, as the system hands it to the media button receiver.
        notification().actions[0].actionIntent.send();
        // Sending the action goes through the receiver, which asks for the service. Once that is
        // delivered, the first send starts play and the second stops it.
        AppHost.idleFor(200);
        host.deliverServices();
        assertTrue(MusicService.isPlaying());
        notification().actions[0].actionIntent.send();
        AppHost.idleFor(200);
        host.deliverServices();
        assertFalse(MusicService.isPlaying());

        // Exit, while stopped and while playing, ends the service and its notification.
        long streams = requests("/main.ogg");
        // Exit while stopped opens no new stream (the count is unchanged) and removes both the
        // notification and the service.
        notification().actions[1].actionIntent.send();
        AppHost.idleFor(200);
        host.deliverServices();
        assertFalse(MusicService.isPlaying());
        assertEquals(streams, requests("/main.ogg"));
        assertNull(notification());
        assertNull(host.service(MusicService.class));

        // Exit while playing ends the same way, and the button also turns back to play.
        pressPlay();
        assertTrue(AppHost.idleUntil(5000, this::playing));
        notification().actions[1].actionIntent.send();
        AppHost.idleFor(200);
        host.deliverServices();
        assertFalse(MusicService.isPlaying());
        assertNull(notification());
        assertNull(host.service(MusicService.class));
        assertTrue(AppHost.idleUntil(3000, () -> buttonImage() == R.drawable.btn_play_normal));
    }

    @Test
    public void headsetUnplugAndFocusLossStopTheRadio() throws Exception {
        pressPlay();
        assertTrue(MusicService.isPlaying());
        // The unplug broadcast carries state 0; after it and the service delivery, play stops.
        Intent unplug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0);
        player.sendBroadcast(unplug);
        AppHost.idleFor(200);
        host.deliverServices();
        assertFalse(MusicService.isPlaying());

        pressPlay();
        assertTrue(MusicService.isPlaying());
        AudioManager audioManager = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        // Calls the focus listener the service registered directly with a permanent loss, which
        // stops play with no idle needed.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(MusicService.isPlaying());

        // A stream that cannot be reached stops the radio and turns the button back.
        AppHost.idleFor(300);
        // Play is pressed with the stream on a closed port; the wait passes once the flag clears
        // and the button shows play again.
        backendDown(() -> {
            pressPlay();
            assertTrue(AppHost.idleUntil(5000, () -> !MusicService.isPlaying() && buttonImage() == R.drawable.btn_play_normal));
        });
    }

    @Test
    public void serviceRestartedBySystemResumesOnlyWhenItWasPlaying() throws Exception {
        // The restart flag is stored through RadioConsts before the service is built.
        // onStartCommand with a null intent is how the system restarts a sticky service.
        new RadioConsts(player).setServiceRestartPlaying(false);
        MusicService restarted = Robolectric.buildService(MusicService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertFalse(MusicService.isPlaying());

        new RadioConsts(player).setServiceRestartPlaying(true);
        restarted = Robolectric.buildService(MusicService.class).create().get();
        restarted.onStartCommand(null, 0, 2);
        // Only with the flag set does the restarted service play.
        assertTrue(MusicService.isPlaying());
        restarted.stopPlaying("Exit");
    }

    @Test
    public void nowPlayingComesFromTheMetadataWithThePlaylist() throws Exception {
        // Waits for metadata to set a current song; its title starts with the backend's song name,
        // and the label shows the whole title.
        assertTrue(AppHost.idleUntil(10000, () -> PlayerActivity.songsPlaylist.getCurrentSong() != null));
        String title = PlayerActivity.songsPlaylist.getCurrentSong().getTitle();
        assertTrue(title.startsWith("MORNING SONG"));
        AppHost.idleFor(300);
        assertEquals(title, ((TextView) player.findViewById(R.id.current_song_title)).getText().toString());
        // The playlist spinner has three rows, the first showing the current song's message text.
        assertTrue(PlayerActivity.songsPlaylist.hasPlaylist());
        Spinner playlist = (Spinner) player.findViewById(R.id.spinner_playlist);
        assertEquals(3, playlist.getAdapter().getCount());
        assertEquals(PlayerActivity.songsPlaylist.getCurrentSong().toMessage(),
                ((TextView) playlist.getAdapter().getView(0, null, playlist).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void pickingAnotherChannelPlaysItsStreamWithItsHeaderMetadata() throws Exception {
        // Opening the channel list shows two channels; the short idle lets the spinner settle
        // before a selection.
        ImageView channels = (ImageView) player.findViewById(R.id.btn_channels);
        channels.performClick();
        Spinner spinner = (Spinner) player.findViewById(R.id.spinner_channels);
        assertEquals(2, spinner.getAdapter().getCount());
        AppHost.idleFor(100);

        // Selecting index 1 makes the rock channel the main one and starts its stream.
        spinner.setSelection(1);
        AppHost.idleFor(300);
        host.deliverServices();
        assertEquals("Radio Demo Rock", player.streamsResponse.getMainChannel().getTitle());
        assertTrue(AppHost.idleUntil(10000, this::playing));
        assertTrue(requests("/rock-hq.ogg") > 0);
        // The rock stream has automatic metadata: the service reads the song from its Ogg header.
        assertTrue(AppHost.idleUntil(10000, () -> {
            // Passes once a notification is posted whose title starts with the song read from the
            // stream's header.
            Notification n = notification();
            return n != null && n.extras.getString(Notification.EXTRA_TITLE, "").startsWith("MORNING SONG");
        }));

        // A stop just before the next song (the backend's songs change every 4 s): no header of
        // that song reaches the service, and the button plays and stops again.
        assertTrue(AppHost.idleUntil(5000, () -> requests("channel=rock") > 0));
        // Picks the first 4 s boundary more than 2.3 s ahead, so the wait below is always over 2
        // s. For example, at now = 10,000 ms: (12,300 / 4000 + 1) * 4000 = 16,000, so the idle
        // lasts 5,700 ms and the stop lands 300 ms before the song change.
        long nextSong = ((System.currentTimeMillis() + 2300) / 4000 + 1) * 4000;
        AppHost.idleFor(nextSong - 300 - System.currentTimeMillis());
        // Metadata requests for the rock channel are counted just before the stop. The 700 ms idle
        // spans the song change, and the count must not grow during it.
        long metadata = requests("channel=rock");
        pressPlay();
        AppHost.idleFor(700);
        assertFalse(MusicService.isPlaying());
        assertEquals(metadata, requests("channel=rock"));
        // The button then plays and stops again as usual.
        pressPlay();
        assertTrue(AppHost.idleUntil(5000, MusicService::isPlaying));
        pressPlay();
        assertFalse(MusicService.isPlaying());
    }
}
