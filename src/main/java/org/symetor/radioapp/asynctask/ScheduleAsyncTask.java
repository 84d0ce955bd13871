/*
 * Shows a progress dialog, downloads today's schedule as a JSON array into the static
 * PlayerActivity.todaySchedule, then dismisses the dialog. On success it clears
 * PlayerActivity.updateSchedule and replaces the container with ScheduleFragment. On any failure
 * it shows a toast and sets that flag to true.
 */
package org.symetor.radioapp.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.net.UnknownHostException;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.ScheduleFragment;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.model.Show;
import org.communicorpbulgaria.radioappcore.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleAsyncTask extends AsyncTask<Void, Void, Boolean> {

	PlayerActivity activity;
	private ProgressDialog dialog;
	
	public ScheduleAsyncTask(PlayerActivity activity) {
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
		// Cleared before downloading, so any failure leaves the schedule empty.
		PlayerActivity.todaySchedule.clear();
        String result = "";

		try {

			RadioConsts radioConsts = new RadioConsts(activity);
			
			String regURL = radioConsts.getScheduleUrl();
			
			kDataDownloader dl = new kDataDownloader(null, null, regURL);
			try {
				result = dl.download(true,activity);
			} catch (UnknownHostException e) {
				return false;
			}

			if (result != null && result.length()>0) {

				JSONArray jEvents = new JSONArray(result);
				// Each element becomes a Show; missing keys give "" for text and false for
				// "on_air".
				for (int i = 0; i < jEvents.length(); i++) {

					JSONObject currentEvent = jEvents.optJSONObject(i);
					String showStart = currentEvent.optString("time_start");
					String showName = currentEvent.optString("show");
					
					boolean onAir = currentEvent.optBoolean("on_air");
					
					Show sh = new Show(showName,showStart, onAir);
					PlayerActivity.todaySchedule.add(sh);
				}
				return true;
			} else {
				return false;
			}
		} catch (JSONException ex) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		// The dialog created in onPreExecute is dismissed on both paths.
		dialog.dismiss();
		if (success){
			PlayerActivity.updateSchedule = false;
			activity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, new ScheduleFragment()).commit();
		} else {
			Toast.makeText(activity, R.string.alert_inet_connection_title, Toast.LENGTH_SHORT).show();
			PlayerActivity.updateSchedule = true;
		}
	}

}
