/*
 * Reacts to connectivity broadcasts. When a network connection becomes available, it rechecks
 * pending push notification calls and restarts the stream if one was playing. If the player screen
 * exists, it also starts a favorites download if none has been done yet. It reloads the main data
 * when no channel update version is stored.
 */
package org.symetor.radioapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import org.symetor.radioapp.MainActivity;
import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.asynctask.FavoritesAsyncTask;
import org.symetor.radioapp.asynctask.MainLoadingAsyncTask;
import org.symetor.radioapp.components.PushNotificationHelper;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.database.Version;
import org.symetor.radioapp.enums.VersionType;

public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();

        if (extras != null) {
            // The network info comes from the broadcast's EXTRA_NETWORK_INFO extra. Only a
            // CONNECTED state leads to any work.
            NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);

            // Проверка за налична интернет-връзка
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                final Context ncontext = context;
                final PushNotificationHelper notificationHelper = new PushNotificationHelper(ncontext);
                notificationHelper.checkNotReceivedCalls();
                PlayerActivity pl = PlayerActivity.getInstance();

                // Ако връзката е била загубена по време на стрийминг
                if (MusicService.isPlaying()) {
                    // Each call toggles the service. This first command stops the stream, and the
                    // second, a second later on the main thread's queue, finds it stopped and
                    // starts the stream again.
                    MusicService.startService(context,"NetworkLoss");
                    // onReceive runs on the main thread, so this handler posts the second command
                    // to the main queue after 1000 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Рестартиране на стрийминг услугата
                            try {
                                MusicService.startService(ncontext,"NetworkReconnect");
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1000);
                }

                // The favorites and channel-version checks run only while a PlayerActivity
                // instance exists.
                if (pl != null) {
                    if (!PlayerActivity.myFavoritesDownloaded) {
                        FavoritesAsyncTask favoritesAsyncTask = new FavoritesAsyncTask(pl);
                        favoritesAsyncTask.execute();
                    }

                    RadioDataSource datasource = new RadioDataSource(context);
                    datasource.open();

                    Version channelsLastUpdateVersion = datasource.getVersion(VersionType.ChannelsLastUpdate);
                    // No stored channel update version means the channel data was never loaded.
                    // The player screen is closed and the main loading task runs with
                    // MainActivity's instance.
                    if (channelsLastUpdateVersion == null){
                        pl.finish();
                        MainLoadingAsyncTask loadingAsyncTask = new MainLoadingAsyncTask(MainActivity.getInstance(), "", 0);
                        loadingAsyncTask.execute();
                    }

                    // The data source is opened only for the version lookup and closed before
                    // returning.
                    datasource.close();
                }
            } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                // Да се дефинира при евентуална нужда
            }
        }
    }

}
