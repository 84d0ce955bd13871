/*
 * Fetches the current banner in the background and shows it on the player screen. The constructor
 * reads the display metrics. doInBackground downloads a JSON array, takes its first entry, builds
 * a Banner and loads that banner's bitmap using the activity's appBitmaps. onPostExecute then puts
 * the bitmap into the view and makes a tap open the click URL. Any failure ends in false, and the
 * only effect of false is to raise the shared updateCurrentShow flag.
 */
package org.symetor.radioapp.asynctask;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.net.UnknownHostException;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.PlayerFragment;
import org.symetor.radioapp.components.FileHelper;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.model.Banner;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerAsyncTask extends AsyncTask<Void, Void, Boolean> {
    PlayerActivity activity;
    PlayerFragment fragment;
    public ImageView bannerView;
    private Banner banner;
    private Bitmap bannerBitmap;
    private DisplayMetrics metrics;

    public BannerAsyncTask(PlayerFragment fragment, ImageView bannerView) {
        this.fragment = fragment;
        this.activity = (PlayerActivity) fragment.getActivity();
        this.bannerView = bannerView;
        this.metrics = new DisplayMetrics();
        // The metrics are read here, on the UI thread, so that getImageUrlByPixels can later pick
        // an image size from the background thread.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            RadioConsts radioConsts = new RadioConsts(activity);
            String regURL = radioConsts.getBannerUrl();
            kDataDownloader dl = new kDataDownloader(null, null, regURL);

            String result;
            try {
                result = dl.download(true, activity);
            } catch (UnknownHostException e) {
                return false;
            }

            if (result != null && result.length() > 0) {
                JSONArray jResult = new JSONArray(result);
                // Only the first array entry is used. An empty array makes get(0) throw
                // JSONException, and the outer catch turns that into false, just as it does for a
                // body that is not a JSON array.
                JSONObject curr = (JSONObject) jResult.get(0);

                String imageURL = getImageUrlByPixels(curr);
                String clickURL = curr.optString("clickTag");
                String impressionURL = curr.optString("impression");

                banner = new Banner(imageURL, clickURL, impressionURL);
                // The bitmap is kept in a field so that onPostExecute, which runs on the UI
                // thread, can hand it to the views.
                bannerBitmap = FileHelper.getImageBitmap(imageURL, activity.appBitmaps);

                // The impression URL goes through the same helper, and its return value is
                // dropped.
                FileHelper.getImageBitmap(banner.getImpURL(), activity.appBitmaps);

                Log.v("Tag", "mStatusCheckerBannerBitmap");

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

    /**
     * Chooses the image key by screen width. A display 720 pixels wide takes imageRetina, while
     * one 540 or fewer pixels wide, say 480, takes image. A missing key yields an empty string
     * from optString.
     */
    private String getImageUrlByPixels(JSONObject curr) {

        String imageURL;
        if (metrics.widthPixels > 540) {
            imageURL = curr.optString("imageRetina");
        } else {
            imageURL = curr.optString("image");
        }

        return imageURL;

    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            bannerView.setImageBitmap(bannerBitmap);
            // The bitmap is also stored on the activity, so it outlives this task.
            activity.bannerBitmap = bannerBitmap;
            fragment.bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener reads banner at tap time. banner is always set when result is
                    // true, because it is assigned before the true return.
                    activity.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(banner.getClickURL())));
                }
            });
        } else {
            PlayerActivity.updateCurrentShow = true;
        }
    }

}
