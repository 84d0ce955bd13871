/*
 * Runs each push notification request on an IntentService worker thread, taking the
 * NotificationTypes ordinal and the notification id from the intent. Regular and NotReceivedCheck
 * download the last active notification and hand it to PushNotificationHelper to schedule; Active
 * downloads one notification by id and shows it. Both paths share fetch, which downloads the
 * answer and decodes it with Gson. A NotReceivedNotificationCalls version row in RadioDataSource
 * records a call lost to UnknownHostException, so a later NotReceivedCheck can repeat it.
 */
package org.symetor.radioapp.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.net.UnknownHostException;

import org.symetor.radioapp.components.PushNotificationHelper;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.enums.NotificationTypes;
import org.symetor.radioapp.enums.VersionType;
import org.symetor.radioapp.model.PushNotification;
import org.symetor.radioapp.model.PushNotificationLastActive;

/**
 * Makes the push notification calls: Regular asks for the last active notification and sets the
 * alarm for its push time, Active fetches that notification and shows it, NotReceivedCheck makes
 * again a call that was missed while offline.
 */
public class PushNotificationService extends IntentService {

    public PushNotificationService() {
        super("PushNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing type extra gives ordinal 0, which is Regular. The extra indexes values(), so
        // it must be a valid ordinal.
        NotificationTypes type = NotificationTypes.values()[intent.getIntExtra(PushNotificationHelper.NOTIFICATION_TYPE_KEY, 0)];
        PushNotificationHelper notificationHelper = new PushNotificationHelper(this);
        RadioConsts radioConsts = new RadioConsts(this);
        RadioDataSource datasource = new RadioDataSource(this);
        datasource.open();

        boolean online;
        try {
            switch (type) {
                case Active:
                    online = showNotification(notificationHelper,
                            radioConsts.getPushNotificationUrl(intent.getIntExtra(PushNotificationHelper.NOTIFICATION_ID, 0)));
                    break;
                case NotReceivedCheck:
                    // Nothing was missed: no call is made, and no state is recorded.
                    if (datasource.getVersion(VersionType.NotReceivedNotificationCalls) == null) {
                        datasource.close();
                        return;
                    }
                    // A missed Active call is not repeated as such: the check asks again for the
                    // last active notification and reschedules it.
                    online = setNotification(notificationHelper, radioConsts.getLastActivePushNotificationUrl());
                    break;
                default:
                    online = setNotification(notificationHelper, radioConsts.getLastActivePushNotificationUrl());
                    break;
            }
        } catch (UnknownHostException e) {
            // Only this catch makes online false, because setNotification and showNotification
            // return true whenever they do not throw.
            online = false;
        }
        // Offline, the missed call is recorded; online, a recorded one is cleared.
        if (!online || datasource.getVersion(VersionType.NotReceivedNotificationCalls) != null) {
            // Example: a Regular call made offline saves the row with online false. A later
            // NotReceivedCheck finds that row and calls again; if the host is reached, it saves
            // with online true.
            datasource.saveNotReceivedNotificationCallState(VersionType.NotReceivedNotificationCalls, 1, online);
        }
        datasource.close();
    }

    /**
     * Returns false only when offline; a failed or empty answer sets nothing.
     */
    private boolean setNotification(PushNotificationHelper notificationHelper, String url) throws UnknownHostException {
        PushNotificationLastActive lastActive = fetch(url, PushNotificationLastActive.class);
        // A null result, or an answer without push_time, schedules nothing and still counts as
        // online.
        if (lastActive != null && lastActive.getPushTime() != null) {
            notificationHelper.setPushNotification(lastActive);
        }
        return true;
    }

    private boolean showNotification(PushNotificationHelper notificationHelper, String url) throws UnknownHostException {
        PushNotification pushNotification = fetch(url, PushNotification.class);
        // An answer without a title is not shown.
        if (pushNotification != null && pushNotification.getTitle() != null) {
            notificationHelper.showNotification(pushNotification);
        }
        return true;
    }

    private <T> T fetch(String url, Class<T> type) throws UnknownHostException {
        String result = new kDataDownloader(null, null, url).download(true, this);
        // An empty download gives null, which both callers treat as nothing to do.
        if (Utils.isEmptyString(result)) {
            return null;
        }
        try {
            // Dates such as push_time are read in this pattern. Text that does not match fails as
            // a JsonParseException and yields null.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            return gson.fromJson(result, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
