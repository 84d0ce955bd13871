/*
 * Loads the station's contact details in the background and shows them. onPreExecute opens a
 * progress dialog. doInBackground downloads a JSON object and stores a Contacts built from it in
 * the static PlayerActivity.contacts. onPostExecute closes the dialog and then either refreshes
 * the given ContactUsFragment or puts a new one into the container. On failure a short toast
 * appears, and a fragment that was passed in is replaced by the player fragment.
 */
package org.symetor.radioapp.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.net.UnknownHostException;

import org.symetor.radioapp.ContactUsFragment;
import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.PlayerFragment;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.model.Contacts;
import org.communicorpbulgaria.radioappcore.R;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsAsyncTask extends AsyncTask<Void, Void, Boolean> {
    PlayerActivity activity;
    private ProgressDialog dialog;
    private ContactUsFragment contactFragment;

    /**
     * Used when no contact screen is showing yet; on success a new ContactUsFragment is put into
     * the container, and the data is left in the static PlayerActivity.contacts.
     */
    public ContactUsAsyncTask(PlayerActivity activity) {
        this.activity = activity;
        this.contactFragment = null;
    }

    /**
     * Used to refresh a contact screen that is already shown; on failure that screen is replaced
     * by the player fragment under its tag.
     */
    public ContactUsAsyncTask(PlayerActivity activity, ContactUsFragment fragment) {
        this.activity = activity;
        this.contactFragment = fragment;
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
            String regURL = radioConsts.getContactsUrl();
            kDataDownloader dl = new kDataDownloader(null, null, regURL);

            String result;
            try {
                result = dl.download(true, activity);
            } catch (UnknownHostException e) {
                return false;
            }

            if (result != null && result.length() != 0) {
                // A body that is not a JSON object throws JSONException and ends in false; keys
                // missing from the object become empty strings through optString.
                JSONObject curr = new JSONObject(result);
                String name = curr.optString("name");
                String phone = curr.optString("phone");
                String email = curr.optString("email");
                String marketingEmail = curr.optString("marketing_email");
                String facebook = curr.optString("facebook");

                PlayerActivity.contacts = new Contacts(name, phone, email,
                        marketingEmail, facebook);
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
        // The dialog opened in onPreExecute is closed on both outcomes, before any fragment
        // change.
        dialog.dismiss();
        if (result) {
            if (contactFragment != null) {
                contactFragment.setupLinearLayout(PlayerActivity.contacts);
            } else {
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new ContactUsFragment()).commit();
            }
        } else {
            Toast.makeText(activity, R.string.alert_inet_connection_title, Toast.LENGTH_SHORT)
                    .show();
            if (contactFragment != null) {
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new PlayerFragment(), PlayerActivity.PLAYER_FRAGMENT_TAG).commit();
            }
        }
    }
}
