/*
 * Runs the startup load in the background and then hands off to the player screen. getLastUpdate
 * fetches the server's update info and records the favorites version. getStream reloads the
 * channel list only when the server's channels timestamp differs from the one stored in the local
 * database, and falls back to built-in defaults if nothing has ever been stored. getBranding
 * downloads and saves the background image when its URL changed or the saved file is gone. The
 * database opened in the constructor is closed only in onPostExecute, which finishes this activity
 * and starts PlayerActivity.
 */
package org.symetor.radioapp.asynctask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.net.UnknownHostException;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.components.FileHelper;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.database.Version;
import org.symetor.radioapp.enums.VersionType;
import org.symetor.radioapp.model.LastUpdates;
import org.symetor.radioapp.model.StreamsResponse;
import org.communicorpbulgaria.radioappcore.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainLoadingAsyncTask extends AsyncTask<Void, Void, Boolean> {

	private Activity context;
	private StreamsResponse streamsResponse;
	private FileHelper fileHelper;
	private DisplayMetrics metrics;
	private Bitmap backgroundBitmap;
	private RadioDataSource datasource;
	private String favoritesVersion;
	private String redirectUrl;
	private int pushNotificationId;

	/**
	 * Must be built on the UI side with a live Activity, since it reads the display size from its
	 * window; the data source opened here stays open until onPostExecute.
	 */
	public MainLoadingAsyncTask(Activity context, String redirectUrl,
			int pushNotificationId) {
		this.context = context;
		this.redirectUrl = redirectUrl;
		this.pushNotificationId = pushNotificationId;
		// Gets the dimensions of the device
		metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		fileHelper = new FileHelper(context);
		backgroundBitmap = null;

		RadioConsts radioConsts = new RadioConsts(context);
		// Default channel data built from RadioConsts, kept unless a later download replaces it.
		streamsResponse = new StreamsResponse(radioConsts);

		datasource = new RadioDataSource(context);
		datasource.open();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Posts to the UI thread through the task's own Activity, but builds the dialog with the
	 * passed context; it is not cancelable, so only the button closes it.
	 */
	private void showDialog(final Context context, final String text, final String buttonTitle) {
		// Dialogs can only be created on the UI thread
		this.context.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setMessage(text);
				alertDialogBuilder.setCancelable(false)
						.setPositiveButton( buttonTitle,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// if this button is clicked, just close
								// the dialog box and do nothing
								dialog.dismiss();
							}
						});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
			}
		});
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// getLastUpdate must run first, since getStream compares against its result and it sets
		// favoritesVersion for onPostExecute.
		LastUpdates lastUpdates = getLastUpdate();
		getStream(lastUpdates);
		getBranding();
		// Returns true whenever the steps finish, so the player is opened even after network or
		// parse failures.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		datasource.close();
		context.finish();
		Intent i = new Intent();
		i.setClass(context, PlayerActivity.class);
		if (favoritesVersion != null) {
			i.putExtra("FavoritesVersion", favoritesVersion);
		}
		// An empty redirectUrl means no redirect; the push id is only passed together with a URL.
		if (redirectUrl.length() > 0) {
			i.putExtra("RedirectUrl", redirectUrl);
			i.putExtra("PushNotificationId", pushNotificationId);
		}

		context.startActivity(i);
	}

	/**
	 * Returns null on unknown host, an empty response or any exception while downloading or
	 * parsing; otherwise it also stores the favorites version as a side effect.
	 */
	public LastUpdates getLastUpdate() {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		LastUpdates updates = null;
		try {

			RadioConsts radioConsts = new RadioConsts(context);
			
			String regURL = radioConsts.getLastUpdates();
			
			String result = null;
			kDataDownloader dl = new kDataDownloader(null, null, regURL);
			try {
				result = dl.download(true,context);
			} catch (UnknownHostException e) {
				return updates;
			}

			if (result == null || result.length() == 0) {
				updates = null;
			} else {
				updates = gson.fromJson(result,
						LastUpdates.class);
				favoritesVersion = updates.getFavoritesVersion();
			}
			
		} catch (Exception ioexception) {
			updates = null;
		}
		return updates;
	}

	private void getStream(LastUpdates lastUpdates) {
		Version channelsLastUpdateVersion = datasource.getVersion(VersionType.ChannelsLastUpdate);
		
		// Downloads only when update info exists and the stored timestamp is missing or different,
		// e.g. stored "A" against server "B" reloads, while "A" against "A" skips the download.
		if (lastUpdates != null
				&& (channelsLastUpdateVersion == null 
				|| !channelsLastUpdateVersion.getValue().equals(lastUpdates.getChannelsLastUpdate()))
				) {
			
			RadioConsts radioConsts = new RadioConsts(context);
			
			String result = "";

			String regURL = radioConsts.getStreamsUrl();
			
			kDataDownloader dl = new kDataDownloader(null, null, regURL);
			
			try {
				result = dl.download(true,context);
			} catch (UnknownHostException e) {
				// On unknown host, result stays "", so the check below skips parsing.
				showDialog(context, "NETWORK ERROR -1", context.getString(R.string.alert_ok));
			}

			if (result != null && result.length()!=0) {

				try {
					Gson gson = new GsonBuilder()
							.setDateFormat("yyyy-MM-dd HH:mm:ss")
							.create();

					streamsResponse = gson.fromJson(result,
							StreamsResponse.class);
					
					datasource.insertStreamResponse(streamsResponse);
					
					streamsResponse.setMainStream(context);
					
					if (lastUpdates == null) {
						
					} else {
						// The version is written only after a successful parse and insert, so a
						// failed load is retried on the next launch.
						if (channelsLastUpdateVersion == null) {
							datasource.insertVersion(VersionType.ChannelsLastUpdate, lastUpdates.getChannelsLastUpdate());
						} else {
							if (!channelsLastUpdateVersion.getValue().equals(lastUpdates.getChannelsLastUpdate())) {
								datasource.updateVersion(VersionType.ChannelsLastUpdate, lastUpdates.getChannelsLastUpdate());
							}
						}
					}
					
				} catch (IllegalStateException e) {

				} catch (JsonSyntaxException e) {

				}
			}
		}
		
		// If no channels version was ever recorded, the defaults built from RadioConsts are stored
		// instead.
		if (datasource.getVersion(VersionType.ChannelsLastUpdate) == null) {
			RadioConsts radioConsts = new RadioConsts(context);
			streamsResponse = new StreamsResponse(radioConsts);
			datasource.insertStreamResponse(streamsResponse);
		}
	}

	/**
	 * Widths above 540 px use "imageRetina", e.g. 720 picks it and 480 picks "image"; optString
	 * gives "" if the key is absent.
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

	private void getBranding() {

		try {

			String result = "";

			RadioConsts radioConsts = new RadioConsts(context);
			
			String regURL = radioConsts.getBrandingUrl();
			
			kDataDownloader dl = new kDataDownloader(null, null, regURL);
			
			try {
				result = dl.download(true,context);
			} catch (UnknownHostException e) {
				showDialog(context, "NETWORK ERROR -1", context.getString(R.string.alert_ok));
			}

			if (result != null && result.length()!=0) {
				JSONArray brandingArray = new JSONArray(result);
				
				// Only the first branding entry is used; an empty array throws JSONException and
				// the method stops there.
				JSONObject curr = (JSONObject) brandingArray.get(0);
				
				String imageURL = getImageUrlByPixels(curr);
				
				Version brandingVersion = datasource.getVersion(VersionType.Branding);
				
				// Downloads again if there is no stored version, the URL changed, or the saved
				// background file is missing.
				if (brandingVersion == null
	            || !brandingVersion.getValue().equals(imageURL) 
	            || !fileHelper.getIntertalBackgroundFile().exists()){
	
					String impression = curr.optString("impression");
	
					backgroundBitmap = FileHelper.getImageBitmap(imageURL, null);
					
					FileHelper.getImageBitmap(impression, null);
	
					fileHelper.saveBackgroundToInternalStorage(backgroundBitmap);
					
					// If only the file was missing, the image is saved again but the stored
					// version is left as it is.
					if (brandingVersion == null) {
						datasource.insertVersion(VersionType.Branding, imageURL);
					} else {
						if (!brandingVersion.getValue().equals(imageURL)){
							datasource.updateVersion(VersionType.Branding, imageURL);
						}
					}
				}
			}
		} catch (JSONException ex) {}
	}

}
