/*
 * Plays an Ogg radio stream in the background and keeps a media-style notification and a media
 * session in step with whether it is playing. Each start command picks a channel (the database's
 * main channel if none is set yet) and reads its extras. It then does one of three things:
 * refreshes the notification only, resumes after the system restarts the service, or toggles
 * between startPlaying and stopPlaying. The play state is a static flag that setIsPlaying also
 * saves through RadioConsts, so a sticky restart with a null intent can tell whether to resume.
 * Player callbacks arrive off the main thread and are posted back to it through the handler.
 */
package org.symetor.radioapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.view.KeyEvent;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import net.droidlabs.audio.ogg.OggStreamPlayer;
import net.droidlabs.audio.ogg.OggStreamPlayerCallback;

import org.symetor.radioapp.MainActivity;
import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.RadioApp;
import org.symetor.radioapp.asynctask.MetadataUrlAsyncTask;
import org.symetor.radioapp.components.MediaStyleHelper;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.model.Song;
import org.symetor.radioapp.model.Stream;
import org.symetor.radioapp.model.StreamChannel;
import org.communicorpbulgaria.radioappcore.R;

// Service, който работи във фонов режим
public class MusicService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Intent extra keys read by onStartCommand. START_PLAYING only matters when a stream is
     * already playing. TRACKER_LABEL is only read when the "onlyUpdate" key is absent.
     */
    public static String START_PLAYING = "startPlaying";
    public static String TRACKER_LABEL = "trackerLabel";
    public static String CURRENT_SONG = "currentSong";
    public static String CURRENT_CHANNEL = "currentChannel";

    private static final int NOTIFICATION_ID = 44209;
    /**
     * Shared by every instance and read from outside through isPlaying(). Only setIsPlaying writes
     * it, and that method also saves the value for restarts.
     */
    private static boolean isPlaying = false;
        public static boolean isPlaying() {
            return isPlaying;
        }

    /**
     * Bound clients get this binder and reach the running service instance through getService.
     */
    private final IBinder mBinder = new NotificationBinder();

    private Song currentSong;
    private StreamChannel currentChannel;

    /**
     * Created in onCreate, which runs on the main thread, so runOnUiThread posts work to the main
     * looper.
     */
    Handler handler;

    private OggStreamPlayer oplayer;
    private AudioManager audioManager = null;
    private MusicHeadsetIntentReceiver musicReceiver;
    /**
     * Stays true until song artwork first loads. Until then, updateMediaStyle first draws a
     * default-artwork notification and delays the song artwork by one second.
     */
    private boolean firstNotificationDisplay = true;
    private Tracker tracker;
    /**
     * Only set on a system restart, from the saved flag, and chooses whether the restart branch
     * starts the stream.
     */
    private boolean restartPlaying = false;

    // Връзка с MediaSession
    private MediaSessionCompat mediaSession;
    /**
     * Bound to the current session token. updateSessionToken replaces it whenever updateMediaStyle
     * creates a new session.
     */
    private MediaControllerCompat mController;
    private MediaSessionCompat.Token mSessionToken;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Here only used to read the saved restart flag when the intent is null.
        RadioConsts radioConsts = new RadioConsts(this);

        // Когато се стартира приложението, не се подава текущият канал и от тук се подразбира, че е първо стартиране и искаме основния канал
        if (currentChannel == null) {
            // The data source is opened only for this lookup and closed right after. Later
            // commands keep the channel unless CURRENT_CHANNEL overrides it.
            RadioDataSource datasource = new RadioDataSource(this);
            datasource.open();
            currentChannel = datasource.getStreamsResponse(this).getMainChannel();
            datasource.close();
        }

        // Defaults for a command without extras: no forced restart, no update-only mode and an
        // empty tracker label, which leads to the toggle branch.
        boolean startPlaying = false;
        boolean isRestarted = false;
        boolean onlyUpdate = false;
        String trackerLabel = "";

        tracker = ((RadioApp) getApplication()).getTracker(RadioApp.TrackerName.APP_TRACKER);

        if (intent != null) {

            // The notification's Exit (the stop key) ends the service as a swipe from the recent
            // apps does; the other media keys take the play/stop toggle below.
            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (key != null && key.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {
                // onTaskRemoved cancels the notification and stops the service. START_NOT_STICKY
                // keeps the system from recreating it for this command.
                onTaskRemoved(intent);
                return START_NOT_STICKY;
            }

            Bundle extras = intent.getExtras();
            if (extras != null) {

                if (extras.containsKey(CURRENT_SONG)) {
                    currentSong = (Song) extras.get(CURRENT_SONG);
                }

                if (extras.containsKey(CURRENT_CHANNEL)) {
                    currentChannel = (StreamChannel) extras.get(CURRENT_CHANNEL);
                }

                // With "onlyUpdate" present, the tracker label stays empty. Without it, the label
                // is taken from TRACKER_LABEL and is null if that key is missing too.
                if (extras.containsKey("onlyUpdate")) {
                    onlyUpdate = (boolean) extras.get("onlyUpdate");
                } else {
                    trackerLabel = (String) extras.get(TRACKER_LABEL);
                }

                if (extras.containsKey(START_PLAYING)) {
                    // Read only by the toggle branch, and only when a stream is already playing.
                    startPlaying = (Boolean) extras.get(START_PLAYING);
                }
            }

        } else {
            // Ако е рестартиране на service-a, intent е null, но трябва да се презареди радио потока отново, ако преди това е пусната музика
            isRestarted = true;
            restartPlaying = radioConsts.getServiceRestartPlaying();
        }

        // Fetched on every command because startPlaying needs it to request audio focus.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Example: an intent with onlyUpdate=true only redraws the notification. A null intent
        // takes the restart branch. Any other intent toggles playback.
        if (onlyUpdate) {
            // Нулев бранч - само обновяване на нотификацията
            showNotification();
        }else if (isRestarted) {
            // Първи бранч - рестартиране на service-a от системата
            if (restartPlaying) {
                // Преди рестартирането е имало пусната музика
                startPlaying("Service Restarted");
            } else {
                // Ако не е пусната музика
                setIsPlaying(false);
                showNotification();
            }

        } else {
            // Втори бранч - превключване между потоци при смяна на канал и паузиране от потребителя
            if (!isPlaying()) {
                // Не е пуснато радио
                startPlaying(trackerLabel);

            } else {
                // Има пуснато радио
                // Всяко превключване между канали минава и през тази част на кода. Спираме радиото, след което ако startPlaying == true, продължава
                stopPlaying(trackerLabel);
                // Example: a channel switch while playing sends CURRENT_CHANNEL with
                // START_PLAYING=true. The old stream stops and the new channel starts. Without
                // START_PLAYING, the same command acts as pause.
                if (startPlaying) {
                    startPlaying(trackerLabel);
                }
            }
        }

        // Lets the system recreate the service after killing it. The recreated service gets a null
        // intent, which leads into the restart branch above.
        return START_STICKY;
    }

    // Създаване, потребител и уведомления
    @Override
    public void onCreate() {
        handler = new Handler();
        super.onCreate();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Ако махне application-a от скорошни, нотификацията не трябва да остане
        cancelNotification();
        // Stopping the service leads to onDestroy, which stops playback and releases the media
        // session.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // The "Exit" label is only sent to the tracker if a stream was playing, since stopPlaying
        // does nothing otherwise.
        stopPlaying("Exit");
        cancelNotification();
        if (mediaSession != null) {
            mediaSession.release();
        }
        super.onDestroy();
    }

    private void runOnUiThread(Runnable runnable) {
        // Used by player callbacks and stopPlaying to run activity and notification work on the
        // main thread.
        handler.post(runnable);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    public class NotificationBinder extends Binder {

        public MusicService getService() {
            return MusicService.this;
        }
    }

    // Уведомления
    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The notification is always posted under the fixed NOTIFICATION_ID, so this removes
        // whichever version is showing.
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private void showNotification() {
        showNotification(currentSong);
    }

    /**
     * Stores the song first, so the rebuild below reads it from currentSong.
     */
    public void showNotification(Song setCurrentSong) {
        currentSong = setCurrentSong;
        updateMediaStyle();
    }

    /**
     * Used once the song's own artwork has loaded. The artwork goes into the session metadata and
     * also becomes the notification's large icon.
     */
    private void buildNotification(Bitmap bitmap, MediaMetadataCompat.Builder metadata, NotificationCompat.MediaStyle style){

        metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);

        setupMediaSession(style, metadata);
        buildNotification(style, bitmap);
    }
    /**
     * Loads the default artwork, then hands it to the four-argument overload, or hands null on
     * failure. onPrepareLoad also hands null while the load is pending, so a fallback version can
     * be posted before the loaded one replaces it.
     */
    private void buildNotification(final NotificationCompat.MediaStyle style, final Context context, final MediaMetadataCompat.Builder metadata) {

        Picasso.with(context)
                .load(R.drawable.default_artwork)
                .into(new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        buildNotification(style, bitmap, metadata, context);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        buildNotification(style, null, metadata, context);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        buildNotification(style, null, metadata, context);
                    }
                });

    }
    /**
     * Puts the given bitmap, or the decoded default artwork when it is null, into the metadata. It
     * then posts a notification without a large icon at once and reposts it once the big icon
     * image has loaded.
     */
    private void buildNotification(NotificationCompat.MediaStyle style, Bitmap bitmap, MediaMetadataCompat.Builder metadata, final Context context) {

        if (bitmap != null) {
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
        } else {
            Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_artwork);
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, defaultBitmap);
        }

        setupMediaSession(style, metadata);
        buildNotification(style, null);

        Picasso.with(context)
                .load(R.drawable.default_big_icon)
                .into(new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        buildNotification(style, bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        buildNotification(style, null);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        buildNotification(style, null);
                    }
                });
    }
    /**
     * Builds and posts the notification. Song title and artist replace the app name only while
     * playing, with a song known and the stream's metaAuto flag set. The first action shows pause
     * while playing and play otherwise.
     */
    private void buildNotification(NotificationCompat.MediaStyle style, Bitmap largeIcon) {

        NotificationCompat.Builder mBuilder = setupNotificationBuilder(style);

        int widgetIconId = R.drawable.widget_play;

        // +Title description
        if (isPlaying()) {

            if (currentSong != null && currentChannel.getMainStream().getMetaAuto()) {
                mBuilder.setContentTitle(currentSong.getTitle());
                mBuilder.setContentText(currentSong.getArtist());
            }

            widgetIconId = R.drawable.widget_pause;
        }

        // +Icon
        if (largeIcon != null) {
            mBuilder.setLargeIcon(largeIcon);
        }

        // +Action
        setupNotificationAction(mBuilder, getResources().getString(R.string.NOTIFICATION_ACTION_PLAY), widgetIconId);
        // Play/pause is added first and Exit second. These are indices 0 and 1, which
        // setupMediaSession shows in the compact view.
        setupNotificationAction(mBuilder, getResources().getString(R.string.NOTIFICATION_ACTION_EXIT), R.drawable.widget_close_icon);

        // +ContentIntent
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        Bundle bundle = new Bundle();
        notificationIntent.putExtras(bundle);
        // Tapping the notification opens MainActivity with the launcher action and category.
        PendingIntent resultPendingIntent = PendingIntent.getActivity (this, 0, notificationIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);

        // Build & Notify
        Notification note = mBuilder.build();
        // The ongoing flag stops the user from swiping the notification away while the service
        // runs.
        note.flags = note.flags | Notification.FLAG_ONGOING_EVENT;
        if (isPlaying) {
            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mgr.notify(NOTIFICATION_ID, note);
        } else {
            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mgr.notify(NOTIFICATION_ID, note);
        }

    }
    /**
     * Below LOLLIPOP this method does nothing, so no notification is posted or updated there. Each
     * call releases the previous session and creates a new one, so its token changes and
     * updateSessionToken rebinds the controller.
     */
    private void updateMediaStyle() {

        // A new style is made on every call. setupMediaSession attaches it to the session that is
        // created below.
        final NotificationCompat.MediaStyle style = new NotificationCompat.MediaStyle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The previous session is released before its replacement is made, so only one session
            // is active at a time.
            if (mediaSession != null) {
                mediaSession.release();
            }
            mediaSession = new MediaSessionCompat(this, "MusicService");
            setMediaSessionCallback();

            final MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();

            // Song metadata and remote artwork are used only while playing, with a song that has
            // an image, on a metaAuto stream. Every other case uses the app name and metatitle
            // with default artwork.
            if (isPlaying() && currentSong != null && currentSong.hasImage() && currentChannel.getMainStream().getMetaAuto()) {
                metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentSong.getTitle());
                metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentSong.getArtist());

                // Рисува първия път дефолтна нотификация, докато се зареди изображението
                if (firstNotificationDisplay) {
                    buildNotification(style, this, metadata);
                }

                // The anonymous Target needs the service as the Context for the fallback overload.
                final MusicService service = this;
                Picasso.with(this)
                        .load(currentSong.getImageUrl())
                        .into(new Target() {
                            @Override
                            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                                if (firstNotificationDisplay) {
                                    firstNotificationDisplay = false;

                                    // Изчаква една секунда, след което рисува изображението
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            buildNotification(bitmap, metadata, style);
                                        }
                                    }, 1000);
                                } else {
                                    buildNotification(bitmap, metadata, style);
                                }
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                // If the song artwork fails or is still pending, the
                                // default-artwork chain is used instead.
                                buildNotification(style, service, metadata);
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                buildNotification(style, service, metadata);
                            }
                        });

            } else {
                metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getString(R.string.app_name));
                metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getString(R.string.app_metatitle));
                buildNotification(style, this, metadata);
            }

        }
    }
    /**
     * Must run after updateMediaStyle has created mediaSession. It rebinds the controller if the
     * token changed, then links the style to the session.
     */
    private void setupMediaSession(final NotificationCompat.MediaStyle style, final MediaMetadataCompat.Builder metadata) {

        mediaSession.setMetadata(metadata.build());
        updateSessionToken();
        style.setMediaSession(mediaSession.getSessionToken());
        style.setShowActionsInCompactView(0, 1);

    }
    /**
     * Declares play, pause, play/pause and play-from-media-id. The reported state is PLAYING or
     * PAUSED, following the static flag at the time the session is created.
     */
    private void setMediaSessionCallback() {

        mediaSession.setCallback(new MediaSessionCallback());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        mediaSession.setActive(true);

        int playbackState;
        if (isPlaying()) {
            playbackState = PlaybackStateCompat.STATE_PLAYING;
        } else {
            playbackState = PlaybackStateCompat.STATE_PAUSED;
        }

        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE
                                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(playbackState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, SystemClock.elapsedRealtime())
                .build();

        mediaSession.setPlaybackState(state);
    }
    /**
     * Shared defaults. buildNotification overwrites the title and text when a song is shown.
     * setWhen(0) gives the notification a fixed timestamp.
     */
    private NotificationCompat.Builder setupNotificationBuilder(NotificationCompat.MediaStyle style) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.icon_notification);
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentText(getString(R.string.app_metatitle));
        mBuilder.setOngoing(true);
        mBuilder.setWhen(0L);
        mBuilder.setColor(ContextCompat.getColor(this, R.color.notification_color));

        mBuilder.setStyle(style);

        return mBuilder;
    }
    /**
     * Each action's pending intent comes from MediaStyleHelper with a media key code: PLAY_PAUSE
     * for the play label and STOP for the exit label.
     */
    private void setupNotificationAction(NotificationCompat.Builder mBuilder, String notificationAction, int iconDrawable){

        Intent receive = new Intent();
        receive.setAction(notificationAction);

        if(getResources().getString(R.string.NOTIFICATION_ACTION_PLAY) == notificationAction) {
            mBuilder.addAction(new NotificationCompat.Action(iconDrawable, notificationAction, MediaStyleHelper.getActionIntent(this, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        }else if(getResources().getString(R.string.NOTIFICATION_ACTION_EXIT) == notificationAction) {
            mBuilder.addAction(new NotificationCompat.Action(iconDrawable, notificationAction, MediaStyleHelper.getActionIntent(this, KeyEvent.KEYCODE_MEDIA_STOP)));
        }

    }

    /**
     * onPause and onPlay both toggle on the static flag. Either media-button event therefore stops
     * a playing stream or starts a stopped one.
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPause() {
            if (isPlaying){
                stopPlaying("Media Button Click");
            } else {
                startPlaying("Media Button Click");
            }
            super.onPause();
        }

        @Override
        public void onPlay() {
            if (isPlaying){
                stopPlaying("Media Button Click");
            } else {
                startPlaying("Media Button Click");
            }
            super.onPlay();
        }

    };

    /**
     * Compares the session's current token with the one held. On a change it moves mCb from the
     * old controller to a new one built on the fresh token.
     */
    private void updateSessionToken(){
        MediaSessionCompat.Token freshToken = mediaSession.getSessionToken();
        if (mSessionToken == null || !mSessionToken.equals(freshToken)) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            try {
                mController = new MediaControllerCompat(this, mSessionToken);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mController.registerCallback(mCb);
        }
    }

    /**
     * Keeps the notification in step with the session. A stopped or empty state cancels it, and
     * any other state or new metadata reposts it. If the session is destroyed, the controller is
     * rebound.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            if (state.getState() != PlaybackStateCompat.STATE_STOPPED && state.getState() != PlaybackStateCompat.STATE_NONE) {
                showNotification();
            } else {
                cancelNotification();
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            showNotification();
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            updateSessionToken();
        }
    };

    // Стартиране, спиране, AudioFocus
    public void startPlaying(String trackerLabel) {

        // Starting while already playing does nothing, so repeated start requests cannot open a
        // second player.
        if (!isPlaying()) {

            if (musicReceiver == null) {
                musicReceiver = new MusicHeadsetIntentReceiver();
            }

            // If focus is not granted, nothing starts and the flag stays false.
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                Stream mainStream = currentChannel.getMainStream();

                // Only Ogg streams are played. Any other stream type leaves the service stopped
                // after focus is granted.
                if (mainStream.isOgg()) {
                    // Registered on each start that plays and unregistered in stopPlaying.
                    registerReceiver(musicReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                    startPlayingOgg(trackerLabel, mainStream);
                }
            }

        }
    }
    private void startPlayingOgg(String trackerLabel, Stream mainStream){

        // A new player is created for each start, because stopPlaying discards the old one. Its
        // callback keeps it, so a header is read from the player that reported it.
        MyOggStreamPlayerCallback callback = new MyOggStreamPlayerCallback();
        oplayer = new OggStreamPlayer(callback);
        callback.player = oplayer;
        // The stream's URL is handed to the player here.
        oplayer.playAsync(mainStream.getUrl(), true);

        // The flag is set before the notification is built, so it already shows the pause icon and
        // song details.
        setIsPlaying(true);

        showNotification();
        tracker.send(new HitBuilders.EventBuilder().setCategory("StartPlaying").setAction(currentChannel.getTitle()).setLabel(trackerLabel).build());

        // If the player screen exists, its button is switched to the playing state.
        PlayerActivity pl = PlayerActivity.getInstance();
        if (pl != null) {
            pl.pushPlayerButton(true);
        }

    }

    public void stopPlaying(String trackerLabel) {
        stopPlaying(true, trackerLabel);
    }
    /**
     * Does nothing unless a stream is playing. The flag is cleared first so the notification shows
     * the play icon. Focus is abandoned only when abandonAudioFocus is true.
     */
    public void stopPlaying(boolean abandonAudioFocus, String trackerLabel){

        if (isPlaying) {

            setIsPlaying(false);
            showNotification();

            tracker.send(new HitBuilders.EventBuilder().setCategory("StopPlaying").setAction(currentChannel.getTitle()).setLabel(trackerLabel).build());

            if (oplayer != null) {
                oplayer.stop();
                // Dropping the reference lets the next startPlayingOgg create a fresh player.
                oplayer = null;
            }

            if (abandonAudioFocus && audioManager != null) {
                audioManager.abandonAudioFocus(this);
            }

            if (musicReceiver != null) {
                unregisterReceiver(musicReceiver);
            }

            // Posted to the main thread because callers such as focus changes or player callbacks
            // may arrive from elsewhere.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PlayerActivity pl = PlayerActivity.getInstance();
                    if (pl != null) {
                        pl.unpushPlayerButton();
                    }
                }
            });

        }

    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // Example: a transient loss stops the stream but keeps the focus request. A later
        // AUDIOFOCUS_GAIN then reaches startPlaying again. A permanent loss abandons focus, so no
        // GAIN follows.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                startPlaying("FocusGain");
            break;
            // Falls through to the transient case, so ducking stops the stream instead of lowering
            // its volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing at an attenuated level
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, stop playing the stream and release the media player
                stopPlaying(false, "FocusLostTransient"); // false - в противен случай не продължава да свири, освен след стартиране
            break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback and release media player
                stopPlaying("FocusLoss");
            break;

            default:
                break;
        }
    }

    // OggStreamPlayerCallback
    public class MyOggStreamPlayerCallback implements OggStreamPlayerCallback {
        /**
         * Set right after the player is created, because the player takes this callback in its
         * constructor.
         */
        OggStreamPlayer player;

        /**
         * Sets the flag again when audio actually starts, and stops the player screen's animation
         * on the main thread.
         */
        public void playerStarted() {
            setIsPlaying(true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PlayerActivity pl = PlayerActivity.getInstance();
                    if (pl != null) {
                        pl.stopAnimation();
                    }
                }
            });
        }
        public void playerStopped() {
        }
        public void playerException(final Throwable t) {
            // The exception message becomes the tracker label and may be null. Stopping shows the
            // notification, which must happen on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopPlaying(t.getMessage());
                }
            });
        }
        /**
         * Passes this callback's own player to the main thread, so the header is read from the
         * stream that reported it.
         */
        public void readHeader() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    readHeaderUpdated(player);
                }
            });
        }
    }

    /**
     * Builds a Song from the player's current header, but only on metaAuto streams. A song equal
     * to the current one is ignored. A new one replaces it, redraws the notification and starts a
     * metadata task for the channel.
     */
    protected void readHeaderUpdated(OggStreamPlayer player) {

        if (currentChannel != null && currentChannel.getMainStream().getMetaAuto()) {
            Song newSong = new Song(player);

            if (currentSong == null || !newSong.equals(currentSong)) {
                currentSong = newSong;

                showNotification();

                MetadataUrlAsyncTask asyncTask = new MetadataUrlAsyncTask(this, currentChannel, true);
                asyncTask.execute();
            }
        }

    }

    /**
     * Saving the value lets onStartCommand's restart branch resume playback after the system
     * recreates the service.
     */
    private void setIsPlaying(boolean value) {
        isPlaying = value;

        RadioConsts radioConsts = new RadioConsts(this);
        radioConsts.setServiceRestartPlaying(value);
    }

    // Статични методи
    public static void startService(Context context, String trackerLabel) {
        Intent notificationServiceIntent = new Intent(context, MusicService.class);
        notificationServiceIntent.putExtra(TRACKER_LABEL, trackerLabel);
        context.startService(notificationServiceIntent);
    }

}
