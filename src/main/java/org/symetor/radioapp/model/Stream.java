/*
 * One playable stream: a title, URL and format string, a main flag and an auto-metadata flag kept
 * as an int. isOgg and isMp3 classify it by a substring of the format, so format must be non-null
 * before they are called. The three-argument constructor leaves both flags false, while the
 * four-argument one marks the stream as main.
 */
package org.symetor.radioapp.model;

import java.io.Serializable;

public class Stream implements Serializable {

    private static final long serialVersionUID = 5428035512857747219L;

    private String url;
    private String format;
    private boolean isMain;
    private String title;
    /**
     * Stored as 1 or 0 and read back as a boolean by getMetaAuto.
     */
    private int getMetaAuto;

    public Stream(String title, String url, String format) {
        this.url = url;
        this.format = format;
        this.title = title;
    }

    /**
     * This overload always sets isMain to true.
     */
    public Stream(String title, String url, String format, boolean getMetaAuto) {
        this.url = url;
        this.format = format;
        this.isMain = true;
        this.title = title;
        if (getMetaAuto) {
            this.getMetaAuto = 1;
        } else {
            this.getMetaAuto = 0;
        }
    }

    public Stream(String title, String url, String format, boolean getMetaAuto, boolean isMain) {
        this.url = url;
        this.format = format;
        this.title = title;
        this.isMain = isMain;
        if (getMetaAuto) {
            this.getMetaAuto = 1;
        } else {
            this.getMetaAuto = 0;
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String streamUrl) {
        this.url = streamUrl;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Substring match: "application/ogg" is Ogg and "audio/mpeg" is MP3.
     */
    public boolean isOgg() {
        return format.contains("ogg");
    }

    public boolean isMp3() {
        return format.contains("mpeg");
    }

    public boolean getMetaAuto() {
        return getMetaAuto == 1;
    }

    public boolean isMain() {
        return isMain;
    }

    public void setMain(boolean isMain) {
        this.isMain = isMain;
    }

}
