/*
 * getView and getDropDownView both go through getRow, so the spinner's closed item and its open
 * rows are built the same way. getRow reuses convertView when given and fills the icon and text
 * from the PlaylistSong. It also sets the like button from the favourites list. A click on that
 * button either shows the permission dialog or starts a LikeSongAsyncTask with every button that
 * should show the like.
 */
package org.symetor.radioapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.asynctask.LikeSongAsyncTask;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.model.PlaylistSong;
import org.symetor.radioapp.model.SongsPlaylist;
import org.communicorpbulgaria.radioappcore.R;

/**
 * Rows of the playlist spinner: the song's icon, "SONG - ARTIST" and a like button. Liking the
 * song on air marks the player's like button too.
 */
public class PlaylistAdapter extends ArrayAdapter<PlaylistSong> {

    private PlayerActivity activity;
    private int layout;
    private SongsPlaylist songsPlaylist;
    /**
     * The player's own like button for the song on air. It is added to the buttons a like updates
     * when the clicked row is that song.
     */
    private ImageView like;
    /**
     * Passed to the permission dialog, whose Log in choice clicks it.
     */
    private LoginButton loginButton;
    private Tracker tracker;

    public PlaylistAdapter(PlayerActivity activity, int layout, SongsPlaylist songsPlaylist,
                           ImageView like, LoginButton loginButton, Tracker tracker) {
        super(activity, layout, songsPlaylist.getPlaylist());
        this.activity = activity;
        this.layout = layout;
        this.songsPlaylist = songsPlaylist;
        this.like = like;
        this.loginButton = loginButton;
        this.tracker = tracker;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    private View getRow(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(layout, parent, false);
        }
        final PlaylistSong song = getItem(position);
        song.setPlaylistIcon(activity, (ImageView) row.findViewById(R.id.icon));
        ((TextView) row.findViewById(R.id.row_title)).setText(song.toMessage());

        ImageView rowLike = (ImageView) row.findViewById(R.id.btn_row_like);
        rowLike.setVisibility(View.VISIBLE);
        // A recycled row still shows the previous song's like state, so the selected and clickable
        // state is recomputed from the favourites on every bind.
        Utils.checkSong(rowLike, song);
        rowLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission only the dialog appears and nothing is sent. With it, an
                // already selected button (a favourite) sends nothing again.
                if (!Utils.checkLikeSongPermissions(activity)) {
                    Utils.showLikeSongPermissions(activity, loginButton, tracker);
                } else if (!v.isSelected()) {
                    ArrayList<ImageView> likeButtons = new ArrayList<>();
                    likeButtons.add((ImageView) v);
                    // Example: liking a row whose song is also on air updates both that row's
                    // button and the player's button. Any other row updates only itself.
                    if (song.equals(songsPlaylist.getCurrentSong())) {
                        likeButtons.add(like);
                    }
                    new LikeSongAsyncTask(activity, song, tracker, likeButtons).execute();
                }
            }
        });
        return row;
    }
}
