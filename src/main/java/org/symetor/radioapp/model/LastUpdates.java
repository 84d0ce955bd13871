package org.symetor.radioapp.model;

import com.google.gson.annotations.SerializedName;

/**
 * The server's versions: favourites of this device and the channel list.
 */
public class LastUpdates {

    @SerializedName("favorites_version")
    private String favoritesVersion;
    @SerializedName("channels_last_update")
    private String channelsLastUpdate;

    public String getFavoritesVersion() {
        return favoritesVersion;
    }

    public String getChannelsLastUpdate() {
        return channelsLastUpdate;
    }
}
