/*
 * Signs the user out locally: it empties the shared favourites list and deletes every favourite
 * row in the background, then returns to the player fragment and unlocks the like button.
 */
package org.symetor.radioapp.asynctask;

import android.os.AsyncTask;
import android.view.View;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.database.RadioDataSource;

public class LogoutAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private PlayerActivity activity;
    private View likeButton;

    public LogoutAsyncTask(PlayerActivity activity, View likeButton) {
        this.activity = activity;
        this.likeButton = likeButton;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The list is cleared on the background thread, and the task always returns true.
        PlayerActivity.myFavorites.clear();
        RadioDataSource dataSource = new RadioDataSource(activity);
        dataSource.open();
        dataSource.deleteAllFavorites();
        dataSource.close();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        activity.returnToPlayerFragment();
        // This reset undoes the liked state that the like and login tasks set on the button.
        if (likeButton != null) {
            likeButton.setSelected(false);
            likeButton.setPressed(false);
            likeButton.setClickable(true);
        }
    }
}
