/*
 * Fills each live channel row with an availability colour, a network thumbnail, the channel name
 * and the show now on air. The thumbnail loads through the ImageLoader passed to the constructor.
 * The host for its URL is read from the default shared preferences each time a row is bound, so a
 * changed setting applies to the next row drawn.
 */
package com.fenbevan.tv.adapters;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.fenbevan.api.domain.LiveChannel;
import com.fenbevan.api.domain.LiveShow;
import com.fenbevan.tv.R;
import com.fenbevan.tv.image.NetworkImageView;

import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class LiveChannelListAdapter extends CustomAdapter<LiveChannel> {
    private final ImageLoader mImageLoader;

    public LiveChannelListAdapter(Context context, List<LiveChannel> liveChannels, ImageLoader imageLoader) {
        super(context, R.layout.livechannellistitem, liveChannels);
        mImageLoader = imageLoader;
    }

    @Override
    protected void populateView(View view, LiveChannel item) {
        // Green marks a channel whose isAllowed() is true and red one whose isAllowed() is false;
        // both branches set a colour, so recycled rows are always reset.
        TextView allowed = (TextView)view.findViewById(R.id.allowed);
        if (item.isAllowed()) {
            allowed.setBackgroundColor(Color.parseColor("#00ff00")); //green
        } else {
            allowed.setBackgroundColor(Color.parseColor("#ff0000")); //red
        }
        // The thumbnail URL depends only on the channel id, at a fixed 240x150 size, on the host
        // that the "static_url" setting names.
        final String url = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("static_url", "http://static.tvservice.example") + "/app/live/240x150/" +  item.getId() +".png?1";
        ((NetworkImageView) view.findViewById(R.id.thumb)).setImageUrl(url, mImageLoader);
        ((TextView)view.findViewById(R.id.name)).setText(item.getName());
        TextView showTitle = (TextView)view.findViewById(R.id.currentShow);
        String title, time;
        final LiveShow currentShow = item.getCurrentShow();
        // With no current show the row gets a fixed placeholder title and an empty time, so a
        // recycled row never keeps stale show data.
        if (currentShow != null) {
            title = currentShow.title;
            time = currentShow.getTimeFrame();
        } else {
            title = "Программа отсутствует";
            time  = "";
        }
        // WordUtils.capitalize upper-cases the first letter of each whitespace-separated word; for
        // example, "evening news" becomes "Evening News".
        showTitle.setText(WordUtils.capitalize(title));
        ((TextView)view.findViewById(R.id.time)).setText(time);
    }
}
