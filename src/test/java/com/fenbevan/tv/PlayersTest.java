/*
 * Robolectric tests that drive the app's players from the screens that start them, against a local
 * HTTP server run by StandIn. Each test opens the main screen or a media details screen and clicks
 * through to the intent the app would start. It then builds LivePlayerActivity, PlayerActivity or
 * VideoActivity from that intent and checks keys, overlays, stream URLs and what the server
 * recorded. Player internals are read by reflection: the activity's "player" field, the ExoPlayer
 * inside it, the renderer builder's URL and the activity's copies of the playback state. Renaming
 * those private fields breaks the helpers. idleFor advances the main looper's clock so timed work
 * fires at once, while settle waits on a condition within a time limit.
 */
package com.fenbevan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenbevan.api.AppCache;
import com.fenbevan.api.domain.LiveChannel;
import com.fenbevan.tv.video.PlayerActivity;
import com.fenbevan.tv.video.player.VideoPlayer;
import com.google.android.exoplayer.ExoPlayer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The players: the live player and the VOD player started from the intents the
 * app builds, the fallback VideoActivity and the external player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class PlayersTest {

    /**
     * Zone ID used to set the device clock in the schedule test and to ask the server for
     * schedules and channels, so the rows built here match what the views format.
     */
    private static final String MOSCOW = "Europe/Moscow";

    /**
     * A fresh server for each test, started in setUp and stopped in tearDown.
     */
    private StandIn standIn;
    private Application app;
    private SharedPreferences prefs;
    /**
     * Default zones captured before any test changes them, so tearDown can put them back; without
     * this, a test that switches to Moscow would leak its zone into later tests.
     */
    private TimeZone zone;
    private DateTimeZone jodaZone;

    @Before
    public void setUp() throws Exception {
        // Started before any activity is built, so every screen created later in the test talks to
        // this server.
        standIn = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        standIn.pointApp(app, StandIn.DEVICE_ID);
        // The app's default preferences; tests flip flags here, such as retry_if_token_expired,
        // use_internal_player and is_tv, before they build the activity that reads them.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // ivanov, signed in with an expired access token that the client refreshes.
        prefs.edit().putString("oauth_access_token", "expired-access-ivanov")
                .putString("oauth_refresh_token", "refresh-ivanov").commit();
        // Device settings (read by the main screen) give the watcher.
        Constants.watcher = null;
        // Read after the preference writes and before any test body runs, so these are the zones
        // the JVM started with.
        zone = TimeZone.getDefault();
        jodaZone = DateTimeZone.getDefault();
    }

    @After
    public void tearDown() {
        // The pause test shifts Joda's clock with setCurrentMillisOffset; resetting it here keeps
        // later tests on real time.
        DateTimeUtils.setCurrentMillisSystem();
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(jodaZone);
        // Stopped last, after the clock and zones are restored.
        standIn.stop();
    }

    // ---- live player

    @Test
    public void liveKeysHintMenuBackFastSeekAndZapping() {
        // Starts live playback of a channel and waits until the player is ready, so every key
        // below reaches a running player.
        LivePlayerActivity live = startLive(openMain(), "Новости 24");
        View controls = live.findViewById(R.id.live_controls);
        View fastSeek = live.findViewById(R.id.fast_seek);
        Fragment schedule = live.getSupportFragmentManager().findFragmentById(R.id.live_schedule_fragment);
        // The "press OK" hint shows at start; it is checked again after the schedule opens, when
        // it must be hidden.
        assertEquals(View.VISIBLE, live.findViewById(R.id.press_ok).getVisibility());

        // MENU toggles the controls overlay: the first press shows it and the second hides it.
        press(live, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, controls.getVisibility());
        press(live, KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, controls.getVisibility());

        // BACK closes whichever overlay is open and stays in the player.
        press(live, KeyEvent.KEYCODE_MENU);
        // BACK with the controls open hides them without finishing the activity.
        press(live, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, controls.getVisibility());
        // LEFT with nothing open brings up the fast seek strip.
        press(live, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(View.VISIBLE, fastSeek.getVisibility());
        press(live, KeyEvent.KEYCODE_BACK);
        assertEquals(View.INVISIBLE, fastSeek.getVisibility());
        // OK with nothing open shows the schedule fragment, which was hidden until now.
        press(live, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(schedule.isHidden());
        assertEquals(View.INVISIBLE, live.findViewById(R.id.press_ok).getVisibility());
        // While the schedule shows, DOWN moves in it instead of leaving the player.
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        // DOWN inside the schedule must not end the player; the same key with no overlay open
        // does, as checked at the end of this test.
        assertFalse(live.isFinishing());
        press(live, KeyEvent.KEYCODE_BACK);
        assertTrue(schedule.isHidden());
        assertFalse(live.isFinishing());

        // Fast seek: right at the live edge is refused, left steps a minute back, OK plays from there.
        String url = playing(live);
        // From a live URL with offset=0, the net effect of LEFT, RIGHT, LEFT is one minute back.
        // OK then loads the stream with offset=60.
        press(live, KeyEvent.KEYCODE_DPAD_LEFT);
        press(live, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(live, KeyEvent.KEYCODE_DPAD_LEFT);
        press(live, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.INVISIBLE, fastSeek.getVisibility());
        // The new stream loads asynchronously, so the test waits for both a changed URL and a
        // ready engine; reading the URL at once would still show the old stream.
        assertTrue(settle(() -> ready(live) && !url.equals(playing(live)), 5000));
        // Only the offset changes; the path and token stay as they were.
        assertEquals(url.replace("offset=0", "offset=60"), playing(live));

        // With nothing open, DOWN hands the key back for zapping.
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        // Finishing with RESULT_OK and the key code as an extra passes the DOWN press back to the
        // screen that started the player.
        assertTrue(live.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(live).getResultCode());
        assertEquals(KeyEvent.KEYCODE_DPAD_DOWN, shadowOf(live).getResultIntent().getIntExtra("keyCode", 0));
    }

    @Test
    public void fastSeekCardsShowTheStreamServersScreenshotsOfTheirTimes() {
        LivePlayerActivity live = startLive(openMain(), "Новости 24");
        // Opening fast seek lays out the screenshot cards.
        press(live, KeyEvent.KEYCODE_DPAD_LEFT);
        ViewGroup cards = live.findViewById(R.id.parent_layout);
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            ImageView shot = card.findViewById(R.id.item_thumb);
            if (card.getVisibility() == View.VISIBLE) {
                // The card's timestamp is in seconds; multiplying by 1000 gives Joda milliseconds.
                // The UTC day and hour form the folders of the screenshot path.
                long ts = ReflectionHelpers.getField(card, "timestamp");
                String day = new DateTime(ts * 1000, DateTimeZone.UTC).toString("yyyyMMdd/HH/");
                // Only the part before the token is compared, since the token value isn't known
                // here.
                assertTrue(((String) ReflectionHelpers.getField(shot, "mUrl"))
                        .startsWith(standIn.url("CH001/" + day + ts + ".jpg?u=")));
                // A card still showing the loading_thumb placeholder has not received its picture;
                // each visible card must get one within 5 s.
                assertTrue("screenshot " + ts, settle(() ->
                        shadowOf(shot.getDrawable()).getCreatedFromResId() != R.drawable.loading_thumb, 5000));
            }
        }
    }

    @Test
    public void livePauseAndPlayAfterLongPauseReRequestsAtOffset() {
        // A ready live stream; its URL is kept to tell a plain resume from a new request.
        LivePlayerActivity live = startLive(openMain(), "Новости 24");
        TextView tooltip = live.findViewById(R.id.tooltipText);
        View playPause = live.findViewById(R.id.btn_live_play_pause);
        String url = playing(live);

        // A single key-up is enough to pause, and pausing brings up the controls with the play
        // tooltip.
        key(live, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(settle(() -> !playWhenReady(live), 2000));
        assertEquals(View.VISIBLE, live.findViewById(R.id.live_controls).getVisibility());
        assertEquals(app.getString(R.string.playback_live_play), tooltip.getText().toString());

        // A short pause goes on with the same stream.
        playPause.performClick();
        assertTrue(settle(() -> playWhenReady(live), 2000));
        assertEquals(url, playing(live));
        assertEquals(app.getString(R.string.playback_live_pause), tooltip.getText().toString());

        // After more than 10 s the stream is asked for again, that much (+5 s) behind live.
        playPause.performClick();
        assertTrue(settle(() -> !playWhenReady(live), 2000));
        // Joda's clock moves 15 s ahead, so the pause counts as longer than 10 s without any real
        // waiting.
        DateTimeUtils.setCurrentMillisOffset(15000);
        playPause.performClick();
        assertTrue(settle(() -> ready(live) && !url.equals(playing(live)), 5000));
        assertTrue(playWhenReady(live));
        long offset = offsetOf(playing(live));
        // Expected offset is 15 s paused plus 5 s, which is 20. The upper bound of 21 allows a
        // second to pass before the request is made.
        assertTrue("offset " + offset, offset >= 20 && offset <= 21);
        // Stripping the trailing offset from both URLs shows that nothing else in the link
        // changed.
        assertEquals(url.replaceAll("offset=0$", ""), playing(live).replaceAll("offset=\\d+$", ""));
    }

    @Test
    public void liveOtherServerFavouritesAndTooltips() throws Exception {
        // Ретро кино is the channel the server knows as id 5, as the favourite and hls2 checks
        // below show.
        LivePlayerActivity live = startLive(openMain(), "Ретро кино");
        TextView tooltip = live.findViewById(R.id.tooltipText);
        View favourites = live.findViewById(R.id.btn_live_add_favourites);
        press(live, KeyEvent.KEYCODE_MENU);

        // requestFocus returns true only for a visible, focusable view, so this also shows that
        // MENU opened the controls. Focus alone sets the tooltip.
        assertTrue(live.findViewById(R.id.btn_live_other_server).requestFocus());
        assertEquals(app.getString(R.string.playback_live_other_server), tooltip.getText().toString());
        assertTrue(favourites.requestFocus());
        assertEquals(app.getString(R.string.playback_live_add_favourite), tooltip.getText().toString());

        favourites.performClick();
        // The favourite toggle goes through the server, so the test waits for the tooltip to flip.
        // It then asks the server directly with isFavourite.
        assertTrue(settle(() -> tooltip.getText().toString()
                .equals(app.getString(R.string.playback_live_remove_favourite)), 3000));
        assertTrue(isFavourite(5));
        // The button's background switches to the remove-favourite selector while the channel is a
        // favourite, and back after the second click.
        assertEquals(R.drawable.selector_btn_remove_favourites, shadowOf(favourites.getBackground()).getCreatedFromResId());
        favourites.performClick();
        assertTrue(settle(() -> tooltip.getText().toString()
                .equals(app.getString(R.string.playback_live_add_favourite)), 3000));
        assertFalse(isFavourite(5));
        assertEquals(R.drawable.selector_btn_favourites, shadowOf(favourites.getBackground()).getCreatedFromResId());

        String url = playing(live);
        live.findViewById(R.id.btn_live_other_server).performClick();
        assertTrue(settle(() -> ready(live) && !url.equals(playing(live)), 5000));
        // The other server serves the channel under hls2 and plays it live, with offset 0.
        assertTrue(playing(live), playing(live).startsWith(standIn.url("hls2/live/5.m3u8?u=")));
        assertEquals(0, offsetOf(playing(live)));
    }

    @Test
    public void liveOtherServerLinkArrivingWhilePausedPlaysOnResume() {
        ActivityController<LivePlayerActivity> live = Robolectric.buildActivity(LivePlayerActivity.class,
                clickChannel(openMain(), "Ретро кино")).setup();
        // The player must be ready before the other-server click, or the click could race the
        // first load.
        assertTrue(settle(() -> ready(live.get()), 5000));
        live.get().findViewById(R.id.btn_live_other_server).performClick();
        // Pausing right after the click means the new link arrives while the activity is paused.
        live.pause();
        // mCurrentUrl already holds the hls2 link while paused; the test checks that it is only
        // played after resume.
        assertTrue(settle(() -> ReflectionHelpers.<String>getField(live.get(), "mCurrentUrl").contains("/hls2/"), 5000));
        live.resume();
        assertTrue(settle(() -> ready(live.get()), 5000));
        // After resume, the engine plays the link that came in during the pause.
        assertTrue(playing(live.get()), playing(live.get()).startsWith(standIn.url("hls2/live/5.m3u8?u=")));
    }

    @Test
    public void liveLinkWithoutOffsetPlaysLiveAndABareParameterKeepsTheOthers() {
        Intent intent = clickChannel(openMain(), "Новости 24");
        String link = intent.getDataString();
        // A link with its offset parameter removed is treated as live, with total offset 0.
        LivePlayerActivity noOffset = Robolectric.buildActivity(LivePlayerActivity.class,
                new Intent(intent).setData(Uri.parse(link.replaceAll("&offset=\\d+", "")))).setup().get();
        assertEquals(0, noOffset.getCurrentTotalOffset());

        // The link gets offset=60 and a trailing "&hd" with no value. Offset and token must still
        // be read correctly, so a bare parameter doesn't break parsing of the others.
        LivePlayerActivity bare = Robolectric.buildActivity(LivePlayerActivity.class,
                new Intent(intent).setData(Uri.parse(link.replace("offset=0", "offset=60") + "&hd"))).setup().get();
        assertEquals(60, bare.getCurrentTotalOffset());
        // The token the player uses must be the u parameter of the original link.
        assertEquals(Uri.parse(link).getQueryParameter("u"), bare.getCurrentToken());
    }

    @Test
    public void liveScheduleOverlayShowsDaysAndShowsAndReplaysPastShow() throws Exception {
        // The TV's clock is in the user's zone (Moscow), as the schedule views assume.
        TimeZone.setDefault(TimeZone.getTimeZone(MOSCOW));
        // Joda keeps its own default zone, so it is set along with java.util's; the schedule rows
        // format times in it.
        DateTimeZone.setDefault(DateTimeZone.forID(MOSCOW));
        LivePlayerActivity live = startLive(openMain(), "Новости 24");
        // The down and up events are sent separately; together they open the schedule overlay, as
        // press does.
        key(live, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        key(live, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        ViewGroup days = live.findViewById(R.id.left_view);
        ViewGroup shows = live.findViewById(R.id.right_view);
        assertEquals("Новости 24", ((TextView) live.findViewById(R.id.channel_name)).getText().toString());
        // The show list loads asynchronously; a row ending in " Погода" shows it has arrived.
        assertTrue("shows", settle(() -> texts(shows).stream().anyMatch(t -> t.endsWith(" Погода")), 5000));

        // Seven days around today, today in the middle.
        List<String> dayTexts = texts(days);
        // There are 14 texts for seven days. With today at index 7 and yesterday at index 5, the
        // texts come in pairs, one pair per day, and today is the fourth of the seven days.
        assertEquals(14, dayTexts.size());
        assertEquals("сегодня", dayTexts.get(7));
        assertEquals("вчера", dayTexts.get(5));
        // The current show is the marked row.
        JSONObject current = null;
        JSONObject previous = null;
        // Yesterday's and today's shows are sorted by start time. The loop stops at the first show
        // marked current_show, and previous keeps the show just before it, which can come from
        // yesterday.
        for (JSONObject show : schedule(1)) {
            if (show.getBoolean("current_show")) {
                current = show;
                break;
            }
            previous = show;
        }
        // rowText builds the same "HH:mm name" text the view shows, so the selected row must be
        // the current show.
        assertEquals(rowText(current), mainRow(shows));

        // UP moves to the show before; OK replays it from its start.
        assertTrue(shows.hasFocus());
        // UP in the focused list moves the selection to the previous show.
        key(live, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        key(live, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
        String previousRow = rowText(previous);
        // The selection moves asynchronously, so the test waits until the main row equals the
        // previous show's text.
        assertTrue(settle(() -> previousRow.equals(mainRow(shows)), 5000));
        String url = playing(live);
        key(live, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        key(live, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(settle(() -> ready(live) && !url.equals(playing(live)), 5000));
        // Replaying from a show's start means the offset equals how far back that start lies.
        // Example: a show that started 3600 s ago gives offset 3600. The 3 s tolerance covers time
        // passing between request and check.
        long expected = System.currentTimeMillis() / 1000 - previous.getLong("start_time");
        assertTrue(playing(live), Math.abs(offsetOf(playing(live)) - expected) <= 3);
        // Choosing a show to replay also hides the schedule overlay.
        assertTrue(live.getSupportFragmentManager().findFragmentById(R.id.live_schedule_fragment).isHidden());
    }

    @Test
    public void liveExpiredStreamTokenRetryFollowsThePreference() {
        Intent intent = clickChannel(openMain(), "Новости 24");
        // The u parameter is swapped for a stream token that the server refuses.
        intent.setData(Uri.parse(intent.getDataString().replaceAll("u=[^&]+", "u=CH001_1_1_stale")));

        // With retry_if_token_expired unset, the refused token closes the player with a playback
        // error toast.
        LivePlayerActivity closed = Robolectric.buildActivity(LivePlayerActivity.class, intent).setup().get();
        assertTrue(settle(closed::isFinishing, 5000));
        assertEquals("Ошибка воспроизведения", ShadowToast.getTextOfLatestToast());

        // With the preference on, the same intent leads to a fresh token. The URL must match the
        // same path with a hex token and offset 0.
        prefs.edit().putBoolean("retry_if_token_expired", true).commit();
        LivePlayerActivity retried = Robolectric.buildActivity(LivePlayerActivity.class, intent).setup().get();
        assertTrue(settle(() -> ready(retried), 5000));
        assertFalse(retried.isFinishing());
        assertTrue(playing(retried), playing(retried).matches(".*/hls/live/1\\.m3u8\\?u=CH001_1_1_[0-9a-f]+&offset=0"));
    }

    // ---- VOD player

    @Test
    public void vodReportsThePositionAndResumesFromIt() throws Exception {
        // The main screen is opened first so device settings, including the watcher, are loaded
        // before the VOD player needs them.
        openMain();
        ActivityController<MediaDetailsActivity> details = openDetails(2);
        // The watch button must start the internal PlayerActivity with the media's stream, its id
        // and resume at 0.
        Intent intent = click(details.get(), R.id.mediaWatchBtn);
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getDataString(), intent.getDataString().startsWith(standIn.url("hls/vod/2.m3u8?u=")));
        assertEquals(2L, intent.getLongExtra("media_id", 0));
        assertEquals(0, intent.getIntExtra("resume", -1));
        // The details screen is paused the way it would be under a player, then resumed later so
        // it shows the resume button.
        details.pause();

        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        assertTrue(settle(() -> ready(player.get()), 5000));
        // The watcher posts every 30 s (device settings).
        idleFor(31000);
        assertTrue(settle(() -> watcherRecords(2).size() == 1, 5000));
        int sec = watcherRecords(2).get(0).getInt("sec");
        // A 29 to 31 s window allows for when playback started relative to the timer.
        assertTrue("sec " + sec, sec >= 29 && sec <= 31);
        // The reported second is also stored in AppCache, which the details screen reads for its
        // resume button.
        assertEquals(Integer.valueOf(sec), AppCache.getInstance().getWatchStatus(2L));

        // Leaving posts the last position once more.
        player.pause().stop().destroy();
        // Destroying the player posts a second record holding the final position.
        assertTrue(settle(() -> watcherRecords(2).size() == 2, 5000));
        int last = watcherRecords(2).get(1).getInt("sec");
        assertEquals(Integer.valueOf(last), AppCache.getInstance().getWatchStatus(2L));

        details.resume();
        assertEquals(View.VISIBLE, details.get().findViewById(R.id.resumeBtn).getVisibility());
        intent = click(details.get(), R.id.resumeBtn);
        // The resume intent carries the last reported second.
        assertEquals(last, intent.getIntExtra("resume", 0));
        ActivityController<PlayerActivity> resumed = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        assertTrue(settle(() -> ready(resumed.get()), 5000));
        long position = position(resumed.get());
        // The position is in milliseconds, so the check compares it with last*1000. It may be up
        // to 5 s past that point once ready.
        assertTrue("position " + position, position >= last * 1000L && position < last * 1000L + 5000);

        // Left a minute later with the bar shown, it comes back where it was, the bar's time moving.
        idleFor(60000);
        // Clicking the picture shows the controller bar before the pause, so assertTimeMoves later
        // finds it visible.
        resumed.get().findViewById(R.id.mtvl_video_root).performClick();
        resumed.pause();
        // A second passes while paused, so the resumed position must come from saved state, not
        // from a fresh start.
        idleFor(1000);
        resumed.resume();
        assertTrue(settle(() -> ready(resumed.get()), 5000));
        // After the 60 s played before the pause, the position must be at least that far ahead of
        // where resume began.
        assertTrue("position " + position(resumed.get()), position(resumed.get()) >= position + 60000);
        assertTimeMoves(resumed.get());
    }

    @Test
    public void vodControllerBarKeySeekingAndPlayPause() {
        PlayerActivity player = startVod(4, R.id.mediaWatchBtn);
        View controller = player.findViewById(R.id.mtvl_media_controller);
        SeekBar bar = player.findViewById(R.id.progressBar);
        // The bar hides 100 ms after the start; a click on the picture toggles it.
        assertTrue(settle(() -> controller.getVisibility() == View.GONE, 1000));
        // The bar hid 100 ms after start; a click on the picture shows it again.
        player.findViewById(R.id.mtvl_video_root).performClick();
        assertEquals(View.VISIBLE, controller.getVisibility());
        // The media lasts 84 minutes, shown as 1:24:00, and the current time starts at 00:0x.
        assertEquals("1:24:00", ((TextView) player.findViewById(R.id.totalTime)).getText().toString());
        assertTrue(((TextView) player.findViewById(R.id.currTime)).getText().toString().startsWith("00:0"));
        player.findViewById(R.id.mtvl_video_root).performClick();
        assertEquals(View.GONE, controller.getVisibility());

        // Playback is paused first, so holding a key moves only the bar and the engine position
        // stays at start.
        key(player, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(playWhenReady(player));
        long start = position(player);

        // Holding RIGHT moves only the bar, every 30 ms: 1 s steps, 10 s from the 21st, 30 s from the 100th.
        key(player, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Key-down shows the controller and counts as tick 1.
        assertEquals(View.VISIBLE, controller.getVisibility());
        // Indexed by tick from 1 to 101; index 0 stays unused.
        int[] progress = new int[102];
        progress[1] = bar.getProgress();
        for (int tick = 2; tick <= 101; tick++) {
            idleFor(30);
            progress[tick] = bar.getProgress();
        }
        // Ticks 1–20 add 1 s each, giving 20000 at tick 20. Ticks 21–99 add 10 s each: 20000 +
        // 79×10000 = 810000. From tick 100 each tick adds 30 s, giving 840000 and then 870000.
        assertEquals(start + 1000, progress[1]);
        assertEquals(start + 20000, progress[20]);
        assertEquals(start + 30000, progress[21]);
        assertEquals(start + 810000, progress[99]);
        assertEquals(start + 840000, progress[100]);
        assertEquals(start + 870000, progress[101]);
        // While the key is held only the bar moves; the engine stays put.
        assertEquals(start, position(player));
        key(player, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Key-up seeks the engine to the bar's position.
        assertEquals(start + 870000, position(player));

        // Half a second later, five ticks of LEFT.
        idleFor(500);
        // After the 500 ms break, stepping starts again at 1 s. The key-down plus four repeat
        // ticks make five 1 s steps back: 870000 − 5000 = 865000.
        key(player, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        for (int tick = 2; tick <= 5; tick++) {
            idleFor(30);
        }
        key(player, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(start + 865000, position(player));

        key(player, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // The second play/pause press resumes, and the bar's time must move again.
        assertTrue(playWhenReady(player));
        assertTimeMoves(player);
    }

    @Test
    public void vodPlayerClosesAtTheEndWithState5AndOnLoadFailure() {
        // The details screen for media 5 has both preview and watch buttons.
        MediaDetailsActivity details = openDetails(5).get();
        // A preview plays 30 s.
        PlayerActivity preview = Robolectric.buildActivity(PlayerActivity.class,
                click(details, R.id.mediaPreviewBtn)).setup().get();
        // The preview must be ready before the clock moves, or the 30 s limit wouldn't start.
        assertTrue(settle(() -> ready(preview), 5000));
        // 31 s of looper time is past the 30 s preview length.
        idleFor(31000);
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        // The player reports how it ended in the "state" extra; here it is ExoPlayer.STATE_ENDED,
        // value 5.
        assertEquals(ExoPlayer.STATE_ENDED, shadowOf(preview).getResultIntent().getIntExtra("state", 0));

        // The stream server refuses a stale stream token.
        Intent intent = click(details, R.id.mediaWatchBtn);
        // The stream token is replaced with one that the server refuses.
        intent.setData(Uri.parse(intent.getDataString().replaceAll("u=[^&]+", "u=vod_5_1_stale")));
        PlayerActivity failed = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        assertTrue(settle(failed::isFinishing, 5000));
        // A load failure closes the player with the same toast as a refused live token.
        assertEquals("Ошибка воспроизведения", ShadowToast.getTextOfLatestToast());
    }

    // ---- without the internal player

    @Test
    public void fallbackVideoActivityAndExternalPlayer() throws Exception {
        // Both flags must be written before the details screen is built and clicked, since the
        // choice of player is made when the button is clicked.
        prefs.edit().putBoolean("use_internal_player", false).putBoolean("is_tv", true).commit();
        MediaDetailsActivity details = openDetails(7).get();
        Intent vod = click(details, R.id.mediaWatchBtn);
        // Without the internal player, a TV gets VideoActivity, with the live extra false for VOD.
        assertEquals(VideoActivity.class.getName(), vod.getComponent().getClassName());
        assertFalse(vod.getBooleanExtra("live", true));
        VideoActivity vodVideo = Robolectric.buildActivity(VideoActivity.class, vod).setup().get();
        VideoView vodView = vodVideo.findViewById(R.id.videoView);
        assertTrue(shadowOf(vodView).getVideoPath().startsWith(standIn.url("hls/vod/7.m3u8?u=")));
        // Calling the completion listener by hand stands in for the video reaching its end; the
        // activity must finish.
        shadowOf(vodView).getOnCompletionListener().onCompletion(null);
        assertTrue(vodVideo.isFinishing());

        // Not a TV: an outside player, or a toast when there is none.
        prefs.edit().putBoolean("is_tv", false).commit();
        // The toast history is cleared so the wait below sees only the toast from this click.
        ShadowToast.reset();
        // The button is clicked directly because no activity is expected to start, and click()
        // would fail waiting for one.
        details.findViewById(R.id.mediaWatchBtn).performClick();
        assertTrue(settle(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals(app.getString(R.string.no_suitable_video_player), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        ComponentName outside = new ComponentName("org.example.player", "org.example.player.Play");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataType("video/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(outside);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(outside, filter);
        Intent external = click(details, R.id.mediaWatchBtn);
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("video/*", external.getType());
        assertTrue(external.getDataString().startsWith(standIn.url("hls/vod/7.m3u8?u=")));
    }

    // ---- the app's own ways to a player

    /** The main screen, once device settings (zones, watcher) and the live list have arrived. */
    private DorrilioActivity openMain() {
        // The watcher comes from device settings that the main screen fetches; the 10 s wait
        // covers that fetch and the live list load.
        DorrilioActivity main = Robolectric.buildActivity(DorrilioActivity.class).setup().get();
        GridView live = main.findViewById(R.id.liveChannelListView);
        assertTrue("live list", settle(() -> Constants.watcher != null && live.getAdapter() != null
                && live.getAdapter().getCount() > 0, 10000));
        return main;
    }

    /** Clicks the channel in the main screen's live list; returns the intent the app starts. */
    private Intent clickChannel(DorrilioActivity main, String name) {
        // Channels are matched by display name; performItemClick with a null view is enough for
        // the list's click listener.
        GridView grid = main.findViewById(R.id.liveChannelListView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((LiveChannel) grid.getAdapter().getItem(i)).getName().equals(name)) {
                grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
                return nextStarted();
            }
        }
        // A name that isn't in the list fails the test at once.
        throw new AssertionError("no channel " + name);
    }

    /**
     * Also checks that the app chose LivePlayerActivity, not a fallback.
     */
    private LivePlayerActivity startLive(DorrilioActivity main, String channel) {
        Intent intent = clickChannel(main, channel);
        assertEquals(LivePlayerActivity.class.getName(), intent.getComponent().getClassName());
        LivePlayerActivity live = Robolectric.buildActivity(LivePlayerActivity.class, intent).setup().get();
        assertTrue("live ready", settle(() -> ready(live), 5000));
        return live;
    }

    /**
     * Returns the controller, not just the activity, so tests can pause and resume the screen.
     */
    private ActivityController<MediaDetailsActivity> openDetails(long mediaId) {
        ActivityController<MediaDetailsActivity> details = Robolectric.buildActivity(MediaDetailsActivity.class,
                new Intent(app, MediaDetailsActivity.class).putExtra("mediaId", mediaId)).setup();
        TextView title = details.get().findViewById(R.id.mediaDetailsTitle);
        // A non-empty title shows the media details have loaded, so the buttons act on real data.
        assertTrue("media details", settle(() -> title.length() > 0, 5000));
        return details;
    }

    /** Clicks a button that starts a player; returns the intent the app starts. */
    private Intent click(Activity activity, int button) {
        // A click only records a started intent under Robolectric; nextStarted picks it up.
        activity.findViewById(button).performClick();
        return nextStarted();
    }

    /**
     * Fails if the button starts anything other than the internal PlayerActivity.
     */
    private PlayerActivity startVod(long mediaId, int button) {
        Intent intent = click(openDetails(mediaId).get(), button);
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        assertTrue("vod ready", settle(() -> ready(player), 5000));
        return player;
    }

    private Intent nextStarted() {
        // A one-element array lets the lambda store the intent it found; settle's result is
        // ignored because assertNotNull reports the failure more clearly.
        Intent[] next = new Intent[1];
        settle(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 5000);
        assertNotNull("started activity", next[0]);
        return next[0];
    }

    // ---- looking at a player

    /** The player's engine is ready and the activity has heard so. */
    private static boolean ready(Activity activity) {
        // The player field is null until the activity creates its player, so the helper returns
        // false then instead of throwing.
        VideoPlayer player = ReflectionHelpers.getField(activity, "player");
        if (player == null) {
            return false;
        }
        ExoPlayer engine = ReflectionHelpers.getField(player, "player");
        // Both the engine's state and the activity's own copy must be READY, so the activity's
        // state listener has run too.
        return engine.getPlaybackState() == ExoPlayer.STATE_READY
                && (int) ReflectionHelpers.getField(activity, "mplaybackState") == ExoPlayer.STATE_READY;
    }

    private static boolean playWhenReady(Activity activity) {
        VideoPlayer player = ReflectionHelpers.getField(activity, "player");
        // Both the engine and the activity's field must agree, so a half-applied toggle doesn't
        // count.
        return player.getPlayWhenReady() && (boolean) ReflectionHelpers.getField(activity, "mPlayWhenReady");
    }

    private static long position(Activity activity) {
        // Milliseconds, as reported by the engine.
        return ((VideoPlayer) ReflectionHelpers.getField(activity, "player")).getCurrentPosition();
    }

    /** The shown bar's time moves on with the playing stream. */
    private static void assertTimeMoves(PlayerActivity player) {
        TextView time = player.findViewById(R.id.currTime);
        assertEquals(View.VISIBLE, player.findViewById(R.id.mtvl_media_controller).getVisibility());
        // Two seconds of looper time must change the shown text while playing.
        String shown = time.getText().toString();
        idleFor(2000);
        assertFalse(shown, shown.equals(time.getText().toString()));
    }

    private static long offsetOf(String url) {
        // Takes the first offset parameter after ? or &, allowing a minus sign; for
        // "...&offset=60" it returns 60. The test fails if there is none.
        Matcher m = Pattern.compile("[?&]offset=(-?\\d+)").matcher(url);
        assertTrue(url, m.find());
        return Long.parseLong(m.group(1));
    }

    /**
     * Only direct TextView children are collected, in layout order.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) group.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    /** The schedule row marked as the selected one. */
    private static String mainRow(ViewGroup shows) {
        for (int i = 0; i < shows.getChildCount(); i++) {
            // The selected row is the child tagged "main"; null means no row is selected.
            if ("main".equals(shows.getChildAt(i).getTag())) {
                return ((TextView) shows.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    private static String rowText(JSONObject show) throws Exception {
        // start_time is in seconds, and the Moscow zone is always used, matching the zone the
        // schedule test sets.
        return new DateTime(show.getLong("start_time") * 1000, DateTimeZone.forID(MOSCOW)).toString("HH:mm")
                + " " + show.getString("name");
    }

    /** The stream URL the current player loads. */
    private static String playing(Activity activity) {
        VideoPlayer player = ReflectionHelpers.getField(activity, "player");
        // The URL is read from the renderer builder, the source the engine loads from.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(player, "rendererBuilder"), "url");
    }

    // ---- keys, waits, stand-in

    private static void key(Activity activity, int action, int code) {
        // The main looper is idled after each event, so work posted by the key runs before the
        // next assertion or key.
        activity.dispatchKeyEvent(new KeyEvent(action, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(Activity activity, int code) {
        key(activity, KeyEvent.ACTION_DOWN, code);
        // A full press is down then up, each followed by an idle.
        key(activity, KeyEvent.ACTION_UP, code);
    }

    /** Moves Robolectric's clock (the engine's and the handlers' time) without waiting. */
    private static void idleFor(long millis) {
        // Also moves the engine's and the handlers' time, so delays such as the 30 s watcher or
        // the 30 ms key repeat fire at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static boolean settle(BooleanSupplier until, long millis) {
        return StandIn.settle(until, millis);
    }

    private String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(standIn.url(path)).openConnection();
        // Sends whatever access token the app currently keeps in preferences, so these requests
        // act as the signed-in user.
        c.setRequestProperty("Authorization", "Bearer " + prefs.getString("oauth_access_token", ""));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Yesterday's and today's shows of a live channel in Moscow time, by start. */
    private List<JSONObject> schedule(long channel) throws Exception {
        List<JSONObject> shows = new ArrayList<>();
        // Yesterday's date in Moscow in ISO form, since a plain LocalDate prints as yyyy-MM-dd;
        // the second request sends no date.
        String yesterday = LocalDate.now(DateTimeZone.forID(MOSCOW)).minusDays(1).toString();
        for (String date : new String[] {"&date=" + yesterday, ""}) {
            JSONArray day = new JSONArray(get("api/v4.0/live/channels/" + channel + "/schedule.json?tz=" + MOSCOW + date));
            for (int i = 0; i < day.length(); i++) {
                shows.add(day.getJSONObject(i));
            }
        }
        // Merges the two days into one list by start time; a show without start_time counts as 0
        // and sorts first.
        shows.sort(Comparator.comparingLong(show -> show.optLong("start_time")));
        return shows;
    }

    private boolean isFavourite(long channel) throws Exception {
        // The server's own view of favourites, read apart from the UI.
        JSONArray channels = new JSONObject(get("api/v4.0/live/channels.json?tz=" + MOSCOW)).getJSONArray("data");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getLong("id") == channel) {
                return channels.getJSONObject(i).getBoolean("favorite");
            }
        }
        // A missing channel is a test failure, not a false answer.
        throw new AssertionError("no channel " + channel);
    }

    /** What the stand-in's watcher recorded for a media, in order. */
    private List<JSONObject> watcherRecords(long mediaId) {
        try {
            List<JSONObject> records = new ArrayList<>();
            // All watcher records the server holds, filtered to this media in the order the server
            // returns them.
            JSONArray all = new JSONObject(get("watcher/status.json")).getJSONArray("data");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).optLong("media_id") == mediaId) {
                    records.add(all.getJSONObject(i));
                }
            }
            return records;
        } catch (Exception e) {
            // Checked exceptions are wrapped because this helper is called inside BooleanSupplier
            // lambdas, which can't throw them.
            throw new AssertionError(e);
        }
    }
}
