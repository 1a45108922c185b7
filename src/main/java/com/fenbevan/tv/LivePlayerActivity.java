/*
 * Plays one live TV channel full screen and lets a remote control pause it, time-shift it, switch
 * stream servers, toggle the channel as a favourite and open a schedule overlay. onCreate reads
 * the channel, link and content type from the launching Intent and runs parseUrl, which pulls the
 * token, server, channel alias and offset out of the link. onResume then builds a VideoPlayer
 * through preparePlayer, and onPause releases it again. Each offset change (fast-seek bar, a
 * chosen show, a long pause) rebuilds the link in forceOffset and recreates the player, while a
 * server switch or an expired token fetches a fresh link and keeps the current offset. Key
 * handling is split between onKeyDown and onKeyUp, which share pressedLastTime and
 * longPressHandled so that a held OK key toggles the controls.
 */
package com.fenbevan.tv;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.domain.LiveChannel;
import com.fenbevan.api.domain.LiveScheduleItem;
import com.fenbevan.tv.video.ApiConnector;
import com.fenbevan.tv.video.DemoUtil;
import com.fenbevan.tv.video.EventLogger;
import com.fenbevan.tv.video.LiveScheduleFragment;
import com.fenbevan.tv.video.Utils;
import com.fenbevan.tv.video.live.schedule.BitmapLRUCache;
import com.fenbevan.tv.video.live.schedule.LiveFastSeekView;
import com.fenbevan.tv.video.live.schedule.ScheduleConsumer;
import com.fenbevan.tv.video.live.schedule.ScheduleUtils;
import com.fenbevan.tv.video.live.views.LiveControlImageButton;
import com.fenbevan.tv.video.live.views.LiveScheduleShowsView;
import com.fenbevan.tv.video.player.DefaultRendererBuilder;
import com.fenbevan.tv.video.player.HlsRendererBuilder;
import com.fenbevan.tv.video.player.VideoPlayer;
import com.fenbevan.tv.video.player.upstream.EtvForbiddenException;
import com.google.android.exoplayer.VideoSurfaceView;
import com.google.android.exoplayer.metadata.TxxxMetadata;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

import roboguice.util.Ln;

/**
 * {@link LivePlayerActivity} - плеер эфиров с поддержкой расписания
 * внутри этого есть дополнительные ссылки на {@link FragmentManager} {@link LiveScheduleFragment}
 */

public class LivePlayerActivity extends EtvActivity implements LiveControlImageButton.LiveControlButtonClickListener, LiveScheduleShowsView.ShowSelectedListener,
        VideoPlayer.Listener, VideoPlayer.TextListener, VideoPlayer.Id3MetadataListener, SurfaceHolder.Callback {

    /**
     * Intent extra keys; the content type picks the renderer in getRendererBuilder, where 3 means
     * HLS and any other value means the default builder.
     */
    public static final String CONTENT_ID_EXTRA = "content_id";
    public static final String CONTENT_TYPE_EXTRA = "content_type";
    private String TAG = LivePlayerActivity.class.getSimpleName();

    /**
     * Milliseconds the OK key must be held, counted from its first key down, before
     * tryProcessLongPress toggles the controls.
     */
    private static final int LONG_PRESS_DURATION = 3000;
    /**
     * Seconds, multiplied by 1000 for Handler.postDelayed in startPlayerControlsHideTimer.
     */
    private static final Integer PLAYER_CONTROLS_HIDE_DELAY_SECONDS = 3;

    private VideoPlayer player;
    private EventLogger eventLogger;

    private View bufferingIndicator;
    private LiveFastSeekView fastSeekView;

    /**
     * Filled by parseUrl as a value that is never negative; it stays -1 only until the first
     * parse.
     */
    private long mCurrentTimeZoneOffset = -1;
    /**
     * Seconds the current link lags behind live, read from its offset query parameter by parseUrl
     * and set directly by forceOffset; 0 means live.
     */
    private long mCurrentTotalOffset = 0;

    private Uri contentUri;
    private String contentId;
    private int contentType;
    /**
     * Copies of the last state reported to onStateChanged; the play/pause button logic reads
     * mPlayWhenReady rather than asking the player.
     */
    private boolean mPlayWhenReady = false;
    private int mplaybackState = VideoPlayer.STATE_IDLE;

    /**
     * Refreshed in onCreate, forceOffset and preparePlayer, and exposed through
     * getLastTimeLinkRequested.
     */
    private DateTime lastTimeLinkRequested;

    /**
     * Set only by showLiveScheduleFragment and cleared by hideFragment; the key handlers treat a
     * non-null value as an open overlay.
     */
    private Fragment currentVisibleFragment = null;

    private VideoSurfaceView surfaceView;

    /**
     * Makes the "press OK" hint appear only at the first ready state of this activity instance.
     */
    private boolean mPressOkShown = false;

    /**
     * Set when play_pause pauses playback and read when it resumes, to measure how long the stream
     * was paused.
     */
    private DateTime lastPaused;
    /**
     * Set when a new player is created so that prepare() runs once for each player instance.
     */
    private boolean playerNeedsPrepare;

    /**
     * Runs the delayed hide tasks for the controls and the hint on the thread that created the
     * activity.
     */
    private Handler mMainHandler = new Handler();

    /**
     * Shared by tryProcessLongPress and onKeyUp: the press start time and whether the current hold
     * has already toggled the controls.
     */
    private long pressedLastTime = 0;
    private boolean longPressHandled = false;
    /**
     * Seconds added to the offset computed for a show chosen in the schedule; set from
     * ScheduleUtils in onCreate.
     */
    private int mBasicOffset = 0;
    private TextView txtTooltipText;
    private LinearLayout llPressOkInfo;

    private ConstraintLayout liveControlsLayout;
    private LiveControlImageButton btnLivePlayPause;
    private LiveControlImageButton btnLiveOtherServer;
    private LiveControlImageButton btnLiveAddFavorites;

    private LiveChannel liveChannel;

    /**
     * Parts of the current link that parseUrl extracts; forceOffset reuses mCurrentToken when it
     * builds a new link.
     */
    private String currentChannelAlias;
    private String mCurrentToken;
    private String mCurrentUrl;
    private String currentServerIp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views are looked up first because the click listeners, the favourite icon and the
        // surface callback below all use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mtvl_live_activity);
        bufferingIndicator = findViewById(R.id.bufferingIndicator);

        fastSeekView = (LiveFastSeekView) findViewById(R.id.fast_seek);

        liveControlsLayout = (ConstraintLayout) findViewById(R.id.live_controls);
        llPressOkInfo = (LinearLayout) findViewById(R.id.press_ok);

        btnLivePlayPause = (LiveControlImageButton) findViewById(R.id.btn_live_play_pause);
        btnLivePlayPause.setClickListener(this);

        btnLiveOtherServer = (LiveControlImageButton) findViewById(R.id.btn_live_other_server);
        btnLiveOtherServer.setClickListener(this);

        btnLiveAddFavorites = (LiveControlImageButton) findViewById(R.id.btn_live_add_favourites);
        btnLiveAddFavorites.setClickListener(this);

        Intent intent = getIntent();
        liveChannel = intent.getParcelableExtra("live_channel");
        if (liveChannel != null) {
            // The favourite icon is set only when the channel extra is present; it shows the
            // action the button would perform.
            btnLiveAddFavorites.setBackgroundResource(liveChannel.isFavorite() ? R.drawable.selector_btn_remove_favourites : R.drawable.selector_btn_favourites);
        }

        txtTooltipText = (TextView) findViewById(R.id.tooltipText);

        LiveScheduleFragment liveScheduleFragment = (LiveScheduleFragment) getSupportFragmentManager().findFragmentById(R.id.live_schedule_fragment);
        // The schedule fragment comes from the layout and starts hidden; hideFragment also resets
        // currentVisibleFragment to null.
        hideFragment(liveScheduleFragment);

            lastTimeLinkRequested = new DateTime();

            contentUri = intent.getData();
            // When the extra is missing the type defaults to 2, which getRendererBuilder handles
            // with the default builder.
            contentType = intent.getIntExtra(CONTENT_TYPE_EXTRA, 2);
            contentId = intent.getStringExtra(CONTENT_ID_EXTRA);

            surfaceView = (VideoSurfaceView) findViewById(R.id.surface_view);
            // The callback lets surfaceCreated and surfaceDestroyed attach and detach the player
            // surface as the surface comes and goes.
            surfaceView.getHolder().addCallback(this);
        // ImageLoader с Bitmap LRU кэшом
        mImageLoader = new ImageLoader(requestQueue, new BitmapLRUCache(this));

        // This string is what the HLS builder receives and what forceOffset and
        // playFromAnotherServer replace; the player itself is built later, in onResume.
        mCurrentUrl = contentUri.toString();
            mBasicOffset = ScheduleUtils.getChannelScheduleAdjustValue(this, liveChannel);
            // Fills the token, server, alias and total offset from the starting link before any
            // player exists.
            parseUrl(mCurrentUrl);
    }

    //group Activity Control
    @Override
    public void onPause() {
        super.onPause();
        // The player is released on every pause, so onResume finds it null and builds a new one
        // from the latest mCurrentUrl.
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A second release after onPause does nothing, because releasePlayer checks for null.
        releasePlayer();
    }

    /**
     * Ends the event logger session together with the player and nulls both, so preparePlayer
     * creates fresh ones on the next call.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            eventLogger.endSession();
            eventLogger = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player == null) {
            preparePlayer();
        } else {
            // A player that survived the pause is only moved back to the foreground, not prepared
            // again.
            player.setBackgrounded(false);
        }
    }
    //endgroup

    //group Controls
    private void playPause() {
        // Only the player flag is toggled here; mPlayWhenReady catches up when the player calls
        // onStateChanged.
        player.setPlayWhenReady(!player.getPlayWhenReady());
    }

    /**
     * Обрабатываем нажатие на кноли контрола
     *
     * @param buttonId ид кнопки нажатой
     */
    @Override
    public void onLiveControlButtonClick(String buttonId) {

        // Button ids are strings sent by LiveControlImageButton; an id matching no case only
        // restarts the hide timer.
        switch (buttonId) {
            case "play_pause":
                // Taken before toggling: true means the stream is playing now, so this press
                // pauses it.
                boolean currentState = mPlayWhenReady;
                if (currentState) {
                    lastPaused = new DateTime();
                } else {
                    DateTime now = new DateTime();
                    int secs = Seconds.secondsBetween(lastPaused, now).getSeconds();
                    // Seconds between the pause and now, added to the current lag so playback
                    // resumes where it stopped instead of jumping to live.
                    long currentsecs = mCurrentTotalOffset;


                    // if paused for more than 10 seconds restart link with the new offset
                    if (secs > 10) {
                        // For example, with a lag of 0 a 60 s pause gives forceOffset(65) and a
                        // 600 s pause gives forceOffset(610); the return skips the icon update and
                        // the hide timer, and preparePlayer shows the pause icon and starts
                        // playback.
                        if (secs < 300) {
                            forceOffset(currentsecs + secs + 5);
                        } else {
                            forceOffset(currentsecs + secs + 10);
                        }
                        return;
                    }
                }
                playPause();

                // установка иконок и в зависимости от того, что при их нажатии происходит
                if (currentState) {
                    // The icon and tooltip show the action of the next press, so after pausing
                    // they show play.
                    btnLivePlayPause.setBackgroundResource(R.drawable.selector_btn_live_play);
                    txtTooltipText.setText(R.string.playback_live_play);
                } else {
                    btnLivePlayPause.setBackgroundResource(R.drawable.selector_btn_live_pause);
                    txtTooltipText.setText(R.string.playback_live_pause);
                }
                break;
            case "other_server":
                // Passing true asks the API for a link on a different server.
                playFromAnotherServer(true);
                break;
            case "favourites":
                if (liveChannel.isFavorite()) {
                    removeChannelFromFavourites();
                } else {
                    addChannelToFavourites();
                }
                break;

        }
        // Every button press keeps the controls on screen for another three seconds.
        startPlayerControlsHideTimer();

    }

    private void startPlayerControlsHideTimer() {
        // Removing the pending task first makes repeated calls push the deadline back instead of
        // queueing several hide tasks.
        mMainHandler.removeCallbacks(mTask_HidePlayerControls);
        mMainHandler.postDelayed(mTask_HidePlayerControls, PLAYER_CONTROLS_HIDE_DELAY_SECONDS * 1000);
    }

    private Runnable mTask_HidePlayerControls = new Runnable() {
        @Override
        public void run() {
            // The task only hides the controls; showing them again is left to the key handlers.
            if (liveControlsLayout.getVisibility() == View.VISIBLE)
                liveControlsLayout.setVisibility(View.GONE);
        }
    };

    /**
     * обрабатывваем получение фокуса кнопками,
     * позиционируем tooltip
     *
     * @param btn контрол, его ид
     */
    @Override
    public void onLiveControlButtonFocus(LiveControlImageButton btn) {
        // The tooltip is moved above the focused button by cloning the layout constraints,
        // reconnecting its bottom, start and end to that button and applying the set again.
        int anchorId = btn.getId();

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(liveControlsLayout);

        constraintSet.connect(R.id.tooltipText, ConstraintSet.BOTTOM, anchorId, ConstraintSet.TOP, 15);
        constraintSet.connect(R.id.tooltipText, ConstraintSet.START, anchorId, ConstraintSet.START, 5);
        constraintSet.connect(R.id.tooltipText, ConstraintSet.END, anchorId, ConstraintSet.END, 5);

        constraintSet.applyTo(liveControlsLayout);

        // The tooltip text names what the focused button would do in the current state.
        if (anchorId == R.id.btn_live_add_favourites) {
            txtTooltipText.setText(liveChannel.isFavorite() ? R.string.playback_live_remove_favourite : R.string.playback_live_add_favourite);
        } else if (anchorId == R.id.btn_live_other_server) {
            txtTooltipText.setText(R.string.playback_live_other_server);
        } else if (anchorId == R.id.btn_live_play_pause) {
            txtTooltipText.setText(mPlayWhenReady ? R.string.playback_live_pause : R.string.playback_live_play);
        }
    }

    /**
     * возвращаем время последнего запроса ссылки
     *
     * @return время последнего запроса ссылки
     */
    public DateTime getLastTimeLinkRequested() {
        // Updated whenever a link is built or a player is prepared.
        return lastTimeLinkRequested;
    }

    /**
     * Добавляем канал в список Избранное
     */
    private void addChannelToFavourites() {
        // запрос на бэкэнд
        mClient.addToLiveBookmarks(liveChannel.getId(), new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                // если все отработало - поставим в канал что он в избранном и изменим иконку
                liveChannel.setFavorite(true);
                // The flag, icon and tooltip change only in onSuccess, so the screen keeps its old
                // state until the server confirms.
                btnLiveAddFavorites.setBackgroundResource(R.drawable.selector_btn_remove_favourites);
                txtTooltipText.setText(R.string.playback_live_remove_favourite);
            }
        });
    }

    /**
     * Удаляем из избранного
     * точно также бэк-энд запрос. Только другой
     * меняем картинки и флаг избранного в переменной
     */
    private void removeChannelFromFavourites() {
        // Mirrors addChannelToFavourites with the opposite flag, icon and tooltip.
        mClient.removeFromLiveBookmarks(liveChannel.getId(), new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                liveChannel.setFavorite(false);
                btnLiveAddFavorites.setBackgroundResource(R.drawable.selector_btn_favourites);
                txtTooltipText.setText(R.string.playback_live_add_favourite);
            }
        });
    }

    /**
     * Запрашиваем новую ссылку на поток канала, подставляем в нее текущее смещение
     * и перезапускаем плеер.
     *
     * @param otherServer - запрашивать ли другой сервер
     */
    private void playFromAnotherServer(boolean otherServer) {
        // The time zone name defaults to "Europe/Moscow" and the quality preference is a string
        // parsed to an int, 800 by default; a non-numeric value makes parseInt throw.
        String live_tz_name = prefs.getString("live_tz_name", "Europe/Moscow");
        String q = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("preferred_live_stream_quality", "800");
        int quality = Integer.parseInt(q);

        mClient.getLiveWatchUrl(liveChannel.getId(), "mp4", quality, "zixi_hls", live_tz_name, otherServer, new ApiCallback<String>() {
            @Override
            public void onSuccess(String link) {
                // The new link keeps the current lag: for instance offset=0 becomes offset=900
                // when the total offset is 900. A link with no numeric offset parameter is left as
                // it is, and parseUrl then reads its offset as 0.
                link = link.replaceAll("offset=[0-9]+", "offset=" + getCurrentTotalOffset());
                mCurrentUrl = link;
                // Re-parsing picks up the token and server of the new link.
                parseUrl(mCurrentUrl);

                // Paused meanwhile, the player is already released: onResume builds one that
                // reads the new mCurrentUrl.
                if (player == null) {
                    return;
                }

                // The old player is stopped and released first, because preparePlayer builds a new
                // player only when the field is null.
                player.setPlayWhenReady(false);
                player.release();
                player = null;

                preparePlayer();
            }

            @Override
            public void onFailure(Throwable t) {
                t.printStackTrace();
                // The retry after an expired token (onError) failed too: close as onError does.
                if (!otherServer) {
                    // Wrapping keeps t as the cause, which is the only thing onError inspects.
                    onError(new Exception(t));
                }
            }
        });

    }

    public String getCurrentChannelAlias() {
        return currentChannelAlias;
    }

    public String getCurrentToken() {
        return mCurrentToken;
    }

    public String getCurrentServerIp() {
        return currentServerIp;
    }

    /**
     * Never negative once parseUrl has run; -1 before that.
     */
    public long getCurrentTimeZoneOffset() {
        return mCurrentTimeZoneOffset;
    }


    /**
     * Seconds behind live of the link now playing.
     */
    public long getCurrentTotalOffset() {
        return mCurrentTotalOffset;
    }

    /**
     * Выбрано смещение на полосе быстрой перемотки:
     * перезапускаем плеер с новым смещением и прячем полосу
     * @param seconds смещение в секундах
     */
    public void onOffsetSelected(long seconds) {
        forceOffset(seconds);
        // The bar is hidden after the player restarts at the chosen offset.
        fastSeekView.setVisibility(View.INVISIBLE);
    }

    /**
     * Перестраиваем ссылку с новым смещением и перезапускаем плеер
     * @param offset смещение в секундах
     */
    private void forceOffset(long offset) {
        // Stored before the link is rebuilt; parseUrl then reads the same value back from the new
        // link.
        mCurrentTotalOffset = offset;

        // If mCurrentUrl does not parse as a URL, the catch leaves the player running and only
        // mCurrentTotalOffset updated.
        URL url;
        try {
            url = new URL(mCurrentUrl);
            String res = url.getProtocol() + "://";
            res += url.getAuthority();
            res += url.getPath();
            res += "?";
            res += "u=" + URLEncoder.encode(mCurrentToken);
            res += "&offset=" + offset;
            mCurrentUrl = res;
            parseUrl(mCurrentUrl);

            // The player is stopped, released and nulled so that preparePlayer creates a new one
            // for the rebuilt link.
            player.setPlayWhenReady(false);
            player.release();
            player = null;

            preparePlayer();

            lastTimeLinkRequested = new DateTime();

        } catch (MalformedURLException e) {
            //todo: Сделать нормальный лог ...
        }
    }

    /**
     * Разобрать URL, извлечь все константные части ресурса
     * @param url разбираемый url
     */
    protected void parseUrl(String url) {

        // The query map stays null when the URL does not parse or splitQuery throws, because the
        // exception is swallowed.
        Map<String, String> result = null;
        try {
            result = Utils.splitQuery(new URL(url));
        } catch (Exception e) {

        }

        Pattern pattern;
        Matcher matcher;

        // The alias is the first "CH" followed by three digits anywhere in the URL, so
        // ".../CH042/..." gives "CH042"; without a match the previous alias stays.
        String ptrChannelAliasRegExp = "CH\\d{3}";
        pattern = Pattern.compile(ptrChannelAliasRegExp);
        matcher = pattern.matcher(url);
        if (matcher.find()) {
            currentChannelAlias = matcher.group();
        }

        try {
            // Host and port of the stream server. URI.getAuthority can return null without
            // throwing. In that case the dotted-number fallback below is not tried.
            URI uri = new URI(url);
            currentServerIp = uri.getAuthority();
        }
        catch (Exception e)
        {
            // Used only when the URI syntax is invalid: the first group of four dot-separated
            // numbers of up to three digits each.
            pattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
            matcher = pattern.matcher(url);
            if (matcher.find()) {
                currentServerIp = matcher.group();
            }
        }
        // The sign is flipped for negative values and anything else becomes 0: a base offset of
        // -10800 gives 10800, while 3600 or 0 gives 0.
        mCurrentTimeZoneOffset = ScheduleUtils.getBaseOffsetFromChannelSchedule(liveChannel);

        if (mCurrentTimeZoneOffset < 0) {
            mCurrentTimeZoneOffset = -mCurrentTimeZoneOffset;
        } else {
            mCurrentTimeZoneOffset = 0;
        }


        // If the query could not be split, result stays null and the previous offset and token are
        // kept. A link without an offset parameter plays live, at offset 0.
        if (result != null) {
            // parseInt throws on an offset that is not a whole number.
            mCurrentTotalOffset = Integer.parseInt(
                    result.containsKey("offset") ? result.get("offset") : "0"
            );
            // The token becomes null when the link has no u parameter.
            mCurrentToken = result.get("u");
        }
    }

    /**
     * Takes the link's offset parameter as the basic offset only while mBasicOffset is still 0, so
     * an earlier non-zero value is never overwritten.
     */
    private void setBasicOffset(String url) {

        Map<String, String> result = null;
        try {
            result = Utils.splitQuery(new URL(url));
        } catch (Exception e) {

        }

        if (result != null) {
            if (mBasicOffset == 0) {
                mBasicOffset = Integer.parseInt(
                        result.containsKey("offset") ? result.get("offset") : "0"
                );

            }
        }
    }

    //endgroup

    //group Events

    /**
     * обрабатываем нажатие НА ОТПУСКАНИИ кнопки
     * @param keyCode - код нажатой клавиши
     * @param keyEvent - событие нажатия
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Saves the release time; tryProcessLongPress resets it again on the next first key down.
        pressedLastTime = System.currentTimeMillis();

        if (longPressHandled) {
            // отпускание после долгого нажатия - просто гасим
            longPressHandled = false;
            // Swallows the release that ends a long press, so the same OK press does not also open
            // the schedule.
            return true;
        }

        // Back closes one overlay at a time, in the order fast-seek bar, controls, schedule; with
        // none open it goes on to super.onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fastSeekView.getVisibility() == View.VISIBLE) {
                fastSeekView.setVisibility(View.INVISIBLE);
                return true;
            }

            if (liveControlsLayout.getVisibility() == View.VISIBLE) {
                liveControlsLayout.setVisibility(View.GONE);
                return true;
            }
            if (currentVisibleFragment instanceof LiveScheduleFragment) {
                hideFragment(currentVisibleFragment);
                return true;
            }
        }

        // The non-short-circuit | gives the same result here, since every operand is a plain
        // comparison. With no fragment open, left and right are always consumed: they are
        // forwarded to a visible seek bar, or open the bar at position 0 when the controls are
        // hidden.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT | keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && (currentVisibleFragment == null)) {
            if (liveControlsLayout.getVisibility() != View.VISIBLE) {
                if (fastSeekView.getVisibility() == View.VISIBLE) {
                    fastSeekView.processKeyUp(keyCode, keyEvent);
                } else {
                    fastSeekView.setVisibility(View.VISIBLE);
                    fastSeekView.bringToFront();
                    fastSeekView.refreshViews(0);
                }
            }
            // не даем событиям вывалиться дальше.
            return true;
        }

        // Menu hides the seek bar and toggles the controls; it returns early only when it also
        // hides the schedule, otherwise the checks below and super.onKeyUp still run.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (fastSeekView.getVisibility() == View.VISIBLE) {
                fastSeekView.setVisibility(View.INVISIBLE);
            }

            if (liveControlsLayout.getVisibility() != View.VISIBLE) {
                liveControlsLayout.setVisibility(View.VISIBLE);
                liveControlsLayout.requestFocus();
                startPlayerControlsHideTimer();
            } else {
                liveControlsLayout.setVisibility(View.GONE);
            }

            if (currentVisibleFragment instanceof LiveScheduleFragment) {
                hideFragment(currentVisibleFragment);
                return true;
            }
        }

        // With no fragment open, up, down and their page variants close the player and hand the
        // key code back to the calling activity in the result.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_UP | keyCode == KeyEvent.KEYCODE_PAGE_UP |
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN | keyCode == KeyEvent.KEYCODE_PAGE_DOWN) && (currentVisibleFragment == null)
                ) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("keyCode", keyCode);
            setResult(RESULT_OK, returnIntent);
            finish();
            return true;
        }


        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // Media play/pause shows the controls and acts like the on-screen play_pause button;
            // it does not return, so super.onKeyUp is still called.
            liveControlsLayout.setVisibility(View.VISIBLE);
            liveControlsLayout.requestFocus();
            onLiveControlButtonClick("play_pause");
        }


        if (isKeyCenter(keyCode))
        {
            // Any OK release hides the first-play hint, whatever it then does.
            llPressOkInfo.setVisibility(View.INVISIBLE);
            if (fastSeekView.getVisibility() == View.VISIBLE) {
                Ln.d("sss fastSeekView keyup processed");
                // A visible fast-seek bar takes the OK press to confirm its position.
                fastSeekView.processKeyUp(keyCode, keyEvent);
                return true;
            } else {
                if (currentVisibleFragment != null || liveControlsLayout.getVisibility() == View.VISIBLE) {
                    // гасим, если что-то уже показывается ...
                    if (currentVisibleFragment instanceof LiveScheduleFragment) {
                        // When the schedule is open it is closed; when only the controls are
                        // visible nothing is done here.
                        hideFragment(currentVisibleFragment);
                    }
                } else {
                    // isSchedule() показывает, доступно ли расписание для этого канала
                    if (liveChannel.isSchedule()) {
                        // With nothing on screen, OK opens the schedule for channels that have one
                        // and shows a toast otherwise.
                        showLiveScheduleFragment();
                    } else {
                        Utils.showToast(R.string.schedule_not_available);
                    }
                }

            }
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    /**
     * The first down event (repeat count 0) records the press time and is consumed. Repeats later
     * than LONG_PRESS_DURATION (3000 ms) toggle the controls once. The
     * flag blocks further repeats and swallows the following key up.
     */
    private boolean tryProcessLongPress(int keyCode, KeyEvent keyEvent) {
        // The first down event is consumed so that a short OK press is handled only in onKeyUp.
        if (keyEvent.getRepeatCount() == 0) {
            pressedLastTime = System.currentTimeMillis();
            return true;
        }

        if (isKeyCenter(keyCode)) {
            // For example, a repeat 3500 ms after the first down toggles the controls, and later
            // repeats find longPressHandled set and fall through to false.
            if (System.currentTimeMillis() - pressedLastTime > LONG_PRESS_DURATION) {
                if (!longPressHandled) {
                    longPressHandled = true;
                    if (liveControlsLayout.getVisibility() != View.VISIBLE) {
                        liveControlsLayout.setVisibility(View.VISIBLE);
                        liveControlsLayout.requestFocus();
                        startPlayerControlsHideTimer();
                    } else {
                        liveControlsLayout.setVisibility(View.GONE);
                    }
                    return true;
                }
            }
        }
        // Returning false lets onKeyDown pass the event to the superclass.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

        // Any key press while the controls are visible pushes back their automatic hiding.
        if (liveControlsLayout.getVisibility() == View.VISIBLE) {
            startPlayerControlsHideTimer();
        }

        // A visible fast-seek bar takes every key down, back and OK included, before any other
        // handling.
        if (fastSeekView.getVisibility() == View.VISIBLE) {
            fastSeekView.processKeyDown(keyCode, keyEvent);
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT | keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // The first left or right down opens the bar at position 0; the matching key up then
            // finds it visible and forwards the key to processKeyUp.
            if (currentVisibleFragment == null && liveControlsLayout.getVisibility() != View.VISIBLE) {
                fastSeekView.setVisibility(View.VISIBLE);
                fastSeekView.bringToFront();
                fastSeekView.refreshViews(0);
                return true;
            }
        }

        if (isKeyCenter(keyCode)) {
            // OK and Enter go through long-press detection instead of the default handling.
            return tryProcessLongPress(keyCode, keyEvent);
        }

        return super.onKeyDown(keyCode, keyEvent);
    }
    //endgroup

    //group Fragment
    private void showLiveScheduleFragment() {
        // The fragment comes from the layout, so show and hide only change its visibility.
        FragmentManager fmanager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fmanager.beginTransaction();
        LiveScheduleFragment fragment = (LiveScheduleFragment) fmanager.findFragmentById(R.id.live_schedule_fragment);

        // Example: a 3600 s difference turns a user time of 12:00 into a channel time of 13:00,
        // and a total offset of 1800 then loads the schedule at 12:30, the moment being watched.
        int secDiff = ScheduleUtils.getTzDifferenceWithCurrent(liveChannel);
        LocalDateTime localDt = ScheduleUtils.getCurrentUserLocalTime();
        ScheduleUtils.getCurrenLocalDtByChannel(liveChannel);

        // получаем время канала
        localDt = localDt.plusSeconds(secDiff);
        // загружаем расписание с учетом текущего смещения
        fragment.loadInfo(localDt.minusSeconds((int) getCurrentTotalOffset()));
        fragmentTransaction.show(fragment);
        fragmentTransaction.commit();
        // Marks the overlay as open so the key handlers send back, menu and OK to it.
        currentVisibleFragment = fragment;
    }
    //endgroup

    //group Daily Schedule Storage
    public List<LiveScheduleItem> getLiveScheduleByDate(LocalDate date, long channelId) {

        // The cache key includes the current time zone, so schedules fetched for different zones
        // are kept apart.
        String key = ApiConnector.getLiveScheduleKeyName(date, channelId, getCurrentTimeZone());
        return getDaysSchedule(key);
    }

    private List<LiveScheduleItem> getDaysSchedule(final String key) {
        // The value is cast to a list unchecked; putDaysSchedule is the only writer shown.
        Object cached = ApiConnector.retrieveResponseFromCache(key);
        if (cached == null) {
            return null;
        }
        return (List<LiveScheduleItem>) cached;
    }

    public void getOrRequestSchedule(final ScheduleConsumer consumer, final LocalDate d, final long channelId) {
        // A cached day calls the consumer at once; otherwise it is called after the request
        // succeeds, and on failure it is not called at all.
        if (getLiveScheduleByDate(d, channelId) != null) {
            consumer.onDataReceived();
            return;
        }

        String live_tz_name = prefs.getString("live_tz_name", "Europe/Moscow");
        mClient.getLiveScheduleListV2(live_tz_name, channelId, d.toDate(), new ApiCallback<List<LiveScheduleItem>>() {
            @Override
            public void onSuccess(List<LiveScheduleItem> liveScheduleItems) {
                // The key is computed again when the response arrives, using the time zone current
                // at that moment.
                String k = ApiConnector.getLiveScheduleKeyName(d, channelId, getCurrentTimeZone());
                putDaysSchedule(k, liveScheduleItems);
                consumer.onDataReceived();
            }

            @Override
            public void onFailure(Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Stores the list under a key built by getLiveScheduleKeyName.
     */
    private void putDaysSchedule(final String key, List<LiveScheduleItem> schedule) {
        ApiConnector.saveResponseCache(key, schedule);
    }
    //endgroup

    public LiveChannel getCurrentLiveChannel() {
        // Exposes the channel from the launching Intent, which may be null when that extra was
        // missing.
        return liveChannel;
    }

    // переключение на выбранную передачу
    @Override
    public void onShowSelected(LiveScheduleItem show) {
        // The offset is the number of seconds from the show start to the user's current local time
        // plus mBasicOffset: a show that began at 20:00, chosen at 21:30 with a basic offset of 0,
        // plays 5400 s behind live.
        LocalDateTime showStart = new LocalDateTime(show.startTime);
        ScheduleUtils.getCurrenLocalDt(ScheduleUtils.getScheduleTimezoneByChannel(liveChannel).getUtcOffset());
        long offset = Seconds.secondsBetween(showStart, ScheduleUtils.getCurrentUserLocalTime()).getSeconds();
        offset += mBasicOffset;
        forceOffset(offset);
    }

    // прятать фрагмент
    private void hideFragment(Fragment f) {
        // Hides the fragment and clears currentVisibleFragment, whichever fragment is passed.
        FragmentManager fmanager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fmanager.beginTransaction();
        fragmentTransaction.hide(f);
        fragmentTransaction.commit();
        currentVisibleFragment = null;
    }

    //group VideoPlayer
    // сам плеер
    protected void preparePlayer() {
        // The player and its event logger are created only when none exists, and every listener is
        // added before prepare so the first state changes are reported.
        if (player == null) {
            player = new VideoPlayer(getRendererBuilder());
            player.addListener(this);
            player.setTextListener(this);
            player.setMetadataListener(this);
            playerNeedsPrepare = true;

            eventLogger = new EventLogger();
            eventLogger.startSession();
            player.addListener(eventLogger);
            player.setInfoListener(eventLogger);
            player.setInternalErrorListener(eventLogger);
        }
        // The flag keeps prepare to one call for each player instance.
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }
        // The surface may not exist yet; surfaceCreated attaches it when it does.
        player.setSurface(surfaceView.getHolder().getSurface());
        // Playback always starts at once, so the button shows the pause icon to match.
        player.setPlayWhenReady(true);

        lastTimeLinkRequested = new DateTime();

        btnLivePlayPause.setBackgroundResource(R.drawable.selector_btn_live_pause);
    }

    private VideoPlayer.RendererBuilder getRendererBuilder() {
        String userAgent = DemoUtil.getUserAgent(this);
        // Type 3 uses mCurrentUrl, which forceOffset and server switches update; other types use
        // contentUri from the Intent, which stays the same after those changes.
        switch (contentType) {
            case 3:
                return new HlsRendererBuilder(userAgent, mCurrentUrl, contentId);
            default:
                return new DefaultRendererBuilder(this, contentUri, null);
        }
    }

    @Override
    public void onText(String text) {
        //do nothing
    }
    //endgroup

    //group Listener Callbacks
    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // The description is built up case by case next to the buffering indicator changes.
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
            case VideoPlayer.STATE_BUFFERING:
                text += "buffering";
                bufferingIndicator.setVisibility(View.VISIBLE);
                break;
            case VideoPlayer.STATE_ENDED:
                text += "ended";
                bufferingIndicator.setVisibility(View.GONE);
                // When the stream ends, the activity closes and reports the ended state in its
                // result.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("state", VideoPlayer.STATE_ENDED);
                setResult(RESULT_OK, returnIntent);
                finish();
                break;
            case VideoPlayer.STATE_IDLE:
                text += "idle";
            {
                bufferingIndicator.setVisibility(View.GONE);
            }
            break;
            case VideoPlayer.STATE_PREPARING:
                text += "preparing";
                bufferingIndicator.setVisibility(View.VISIBLE);
                break;
            case VideoPlayer.STATE_READY:
                text += "ready";
                bufferingIndicator.setVisibility(View.GONE);
                // The hint is shown once for 10 seconds, at the first ready state.
                if (!mPressOkShown) {
                    mPressOkShown = true;
                    llPressOkInfo.setVisibility(View.VISIBLE);
                    mMainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            llPressOkInfo.setVisibility(View.INVISIBLE);
                        }
                    }, 10000);
                }

                break;
            default:
                text += "unknown";
                bufferingIndicator.setVisibility(View.GONE);
                break;
        }

        // Stored after the switch, so the play/pause logic always sees the latest report from the
        // player.
        mplaybackState = playbackState;
        mPlayWhenReady = playWhenReady;
    }

    @Override
    public void onError(Exception e) {
        // An error without a cause is only logged and the activity stays open.
        Log.d(TAG, "error ...");
        Throwable cause = e.getCause();
        if (cause != null) {
            //in this case probably forbidden
            if (cause instanceof EtvForbiddenException) {
                // Only forbidden errors carrying the TOKEN_EXPIRED reason can be retried.
                EtvForbiddenException forb = (EtvForbiddenException) cause;


                if (forb.reason == EtvForbiddenException.TOKEN_EXPIRED) {
                    // When the retry_if_token_expired preference is on, a new link is requested
                    // from the same server (false); if that request fails, its onFailure calls
                    // onError again.
                    final boolean tryAgain = prefs.getBoolean("retry_if_token_expired", false);
                    if (tryAgain) {
                        Log.d(TAG, "retrying ...");
                        playFromAnotherServer(false);

                        return;
                    }
                }
            }

            //in any case, close
            Toast.makeText(this, "Ошибка воспроизведения", Toast.LENGTH_LONG).show();
            // Every other error with a cause shows a toast and closes the player.
            finish();
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        // The ratio is width times pixel ratio over height: 1920x1080 with a pixel ratio of 1.0
        // gives about 1.78, and a zero height gives 1 instead of dividing by zero.
        Log.d(TAG, "xxx onVideoSizeChanged " + width + " " + height + " " + pixelWidthHeightRatio);
        float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
        Log.d(TAG, "xxx set to " + aspectRatio);
        surfaceView.setVideoWidthHeightRatio(aspectRatio);
    }
    //endgroup

    // группа SurfaceHolder.Callback

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing.
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Reattaches a player that outlived the earlier surface.
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clears the surface with a blocking call so the player stops drawing to it before it goes
        // away.
        if (player != null) {
            player.blockingClearSurface();
        }
    }
    //endgroup

    @Override
    public void onId3Metadata(Map<String, Object> metadata) {
        // Only the TXXX entry is logged, with its description and value.
        for (int i = 0; i < metadata.size(); i++) {
            if (metadata.containsKey(TxxxMetadata.TYPE)) {
                TxxxMetadata txxxMetadata = (TxxxMetadata) metadata.get(TxxxMetadata.TYPE);
                Log.i(TAG, String.format("ID3 TimedMetadata: description=%s, value=%s", txxxMetadata.description,
                        txxxMetadata.value));
            }
        }
    }

    @Override
    public ImageLoader getImageLoader() {
        // Loader backed by the Bitmap LRU cache built in onCreate.
        return mImageLoader;
    }


    /**
     * Both the D-pad center key and Enter count as OK.
     */
    private boolean isKeyCenter(int keyCode) {

        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
    }

}
