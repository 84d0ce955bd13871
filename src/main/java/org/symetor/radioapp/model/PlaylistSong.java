/*
 * A Song shown as a playlist row, paired with a drawable resource id for the row's icon. The JSON
 * constructor reads the plain artist/title keys and takes the icon from the caller. The copy
 * constructor always uses the playlist_now drawable.
 */
package org.symetor.radioapp.model;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.Serializable;

import org.communicorpbulgaria.radioappcore.R;
import org.json.JSONObject;

public class PlaylistSong extends Song implements Serializable {

    private static final long serialVersionUID = 9177292494279171995L;

    private int playlistIconId;

    public PlaylistSong(JSONObject curr, int playlistIconId) {
        super(curr, false);
        setPlaylistIconId(playlistIconId);
    }

    public PlaylistSong(Song song) {
        super(song);
        setPlaylistIconId(R.drawable.playlist_now);
    }

    /**
     * Picasso loads the stored drawable id into the given view; the Context is needed only for
     * Picasso.with.
     */
    public void setPlaylistIcon(Context context, ImageView imageView) {
        Picasso.with(context).load(playlistIconId).into(imageView);
    }

    private void setPlaylistIconId(int playlistIconId) {
        this.playlistIconId = playlistIconId;
    }
}
