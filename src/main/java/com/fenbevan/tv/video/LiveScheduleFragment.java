/*
 * Hosts a two-pane live TV schedule: a day list on the left and a shows list on the right, kept in
 * step through their date-change callbacks. onCreateView binds the views and the host, which must
 * be a LivePlayerActivity. onResume wires focus, key and date listeners. loadInfo fills both panes
 * for the activity's current channel and needs the views bound by onCreateView first. Picking a
 * day moves the shows pane to that day, and a date change reported by the shows pane moves the day
 * pane's selection.
 */
package com.fenbevan.tv.video;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbevan.api.domain.LiveChannel;
import com.fenbevan.tv.LivePlayerActivity;
import com.fenbevan.tv.R;
import com.fenbevan.tv.video.live.schedule.NetworkImageView;
import com.fenbevan.tv.video.live.schedule.ScheduleUtils;
import com.fenbevan.tv.video.live.views.LiveScheduleDaysView;
import com.fenbevan.tv.video.live.views.LiveScheduleShowsView;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class LiveScheduleFragment extends Fragment
    implements LiveScheduleDaysView.DateChangeListener, LiveScheduleShowsView.DateChangeListener {

    private static String TAG = "LiveScheduleFragment";

    private LivePlayerActivity activity;

    LiveScheduleDaysView mDaysView;
    LiveScheduleShowsView mShowsView;
    TextView channelName;
    NetworkImageView channelLogo;

    @Override
    public void onDaysViewDateChanged(LocalDate newDate) {
        LiveChannel liveChannel = activity.getCurrentLiveChannel();

        // The time passed on is the channel's current local time plus the base offset in seconds,
        // with only the date replaced by the chosen day. Because withDate comes last, an offset
        // that crosses midnight changes the time of day but not the final date.
        int baseOffset = ScheduleUtils.getBaseOffsetFromChannelSchedule(liveChannel);
        // prepare localdatetime to pass to show view
        LocalDateTime ldt = ScheduleUtils
                            .getCurrenLocalDtByChannel(liveChannel)
                            .plusSeconds(baseOffset)
                            .withDate(newDate.getYear(), newDate.getMonthOfYear(),
                                newDate.getDayOfMonth());

        Log.d(TAG, "xxx onDaysViewDateChanged: ppp setdatetime "+ldt);
        mShowsView.setDateTime(ldt, true);
    }

    @Override
    public void onDaysViewDateSelected() {
        Log.d(TAG, "onDaysViewDateChanged: onDaysViewDateSelected");
        // Confirming a day hands focus to the shows pane.
        mShowsView.requestFocus();
    }

    @Override
    public void onShowsViewDateChanged(LocalDate dateTime) {
        mDaysView.setDate(dateTime, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_live_schedule, container, false);

        mDaysView = (LiveScheduleDaysView) view.findViewById(R.id.left_view);
        mShowsView = (LiveScheduleShowsView) view.findViewById(R.id.right_view);
        channelName = (TextView) view.findViewById(R.id.channel_name);
        channelLogo = (NetworkImageView) view.findViewById(R.id.channel_logo);
        // The cast throws ClassCastException under any other host activity.
        activity = (LivePlayerActivity) getActivity();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shows pane is cleared on each pause. loadInfo calls setDateTime on it again to fill
        // it.
        mShowsView.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are set on every resume. Android keeps only the last listener of each kind, so
        // repeats replace rather than stack.
        mDaysView.setOnFocusChangeListener((v, hasFocus) -> {
            ((LiveScheduleDaysView)v).processOnChangeFocus(hasFocus);
        });

        mDaysView.setDateChangeListener(this);

        // The view's processOnKey result tells Android whether the key was consumed.
        mDaysView.setOnKeyListener((v, keyCode, ev) -> ((LiveScheduleDaysView)v).processOnKey(keyCode, ev));

        mShowsView.setOnFocusChangeListener((v, hasFocus) -> {
            ((LiveScheduleShowsView)v).processOnChangeFocus(hasFocus);
        });

        mShowsView.setOnKeyListener((v, keyCode, event) -> ((LiveScheduleShowsView)v).processOnKey(v, keyCode, event));

        mShowsView.setDateChangeListener(this);
        // The host activity must also implement ShowSelectedListener, or this cast fails.
        mShowsView.setOnOffsetSelectedListener((LiveScheduleShowsView.ShowSelectedListener) getActivity());
    }


    public void loadInfo(LocalDateTime selectedDateTime) {
        LiveChannel liveChannel = activity.getCurrentLiveChannel();
        // set channel name and logo
        channelName.setText(liveChannel.getName());
        // load image
        channelLogo.setImageUrl(liveChannel.getThumb(), activity.getImageLoader());

        mShowsView.setLiveChannel(liveChannel);

        mDaysView.setLiveChannel(liveChannel);


        // The day pane is set before the shows pane, so both show the same date.
        mDaysView.setDate(selectedDateTime.toLocalDate(), false);

        // Old show views are removed before the new date and time are set.
        mShowsView.removeAllViews();
        mShowsView.setDateTime(selectedDateTime, true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Each time the fragment is shown again, focus goes back to the shows pane.
        if (!hidden)
            mShowsView.requestFocus();
    }
}
