package org.symetor.radioapp.asynctask;

import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.PlayerFragment;
import org.symetor.radioapp.adapter.StreamChannelAdapter;
import org.communicorpbulgaria.radioappcore.R;

/**
 * doInBackground does no work, so the task only sequences UI steps. Before it runs, the channel
 * button is shown dimmed and disabled; afterwards it is enabled and its click opens the channels
 * spinner. The spinner is filled lazily on the first click while PlayerActivity.firstLoad is set,
 * and at once otherwise. The static channelsFirstShowing makes the selection that setSelection
 * fires during setup only load the current logo instead of switching channel.
 */
public class StreamChannelAsyncTask extends AsyncTask<Void, Void, Boolean> {

	ImageView btnChannels;
	PlayerActivity activity;
	PlayerFragment fragment;
	Spinner channelsSpinner;

	/**
	 * Static across instances; true means the next onItemSelected comes from setup, not from the
	 * user.
	 */
	private static boolean channelsFirstShowing = true;
	
	public StreamChannelAsyncTask(ImageView btnChannels, PlayerActivity activity, 
			Spinner channelsSpinner, PlayerFragment fragment) {
		this.btnChannels = btnChannels;
		this.activity = activity;
		this.fragment = fragment;
		this.channelsSpinner = channelsSpinner;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		btnChannels.setVisibility(View.VISIBLE);
		// setAlpha(int) takes 0–255, so 122 is about half opacity until loading ends.
		btnChannels.setAlpha(122);
		btnChannels.setEnabled(false);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return true;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		if (success) {
			btnChannels.setAlpha(255);
			btnChannels.setEnabled(true);
			
			btnChannels.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The first click fills the spinner and clears firstLoad, so later clicks only
					// open it.
					if (PlayerActivity.firstLoad) {
						setupChannelSpinner(btnChannels, channelsSpinner);
						PlayerActivity.firstLoad = false;
						
						// Send the Google Analytics event for showing the channels
						PlayerActivity.tracker.send(new HitBuilders.EventBuilder()
							.setCategory("Channels")
							.setAction("Show Channels")
							.build());
					}
					channelsSpinner.performClick();
				}
			});

			if (!PlayerActivity.firstLoad) {
				// Reset so the setSelection inside setupChannelSpinner does not restart playback.
				channelsFirstShowing = true;
				setupChannelSpinner(btnChannels, channelsSpinner);
			}
		}
	}

	private void setupChannelSpinner(final ImageView btnChannels,
			Spinner channelsSpinner) {
		
		channelsSpinner.setAdapter(new StreamChannelAdapter(activity,
				R.layout.stream_row, activity.streamsResponse.getAllChannels()));
		channelsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {

				ImageView icon = (ImageView) selectedItemView
						.findViewById(R.id.icon);
				// A user pick copies the row icon, makes that position the main channel and
				// restarts playback; positions index getAllChannels, the list the adapter was
				// built from.
				if (!channelsFirstShowing){
					btnChannels.setImageDrawable(icon.getDrawable());

					activity.streamsResponse.setMainChannel(position);
					activity.restartPlaying("Change Channel");
				} else {
					Picasso.with(activity).load(
							activity.streamsResponse.getMainChannel()
							.getLogo()).into(btnChannels);
					channelsFirstShowing = false;
				}
				// Send the Google Analytics event for the selected channel
				PlayerActivity.tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Channels")
					.setAction("Change Channel")
					.setLabel(activity.streamsResponse.getMainChannel().getTitle())
					.build());
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		// Uses the main channel's order as the spinner position, so order values must match
		// indexes in getAllChannels.
		channelsSpinner.setSelection(activity.streamsResponse.getMainChannel()
				.getOrder());
	}
}
