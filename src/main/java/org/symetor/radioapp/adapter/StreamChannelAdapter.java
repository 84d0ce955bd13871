/*
 * getView and getDropDownView share getRow, so the spinner's selected item and its drop-down rows
 * are built alike. getRow reuses convertView when given, loads the channel's logo through Picasso
 * and sets the title text.
 */
package org.symetor.radioapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.model.StreamChannel;
import org.communicorpbulgaria.radioappcore.R;

/**
 * Rows of the channel spinner: the channel's logo in R.id.icon and its title.
 */
public class StreamChannelAdapter extends ArrayAdapter<StreamChannel> {

    private PlayerActivity activity;
    private int layout;

    public StreamChannelAdapter(PlayerActivity activity, int layout, List<StreamChannel> channels) {
        super(activity, layout, channels);
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    private View getRow(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(layout, parent, false);
        }
        StreamChannel channel = getItem(position);
        // Picasso loads the logo asynchronously and cancels an earlier load into the same
        // ImageView. A recycled row therefore does not end up with the previous channel's logo.
        Picasso.with(activity).load(channel.getLogo()).into((ImageView) row.findViewById(R.id.icon));
        ((TextView) row.findViewById(R.id.row_title)).setText(channel.getTitle());
        return row;
    }
}
