/*
 * A TV schedule list that shows the show containing a selected time, with up to six shows above
 * and below it, and merges in the previous or next day's schedule when one day is too short for
 * that window. setLiveChannel must run before setDateTime, because prepareData reads the channel
 * and the date bounds computed there. setDateTime leads to updateViews, which shows a spinner and
 * runs prepareData. prepareData pulls each day from the hosting LivePlayerActivity, requests any
 * missing day and resumes through onDataReceived. displayShows builds one row per show, and key
 * handling moves the selection through the merged list and reports it through the two listener
 * interfaces.
 */
package com.fenbevan.tv.video.live.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbevan.api.domain.LiveChannel;
import com.fenbevan.api.domain.LiveScheduleItem;
import com.fenbevan.api.domain.Timezone;
import com.fenbevan.tv.LivePlayerActivity;
import com.fenbevan.tv.R;
import com.fenbevan.tv.video.Utils;
import com.fenbevan.tv.video.live.schedule.ScheduleConsumer;
import com.fenbevan.tv.video.live.schedule.ScheduleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LiveScheduleShowsView extends LiveScheduleBaseView implements ScheduleConsumer {

    private static final String TAG = "LiveScheduleShowsView";
    /**
     * Number of rows kept above the selected show; blank rows fill the gap when fewer shows exist.
     */
    private static final int SHOW_COUNT_BEFORE_CURRENT = 6;
    private static final int SHOW_COUNT_AFTER_CURRENT = SHOW_COUNT_BEFORE_CURRENT;
    /**
     * Carries the debounced reload posted by setDateTime.
     */
    private final Handler handler = new Handler();
    private final Handler rotationHandler = new Handler();

    private LocalDateTime selectedDateTime;
    private LiveChannel liveChannel;
    private LivePlayerActivity scheduleProvider;
    /**
     * Bounds in the user's clock shifted by the channel difference; both come from setLiveChannel
     * and limit which days are merged and which shows can be selected.
     */
    private LocalDateTime minAvailableDateTime;
    private LocalDateTime maxAvailableDateTimeByUserTz;
    /**
     * Seconds added to user-local times to get channel-local times.
     */
    private int diffBetweenUserAndChannelTz;
    private ShowSelectedListener showSelectedListener;
    private DateChangeListener dateChangelistener;
    /**
     * Index into the merged schedule of the show containing selectedDateTime; displayShows stops
     * early when it is -1.
     */
    private int currentShowIndex;
    private ImageView imageView;
    /**
     * Merged, de-duplicated and sorted shows from up to three consecutive days, rebuilt on every
     * prepareData.
     */
    private ArrayList<LiveScheduleItem> schedule = new ArrayList<>();
    /**
     * Up and down keys act only while this is "ready", which prepareData sets just before it
     * displays the merged list.
     */
    private volatile String state = "ready"; // ready / loading

    // Rotates the loading indicator every 500 ms
    private final Runnable rotateImageMethod = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies first keeps a single rotation chain even when updateViews
            // posts this again; at 15 degrees per tick a full turn takes 24 ticks, or 12 seconds.
            rotationHandler.removeCallbacks(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                imageView.setRotation(imageView.getRotation() + 15f);
            }
            rotationHandler.postDelayed(this, 500);
        }
    };

    public LiveScheduleShowsView(Context context) {
        super(context);
        init(context);
    }

    public LiveScheduleShowsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Drops the pending debounced reload and stops the spinner chain, which otherwise reposts
     * itself forever.
     */
    public void clear() {
        handler.removeCallbacksAndMessages(null);
        rotationHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Computes the user's current wall time as UTC now plus the user zone offset in seconds, then
     * widens it by the channel's allowed offsets. For example, an offset before of 86400 and a
     * difference of 3600 give a minimum of one day earlier plus one hour.
     */
    public void setLiveChannel(LiveChannel liveChannel) {
        this.liveChannel = liveChannel;
        Timezone userTimezone = ScheduleUtils.getTzByName(tz);
        DateTime utcDateTime = new DateTime(DateTimeZone.UTC);
        LocalDateTime userDateTime = new LocalDateTime(utcDateTime.plusSeconds(userTimezone.getUtcOffset()));
        this.diffBetweenUserAndChannelTz = ScheduleUtils.getTzDifferenceWithCurrent(liveChannel);
        minAvailableDateTime = userDateTime.minusSeconds((int) (liveChannel.getAllowedScheduleOffsetBefore())).plusSeconds(diffBetweenUserAndChannelTz);
        maxAvailableDateTimeByUserTz = userDateTime.plusSeconds((int) (liveChannel.getAllowedScheduleOffsetAfter())).plusSeconds(diffBetweenUserAndChannelTz);
    }


    public void setDateChangeListener(DateChangeListener listener) {
        dateChangelistener = listener;
    }

    public void setOnOffsetSelectedListener(ShowSelectedListener listener) {
        showSelectedListener = listener;
    }

    @Override
    void init(Context context) {
        super.init(context);
        // The view must be created with a LivePlayerActivity context; any other context makes this
        // cast throw.
        this.scheduleProvider = ((LivePlayerActivity) context);
    }

    /**
     * With delayed set, each call cancels the pending reload and posts a new one, so several calls
     * within 500 ms cause only one reload for the last time.
     */
    public void setDateTime(LocalDateTime time, boolean delayed) {
        this.selectedDateTime = time;
        Log.d(TAG, String.format("xxx setDateTime: %s", time));
        if (!delayed) {
            updateViews();
        } else {
            handler.removeCallbacks(updateData);
            handler.postDelayed(updateData, 500);
        }
    }


    private Runnable updateData = this::updateViews;

    /**
     * Called after a requested day arrives; prepareData restarts from scratch and reads each
     * needed day from the provider again, possibly requesting the next missing one.
     */
    @Override
    public void onDataReceived() {
        prepareData();
    }

    private void setScheduleNotAvailable() {
        removeAllViews();
        TextView textView = new TextView(context);
        textView.setTextColor(Color.parseColor("#ffffff"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.min_fontsize));
        textView.setText(R.string.schedule_not_available);
        addView(textView);
    }

    /**
     * Replaces the rows with a half-transparent spinner; the next removeAllViews in displayShows
     * or setScheduleNotAvailable takes it away.
     */
    private void updateViews() {
        removeAllViews();
        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.progress96));
        imageView.setVisibility(VISIBLE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            imageView.setAlpha(0.5f); // 0.5f for 50% translucency, 1.0f for normal/opaque display
        }

        addView(imageView);
        this.imageView = imageView;
        rotationHandler.postDelayed(rotateImageMethod, 500);
        prepareData();
    }

    /**
     * Builds the merged list in order previous day, selected day, next day. It returns early
     * whenever a needed day must first be requested.
     */
    private void prepareData() {
        state = "loading";
        schedule.clear();

        if (!liveChannel.isSchedule()) {
            setScheduleNotAvailable();
            return;
        }

        LocalDate date = selectedDateTime.toLocalDate();

        List<LiveScheduleItem> shows = scheduleProvider.getLiveScheduleByDate(date, liveChannel.getId());
        if (shows == null) {
            // request the schedule; onDataReceived will continue
            scheduleProvider.getOrRequestSchedule(this, date, liveChannel.getId());
            return;
        }
        if (shows.size() == 0) {
            // Schedule not available for selected date
            setScheduleNotAvailable();
            return;
        }
        int currentIndex = getShowIndex(shows);

        // Fewer than six shows before the current one means the previous day is merged in, unless
        // that day is before the earliest allowed date. An index of -1, when selectedDateTime falls in no
        // show, also counts as fewer.
        if (currentIndex < SHOW_COUNT_BEFORE_CURRENT && date.isAfter(minAvailableDateTime.toLocalDate())) {
            // get data for previous day
            List<LiveScheduleItem> previousDayItems;
            previousDayItems = scheduleProvider.getLiveScheduleByDate(new LocalDate(selectedDateTime).minusDays(1), liveChannel.getId());
            if (previousDayItems == null) {
                scheduleProvider.getOrRequestSchedule(this, new LocalDate(selectedDateTime).minusDays(1), liveChannel.getId());
                return;
            }
            schedule.addAll(previousDayItems);
        }

        schedule.addAll(shows);
        // Counts shows after the current one on the selected day. For example, 20 shows with index
        // 16 leave 3, which is fewer than 6, so the next day is fetched. An index of -1 counts
        // every show.
        if (shows.size() - currentIndex - 1 < SHOW_COUNT_AFTER_CURRENT) {
            // get data for current + 1 day
            List<LiveScheduleItem> nextDayItems;
            LocalDate nextDate = new LocalDate(selectedDateTime).plusDays(1);
            // The next day is merged only if it does not pass the latest allowed date.
            if (!nextDate.isAfter(maxAvailableDateTimeByUserTz.toLocalDate())) {
                nextDayItems = scheduleProvider.getLiveScheduleByDate(nextDate, liveChannel.getId());
                if (nextDayItems == null) {
                    scheduleProvider.getOrRequestSchedule(this, nextDate, liveChannel.getId());
                    return;
                }
                schedule.addAll(nextDayItems);
            }
        }

        // The LinkedHashSet drops items equal by LiveScheduleItem's equals. The copy is then
        // sorted by the item's natural order and becomes the new schedule.
        Collections.sort(schedule = new ArrayList<>(new LinkedHashSet<>(schedule)));

        state = "ready";
        displayShows();
    }

    /**
     * Scans every item and keeps the last one whose start is at or before selectedDateTime and
     * whose finish is after it. The index comes from indexOf, so an equal earlier item wins.
     * Returns -1 when no item matches.
     */
    private int getShowIndex(List<LiveScheduleItem> shows) {
        LocalDateTime ldt = this.selectedDateTime;
        Log.d(TAG, "ooo getShowIndex ldt " + ldt);
        int ret = -1;
        for (LiveScheduleItem item : shows) {
            LocalDateTime startTime = new LocalDateTime(item.startTime);
            LocalDateTime finishTime = new LocalDateTime(item.finishTime);
            if (ldt.isAfter(startTime) || ldt.equals(startTime)) {
                if (ldt.isBefore(finishTime)) {
                    Log.d(TAG, "ooo getShowIndex current " + item + " " + item.startTime + " " + item.finishTime);
                    ret = shows.indexOf(item);
                }
            }
        }
        return ret;
    }

    /**
     * Total timeshift offset minus the seconds since the last link request. For example, an offset
     * of 600 with 120 seconds elapsed gives 480.
     */
    private int getCurrentOffsetFromSchedule() {
        DateTime lastLinkRequestedTime = scheduleProvider.getLastTimeLinkRequested();
        DateTime now = new DateTime();
        Seconds seconds = Seconds.secondsBetween(lastLinkRequestedTime, now);

        return (int) (scheduleProvider.getCurrentTotalOffset() - seconds.getSeconds());
    }

    private void displayShows() {
        this.removeAllViews();
        // Recomputed on the merged list, so it counts any merged previous-day shows and differs
        // from the per-day index in prepareData.
        currentShowIndex = getShowIndex(schedule); // current is shows[currentIndex]
        if(currentShowIndex < 0) {
            // Schedule not available for selected date
            setScheduleNotAvailable();
            return;
        }
        LocalDateTime userDateTime = ScheduleUtils.getCurrentUserLocalTime();
        // Window of at most 13 items. For example, index 3 in 20 items gives subList(0, 10): three
        // before, the current show and six after.
        List<LiveScheduleItem> withHeadersAndTails = schedule.subList(Math.max(0, currentShowIndex - SHOW_COUNT_BEFORE_CURRENT), Math.min(currentShowIndex + SHOW_COUNT_AFTER_CURRENT + 1, schedule.size()));
        int iconPadding = Utils.convertDpToPixel(context, 10);
        int iconSize = getResources().getDimensionPixelSize(R.dimen.live_schedule_shows_picture_size);

        long timeshiftOffset = scheduleProvider.getCurrentTotalOffset();
        // Leading blank rows keep the current show in the seventh row; index 3 adds three blanks.
        if (currentShowIndex < SHOW_COUNT_BEFORE_CURRENT) {
            for (int i = 0; i < SHOW_COUNT_BEFORE_CURRENT - currentShowIndex; i++) {
                TextView t = new TextView(context);
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.live_schedule_show_font_size));
                t.setText("");
                addView(t);
            }
        }
        // Playing position in channel-local time: user now minus the timeshift offset plus the
        // zone difference. The show spanning it gets the playing icon and a progress bar.
        LocalDateTime timeWithOffsetOfUserTimezone = userDateTime.minusSeconds((int) timeshiftOffset).plusSeconds(diffBetweenUserAndChannelTz);
        DateTimeFormatter dtf = DateTimeFormat.forPattern("HH:mm");
        LocalDateTime ldt = new LocalDateTime(selectedDateTime);

        for (LiveScheduleItem show : withHeadersAndTails) {
            TextView tv = new TextView(context);
            tv.setMaxLines(1);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.live_schedule_show_font_size));
            LocalDateTime startTime = new LocalDateTime(show.startTime);
            LocalDateTime finishTime = new LocalDateTime(show.finishTime);
            tv.setText(String.format("%s %s", startTime.toString(dtf), show.name));
            tv.setEllipsize(TextUtils.TruncateAt.END);

            boolean progressBarAdded = false;
            // True when the show does not contain the playing position.
            if (!startTime.isBefore(timeWithOffsetOfUserTimezone) || !finishTime.isAfter(timeWithOffsetOfUserTimezone)) {
                // Shows that started inside the allowed window and before the channel's current
                // time get the record icon. Others get a left margin equal to the icon plus its
                // padding, so their text lines up.
                if (startTime.isAfter(minAvailableDateTime) && startTime.isBefore(userDateTime.plusSeconds(diffBetweenUserAndChannelTz))) {
                    Bitmap recFocused = ((BitmapDrawable) ResourcesCompat.getDrawable(this.getResources(), R.drawable.rec_focused, null)).getBitmap();
                    tv.setCompoundDrawablesWithIntrinsicBounds(
                            new BitmapDrawable(this.getResources(), Bitmap.createScaledBitmap(recFocused, iconSize, iconSize, true)),
                            null, null, null
                    );
                    tv.setCompoundDrawablePadding(iconPadding);
                } else {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(iconPadding + iconSize, 0, 0, 0);
                    tv.setLayoutParams(lp);
                }
            } else {
                // Show currently playing stream
                Bitmap playingFocusedBmp = ((BitmapDrawable) ResourcesCompat.getDrawable(this.getResources(), R.drawable.playing_focused, null)).getBitmap();
                tv.setCompoundDrawablesWithIntrinsicBounds(
                        new BitmapDrawable(this.getResources(), Bitmap.createScaledBitmap(playingFocusedBmp, iconSize, iconSize, true)),
                        null, null, null
                );
                tv.setCompoundDrawablePadding(iconPadding);

                progressBarAdded = true;
            }
            // The row whose show contains selectedDateTime gets the tag "main".
            if (ldt.isAfter(startTime) || ldt.equals(startTime)) {
                if (ldt.isBefore(finishTime)) {
                    tv.setTag("main");
                }
            }

            addView(tv);
            if (progressBarAdded) {
                ProgressBar pb = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                pb.setProgressDrawable(getResources().getDrawable(R.drawable.etv_progress_bar));
                pb.setSecondaryProgress(100);
                addView(pb);

                long duration = show.getDurationSeconds();
                getCurrentOffsetFromSchedule();
                // Progress is the elapsed share of the show's duration. For example, 900 seconds
                // into a 1800-second show sets 50.
                int progress = Seconds.secondsBetween(startTime, timeWithOffsetOfUserTimezone).getSeconds();
                pb.setProgress((int) (((float) progress / (float) duration) * 100));
                // Measuring with 0 specs gives the unconstrained text width. The bar, 5 px high,
                // is capped at the screen width left of the row's position minus 10 px.
                tv.measure(0, 0);
                int screenWidth = Utils.getDisplaySize(getContext()).x;
                int[] location = new int[2];
                tv.getLocationOnScreen(location);
                int width = Math.min(screenWidth - location[0] - 10, tv.getMeasuredWidth());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width - iconPadding, 5);
                lp.setMargins(iconPadding + iconSize, 0, 0, 0);
                pb.setLayoutParams(lp);
            }
        }
        // Trailing blank rows: 6 minus the number of items from the current one to the end. For
        // example, size 20 and index 17 add three.
        if (currentShowIndex > schedule.size() - SHOW_COUNT_BEFORE_CURRENT) {
            for (int i = 0; i < SHOW_COUNT_BEFORE_CURRENT - (schedule.size() - currentShowIndex); i++) {
                TextView t = new TextView(context);
                t.setText("");
                addView(t);
            }
        }
        setFontColor(isFocused());
    }

    /**
     * Only key-down events are handled. Up and down return false so the event still propagates.
     * Enter returns true without action when the show lies outside the selectable window,
     * otherwise it notifies the listener and returns false.
     */
    public boolean processOnKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if(state.equals("ready")) {
                shiftUp();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if(state.equals("ready")) {
                shiftDown();
            }
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && schedule.size() > 0) {
            // Falls back to the first item when selectedDateTime lies in no show.
            int i = Math.max(getShowIndex(schedule), 0);
            LiveScheduleItem item = schedule.get(i);
            ScheduleUtils.getCurrentDatetimeByTimeZone("Europe/Moscow").toLocalDateTime();
            LocalDateTime itemStartTime = new LocalDateTime(item.startTime);
            LocalDateTime now = ScheduleUtils.getCurrentUserLocalTime();
            // Same window as the record icon: after the earliest allowed time and before the
            // channel's current time.
            if (!itemStartTime.isAfter(minAvailableDateTime) || !itemStartTime.isBefore(now.plusSeconds(diffBetweenUserAndChannelTz))) {
                return true;
            }
            Log.d(TAG, "processOnKey: 2");
            // showSelectedListener must be set before Enter reaches a selectable show.
            showSelectedListener.onShowSelected(item);
        }

        return false;
    }

    /**
     * Moves the selection to the previous show's start and reports a date change when that crosses
     * midnight. dateChangelistener must be set for that case.
     */
    private void shiftUp() {
        if (currentShowIndex < 1)
            return;
        LocalDate currentDate = this.selectedDateTime.toLocalDate();
        LocalDateTime startTime = new LocalDateTime(schedule.get(currentShowIndex - 1).startTime);
        this.selectedDateTime = startTime;
        if (!currentDate.equals(startTime.toLocalDate())) {
            this.dateChangelistener.onShowsViewDateChanged(new LocalDate(this.selectedDateTime));
        }

        // With more than six shows above, the merged list is simply redrawn; otherwise a full
        // reload merges the previous day. For example, index 7 redraws and index 6 reloads.
        if (currentShowIndex > SHOW_COUNT_BEFORE_CURRENT) {
            displayShows();
        } else {
            setDateTime(this.selectedDateTime, false);
        }
    }

    /**
     * Mirror of shiftUp: the next show's start becomes the selection, unless the current show is
     * the last item.
     */
    private void shiftDown() {
        if (currentShowIndex == schedule.size() - 1)
            return;
        LocalDate currentDate = this.selectedDateTime.toLocalDate();
        if (currentShowIndex < schedule.size() - 1) {
            LocalDateTime startTime = new LocalDateTime(schedule.get(currentShowIndex + 1).startTime);
            this.selectedDateTime = startTime;
            if (!currentDate.equals(startTime.toLocalDate())) {
                this.dateChangelistener.onShowsViewDateChanged(new LocalDate(this.selectedDateTime));
            }

            // For a list of 20 items, moves from index 12 or below only redraw; later moves reload
            // so the next day is merged.
            if (currentShowIndex < schedule.size() - SHOW_COUNT_BEFORE_CURRENT - 1) {
                displayShows();
            } else {
                setDateTime(this.selectedDateTime, false);
            }
        }
    }


    /**
     * Receives the show chosen with Enter.
     */
    public interface ShowSelectedListener {
        void onShowSelected(LiveScheduleItem item);
    }


    /**
     * Receives the new date when up or down moves the selection across midnight.
     */
    public interface DateChangeListener {
        void onShowsViewDateChanged(LocalDate localDate);
    }
}
