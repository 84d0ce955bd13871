/*
 * Holds one push notification as Gson decodes it. The SerializedName annotations map the answer's
 * snake_case keys onto these fields, which are only read back through getters.
 */
package org.symetor.radioapp.model;

import com.google.gson.annotations.SerializedName;

/**
 * A push notification as pushNotification/get gives it.
 */
public class PushNotification {

    private int id;
    private String title;
    @SerializedName("big_text")
    private String bigText;
    @SerializedName("summary_text")
    private String summaryText;
    @SerializedName("redirect_url")
    private String redirectUrl;
    /**
     * A has_sound key missing from the answer leaves this false, Gson's default for a boolean.
     */
    @SerializedName("has_sound")
    private boolean hasSound;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBigText() {
        return bigText;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public boolean isHasSound() {
        return hasSound;
    }
}
