/*
 * Binds Song items to rows of the given layout, and whether btn_remove_favorite exists tells which
 * layout is in use. In the full row a click on remove starts a DislikeSongAsyncTask, handing it
 * this adapter and the pressed button.
 */
package org.symetor.radioapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.asynctask.DislikeSongAsyncTask;
import org.symetor.radioapp.model.Song;
import org.communicorpbulgaria.radioappcore.R;

/**
 * Rows of the favourites list: single_favorite with title, artist and a remove button, or the
 * none_favorite row whose text is the placeholder song's artist.
 */
public class SongItemAdapter extends ArrayAdapter<Song> {

    private PlayerActivity activity;
    private int layout;
    private Tracker tracker;

    public SongItemAdapter(PlayerActivity activity, int layout, ArrayList<Song> songs, Tracker tracker) {
        super(activity, layout, songs);
        this.activity = activity;
        this.layout = layout;
        this.tracker = tracker;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(layout, parent, false);
        }
        final Song song = getItem(position);
        TextView tvTitle = (TextView) row.findViewById(R.id.favorite_title);
        ImageButton remove = (ImageButton) row.findViewById(R.id.btn_remove_favorite);
        // A layout without the remove button is taken as the placeholder row. Only the artist text
        // is set and no listener is attached.
        if (remove == null) {
            tvTitle.setText(song.getArtist());
            return row;
        }
        tvTitle.setText(song.getTitle());
        ((TextView) row.findViewById(R.id.favorite_artist)).setText(song.getArtist());
        remove.setClickable(true);
        // A new listener is set on every bind. A recycled row therefore removes the song it now
        // shows, not the one it showed before.
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DislikeSongAsyncTask(activity, song, SongItemAdapter.this, tracker, (ImageButton) v).execute();
            }
        });
        return row;
    }
}
