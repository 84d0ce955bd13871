/*
 * Static helpers for the player screens: the phone-state permission check and its dialog, like and
 * dislike requests, device identification, and small string and number tools. Like buttons call
 * checkLikeSongPermissions first and only then start a LikeSongAsyncTask. checkSong and likeSong
 * both work on the static PlayerActivity.myFavorites. likeSong and dislikeSong block on the
 * network.
 */
package org.symetor.radioapp.components;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import com.facebook.Profile;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Random;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.asynctask.LikeSongAsyncTask;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.enums.UserPreferences;
import org.symetor.radioapp.model.Song;
import org.communicorpbulgaria.radioappcore.R;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * The request code of the phone-state permission; PlayerActivity.onRequestPermissionsResult
     * loads the favourites on it.
     */
    public static final int LIKE_SONG_PERMISSIONS_REQUEST = 11;

    /**
     * One generator shared by every randomInt call.
     */
    private static final Random random = new Random();

    /**
     * Likes are kept by device id, which needs the phone-state permission.
     */
    public static boolean checkLikeSongPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Explains why the permission is needed; OK asks for it, Log in signs in with Facebook
     * instead.
     */
    public static void showLikeSongPermissions(final PlayerActivity activity, final LoginButton loginButton, final Tracker tracker) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.like_permission_message)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The answer arrives in the activity's permission result with
                        // LIKE_SONG_PERMISSIONS_REQUEST. The analytics event is sent right after
                        // the request, before the user has answered.
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_PHONE_STATE}, LIKE_SONG_PERMISSIONS_REQUEST);
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Permissions")
                                .setAction("Read Phone State - Rationale").build());
                    }
                })
                .setNegativeButton(R.string.login, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Triggers the Facebook LoginButton's own click, starting its login flow
                        // as if the user had tapped it.
                        loginButton.performClick();
                    }
                })
                .show();
    }

    /**
     * Shows the button selected, and no longer clickable, when the song is a favourite.
     */
    public static void checkSong(ImageView like, Song song) {
        // The lookup uses Song.equals against the shared static favourites list.
        boolean liked = PlayerActivity.myFavorites.contains(song);
        like.setSelected(liked);
        like.setPressed(liked);
        // A liked button takes no clicks, so a favourite cannot be liked a second time from it.
        like.setClickable(!liked);
    }

    /**
     * The same permission check as the playlist row listener, but only the one button given is
     * updated.
     */
    public static void clickLikeSong(View likeButton, Song song, PlayerActivity activity, Tracker tracker, LoginButton loginButton) {
        if (!checkLikeSongPermissions(activity)) {
            showLikeSongPermissions(activity, loginButton, tracker);
        } else if (!likeButton.isSelected()) {
            new LikeSongAsyncTask(activity, song, tracker, likeButton).execute();
        }
    }

    /**
     * Sends the like (as the signed-in user, else by device id) and keeps the favourite that the
     * backend answers in the database and PlayerActivity.myFavorites. Runs off the UI thread.
     */
    public static boolean likeSong(PlayerActivity activity, Song song, int songsCount) {
        RadioConsts radioConsts = new RadioConsts(activity);
        String userId = new PrefUtil(activity).getPreference(UserPreferences.UserId);
        Profile profile = Profile.getCurrentProfile();
        // Each value is URL-encoded, and a missing image URL is sent as an empty image parameter.
        // Example: the artist "A & B" is sent as A+%26+B.
        String songParams = "&artist=" + encode(song.getArtist()) + "&song=" + encode(song.getTitle())
                + "&image=" + encode(song.getImageUrl() == null ? "" : song.getImageUrl());
        String url;
        // There are three request kinds. A Facebook profile together with a stored user id uses
        // the user-like URL. Otherwise a song with an id is added by id, and any other song by
        // artist, title and image. Both device paths send getDeviceID as udid.
        if (profile != null && userId != null) {
            url = radioConsts.getUserLikeUrl(song.getSongId(), userId, profile.getId(), songsCount) + songParams;
        } else if (song.hasSongId()) {
            url = radioConsts.getAddFavoriteByIdUrl() + "&udid=" + encode(getDeviceID(activity)) + "&songId=" + song.getSongId();
        } else {
            url = radioConsts.getAddFavoriteUrl() + "&udid=" + encode(getDeviceID(activity)) + songParams;
        }

        String result;
        try {
            result = new kDataDownloader(null, null, url).download(true, activity);
        } catch (UnknownHostException e) {
            return false;
        }
        // A null or whitespace-only body is a failure; download returns null on HTTP errors.
        if (isEmptyString(result)) {
            return false;
        }
        Song favorite;
        try {
            // Dates in the answer must match this pattern. Otherwise Gson throws
            // JsonParseException and false is returned.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            favorite = gson.fromJson(result, Song.class);
        } catch (JsonParseException e) {
            return false;
        }
        // Without a favourite id the like counts as failed, and the caller's song is left
        // unchanged.
        if (favorite == null || isEmptyString(favorite.getFavoriteId())) {
            return false;
        }
        // The favourite id is copied onto the caller's song, which is the id dislikeSong later
        // sends.
        song.setFavoriteId(favorite.getFavoriteId());

        RadioDataSource datasource = new RadioDataSource(activity);
        datasource.open();
        datasource.insertFavorite(favorite);
        datasource.close();
        // The contains check keeps a song that is liked again from appearing twice in myFavorites.
        if (!PlayerActivity.myFavorites.contains(favorite)) {
            PlayerActivity.myFavorites.add(favorite);
        }
        return true;
    }

    /**
     * Asks the backend to remove the favourite; true when it did. Runs off the UI thread.
     */
    public static boolean dislikeSong(PlayerActivity activity, Song song, int songsCount) {
        RadioConsts radioConsts = new RadioConsts(activity);
        String userId = new PrefUtil(activity).getPreference(UserPreferences.UserId);
        Profile profile = Profile.getCurrentProfile();
        String url;
        // Makes the same choice as likeSong between the signed-in user URL and the device-id URL.
        // Removal is by favourite id only; there is no artist-and-title form.
        if (profile != null && userId != null) {
            url = radioConsts.getUserDislikeUrl(song.getFavoriteId(), song.getSongId(), userId, profile.getId(), songsCount);
        } else {
            url = radioConsts.getRemoveFavoriteUrl() + "&udid=" + encode(getDeviceID(activity)) + "&id=" + song.getFavoriteId();
        }

        try {
            String result = new kDataDownloader(null, null, url).download(true, activity);
            // Success needs a JSON object whose success field is true; a missing field reads as
            // false.
            return !isEmptyString(result) && new JSONObject(result).optBoolean("success");
        } catch (UnknownHostException e) {
            return false;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The telephony device id, or the Android id where the device gives none.
     */
    public static String getDeviceID(Context context) {
        String deviceId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without READ_PHONE_STATE this throws SecurityException, and it may also return null.
            // Both cases fall back to the Android id.
            deviceId = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            // no permission: the Android id below is used
        }
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * A random number from min to max, both included.
     */
    public static int randomInt(int min, int max) {
        // Example: randomInt(3, 5) calls nextInt(3), which gives 0 to 2, so the result is 3 to 5.
        // If max is below min the bound is not positive and nextInt throws
        // IllegalArgumentException.
        return min + random.nextInt(max - min + 1);
    }

    public static String removeUTF8BOM(String s) {
        // Only one leading U+FEFF is removed, and null is returned as is.
        if (s != null && s.startsWith("\uFEFF")) {
            return s.substring(1);
        }
        return s;
    }

    public static boolean isEmptyString(String s) {
        // Because of trim, a string of only spaces counts as empty.
        return s == null || s.trim().length() == 0;
    }

    private static String encode(String value) {
        try {
            // Null is encoded as an empty string. UTF-8 is a charset every Java runtime supports,
            // so the catch is not reached in practice.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
