/*
 * Fills each media row with a network thumbnail, the name, a capitalised tag, a star picture, the
 * rating, the duration and year, the channel name and the air date. The star drawable is found by
 * name from the item's total mark, and its id is cached per rating in resCache.
 */
package com.fenbevan.tv.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.fenbevan.api.domain.Media;
import com.fenbevan.tv.R;

import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class MediaListAdapter extends CustomAdapter<Media> {
    private final ImageLoader mImageLoader;
    /**
     * Maps a star count to its drawable id; a missing key reads as 0, which also means "not yet
     * looked up".
     */
    private SparseIntArray resCache = new SparseIntArray();
    
    public MediaListAdapter(Context context, List<Media> mediaList, ImageLoader imageLoader) {
        super(context, R.layout.medialistitem, mediaList);
        mImageLoader = imageLoader;
    }

    @Override
    protected void populateView(View convertView, Media item) {
        NetworkImageView niv = (NetworkImageView) convertView.findViewById(R.id.thumb);
        if (item.getThumb() != null) {
            niv.setImageUrl(item.getThumb(), mImageLoader);
        } else {
            // Clears the previous item's picture from a recycled row.
            niv.setImageUrl(null, mImageLoader);
        }
        ((TextView) convertView.findViewById(R.id.name)).setText(item.getName());
        ((TextView) convertView.findViewById(R.id.tag)).setText(WordUtils.capitalize(item.getTag()));
        ((ImageView) convertView.findViewById(R.id.stars)).setImageResource(getStarResourceId(item.mark.getTotal()));
        ((TextView) convertView.findViewById(R.id.rating)).setText("Рейтинг: " + item.getRating());
        ((TextView) convertView.findViewById(R.id.info)).setText(item.duration + " мин.   " + (item.year != null ? item.year + "г." : ""));
        // An empty channel text clears what a recycled row showed for an earlier item.
        if (item.channel != null) {
            ((TextView) convertView.findViewById(R.id.channel)).setText(item.channel.getName());
        } else {
            ((TextView) convertView.findViewById(R.id.channel)).setText("");
        }
        ((TextView) convertView.findViewById(R.id.on_air)).setText(DateFormat.format("dd-MM-yyyy kk:mm", item.on_air));
    }

    /**
     * Looks up drawable/star_<rating>; for example, rating 4 gives star_4. A rating with no such
     * drawable resolves to 0, is stored as 0 and is looked up again on every call.
     */
    private int getStarResourceId(int rating) {
        Integer resId = resCache.get(rating);
        if (resId == 0) {
            resId = getContext().getResources().getIdentifier("drawable/star_" + rating, null, getContext().getPackageName());
            resCache.put(rating, resId);
        }
        return resId;
    }
}
