/*
 * Horizontal strip of nine screenshot cards for seeking back through a live channel one minute at
 * a time. init inflates the strip and fills it with cards. The hosting activity forwards key
 * events: D-pad left and right move the user offset by 60 seconds and call refreshViews, which
 * stamps every card with a minute around the selection. Enter or D-pad centre hands the selected
 * offset to the activity's onOffsetSelected. The view casts its context to LivePlayerActivity
 * throughout, so it only works inside that activity.
 */
package com.fenbevan.tv.video.live.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevan.tv.LivePlayerActivity;
import com.fenbevan.tv.R;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class LiveFastSeekView extends LinearLayout {
    private static final String TAG = "LiveFastSeekView";
    private static final int NUMBER_VIEWS = 9;
    private LinearLayout mParentLayout;
    /**
     * Seconds added on top of the activity's total offset; each left press subtracts 60, moving
     * the selection earlier.
     */
    private long currentUserOffset = 0;
    LivePlayerActivity currentActivity;
    private ArrayList<ScreenshotView> images = new ArrayList<ScreenshotView>();
    private Context context;
    public LiveFastSeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public LiveFastSeekView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_live_fast_seek, this);
        mParentLayout = (LinearLayout) findViewById(R.id.parent_layout);
        // Throws ClassCastException if the view is inflated outside a LivePlayerActivity.
        currentActivity = (LivePlayerActivity) this.context;
        for(int i = 0; i < NUMBER_VIEWS; i++) {
            ScreenshotView sv = new ScreenshotView(this.context);
            mParentLayout.addView(sv);
            images.add(sv);
        }
    }
    public void processKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            ((LivePlayerActivity)this.context).onOffsetSelected(this.getCurrentSelectedTs());
        }
    }

    private void shiftLeft() {
        refreshViews(-60);
    }

    private void shiftRight() {
        // Once the user offset has caught up with the total offset, the selected minute has
        // reached the live time, so further right presses are ignored.
        if(((LivePlayerActivity)this.context).getCurrentTotalOffset() - currentUserOffset <= 0) return;
        refreshViews(60);
    }

    public void processKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            shiftLeft();
        }
        if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            shiftRight();
        }
    }

    private long getCurrentSelectedTs() {
        long selectedOffset = currentActivity.getCurrentTotalOffset() - currentUserOffset;
        // Rounds down to a whole minute; a total offset of 3725 with a user offset of -120 gives
        // 3845, then 3840.
        return selectedOffset - selectedOffset%60;
    }
    public void refreshViews(int singleShift) {
        // A zero shift resets the selection to the activity's current offset; any other value
        // accumulates.
        if(singleShift == 0) {
            currentUserOffset = 0;
        }
        currentUserOffset += singleShift;
        long currentTs = DateUtils.getCurrentUnixTimestamp();
        LivePlayerActivity lpActivity = (LivePlayerActivity) this.context;
        long currentTimeZone = lpActivity.getCurrentTimeZoneOffset();
        long totalOffset = lpActivity.getCurrentTotalOffset();
        // The time being watched, moved by the user's shift: with now at 1000000, a total offset
        // of 300 and a user offset of -60, ts is 999640 and then 999600 after rounding.
        long ts = currentTs - totalOffset;
        ts += currentUserOffset;
        //cut down to nearest minute
        ts = ts - (ts%60);
        Log.d(TAG, "sss totalOffset now: "+totalOffset);
        Log.d(TAG, "sss currentUserOffset now: "+currentUserOffset);
        Log.d(TAG, "sss ts now: "+ ts);
        // The label time adds the activity's time zone offset to ts, treats the sum as UTC millis,
        // and then shows it in the zone named by getCurrentTimeZone.
        DateTime now = new DateTime((ts+currentTimeZone)*1000, DateTimeZone.UTC)
                .withZone(DateTimeZone.forID(lpActivity.getCurrentTimeZone()));

        for(int i = 0; i < NUMBER_VIEWS; i++) {
            // Card i shows ts + (i - 4) * 60, so card 4 is the selected minute, cards 0 to 3 are
            // earlier minutes and cards 5 to 8 are later ones; with ts 999600, card 0 is 999360
            // and card 8 is 999840.
            long appTs = (ts+i*60-4*60);
            ScreenshotView ssView = images.get(i);
            ssView.setTimestamp(appTs);

            // Only the centre card gets the HH:mm label and the thumbnail background; every other
            // card's text is cleared.
            if(i == 4) {
                Log.d(TAG, "time set " + now);
                String nowString = DateTimeFormat.forPattern("HH:mm").print(now);
                Log.d(TAG, "sss now: " + nowString);
                ssView.setText(nowString);
                ssView.setBackground();
            } else {
                ssView.setText("");
            }
            //hide screenshots after the selected one that lie in the future
            if(appTs > currentTs && i > 4) {
                // INVISIBLE rather than GONE keeps the card's space, so the centre card stays in
                // the middle of the strip.
                ssView.setVisibility(INVISIBLE);
            } else {
                ssView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * One card of the strip: a network thumbnail above a time label, loaded for whichever
     * timestamp was last set.
     */
    private class ScreenshotView extends LinearLayout {
            NetworkImageView screenshotView;
            TextView timeView;
            Context context;
            long timestamp;
            int index;

            public ScreenshotView(Context context) {
                super(context);
                init();
            }

            public ScreenshotView(Context context, AttributeSet attrs) {
                super(context, attrs);
                init();
            }

            private void init() {
                this.context = getContext();
                this.inflate(this.context, R.layout.live_fast_seek_card, this);
                screenshotView = (NetworkImageView) findViewById(R.id.item_thumb);
                timeView = (TextView) findViewById(R.id.item_time);
            }
            /**
             * Setting a timestamp starts loading the matching screenshot immediately.
             */
            public void setTimestamp(long ts) {
                this.timestamp = ts;
                bindViews();
            }

            public void setText(String text) {
                timeView.setText(text);
            }
            private void bindViews() {
                String url = getImageUrl(this.timestamp);
                screenshotView.setVisibility(VISIBLE);
                // Loads through the activity's shared ImageLoader, so repeated minutes can be
                // served from its cache.
                screenshotView.setImageUrl(url, ((LivePlayerActivity)context).getImageLoader());

            }

            private String getImageUrl(long timestamp) {
                // The path uses the UTC day (yyyyMMdd) and UTC hour folders, then the full Unix
                // seconds as the file name. The activity's server IP, channel alias and token
                // complete the URL, with the token passed as the u query parameter.
                DateTime screenshotTime = new DateTime(timestamp * 1000, DateTimeZone.UTC);
                String day = DateTimeFormat.forPattern("yyyyMMdd").print(screenshotTime);
                String hour = DateTimeFormat.forPattern("HH").print(screenshotTime);

                LivePlayerActivity lpActivity = ((LivePlayerActivity)this.context);
                String alias = lpActivity.getCurrentChannelAlias();
                String ip = lpActivity.getCurrentServerIp();
                String token = lpActivity.getCurrentToken();
                String basePath = "http://%s/%s/%s/%s/%s.jpg?u=%s";
                return String.format(basePath, ip, alias, day, hour, String.valueOf(timestamp), token);

        }

        /**
         * Only refreshViews calls this, and only for the centre card.
         */
        public void setBackground() {
            screenshotView.setBackground(getResources().getDrawable(R.drawable.thumb_background));
        }
    }

    }
