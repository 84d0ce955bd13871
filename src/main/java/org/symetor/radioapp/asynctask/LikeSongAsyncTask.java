/*
 * Adds a song to the user's favourites through Utils.likeSong. The like buttons, given as one view
 * or as a list, are switched to the liked look and locked before the call. They stay that way on
 * success and are switched back on failure. A toast and an analytics event report either outcome.
 * No local database write happens in this class.
 */
package org.symetor.radioapp.asynctask;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.model.Song;
import org.communicorpbulgaria.radioappcore.R;

public class LikeSongAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private PlayerActivity context;
    private Song song;
    private Tracker tracker;
    private int songsCount;
    private ArrayList<ImageView> likeButtons;

    public LikeSongAsyncTask(PlayerActivity context, Song song, Tracker tracker, View likeButton) {
        likeButtons = new ArrayList<>();
        // The single view must be an ImageView, or this cast throws ClassCastException.
        likeButtons.add((ImageView)likeButton);
        setupLike(context,song,tracker);
    }

    public LikeSongAsyncTask(PlayerActivity context, Song song, Tracker tracker, ArrayList<ImageView> likeButtons) {
        this.likeButtons = likeButtons;
        setupLike(context,song,tracker);
    }

    private void setupLike(PlayerActivity context, Song song, Tracker tracker) {
        this.context = context;
        this.song = song;
        this.tracker = tracker;

        // The favourites count is taken when the task is built and is 0 while the shared list is
        // null; it is passed to Utils.likeSong.
        this.songsCount = 0;
        if (PlayerActivity.myFavorites != null) {
            this.songsCount = PlayerActivity.myFavorites.size();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Buttons are marked liked and made unclickable before the request, so a second tap cannot
        // start another like while this one runs.
        for (ImageView button : likeButtons) {
            button.setClickable(false);
            button.setPressed(true);
            button.setSelected(true);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return Utils.likeSong(context, song, songsCount);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            Toast.makeText(context, song.toMessage() + " " + context.getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
            tracker.send(new HitBuilders.EventBuilder().setCategory("ClickButton").setAction("Like").setLabel("Successfully").build());
        } else {
            // Undoes each change made in onPreExecute, in reverse order.
            for (ImageView button : likeButtons) {
                button.setSelected(false);
                button.setPressed(false);
                button.setClickable(true);
            }
            Toast.makeText(context, context.getString(R.string.not_added_to_favorites), Toast.LENGTH_SHORT).show();
            tracker.send(new HitBuilders.EventBuilder().setCategory("ClickButton").setAction("Like").setLabel("Unsuccessfully").build());
        }

    }
}
