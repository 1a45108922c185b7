/*
 * Runs EtvRestClient end to end under Robolectric against a local StandIn server that setUp starts
 * and points the application at. Each test builds its clients through client(), starts calls and
 * waits on them through run, ok, answer or fails, which wrap the callback in a Call and let
 * StandIn.settle wait up to WAIT for it. The client's OnUnauthenticatedHandler and BusyListener
 * only write into the signIn, newTokens and busy lists, so every test ends by comparing those
 * lists with the sequence it expects. tearDown stops every Volley queue that client() made, then
 * the server.
 */
package com.fenbevan.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.fenbevan.api.domain.BookmarkFolder;
import com.fenbevan.api.domain.DeviceSettings;
import com.fenbevan.api.domain.Dealer;
import com.fenbevan.api.domain.Genre;
import com.fenbevan.api.domain.HardcodedMessage;
import com.fenbevan.api.domain.ItemPage;
import com.fenbevan.api.domain.LiveCategory;
import com.fenbevan.api.domain.LiveChannel;
import com.fenbevan.api.domain.LiveScheduleItem;
import com.fenbevan.api.domain.Media;
import com.fenbevan.api.domain.UserInfo;
import com.fenbevan.tv.StandIn;
import com.fenbevan.tv.util.DeviceUtils;
import com.fenbevan.tv.video.ApiConnector;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

/**
 * The API client (EtvRestClient with its callbacks, listeners and parsers) against the stand-in,
 * set up as EtvActivity.setupEtvClient sets it up: tokens, device id, unauthenticated handler,
 * busy listener and a Volley queue as MainModule makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class EtvRestClientTest {

    /**
     * Upper bound in milliseconds for every wait in this class; a reply slower than 10 s fails the
     * assertion around that wait.
     */
    private static final long WAIT = 10000;
    /**
     * Used as the stored access token in most tests; the tests expect it to be refused, so the
     * first call goes through a refresh made with REFRESH.
     */
    private static final String EXPIRED = "expired-access-ivanov";
    private static final String REFRESH = "refresh-ivanov";

    /**
     * Started anew in setUp and stopped in tearDown, once for each test.
     */
    private StandIn standIn;
    /**
     * Every queue client() makes is kept here so tearDown can stop its dispatcher threads,
     * including those of clients made in the middle of a test.
     */
    private final List<RequestQueue> queues = new ArrayList<>();
    /** What the OnUnauthenticatedHandler was told: "handle", "device <dealer id>", "dealer <dealer id>". */
    private final List<String> signIn = new ArrayList<>();
    /** Token pairs handed to OnUnauthenticatedHandler.onNewTokens. */
    private final List<String[]> newTokens = new ArrayList<>();
    /** BusyListener events: "busy", "idle", and the simple class name of each error. */
    private final List<String> busy = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // pointApp gets the default device id; tests that need another device call it again with a
        // different id.
        standIn = StandIn.start();
        standIn.pointApp(RuntimeEnvironment.getApplication(), StandIn.DEVICE_ID);
    }

    @After
    public void tearDown() {
        // The queues are stopped first, and the server is stopped after them.
        for (RequestQueue queue : queues) {
            queue.stop();
        }
        standIn.stop();
    }

    @Test
    public void mainScreenListLoadsPageByPage() {
        EtvRestClient client = client(EXPIRED, REFRESH);

        // Editors' choice holds 8 media: three pages of 3.
        ItemPage<Media> first = ok(cb -> client.getEditorsChoice(1, 3, cb));
        // Eight items at 3 a page give 3 pages; page 1 holds the first three ids, so hasNext is
        // true and hasPrev is false.
        assertEquals(Arrays.asList(1L, 2L, 10L), ids(first.getItems()));
        assertEquals(1, first.getPage());
        assertEquals(3, first.getPages());
        assertTrue(first.hasNext());
        assertFalse(first.hasPrev());

        // Page 3 holds the remaining 8 - 2 * 3 = 2 items, so it is short, ends the list and has
        // only a page before it.
        ItemPage<Media> last = ok(cb -> client.getEditorsChoice(3, 3, cb));
        assertEquals(Arrays.asList(16L, 21L), ids(last.getItems()));
        assertEquals(3, last.getPage());
        assertFalse(last.hasNext());
        assertTrue(last.hasPrev());
    }

    @Test
    public void expiredAccessTokenIsRefreshedOnceForCallsMadeTogether() {
        EtvRestClient client = client(EXPIRED, REFRESH);
        Call<ItemPage<Media>> editors = new Call<>();
        Call<ItemPage<Media>> featured = new Call<>();
        Call<UserInfo> user = new Call<>();
        // Draining the main looper first leaves its queue empty, so the count awaitQueued waits
        // for is made only of these three replies.
        shadowOf(Looper.getMainLooper()).idle();
        // The three calls start back to back with the expired token, so all three are refused
        // before any refresh can have finished.
        client.getEditorsChoice(1, 20, editors);
        client.getFeatured(1, 20, featured);
        client.getUserInfo(user);
        // The main thread handles the three 401s together, as when they come back at once.
        awaitQueued(3);
        // Waits until all three callbacks have fired, retries after the refresh included, or until
        // WAIT runs out.
        assertTrue(StandIn.settle(() -> editors.done && featured.done && user.done, WAIT));

        assertNull(editors.failure);
        assertEquals(8, editors.result.getItems().size());
        assertNull(featured.failure);
        assertEquals(5, featured.result.getItems().size());
        assertNull(user.failure);
        assertEquals("ivanov", user.result.getUsername());
        // One onNewTokens for three refused requests: the refresh is shared by the calls instead
        // of being made once per call.
        assertEquals(1, newTokens.size());
        assertNotEquals(EXPIRED, newTokens.get(0)[0]);
        assertNotNull(newTokens.get(0)[1]);
        // The refresh succeeded, so no sign-in step may have been asked for.
        assertTrue(signIn.isEmpty());

        // The new token is kept: a later call needs no refresh.
        UserInfo again = ok(client::getUserInfo);
        assertEquals("ivanov", again.getUsername());
        assertEquals(1, newTokens.size());
    }

    @Test
    public void missingOrBadTokenLeadsToSignIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();

        // No token on the default device: its dealer signs in by device code; the call is dropped.
        Call<UserInfo> dropped = new Call<>();
        // A client with no tokens at all; the test expects device-code sign-in for dealer 1 and
        // expects the call itself never to run.
        client(null, null).getUserInfo(dropped);
        assertEquals("device 1", awaitSignIn());
        // done is still false: the dropped call got neither onSuccess nor onFailure.
        assertFalse(dropped.done);

        // A device whose dealer, id 2, is expected to ask for dealer sign-in instead of a device
        // code.
        standIn.pointApp(app, "dealer-device");
        client(null, null).getUserInfo(new Call<>());
        assertEquals("dealer 2", awaitSignIn());

        // A refresh token the server refuses ends in the same sign-in step.
        standIn.pointApp(app, StandIn.DEVICE_ID);
        // Both tokens refused, the access token as expired and the refresh token as bogus, end at
        // the same device-code step as having no token.
        client(EXPIRED, "bogus").getUserInfo(new Call<>());
        assertEquals("device 1", awaitSignIn());

        // A device already bound to a user gets its tokens from auth/info and the call goes on.
        standIn.pointApp(app, "bound-device");
        // ok() passes only if the call succeeds, so this also checks that the first request goes
        // on once auth/info has supplied tokens.
        UserInfo bound = ok(client(null, null)::getUserInfo);
        assertEquals("ivanov", bound.getUsername());
        // The tokens from auth/info reach onNewTokens exactly once, as a refresh would.
        assertEquals(1, newTokens.size());
        assertTrue(signIn.isEmpty());

        // When the auth/info step itself fails (no server there), the general sign-in screen opens.
        int closedPort;
        // Binding port 0 takes a free port and closing the socket frees it again, which gives a
        // local port that most likely has nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // api_url is rewritten after pointApp, so the next client's calls and its auth/info step
        // are expected to fail to connect.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("api_url", "http://127.0.0.1:" + closedPort + "/api/v4.0/").commit();
        client(null, null).getUserInfo(new Call<>());
        // With auth/info itself failing, only the general handle() step is expected, not a
        // dealer-specific one.
        assertEquals("handle", awaitSignIn());
    }

    @Test
    public void errorsReachOnFailureAsTheVolleyError() {
        EtvRestClient client = client(EXPIRED, REFRESH);
        // A first successful call does the refresh, so the refresh traffic is out of busy before
        // the list is cleared.
        ok(client::getUserInfo);
        busy.clear();

        // Live channel 7 is not allowed for the user.
        Throwable forbidden = EtvRestClientTest.<String>fails(cb -> client.getLiveWatchUrl(7L, "mp4", 800, "hls", "Europe/Moscow", false, cb));
        // A 403 reaches onFailure as Volley's own AuthFailureError, with the status code still
        // readable from networkResponse.
        assertTrue(forbidden instanceof AuthFailureError);
        assertEquals(HttpURLConnection.HTTP_FORBIDDEN, ((VolleyError) forbidden).networkResponse.statusCode);

        // A sort field the server rejects gives 400, which Volley reports as ServerError.
        Throwable badSort = EtvRestClientTest.<ItemPage<Media>>fails(cb -> client.getArchive(null, 1, 20, "bogus", "desc", null, cb));
        assertTrue(badSort instanceof ServerError);
        assertEquals(HttpURLConnection.HTTP_BAD_REQUEST, ((VolleyError) badSort).networkResponse.statusCode);

        // Each failure sits between its own busy and idle, with the error event before the idle.
        assertEquals(Arrays.asList("busy", "AuthFailureError", "idle", "busy", "ServerError", "idle"), busy);
    }

    @Test
    public void busyListenerBracketsTheRequestsInFlight() {
        EtvRestClient client = client(EXPIRED, REFRESH);
        ok(client::getUserInfo);
        busy.clear();

        Call<ItemPage<Media>> editors = new Call<>();
        Call<ItemPage<Media>> featured = new Call<>();
        Call<UserInfo> user = new Call<>();
        client.getEditorsChoice(1, 20, editors);
        client.getFeatured(1, 20, featured);
        client.getUserInfo(user);
        // Three calls are in flight but only one busy event is recorded: the listener is told busy
        // when the first request starts, not for each request.
        assertEquals(Collections.singletonList("busy"), busy);
        assertTrue(StandIn.settle(() -> editors.done && featured.done && user.done, WAIT));
        // A single idle after the last of the three replies.
        assertEquals(Arrays.asList("busy", "idle"), busy);

        // A call that waits for a refresh stays busy through it.
        busy.clear();
        // A new client with the expired token, so this getUserInfo goes through refusal, refresh
        // and retry.
        EtvRestClient expired = client(EXPIRED, REFRESH);
        ok(expired::getUserInfo);
        assertEquals("busy", busy.get(0));
        assertEquals("idle", busy.get(busy.size() - 1));
        // Exactly one busy and one idle around all of that: the refresh and the retry never end
        // the busy span on their own.
        assertEquals(1, Collections.frequency(busy, "busy"));
        assertEquals(1, Collections.frequency(busy, "idle"));
    }

    @Test
    public void nullParametersAreLeftOut() {
        EtvRestClient client = client(EXPIRED, REFRESH);

        // Null sort, order and letter are expected to be dropped from the query; the archive is
        // then paged with the server's defaults, here 5 items with more after.
        ItemPage<Media> archive = ok(cb -> client.getArchive(null, 1, 5, null, null, null, cb));
        assertEquals(5, archive.getItems().size());
        assertTrue(archive.hasNext());
        // An empty letter is no filter either.
        ItemPage<Media> noLetter = ok(cb -> client.getNewArrivals(null, 1, 50, "on_air", "desc", "", cb));
        assertFalse(noLetter.getItems().isEmpty());

        // A null category means every channel, 7 in the data.
        List<LiveChannel> allCategories = ok(cb -> client.getLiveChannelListV2("Europe/Moscow", null, cb));
        assertEquals(7, allCategories.size());
        // With every filter null the four genres the data holds come back.
        List<Genre> topGenres = ok(cb -> client.getGenreList(null, null, false, cb));
        assertEquals(4, topGenres.size());
    }

    @Test
    public void isBookmarkedFollowsAddAndRemove() {
        EtvRestClient client = client(EXPIRED, REFRESH);

        // Each step asks the server again, so the sequence shows that add and remove change what
        // isBookmarked reports next.
        assertEquals(Boolean.FALSE, answer(cb -> client.isBookmarked(1L, cb)));
        assertEquals(Boolean.TRUE, answer(cb -> client.addToBookmarks(1L, cb)));
        assertEquals(Boolean.TRUE, answer(cb -> client.isBookmarked(1L, cb)));
        assertEquals(Boolean.TRUE, answer(cb -> client.removeFromBookmarks(1L, cb)));
        assertEquals(Boolean.FALSE, answer(cb -> client.isBookmarked(1L, cb)));
    }

    @Test
    public void listsTakeTheEntriesTheScreensAdd() {
        EtvRestClient client = client(EXPIRED, REFRESH);

        // add(0, ...) on each returned list fails if the list cannot be changed, and the screens
        // insert an all-entries item at the top in just this way.
        List<LiveCategory> categories = ok(client::getLiveCategoryList);
        categories.add(0, new LiveCategory(null, "Все каналы"));
        List<Genre> genres = ok(cb -> client.getGenreList(null, null, false, cb));
        genres.add(0, new Genre(null, "..", 0L));
        List<BookmarkFolder> folders = ok(client::getBookmarkFolders);
        folders.add(0, new BookmarkFolder(null, "Все", 0));

        // Favourites first, as the live list sorts them.
        List<LiveChannel> channels = ok(cb -> client.getLiveChannelListV2("Europe/Moscow", null, cb));
        // Sorting needs a changeable list too; the comparator puts true before false, and
        // List.sort is stable, so channels 1 and 4 lead in their list order.
        channels.sort((l, r) -> Boolean.compare(r.isFavorite(), l.isFavorite()));
        assertEquals(Arrays.asList(1L, 4L), Arrays.asList(channels.get(0).getId(), channels.get(1).getId()));
    }

    @Test
    public void messageAndDeviceSettingsNeedNoToken() {
        // No tokens, and these two calls must still succeed without any sign-in step.
        EtvRestClient client = client(null, null);

        HardcodedMessage message = ok(client::getHardcodedMessage);
        assertEquals(3, message.id);
        assertFalse(message.message.isEmpty());
        DeviceSettings settings = ok(client::getDeviceSettings);
        assertEquals(7, settings.getTimezones().size());
        // The watcher URL points at the StandIn server's own port, as standIn.url builds it.
        assertEquals(standIn.url("watcher/status.json"), settings.getWatcher().getUrl());
        assertTrue(signIn.isEmpty());
    }

    @Test
    public void liveScheduleStaysCachedPerDayChannelAndZone() {
        EtvRestClient client = client(EXPIRED, REFRESH);
        List<LiveScheduleItem> schedule = ok(cb -> client.getLiveScheduleListV2("Europe/Moscow", 1L, null, cb));
        LocalDate today = LocalDate.now();
        // The key is built from the day, the channel id and the zone; the two lookups below show
        // that changing the zone or the day gives another key.
        String key = ApiConnector.getLiveScheduleKeyName(today, 1L, "Europe/Moscow");

        ApiConnector.saveResponseCache(key, schedule);
        // assertSame: the cache hands back the very object that was saved.
        assertSame(schedule, ApiConnector.retrieveResponseFromCache(key));
        assertNull(ApiConnector.retrieveResponseFromCache(ApiConnector.getLiveScheduleKeyName(today, 1L, "Europe/Berlin")));
        assertNull(ApiConnector.retrieveResponseFromCache(
                ApiConnector.getLiveScheduleKeyName(today.plusDays(1), 1L, "Europe/Moscow")));

        // clearCache removes every entry, this key included.
        ApiConnector.clearCache();
        assertNull(ApiConnector.retrieveResponseFromCache(key));
    }

    @Test
    public void parsedValuesAreWhatTheScreensShow() {
        EtvRestClient client = client(EXPIRED, REFRESH);
        long now = System.currentTimeMillis();
        // Milliseconds in one day.
        long day = 86400000L;

        // Media 101 is the first episode of container 44: 2700 s long, on air 45 days ago.
        Media episode = ok(cb -> client.getMediaById(101L, cb));
        // duration is read as minutes: 2700 s / 60 = 45.
        assertEquals(45, episode.duration);
        // Within 60000 ms of now minus 45 days, as the data keeps air dates relative to the
        // current time.
        assertEquals(now - 45 * day, episode.on_air.getTime(), 60000);
        assertEquals(Long.valueOf(44), episode.parent);
        assertNull(episode.prevItem);
        assertEquals(Long.valueOf(102), episode.nextItem);
        assertEquals(0, episode.resume);

        Media film = ok(cb -> client.getMediaById(1L, cb));
        assertNull(film.parent);
        assertNull(film.nextItem);
        assertEquals(Media.MediaType.MediaObject, film.type);
        Media series = ok(cb -> client.getMediaById(44L, cb));
        assertEquals(Media.MediaType.Container, series.type);
        assertEquals(45, series.childrenCount);

        List<LiveChannel> newsChannels = ok(cb -> client.getLiveChannelListV2("Europe/Moscow", 1L, cb));
        LiveChannel news = newsChannels.get(0);
        // 172800 s is 172800 / 3600 = 48 hours of schedule allowed before now.
        assertEquals(172800, news.getAllowedScheduleOffsetBefore());
        assertPlaysNow(news.getCurrentShow().startTime, news.getCurrentShow().endTime);

        List<LiveScheduleItem> schedule = ok(cb -> client.getLiveScheduleListV2("Europe/Moscow", 1L, null, cb));
        LiveScheduleItem current = null;
        // The last item flagged currentShow is kept; the test only needs one to exist and to be
        // playing now.
        for (LiveScheduleItem item : schedule) {
            if (item.currentShow) {
                current = item;
            }
        }
        assertNotNull(current);
        assertPlaysNow(current.startTime, current.finishTime);
    }

    // ---- helpers

    /** A client configured the way EtvActivity.setupEtvClient does it, with recording listeners. */
    private EtvRestClient client(String accessToken, String refreshToken) {
        Context app = RuntimeEnvironment.getApplication();
        // Each client gets its own Volley queue, so clients made in one test share no pending
        // requests.
        RequestQueue queue = Volley.newRequestQueue(app);
        queues.add(queue);
        EtvRestClient client = new EtvRestClient();
        client.setAccessToken(accessToken);
        client.setRefreshToken(refreshToken);
        client.setAppVersion(DeviceUtils.appVersion(app));
        client.setDeviceId(DeviceUtils.deviceId(app));
        client.setSdkVersion(DeviceUtils.sdkVersion());
        // The handler only records what it is told, as text in signIn or as a token pair in
        // newTokens, so tests compare plain values.
        client.setOnUnauthHandler(new OnUnauthenticatedHandler() {
            @Override
            public void handle() {
                signIn.add("handle");
            }

            @Override
            public void onNewTokens(String access, String refresh) {
                newTokens.add(new String[] {access, refresh});
            }

            @Override
            public void onDeviceCodeAuthRequired(Dealer dealer) {
                signIn.add("device " + dealer.id);
            }

            @Override
            public void onDealerAuthRequired(Dealer dealer) {
                signIn.add("dealer " + dealer.id);
            }
        });
        client.setBusyListener(new BusyListener() {
            @Override
            public void onBusy() {
                busy.add("busy");
            }

            @Override
            public void onIdle() {
                busy.add("idle");
            }

            @Override
            public void onVolleyError(VolleyError volleyError) {
                // The error's simple class name is what errorsReachOnFailureAsTheVolleyError
                // compares with.
                busy.add(volleyError.getClass().getSimpleName());
            }
        });
        client.setRequestQueue(queue);
        return client;
    }

    /**
     * Holds the one outcome of a request; done is what run waits on.
     */
    private static class Call<T> extends ApiCallback<T> {
        T result;
        Throwable failure;
        boolean done;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            done = true;
        }

        @Override
        public void onFailure(Throwable t) {
            failure = t;
            done = true;
        }
    }

    /**
     * Starts the request with a fresh Call and waits up to WAIT for either outcome; a call that
     * never answers fails with "no reply".
     */
    private static <T> Call<T> run(Consumer<ApiCallback<T>> request) {
        Call<T> call = new Call<>();
        request.accept(call);
        assertTrue("no reply", StandIn.settle(() -> call.done, WAIT));
        return call;
    }

    /**
     * Fails the test on any failure and returns the result, which may still be null if the call
     * succeeded with null.
     */
    private static <T> T ok(Consumer<ApiCallback<T>> request) {
        Call<T> call = run(request);
        assertNull(call.failure);
        return call.result;
    }

    /**
     * Only fixes T as Boolean, so the lambdas in isBookmarkedFollowsAddAndRemove need no type
     * argument.
     */
    private static Boolean answer(Consumer<ApiCallback<Boolean>> request) {
        return ok(request);
    }

    /**
     * Returns the failure for the caller to check its type; a success fails the test here.
     */
    private static <T> Throwable fails(Consumer<ApiCallback<T>> request) {
        Call<T> call = run(request);
        assertNotNull(call.failure);
        return call.failure;
    }

    /** Waits for the next sign-in step the handler is sent to, and takes it off the list. */
    private String awaitSignIn() {
        assertTrue("no sign-in", StandIn.settle(() -> !signIn.isEmpty(), WAIT));
        // Exactly one step must be recorded: two would mean the handler was sent to sign in twice
        // for one call.
        assertEquals(1, signIn.size());
        // Removing it leaves signIn empty for the next awaitSignIn or isEmpty check.
        return signIn.remove(0);
    }

    /** Holds the main thread until the given number of replies wait in its queue. */
    private static void awaitQueued(int count) {
        // The main looper is paused under Robolectric, so replies posted to it wait in its queue,
        // and the queue size counts how many have come back.
        ShadowPausedMessageQueue queue = (ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
        long end = System.currentTimeMillis() + WAIT;
        // Sleeps in 10 ms steps until count messages wait or WAIT runs out; a timeout does not
        // fail here, the settle that follows it does.
        while (queue.internalGetSize() < count && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early without failing.
                return;
            }
        }
    }

    /** The show plays now, give or take the seconds the calls took. */
    private static void assertPlaysNow(Date start, Date end) {
        long now = System.currentTimeMillis();
        // Ten seconds of slack on each side: the start may be up to now + 10 s and the end must
        // come after now - 10 s.
        assertTrue(start.getTime() <= now + 10000 && end.getTime() > now - 10000);
    }

    private static List<Long> ids(List<Media> media) {
        List<Long> ids = new ArrayList<>();
        for (Media m : media) {
            ids.add(m.id);
        }
        return ids;
    }
}
