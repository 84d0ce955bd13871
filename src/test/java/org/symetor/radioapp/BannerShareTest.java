/*
 * Drives the launched player against the backend to check the banner and the share dialog. The
 * banner must be fetched together with an impression request, take part in the ViewFlipper's
 * rotation and open its click URL. Sharing must build a chooser with the song's text, reach the
 * Facebook button's target only when one resolves, and do nothing without a current song.
 */
package org.symetor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.symetor.radioapp.model.Song;
import org.communicorpbulgaria.radioappcore.R;

/**
 * The banner, and sharing a song.
 */
public class BannerShareTest extends HostedTest {

    private PlayerActivity player;

    @Before
    public void launch() throws Exception {
        player = host.launch();
        // The banner image and the song on air both arrive asynchronously, so each test waits up
        // to ten seconds for them.
        AppHost.idleUntil(10000, () -> player.bannerBitmap != null && PlayerActivity.songsPlaylist.getCurrentSong() != null);
    }

    @Test
    public void bannerIsShownFlippedWithTheArtAndOpensItsClickUrl() {
        assertNotNull(player.bannerBitmap);
        assertTrue(requests("/img/banner.png") > 0);
        assertTrue(requests("ad/impression") > 0);

        ViewFlipper flipper = (ViewFlipper) player.findViewById(R.id.viewFlipper);
        int shown = flipper.getDisplayedChild();
        // Advancing the main looper by six seconds must let the flipper change child at least
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNotEquals(shown, flipper.getDisplayedChild());

        player.findViewById(R.id.radio_banner).performClick();
        // The click is expected to start an ACTION_VIEW intent whose data is the banner's click
        // URL.
        Intent click = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals("http://www.radio-backend.example/campaign", click.getDataString());
    }

    @Test
    public void shareOffersOtherWithTheSongAndFacebookOnlyToAFacebookApp() {
        Song song = PlayerActivity.songsPlaylist.getCurrentSong();
        player.findViewById(R.id.btn_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_other).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a dash and the artist, followed by the station suffix.
        assertEquals(song.getTitle() + " - " + song.getArtist() + " on Radio Demo", share.getStringExtra(Intent.EXTRA_TEXT));

        player.findViewById(R.id.btn_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_facebook).performClick();
        // With no Facebook package able to take ACTION_SEND text, the Facebook button starts
        // nothing.
        assertNull(shadowOf(player).getNextStartedActivity());

        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.name = "com.facebook.composer.ShareActivity";
        facebook.activityInfo.applicationInfo = new ApplicationInfo();
        facebook.activityInfo.applicationInfo.packageName = "com.facebook.katana";
        // Registers a text/plain ACTION_SEND handler in the Facebook package, so the next Facebook
        // share resolves to it.
        shadowOf(player.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);
        player.findViewById(R.id.btn_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_facebook).performClick();
        Intent toFacebook = shadowOf(player).getNextStartedActivity();
        assertEquals("com.facebook.katana", toFacebook.getComponent().getPackageName());
        // The text of that share begins with the FB_FAKE_SHARE_URL string.
        assertTrue(toFacebook.getStringExtra(Intent.EXTRA_TEXT).startsWith(player.getString(R.string.FB_FAKE_SHARE_URL)));

        PlayerActivity.songsPlaylist.setCurrentSong(null);
        Dialog last = ShadowDialog.getLatestDialog();
        player.findViewById(R.id.btn_share).performClick();
        // With no current song, the share button opens no new dialog, so the latest dialog stays
        // the same one.
        assertEquals(last, ShadowDialog.getLatestDialog());
    }
}
