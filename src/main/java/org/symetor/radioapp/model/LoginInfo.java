package org.symetor.radioapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The user/login answer: the user's id, liked songs and the date of the last like.
 */
public class LoginInfo {

    private String id;
    private ArrayList<Song> songs;
    @SerializedName("last_like_date")
    private String lastLikeDate;

    public String getId() {
        return id;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    public String getLastLikeDate() {
        return lastLikeDate;
    }
}
