/*
 * Removes a song from the user's favourites. onPreExecute locks the button and shows a progress
 * dialog. doInBackground calls Utils.dislikeSong and, only if that succeeds, deletes the song's
 * row from the local database. onPostExecute then updates the list adapter, the shown count and
 * the analytics tracker on success, or re-enables the button on failure.
 */
package org.symetor.radioapp.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.adapter.SongItemAdapter;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.model.Song;
import org.communicorpbulgaria.radioappcore.R;

public class DislikeSongAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private PlayerActivity context;
    private Song song;
    private SongItemAdapter adapter;
    private Tracker tracker;
    private ProgressDialog dialog;
    private ImageButton button;
    private int songsCount;

    public DislikeSongAsyncTask(PlayerActivity context, Song song,
                                SongItemAdapter adapter, Tracker tracker, ImageButton button) {
        this.context = context;
        this.song = song;
        this.adapter = adapter;
        this.tracker = tracker;
        this.button = button;

        // The favourites count is taken when the task is built, not when it runs, and is 0 while
        // the shared list is null.
        this.songsCount = 0;
        if (PlayerActivity.myFavorites != null) {
            this.songsCount = PlayerActivity.myFavorites.size();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        button.setPressed(true);
        button.setClickable(false);

        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.remove_of_favorites_dialog));
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The local row is deleted only after the remote call reports success, so a failed call
        // leaves the database unchanged.
        boolean result = Utils.dislikeSong(context, song, songsCount);
        if (result) {
            RadioDataSource datasource = new RadioDataSource(context);
            datasource.open();
            datasource.deleteFavorite(song);
            datasource.close();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        dialog.dismiss();
        if (result) {
            // The adapter is changed only here on the UI thread, never from doInBackground.
            adapter.remove(song);
            adapter.notifyDataSetChanged();

            Toast.makeText(context, song.toMessage() + " " + context.getString(R.string.remove_of_favorites), Toast.LENGTH_SHORT).show();

            tracker.send(new HitBuilders.EventBuilder().setCategory("ClickButton").setAction("Dislike").setLabel("Successfully").build());

            TextView songsCountView = (TextView) context.findViewById(R.id.songsCount);
            if (songsCountView != null) {
                // The shown number is parsed and lowered by one, so a view showing 12 then shows
                // 11. The view may be absent from the current layout, hence the null check.
                songsCountView.setText(String.valueOf(Integer.parseInt(songsCountView.getText().toString()) - 1));
            }
        } else {
            // Only clickability is restored; the pressed state set in onPreExecute is left as it
            // is.
            button.setClickable(true);
            Toast.makeText(context, context.getString(R.string.not_remove_of_favorites), Toast.LENGTH_SHORT).show();
            tracker.send(new HitBuilders.EventBuilder().setCategory("ClickButton").setAction("Dislike").setLabel("Unsuccessfully").build());
        }
    }
}
