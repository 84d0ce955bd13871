/*
 * Hosts the player screen in a slide-menu layout, swaps menu destinations into one fragment
 * container, and drives periodic background work through one main-thread Handler. On creation it
 * loads the stream configuration from the local database, handles push-notification extras, starts
 * the favorites download when permissions allow, schedules current-show refreshes aligned to
 * half-hour marks, and wires the menu and Facebook login. Song metadata is polled in one of two
 * 15-second loops, chosen by the main stream's metaAuto flag: Ogg headers read from the stream
 * while stopped, or a metadata URL query. onResume starts these loops and onPause removes them.
 * Static fields share the playlist, favorites, schedule, cached screens and the live instance with
 * other classes, and MusicService is driven through one reused Intent.
 */
package org.symetor.radioapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.widget.ShareDialog;
import com.gemius.sdk.MobilePlugin;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.droidlabs.audio.ogg.OggStreamPlayer;
import net.droidlabs.audio.ogg.OggStreamPlayerCallback;

import org.symetor.radioapp.asynctask.AboutAsyncTask;
import org.symetor.radioapp.asynctask.ContactUsAsyncTask;
import org.symetor.radioapp.asynctask.CurrentShowAsyncTask;
import org.symetor.radioapp.asynctask.FavoritesAsyncTask;
import org.symetor.radioapp.asynctask.LoginAsyncTask;
import org.symetor.radioapp.asynctask.LogoutAsyncTask;
import org.symetor.radioapp.asynctask.MetadataUrlAsyncTask;
import org.symetor.radioapp.asynctask.ScheduleAsyncTask;
import org.symetor.radioapp.components.FileHelper;
import org.symetor.radioapp.components.Foreground;
import org.symetor.radioapp.components.PrefUtil;
import org.symetor.radioapp.components.PushNotificationHelper;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.SlideHolder;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.enums.UserPreferences;
import org.symetor.radioapp.model.AboutRadio;
import org.symetor.radioapp.model.Contacts;
import org.symetor.radioapp.model.Show;
import org.symetor.radioapp.model.Song;
import org.symetor.radioapp.model.SongsPlaylist;
import org.symetor.radioapp.model.StreamsResponse;
import org.symetor.radioapp.service.MusicService;
import org.communicorpbulgaria.radioappcore.R;

/**
 * PlayerActivity is the Android Activity that hosts the player and the other
 * fragments together with the slide menu and its buttons.
 */
public class PlayerActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    // fragments tags
    public static final String PLAYER_FRAGMENT_TAG      = "Player";
    /**
     * Tags let findFragmentByTag tell the player and favorites fragments apart in the single
     * container. Schedule, contacts, about and web view fragments are added without a tag, so
     * while one of them shows, a lookup of the player tag returns null.
     */
    public static final String FAVORITES_FRAGMENT_TAG   = "Favorites";

    /**
     * Read from the database in onCreate and possibly null; the metadata runnables and
     * startRepeatingTasksOnStopPlayer check it before use.
     */
    public StreamsResponse streamsResponse;
    /**
     * Static so fragments and async tasks see the same playlist. readHeaderUpdate replaces its
     * current song, and startMusicService sends that song to the service.
     */
    public static SongsPlaylist songsPlaylist = new SongsPlaylist();
    /**
     * Filled by code outside this class; the favorites menu item opens FavoritesFragment only
     * after myFavoritesDownloaded becomes true.
     */
    public static ArrayList<Song> myFavorites = new ArrayList<Song>();
    /**
     * An empty list, or updateSchedule set to true, makes the schedule menu item start
     * ScheduleAsyncTask instead of showing ScheduleFragment directly.
     */
    public static ArrayList<Show> todaySchedule = new ArrayList<Show>();
    public RadioConsts radioConsts;

    /**
     * Assigned from the application in onCreate, before the push-notification branch sends its
     * first event.
     */
    public static Tracker tracker;
    public HashMap<String, Bitmap> appBitmaps = new HashMap<String, Bitmap>();

    public Bitmap bannerBitmap;

    /**
     * about and contacts act as caches: while either is null, its menu item starts a fetch task
     * instead of opening the fragment.
     */
    public static AboutRadio about;
    public static Contacts contacts;
    /**
     * Text shown by updateCurrentShowUI; a null value leaves the label unchanged.
     */
    public static String currentShow;
    private TextView tvCurrentShow;

    /**
     * Gates the favorites menu item, which shows a loading toast while this is false.
     */
    public static boolean myFavoritesDownloaded = false;

    public LoginButton loginButton;
    /**
     * Receives login results through onActivityResult and hands them to the callback registered on
     * loginButton.
     */
    private CallbackManager callbackManager;
    ShareDialog shareDialog;
    /**
     * Created on the main thread in onCreate. Every loop posts to it, and removeCallbacks cancels
     * pending work only because the same Runnable instances are posted and removed.
     */
    private Handler mHandler;
    private PrefUtil prefUtil;
    private FileHelper fileHelper;

    /**
     * Overwritten on each stream-header read; callbacks hold their own reference (see
     * ReadHeaderPlayerCallback).
     */
    private OggStreamPlayer readHeaderPlayer;

    /**
     * onResume redirects while redirectUrl is non-null, and redirectToWebViewFragment resets it to
     * null, so each stored URL opens the web view once.
     */
    public int pushNotificationId;
    public String redirectUrl;

    /**
     * One intent is reused for every start and stop. putExtra replaces a key but removes none, so
     * after one call with changeChannel true, later calls without it still carry that last
     * CURRENT_CHANNEL.
     */
    private static Intent notificationServiceIntent;

    ImageView loginImage;
    TextView loginText;

    private SlideHolder mSlideHolder;
    private ImageView logoutButton;

    /**
     * updateCurrentShow limits CurrentShowAsyncTask to one start per half-hour period, and
     * updateSchedule forces a schedule reload. mStatusCheckerCurrentShow sets both back to true.
     */
    public static boolean updateCurrentShow = true;
    public static boolean updateSchedule = true;
    public static boolean firstLoad = true;
    /**
     * Holds the FavoritesVersion intent extra; stays null when the launching intent lacked that
     * key.
     */
    private String favoritesVersion;

    /**
     * Set in onCreate and used as the Context for async tasks and for getInstance callers.
     */
    private static PlayerActivity instance;

    AccessTokenTracker accessTokenTracker;
    ProfileTracker profileTracker;

    /**
     * Init PlayerActivity's components and the Facebook callback manager,
     * load the StreamsResponse from the data source, handle the push
     * notification extras and set up the menu listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before addListeners registers the login callback and before onActivityResult
        // forwards results to it.
        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.activity_container);
        // Assigned before RadioConsts is built, because that constructor and the later async tasks
        // receive this reference.
        instance = this;
        radioConsts = new RadioConsts(instance);
        prefUtil = new PrefUtil(this);
        setGemius();
        tracker = ((RadioApp)getApplication()).getTracker(RadioApp.TrackerName.APP_TRACKER); 
        shareDialog = new ShareDialog(this);
        
        // A null bundle means a first creation. On recreation the fragment manager restores its
        // fragments itself, and adding again would stack a second player.
        if (savedInstanceState == null) {
        	getSupportFragmentManager().beginTransaction()
        		.add(R.id.container, new PlayerFragment(), PLAYER_FRAGMENT_TAG).commit();
        }

        // The data source is opened only for this single read and closed right after;
        // streamsResponse stays null if nothing is stored.
        RadioDataSource datasource = new RadioDataSource(this);
        datasource.open();
        streamsResponse = datasource.getStreamsResponse(this);
        datasource.close();
        
        Bundle extras = getIntent().getExtras();
		if(extras != null){
            if(extras.containsKey("FavoritesVersion")){
                setFavoritesVersion(extras.getString("FavoritesVersion"));
            }
			// Both keys are required. The redirect replaces the just-added player fragment with
			// the web view and leaves redirectUrl null, so onResume does not open it again.
			if(extras.containsKey("RedirectUrl") &&
					extras.containsKey("PushNotificationId")){
				String url = extras.getString("RedirectUrl");
		    	int id = extras.getInt("PushNotificationId");
		    	
		    	tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("PushNotificationEventCall")
                    .setAction("Clicked")
                    .setLabel(PushNotificationHelper.currentDailyTimeString()).build());
		    	
		    	redirectToWebViewFragment(url, id);
			}
		}

        // fileHelper must be set before setBackground, which reads the background file through it.
        fileHelper = new FileHelper(instance);
        mHandler = new Handler();

        // Created once here, so the start and stop calls address the same service component.
        notificationServiceIntent = new Intent(this, MusicService.class);
        
        PushNotificationHelper notificationHelper = new PushNotificationHelper(this);
        notificationHelper.startRegularPushNotificationsCheck();
        
        // Starts the favorites download now if permissions are already granted; otherwise the
        // result arrives in onRequestPermissionsResult.
        checkPermissions();
        
        tvCurrentShow = (TextView) findViewById(R.id.current_show);
        currentShow = radioConsts.getCurrentShow();
        // The label is refreshed through the Handler, and the same Runnable is later posted again
        // when a new show name arrives.
        mHandler.post(updateCurrentShowUI);
        
        if (radioConsts.hasSchedule()) {
        	setCurrentShowUpdate();
        	// Aligns the first check to the next half-hour mark. For example, at 10:47:50 the
        	// minute is 47, 47 % 30 = 17, and the delay is 1,800,000 − 1,020,000 = 780,000 ms (13
        	// min), so the check fires at 11:00:50. At minute 10 the delay is 20 minutes, reaching
        	// :30.
        	int min = Calendar.getInstance().get(Calendar.MINUTE);
        	mHandler.postDelayed(mStatusCheckerCurrentShow, mIntervalUpdateCurrentShow - ((min % 30) * 60 * 1000));
        }

        mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);
        // Needs both fileHelper and mSlideHolder, which are assigned above.
        setBackground();

        // These views must be found before addListeners, whose facebookLogin call resizes them and
        // fills them in.
        loginImage = (ImageView) findViewById(R.id.btn_login);
        loginText = (TextView) findViewById(R.id.tv_login);

        addListeners();
    }

    /**
     * Set background of app depend of the device's current orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reloads the background so the landscape rotation is applied or removed for the new
        // orientation.
        setBackground();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Get device's current orientation and set background depend of it.
     */
    private void setBackground(){
        int currentOrientation = this.getResources().getConfiguration().orientation;

        // If no background file is stored, nothing is set and the layout keeps its default
        // background.
        final File backgroundImage = fileHelper.getIntertalBackgroundFile();
        if(backgroundImage.exists()) {
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Picasso rotates the bitmap by 270 degrees for landscape. onPrepareLoad first
                // sets a rotated drawable decoded on the spot, so a background shows while
                // loading, and onBitmapLoaded then replaces it.
                Picasso.with(this)
                        .load(backgroundImage)
                        .rotate(270.0f)
                        .into(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                Drawable d = new BitmapDrawable(getResources(), bitmap);
                                mSlideHolder.setBackgroundDrawable(d);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                // On a failed load, FileHelper's own rotation is tried, and the
                                // current background is kept if that also returns null.
                                BitmapDrawable rotatedDrawable = FileHelper.getRotateDrawable(instance, backgroundImage, 270.0f);
                                if (rotatedDrawable != null) {
                                    mSlideHolder.setBackgroundDrawable(rotatedDrawable);
                                }
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                BitmapDrawable rotatedDrawable = FileHelper.getRotateDrawable(instance, backgroundImage, 270.0f);
                                if (rotatedDrawable != null) {
                                    mSlideHolder.setBackgroundDrawable(rotatedDrawable);
                                }
                            }
                        });
            } else {
                Picasso.with(this)
                        .load(backgroundImage)
                        .into(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                Drawable d = new BitmapDrawable(getResources(), bitmap);
                                mSlideHolder.setBackgroundDrawable(d);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                // Decodes the file directly, without Picasso, as the fallback for
                                // the unrotated case.
                                mSlideHolder.setBackgroundDrawable(Drawable.createFromPath(backgroundImage.getAbsolutePath()));
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                mSlideHolder.setBackgroundDrawable(Drawable.createFromPath(backgroundImage.getAbsolutePath()));
                            }
                        });
            }
        }
    }

    /**
     * Start asynchronous task FavoritesAsyncTask if the like song permissions are granted,
     * otherwise show the permission rationale when it should be shown.
     */
    @SuppressLint("NewApi")
    public void checkPermissions(){
        // Once permissions are granted, the favorites download starts immediately. Otherwise the
        // rationale appears only when Android reports it should for READ_PHONE_STATE; that is
        // false before the first request and after "don't ask again", so in those cases nothing
        // happens here.
        if(Utils.checkLikeSongPermissions(this)){
            FavoritesAsyncTask favoritesAsyncTask = new FavoritesAsyncTask(this);
            favoritesAsyncTask.execute();
        } else {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                Utils.showLikeSongPermissions(this, loginButton, tracker);
            }
        }
    }

    /**
     * Start FavoritesAsyncTask if results of permission
     * request for reading phone state is PERMISSION_GRANTED .
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case Utils.LIKE_SONG_PERMISSIONS_REQUEST:
                // grantResults is empty when the request is interrupted, so the length is checked
                // first, and only the first result is read. The favorites download starts on
                // success, and both outcomes are reported to analytics.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FavoritesAsyncTask favoritesAsyncTask = new FavoritesAsyncTask(this);
                    favoritesAsyncTask.execute();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Permissions")
                            .setAction("Read Phone State - Request")
                            .setLabel("Successfully").build());
                } else {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Permissions")
                            .setAction("Read Phone State - Request")
                            .setLabel("Unsuccessfully").build());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Set the Gemius server prefix in the Gemius shared preferences.
     */
    private void setGemius(){
        // commit writes synchronously, so the server prefix is stored before anything later reads
        // the Gemius preferences.
        SharedPreferences prefs = getSharedPreferences(MobilePlugin.SHARED_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(MobilePlugin.SERVERPREFIX, "pro");
        edit.commit();
    }

    /**
     * Use the onCreateView with a parent view on Honeycomb and above,
     * the one without it on older versions.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // HONEYCOMB is API level 11; older framework versions lack the overload that takes a
        // parent view.
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                ? super.onCreateView(parent, name, context, attrs)
                : super.onCreateView(name, context, attrs);
    }

    /**
     * Pass the activity result to the Facebook callback manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding is required, because LoginButton delivers its login result through the
        // activity result, and without this call the FacebookCallback never fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Return the instance of the PlayerActivity.
     */
    public static PlayerActivity getInstance(){
        return instance;
    }

    /**
     * Send Google Analytics report activity start.
     * At start check if MusicService is playing
     * UI button is pushed. If it is playing MusicService,
     * UI button should be pushed.
     */
    @Override
    protected void onStart() {
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // Syncs the play button with the service state each time the activity becomes visible. The
        // push is made without animation, and it also cancels the stopped-player header loop.
        if(MusicService.isPlaying()){
        	pushPlayerButton(false);
        } else {
        	unpushPlayerButton();
        }
        super.onStart();
    }

    /**
     * Send Google Analytics stop activity report.
     */
    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
    
    /**
     * Runs on a worker thread started by a loop runnable. The read and the reschedule happen only
     * when the app is in the foreground (not checked before ICE_CREAM_SANDWICH) and the keyguard
     * is not engaged. Otherwise the loop simply ends until onResume starts it again. The
     * reschedule happens even when no player fragment is found, only the read is skipped.
     */
    protected void readSongMetadataPeriodically(Runnable mReadSongMetadata, Runnable mReadSongMetadataPeriodically) {
    	Log.v("Tag", "readSongMetadataPeriodically");
    	KeyguardManager kgMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    	boolean locked = kgMgr.inKeyguardRestrictedInputMode();
    	if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || Foreground.get().isForeground()) && !locked) {
    		PlayerFragment playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentByTag(PLAYER_FRAGMENT_TAG);
		    if(playerFragment != null){
		    	mHandler.post(mReadSongMetadata);
		    }
    		mHandler.postDelayed(mReadSongMetadataPeriodically, mIntervalReadSongMetadata);
    	}
    }
    
    /**
     * 15,000 ms between metadata reads; 30 × 60 × 1000 = 1,800,000 ms between current-show checks.
     */
    private final int mIntervalReadSongMetadata = 15000;
    private final int mIntervalUpdateCurrentShow = 30 * 60 * 1000;

    /**
     * Each tick starts a new thread so the keyguard and foreground checks run off the main thread.
     * Passing itself as the periodic runnable keeps the loop going, and
     * stopRepeatingTasksOnStopPlayer removes it by this same reference.
     */
    Runnable mReadSongMetadataOnStopPlayer = new Runnable() {
		@Override
		public void run() {
			new Thread() {
			    @Override
			    public void run() {
			    	readSongMetadataPeriodically(mReadSongMetadataFromStream, mReadSongMetadataOnStopPlayer);
			    }
			}.start();
		}
    };
    
    /**
     * Same loop shape as the stopped-player loop, but each tick queries the metadata URL instead
     * of reading the stream header.
     */
    Runnable mReadSongMetadataAllTheTime = new Runnable() {
		@Override
		public void run() {
			new Thread() {
			    @Override
			    public void run() {
			    	readSongMetadataPeriodically(mReadSongMetadataFromUrl, mReadSongMetadataAllTheTime);
			    }
			}.start();
		}
    };
    
    public Runnable mReadSongMetadataFromStream = new Runnable() {
		@Override
		public void run() {
			new Thread() {
			    @Override
			    public void run() {
			    	Log.v("Tag", "mReadSongMetadataFromStream");
			    	if (streamsResponse != null) {
			    		// A new player is created on every read and overwrites the field.
			    		// ReadHeaderPlayerCallback keeps its own player, so each header is read
			    		// from the player that reported it.
			    		ReadHeaderPlayerCallback callback = new ReadHeaderPlayerCallback();
			    		readHeaderPlayer = new OggStreamPlayer(callback);
			    		callback.player = readHeaderPlayer;
			    		// readHeaderAsync does not wait for the header. When the header has been
			    		// read, the callback's readHeader passes its own player to
			    		// readHeaderUpdate.
			    		readHeaderPlayer.readHeaderAsync(streamsResponse.getMainStream().getUrl());
			    	}
			    }
			}.start();
		}
    };

    public Runnable mReadSongMetadataFromUrl = new Runnable() {
		@Override
		public void run() {
			new Thread() {
			    @Override
			    public void run() {
			    	Log.v("Tag", "mReadSongMetadataFromUrl");
			    	if (streamsResponse != null) {
			    		// A new task is created every tick for the main channel, because an
			    		// AsyncTask instance can be executed only once.
			    		MetadataUrlAsyncTask metadataUrlAsyncTask = new MetadataUrlAsyncTask(PlayerActivity.instance, streamsResponse.getMainChannel(), false);
                        metadataUrlAsyncTask.execute();
			    	}
			    }
			}.start();
		}
    };

    /**
     * Posted to the main-thread Handler because it writes to a view; a null currentShow keeps the
     * previous text.
     */
    public final Runnable updateCurrentShowUI = new Runnable() {
		@Override
		public void run() {
    		if (currentShow != null) {
    			tvCurrentShow.setText(currentShow);
    		}
		}
    };

    Runnable mStatusCheckerCurrentShow = new Runnable() {
		@Override
		public void run() {
			new Thread() {
			    @Override
			    public void run() {
			    	// Setting both flags lets the next setCurrentShowUpdate start a fetch, and
			    	// makes the next schedule tap reload the data.
			    	updateCurrentShow = true;
			    	updateSchedule = true;
			    	// Fetches immediately only in the foreground on ICE_CREAM_SANDWICH or later.
			    	// Otherwise the raised flag waits for onResume, which calls
			    	// setCurrentShowUpdate again.
			    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && Foreground.get().isForeground()) {
			    		setCurrentShowUpdate();
			    	}
			    	// Rescheduled unconditionally, unlike the metadata loops, so this checker
			    	// stops only when onDestroy removes it.
			    	mHandler.postDelayed(mStatusCheckerCurrentShow, mIntervalUpdateCurrentShow);
			    }
			}.start();
		}
    };
    
    void startRepeatingTasksOnStopPlayer() {
    	startRepeatingTasksOnStopPlayer(false);
    }
    
    /**
     * Acts only for metaAuto streams. With delay true the first read waits 15 s; with false it is
     * posted now. A null streamsResponse starts nothing.
     */
    void startRepeatingTasksOnStopPlayer(boolean delay) {
        if(streamsResponse != null){
	        if (streamsResponse.getMainStream().getMetaAuto()) {
	        	if (delay) {
	        		mHandler.postDelayed(mReadSongMetadataOnStopPlayer, mIntervalReadSongMetadata);
				} else {
					mHandler.post(mReadSongMetadataOnStopPlayer);
	        	}
	    	}
		}
    }
    
    /**
     * Start reading the song metadata from the URL periodically.
     */
    public void startRepeatingTasks() {
    	// Posts a fresh loop each time it is called; restartPlaying removes pending ticks before
    	// calling it.
    	mHandler.post(mReadSongMetadataAllTheTime);
    }

    /**
     * Restart the metadata reading tasks if MainActivity still exists,
     * otherwise finish and start MainActivity again.
     */
    public void startRepeatingTasksOnResume() {
        // A null MainActivity instance makes this activity close and relaunch MainActivity instead
        // of polling. With metaAuto off, URL polling runs whether or not music plays. With
        // metaAuto on, header polling runs only while the service is not playing.
        if(MainActivity.getInstance() != null){
            if(streamsResponse != null){
                if(!streamsResponse.getMainStream().getMetaAuto()){
                    startRepeatingTasks();
                } else if (!MusicService.isPlaying()){
                    startRepeatingTasksOnStopPlayer();
                }
            }
        } else {
            PlayerActivity.this.finish();
            Intent i = new Intent();
            i.setClass(instance, MainActivity.class);
            startActivity(i);
        }
    }

    /**
     * Stop reading the song metadata from the stream.
     */
    public void stopRepeatingTasksOnStopPlayer() {
    	// removeCallbacks drops only ticks still queued on the Handler; a worker thread already
    	// running finishes its own pass.
    	mHandler.removeCallbacks(mReadSongMetadataOnStopPlayer);
    }
    
    /**
     * Stop reading the song metadata from the URL.
     */
    public void stopRepeatingTasks() {
    	mHandler.removeCallbacks(mReadSongMetadataAllTheTime);
    }
    
    /**
     * Update current show async task.
     */
    private void setCurrentShowUpdate() {
    	// Check-and-clear, so repeated onResume calls start at most one CurrentShowAsyncTask until
    	// the 30-minute checker raises the flag again.
    	if (updateCurrentShow) {
	    	updateCurrentShow = false;
	    	CurrentShowAsyncTask currentShowAsyncTask = new CurrentShowAsyncTask(instance);
	    	currentShowAsyncTask.execute();
    	}
    }
    
    public void stopAnimation() {
        PlayerFragment playerFragment = (PlayerFragment) getSupportFragmentManager()
        		.findFragmentByTag(PLAYER_FRAGMENT_TAG);
        // The animation is stopped only on a fragment that is both attached under the player tag
        // and visible.
        if(playerFragment != null && playerFragment.isVisible()){
        	playerFragment.stopAnimation();
        }
    }
    
    @Override
    protected void onResume() {
    	// Opens a web view whose URL was stored in redirectUrl, then restarts metadata polling.
    	// When the stream has a schedule, it also refreshes the current show if the flag allows.
    	if (redirectUrl != null) {
    		redirectToWebViewFragment(redirectUrl, pushNotificationId);
    	}
        startRepeatingTasksOnResume();
        super.onResume();
    	if (radioConsts.hasSchedule()) {
    		setCurrentShowUpdate();
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onPause() {
        // Both metadata loops stop while the activity is hidden; the current-show checker keeps
        // running until onDestroy.
        stopRepeatingTasks();
        stopRepeatingTasksOnStopPlayer();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The music service and the current-show checker stop together with this activity. The
        // Facebook trackers stop after super.onDestroy.
        stopMusicService();
        mHandler.removeCallbacks(mStatusCheckerCurrentShow);
        super.onDestroy();
        deleteAccessToken();
    }

    /**
     * Move the task to the back instead of finishing the activity.
     */
    @Override
    public void onBackPressed() {
        // Moves the whole task to the back without finishing, so onDestroy does not run and
        // MusicService is not stopped here.
        this.moveTaskToBack(true);
    }

    /**
     * Push playerFragment button only if it was initialized.
     */
    public void pushPlayerButton(boolean animation){
        PlayerFragment playerFragment = (PlayerFragment) getSupportFragmentManager()
        		.findFragmentByTag(PLAYER_FRAGMENT_TAG);
        // The button is updated only on a visible player fragment. The stopped-player header loop
        // is cancelled in every case, and a toast warns when no network is connected.
        if(playerFragment != null && playerFragment.isVisible()){
        	playerFragment.pushPlayerButton();
        	if(animation){
        		playerFragment.startAnimation();
        	}
        }
        stopRepeatingTasksOnStopPlayer();
        if(!isNetworkConnected()){
        	Toast.makeText(this, R.string.alert_inet_connection_title, Toast.LENGTH_SHORT).show();
        }	
    }

    /**
     * Unpush playerFragment button only if it was initialized and
     * stop playerFragment animation.
     */
    public void unpushPlayerButton() {
        PlayerFragment playerFragment = (PlayerFragment) getSupportFragmentManager()
        		.findFragmentByTag(PLAYER_FRAGMENT_TAG);
        if(playerFragment != null && playerFragment.isVisible()){
        	playerFragment.unpushPlayerButton();	
        }
        // stopAnimation repeats the fragment lookup and visibility check on its own.
        stopAnimation();
    }
    
    /**
     * Restart the music service with the current channel. If it is playing,
     * the service is called first without the channel and the restart
     * follows after 800 ms.
     * 
     * @param  trackerLabel to be attach as a label to analytics tracker.
     * 
     */
    public void restartPlaying(final String trackerLabel) {
    	// This local handler hides the field and is bound to the calling thread's looper. The 800
    	// ms wait below is a delayed post on it, so that thread is not blocked.
    	final Handler mHandler = new Handler();
		Runnable restartPlayer = new Runnable() {
			@Override
			public void run() {
				// While playing, the service first gets the intent without a channel change, and
				// then, 800 ms later, with the main channel. URL polling is stopped in between. It
				// restarts only for streams without automatic metadata, in place of any loop that
				// already runs.
				if (MusicService.isPlaying()) {
					startMusicService(trackerLabel);
					stopRepeatingTasks();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							startMusicService(trackerLabel, true);
							if (!streamsResponse.getMainStream().getMetaAuto()) {
								startRepeatingTasks();
							}
						}
					}, 800);
				} else {
					startMusicService(trackerLabel, true);
					if (!streamsResponse.getMainStream().getMetaAuto()) {
						stopRepeatingTasks();
						startRepeatingTasks();
					}
				}
			}
		};
		// restartPlayer runs on a later pass of this handler's looper, not inline in this call.
		mHandler.post(restartPlayer);
    }
    
    /**
     * Only readHeader does anything; the start, stop and exception callbacks are empty. The class
     * is an inner class so readHeader can call readHeaderUpdate on this activity.
     */
    public class ReadHeaderPlayerCallback implements OggStreamPlayerCallback {
    	OggStreamPlayer player;
    	@Override
    	public void playerStarted() { }
    	@Override
    	public void playerStopped() { }
    	@Override
    	public void playerException(Throwable t) { }
    	@Override
    	public void readHeader() {
    		readHeaderUpdate(player);
    	}
    }
    
    protected void readHeaderUpdate(OggStreamPlayer player) {
        // Acts only for metaAuto streams. A Song is built from the player's header and compared
        // with the current one. Only when it differs does it replace the current song and start a
        // URL metadata fetch, while the song UI refresh is posted to the main-thread Handler after
        // every header.
        if(streamsResponse.getMainStream().getMetaAuto()){
	        Song newSong = new Song(player);
	        if(!newSong.equals(songsPlaylist.getCurrentSong())){
		        songsPlaylist.setCurrentSong(newSong);
		        MetadataUrlAsyncTask metadataUrlAsyncTask = new MetadataUrlAsyncTask(instance, streamsResponse.getMainChannel(), false);
                metadataUrlAsyncTask.execute();
	        }
	        PlayerFragment playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentByTag(PLAYER_FRAGMENT_TAG);
		    if(playerFragment != null){
		    	mHandler.post(playerFragment.updateCurrentSongUI);
		    }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// res starts as true, so handled keys report themselves as consumed.
    	boolean res = true;
    	switch (keyCode) {
			// With no player fragment, Back restores the player and breaks with true. With the
			// player present, control falls through into default, and the key goes to the normal
			// Activity handling.
			case KeyEvent.KEYCODE_BACK: {
				PlayerFragment playerFragment = (PlayerFragment) getSupportFragmentManager()
	                .findFragmentByTag(PLAYER_FRAGMENT_TAG);
		        if(playerFragment == null){
			        getSupportFragmentManager().beginTransaction()
			                .replace(R.id.container, new PlayerFragment(), PLAYER_FRAGMENT_TAG)
			                .commit();
			        tracker.send(new HitBuilders.EventBuilder()
			                .setCategory("ClickButton")
			                .setAction("BackButton").build());
				    break;
		        }
			}
			// default sits between the cases on purpose, so the Back case can fall into it. MENU,
			// placed after it, toggles the slide menu and returns true.
			default:
		        res = super.onKeyDown(keyCode, event);
		        break;
			case KeyEvent.KEYCODE_MENU:
				mSlideHolder.toggle();
				tracker.send(new HitBuilders.EventBuilder()
		                .setCategory("ShowMenu")
		                .setAction("HardwareButtonClick").build());
		        break;
		}
		return res;
	}
    
    /**
     * Create WebViewFragment object with the redirect URL and the
     * push notification id in its arguments and replace the
     * actual fragment with the new one.
     * Make the redirectUrl null.
     * 
     * @param url for redirection
     * @param pushNotificationId extra information for bundle.
     *
     */
    private void redirectToWebViewFragment(String url, int pushNotificationId){
        // The web view fragment is added without a tag, so afterwards the player lookup returns
        // null, and both Back and the logo rebuild the player.
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("RedirectUrl", url);
        bundle.putInt("PushNotificationId", pushNotificationId);
        webViewFragment.setArguments(bundle);
        redirectUrl = null;
        getSupportFragmentManager().beginTransaction().replace(R.id.container, webViewFragment).commit();
    }

    /**
    Init view's component and set behavior at them
    1. Logo - returns to the PlayerFragment.
    2. Menu button - toggles the slide menu.
    3. LiveTvLinearLayout if this implementation has live TV.
    4. Login/LogoutButton (with Facebook login button).
    5. FavoritesLinearLayout.
    6. ScheduleLinearLayout if this implementation should has schedule fragment.
    7. ContactUsLinearLayout
    8. SettingsLinearLayout
    9. AboutLinearLayout
    10. ExitLinearLayout
     */
    private void addListeners() {

        ImageView logo = (ImageView) findViewById(R.id.bgr_logo);
        // The logo brings back the player fragment if another screen replaced it.
        logo.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToPlayerFragment();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ClickButton")
                        .setAction("Logo").build());

            }
        });

        View toggleView = findViewById(R.id.btn_menu);
        toggleView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ShowMenu")
                        .setAction("ButtonClick").build());
                mSlideHolder.toggle();
            }
        });

        if (radioConsts.hasLiveTv())
        {
            LinearLayout llMenuLiveTv = (LinearLayout) findViewById(R.id.live_tv_ll_click);
            // Returning true consumes the whole gesture. DOWN shows the pressed state, and UP
            // opens the live TV URL through any app that handles ACTION_VIEW. When no app handles
            // the URL, a toast is shown and the pressed state is cleared.
            llMenuLiveTv.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ImageView iv = (ImageView) v.findViewById(R.id.btn_live_tv);
                    TextView tv = (TextView) v.findViewById(R.id.tv_live_tv);
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        iv.setPressed(true);
                        tv.setPressed(true);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.performClick();
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(radioConsts.getLiveTvUrl()));
                            startActivity(i);
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ClickButton")
                                    .setAction("LiveTV")
                                    .setLabel("Successfully").build());
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(instance, R.string.tv_player_not_founded, Toast.LENGTH_SHORT).show();
                            iv.setPressed(false);
                            tv.setPressed(false);
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ClickButton")
                                    .setAction("LiveTV")
                                    .setLabel("Unsuccessfully").build());
                        }
                    }
                    return true;
                }
            });
        }

        logoutButton = (ImageView) findViewById(R.id.btn_logout);
        // Clicks the Facebook LoginButton, which with a logged-in user offers logout. A resulting
        // null token then reaches facebookLogout through the access token tracker.
        logoutButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginButton.performClick();
            }
        });

        LinearLayout llMenuLogin = (LinearLayout) findViewById(R.id.login_ll_click);
        // Acts only while no Facebook profile exists. UP closes the menu and starts the login
        // flow. Returning false lets the events continue to the view's other handling.
        llMenuLogin.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Profile profile = Profile.getCurrentProfile();
                if (profile == null){
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        loginImage.setPressed(true);
                        loginText.setPressed(true);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.performClick();
                        mSlideHolder.toggle();
                        loginButton.performClick();
                        loginImage.setPressed(false);
                        loginText.setPressed(false);
                    }
                }
                return false;
            }
        });

        // The listeners above reach loginButton only when they fire, which happens after this
        // assignment.
        loginButton = (LoginButton) findViewById(R.id.login_button);

        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token is stored, and the login task receives the user id, the current song
                // and the like button. facebookLogin may find no profile yet, and the
                // ProfileTracker calls it again when the profile arrives.
                final String token = loginResult.getAccessToken().getToken();
                prefUtil.savePreference(UserPreferences.Token, token);
                ImageView like = (ImageView) findViewById(R.id.btn_like);
                LoginAsyncTask loginAsyncTask = new LoginAsyncTask(instance, loginResult.getAccessToken().getUserId(), songsPlaylist.getCurrentSong(), like);
                loginAsyncTask.execute();
                facebookLogin();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
            }
        });
        // The trackers start on construction. facebookLogin then shows any profile kept from an
        // earlier session.
        setAccessTokenTracker();
        facebookLogin();

        LinearLayout llMenuFav = (LinearLayout) findViewById(R.id.favorites_ll_click);
        llMenuFav.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView iv = (ImageView) v.findViewById(R.id.btn_favorites);
                TextView tv = (TextView) v.findViewById(R.id.tv_favorites);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iv.setPressed(true);
                    tv.setPressed(true);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mSlideHolder.toggle();
                    v.performClick();
                    // Permission comes first. With it, the favorites screen opens only after the
                    // download has finished; otherwise a loading toast is shown.
                    if(!Utils.checkLikeSongPermissions(instance)){
                        Utils.showLikeSongPermissions(instance, loginButton, tracker);
                    }else if (myFavoritesDownloaded) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, new FavoritesFragment(), FAVORITES_FRAGMENT_TAG)
                                .commit();
                    } else {
                        Toast.makeText(instance, R.string.loading_favorites_message, Toast.LENGTH_SHORT).show();
                    }
                    iv.setPressed(false);
                    tv.setPressed(false);
                }
                return true;
            }
        });

        if (radioConsts.hasSchedule())
        {
	        LinearLayout llMenuSchedule = (LinearLayout) findViewById(R.id.schedule_ll_click);
	        llMenuSchedule.setOnTouchListener( new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                ImageView iv = (ImageView) v.findViewById(R.id.btn_schedule);
	                TextView tv = (TextView) v.findViewById(R.id.tv_schedule);
	                if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                    iv.setPressed(true);
	                    tv.setPressed(true);
	                }
	                else if (event.getAction() == MotionEvent.ACTION_UP) {
	                    mSlideHolder.toggle();
	                    v.performClick();
	            		// Reloads when nothing is cached or the 30-minute checker has marked the
	            		// schedule stale; otherwise the cached list is shown at once.
	            		if (todaySchedule.isEmpty() || updateSchedule) {
	            			ScheduleAsyncTask scheduleAsyncTask = new ScheduleAsyncTask(instance);
	            			scheduleAsyncTask.execute();	
	            		} else {
		                    getSupportFragmentManager().beginTransaction()
		                            .replace(R.id.container, new ScheduleFragment())
		                            .commit();
	            		}
	                    iv.setPressed(false);
	                    tv.setPressed(false);
	                }
	                return true;
	            }
	        });
        }

        LinearLayout llMenuCont = (LinearLayout) findViewById(R.id.contacts_ll_click);
        llMenuCont.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView iv = (ImageView) v.findViewById(R.id.btn_contacts);
                TextView tv = (TextView) v.findViewById(R.id.tv_contacts);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iv.setPressed(true);
                    tv.setPressed(true);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    mSlideHolder.toggle();
        			// A null cache starts a fetch instead of showing the fragment. This listener
        			// returns false, unlike the favorites and schedule ones, so the events are not
        			// consumed.
        			if (contacts == null) {
                        ContactUsAsyncTask contactUsAsyncTask = new ContactUsAsyncTask(instance);
        				contactUsAsyncTask.execute();
        			} else {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, new ContactUsFragment())
                                .commit();
        			}
                    iv.setPressed(false);
                    tv.setPressed(false);
                }
                return false;
            }
        });
        LinearLayout llMenuSettings = (LinearLayout) findViewById(R.id.settings_ll_click);
        llMenuSettings.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView iv = (ImageView) v.findViewById(R.id.btn_settings);
                TextView tv = (TextView) v.findViewById(R.id.tv_settings);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iv.setPressed(true);
                    tv.setPressed(true);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    mSlideHolder.toggle();
                    // Passes the main channel so the settings screen knows which channel it is
                    // configuring.
                    Intent i = new Intent(instance, UserSettingActivity.class);
                    i.putExtra(MusicService.CURRENT_CHANNEL, streamsResponse.getMainChannel());
                    startActivity(i);
                    iv.setPressed(false);
                    tv.setPressed(false);
                }
                return false;
            }
        });
        LinearLayout llMenuAbout = (LinearLayout) findViewById(R.id.info_ll_click);
        llMenuAbout.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView iv = (ImageView) v.findViewById(R.id.btn_info);
                TextView tv = (TextView) v.findViewById(R.id.tv_info);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iv.setPressed(true);
                    tv.setPressed(true);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    mSlideHolder.toggle();
        			if (about == null) {
                        AboutAsyncTask aboutAsyncTask = new AboutAsyncTask(instance);
        				aboutAsyncTask.execute();
        			} else {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, new AboutFragment())
                                .commit();
        			}
                    iv.setPressed(false);
                    tv.setPressed(false);
                }
                return false;
            }
        });

        LinearLayout llMenuExit = (LinearLayout) findViewById(R.id.exit_ll_click);
        llMenuExit.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView iv = (ImageView) v.findViewById(R.id.btn_exit);
                TextView tv = (TextView) v.findViewById(R.id.tv_exit);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iv.setPressed(true);
                    tv.setPressed(true);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    iv.setPressed(false);
                    tv.setPressed(false);
                    // finish leads to onDestroy, which stops MusicService and the current-show
                    // checker. The task is then moved to the back.
                    PlayerActivity.this.finish();
                    PlayerActivity.this.moveTaskToBack(true);
                }
                return true;
            }
        });
    }

    /**
     * Return to PlayerFragment: if its null, create new and replace player
     * fragment with it.
     */
    public void returnToPlayerFragment() {
        PlayerFragment playerFragment = (PlayerFragment) getSupportFragmentManager()
                .findFragmentByTag(PLAYER_FRAGMENT_TAG);
        // Replaces the container only when no fragment holds the player tag, so tapping while the
        // player shows does nothing.
        if(playerFragment == null){
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new PlayerFragment(), PLAYER_FRAGMENT_TAG)
                    .commit();
        } 
    }

    /**
     * Log out Facebook user and reset the views set during login.
     */
    private void facebookLogout(){
        // The stored user preferences and the menu layout are reset first, then the server-side
        // logout runs with the like button to update.
        clearFacebookUser();
        logoutButton.setVisibility(View.GONE);
        ImageView like = (ImageView) findViewById(R.id.btn_like);
        LogoutAsyncTask logoutAsyncTask = new LogoutAsyncTask(instance, like);
        logoutAsyncTask.execute();
    }

    /**
     * Show the current Facebook profile in the menu, if there is one.
     */
    private void facebookLogin(){
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            logoutButton.setVisibility(View.VISIBLE);
            // dp values are converted to pixels for this screen. At density 2.0, 44 dp becomes 88
            // px, 5 dp becomes 10 px and 2 dp becomes 4 px. The profile picture is requested at
            // 100 × 100.
            int height44 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
            int padding5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            int padding2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
            loginImage.getLayoutParams().width = height44;
            loginImage.setPadding(0, 0, 0, 0);
            loginText.setPadding(padding5, padding2, padding5, padding2);
            Picasso.with(instance)
                    .load(profile.getProfilePictureUri(100, 100))
                    .into(loginImage);
            loginText.setText(profile.getName());
        } else {
            // With no profile, only the logout button is hidden; clearFacebookUser restores the
            // rest of the logged-out look.
            logoutButton.setVisibility(View.GONE);
        }
    }

    /**
     * Facebook access and profile tracker.
     */
    private void setAccessTokenTracker(){

        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                // A null profile is ignored here, because logout is handled by the access token
                // tracker.
                if (currentProfile != null) {
                    facebookLogin();
                }
            }
        };

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                // A null token means the user logged out; any other token refreshes the menu from
                // the current profile.
                if (currentAccessToken == null) {
                    facebookLogout();
                } else {
                    facebookLogin();
                }
            }
        };
    }

    private void deleteAccessToken(){
        // Only stops both trackers, so their callbacks no longer reach this activity's views. It
        // requires addListeners to have created them, and the saved token preference is not
        // touched.
        accessTokenTracker.stopTracking();
        profileTracker.stopTracking();
    }

    /**
     * Clear the preferences of the user from UserPreferences.
     */
    private void clearFacebookUser() {
        prefUtil.clearPreference(UserPreferences.Token);
        prefUtil.clearPreference(UserPreferences.UserId);
        prefUtil.clearPreference(UserPreferences.LastLikeDate);

        // Reverses the sizes set by facebookLogin. At density 1.5, 25 dp becomes 37 px (37.5
        // truncated), 20 dp becomes 30, 5 dp becomes 7, and 22 dp becomes 33.
        int height25 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
        int padding20 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        int padding5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        int padding22 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
        loginImage.getLayoutParams().width = height25;
        loginImage.setPadding(0, padding20, 0, 0);
        loginText.setPadding(padding5, padding22, padding5, padding5);
        loginImage.setImageResource(R.drawable.login_clickable);
        loginText.setText(R.string.login);
    }

    /**
     * Check connection info. If it is connected return true and
     * false otherwise.
     */
    private boolean isNetworkConnected(){
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Start the MusicService with the current song as CURRENT_SONG
     * and the analytics tracker label as TRACKER_LABEL in the intent extras.
     *
     * @param  trackerLabel to be attach as a label to analytics tracker.
     * 
     * @see    MusicService
     * @see    Song 
     */
    public void startMusicService(String trackerLabel) {
    	startMusicService(trackerLabel, false);
    }

    /**
     * Start the MusicService with the current song as CURRENT_SONG
     * and the analytics tracker label as TRACKER_LABEL in the intent extras.
     * If changeChannel is true, puts the StreamsResponse main channel
     * as CURRENT_CHANNEL also.
     * 
     * @param  trackerLabel to be attach as a label to analytics tracker.
     * @param  changeChannel whether the current channel is put as well.
     * 
     * @see    MusicService
     * @see    StreamsResponse
     * @see    Song
     *
     */
    public void startMusicService(String trackerLabel, boolean changeChannel) {
    	// Only with changeChannel true is the channel written. Because the intent is shared, the
    	// last written channel stays in it for later calls.
    	if (changeChannel) {
    		notificationServiceIntent.putExtra(MusicService.CURRENT_CHANNEL,  streamsResponse.getMainChannel());
    	}
		notificationServiceIntent.putExtra(MusicService.CURRENT_SONG, songsPlaylist.getCurrentSong());
		notificationServiceIntent.putExtra(MusicService.TRACKER_LABEL, trackerLabel);
        // Each call delivers the intent to a running service again, so this both starts playback
        // and pushes song and channel updates.
        startService(notificationServiceIntent);
    }

    public void stopMusicService() {
        // Uses the same shared intent, so the service component matched by the start calls is
        // stopped.
        stopService(notificationServiceIntent);
    }

    /**
     * Return favorites version that was being set.
     */
    public String getFavoritesVersion(){ return favoritesVersion; }

    /**
     * Set the favorites version received in the intent extras.
     * 
     * @param favoriteVersion the favorites version to be set.
     */
    private void setFavoritesVersion(String favoriteVersion){
        favoritesVersion = favoriteVersion;
    }
}
