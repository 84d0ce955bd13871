package org.symetor.radioapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import radiobackend.RadioBackend;

/**
 * The host's part that Android would play: launches activities and delivers started services,
 * with the backend replacement as the app's HTTP proxy.
 */
public class AppHost {

    private static RadioBackend backend;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The last PlayerActivity that launch opened. */
    public ActivityController<PlayerActivity> playerController;

    /** Starts the backend replacement on a free port and points the app's HTTP at it. */
    public static RadioBackend startBackend() throws Exception {
        // A spinner's selection reaches its listener after layout, with the selected row, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        backend = RadioBackend.fromProject();
        backend.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(backend.getPort()));
        return backend;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears what a new process of the app would start without (static state), keeping its files,
     * database and settings.
     */
    public static void newProcess() throws Exception {
        setStatic(MainActivity.class, "instance", null);
        setStatic(PlayerActivity.class, "instance", null);
        setStatic(PlayerFragment.class, "instance", null);
        setStatic(org.symetor.radioapp.service.MusicService.class, "isPlaying", false);
        setStatic(org.symetor.radioapp.components.Foreground.class, "instance", null);
        setStatic(org.symetor.radioapp.asynctask.StreamChannelAsyncTask.class, "channelsFirstShowing", true);
        setStatic(com.squareup.picasso.Picasso.class, "singleton", null);
        setStatic(com.facebook.AccessToken.class, "currentAccessToken", null);
        setStatic(com.facebook.Profile.class, "currentProfile", null);
        clearStaticList(com.facebook.AccessTokenTracker.class, "trackers");
        clearStaticList(com.facebook.ProfileTracker.class, "trackers");
        PlayerActivity.songsPlaylist = new org.symetor.radioapp.model.SongsPlaylist();
        PlayerActivity.myFavorites = new java.util.ArrayList<>();
        PlayerActivity.todaySchedule = new java.util.ArrayList<>();
        PlayerActivity.about = null;
        PlayerActivity.contacts = null;
        PlayerActivity.currentShow = null;
        PlayerActivity.myFavoritesDownloaded = false;
        PlayerActivity.updateCurrentShow = true;
        PlayerActivity.updateSchedule = true;
        PlayerActivity.firstLoad = true;
        org.symetor.radioapp.components.Foreground.init(app());
    }

    private static void clearStaticList(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        ((java.util.List<?>) field.get(null)).clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, for at most timeoutMillis. */
    public static boolean idleUntil(long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets the main looper and the app's threads run for this long. */
    public static void idleFor(long millis) {
        idleUntil(millis, () -> false);
    }

    /** Launches MainActivity as the launcher does and returns the PlayerActivity it opens. */
    public PlayerActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), MainActivity.class);
        return launch(launcher);
    }

    public PlayerActivity launch(Intent intent) {
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        Intent[] next = new Intent[1];
        idleUntil(20000, () -> (next[0] = nextActivity(PlayerActivity.class)) != null);
        playerController = Robolectric.buildActivity(PlayerActivity.class, next[0]).setup();
        idleFor(1500);
        return playerController.get();
    }

    /** The next activity the app started, skipping others, if it is of this class. */
    public static Intent nextActivity(Class<? extends Activity> type) {
        ShadowApplication shadow = shadowOf(app());
        Intent intent;
        while ((intent = shadow.getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Hands the services that the app started or stopped to their (one) instance. */
    @SuppressWarnings("unchecked")
    public void deliverServices() throws ClassNotFoundException {
        ShadowApplication shadow = shadowOf(app());
        Intent intent;
        while ((intent = shadow.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        while ((intent = shadow.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        // A service that called stopSelf() is destroyed, as Android does. An IntentService's
        // stopSelf(startId) leaves its instance for the next start here.
        services.values().removeIf(controller -> {
            ShadowService service = shadowOf(controller.get());
            if (!service.isStoppedBySelf() || service.getStopSelfId() != 0) {
                return false;
            }
            controller.destroy();
            return true;
        });
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }
}
