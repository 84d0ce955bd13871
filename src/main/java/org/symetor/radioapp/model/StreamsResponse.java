package org.symetor.radioapp.model;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.symetor.radioapp.components.RadioConsts;

/**
 * The station's channels as application/streamChannel gives them, or as stored in the database.
 * The main channel is the one flagged main, else the first.
 */
public class StreamsResponse {

    /**
     * The settings key of the stream chosen among the main channel's streams (its title).
     */
    public static final String PREF_STREAM = "pref_stream";

    private String name;
    private ArrayList<StreamChannel> channels;

    /**
     * The default: one channel on the default stream from RadioConsts.
     */
    public StreamsResponse(RadioConsts radioConsts) {
        StreamChannel channel = new StreamChannel(radioConsts);
        channel.setMain(true);
        channels = new ArrayList<StreamChannel>();
        channels.add(channel);
    }

    public StreamsResponse(ArrayList<StreamChannel> channels, int mainOrder) {
        this.channels = channels;
        for (StreamChannel channel : channels) {
            channel.setMain(channel.getOrder() == mainOrder);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Applies the stream chosen in the settings to the main channel. With no choice, or one the
     * channel does not have, the channel keeps its first stream.
     */
    public void setMainStream(Context context) {
        String streamTitle = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_STREAM, null);
        StreamChannel mainChannel = getMainChannel();
        mainChannel.setMainStream((String) null);
        mainChannel.setMainStream(streamTitle);
    }

    public StreamChannel getMainChannel() {
        for (StreamChannel channel : channels) {
            if (channel.isMain()) {
                return channel;
            }
        }
        return channels.get(0);
    }

    public Stream getMainStream() {
        return getMainChannel().getMainStream();
    }

    public ArrayList<StreamChannel> getAllChannels() {
        return channels;
    }

    public boolean hasAdditionalChannels() {
        return channels.size() > 1;
    }

    /**
     * Makes the channel at this position of getAllChannels the main one.
     */
    public void setMainChannel(int position) {
        for (int i = 0; i < channels.size(); i++) {
            channels.get(i).setMain(i == position);
        }
    }
}
