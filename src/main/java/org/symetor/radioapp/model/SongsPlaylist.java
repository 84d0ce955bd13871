package org.symetor.radioapp.model;

import java.util.ArrayList;

import org.communicorpbulgaria.radioappcore.R;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The song on air and, for playlist channels, the songs around it.
 */
public class SongsPlaylist {

    private Song currentSong;
    private ArrayList<PlaylistSong> playlist = new ArrayList<PlaylistSong>();

    public Song getCurrentSong() {
        return currentSong;
    }

    public void setCurrentSong(Song currentSong) {
        this.currentSong = currentSong;
    }

    public ArrayList<PlaylistSong> getPlaylist() {
        return playlist;
    }

    /**
     * Reads the metadata answer of a playlist channel: current_artist and current_song (with id
     * and image) are the song on air, listed first with the playlist_now icon; the "playlist"
     * array holds the songs played before it, listed after with the playlist_played icon.
     */
    public void setAllSongs(JSONObject curr) {
        currentSong = new Song(curr, true);
        ArrayList<PlaylistSong> songs = new ArrayList<PlaylistSong>();
        songs.add(new PlaylistSong(currentSong));
        JSONArray jSongs = curr.optJSONArray("playlist");
        for (int i = 0; jSongs != null && i < jSongs.length(); i++) {
            songs.add(new PlaylistSong(jSongs.optJSONObject(i), R.drawable.playlist_played));
        }
        // Replaced whole, so a reader on the UI thread never sees a half-filled list.
        playlist = songs;
    }

    public boolean hasPlaylist() {
        return playlist.size() > 1;
    }

    public void setPlaylistDisabled() {
        playlist = new ArrayList<PlaylistSong>();
    }
}
