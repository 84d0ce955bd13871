/*
 * Shows a progress dialog, downloads the about URL from RadioConsts on a background thread and
 * parses the answer as JSON. On success the body text is stored in the static
 * PlayerActivity.about. onPostExecute then swaps AboutFragment into R.id.container. Every failure
 * ends in the connection toast instead.
 */
package org.symetor.radioapp.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.net.UnknownHostException;

import org.symetor.radioapp.AboutFragment;
import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.model.AboutRadio;
import org.communicorpbulgaria.radioappcore.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the about page into the shared PlayerActivity.about, then opens AboutFragment.
 */
public class AboutAsyncTask extends AsyncTask<Void, Void, Boolean> {
    PlayerActivity activity;
    private ProgressDialog dialog;

    public AboutAsyncTask(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.loading_message));
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            RadioConsts radioConsts = new RadioConsts(activity);
            kDataDownloader dl = new kDataDownloader(null, null, radioConsts.getAboutUrl());

            String result;
            try {
                result = dl.download(true, activity);
            } catch (UnknownHostException e) {
                return false;
            }

            if (result != null && result.length() != 0) {
                JSONObject curr = new JSONObject(result);
                // optString yields an empty string when body is missing, so such an object still
                // counts as success.
                PlayerActivity.about = new AboutRadio(curr.optString("body"));
                return true;
            } else {
                // no connection
                return false;
            }
        } catch (JSONException e) {
            // something went wrong
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The dialog is dismissed on the UI thread before either outcome is shown.
        dialog.dismiss();
        if (result) {
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new AboutFragment()).commit();
        } else {
            Toast.makeText(activity, R.string.alert_inet_connection_title, Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
