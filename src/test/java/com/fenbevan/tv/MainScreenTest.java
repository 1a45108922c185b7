/*
 * Robolectric tests that drive the app's main screen against a local HTTP server started by
 * StandIn for each test, signed in with an access token fetched from that server in setUp and
 * stored in the default SharedPreferences. Tests build the screen through launch or startMain,
 * which record the controller and the activity, and then wait through await, which polls
 * StandIn.settle and fails with a named reason. awaitIdle counts a request as finished once the
 * "busy_fragment" dialog is gone. rows and column read every adapter item, not just the rows laid
 * out on screen. tearDown stops each launched activity's Volley queue before stopping the server
 * and resetting RoboGuice.
 */
package com.fenbevan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;
import com.fenbevan.api.domain.LiveChannel;
import com.fenbevan.api.domain.Media;
import com.fenbevan.api.domain.Timezone;
import com.fenbevan.tv.util.VersionUtils;
import com.google.inject.AbstractModule;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;
import roboguice.inject.ContextSingleton;

/**
 * The main screen (DorrilioActivity, TvMainActivity) against the API stand-in, signed in as
 * the data file's user ivanov: start-up, busy and network feedback, the live list with its
 * categories and zones, the catalogue, bookmarks and history, and search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class MainScreenTest {

    /**
     * City names in the order the tests expect, both in Constants.LIVE_TIMEZONES after start-up
     * and in the zone picker's list.
     */
    private static final List<String> ZONES = Arrays.asList("Калининград", "Москва", "Екатеринбург",
            "Новосибирск", "Владивосток", "Берлин", "Нью-Йорк");

    /**
     * The HTTP server of the current test, started fresh in setUp and stopped in tearDown; every
     * URL the app and http() use is built from it.
     */
    private StandIn standIn;
    private Application app;
    private SharedPreferences prefs;
    private String accessToken;
    /**
     * Controller of the most recent launch only; the pause and resume calls in the tests act on
     * that activity, so a second launch redirects them.
     */
    private ActivityController<? extends DorrilioActivity> controller;
    /**
     * Every activity built during the test, kept so that tearDown can reach each one's injector
     * and stop its queue.
     */
    private final List<Activity> launched = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // Points the application at this server, with the fixed device id, before any activity is
        // built, because activities read their settings when they start.
        standIn.pointApp(app, StandIn.DEVICE_ID);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Signs in directly over HttpURLConnection before the app runs; http asserts a 200 reply,
        // so a failing token call stops the test here rather than later inside the UI.
        accessToken = new JSONObject(http("POST", "oauth/token.json",
                "grant_type=refresh_token&refresh_token=refresh-ivanov", null)).getString("access_token");
        // commit() rather than apply() writes the tokens synchronously, so the activity built next
        // already finds itself signed in.
        prefs.edit().putString("oauth_access_token", accessToken)
                .putString("oauth_refresh_token", "refresh-ivanov").commit();
    }

    @After
    public void tearDown() {
        // Replies of this test must not reach the next one.
        for (Activity activity : launched) {
            // Each activity's injector hands out its own queue; stopping it keeps replies that are
            // still in flight from running their callbacks after the server and injectors are
            // gone.
            RoboGuice.getInjector(activity).getInstance(RequestQueue.class).stop();
        }
        standIn.stop();
        // Clears injectors and any overrides, such as the one oneRequestAtATime installs, so the
        // next test starts with the default bindings.
        RoboGuice.Util.reset();
    }

    // ---- start-up

    @Test
    public void startUpShowsTheServerMessageOnceLoadsSettingsAndSavesTheUser() {
        // Adds a zone that the server does not list; because the assertion below expects exactly
        // ZONES, start-up has to replace the static list rather than append to it.
        Constants.LIVE_TIMEZONES.add(new Timezone("Лондон", "London", "Europe/London", true, 0));

        DorrilioActivity activity = startMain(TvMainActivity.class);

        // ShadowDialog.getShownDialogs collects dialogs across the whole test, so this count is
        // cumulative and is checked again after the second launch below.
        assertEquals(1, serverMessagesShown());
        assertEquals(3L, prefs.getLong("last_hardcoded_message", 0));
        List<String> zones = new ArrayList<>();
        for (Timezone tz : Constants.LIVE_TIMEZONES) {
            zones.add(tz.getCityName());
        }
        assertEquals(ZONES, zones);
        assertEquals("Все > Прямой эфир", activity.getBreadCrumb().getText().toString());
        assertEquals(View.VISIBLE, activity.getLiveChannelListView().getVisibility());
        assertEquals("ivanov", prefs.getString("user_name", null));
        assertEquals("v3.34", ((TextView) activity.findViewById(R.id.versionText)).getText().toString());
        // Launching TvMainActivity, rather than DorrilioActivity, is what this flag is expected to
        // follow.
        assertTrue(prefs.getBoolean("is_tv", false));
        // Start-up schedules a repeating alarm: its interval must be six hours and its
        // PendingIntent must target AutoUpdateService.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(6 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        assertEquals(AutoUpdateService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // A second start with the same preferences: the stored last_hardcoded_message value must
        // keep the server message from showing again, so the count stays at one.
        startMain(DorrilioActivity.class);
        assertEquals(1, serverMessagesShown());
    }

    @Test
    public void whatsNewShowsOncePerVersion() {
        Activity first = launch(DorrilioActivity.class);
        // The first launch shows the dialog and records the running version, "3.34", as the one
        // already seen.
        assertNotNull(fragment(first, "whats_new"));
        assertEquals("3.34", prefs.getString("whats_new_version", null));

        // With that version stored, a second launch shows no dialog.
        assertNull(fragment(launch(DorrilioActivity.class), "whats_new"));

        // Versions compare by number: 3.9 is older than 3.34.
        prefs.edit().putString("whats_new_version", "3.9").commit();
        // Numerically, 3.9 < 3.34 because 9 < 34 in the second part, so the stored version counts
        // as older and the dialog shows again; a plain string comparison would rank "3.9" above
        // "3.34".
        assertNotNull(fragment(launch(DorrilioActivity.class), "whats_new"));
    }

    // ---- busy and network feedback

    @Test
    public void busyDialogShowsWhileARequestRuns() {
        DorrilioActivity activity = startMain(DorrilioActivity.class);

        activity.findViewById(R.id.mainPageBtn).performClick();
        // Commits the busy fragment immediately, so it can be found while the request is still
        // pending and before any reply is handled.
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment busy = fragment(activity, "busy_fragment");
        // While the request runs, the busy fragment must be wrapping a ProgressDialog that is
        // visible.
        assertTrue(busy.getDialog() instanceof ProgressDialog && busy.getDialog().isShowing());

        awaitIdle(activity);
        // After the reply, the dialog may be either null or hidden; both count as gone.
        assertFalse(busy.getDialog() != null && busy.getDialog().isShowing());
        assertEquals(8, rows(activity.getMediaGridView()).size());
    }

    @Test
    public void noConnectionShowsAToast() throws Exception {
        // StandIn.freePort gives a port for the API URL, and connecting to it is expected to fail,
        // so the app's requests take the no-network path.
        prefs.edit().putString("api_url", "http://127.0.0.1:" + StandIn.freePort() + "/api/v4.0/").commit();

        launch(DorrilioActivity.class);

        String expected = app.getString(R.string.no_network_error_description);
        // The toast arrives asynchronously after the failed connection, so the check polls rather
        // than asserting right after launch.
        await(() -> expected.equals(ShadowToast.getTextOfLatestToast()), "the no-network toast");
    }

    // ---- live list

    @Test
    public void liveListShowsCategoriesAndTheStoredCategoryWithFavouritesFirst() throws Exception {
        // Marks channel 7 as a favourite on the server, before start-up, through the user's own
        // token.
        http("POST", "live/favorites/7.json", "", accessToken);
        // Stored category 3 and the Vladivostok zone must be restored at start-up instead of the
        // defaults, which the assertions below check.
        prefs.edit().putLong("live_category_id", 3).putString("live_category_name", "Детские")
                .putString("live_tz_name", "Asia/Vladivostok").commit();
        // One request at a time: the channels reply always comes before the categories reply, which
        // must leave the live list on screen.
        oneRequestAtATime();

        DorrilioActivity activity = startMain(DorrilioActivity.class);

        // The menu shows the server's categories, with an "all channels" entry first.
        assertEquals(Arrays.asList("Все каналы", "Новости", "Кино", "Детские"), rows(activity.getMenuListView()));
        assertEquals(View.VISIBLE, activity.getLiveChannelListView().getVisibility());
        // Only the two channels of the stored category appear, with "Мульт", the favourite channel
        // 7, ahead of the other.
        assertEquals(Arrays.asList("Мульт", "Детский мир"), rows(activity.getLiveChannelListView()));
        // The button shows the city name matching the stored tz name, not the tz id itself.
        assertEquals("Владивосток", activity.getTimezoneBtn().getText().toString());
    }

    @Test
    public void liveListShowsEachChannelsOwnLogo() {
        GridView list = startMain(DorrilioActivity.class).getLiveChannelListView();
        // Only laid-out children have views to inspect, so the loop needs at least one.
        assertTrue(list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView thumb = list.getChildAt(i).findViewById(R.id.thumb);
            // Child indices are relative to the first visible position, so the offset maps each
            // child back to its adapter item.
            long id = ((LiveChannel) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).getId();
            // Reads the image view's private mUrl field through reflection: the requested URL must
            // contain the channel's own id, so no logo is reused between rows.
            assertEquals(standIn.url("app/live/240x150/" + id + ".png?1"), ReflectionHelpers.getField(thumb, "mUrl"));
            // Waits until the loading placeholder has been replaced, meaning the logo request for
            // that id got an answer.
            await(() -> shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.loading_thumb, "the logo of " + id);
        }
    }

    // ---- live zone and category

    @Test
    public void liveZoneAndCategoryAreStoredAndReloadTheList() {
        DorrilioActivity activity = startMain(DorrilioActivity.class);
        GridView live = activity.getLiveChannelListView();
        assertEquals(Arrays.asList("Новости 24", "Кинохит", "Мир новостей", "Вести Дальнего Востока",
                "Ретро кино", "Детский мир", "Мульт"), rows(live));
        assertEquals("Москва", activity.getTimezoneBtn().getText().toString());
        // The current show times under Moscow time, kept to compare with the times after the zone
        // change.
        List<String> moscowTimes = column(live, R.id.time);

        activity.getTimezoneBtn().performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // The zone dialog's list is not exposed, so it is found by searching the dialog's view
        // tree for the first ListView.
        ListView zones = find(fragment(activity, "timezone").getDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(ZONES, rows(zones));
        clickRow(zones, "Нью-Йорк");
        awaitIdle(activity);
        // The chosen zone is stored by its tz id, while the button shows its city name.
        assertEquals("America/New_York", prefs.getString("live_tz_name", null));
        assertEquals("Нью-Йорк", activity.getTimezoneBtn().getText().toString());
        // Picking a zone dismisses the dialog and removes its fragment.
        assertNull(fragment(activity, "timezone"));
        // The channels' current shows are those of New York now.
        assertNotEquals(moscowTimes, column(live, R.id.time));

        clickRow(activity.getMenuListView(), "Кино");
        awaitIdle(activity);
        // Picking a category from the menu stores its id, which is the value the live list test
        // above restores at start-up.
        assertEquals(2L, prefs.getLong("live_category_id", 0));
        assertEquals(Arrays.asList("Кинохит", "Ретро кино"), rows(live));
    }

    // ---- watching a live channel from the list

    @Test
    public void liveChannelPlaysZapsByThePlayersKeyAndRefusalsToast() {
        DorrilioActivity activity = startMain(DorrilioActivity.class);
        GridView live = activity.getLiveChannelListView();

        // Channel 7 is not in the user's package: the stand-in refuses its stream with 403.
        clickRow(live, "Мульт");
        // The 403 refusal produces a dedicated toast and no player start.
        await(() -> app.getString(R.string.live_stream_error_403).equals(ShadowToast.getTextOfLatestToast()),
                "the refusal toast");

        clickRow(live, "Новости 24");
        // The Intent used to launch the player for the clicked channel.
        Intent player = StandIn.nextStarted(5000);
        assertEquals(LivePlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player gets the whole LiveChannel as a Parcelable extra, not only an id.
        assertEquals("Новости 24", ((LiveChannel) player.getParcelableExtra("live_channel")).getName());

        // The player closed with DOWN: the next channel plays.
        shadowOf(activity).receiveResult(player, Activity.RESULT_OK,
                new Intent().putExtra("keyCode", KeyEvent.KEYCODE_DPAD_DOWN));
        Intent next = StandIn.nextStarted(5000);
        assertEquals("Кинохит", ((LiveChannel) next.getParcelableExtra("live_channel")).getName());

        // Back from the player, the list reloads only once its schedule is over 300 s old.
        Adapter loaded = live.getAdapter();
        // 290 s old is within the 300 s limit, so pause and resume must leave the very same
        // adapter in place.
        activity.setLastTsScheduleLoaded(System.currentTimeMillis() / 1000 - 290);
        controller.pause().resume();
        awaitIdle(activity);
        // Identity check: a reload installs a new adapter object, even when it has the same
        // content.
        assertTrue(loaded == live.getAdapter());
        clickRow(live, "Кинохит");
        // 301 s old is past the limit, so this resume must replace the adapter.
        activity.setLastTsScheduleLoaded(System.currentTimeMillis() / 1000 - 301);
        controller.pause().resume();
        // The reload waits for a server reply, so the check polls.
        await(() -> loaded != live.getAdapter(), "the live list to reload");
    }

    // ---- catalogue

    @Test
    public void mainPageListsOpenFromTheSubmenuAndPageByDpad() {
        DorrilioActivity activity = startMain(DorrilioActivity.class);
        GridView grid = activity.getMediaGridView();

        activity.findViewById(R.id.mainPageBtn).performClick();
        awaitIdle(activity);
        assertEquals(Arrays.asList("Выбор редакции", "Стоит посмотреть", "Лучшая 100", "Лучшее за 7 дней",
                "Последние поступления", "Сейчас смотрят", "Персональные рекомендации"),
                rows(activity.getMenuListView()));
        // Opening the main page selects its first list, and the breadcrumb names that list.
        assertEquals("Все > Выбор редакции", activity.getBreadCrumb().getText().toString());
        assertEquals(Arrays.asList("Ирония судьбы, или С лёгким паром!", "Москва слезам не верит", "Солярис",
                "Сталкер", "Склифосовский", "Тихий Дон", "9 рота", "Движение вверх"), rows(grid));

        clickRow(activity.getMenuListView(), "Последние поступления");
        awaitIdle(activity);
        assertEquals("Все > Последние поступления", activity.getBreadCrumb().getText().toString());
        // The pagination text is "current / total".
        assertEquals("1 / 3", pagination(activity));
        List<String> firstPage = rows(grid);

        // DOWN on cell 19 turns to page 2; the first item of that page is checked below.
        pressKey(activity, grid, 19, KeyEvent.KEYCODE_DPAD_DOWN);
        awaitIdle(activity);
        assertEquals("2 / 3", pagination(activity));
        assertEquals("Ёлки", rows(grid).get(0));

        // UP on cell 0 turns back to page 1, and the same items must come back in the same order.
        pressKey(activity, grid, 0, KeyEvent.KEYCODE_DPAD_UP);
        awaitIdle(activity);
        assertEquals("1 / 3", pagination(activity));
        assertEquals(firstPage, rows(grid));
    }

    @Test
    public void archiveDrillsDownByGenreAndPagesByButtons() {
        DorrilioActivity activity = startMain(DorrilioActivity.class);
        GridView menu = activity.getMenuListView();
        GridView grid = activity.getMediaGridView();

        activity.findViewById(R.id.ArchiveBtn).performClick();
        awaitIdle(activity);
        assertEquals("Все > Архив по жанрам", activity.getBreadCrumb().getText().toString());
        List<String> genres = Arrays.asList("Фильмы", "Сериалы", "Мультфильмы", "Документальные");
        assertEquals(genres, rows(menu));
        // The archive root already lists all media, three pages of it.
        assertEquals("1 / 3", pagination(activity));

        List<String> firstPage = rows(grid);
        activity.getNextPageBtn().performClick();
        awaitIdle(activity);
        assertEquals("2 / 3", pagination(activity));
        assertEquals("Ёлки", rows(grid).get(0));
        activity.getPrevPageBtn().performClick();
        awaitIdle(activity);
        assertEquals("1 / 3", pagination(activity));
        // On the first page the previous-page button is disabled.
        assertFalse(activity.getPrevPageBtn().isEnabled());
        assertEquals(firstPage, rows(grid));

        clickRow(menu, "Фильмы");
        awaitIdle(activity);
        assertEquals("Все > Архив по жанрам > Фильмы", activity.getBreadCrumb().getText().toString());
        // A genre with subgenres shows ".." first, which leads back up one level.
        assertEquals(Arrays.asList("..", "Комедии", "Драмы", "Боевики", "Фантастика"), rows(menu));
        assertEquals("1 / 2", pagination(activity));

        // A genre without subgenres keeps its parent's menu; the next one chosen there replaces it.
        clickRow(menu, "Комедии");
        awaitIdle(activity);
        clickRow(menu, "Драмы");
        awaitIdle(activity);
        assertEquals("Все > Архив по жанрам > Фильмы > Драмы", activity.getBreadCrumb().getText().toString());
        // The grid shows only the Драмы genre, not the previously chosen Комедии.
        assertEquals(Arrays.asList("Generation П", "Высоцкий. Спасибо, что живой", "Движение вверх", "Легенда №17",
                "Левиафан", "12", "72 метра", "9 рота", "Москва слезам не верит"), rows(grid));

        // Two steps up from Драмы, which replaced Комедии at the same level, lead back to the
        // genre list.
        clickRow(menu, "..");
        awaitIdle(activity);
        clickRow(menu, "..");
        awaitIdle(activity);
        assertEquals("Все > Архив по жанрам", activity.getBreadCrumb().getText().toString());
        assertEquals(genres, rows(menu));
    }

    @Test
    public void newArrivalsAndChannelListsShowOnlyTheirMedia() {
        DorrilioActivity activity = startMain(DorrilioActivity.class);
        GridView menu = activity.getMenuListView();
        GridView grid = activity.getMediaGridView();

        activity.findViewById(R.id.newArrivalsBtn).performClick();
        awaitIdle(activity);
        assertEquals("Все > Новинки по жанрам", activity.getBreadCrumb().getText().toString());
        // The titleCount view of each genre row shows its number of new titles.
        assertEquals(Arrays.asList("1", "3", "6", "5"), column(menu, R.id.titleCount));
        // The grid holds every new arrival at once, fifteen items.
        assertEquals(15, rows(grid).size());

        activity.findViewById(R.id.ArchiveChannelsBtn).performClick();
        awaitIdle(activity);
        assertEquals("Все > Архив по каналам", activity.getBreadCrumb().getText().toString());
        assertEquals(Arrays.asList("Первый", "Россия", "Культура"), rows(menu));
        clickRow(menu, "Культура");
        awaitIdle(activity);
        assertEquals("Все > Архив по каналам > Культура", activity.getBreadCrumb().getText().toString());
        assertEquals(Arrays.asList("..", "Фильмы", "Мультфильмы", "Документальные"), rows(menu));
        // Choosing a channel lists its subgenres under ".." and fills the grid with that channel's
        // media.
        assertEquals(16, rows(grid).size());
        // Collapsing the channel column into a set shows that every item belongs to Культура.
        assertEquals(Collections.singleton("Культура"), new HashSet<>(column(grid, R.id.channel)));

        activity.findViewById(R.id.ChannelsBtn).performClick();
        awaitIdle(activity);
        assertEquals("Все > Новинки по каналам", activity.getBreadCrumb().getText().toString());
        clickRow(menu, "Первый");
        awaitIdle(activity);
        assertEquals(Arrays.asList("Семнадцать мгновений весны", "Место встречи изменить нельзя", "Тайны Кремля",
                "Великая Отечественная", "Холоп"), rows(grid));
    }

    @Test
    public void filterSortsByNameAndFiltersByLetter() {
        DorrilioActivity activity = startMain(DorrilioActivity.class);
        activity.findViewById(R.id.ArchiveBtn).performClick();
        awaitIdle(activity);
        // The catalogue lists offer the sort and filter button; history hides it, as checked
        // further down.
        assertEquals(View.VISIBLE, activity.getSortButton().getVisibility());

        // Ascending by name, limited to titles starting with С: five results, all on a single
        // page.
        filter(activity, "Название", "По возрастанию", "С");
        assertEquals(Arrays.asList("Семнадцать мгновений весны", "Склифосовский", "Служебный роман", "Солярис",
                "Сталкер"), rows(activity.getMediaGridView()));
        assertEquals("1 / 1", pagination(activity));

        // The "0-9" letter keeps titles starting with a digit, ordered by name.
        filter(activity, "Название", "По возрастанию", "0-9");
        assertEquals(Arrays.asList("12", "72 метра", "9 рота"), rows(activity.getMediaGridView()));

        // "A-Z" keeps Latin titles; descending order puts S before G.
        filter(activity, "Название", "По убыванию", "A-Z");
        assertEquals(Arrays.asList("S.O.S. над тайгой", "Generation П"), rows(activity.getMediaGridView()));
    }

    // ---- bookmarks and history

    @Test
    public void bookmarksShowFoldersAndEachFoldersItems() {
        DorrilioActivity activity = startMain(DorrilioActivity.class);
        GridView menu = activity.getMenuListView();
        GridView grid = activity.getMediaGridView();
        List<String> all = Arrays.asList("Москва слезам не верит", "Солярис", "Брат", "Склифосовский", "Тихий Дон");

        activity.findViewById(R.id.BookmarksBtn).performClick();
        awaitIdle(activity);
        assertEquals("Все > Избранное", activity.getBreadCrumb().getText().toString());
        assertEquals(Arrays.asList("Все", "Кино", "Сериалы"), rows(menu));
        // The "Все" folder row has an empty count, while the other folders show how many items
        // each holds.
        assertEquals(Arrays.asList("", "3", "2"), column(menu, R.id.titleCount));
        assertEquals(all, rows(grid));

        clickRow(menu, "Сериалы");
        awaitIdle(activity);
        assertEquals("Все > Избранное > Сериалы", activity.getBreadCrumb().getText().toString());
        assertEquals(Arrays.asList("Склифосовский", "Тихий Дон"), rows(grid));

        // Choosing "Все" returns to the bookmarks root and lists every item again.
        clickRow(menu, "Все");
        awaitIdle(activity);
        assertEquals("Все > Избранное", activity.getBreadCrumb().getText().toString());
        assertEquals(all, rows(grid));
    }

    @Test
    public void watchHistoryShowsWatchedMedia() {
        DorrilioActivity activity = startMain(DorrilioActivity.class);

        activity.findViewById(R.id.WatchHistoryBtn).performClick();
        awaitIdle(activity);
        assertEquals("Все > История просмотров", activity.getBreadCrumb().getText().toString());
        // Watched items, episodes included, in the order the server returns them.
        assertEquals(Arrays.asList("Служебный роман", "Склифосовский", "Склифосовский. Серия 1"),
                rows(activity.getMediaGridView()));
        assertEquals(View.GONE, activity.getSortButton().getVisibility());
    }

    @Test
    public void aRowReusedForMediaWithoutPictureOrChannelShowsNeitherOfTheMediaBefore() {
        DorrilioActivity activity = startMain(DorrilioActivity.class);
        activity.findViewById(R.id.WatchHistoryBtn).performClick();
        awaitIdle(activity);
        GridView grid = activity.getMediaGridView();
        View row = grid.getChildAt(0);
        ImageView thumb = row.findViewById(R.id.thumb);
        // The first row's picture has to load before its reuse below can show whether the adapter
        // clears it.
        await(() -> shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.loading_thumb, "the picture");
        assertEquals("Первый", ((TextView) row.findViewById(R.id.channel)).getText().toString());

        // Clears the second item's picture and channel in place, then binds that item into the
        // first row's already-filled view as convertView.
        Media bare = (Media) grid.getItemAtPosition(1);
        bare.thumb = null;
        bare.channel = null;
        grid.getAdapter().getView(1, row, grid);
        // The adapter must reset both fields when they are missing, so the row shows the
        // placeholder and an empty channel rather than the first item's.
        assertEquals(R.drawable.loading_thumb, shadowOf(thumb.getDrawable()).getCreatedFromResId());
        assertEquals("", ((TextView) row.findViewById(R.id.channel)).getText().toString());
    }

    @Test
    public void imageCachesKeepEvictedPicturesDrawable() {
        for (ImageLoader.ImageCache cache : new ImageLoader.ImageCache[] {new com.fenbevan.tv.image.BitmapLRUCache(app),
                new com.fenbevan.tv.video.live.schedule.BitmapLRUCache(app)}) {
            // 512 × 512 × 4 bytes under ARGB_8888 is 1 MiB per bitmap.
            Bitmap shown = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            cache.putBitmap("http://pictures.example/shown.png", shown);
            // The cache holds an eighth of the memory class: more than that pushes the first one out.
            int memoryClass = ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            // With a memory class of 16 the limit is 2 MiB; the loop adds 16 / 8 + 1 = 3 more
            // bitmaps, 4 MiB in all with the first, so the first one is evicted.
            for (int i = 0; i <= memoryClass / 8; i++) {
                cache.putBitmap("http://pictures.example/" + i + ".png", Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888));
            }
            assertNull(cache.getBitmap("http://pictures.example/shown.png"));
            // Eviction must drop the entry without recycling it, because a view may still be
            // drawing that bitmap.
            assertFalse(shown.isRecycled());
        }
    }

    // ---- search

    @Test
    public void searchWithTheOnScreenKeyboardShowsResults() {
        // The preference chooses the on-screen keyboard activity over the search dialog that the
        // next test uses.
        prefs.edit().putBoolean("enable_builtin_keyboard", true).commit();
        DorrilioActivity activity = startMain(DorrilioActivity.class);

        activity.findViewById(R.id.SearchBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), request.intent.getComponent().getClassName());
        // The keyboard is built as a separate activity from the requested intent, because
        // Robolectric only records the start request.
        SearchActivity keyboard = Robolectric.buildActivity(SearchActivity.class, request.intent).setup().get();
        for (String key : new String[] {"б", "р", "а", "т", "ь"}) {
            key(keyboard, key).performClick();
        }
        // Typing five letters and then backspace leaves the four-letter query.
        keyboard.findViewById(R.id.backspace).performClick();
        assertEquals("брат", ((TextView) keyboard.findViewById(R.id.search)).getText().toString());
        keyboard.findViewById(R.id.ok).performClick();
        // OK sets the result and finishes the keyboard activity.
        assertTrue(keyboard.isFinishing());

        // Pausing before delivering the result and resuming after follows the lifecycle of a real
        // return from another activity.
        controller.pause();
        shadowOf(activity).receiveResult(request.intent, shadowOf(keyboard).getResultCode(),
                shadowOf(keyboard).getResultIntent());
        controller.resume();
        awaitIdle(activity);
        assertEquals("Все > Поиск: брат", activity.getBreadCrumb().getText().toString());
        // The search reply replaces the grid, and the breadcrumb shows the query.
        assertEquals(Arrays.asList("Брат", "Брат 2"), rows(activity.getMediaGridView()));
    }

    @Test
    public void searchWithTheDialogShowsResults() {
        prefs.edit().putBoolean("enable_builtin_keyboard", false).commit();
        DorrilioActivity activity = startMain(DorrilioActivity.class);

        activity.findViewById(R.id.SearchBtn).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) fragment(activity, "search_fragment").getDialog();
        // The dialog's text field is not exposed, so the first EditText in its view tree is
        // filled.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("тихий");
        // The positive button starts the search.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitIdle(activity);
        assertEquals("Все > Поиск: тихий", activity.getBreadCrumb().getText().toString());
        assertEquals(Arrays.asList("Тихий Дон"), rows(activity.getMediaGridView()));
    }

    // ---- rules the main screen rests on

    @Test
    public void versionsCompareByNumber() {
        // Comparison is by number in each dotted part: 9 < 34.
        assertTrue(VersionUtils.isOlderThan("3.9", "3.34"));
        assertFalse(VersionUtils.isOlderThan("3.34", "3.9"));
        assertFalse(VersionUtils.isOlderThan("3.34", "3.34"));
        // With an equal prefix, the version with more parts is newer.
        assertTrue(VersionUtils.isOlderThan("3.34", "3.34.1"));
        // 10 > 9 in the first part decides, whatever follows.
        assertFalse(VersionUtils.isOlderThan("10.0", "9.9"));
        assertTrue(VersionUtils.isOlderThan("3.34", "9.9"));
    }

    // ---- helpers

    /** Builds and starts an activity of the app (which one the test names). */
    private <T extends DorrilioActivity> T launch(Class<T> type) {
        // setup() takes the activity through create, start, resume and visible, so the first
        // requests have already been sent on return.
        ActivityController<T> built = Robolectric.buildActivity(type).setup();
        controller = built;
        launched.add(built.get());
        return built.get();
    }

    /** Starts the main screen and waits for start-up to finish: live list shown, no request left. */
    private <T extends DorrilioActivity> T startMain(Class<T> type) {
        T activity = launch(type);
        // An adapter on the live list marks start-up as done, but other start-up requests may
        // still run, so waiting for idle follows.
        await(() -> activity.getLiveChannelListView().getAdapter() != null, "the live list");
        awaitIdle(activity);
        return activity;
    }

    /** Waits until no request of the activity runs: its busy dialog is gone. */
    private static void awaitIdle(FragmentActivity activity) {
        // Relies on each request showing the busy dialog fragment and removing it once the reply
        // is handled.
        await(() -> fragment(activity, "busy_fragment") == null, "the requests to finish");
    }

    private static void await(BooleanSupplier until, String what) {
        // StandIn.settle returns false if the condition has not held within its 5000 limit; the
        // message then names what was awaited.
        assertTrue("timed out waiting for " + what, StandIn.settle(until, 5000));
    }

    private static DialogFragment fragment(Activity activity, String tag) {
        // Returns null when no fragment carries the tag, which awaitIdle relies on.
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String pagination(DorrilioActivity activity) {
        return ((TextView) activity.findViewById(R.id.paginationView)).getText().toString();
    }

    /** The text of each row of a list, as it shows it (name, title or the row's only text). */
    private static List<String> rows(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        // A list without an adapter yields an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Passing null as convertView builds a fresh row for every position, so off-screen
            // items are read as well.
            View row = adapter.getView(i, null, list);
            // The lookup order is the row itself if it is a TextView, then the name, title or
            // list_item view; a row with none of them throws below.
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.name);
            if (text == null) {
                text = row.findViewById(R.id.title);
            }
            if (text == null) {
                text = row.findViewById(R.id.list_item);
            }
            out.add(text.getText().toString());
        }
        return out;
    }

    /** The text of one view of each row of a list. */
    private static List<String> column(AdapterView<?> list, int id) {
        List<String> out = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is built fresh, like in rows; a row lacking the id throws a
            // NullPointerException.
            out.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        }
        return out;
    }

    private static void clickRow(AdapterView<?> list, String text) {
        // The first row with exactly this text is used, so a duplicated text always picks the
        // earlier row.
        int position = rows(list).indexOf(text);
        assertTrue("no row " + text, position >= 0);
        // getChildAt takes an index among the laid-out children, hence the offset by the first
        // visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /** Selects a cell of the grid and presses a key on it. */
    private static void pressKey(Activity activity, GridView grid, int position, int keyCode) {
        // The grid needs focus for the key events dispatched below to reach it.
        grid.requestFocus();
        grid.setSelection(position);
        // The selection can take effect only after a layout pass, so it is polled for up to 1000
        // before being asserted.
        StandIn.settle(() -> grid.getSelectedItemPosition() == position, 1000);
        assertEquals(position, grid.getSelectedItemPosition());
        // Both DOWN and UP are sent, so a handler that listens on either action sees a complete
        // press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Depth-first, parent before children: returns the first view of the type, or null if there is
     * none.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the filter dialog, picks a sort, a direction and a letter, and presses OK. */
    private static void filter(DorrilioActivity activity, String sort, String dir, String letter) {
        activity.getSortButton().performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) fragment(activity, "sort_filter").getDialog();
        // Each spinner is set by its shown text; pick throws if the text is missing, which fails
        // the test.
        pick(dialog.findViewById(R.id.CatalogSorts), sort);
        pick(dialog.findViewById(R.id.CatalogSortDirs), dir);
        pick(dialog.findViewById(R.id.CatalogLetters), letter);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK triggers a new request, so the grid is read only once it has finished.
        awaitIdle(activity);
    }

    private static void pick(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Matches on toString() of each item, the same text the spinner displays.
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** The on-screen key with the given label. */
    private static Button key(Activity keyboard, String label) {
        List<View> found = new ArrayList<>();
        // findViewsWithText also matches text that merely contains the label, ignoring case, so
        // the loop below keeps only the Button whose text is exactly the label.
        keyboard.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, label,
                View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
                return (Button) view;
            }
        }
        throw new AssertionError("no key " + label);
    }

    /** How many dialogs with the data file's server message were shown. */
    private static int serverMessagesShown() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Counts only AlertDialogs whose message contains the data file's maintenance phrase,
            // so other dialogs are ignored.
            if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage() != null
                    && shadowOf((AlertDialog) dialog).getMessage().toString().contains("технические работы")) {
                count++;
            }
        }
        return count;
    }

    /** Gives the activities one Volley queue with a single network thread, so replies come in order. */
    private void oneRequestAtATime() {
        // Overrides the application injector, which the activities' injectors then use for the
        // RequestQueue.
        RoboGuice.overrideApplicationInjector(app, new AbstractModule() {
            @Override
            protected void configure() {
                // ContextSingleton gives each activity a single queue that lives as long as that
                // activity.
                bind(RequestQueue.class).toProvider(() -> {
                    // One network thread handles requests strictly one after another, so replies
                    // arrive in the order the requests were sent.
                    RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 1);
                    // A queue only dispatches once started; tearDown stops it later.
                    queue.start();
                    return queue;
                }).in(ContextSingleton.class);
            }
        });
    }

    /** A form-encoded request to the stand-in's API, as a user with the given access token. */
    private String http(String method, String path, String body, String token) throws Exception {
        // Paths are relative to the API root under the server's URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(standIn.url("api/v4.0/" + path)).openConnection();
        connection.setRequestMethod(method);
        // A null token sends the request without an Authorization header, as the token request in
        // setUp does.
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        // A body is always written, even an empty one, as the favourite call does.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(HttpURLConnection.HTTP_OK, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // readAllBytes needs Java 9 or later; the reply is decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
