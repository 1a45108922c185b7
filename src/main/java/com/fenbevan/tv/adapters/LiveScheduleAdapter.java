/*
 * Draws a live channel's schedule rows. The show on air is shown in cyan, and other shows are
 * dimmed when they fall outside the window the channel's backward offset allows. The constructor
 * fixes the start of that window once, in channel time. Each later row compares its start time
 * against that fixed start and against the current channel time, which is read again for every
 * row.
 */
package com.fenbevan.tv.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevan.api.domain.LiveChannel;
import com.fenbevan.api.domain.LiveScheduleItem;
import com.fenbevan.tv.R;
import com.fenbevan.tv.video.live.schedule.ScheduleUtils;

import java.util.List;

import org.joda.time.LocalDateTime;

public class LiveScheduleAdapter extends CustomAdapter<LiveScheduleItem> {
    /**
     * Lower bound of the window, in channel time; it is fixed for the adapter's lifetime, while
     * the upper bound is recomputed for each row.
     */
    private LocalDateTime minAvailableDateTime;
    /**
     * Seconds added to the user's local time to get the channel's local time; both bounds use it.
     */
    private int diffBetweenUserAndChannelTz;
    private final Long maxOffsetBefore;
    
    public LiveScheduleAdapter(Context context, List<LiveScheduleItem> items, LiveChannel channel) {
        super(context, R.layout.livescheduleitem, items);
        maxOffsetBefore = channel.getAllowedScheduleOffsetBefore();
        diffBetweenUserAndChannelTz = ScheduleUtils.getTzDifferenceWithCurrent(channel);
        // For example, an offset of 3600 s and a difference of 7200 s turn a user time of 12:00
        // into a lower bound of 13:00 in channel time.
        minAvailableDateTime = ScheduleUtils.getCurrentUserLocalTime().minusSeconds((int)channel.getAllowedScheduleOffsetBefore()).plusSeconds(diffBetweenUserAndChannelTz);
    }

    @Override
    protected void populateView(View convertView, LiveScheduleItem item) {
        TextView tv = (TextView) convertView.findViewById(R.id.name);
        tv.setText(item.name);
        tv = (TextView) convertView.findViewById(R.id.time);
        tv.setText(item.getTimeFrame());
        final ImageView bulletView = (ImageView) convertView.findViewById(R.id.bullet);
        if (item.currentShow) {
            final int color = Color.argb(255, 0, 255, 255);
            ((TextView) convertView.findViewById(R.id.name)).setTextColor(color);
            ((TextView) convertView.findViewById(R.id.time)).setTextColor(color);
            // A recycled row may still be dimmed, with its bullet hidden.
            ((TextView) convertView.findViewById(R.id.name)).setAlpha(1f);
            ((TextView) convertView.findViewById(R.id.time)).setAlpha(1f);
            bulletView.setVisibility(View.VISIBLE);
        } else {
            // A show counts as available only when it starts strictly after the lower bound and
            // strictly before the current channel time. With bounds of 13:00 and 14:00, a 13:30
            // show is drawn fully and a 14:30 show is dimmed.
            LocalDateTime userDateTime = ScheduleUtils.getCurrentUserLocalTime();
            LocalDateTime itemDateTime = new LocalDateTime(item.startTime);
            //if before minAvailableOffset or after current-channel-time hide(transparent) show
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (itemDateTime.isAfter(minAvailableDateTime) && itemDateTime.isBefore(userDateTime.plusSeconds(diffBetweenUserAndChannelTz))) {
                    ((TextView) convertView.findViewById(R.id.name)).setAlpha(1f);
                    ((TextView) convertView.findViewById(R.id.time)).setAlpha(1f);
                    bulletView.setVisibility(View.VISIBLE);
                } else {
                    ((TextView) convertView.findViewById(R.id.name)).setAlpha(.5f);
                    ((TextView) convertView.findViewById(R.id.time)).setAlpha(.5f);
                    bulletView.setVisibility(View.INVISIBLE);
                }
            }
            // White text also resets a recycled row that was last drawn in the cyan of the current
            // show.
            final int color = Color.argb(255, 255, 255, 255);
            ((TextView) convertView.findViewById(R.id.name)).setTextColor(color);
            ((TextView) convertView.findViewById(R.id.time)).setTextColor(color);
        }
    }
}
