/*
 * Plain holder of a station's contact details with two derived values. One is a Facebook page name
 * cut from the stored Facebook URL. The other is a site name cut from the SITE_URL string
 * resource, which needs a Context to read.
 */
package org.symetor.radioapp.model;

import android.content.Context;

import java.net.URLDecoder;

import org.communicorpbulgaria.radioappcore.R;

public class Contacts {

    private String name;
    private String phone;
    private String email;
    private String marketingEmail;
    private String facebook;

    /**
     * All five values are stored exactly as given, nulls included; no field is checked or
     * normalised here or in the setters.
     */
    public Contacts(String name, String phone, String email, String marketingEmail, String facebook) {
        super();
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.marketingEmail = marketingEmail;
        this.facebook = facebook;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMarketingEmail() {
        return marketingEmail;
    }

    public void setMarketingEmail(String marketingEmail) {
        this.marketingEmail = marketingEmail;
    }

    public String getFacebook() {
        return facebook;
    }

    /**
     * The text after "facebook.com/", URL-decoded: ".../My%20Page" gives "My Page". Any failure,
     * including a null facebook, returns "".
     */
    public String getFacebookName() {
        String decodedFbUrl = "";
        try {
            decodedFbUrl = URLDecoder.decode(
                    facebook.substring(facebook.indexOf("facebook.com/") + 13, facebook.length()),
                    "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decodedFbUrl;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    /**
     * Read from resources on each call rather than stored, so it never depends on this object's
     * fields.
     */
    public String getSiteUrl(Context ctx) {
        final String siteUrl = ctx.getResources().getString(R.string.SITE_URL);
        return siteUrl;
    }

    /**
     * Keeps only the text after the last "/": a value "host/path/radio" gives "radio", and one
     * ending in "/" gives "". A value with no "/" is returned whole, since lastIndexOf gives -1
     * and the cut starts at 0.
     */
    public String getSiteName(Context ctx) {
        final String siteUrl = getSiteUrl(ctx);
        final String result = siteUrl.substring(siteUrl.lastIndexOf("/") + 1, siteUrl.length());
        return result;
    }
}
