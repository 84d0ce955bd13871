/*
 * Reads app configuration from string resources and builds the backend request URLs from it. Each
 * API URL carries the query string from getUrlAppSecret, so the app id and secret resources go
 * with every request. Feature switches are resource strings that count as on only when equal to
 * "1". Two methods keep a restart-playing flag in the default SharedPreferences, and
 * getUserUpdatedSongsUrl reads stored user values through PrefUtil.
 */
package org.symetor.radioapp.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.symetor.radioapp.enums.UserPreferences;
import org.symetor.radioapp.model.Stream;
import org.communicorpbulgaria.radioappcore.R;

public class RadioConsts {
    private Context context;

    public RadioConsts(Context context) {
        this.context = context;
    }

    public final String getAppSecret() {
        return context.getResources().getString(R.string.APP_SECRET);
    }

    public final String getAppId() {
        return context.getResources().getString(R.string.APP_ID);
    }

    public final String getUrlAppSecret() {
        // Example: app id "7" and secret "s" give "app_id=7&app_secret=s". The URLs put this right
        // after "?" or another parameter, so anything added later starts with "&".
        return "app_id=" + getAppId() + "&app_secret=" + getAppSecret();
    }

    public final String getAppName() { return context.getResources().getString(R.string.app_name);}

    public final String getCurrentShow() {
        // The app name and the meta title are joined by a newline, so they appear on two lines.
        return getAppName() + "\n" + context.getResources().getString(R.string.app_metatitle);
    }

    public final String getScheduleUrl() {
        return "http://remote.radio-backend.example/api/schedule/get?" + getUrlAppSecret() + "&day=1";
    }

    public final String getFavoritesUrl() {
        return "http://remote.radio-backend.example/api/favorite/get?" + getUrlAppSecret();
    }

    public final String getUserUpdatedSongsUrl(String loginId) {
        PrefUtil prefUtil = new PrefUtil(context);
        // The last like date and user id come from values saved through PrefUtil. If either was
        // never saved, string concatenation puts the literal text "null" into the URL.
        String date = prefUtil.getPreference(UserPreferences.LastLikeDate);
        String userId = prefUtil.getPreference(UserPreferences.UserId);
        return "http://remote.radio-backend.example/api/user/getUserUpdatedSongs?" + getUrlAppSecret() + "&userId=" + userId + "&date=" + date + "&loginId=" + loginId;
    }

    public final String getUserLikeUrl(String songId, String userId, String loginId, int songsCount) {
        // Parameters are inserted as given, with no URL encoding, so callers must pass values
        // already valid in a query string. songsCount is sent under the name likesCount.
        return "http://remote.radio-backend.example/api/user/likeSong?" + getUrlAppSecret() + "&songId=" + songId + "&userId=" + userId + "&loginId=" + loginId + "&likesCount=" + Integer.toString(songsCount);
    }

    public final String getUserDislikeUrl(String id, String songId, String userId, String loginId, int songsCount) {
        // Same parameters as getUserLikeUrl, with an extra id placed first.
        return "http://remote.radio-backend.example/api/user/dislikeSong?" + getUrlAppSecret() + "&id=" + id + "&songId=" + songId + "&userId=" + userId + "&loginId=" + loginId + "&likesCount=" + Integer.toString(songsCount);
    }

    public final String getLoginUrl(String udid, String loginId) {
        return "http://remote.radio-backend.example/api/user/login?" + getUrlAppSecret() + "&udid=" + udid + "&loginId=" + loginId;
    }

    public final String getBannerUrl() {
        return "http://remote.radio-backend.example/api/ad/getcampaign?" + getUrlAppSecret() + "&app_type=mobile";
    }

    public final String getLastUpdates() {
        return "http://remote.radio-backend.example/api/application/lastUpdates?" + getUrlAppSecret();
    }

    public final String getAboutUrl() {
        return "http://remote.radio-backend.example/api/page/content?" + getUrlAppSecret() + "&page_name=about";
    }

    public final String getContactsUrl() {
        return "http://remote.radio-backend.example/api/application/info?" + getUrlAppSecret();
    }

    public final String getStreamsUrl() {
        // Here Connection=Android comes before the credentials rather than after them.
        return "http://remote.radio-backend.example/api/application/streamChannel?" + "Connection=Android&" + getUrlAppSecret();
    }

    public final String getBrandingUrl() {
        // Same endpoint and parameters as getBannerUrl, with an extra ad_type=4 appended.
        return "http://remote.radio-backend.example/api/ad/getcampaign?" + getUrlAppSecret() + "&app_type=mobile&ad_type=4";
    }

    public final String getOnAirUrl() {
        return "http://remote.radio-backend.example/api/schedule/onair?" + getUrlAppSecret();
    }

    public final String getAddFavoriteByIdUrl() {
        return "http://remote.radio-backend.example/api/favorite/likeById?" + getUrlAppSecret();
    }

    public final String getAddFavoriteUrl() {
        return "http://remote.radio-backend.example/api/favorite/like?" + getUrlAppSecret();
    }

    public final String getRemoveFavoriteUrl() {
        return "http://remote.radio-backend.example/api/favorite/dislike?" + getUrlAppSecret();
    }

    public final String getPushNotificationUrl(int notificationId) {
        // Integer.toString writes the id in decimal, and it is sent as phone_notification_id.
        return "http://remote.radio-backend.example/api/pushNotification/get?" + getUrlAppSecret() + "&phone_notification_id=" + Integer.toString(notificationId);
    }

    public final String getLastActivePushNotificationUrl() {
        return "http://remote.radio-backend.example/api/pushNotification/lastActive?" + getUrlAppSecret();
    }

    private final String getDefaultStreamUrl() { return context.getResources().getString(R.string.DEFAULT_STREAM_URL); }

    public final Stream getDefaultStream() {
        // A new Stream is built on every call from the DEFAULT_STREAM_URL resource, typed
        // application/ogg, with its metadata flag taken from hasMetaAuto.
        return new Stream("Default OGG", getDefaultStreamUrl(), "application/ogg", hasMetaAuto());
    }

    /**
     * This uses the APP_NAME resource, not app_name as getAppName does.
     */
    public final String getDefaultMetadataUrl() { return "http://meta.radio-backend.example/?radio=" + context.getResources().getString(R.string.APP_NAME); }

    public final String getFbFakeShareUrl() { return context.getResources().getString(R.string.FB_FAKE_SHARE_URL); }

    public final String getFbImageUrl() { return context.getResources().getString(R.string.FB_IMAGE_URL); }

    /**
     * True for any non-empty LIVE_TV_URL resource; an empty string turns live TV off.
     */
    public final boolean hasLiveTv() { return getLiveTvUrl().length() > 0; }
    public final String getLiveTvUrl() { return context.getResources().getString(R.string.LIVE_TV_URL); }

    public final String getAppPassword() { return context.getResources().getString(R.string.APP_PASSWORD); }

    /**
     * Only "1" turns the flag on; "true", "yes" or an empty resource all read as false. The three
     * flags below follow the same rule.
     */
    public final boolean hasMetaAuto() { return context.getResources().getString(R.string.HAS_METADATA_AUTO).equalsIgnoreCase("1"); }

    public final boolean hasSchedule() { return context.getResources().getString(R.string.HAS_SCHEDULE).equalsIgnoreCase("1"); }

    public final boolean hasChannels() { return context.getResources().getString(R.string.HAS_CHANNELS).equalsIgnoreCase("1"); }

    public final boolean hasPlaylist() { return context.getResources().getString(R.string.HAS_PLAYLIST).equalsIgnoreCase("1"); }

    public final String getSiteDomain() {
        return context.getResources().getString(R.string.SITE_URL).replaceFirst("http://", "");
    }

    public final String getPpGemiusIdentifier() {
        return context.getResources().getString(R.string.PP_GEMIUS_IDENTIFIER);
    }

    public void setServiceRestartPlaying(boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(context.getString(R.string.shared_preference_restart_playing), value);
        // commit() writes synchronously before returning, unlike the apply() used in PrefUtil.
        editor.commit();
    }

    public boolean getServiceRestartPlaying() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The key comes from a resource string shared with the setter, and the result is false
        // when the flag was never set.
        return sharedPref.getBoolean(context.getString(R.string.shared_preference_restart_playing), false);
    }
}
