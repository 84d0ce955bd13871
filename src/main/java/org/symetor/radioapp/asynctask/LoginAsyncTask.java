/*
 * Signs the user in on the server and merges the favourites it returns with the local ones.
 * onPreExecute clears myFavoritesDownloaded. doInBackground downloads login data for this device
 * and login id, adds each returned song not already held to the shared list and the database, and
 * saves the user id and last like date. onPostExecute sets the flag again, marks the like button
 * if the current song was among the returned songs, and returns to the player fragment. A failed
 * run leaves the flag false and changes no screen.
 */
package org.symetor.radioapp.asynctask;

import android.os.AsyncTask;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.UnknownHostException;
import java.util.HashSet;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.PlayerFragment;
import org.symetor.radioapp.components.PrefUtil;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.enums.UserPreferences;
import org.symetor.radioapp.model.LoginInfo;
import org.symetor.radioapp.model.Song;

public class LoginAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private PlayerActivity activity;
    private String loginId;
    private boolean isLiked;
    private View likeButton;
    private Song currentSong;

    public LoginAsyncTask(PlayerActivity activity, String loginId, Song currentSong, View likeButton) {
        this.activity = activity;
        this.loginId = loginId;
        this.likeButton = likeButton;
        this.currentSong = currentSong;
        this.isLiked = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The flag is false for the whole run and becomes true only in onPostExecute after a
        // success.
        PlayerActivity.myFavoritesDownloaded = false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        RadioDataSource dataSource = new RadioDataSource(activity);
        dataSource.open();
        // Date fields in the login JSON are parsed with this pattern.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

        try {
            RadioConsts radioConsts = new RadioConsts(activity);
            String regURL = radioConsts.getLoginUrl(Utils.getDeviceID(activity), loginId);
            kDataDownloader dl = new kDataDownloader(null, null, regURL);

            String result;
            try {
                result = dl.download(true, activity);
            } catch (UnknownHostException e) {
                dataSource.close();
                return false;
            }

            // A null body ends in false, while an empty body skips the merge and still ends in
            // true.
            if (result == null) {
                dataSource.close();
                return false;
            }


            if (result.length() != 0) {
                LoginInfo loginInfo = gson.fromJson(result, LoginInfo.class);

                // Membership is tested against a copy of the list, which relies on Song's equals
                // and hashCode. A song equal to one already held is neither added nor inserted
                // again.
                HashSet<Song> myFavorites = new HashSet<>(PlayerActivity.myFavorites);

                for (Song song : loginInfo.getSongs()) {
                    if (!myFavorites.contains(song)) {
                        PlayerActivity.myFavorites.add(song);
                        dataSource.insertFavorite(song);
                    }
                    // currentSong is null while nothing has played; then no song is the liked one.
                    if (song.equals(currentSong)) {
                        this.isLiked = true;
                    }
                }

                PrefUtil prefUtil = new PrefUtil(activity);
                prefUtil.savePreference(UserPreferences.UserId, loginInfo.getId());
                prefUtil.savePreference(UserPreferences.LastLikeDate, loginInfo.getLastLikeDate());
            }
        } catch (Exception e) {
            // Any failure in parsing or merging, such as malformed JSON or a missing song list,
            // ends here with false after the source is closed. Songs merged before the failure
            // stay in the list and the database.
            dataSource.close();
            return false;
        }

        dataSource.close();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            PlayerActivity.myFavoritesDownloaded = true;

            // isLiked is set only in doInBackground, so it reflects the songs returned by this
            // login.
            if (isLiked && likeButton != null) {
                likeButton.setSelected(true);
                likeButton.setPressed(true);
                likeButton.setClickable(false);
            }
            activity.returnToPlayerFragment();
            PlayerFragment playerFragment = (PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag(PlayerActivity.PLAYER_FRAGMENT_TAG);
            if (playerFragment != null) {
                playerFragment.setLikeButtonState();
            }
        }
    }
}
