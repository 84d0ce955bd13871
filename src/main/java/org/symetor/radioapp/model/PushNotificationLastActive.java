package org.symetor.radioapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * The last active push notification: its id and the time it is to be shown.
 */
public class PushNotificationLastActive {

    private int id;
    @SerializedName("push_time")
    private Date pushTime;

    public int getId() {
        return id;
    }

    public Date getPushTime() {
        return pushTime;
    }
}
