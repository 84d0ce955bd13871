package org.symetor.radioapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The user's songs changed since the last like date; removed ones carry isDeleted.
 */
public class UserUpdatedSongsResponse {

    private ArrayList<Song> songs;
    @SerializedName("last_like_date")
    private String lastLikeDate;

    public ArrayList<Song> getSongs() {
        return songs;
    }

    public String getLastLikeDate() {
        return lastLikeDate;
    }
}
