/*
 * Opens the media, series and live channel details screens under Robolectric in a TV configuration
 * against a StandIn server, with stored tokens that force a refresh and the default zones set to
 * Moscow. Screens are reached either from a real DorrilioActivity through startMainScreen, or
 * straight from an intent built like the main screen's in mediaIntent. After each action the
 * helpers wait until the screen's busy_fragment is gone before reading views. Started activities
 * are never run: their intents are taken from the shadow application, and players and child
 * screens report back through receiveResult.
 */
package com.fenbevan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.AppCache;
import com.fenbevan.api.domain.LiveChannel;
import com.fenbevan.api.domain.LiveScheduleItem;
import com.fenbevan.api.domain.Media;
import com.fenbevan.tv.adapters.MediaListAdapter;
import com.fenbevan.tv.video.PlayerActivity;
import com.google.android.exoplayer.ExoPlayer;
import com.sun.net.httpserver.HttpServer;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The details screens: media details, a series (ContainerDetailsActivity) and
 * a live channel's details, opened as the main screen opens them, against the API stand-in, signed
 * in as the data file's user ivanov.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class DetailsScreensTest {

    /**
     * Upper bound in milliseconds for every wait here; screens that first refresh the token and
     * then load need more than one round trip.
     */
    private static final long WAIT = 15000;
    /**
     * Text colour the schedule row of the current show is expected to have.
     */
    private static final int CURRENT_SHOW_COLOUR = Color.argb(255, 0, 255, 255);

    private StandIn standIn;
    private Application app;
    /**
     * Saved in setUp and put back in tearDown, since the default zones are JVM-wide and would
     * carry into other tests.
     */
    private TimeZone savedZone;
    private DateTimeZone savedJodaZone;

    @Before
    public void setUp() throws Exception {
        // The app reads show times in the device's zone: make it the user's zone, as on a TV in
        // Moscow, so that dates and offsets don't depend on this machine.
        savedZone = TimeZone.getDefault();
        savedJodaZone = DateTimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/Moscow"));
        // A TV is driven by the D-pad: grids keep a selection only outside touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);

        // A fresh server each test, pointed at with the default device id.
        standIn = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        standIn.pointApp(app, StandIn.DEVICE_ID);
        // Signed in; the access token has expired, so the client refreshes it first.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("oauth_access_token", "expired-access-ivanov")
                .putString("oauth_refresh_token", "refresh-ivanov")
                .commit();
    }

    @After
    public void tearDown() {
        standIn.stop();
        TimeZone.setDefault(savedZone);
        DateTimeZone.setDefault(savedJodaZone);
    }

    // ---- media details

    @Test
    public void mediaDetailsFromTheMainScreenShowTheMediaAndPlayIt() throws Exception {
        // Entry 3 in the history is a film, so open() also checks that the click started
        // MediaDetailsActivity.
        MediaDetailsActivity details = open(openFromHistory(startMainScreen(), 3), MediaDetailsActivity.class);

        assertEquals("Служебный роман", text(details, R.id.mediaDetailsTitle));
        assertEquals("Служебный роман — фильм 1977 года.", text(details, R.id.mediaDetailsDesc));
        // The date and time in the info line are only matched by their digit layout, not by their
        // values.
        assertTrue(text(details, R.id.mediaDetailsInfo),
                text(details, R.id.mediaDetailsInfo).matches("Рейтинг: 9  159 мин\\.  \\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d  Первый"));
        assertEquals(R.drawable.star_4_big, backgroundOf(details, R.id.stars));
        assertEquals(R.drawable.smotreli_small, backgroundOf(details, R.id.watchStatus));
        // The stand-in's picture is 160x90; the loading placeholder before it is 160x100.
        ImageView thumb = details.findViewById(R.id.mediaDetailsThumb);
        // A height of 90 tells the loaded picture from the 100-high placeholder, so the wait ends
        // only on the real image.
        assertTrue("thumbnail shown", StandIn.settle(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getHeight() == 90, WAIT));

        click(details, R.id.mediaWatchBtn);
        Intent watch = nextStarted(PlayerActivity.class);
        // The watch URL must be on the StandIn port, under hls/vod with the media id, and carry
        // the u parameter.
        assertTrue(watch.getDataString(), watch.getDataString().startsWith(standIn.url("hls/vod/3.m3u8?u=")));
        // 0: no watch position is stored for media 3.
        assertEquals(0, watch.getIntExtra("resume", -1));
        assertEquals(3L, watch.getLongExtra("media_id", 0));

        click(details, R.id.mediaPreviewBtn);
        Intent preview = nextStarted(PlayerActivity.class);
        // Both playlists are fetched and their #EXTINF lines counted; the preview must list fewer
        // segments.
        assertTrue("a preview is a short stream", segments(preview.getDataString()) < segments(watch.getDataString()));

        click(details, R.id.mediaOtherServerBtn);
        Intent otherServer = nextStarted(PlayerActivity.class);
        // The other-server button must switch the path to hls2 while keeping the same media.
        assertTrue(otherServer.getDataString(), otherServer.getDataString().startsWith(standIn.url("hls2/vod/3.m3u8?u=")));

        click(details, R.id.settingsBtn);
        nextStarted(FenbevanPreferencesActivity.class);
    }

    @Test
    public void resumeStartsFromTheStoredPositionWhileThatIsInsideTheMedia() {
        // Stored as the watcher stores it while the player runs (seconds).
        AppCache.getInstance().setWatchStatus(5L, 600);
        // The controller is kept, not just the activity, so the screen can be paused and resumed
        // below.
        ActivityController<MediaDetailsActivity> controller = Robolectric.buildActivity(MediaDetailsActivity.class,
                mediaIntent(MediaDetailsActivity.class, 5, null, Media.MediaType.MediaObject)).setup();
        MediaDetailsActivity details = loaded(controller.get());

        assertEquals(View.VISIBLE, details.findViewById(R.id.resumeBtn).getVisibility());
        click(details, R.id.resumeBtn);
        Intent player = nextStarted(PlayerActivity.class);
        // The stored 600 s reaches the player unchanged under resume.
        assertEquals(600, player.getIntExtra("resume", -1));
        assertTrue(player.getDataString(), player.getDataString().startsWith(standIn.url("hls/vod/5.m3u8?u=")));

        // Back from a player that reached the end (88 min): nothing is left to resume.
        AppCache.getInstance().setWatchStatus(5L, 88 * 60);
        // The test expects the resume to pick up the new status: 88 * 60 = 5280 s is the whole
        // film, so the button must go.
        controller.pause().resume();
        assertEquals(View.GONE, details.findViewById(R.id.resumeBtn).getVisibility());
    }

    @Test
    public void bookmarkButtonsSwapAndTheServerKeepsTheBookmark() {
        // Media 2 is in ivanov's bookmarks.
        MediaDetailsActivity details = openMedia(MediaDetailsActivity.class, 2, null, Media.MediaType.MediaObject);
        View bookmark = details.findViewById(R.id.mediaBookmarkBtn);
        View unbookmark = details.findViewById(R.id.mediaUnbookmarkBtn);
        assertEquals(View.GONE, bookmark.getVisibility());
        assertEquals(View.VISIBLE, unbookmark.getVisibility());

        // Removing must swap both buttons and also change what the server reports, asked through
        // the screen's own client.
        unbookmark.performClick();
        waitIdle(details);
        assertEquals(View.VISIBLE, bookmark.getVisibility());
        assertEquals(View.GONE, unbookmark.getVisibility());
        assertFalse(bookmarked(details, 2));

        bookmark.performClick();
        waitIdle(details);
        assertEquals(View.GONE, bookmark.getVisibility());
        assertEquals(View.VISIBLE, unbookmark.getVisibility());
        assertTrue(bookmarked(details, 2));
    }

    @Test
    public void ratingVotesAndShowsTheNewStars() {
        // Media 41: 7 votes, 52 in all, 3.7 stars shown as 4.
        MediaDetailsActivity details = openMedia(MediaDetailsActivity.class, 41, null, Media.MediaType.MediaObject);
        assertEquals(R.drawable.star_4_big, backgroundOf(details, R.id.stars));

        click(details, R.id.mediaFivestarBtn);
        AtomicReference<AlertDialog> dialog = new AtomicReference<>();
        // The dialog is shown through a DialogFragment tagged fivestar; the wait ends once its
        // AlertDialog exists and is showing.
        assertTrue(StandIn.settle(() -> {
            DialogFragment fragment = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("fivestar");
            dialog.set(fragment == null ? null : (AlertDialog) fragment.getDialog());
            return dialog.get() != null && dialog.get().isShowing();
        }, WAIT));
        ((RatingBar) dialog.get().findViewById(R.id.DialogRatingBar)).setRating(1);
        // Confirming sends the vote; waitIdle then lets the reply redraw the stars.
        dialog.get().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitIdle(details);

        // One star is a mark of 2: 54 in 8 votes, 3.4 stars shown as 3.
        assertEquals(R.drawable.star_3_big, backgroundOf(details, R.id.stars));
    }

    @Test
    public void aRejectedWatchRequestAndAnUnreachableServerShowTheirOwnMessages() throws Exception {
        MediaDetailsActivity details = openMedia(MediaDetailsActivity.class, 7, null, Media.MediaType.MediaObject);

        // The stand-in never rejects a watch request with 400; this server answers every call so.
        HttpServer rejecting = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same 400 JSON body, so whichever call the watch button makes is
        // rejected.
        rejecting.createContext("/", exchange -> {
            byte[] body = "{\"error\":\"invalid_parameter\",\"parameter\":\"format\"}".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        rejecting.start();
        try {
            // pointApiAt rewrites api_url; the open screen's client is expected to use it on its
            // next call.
            pointApiAt(rejecting.getAddress().getPort());
            click(details, R.id.mediaWatchBtn);
            waitIdle(details);
            assertEquals(details.getString(R.string.vod_stream_error_400), ShadowToast.getTextOfLatestToast());
        } finally {
            // stop(0) closes at once, and it sits in finally so a failed assertion does not leave
            // the server running.
            rejecting.stop(0);
        }

        int closedPort;
        // A port freed right after binding, so the next call should find nothing listening and
        // fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        pointApiAt(closedPort);
        click(details, R.id.mediaWatchBtn);
        waitIdle(details);
        assertEquals(details.getString(R.string.vod_stream_error_unknown), ShadowToast.getTextOfLatestToast());
        // Neither failure may start the player.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- series

    @Test
    public void seriesEpisodesPageByButtonsAndDpadWrappingAtTheEnds() {
        // Series 44 has 45 episodes, newest first, 20 a page: the pages open at episodes 45, 25
        // and 5.
        ContainerDetailsActivity series = openMedia(ContainerDetailsActivity.class, 44, null, Media.MediaType.Container);
        assertEquals("Склифосовский", text(series, R.id.mediaDetailsTitle));
        assertEquals(View.GONE, series.findViewById(R.id.mediaWatchBtn).getVisibility());
        assertPage(series, "1/3", "Склифосовский. Серия 45");

        click(series, R.id.nextPageBtn);
        assertPage(series, "2/3", "Склифосовский. Серия 25");
        click(series, R.id.nextPageBtn);
        assertPage(series, "3/3", "Склифосовский. Серия 5");
        // Next past page 3 wraps to page 1, and the prev click after it wraps from page 1 back to
        // page 3.
        click(series, R.id.nextPageBtn);
        assertPage(series, "1/3", "Склифосовский. Серия 45");
        click(series, R.id.prevPageBtn);
        assertPage(series, "3/3", "Склифосовский. Серия 5");

        GridView grid = series.findViewById(R.id.childrenListView);
        // Down from the bottom row of the last page wraps to the first.
        pressKey(grid, 4, KeyEvent.KEYCODE_DPAD_DOWN);
        assertPage(series, "1/3", "Склифосовский. Серия 45");
        // Up from the top row of the first page wraps to the last; again it goes one page back.
        pressKey(grid, 1, KeyEvent.KEYCODE_DPAD_UP);
        assertPage(series, "3/3", "Склифосовский. Серия 5");
        pressKey(grid, 0, KeyEvent.KEYCODE_DPAD_UP);
        assertPage(series, "2/3", "Склифосовский. Серия 25");
        // Down from a row above the bottom one stays on the page.
        pressKey(grid, 5, KeyEvent.KEYCODE_DPAD_DOWN);
        assertPage(series, "2/3", "Склифосовский. Серия 25");
        // Position 18 is on the bottom row of a full page, so down moves on to page 3.
        pressKey(grid, 18, KeyEvent.KEYCODE_DPAD_DOWN);
        assertPage(series, "3/3", "Склифосовский. Серия 5");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void seriesCellsShowTheirEpisodesWholeNamesOnTheTvScreen() {
        ContainerDetailsActivity series = openMedia(ContainerDetailsActivity.class, 44, null, Media.MediaType.Container);
        GridView grid = series.findViewById(R.id.childrenListView);
        // All 20 cells of page 1 are laid out as children.
        assertEquals(20, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            Layout name = ((TextView) grid.getChildAt(i).findViewById(R.id.mediaName)).getLayout();
            assertEquals("Склифосовский. Серия " + (45 - i), name.getText().toString());
            // No ellipsis on the last line means the whole name fits its cell.
            assertEquals(0, name.getEllipsisCount(name.getLineCount() - 1));
            // Each cell must end within the grid's height, so the whole page shows without
            // scrolling.
            assertTrue("cell on screen", grid.getChildAt(i).getBottom() <= grid.getHeight());
        }
    }

    @Test
    public void anEpisodeClickedInTheSeriesIsShownInPlace() {
        ContainerDetailsActivity series = openMedia(ContainerDetailsActivity.class, 44, null, Media.MediaType.Container);
        GridView grid = series.findViewById(R.id.childrenListView);
        // Position 15 on page 1 is episode 45 - 15 = 30.
        grid.performItemClick(null, 15, 15);
        waitIdle(series);

        assertEquals("Склифосовский. Серия 30", text(series, R.id.mediaDetailsTitle));
        assertEquals(View.VISIBLE, series.findViewById(R.id.mediaWatchBtn).getVisibility());
        assertEquals(View.VISIBLE, series.findViewById(R.id.mediaContinuousPlayBtn).getVisibility());
        // The episode replaces the series details in the same screen: nothing is started until
        // watch is clicked.
        assertNull(shadowOf(app).getNextStartedActivity());
        click(series, R.id.mediaWatchBtn);
        // Episode 30 is media 130 in the data.
        assertTrue(nextStarted(PlayerActivity.class).getDataString().contains("/vod/130.m3u8?u="));
    }

    @Test
    public void aSeasonClickedInTheSeriesOpensAsASeries() {
        ContainerDetailsActivity series = openMedia(ContainerDetailsActivity.class, 45, null, Media.MediaType.Container);
        GridView grid = series.findViewById(R.id.childrenListView);
        assertEquals("Тихий Дон. Сезон 2", ((Media) grid.getItemAtPosition(0)).getShortName());
        grid.performItemClick(null, 0, 0);

        // A season is itself a container, so the click starts another ContainerDetailsActivity for
        // media 147.
        Intent intent = nextStarted(ContainerDetailsActivity.class);
        assertEquals(147L, intent.getLongExtra("mediaId", 0));
        assertEquals(Media.MediaType.Container, intent.getSerializableExtra("mediaType"));
        ContainerDetailsActivity season = open(intent, ContainerDetailsActivity.class);
        assertEquals("Тихий Дон. Сезон 2", text(season, R.id.mediaDetailsTitle));
        assertPage(season, "1/1", "Тихий Дон. Сезон 2. Серия 2");
        // The season's single page holds its two episodes, newest first.
        assertEquals(2, ((GridView) season.findViewById(R.id.childrenListView)).getCount());
    }

    @Test
    public void continuousPlayGoesOnToTheNextEpisodeAcrossPagesWhenThePlayerEnds() {
        ContainerDetailsActivity series = openMedia(ContainerDetailsActivity.class, 44, null, Media.MediaType.Container);
        click(series, R.id.nextPageBtn);
        assertPage(series, "2/3", "Склифосовский. Серия 25");
        ((GridView) series.findViewById(R.id.childrenListView)).performItemClick(null, 0, 0);
        waitIdle(series);
        click(series, R.id.mediaContinuousPlayBtn);
        Intent player = nextStarted(PlayerActivity.class);
        assertTrue(player.getDataString().contains("/vod/125.m3u8?u="));

        // The newer episode is the last one of the page before.
        player = playerEnded(series, player, ExoPlayer.STATE_ENDED);
        assertTrue(player.getDataString(), player.getDataString().contains("/vod/126.m3u8?u="));
        // Episode 26 lies on page 1, so the screen moved back a page to show the episode it now
        // plays.
        assertEquals("1/3", text(series, R.id.childPaginator));
        assertEquals("Склифосовский. Серия 26", text(series, R.id.mediaDetailsTitle));
        player = playerEnded(series, player, ExoPlayer.STATE_ENDED);
        assertTrue(player.getDataString(), player.getDataString().contains("/vod/127.m3u8?u="));

        // Stopped before the end: the chain stops.
        assertNull(playerEnded(series, player, 3));
    }

    @Test
    public void aSeriesOpenedByContinuousPlayPlaysItsSeasonsInTurnThenReportsBack() {
        // As a parent's continuous play opens it: the oldest season first.
        ContainerDetailsActivity series = open(mediaIntent(ContainerDetailsActivity.class, 45, null,
                Media.MediaType.Container).putExtra("continuousPlay", true), ContainerDetailsActivity.class);
        // Opened with continuousPlay, series 45 starts its oldest season, media 146, by itself.
        Intent first = nextStarted(ContainerDetailsActivity.class);
        assertEquals(146L, first.getLongExtra("mediaId", 0));
        // The season reporting RESULT_OK makes the series start the next one, 147.
        shadowOf(series).receiveResult(first, Activity.RESULT_OK, null);
        Intent second = nextStarted(ContainerDetailsActivity.class);
        assertEquals(147L, second.getLongExtra("mediaId", 0));

        // The last season done, the series is done too.
        shadowOf(series).receiveResult(second, Activity.RESULT_OK, null);
        // After the last season the series finishes with RESULT_OK for the screen that opened it.
        assertTrue(series.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(series).getResultCode());
    }

    @Test
    public void anEpisodeOpensOnThePageThatHoldsIt() {
        // From the main screen's history: episode 1 of 45 at 20 a page, newest first:
        // (45 - 1) / 20 + 1 = page 3, row (45 - 1) % 20 = 4.
        ContainerDetailsActivity first = open(openFromHistory(startMainScreen(), 101), ContainerDetailsActivity.class);
        assertEquals("3/3", text(first, R.id.childPaginator));
        // The grid's selected item, not only the page, must be the episode.
        assertEquals("Склифосовский. Серия 1", selectedChild(first).getShortName());
        // ivanov has started watching it.
        assertEquals(R.drawable.nachinali_prosmotr_small, backgroundOf(first, R.id.watchStatus));

        // Episode 30: (45 - 30) / 20 + 1 = page 1, row 15.
        ContainerDetailsActivity thirtieth = openMedia(ContainerDetailsActivity.class, 130, 44L, Media.MediaType.MediaObject);
        // Opened with the episode's own id and its parent 44, as a MediaObject, the screen still
        // lands on the page holding it.
        assertEquals("1/3", text(thirtieth, R.id.childPaginator));
        assertEquals("Склифосовский. Серия 30", selectedChild(thirtieth).getShortName());
    }

    // ---- live channel details

    @Test
    public void liveDetailsFromTheMainScreenShowTheDaysScheduleAndPlayAndFavourTheChannel() {
        // Channel 1 is one of ivanov's favourites.
        LiveChannelDetailsActivity details = openLiveDetails(startMainScreen(), 1);
        // The channel is handed over as a parcelable extra; its current show gives the day the
        // schedule opens on.
        LiveChannel channel = details.getIntent().getParcelableExtra("live_channel");
        assertEquals("Новости 24", text(details, R.id.mediaDetailsTitle));

        Date day = channel.getCurrentShow().startTime;
        // russianDate formats the day the same way the label is expected to, in Russian long
        // style.
        assertEquals(russianDate(day, 0), text(details, R.id.paginationView));
        GridView schedule = details.findViewById(R.id.liveScheduleView);
        int current = currentShowPosition(schedule);
        assertTrue("the current show is in the day's schedule", current >= 0);
        View row = schedule.getAdapter().getView(current, null, schedule);
        assertEquals(CURRENT_SHOW_COLOUR, ((TextView) row.findViewById(R.id.name)).getCurrentTextColor());
        // A dimmed row recycled for the current show is neither dimmed nor without its bullet.
        View dimmed = null;
        // Looks for any row the adapter dims, its name's alpha below 1, to reuse below as a
        // convertView.
        for (int i = 0; i < schedule.getCount() && dimmed == null; i++) {
            View other = schedule.getAdapter().getView(i, null, schedule);
            dimmed = other.findViewById(R.id.name).getAlpha() < 1 ? other : null;
        }
        assertNotNull("a dimmed show", dimmed);
        // Passing the dimmed row as convertView checks that getView resets alpha and the bullet on
        // a recycled row.
        row = schedule.getAdapter().getView(current, dimmed, schedule);
        assertEquals(1f, row.findViewById(R.id.name).getAlpha(), 0);
        assertEquals(1f, row.findViewById(R.id.time).getAlpha(), 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.bullet).getVisibility());

        click(details, R.id.prevPageBtn);
        waitIdle(details);
        assertEquals(russianDate(day, -1), text(details, R.id.paginationView));
        assertTrue(schedule.getCount() > 0);
        // The day before has shows, but none of them is current.
        assertEquals(-1, currentShowPosition(schedule));
        click(details, R.id.nextPageBtn);
        waitIdle(details);
        assertEquals(russianDate(day, 0), text(details, R.id.paginationView));
        // Back on today, the current show is marked again.
        assertTrue(currentShowPosition(schedule) >= 0);

        click(details, R.id.mediaWatchBtn);
        Intent watch = nextStarted(LivePlayerActivity.class);
        assertTrue(watch.getDataString(), watch.getDataString().startsWith(standIn.url("hls/live/1.m3u8?u=")));
        assertEquals(Long.valueOf(1), ((LiveChannel) watch.getParcelableExtra("live_channel")).getId());
        click(details, R.id.mediaOtherServerBtn);
        Intent otherServer = nextStarted(LivePlayerActivity.class);
        // The other-server button switches the live path to hls2 for the same channel.
        assertTrue(otherServer.getDataString(), otherServer.getDataString().startsWith(standIn.url("hls2/live/1.m3u8?u=")));

        View add = details.findViewById(R.id.mediaBookmarkBtn);
        View remove = details.findViewById(R.id.mediaUnbookmarkBtn);
        assertEquals(View.GONE, add.getVisibility());
        // Channel 1 starts as a favourite, so remove is the button shown first.
        remove.performClick();
        waitIdle(details);
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(View.GONE, remove.getVisibility());
        assertFalse(favourite(details, 1));
        add.performClick();
        waitIdle(details);
        assertEquals(View.GONE, add.getVisibility());
        assertEquals(View.VISIBLE, remove.getVisibility());
        assertTrue(favourite(details, 1));
    }

    @Test
    public void aPastShowReplaysAtItsOffsetAndThePlayersZappingKeyIsPassedBack() throws Exception {
        // Channel 2 keeps Yekaterinburg time, two hours ahead of the user's Moscow: its schedule
        // runs two hours late here, and a replay goes two hours further back.
        DorrilioActivity main = startMainScreen();
        GridView list = main.getLiveChannelListView();
        assertTrue(list.requestFocus());
        list.setSelection(positionOfChannel(list, 2));
        // DPAD_RIGHT on the selected channel opens its details, as the next line expects.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        LiveChannelDetailsActivity details = open(nextStarted(LiveChannelDetailsActivity.class), LiveChannelDetailsActivity.class);
        GridView schedule = details.findViewById(R.id.liveScheduleView);

        // Tomorrow's last show has not been on yet: nothing plays.
        click(details, R.id.nextPageBtn);
        waitIdle(details);
        // The last row of tomorrow's schedule.
        schedule.performItemClick(null, schedule.getCount() - 1, schedule.getCount() - 1);
        waitIdle(details);
        assertNull(shadowOf(app).getNextStartedActivity());

        click(details, R.id.prevPageBtn);
        waitIdle(details);
        // Two steps back from tomorrow is yesterday, whose last show is over and can be replayed.
        click(details, R.id.prevPageBtn);
        waitIdle(details);
        int last = schedule.getCount() - 1;
        LiveScheduleItem show = (LiveScheduleItem) schedule.getItemAtPosition(last);
        schedule.performItemClick(null, last, last);
        Intent player = nextStarted(LivePlayerActivity.class);

        Uri url = player.getData();
        assertEquals("127.0.0.1:" + standIn.port, url.getEncodedAuthority());
        assertEquals("/hls/live/2.m3u8", url.getPath());
        // Seconds since the show started plus the channel's two-hour lead; a show that started 3
        // hours ago gives 3 * 3600 + 7200 = 18000.
        long expected = (System.currentTimeMillis() - show.startTime.getTime()) / 1000 + 2 * 3600;
        long offset = Long.parseLong(url.getQueryParameter("offset"));
        // A minute of slack for the time between reading the schedule row and building the URL.
        assertTrue("offset " + offset + ", expected about " + expected, Math.abs(offset - expected) <= 60);
        // The playlist at the offset URL must list segments.
        assertTrue("the stream is playable", segments(player.getDataString()) > 0);

        // Only up and down, the zapping keys, go back to the main screen.
        shadowOf(details).receiveResult(player, Activity.RESULT_OK, new Intent().putExtra("keyCode", KeyEvent.KEYCODE_DPAD_LEFT));
        assertFalse(details.isFinishing());
        shadowOf(details).receiveResult(player, Activity.RESULT_OK, new Intent().putExtra("keyCode", KeyEvent.KEYCODE_DPAD_DOWN));
        // Down closes the details with RESULT_OK and passes the key back in keyCode.
        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertEquals(KeyEvent.KEYCODE_DPAD_DOWN, shadowOf(details).getResultIntent().getIntExtra("keyCode", 0));
    }

    // ---- helpers

    /** The main screen of a returning user, once it shows the live list it starts with. */
    private DorrilioActivity startMainScreen() {
        // What's new in this version and the server's message were seen before.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("whats_new_version", BuildConfig.VERSION_NAME)
                .putLong("last_hardcoded_message", 3)
                .commit();
        // setup runs create, start and resume; the wait below covers the first requests.
        DorrilioActivity main = Robolectric.buildActivity(DorrilioActivity.class).setup().get();
        // The screen counts as started once the live list has an adapter with items and the busy
        // dialog is gone.
        assertTrue("live list shown", StandIn.settle(() -> main.getLiveChannelListView().getAdapter() != null
                && main.getLiveChannelListView().getCount() > 0 && busyGone(main), WAIT));
        return main;
    }

    /** Clicks the media in the main screen's watch history; gives the intent the click starts. */
    private Intent openFromHistory(DorrilioActivity main, long mediaId) {
        main.findViewById(R.id.WatchHistoryBtn).performClick();
        GridView grid = main.getMediaGridView();
        // The wait ends once the history's MediaListAdapter is set and its request is answered.
        assertTrue("history shown", StandIn.settle(() -> grid.getAdapter() instanceof MediaListAdapter && busyGone(main), WAIT));
        for (int i = 0; i < grid.getCount(); i++) {
            if (((Media) grid.getItemAtPosition(i)).getId() == mediaId) {
                grid.performItemClick(null, i, i);
                Intent intent = shadowOf(app).getNextStartedActivity();
                assertNotNull(intent);
                return intent;
            }
        }
        // fail throws; the return null after it only satisfies Java's rule that every path
        // returns.
        fail("media " + mediaId + " is not in the history");
        return null;
    }

    /** Long-clicks the channel in the main screen's live list and opens the details it asks for. */
    private LiveChannelDetailsActivity openLiveDetails(DorrilioActivity main, long channelId) {
        GridView list = main.getLiveChannelListView();
        int position = positionOfChannel(list, channelId);
        // The long-click listener is called directly, with a null view and the channel's position
        // as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        return open(nextStarted(LiveChannelDetailsActivity.class), LiveChannelDetailsActivity.class);
    }

    private static int positionOfChannel(GridView list, long channelId) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((LiveChannel) list.getItemAtPosition(i)).getId() == channelId) {
                return i;
            }
        }
        // fail throws; the -1 is never returned.
        fail("channel " + channelId + " is not in the live list");
        return -1;
    }

    /** The intent DorrilioActivity's grid click builds. */
    private Intent mediaIntent(Class<? extends MediaDetailsActivity> screen, long mediaId, Long parent, Media.MediaType type) {
        // The extras mirror the main screen's click; mediaParent is null for media outside a
        // series.
        return new Intent(app, screen)
                .putExtra("mediaId", mediaId)
                .putExtra("mediaParent", (Serializable) parent)
                .putExtra("mediaType", type)
                .putExtra("isNew", false);
    }

    private <T extends MediaDetailsActivity> T openMedia(Class<T> screen, long mediaId, Long parent, Media.MediaType type) {
        return open(mediaIntent(screen, mediaId, parent, type), screen);
    }

    private <T extends EtvActivity> T open(Intent intent, Class<T> screen) {
        // A click that started a different screen fails here, before it is built.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume; loaded then waits for the screen's first requests
        // to be answered.
        return loaded(Robolectric.buildActivity(screen, intent).setup().get());
    }

    private <T extends EtvActivity> T loaded(T activity) {
        waitIdle(activity);
        return activity;
    }

    /** Waits until the screen's requests have all been answered (its busy dialog is gone). */
    private static void waitIdle(EtvActivity activity) {
        // Each screen's busy dialog is a fragment tagged busy_fragment; while it exists, a request
        // is still open.
        assertTrue("requests answered", StandIn.settle(() -> busyGone(activity), WAIT));
    }

    private static boolean busyGone(EtvActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("busy_fragment") == null;
    }

    private Intent nextStarted(Class<? extends Activity> screen) {
        // peek leaves the intent in place; get then takes it off, so the next call sees the one
        // after it.
        assertTrue(screen.getSimpleName() + " started",
                StandIn.settle(() -> shadowOf(app).peekNextStartedActivity() != null, WAIT));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Returns the player's end state to the series screen; gives the player it starts next, if any. */
    private Intent playerEnded(ContainerDetailsActivity series, Intent player, int state) {
        // The player's end state goes back under state, as a player returns it.
        shadowOf(series).receiveResult(player, Activity.RESULT_OK, new Intent().putExtra("state", state));
        waitIdle(series);
        // null when the screen starts nothing after that state.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void click(Activity activity, int id) {
        // performClick returns true only if a click listener ran, so a button without one fails
        // the test.
        assertTrue(activity.findViewById(id).performClick());
    }

    /** Presses the key on the grid, with the given item selected. */
    private static void pressKey(GridView grid, int selected, int keyCode) {
        // A GridView handles D-pad keys only when focused, and setSelection marks the item the key
        // moves from; down and up are both sent, as a real press is.
        assertTrue(grid.requestFocus());
        grid.setSelection(selected);
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static void assertPage(ContainerDetailsActivity series, String page, String first) {
        // Page changes load over the network, so the screen must be idle before the label and
        // first item are read.
        waitIdle(series);
        assertEquals(page, text(series, R.id.childPaginator));
        GridView grid = series.findViewById(R.id.childrenListView);
        assertEquals(first, ((Media) grid.getItemAtPosition(0)).getShortName());
    }

    private static Media selectedChild(ContainerDetailsActivity series) {
        return (Media) ((GridView) series.findViewById(R.id.childrenListView)).getSelectedItem();
    }

    private static int currentShowPosition(GridView schedule) {
        for (int i = 0; i < schedule.getCount(); i++) {
            if (((LiveScheduleItem) schedule.getItemAtPosition(i)).currentShow) {
                return i;
            }
        }
        return -1;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int backgroundOf(Activity activity, int id) {
        Drawable background = activity.findViewById(id).getBackground();
        // 0 stands for no background; otherwise the id of the resource the drawable was created
        // from.
        return background == null ? 0 : shadowOf(background).getCreatedFromResId();
    }

    private static String russianDate(Date date, int days) {
        // Shifts by whole calendar days in the default zone, Moscow here, then formats in Russian
        // long style.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return DateFormat.getDateInstance(DateFormat.LONG, new Locale("ru", "RU")).format(calendar.getTime());
    }

    private void pointApiAt(int port) {
        // Only api_url changes; the screens' clients are expected to pick it up on their next
        // call.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("api_url", "http://127.0.0.1:" + port + "/api/v4.0/").commit();
    }

    /** The server's bookmark state, asked through the app's client. */
    private static boolean bookmarked(EtvActivity activity, long mediaId) {
        AtomicReference<Boolean> answer = new AtomicReference<>();
        // Only a success sets answer, and the wait below allows WAIT for it.
        activity.mClient.isBookmarked(mediaId, new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                answer.set(result);
            }
        });
        assertTrue(StandIn.settle(() -> answer.get() != null, WAIT));
        return answer.get();
    }

    /** Whether the server lists the channel as a favourite, asked through the app's client. */
    private static boolean favourite(EtvActivity activity, long channelId) {
        AtomicReference<Boolean> answer = new AtomicReference<>();
        activity.mClient.getLiveChannelListV2("Europe/Moscow", null, new ApiCallback<List<LiveChannel>>() {
            @Override
            public void onSuccess(List<LiveChannel> channels) {
                // A channel missing from the list leaves answer null and fails the wait below.
                for (LiveChannel channel : channels) {
                    if (channel.getId() == channelId) {
                        answer.set(channel.isFavorite());
                    }
                }
            }
        });
        assertTrue(StandIn.settle(() -> answer.get() != null, WAIT));
        return answer.get();
    }

    /** Segments in the HLS playlist at the URL, as a player would fetch it. */
    private static int segments(String url) throws Exception {
        // Fetched outside the app, as a player would; a reply other than 200 fails with the URL in
        // the message.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, HttpURLConnection.HTTP_OK, connection.getResponseCode());
        int count = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // Each #EXTINF tag opens one media segment in an HLS playlist, so their count is
                // the segment count.
                if (line.startsWith("#EXTINF")) {
                    count++;
                }
            }
        }
        return count;
    }
}
