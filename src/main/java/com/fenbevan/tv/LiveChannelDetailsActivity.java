/*
 * Shows one live channel's detail screen with its title, thumbnail, a one-day programme schedule
 * and buttons to watch, use the other server, or bookmark. onCreate reads the channel from the
 * intent and computes the earliest replayable start time, then setupUi fills the views and fetches
 * the schedule for curDate, and attachButtonHandlers wires paging, playback, bookmarks and help
 * text. The paging buttons move curDate by one day and refetch. Clicking a schedule item replays
 * it at an offset from now, but only inside the allowed window. A player result carrying D-pad up
 * or down is passed back to the caller.
 */
package com.fenbevan.tv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.domain.LiveChannel;
import com.fenbevan.api.domain.LiveScheduleItem;
import com.fenbevan.tv.adapters.LiveScheduleAdapter;
import com.fenbevan.tv.image.NetworkImageView;
import com.fenbevan.tv.video.Utils;
import com.fenbevan.tv.video.live.schedule.ScheduleUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class LiveChannelDetailsActivity extends EtvActivity {

    private static final String TAG = LiveChannelDetailsActivity.class.getSimpleName();
    /**
     * Taken from the "live_channel" intent extra; onCreate calls getId on it at once, so the extra
     * must be present.
     */
    protected LiveChannel currentChannel;
    protected Long channelId;
    /**
     * Copied from the channel in onCreate; getSchedule unboxes both, so they must be non-null by
     * then.
     */
    protected Long allowedScheduleOffsetBefore;
    protected Long allowedScheduleOffsetAfter;

    @InjectView(R.id.mediaDetailsTitle)
    TextView titleView;

    @InjectView(R.id.buttonHelp)
    TextView buttonHelp;

    @InjectView(R.id.mediaDetailsThumb)
    NetworkImageView thumbView;

    @InjectView(R.id.paginationView)
    TextView paginationView;

    @InjectView(R.id.prevPageBtn)
    Button prevBtn;

    @InjectView(R.id.nextPageBtn)
    Button nextBtn;

    @InjectView(R.id.mediaWatchBtn)
    Button watchBtn;

    @InjectView(R.id.mediaOtherServerBtn)
    Button otherServerBtn;

    @InjectView(R.id.mediaBookmarkBtn)
    Button mediaBookmarkBtn;

    @InjectView(R.id.mediaUnbookmarkBtn)
    Button mediaUnbookmarkBtn;

    @InjectView(R.id.liveScheduleView)
    GridView liveScheduleView;

    /**
     * Day whose schedule is shown; it changes only through setDate and the paging buttons.
     */
    protected Date curDate;
    /**
     * Lower bound, fixed at onCreate, for schedule items that may be replayed.
     */
    private LocalDateTime minAvailableDateTime;
    /**
     * Seconds, used with plusSeconds to shift the user's local time onto the channel's schedule
     * times.
     */
    private int diffBetweenUserAndChannelTz;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.livechanneldetails);
        currentChannel = getIntent().getParcelableExtra("live_channel");
        channelId = currentChannel.getId();
        allowedScheduleOffsetBefore = currentChannel.getAllowedScheduleOffsetBefore();
        allowedScheduleOffsetAfter = currentChannel.getAllowedScheduleOffsetAfter();
        diffBetweenUserAndChannelTz = ScheduleUtils.getTzDifferenceWithCurrent(currentChannel);

        // Example: user time 12:00, offset before 86400 s, tz difference 3600 s gives a minimum of
        // 13:00 on the previous day.
        LocalDateTime currentUserLocalTime = ScheduleUtils.getCurrentUserLocalTime();
        // min available time for channel is current - schedule offset + timezone difference
        minAvailableDateTime = currentUserLocalTime.minusSeconds((int) currentChannel.getAllowedScheduleOffsetBefore())
                .plusSeconds(diffBetweenUserAndChannelTz);

        setupUi();

        attachButtonHandlers();
        // Starts D-pad focus on Watch so the focus listener shows its help text at once.
        watchBtn.requestFocus();
    }

    private void attachButtonHandlers() {
        prevBtn.setOnClickListener(v -> {
            // Calendar.add rolls across month and year ends; setDate runs before getSchedule so
            // the fetch uses the new day.
            Calendar cal = Calendar.getInstance();
            cal.setTime(curDate);
            cal.add(Calendar.DATE, -1);
            curDate = cal.getTime();
            setDate(curDate);
            getSchedule();
        });

        nextBtn.setOnClickListener(v -> {
            Calendar cal = Calendar.getInstance();
            cal.setTime(curDate);
            cal.add(Calendar.DATE, 1);
            curDate = cal.getTime();
            setDate(curDate);
            getSchedule();
        });


        watchBtn.setOnClickListener(v -> launchLiveVideo(false));
        otherServerBtn.setOnClickListener(v -> launchLiveVideo(true));

        mediaBookmarkBtn.setOnClickListener(v -> {
            // Visibility is swapped only on success. Focus moves to the newly visible button
            // because the focused one becomes GONE.
            mClient.addToLiveBookmarks(currentChannel.getId(), new ApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean b) {
                    mediaBookmarkBtn.setVisibility(View.GONE);
                    mediaUnbookmarkBtn.setVisibility(View.VISIBLE);
                    mediaUnbookmarkBtn.requestFocus();
                }
            });
        });

        mediaUnbookmarkBtn.setOnClickListener(v -> {
            mClient.removeFromLiveBookmarks(currentChannel.getId(), new ApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    mediaBookmarkBtn.setVisibility(View.VISIBLE);
                    mediaUnbookmarkBtn.setVisibility(View.GONE);
                    mediaBookmarkBtn.requestFocus();
                }
            });
        });

        // Shows the focused button's tag as help text, or empty text if it has no tag, and clears
        // the help when focus leaves.
        View.OnFocusChangeListener buttonFocusChangeListener = (v, hasFocus) -> {
            if(hasFocus) {
                Object tag = ((Button) v).getTag();
                String buttonHelpText = tag != null ? tag.toString() : "";
                buttonHelp.setText(buttonHelpText);
            } else {
                buttonHelp.setText("");
            }
        };

        watchBtn.setOnFocusChangeListener(buttonFocusChangeListener);
        mediaBookmarkBtn.setOnFocusChangeListener(buttonFocusChangeListener);
        mediaUnbookmarkBtn.setOnFocusChangeListener(buttonFocusChangeListener);
        otherServerBtn.setOnFocusChangeListener(buttonFocusChangeListener);
    }

    protected void setupUi() {
        titleView.setText(currentChannel.getName());
        thumbView.setImageUrl(currentChannel.getThumb(), mImageLoader);

        // With no current show the schedule-missing message replaces the date label and paging is
        // hidden. getSchedule still runs with whatever curDate holds.
        if(currentChannel.getCurrentShow() == null) {
            paginationView.setText("Программа передач отсутствует");
            prevBtn.setVisibility(View.GONE);
            nextBtn.setVisibility(View.GONE);
        } else {
            // Opens the schedule on the day the current show started.
            setDate(currentChannel.getCurrentShow().startTime);
        }
        getSchedule();

        // set bookmark button
        boolean isFavorite = currentChannel.isFavorite();
        if(isFavorite) {
            mediaUnbookmarkBtn.setVisibility(View.VISIBLE);
            mediaBookmarkBtn.setVisibility(View.GONE);
        } else {
            mediaUnbookmarkBtn.setVisibility(View.GONE);
            mediaBookmarkBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the channel live. otherServer picks the alternate server, and the "zixi_hls" format is
     * used only on this path.
     */
    private void launchLiveVideo(boolean otherServer) {
        String tzName = prefs.getString("live_tz_name", "Europe/Moscow");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The quality preference is stored as a string; a non-numeric value makes parseInt throw
        // here.
        int maxQuality = Integer.parseInt(settings.getString("preferred_live_stream_quality", "800"));
        mClient.getLiveWatchUrl(currentChannel.getId(), "mp4", maxQuality, "zixi_hls", tzName, otherServer, new ApiCallback<String>() {
            @Override
            public void onSuccess(String url) {
                Ln.i(">>> onSuccess2: %s", url);
                // Hands the URL to the two-argument launchLiveVideo overload. Failures are only
                // logged and nothing is shown to the user.
                launchLiveVideo(url, currentChannel);
            }

            @Override
            public void onFailure(Throwable error) {
                Ln.i(">>> onFailure2");
                error.printStackTrace();
            }
        });
    }

    private void launchLiveScheduleItem(LiveScheduleItem scheduleItem) {
        final LocalDateTime currentUserLocalTime = ScheduleUtils.getCurrentUserLocalTime();
        final LocalDateTime scheduleItemStartTime = new LocalDateTime(scheduleItem.startTime);

        // Both bounds are strict: the item must start after minAvailableDateTime and before now
        // shifted by the tz difference. Otherwise the click does nothing.
        if(scheduleItemStartTime.isAfter(minAvailableDateTime) &&
                scheduleItemStartTime.isBefore(currentUserLocalTime.plusSeconds(diffBetweenUserAndChannelTz))) {

            // Counts seconds from the item start to the user's unshifted local time. For example,
            // a start at 10:00 with now at 12:00 gives 7200, and the channel adjust value is added
            // to that.
            Seconds secondsBetween = Seconds.secondsBetween(scheduleItemStartTime, currentUserLocalTime);

            int channelScheduleAdjustValue = ScheduleUtils.getChannelScheduleAdjustValue(LiveChannelDetailsActivity.this, currentChannel);
            final int newOffset = secondsBetween.getSeconds() + channelScheduleAdjustValue;

            final String tzName = getCurrentTimeZone();

            int maxQuality = Integer.parseInt(prefs.getString("preferred_live_stream_quality", "800"));
            // Plain "hls" and the primary server are used, then the returned URL is rewritten with
            // the computed offset.
            mClient.getLiveWatchUrl(currentChannel.getId(), "mp4", maxQuality, "hls", tzName, false, new ApiCallback<String>() {
                @Override
                public void onSuccess(String url) {
                    String forcedUrl = forceOffset(url, newOffset);
                    launchLiveVideo(forcedUrl, currentChannel);
                }

                @Override
                public void onFailure(Throwable error) {
                    error.printStackTrace();
                }
            });
        }
    }

    /**
     * Rebuilds the URL from scheme, host and port, path and the "u" parameter, then appends the
     * offset. Other query parameters and any fragment are not carried over. Returns null if parsing
     * or encoding throws.
     */
    private String forceOffset(String originalUrl, long offset) {
        try {
            URL url = new URL(originalUrl);
            Map<String, String> query_pairs = Utils.splitQuery(url);
            String u = query_pairs.get("u");
            String newUrl = url.getProtocol() + "://";
            newUrl += url.getAuthority();
            newUrl += url.getPath();
            newUrl += "?";
            newUrl += "u=" + URLEncoder.encode(u);
            newUrl += "&offset=" + offset;
            return newUrl;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches the schedule for curDate in the preferred time zone, replaces the grid adapter, and
     * scrolls to the current show.
     */
    private void getSchedule() {
        String tzName = prefs.getString("live_tz_name", "Europe/Moscow");

        allowedScheduleOffsetBefore.longValue();
        allowedScheduleOffsetAfter.longValue();

        Log.d(TAG," sss get schedule " + curDate);
        mClient.getLiveScheduleListV2(tzName, channelId, curDate, new ApiCallback<List<LiveScheduleItem>>() {

            @Override
            public void onSuccess(final List<LiveScheduleItem> scheduleItemList) {

                final LiveScheduleAdapter adapter = new LiveScheduleAdapter(LiveChannelDetailsActivity.this , scheduleItemList, currentChannel);

                liveScheduleView.setAdapter(adapter);

                // Reads items from this response's adapter, so a click always maps to the list it
                // came from.
                liveScheduleView.setOnItemClickListener((parent, view, position, id)-> {
                            LiveScheduleItem scheduleItem = adapter.getItem(position);
                            launchLiveScheduleItem(scheduleItem);
                        }
                );

                LiveScheduleItem currentShow = null;
                // Takes the first item flagged as the current show; if none is flagged, no
                // selection is made.
                for(LiveScheduleItem item: scheduleItemList) {
                    if(item.currentShow) {
                        currentShow = item;
                        break;
                    }
                }

                if(currentShow != null) {
                    // scroll so that the current show is visible with a few earlier items above it
                    int pos = scheduleItemList.indexOf(currentShow);

                    // Example: the current show at index 8 selects index 3, five items earlier;
                    // indexes 0 to 4 are selected as they are.
                    if (pos >= 5) {
                        pos = pos - 5;
                    }

                    liveScheduleView.setSelection(pos);
                }
            }

        });
    }

    /**
     * Every date change goes through here so curDate and the label stay in step. The label uses
     * the long date format of the Russian locale.
     */
    private void setDate(Date date) {
        this.curDate = date;

        final DateFormat format = DateFormat.getDateInstance(DateFormat.LONG, new Locale("ru", "RU"));
        paginationView.setText(format.format(date));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful player return is handled. A missing keyCode defaults to 0, which
        // matches neither arrow.
        if (requestCode == PLAYER_REQUEST_CALL && resultCode == RESULT_OK) {
            int keyCode = data.getIntExtra("keyCode", 0);
            if(keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                    keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Forwards the same up or down key to this screen's caller and closes it. Any
                // other result leaves the screen open.
                Intent intent = new Intent();
                intent.putExtra("keyCode", keyCode);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

}
