/*
 * Downloads the current channel's metadata JSON and writes it into the shared static
 * PlayerActivity.songsPlaylist on the background thread. For playlist channels the whole list is
 * replaced and its current song is taken. Otherwise a single Song is built and the playlist is
 * disabled. onPostExecute then refreshes the player fragment when it can be found, disables the
 * playlist on failure, and can restart MusicService to update the notification.
 */
package org.symetor.radioapp.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.net.UnknownHostException;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.PlayerFragment;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.model.Song;
import org.symetor.radioapp.model.StreamChannel;
import org.symetor.radioapp.service.MusicService;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataUrlAsyncTask extends AsyncTask<Void, Void, Boolean> {

	StreamChannel currentChannel;
	Context context;
	Song currentSong;
	boolean updateNotification;
	
	public MetadataUrlAsyncTask(Context context,
			StreamChannel currentChannel, boolean updateNotification) {
		this.currentChannel = currentChannel;
		this.context = context;
		this.updateNotification = updateNotification;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			String result = "";

			String regURL = currentChannel.getMetaUrl();
			
			kDataDownloader dl = new kDataDownloader(null, null, regURL);
			try {
				result = dl.download(true,context);
			} catch (UnknownHostException e) {
				// false leads onPostExecute to disable the playlist.
				return false;
			}

			if (result != null && result.length()>0) {
				if (currentChannel.hasPlaylist()) {
					JSONObject curr = new JSONObject(result);
					PlayerActivity.songsPlaylist.setAllSongs(curr);
					
					currentSong = PlayerActivity.songsPlaylist.getCurrentSong();
				} else {
					JSONObject curr = new JSONObject(result);
					currentSong = new Song(curr,true);
					
					PlayerActivity.songsPlaylist.setCurrentSong(currentSong);
					PlayerActivity.songsPlaylist.setPlaylistDisabled();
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

		// The activity or fragment may be gone, so the UI steps below are skipped when either
		// lookup gives null.
		PlayerActivity pl =  PlayerActivity.getInstance();
		PlayerFragment playerFragment = null;

		if(pl != null) {
			playerFragment = (PlayerFragment) pl.getSupportFragmentManager().
			          findFragmentByTag(PlayerActivity.PLAYER_FRAGMENT_TAG);
		}
		
		if (success) {
			if(playerFragment != null) {
				playerFragment.updateCurrentSongUI.run();
			}
		} else {
			PlayerActivity.songsPlaylist.setPlaylistDisabled();
		}
		
		if(playerFragment != null) {
			// Runs after both success and failure, so the playlist view reflects whether it was
			// disabled.
			playerFragment.setupPlaylist();
		}
		
		// Runs regardless of success.
		if(updateNotification) {
				//Update playing info notification
			startMusicService(context);
		}
	}
	
	/*
	 * Starts the music service so it only updates the playing info
	 */
	private void startMusicService(Context context) {
		// The "onlyUpdate" flag asks the service to refresh the playing info only, carrying the
		// song and channel held by this task.
		Intent notificationServiceIntent = new Intent(context,
				MusicService.class);
		notificationServiceIntent.putExtra(MusicService.CURRENT_SONG, currentSong);
		notificationServiceIntent.putExtra(MusicService.CURRENT_CHANNEL, currentChannel);
		notificationServiceIntent.putExtra("onlyUpdate", true);
		context.startService(notificationServiceIntent);
	}

}
