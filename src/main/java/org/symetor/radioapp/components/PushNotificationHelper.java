/*
 * Schedules, cancels and shows the app's push notifications through AlarmManager broadcasts to
 * PushNotificationReceiver, a started PushNotificationService and NotificationManager. Two fixed
 * request codes keep two alarm slots apart: a daily repeating check and a one-shot alarm for a
 * single active notification. Each alarm carries its NotificationTypes ordinal under
 * NOTIFICATION_TYPE_KEY. Alarm times get random minutes and seconds and move to the next day once
 * they have passed. The scheduling and display methods do nothing when the user setting read at
 * construction is off, while cancelling always runs.
 */
package org.symetor.radioapp.components;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.symetor.radioapp.MainActivity;
import org.symetor.radioapp.enums.NotificationTypes;
import org.symetor.radioapp.model.PushNotification;
import org.symetor.radioapp.model.PushNotificationLastActive;
import org.symetor.radioapp.service.PushNotificationReceiver;
import org.symetor.radioapp.service.PushNotificationService;
import org.communicorpbulgaria.radioappcore.R;

public class PushNotificationHelper {
    /**
     * The NotificationTypes value travels as an ordinal, so whoever reads this extra decodes by
     * position, and reordering that enum changes what the receiver sees.
     */
    public static String NOTIFICATION_TYPE_KEY = "NotificationTypeKey";
    public static String NOTIFICATION_ID = "NotificationId";
    /**
     * These request codes identify the two alarm PendingIntents. getAlarmIntent and the cancel
     * methods find alarms only by these codes, so the two must stay distinct.
     */
    private static int REGILAR_CALLS_CODE = 234324243;
    private static int NOTIFICATION_CALL_CODE = 234324244;

    private Context context;
    /**
     * This is a snapshot taken at construction and defaults to true when the setting was never
     * stored. A later change to the setting is seen only by a new helper instance.
     */
    private Boolean prefNotificationAllowed;

    public PushNotificationHelper(Context context) {
        this.context = context;

        //Only shows push notifications if allowed (via user settings)
        prefNotificationAllowed = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_notification_allowed", true);
    }

    public void startRegularPushNotificationsCheck() {
        PendingIntent alarmIntent = getAlarmIntent(REGILAR_CALLS_CODE);
        // getAlarmIntent is non-null only if a PendingIntent with this code already exists. A
        // daily alarm that is already set is therefore not rescheduled, and its random time is not
        // reshuffled, on each call.
        if(prefNotificationAllowed && alarmIntent == null) {

            Intent intent = new Intent(context, PushNotificationReceiver.class);
            intent.putExtra(NOTIFICATION_TYPE_KEY, NotificationTypes.Regular.ordinal());

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REGILAR_CALLS_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The first run is today in the hour chosen from 20 with random minutes and seconds,
            // or tomorrow if that moment has passed. AlarmManager then repeats it every
            // INTERVAL_DAY.
            Long alarmTime = NotificationTimeInMillis(20);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }
    public void setPushNotification(PushNotificationLastActive activeNotification)
    {
        if(prefNotificationAllowed) {
            Intent intent = new Intent(context, PushNotificationReceiver.class);
            intent.putExtra(NOTIFICATION_TYPE_KEY, NotificationTypes.Active.ordinal());
            intent.putExtra(NOTIFICATION_ID, activeNotification.getId());

            // With the same request code and FLAG_UPDATE_CURRENT, the earlier PendingIntent is
            // reused with the new id extra, and set() replaces its pending alarm. Only one active
            // notification is scheduled at a time.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_CALL_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, NotificationTimeInMillis(activeNotification.getPushTime()), pendingIntent);
        }
    }

    public void checkNotReceivedCalls()
    {
        if(prefNotificationAllowed) {
            // No alarm is involved here: the service starts at once with the NotReceivedCheck
            // type.
            Intent notificationServiceIntent = new Intent(context, PushNotificationService.class);
            notificationServiceIntent.putExtra(NOTIFICATION_TYPE_KEY, NotificationTypes.NotReceivedCheck.ordinal());
            context.startService(notificationServiceIntent);
        }
    }

    public void cancelAllPushNotificationCalls()
    {
        cancelPushNotifications(REGILAR_CALLS_CODE);
        cancelPushNotifications(NOTIFICATION_CALL_CODE);
    }

    public void cancelPushNotifications(int code)
    {
        PendingIntent alarmIntent = getAlarmIntent(code);
        // Null means nothing is scheduled under this code. After cancel(), lookups with
        // FLAG_NO_CREATE return null, so startRegularPushNotificationsCheck can schedule again.
        if(alarmIntent != null)
            alarmIntent.cancel();
    }

    private PendingIntent getAlarmIntent(int code)
    {
        // FLAG_NO_CREATE returns an existing PendingIntent without creating one. Intent matching
        // ignores extras, so this bare intent matches the ones built with type and id extras
        // whenever the request code and receiver match.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, code, new Intent(context, PushNotificationReceiver.class),PendingIntent.FLAG_NO_CREATE);
        return alarmIntent;
    }

    /**
     * A future date keeps its own calendar day, and a past date falls back to today. Only the hour
     * is taken from the date; minutes and seconds are re-randomized. Example: a past date at 9:xx
     * gives today around 9 o'clock, or tomorrow if that time has already passed.
     */
    private long NotificationTimeInMillis(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.getTimeInMillis() > System.currentTimeMillis()
                ? NotificationTimeInMillis(calendar, calendar.get(Calendar.HOUR_OF_DAY))
                : NotificationTimeInMillis(Calendar.getInstance(), calendar.get(Calendar.HOUR_OF_DAY));
    }
    private long NotificationTimeInMillis(int hours)
    {
        Calendar calendar = Calendar.getInstance();
        return NotificationTimeInMillis(calendar, hours);
    }

    /**
     * Mutates the passed calendar. The hour comes from Utils.randomInt(hours, hours + 1), and the
     * minute and second each come from 0 to 59.
     */
    private long NotificationTimeInMillis(Calendar calendar, int hours)
    {
        calendar.set(Calendar.HOUR_OF_DAY, Utils.randomInt(hours, hours + 1));
        calendar.set(Calendar.MINUTE, Utils.randomInt(0, 59));
        calendar.set(Calendar.SECOND, Utils.randomInt(0, 59));

        // if notification time has already passed, send notification the next day
        if(calendar.getTimeInMillis() < System.currentTimeMillis())
        {
            // Calendar.add rolls over month and year, so the 31st of a month moves to the 1st of
            // the next.
            calendar.add(Calendar.DATE, 1);
        }
        Log.v("Tag", "Show notification at " + calendar.toString());
        return calendar.getTimeInMillis();
    }

    /**
     * Fields are not zero-padded: 9:05:03 comes out as "9:5:3".
     */
    public static String currentDailyTimeString()
    {
        Calendar calendar = Calendar.getInstance();
        int s = calendar.get(Calendar.SECOND);
        int m = calendar.get(Calendar.MINUTE);
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        return String.format(Locale.getDefault(), "%d:%d:%d", h, m, s);
    }

    /**
     * Every notify() call uses this fixed id, so a new notification replaces the one already shown
     * instead of stacking.
     */
    public static final int NOTIFICATION_ID_CODE = 44210;
    public void showNotification(PushNotification pushNotification) {
        if(prefNotificationAllowed) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.icon_notification)
                            .setColor(context.getResources().getColor(R.color.notification_color))
                            .setContentTitle(pushNotification.getTitle())
                            .setContentText(pushNotification.getBigText())
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(pushNotification.getBigText())
                                    .setSummaryText(pushNotification.getSummaryText()));

            // The blue light turns on for 1000 ms and off for 1000 ms on devices that have one.
            mBuilder.setLights(Color.BLUE, 1000, 1000);

            Intent notificationIntent = new Intent(context, MainActivity.class);
            // ACTION_MAIN with CATEGORY_LAUNCHER makes a tap open MainActivity as a launcher start
            // would, with the redirect URL and notification id as extras.
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.putExtra("RedirectUrl", pushNotification.getRedirectUrl());
            notificationIntent.putExtra("PushNotificationId", pushNotification.getId());

            // The request code ranges from 0 to 99. Different codes keep separate PendingIntents,
            // so FLAG_UPDATE_CURRENT does not overwrite another intent's extras, but equal codes
            // still share one.
            PendingIntent resultPendingIntent =  PendingIntent.getActivity(context, (int)(Math.random() * 100), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);
            Notification note = mBuilder.build();
            // Flags are OR-ed onto the built Notification: it vibrates with the default pattern,
            // and FLAG_AUTO_CANCEL removes it from the tray once tapped.
            note.defaults |= Notification.DEFAULT_VIBRATE;
            note.flags |= Notification.FLAG_AUTO_CANCEL;

            // Sound is added only when requested; otherwise only vibration and the light signal
            // the notification.
            if(pushNotification.isHasSound()) {
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                note.sound = defaultSoundUri;
            }

            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(NOTIFICATION_ID_CODE, note);
        }
    }
}
