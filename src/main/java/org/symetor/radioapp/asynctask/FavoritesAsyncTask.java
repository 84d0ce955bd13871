/*
 * Rebuilds the shared favourites list, PlayerActivity.myFavorites, from the server or the local
 * database, then refreshes the screens that show it. doInBackground compares the locally stored
 * favourites version with the activity's server version. Logged-in users get an incremental update
 * keyed by profile id, anonymous users get a full list keyed by device id, and in the remaining
 * cases the stored rows are read as they are. Every path that returns true reloads the list from
 * the database. onPostExecute records the outcome in myFavoritesDownloaded and updates the player
 * and favourites fragments when they are attached.
 */
package org.symetor.radioapp.asynctask;

import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;

import com.facebook.Profile;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.UnknownHostException;

import org.symetor.radioapp.FavoritesFragment;
import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.PlayerFragment;
import org.symetor.radioapp.components.PrefUtil;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.database.Version;
import org.symetor.radioapp.enums.UserPreferences;
import org.symetor.radioapp.enums.VersionType;
import org.symetor.radioapp.model.Song;
import org.symetor.radioapp.model.UserUpdatedSongsResponse;
import org.json.JSONArray;
import org.json.JSONException;

public class FavoritesAsyncTask extends AsyncTask<Void, Boolean, Boolean> {

    PlayerActivity activity;

    public FavoritesAsyncTask(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The list is emptied first and filled again from the database further down; this runs on
        // the background thread.
        PlayerActivity.myFavorites.clear();

        RadioDataSource datasource = new RadioDataSource(activity);
        datasource.open();
        Version localVersion = datasource.getVersion(VersionType.Favorites);
        String serverVersion = activity.getFavoritesVersion();
        Profile profile = Profile.getCurrentProfile();
        // Logged-in users always sync; otherwise only when the server version changed
        if (serverVersion != null && (profile != null || localVersion == null || !(localVersion.getValue().equals(serverVersion)))) {
            // Date fields in the downloaded JSON are parsed with this pattern.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

            RadioConsts radioConsts = new RadioConsts(activity);
            String regURL;
            try {
                if (profile != null) {
                    regURL = radioConsts.getUserUpdatedSongsUrl(profile.getId());
                } else {
                    regURL = radioConsts.getFavoritesUrl() + "&udid=" + Utils.getDeviceID(activity);
                }
                kDataDownloader dl = new kDataDownloader(null, null, regURL);
                String result;
                try {
                    result = dl.download(true, activity);
                } catch (UnknownHostException e) {
                    // Every early return closes the data source first, as the final return does.
                    datasource.close();
                    return false;
                }

                if (result != null) {
                    if (profile != null) {
                        // An empty body parses to null and, like no songs, keeps the stored rows.
                        UserUpdatedSongsResponse response = gson.fromJson(result, UserUpdatedSongsResponse.class);
                        if (response != null && response.getSongs() != null) {

                            // Each song is deleted and then reinserted unless the server marks it
                            // deleted. So a song sent with isDeleted true is removed, and any
                            // other song replaces its stored copy.
                            for (Song song : response.getSongs()) {
                                datasource.deleteFavorite(song);
                                if (!song.isDeleted()) {
                                    datasource.insertFavorite(song);
                                }
                            }

                            PrefUtil prefUtil = new PrefUtil(activity);
                            // The logged-in path saves the last like date but never writes the
                            // favourites version; only the anonymous branch below records that
                            // version.
                            prefUtil.savePreference(UserPreferences.LastLikeDate, response.getLastLikeDate());
                        }
                    } else {
                        if (result.length() != 0) {
                            // This path replaces every stored favourite; an empty body keeps the
                            // existing rows but still records the server version, and one that is
                            // no JSON array keeps them too.
                            JSONArray jFavorites = new JSONArray(result);
                            // Rows are removed only after the whole body has parsed as an array,
                            // so a body that fails that parse leaves the table intact.
                            datasource.deleteAllFavorites();
                            for (int i = 0; i < jFavorites.length(); i++) {
                                Song sg = gson.fromJson(
                                        jFavorites.getString(i), Song.class);
                                datasource.insertFavorite(sg);
                            }
                        }

                        if (localVersion == null) {
                            datasource.insertVersion(VersionType.Favorites, serverVersion);
                        } else {
                            datasource.updateVersion(VersionType.Favorites, serverVersion);
                        }
                    }

                    // The shared list is replaced by a fresh read, so both sync paths end with the
                    // list matching the table.
                    PlayerActivity.myFavorites = datasource.getAllFavorites();
                } else {
                    datasource.close();
                    return false;
                }
            } catch (JSONException e) {
                datasource.close();
                return false;
            }
        } else {
            PlayerActivity.myFavorites = datasource.getAllFavorites();
        }

        datasource.close();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (result) {
            PlayerFragment playerFragment = (PlayerFragment)
                    fragmentManager.findFragmentByTag(PlayerActivity.PLAYER_FRAGMENT_TAG);
            // The flag is true only after a run that returned true; any failure clears it.
            PlayerActivity.myFavoritesDownloaded = true;
            if (playerFragment != null) {
                playerFragment.setLikeButtonState();
                playerFragment.updateCurrentSongUI.run();
                playerFragment.setupPlaylist();
            }
        } else {
            PlayerActivity.myFavoritesDownloaded = false;
        }
        // The favourites fragment is repopulated on both outcomes, so after a failure it shows
        // whatever the shared list holds.
        FavoritesFragment favFragment = (FavoritesFragment)
                fragmentManager.findFragmentByTag(PlayerActivity.FAVORITES_FRAGMENT_TAG);
        if (favFragment != null) {
            favFragment.populateFavorites();
        }
    }
}
