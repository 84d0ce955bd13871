/*
 * Fetches the name of the show now on air and hands it to the player activity. doInBackground
 * reads the show key of the downloaded JSON object into the static PlayerActivity.currentShow.
 * onPostExecute then runs the activity's updateCurrentShowUI and clears the shared
 * updateCurrentShow flag; any failure sets that flag instead.
 */
package org.symetor.radioapp.asynctask;

import android.os.AsyncTask;

import java.net.UnknownHostException;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.kDataDownloader;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentShowAsyncTask extends AsyncTask<Void, Void, Boolean> {

    PlayerActivity activity;

    public CurrentShowAsyncTask(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            RadioConsts radioConsts = new RadioConsts(activity);
            String regURL = radioConsts.getOnAirUrl();
            kDataDownloader dl = new kDataDownloader(null, null, regURL);

            String result;
            try {
                result = dl.download(true, activity);
            } catch (UnknownHostException e) {
                return false;
            }

            if (result != null && result.length() > 0) {
                // A body that is not a JSON object throws JSONException and ends in false; a
                // missing show key stores an empty string.
                JSONObject curr = new JSONObject(result);
                curr.optString("time_start");
                String show = curr.optString("show");
                PlayerActivity.currentShow = show;
                return true;
            } else {
                // no connection
                return false;
            }
        } catch (JSONException e) {
            // something went wrong!
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            // The UI runnable runs here on the main thread, after currentShow has been written in
            // the background.
            activity.updateCurrentShowUI.run();
            PlayerActivity.updateCurrentShow = false;
        } else {
            PlayerActivity.updateCurrentShow = true;
        }
    }
}
