/*
 * Drives the player screen: it inflates the layout, sizes the panels and play button from screen
 * width and orientation, and copies the playlist's current song and the activity's banner bitmap
 * into its views. Playback is left to PlayerActivity, which the play/stop click calls, while
 * pushPlayerButton and unpushPlayerButton swap the button image through the UI thread. From
 * onResume to onPause two self-rescheduling runnables share one main-thread Handler: one flips the
 * ViewFlipper every 6000 ms, the other refreshes the banner every 60000 ms. Share, like, channel
 * and playlist controls are wired once the view exists, and a static reference to the latest
 * fragment is exposed through getInstance.
 */
package org.symetor.radioapp;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.gemius.sdk.MobilePlugin;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;
import com.tekle.oss.android.animation.AnimationFactory;
import com.tekle.oss.android.animation.AnimationFactory.FlipDirection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.symetor.radioapp.adapter.PlaylistAdapter;
import org.symetor.radioapp.asynctask.BannerAsyncTask;
import org.symetor.radioapp.asynctask.StreamChannelAsyncTask;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.model.Song;
import org.symetor.radioapp.service.MusicService;
import org.communicorpbulgaria.radioappcore.R;

/**
 * The Class PlayerFragment.
 */
public class PlayerFragment extends Fragment {

	/** The activity. */
	private PlayerActivity activity;

	/** The flip view. */
	public ViewFlipper flipView;

	/** The music art view. */
	public ImageView musicArtView;

	/** The banner view. */
	public ImageView bannerView;

	/** The tv current song title. */
	TextView tvCurrentSongTitle;

	/** The tv current song artist. */
	TextView tvCurrentSongArtist;

	/** The like. */
	ImageView like;

	/** The loading iv. */
	ImageView loadingIv;

	/**
	 * Play/stop button; setPlayButton gives it and loadingIv the same square size.
	 */
	ImageView playstop;

	/** The instance. */
	private static PlayerFragment instance;

	/** The radio consts. */
	private RadioConsts radioConsts;

	/** The mIntervalBanner. */
	private int mIntervalBanner = 60000;

	/** The mFlipInterval. */
	private int mFlipInterval = 6000;

	/** The m handler. */
	private Handler mHandler;

	/** The m banner Task. */
	private BannerAsyncTask mBannerTask;

	/**
	 * Creates the fragment view.
	 */
	@SuppressLint("CutPasteId")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_player, container,
				false);
		// The cast requires the host to be a PlayerActivity, otherwise a ClassCastException is
		// thrown here; nearly every method below uses this field.
		activity = (PlayerActivity) getActivity();
		flipView = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
		loadingIv = (ImageView) rootView.findViewById(R.id.iv_loading);
		playstop = (ImageView) rootView.findViewById(R.id.btn_playstop);

		// If the service is already playing when the view is rebuilt, the button shows pressed at
		// once; activity must be set first because pushPlayerButton posts through it.
		if (MusicService.isPlaying()) {
			pushPlayerButton();
		}

		// Static, so getInstance returns whichever PlayerFragment built its view last; the banner
		// checker passes it to BannerAsyncTask.
		instance = this;

		radioConsts = new RadioConsts(activity);
		// Created in onCreateView on the main thread, so every runnable posted to it runs there;
		// updateUI and both repeating tasks depend on this.
		mHandler = new Handler();

		bannerView = (ImageView) rootView.findViewById(R.id.radio_banner);
		musicArtView = (ImageView) rootView.findViewById(R.id.radio_music_art);
		tvCurrentSongTitle = (TextView) rootView
				.findViewById(R.id.current_song_title);
		tvCurrentSongArtist = (TextView) rootView
				.findViewById(R.id.current_song_artist);
		like = (ImageView) rootView.findViewById(R.id.btn_like);
		
		// Same view as loadingIv; startAnimation and stopAnimation act on it with the animation
		// loaded below.
		animationTarget = (ImageView) rootView.findViewById(R.id.iv_loading);
		animation = AnimationUtils.loadAnimation(activity,
				R.anim.rotate_around_center_point);
		
		playstop.setOnClickListener(new OnClickListener() {
				/*
				 * (non-Javadoc)
				 * @see
				 * android.view.View.OnClickListener#onClick(android.view.View)
				 */
				@Override
				public void onClick(View v) {
					// Only when the service reports playing does the activity get
					// startRepeatingTasksOnStopPlayer(true); in both cases startMusicService
					// follows with the reason ButtonClick.
					if (MusicService.isPlaying()) {
						activity.startRepeatingTasksOnStopPlayer(true);
					}
					activity.startMusicService("ButtonClick");
				}
			});

		// The tracker is taken from PlayerActivity into a static field; each view creation logs
		// one Player screen view.
		tracker = PlayerActivity.tracker;
		tracker.setScreenName("Player");
		tracker.send(new HitBuilders.AppViewBuilder().build());
			
		return rootView;
	}
	
    /**
     * Runs after onCreateView, when getView() and the activity's views exist, which setUI and
     * addListeners both need.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Layout sizing, listeners, channels and playlist are set up on every creation, a restore
      // from saved state included, since each one inflates new views.
      setUI();

      addListeners();
    }

	/**
	 * Android calls this only when the activity handles configuration changes itself; the views
	 * are then kept and setUI re-applies the orientation-dependent sizes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		setUI();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns the current instance of this fragment.
	 *
	 * @return the instance
	 */
	public static PlayerFragment getInstance() {
		// Returns null until the first onCreateView has run.
		return instance;
	}

	/**
	 * Rounds to the nearest pixel: 5 dp at density 1.5 gives 5*1.5+0.5 = 8.0, so 8 px; at density
	 * 2.0, 10.5 truncates to 10.
	 */
	public int dpToPx(int dp) {
		float scale = getContext().getResources().getDisplayMetrics().density;
		int dpAsPixels = (int) (dp * scale + 0.5f);

		return dpAsPixels;
	}

	/**
	 * Measures the display once and passes the metrics to both sizing steps.
	 */
	private void setUI() {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		setPlayerLayout(metrics);
		setPlayButton(metrics);
	}

	/**
	 * Both views are found through the activity, not rootView, so they must already be attached to
	 * its window. Landscape puts the panels side by side with the bottom wrapper at 55% of the
	 * width, e.g. 1280 px gives 704 px; portrait stacks them at full width.
	 */
	private void setPlayerLayout(DisplayMetrics metrics) {

		LinearLayout playerLayout = (LinearLayout) getActivity()
												.findViewById(R.id.player_layout);

		FrameLayout playerWrapBottom = (FrameLayout) getActivity().findViewById(R.id.player_wrap_bottom);

		ViewGroup.LayoutParams params = playerWrapBottom.getLayoutParams();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			playerLayout.setOrientation(LinearLayout.HORIZONTAL);

			int nw = (int) (metrics.widthPixels * 0.55);
			params.width = nw;
			playerWrapBottom.setLayoutParams(params);

			playerWrapBottom.setPadding(0, 0, dpToPx(5), 0);
		} else {
			playerLayout.setOrientation(LinearLayout.VERTICAL);

			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			playerWrapBottom.setLayoutParams(params);

			playerWrapBottom.setPadding(dpToPx(5), 0, dpToPx(5), 0);
		}
	}

	/**
	 * Widths over 540 px drop top padding to 5; over 800 px the portrait addition becomes 30 and
	 * paddings 4 and 4. Portrait at 720 px: 720/2+25 = 385 px square, padding 5 top, 3 bottom.
	 * Landscape uses 29.5%, so 1280 px gives 377 px.
	 */
	private void setPlayButton(DisplayMetrics metrics) {

		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		FrameLayout.LayoutParams lp;
		int nw;
		int padt = 10;
		int padb = 3;
		int add = 25;

		int currentOrientation = getResources().getConfiguration().orientation;

		if (metrics.widthPixels > 540) {

			padt = 5;
		}
		if (metrics.widthPixels > 800) {

			add = 30;
			padb = 4;
			padt = 4;
		}

		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			nw = (int) (metrics.widthPixels * 0.295);
			lp = new FrameLayout.LayoutParams(nw, nw, Gravity.CENTER | Gravity.BOTTOM);

			playstop.setLayoutParams(lp);
			loadingIv.setLayoutParams(lp);
		} else {

			nw = metrics.widthPixels / 2 + add;
			lp = new FrameLayout.LayoutParams(nw, nw, Gravity.CENTER | Gravity.BOTTOM);

			playstop.setLayoutParams(lp);
			loadingIv.setLayoutParams(lp);
		}

		// Padding values are raw pixels, not dp.
		playstop.setPadding(0, padt, 0, padb);
	}

	/**
	 * Runs through runOnUiThread so callers off the main thread can use it; onPrepareLoad shows
	 * the pressed image at once and onBitmapFailed falls back to the same resource.
	 */
	public void pushPlayerButton() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Picasso.with(PlayerFragment.this.getActivity())
				.load(R.drawable.btn_play_clicked)
				.into(new Target() {

					@Override
					public void onBitmapLoaded(Bitmap bitmap, LoadedFrom from) {
						playstop.setImageBitmap(bitmap);   
					}

					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
						playstop.setImageResource(R.drawable.btn_play_clicked);
					}

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
						playstop.setImageResource(R.drawable.btn_play_clicked);
					}

				});
			}
		});

	}

	/**
	 * Mirror of pushPlayerButton with the normal image.
	 */
	public void unpushPlayerButton() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Picasso.with(PlayerFragment.this.getActivity())
				.load(R.drawable.btn_play_normal)
				.into(new Target() {

					@Override
					public void onBitmapLoaded(Bitmap bitmap, LoadedFrom from) {
						playstop.setImageBitmap(bitmap);

					}

					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
						playstop.setImageResource(R.drawable.btn_play_normal);

					}

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
						playstop.setImageResource(R.drawable.btn_play_normal);

					}
				});
			}
		});

	}

	/** The animation target. */
	ImageView animationTarget = null;
	/** The animation. */
	Animation animation = null;

	/**
	 * Start animation.
	 */
	protected void startAnimation() {
		// The loading view is made visible before the animation starts; stopAnimation hides it
		// with GONE so it takes no layout space.
		final View animationTarget = this.animationTarget;
		animationTarget.setVisibility(View.VISIBLE);
		animationTarget.startAnimation(this.animation);
	}

	/**
	 * Stop animation.
	 */
	protected void stopAnimation() {
		// Resetting the shared Animation makes the next startAnimation begin from its start.
		animation.reset();
		animationTarget.clearAnimation();
		animationTarget.setVisibility(View.GONE);
	}
	
	/**
	 * Creates the share link content for a song.
	 *
	 * @param song
	 *            the song
	 * @return the share link content
	 */
	private ShareLinkContent createShareDialogBuilderForLink(Song song) {
		// Link card with the song title and artist as text, the configured share URL as the link,
		// and the song's share image built with RadioConsts.
		return new ShareLinkContent.Builder()
				.setContentTitle(song.getTitle())
				.setContentDescription(song.getArtist())
				.setContentUrl(Uri.parse(radioConsts.getFbFakeShareUrl()))
				.setImageUrl(Uri.parse(song.getShareImageUrl(radioConsts)))
				.build();
	}

	/**
	 * Share song fb.
	 *
	 * @param song the song
	 */
	private void shareSongFB(Song song) {

		// Without the Facebook share dialog, a plain-text ACTION_SEND is aimed directly at an
		// installed activity whose class name contains facebook; if none matches, nothing is
		// started.
		if(!ShareDialog.canShow(ShareLinkContent.class)){

			// Create intent to show Facebook options
			Intent sharingIntent = new Intent(Intent.ACTION_SEND); 
			sharingIntent.setType("text/plain");
			String shareBody = radioConsts.getFbFakeShareUrl();
			try {
				// Newlines are removed before encoding so they don't become %0A in the URL suffix.
				String enc = song.toShareMessage(activity).replaceAll("\n", "");
				shareBody += URLEncoder.encode(enc, "UTF-8");
			} catch (UnsupportedEncodingException e1) { }
			shareBody = shareBody.replaceAll("\n", "");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,shareBody);
			// Find the Facebook app and add to intent
			PackageManager pm = activity.getPackageManager();
			List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
			for (final ResolveInfo app : activityList) 
			{ 
				// The first matching activity wins; inside this block the local activity shadows
				// the fragment's field.
				if ((app.activityInfo.name).contains("facebook")) {
					final ActivityInfo activity = app.activityInfo; 
					final ComponentName name = new ComponentName(activity.applicationInfo.packageName,activity.name); 
					sharingIntent.addCategory(Intent.CATEGORY_LAUNCHER); 
					sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
					sharingIntent.setComponent(name); 
					// If facebook app found start the intent
					startActivity(sharingIntent);
					break;
				}
			}
		} else {
			activity.shareDialog.show(createShareDialogBuilderForLink(song));
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		// Cancels the banner task and removes both repeating runnables before pausing, so they
		// stop posting while paused.
		stopRepeatingTasks();
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		// Restarts both repeating runnables, then refreshes like state, current song and banner,
		// and records a Gemius hit on each resume.
		startRepeatingTasks();
		super.onResume();
		setLikeButtonState();
		updateUI();
		makeGemuisHit();
	}

	public void setLikeButtonState() {
		// Disabled and dimmed to alpha 122 of 255 only while Utils.checkLikeSongPermissions is
		// true and PlayerActivity.myFavoritesDownloaded is false; otherwise opaque and enabled.
		if (Utils.checkLikeSongPermissions(activity) && ! PlayerActivity.myFavoritesDownloaded) {
			like.setAlpha(122);
			like.setEnabled(false);
		} else {
			like.setAlpha(255);
			like.setEnabled(true);
		}
	}

	/** The update current song ui. */
	public final Runnable updateCurrentSongUI = new Runnable() {
		@Override
		public void run() {
			// With no current song the views keep their previous text and image; otherwise the art
			// loads asynchronously through Picasso and Utils.checkSong updates the like button for
			// this song.
			Song currentSong = PlayerActivity.songsPlaylist.getCurrentSong();
			if(currentSong != null) {
				tvCurrentSongTitle.setText(currentSong.getTitle());
				tvCurrentSongArtist.setText(currentSong.getArtist());

				Picasso.with(activity)
				.load(PlayerActivity.songsPlaylist.getCurrentSong().getImageUrl())
				.into(musicArtView);

				Utils.checkSong(like, PlayerActivity.songsPlaylist.getCurrentSong());
			}
		}
	};

	/** The update current banner ui. */
	final Runnable updateCurrentBannerUI = new Runnable() {
		@Override
		public void run() {
			// Until PlayerActivity has a banner bitmap the previous banner stays shown.
			if (activity.bannerBitmap != null) {
				bannerView.setImageBitmap(activity.bannerBitmap);
			}
		}
	};

	/**
	 * Update ui.
	 */
	void updateUI() {
		// Posting rather than calling runs both updates on the main thread, after the message
		// being handled.
		mHandler.post(updateCurrentSongUI);
		mHandler.post(updateCurrentBannerUI);
	}

	/** The m flip banner. */
	private Runnable mFlipBanner = new Runnable() {

		@Override
		public void run() {
			// Each tick: with song art and a banner the flipper animates to its other child; with
			// art but no banner it stays on child 0; without art it shows child 1.
			Song currentSong = PlayerActivity.songsPlaylist.getCurrentSong();

			if(currentSong!=null && currentSong.hasImage()) {
				if (activity.bannerBitmap != null) {
					AnimationFactory.flipTransition(flipView, FlipDirection.LEFT_RIGHT);
				} else {
					flipView.setDisplayedChild(0);
				}
			} else {
				flipView.setDisplayedChild(1);
			}
			// Reschedules itself every 6000 ms until stopRepeatingTasks removes it.
			mHandler.postDelayed(mFlipBanner, mFlipInterval);
		}
	};

	/** The m status checker banner. */
	Runnable mStatusCheckerBanner = new Runnable() {
		@Override
		public void run() {
			// The keyguard check runs on a new thread each tick, and the next tick is posted to
			// the main handler every 60000 ms from here, so stopRepeatingTasks always removes it.
			Thread t = new Thread() {
				public void run() {
					// While the screen is locked this tick does nothing; the next one still
					// follows 60000 ms later.
					KeyguardManager kgMgr = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
			        boolean locked = kgMgr.inKeyguardRestrictedInputMode();
			        if(!locked){	
						// Without appBitmaps the player activity is finished and MainActivity is
						// started in its place.
						if (activity.appBitmaps != null) {
							// Started on the main thread, where stopRepeatingTasks cancels it.
							mHandler.post(new Runnable() {
								public void run() {
									// Each tick replaces mBannerTask, so only the latest task is
									// kept for cancelling.
									mBannerTask = new BannerAsyncTask(instance, bannerView);
									mBannerTask.execute();
								}
							});
						} else {
							activity.finish();
							Intent i = new Intent();
							i.setClass(activity, MainActivity.class);
							startActivity(i);
						}
					}
				}
			};
			t.start();
			mHandler.postDelayed(mStatusCheckerBanner, mIntervalBanner);
		}
	};

	/**
	 * Start repeating tasks.
	 */
	void startRepeatingTasks() {
		// Both runnables run at once rather than after their first interval; the flipper is reset
		// to child 0 first so each resume starts from it.
		mHandler.post(mStatusCheckerBanner);
		flipView.setDisplayedChild(0);
		mHandler.post(mFlipBanner);
	}

	/**
	 * Stop repeating tasks.
	 */
	void stopRepeatingTasks() {
		if(mBannerTask != null){
			// cancel(true) may interrupt the task's background thread.
			mBannerTask.cancel(true);
		}
		// Removing the callbacks ends both loops, since each runnable re-posts itself only from
		// its own run.
		mHandler.removeCallbacks(mStatusCheckerBanner);
		mHandler.removeCallbacks(mFlipBanner);
	}

	/**
	 * Show picture dialog.
	 */
	private void showPictureDialog() {

		// Title-less dialog stretched to full width, offering two share choices.
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_share);
		Window window = dialog.getWindow();
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		Button btnFacebook = (Button) dialog.findViewById(R.id.btn_facebook);
		btnFacebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current song is read at click time, not when the dialog opened; the dialog
				// closes even when there is no song.
				Song currentSong = PlayerActivity.songsPlaylist.getCurrentSong();
				if (currentSong != null)
					shareSongFB(currentSong);
				dialog.dismiss();
			}
		});

		Button btnOther = (Button) dialog.findViewById(R.id.btn_other);
		btnOther.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Song currentSong = PlayerActivity.songsPlaylist.getCurrentSong();
				if (currentSong != null)
					shareSongOther(currentSong);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Needs getView(), so it runs from addListeners. The channels button is hidden whenever the
	 * station has channels; the spinner appears only if streamsResponse lists additional channels,
	 * and StreamChannelAsyncTask fills it.
	 */
	public void setupChannels() {
		if (radioConsts.hasChannels()) {

			final ImageView btnChannels = (ImageView) getView().findViewById(R.id.btn_channels);
			btnChannels.setVisibility(View.GONE);
			if (activity.streamsResponse != null && activity.streamsResponse.hasAdditionalChannels()) {
				final Spinner spinnerChannels = (Spinner) getView().findViewById(R.id.spinner_channels);
				spinnerChannels.setVisibility(View.VISIBLE);

				StreamChannelAsyncTask asyncTask = new StreamChannelAsyncTask(btnChannels,
						activity, spinnerChannels, this);
				asyncTask.execute();
			}

		}

	}
	
	/**
	 * With a playlist the spinner gets a PlaylistAdapter and the button opens it through
	 * performClick and logs an event; without one the button is dimmed to 122 and made
	 * unclickable.
	 */
	public void setupPlaylist() {
		if (radioConsts.hasPlaylist()) {
			final ImageView btnPlaylist = (ImageView) getView().findViewById(
					R.id.btn_playlist);
			final Spinner spinnerPlaylist = (Spinner) getView().findViewById(
					R.id.spinner_playlist);
			if (PlayerActivity.songsPlaylist.hasPlaylist()) {
				spinnerPlaylist.setAdapter(new PlaylistAdapter(activity,
						R.layout.stream_row, PlayerActivity.songsPlaylist, like, activity.loginButton, tracker));
				btnPlaylist.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						spinnerPlaylist.performClick();
						tracker.send(new HitBuilders.EventBuilder().setCategory("ClickButton").setAction("Songs Playlist").build());
					}
				});
				btnPlaylist.setClickable(true);
				btnPlaylist.setAlpha(255);
			} else {
				btnPlaylist.setClickable(false);
				btnPlaylist.setAlpha(122);
			}
		}
	}

	/**
	 * Share song other.
	 *
	 * @param song the song
	 */
	private void shareSongOther(Song song) {
		// Unlike the Facebook path, the message is sent unencoded and the user picks the app in a
		// chooser.
		String shareBody = song.toShareMessage(activity);
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, getString(R.string.via_other)));
	}

	// Trackers
	/** The tracker. */
	private static Tracker tracker;

	/**
	 * Make gemius hit.
	 */
	private void makeGemuisHit() {
		// Starts the Gemius MobilePlugin service with this station's identifier from RadioConsts.
		Intent intent = new Intent(activity, MobilePlugin.class);
		intent.putExtra(MobilePlugin.IDENTIFIER, radioConsts.getPpGemiusIdentifier());
		activity.startService(intent);
	}

	/**
	 * Adds the listeners.
	 */
	private void addListeners() {
		// Share logs an event and opens the picture dialog only when a current song exists.
		ImageView share = (ImageView) getView().findViewById(R.id.btn_share);
		share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Song s = PlayerActivity.songsPlaylist.getCurrentSong();
				if (s != null) {
					tracker.send(new HitBuilders.EventBuilder()
					.setCategory("ClickButton")
					.setAction("Share")
					.setLabel("PictureDialog")
					.build());
					showPictureDialog();
				}
			}
		});
		like.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Liking is handed to Utils.clickLikeSong with the tracker and the activity's
				// login button; a tap with no current song does nothing.
				Song s = PlayerActivity.songsPlaylist.getCurrentSong();
				if (s != null) {
					Utils.clickLikeSong(v, s, activity,
							tracker, activity.loginButton);
				}
			}
		});
		
		// Channels and playlist are set up after the click listeners, each time onActivityCreated
		// runs.
		setupChannels();
		
		setupPlaylist();
	}
}
