/*
 * Song metadata (artist, title, image URL, favorite id, song id, last-updated date, deleted flag)
 * built from a JSON feed, an Ogg player's title, another Song or explicit values. Artist and title
 * always pass through setters that upper-case, trim and strip a BOM, with " " marking a blank.
 * Their getters turn a null into " ". Equality and hashing use only artist and title, so the id,
 * date and image don't affect set or list lookups. The Gson annotations map the JSON keys song,
 * last_updated, id and song_id onto the fields.
 */
package org.symetor.radioapp.model;

import android.content.Context;
import android.content.res.Resources;
import android.webkit.URLUtil;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.droidlabs.audio.ogg.OggStreamPlayer;

import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.Utils;
import org.communicorpbulgaria.radioappcore.R;
import org.json.JSONObject;

public class Song implements Serializable {

    private static final long serialVersionUID = 9208461394762658793L;

    @SerializedName("song")
    private String title;
    private String artist;
    private String image;
    @SerializedName("last_updated")
    private java.util.Date lastUpdated;
    @SerializedName("id")
    private String favoriteId;
    @SerializedName("song_id")
    private String songId;
    private boolean isDeleted;

    /**
     * The date text must match "yyyy-MM-dd HH:mm:ss"; if parsing fails, lastUpdated stays null.
     */
    public Song(String artist, String song, String favoriteId, String lastUpdated) {
        setArtist(artist);
        setTitle(song);
        setLastUpdated(lastUpdated);
        this.favoriteId = favoriteId;
    }

    public Song(String artist, String song, String favoriteId, Date lastUpdated) {
        setArtist(artist);
        setTitle(song);
        setLastUpdated(lastUpdated);
        this.favoriteId = favoriteId;
    }

    public Song(String artist, String song, int favoriteId, Date lastUpdated) {
        setArtist(artist);
        setTitle(song);
        setLastUpdated(lastUpdated);
        setFavoriteId(favoriteId);
    }

    public Song(String artist, String song, int favoriteId, Date lastUpdated, int songId,
                String image) {
        setArtist(artist);
        setTitle(song);
        setLastUpdated(lastUpdated);
        setFavoriteId(favoriteId);
        setImageUrl(image);
        setSongId(songId);
    }

    /**
     * Stamps lastUpdated with the current time, so date-based getters and compareByLastUpdated
     * work on this instance.
     */
    public Song(String artist, String title, String favoriteId) {
        setArtist(artist);
        setTitle(title);
        this.lastUpdated = new Date();
        this.favoriteId = favoriteId;
    }

    /**
     * Splits the player's title at the first " - ": "Abba - Waterloo" gives artist "ABBA" and
     * title "WATERLOO", and any later " - " stays in the title. Without the delimiter, the artist
     * comes from the player. With a null player or title, both fields stay null and the getters
     * return " ".
     */
    public Song(OggStreamPlayer oplayer) {
        if (oplayer != null) {
            String songText = oplayer.getTitle();
            if (songText != null) {
                if (songText.contains(" - ")) {
                    setArtist(songText.substring(0, songText.indexOf(" - ")));
                    setTitle(songText.substring(songText.indexOf(" - ") + 3));
                } else {
                    setArtist(oplayer.getArtist());
                    setTitle(songText);
                }
            }
        }
    }

    /**
     * Sets the fields directly, so the artist skips normalisation and the title is "" rather than
     * the " " blank marker.
     */
    public Song(String artist) {
        this.artist = artist;
        this.title = "";
    }

    public Song(String artist, String title) {
        setArtist(artist);
        setTitle(title);
    }

    /**
     * The current flag chooses between the current_artist/current_song keys and the artist/title
     * keys. A missing key yields "" from optString, which is not treated as blank. An image of ""
     * then fails getImageUrl's length check.
     */
    public Song(JSONObject curr, boolean current) {
        if (current) {
            setArtist(curr.optString("current_artist"));
            setTitle(curr.optString("current_song"));
        } else {
            setArtist(curr.optString("artist"));
            setTitle(curr.optString("title"));
        }
        setSongId(curr.optString("id"));
        setImageUrl(curr.optString("image"));
    }

    /**
     * Copies only artist, title, song id and image; favoriteId, lastUpdated and the deleted flag
     * stay unset.
     */
    public Song(Song song) {
        setArtist(song.getArtist());
        setTitle(song.getTitle());
        setSongId(song.getSongId());
        setImageUrl(song.getImageUrl());
    }

    public String getFavoriteId() {
        return favoriteId;
    }

    public void setFavoriteId(String favoriteId) {
        this.favoriteId = favoriteId;
    }

    public void setFavoriteId(int favoriteId) {
        this.favoriteId = Integer.toString(favoriteId);
    }

    public java.util.Date getLastUpdated() {
        return lastUpdated;
    }

    /**
     * A new SimpleDateFormat on each call avoids sharing that non-thread-safe class between
     * threads; lastUpdated must be non-null.
     */
    public String getLastUpdatedString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return sdf.format(lastUpdated);
    }

    public long getLastUpdatedTime() {
        return lastUpdated.getTime();
    }

    /**
     * On a ParseException the trace is printed and the previous date is kept.
     */
    public void setLastUpdated(String lastUpdated) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            this.lastUpdated = sdf.parse(lastUpdated);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getArtist() {
        return artist == null ? " " : artist;
    }

    /**
     * Example: "  abba " becomes "ABBA" using the default locale; null or exactly " " becomes the
     * blank marker " ".
     */
    public void setArtist(String artist) {
        if (artist != null && !" ".equals(artist)) {
            this.artist =
                    Utils.removeUTF8BOM(artist.toUpperCase(Locale.getDefault()).trim());
        } else {
            this.artist = " ";
        }

    }

    public String getTitle() {
        return title == null ? " " : title;
    }

    public void setTitle(String title) {
        if (title != null && !" ".equals(title)) {
            this.title =
                    Utils.removeUTF8BOM(title.toUpperCase(Locale.getDefault()).trim());
        } else {
            this.title = " ";
        }
    }

    /**
     * The raw image is returned only if it is longer than five characters and URLUtil accepts it;
     * otherwise null, which drives hasImage and the share fallback.
     */
    public String getImageUrl() {
        return image != null && image.length() > 5 && URLUtil.isValidUrl(image) ? image : null;
    }

    public boolean hasImage() {
        return getImageUrl() != null;
    }

    /**
     * Falls back to the station's Facebook image URL from RadioConsts when there is no usable
     * image.
     */
    public String getShareImageUrl(RadioConsts radioConsts) {
        return hasImage() ? image : radioConsts.getFbImageUrl();
    }

    public void setImageUrl(String image) {
        this.image = image;
    }

    /**
     * Title comes first, then artist: "WATERLOO - ABBA".
     */
    public String toMessage() {
        String dlm = " - ";
        return getTitle() + dlm + getArtist();
    }

    public String toShareMessage(Context context) {
        Resources resources = context.getResources();
        return this.toMessage() + " " + resources.getString(R.string.on_union) + " " + resources.getString(R.string.app_name);
    }

    @Override
    public String toString() {
        String dlm = "\n";
        return getTitle() + dlm + getArtist();
    }

    /**
     * Both songs need a non-null lastUpdated.
     */
    public int compareByLastUpdated(Song other) {
        return (this.getLastUpdated()).compareTo(other.getLastUpdated());
    }

    /**
     * Hashes only the lengths, so it stays consistent with equals, which compares equal-length
     * strings ignoring case. Null counts as 1, matching the length of getArtist's " ". Example:
     * "AB" and "CDE" give (31+2)*31+3 = 1026.
     */
    @Override
    public int hashCode() {
        int result = 1;
        if (artist == null) result = result * 31 + 1;
        else result = result * 31 + artist.length();

        if (title == null) result = result * 31 + 1;
        else result = result * 31 + title.length();

        return result;
    }

    /**
     * Null or non-Song arguments fail instanceof and give false; ids, date, image and the deleted
     * flag are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = obj instanceof Song;

        if (result && obj != this) {
            Song song = (Song) obj;
            result = (this.getArtist()).equalsIgnoreCase(song.getArtist()) && (this.getTitle()).equalsIgnoreCase(song.getTitle());
        }
        return result;
    }

    public String getSongId() {
        return songId;
    }

    public boolean hasSongId() {
        return !Utils.isEmptyString(songId);
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public void setSongId(int songId) {
        this.songId = Integer.toString(songId);
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }
}
