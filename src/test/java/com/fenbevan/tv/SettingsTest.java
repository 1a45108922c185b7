/*
 * Robolectric tests of the TV app's settings screen, and of what each setting changes, plus the
 * self-update path from AutoUpdateService to the package installer. Most tests first call
 * signedInMainScreen, which stores tokens and waits for the main screen to load. They then open
 * FenbevanPreferencesActivity with openSettings, and either change a preference with changeSetting
 * or click one and confirm its dialog with clickAndConfirm. Tests that check request parameters
 * call startOwnStandIn, which starts a second StandIn that logs requests to a file and points the
 * app at it; requests reads that file back. Update tests call runUpdateService, which joins the
 * service's worker thread before files and preferences are checked.
 */
package com.fenbevan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.widget.GridView;
import android.widget.TextView;

import com.fenbevan.tv.auth.ByDeviceCodeActivity;
import com.fenbevan.tv.dialogs.SearchDialogFragment;
import com.fenbevan.tv.video.PlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Settings (FenbevanPreferencesActivity and what each setting changes) and self-update
 * (AutoUpdateService, UpdateFragment, the installer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SettingsTest {

    /**
     * A fresh folder for each test. It holds the edited data.json copy and requests.log, and it is
     * deleted after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Started in setUp for every test with the default data, and stopped in tearDown.
     */
    private StandIn standIn;
    /**
     * Null unless startOwnStandIn ran, so tearDown checks it before stopping it.
     */
    private StandIn ownStandIn;
    /**
     * Only startOwnStandIn sets this, so requests must be called after it; otherwise
     * requestLog.toPath() throws NullPointerException.
     */
    private File requestLog;
    private Application app;
    /**
     * The same default preference store the app uses. Tests write tokens into it and read results
     * such as update_available from it.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The StandIn must be started before pointApp can direct the app to it.
        standIn = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        standIn.pointApp(app, StandIn.DEVICE_ID);
    }

    @After
    public void tearDown() {
        standIn.stop();
        if (ownStandIn != null) {
            ownStandIn.stop();
        }
    }

    @Test
    public void settingsScreenShowsUserNameAndVersion() {
        // The user name comes from the data file's user for the refresh token that
        // signedInMainScreen stores.
        PreferenceActivity settings = openSettings(signedInMainScreen());

        assertEquals("ivanov", settings.findPreference("user_info").getSummary().toString());
        // 3.34 is the installed version, which the update tests compare the feed's version
        // against.
        assertTrue(settings.findPreference("about").getSummary().toString().contains("3.34"));
    }

    @Test
    public void logoutRevokesTheSessionOrShowsWhyNot() throws Exception {
        // A bound device: only a logout that unbinds it on the server leads back to sign-in.
        standIn.pointApp(app, "bound-device");
        PreferenceActivity settings = openSettings(signedInMainScreen());
        // Kept so the test can prove that a failed logout leaves the session in place.
        String token = prefs.getString("oauth_access_token", null);

        // freePort gives a port with nothing listening, so the logout request fails and the error
        // dialog must appear.
        prefs.edit().putString("api_url", "http://127.0.0.1:" + StandIn.freePort() + "/api/v4.0/").commit();
        clickAndConfirm(settings, "logout");
        // settle polls the condition for up to 5000 ms and returns false on timeout.
        assertTrue(StandIn.settle(() -> app.getString(R.string.logout_error_text).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5000));
        assertEquals(token, prefs.getString("oauth_access_token", null));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Calling pointApp again replaces the unreachable api_url, so this logout reaches the
        // server.
        standIn.pointApp(app, "bound-device");
        clickAndConfirm(settings, "logout");
        // nextStarted waits up to 5000 ms for a started activity. A null result means the app did
        // not restart.
        Intent restart = StandIn.nextStarted(5000);
        assertNotNull("app not restarted", restart);
        assertNull(prefs.getString("oauth_access_token", null));
        assertNull(prefs.getString("oauth_refresh_token", null));
        // Opening the restart intent with no tokens stored must lead straight to device-code
        // sign-in.
        StandIn.open(restart);
        Intent signIn = StandIn.nextStarted(5000);
        assertEquals(ByDeviceCodeActivity.class.getName(), signIn.getComponent().getClassName());
    }

    @Test
    public void resetClearsSettingsAndDownloadedUpdates() throws Exception {
        PreferenceActivity settings = openSettings(signedInMainScreen());
        File files = app.getFilesDir();
        // Update APKs are named fenbevan_<version>.apk. notes.txt shows that reset deletes only
        // files matching that pattern.
        File update = new File(files, "fenbevan_9.9.apk");
        File other = new File(files, "notes.txt");
        Files.write(update.toPath(), new byte[] {1});
        Files.write(other.toPath(), new byte[] {1});

        clickAndConfirm(settings, "reset");

        assertTrue(prefs.getAll().isEmpty());
        assertFalse(update.exists());
        assertTrue(other.exists());
        // Reset also closes the settings screen.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void searchButtonFollowsBuiltinKeyboardSetting() {
        DorrilioActivity main = signedInMainScreen();

        // changeSetting opens settings from main and finishes them, so main stays the current
        // screen for the click.
        changeSetting(main, "enable_builtin_keyboard", true);
        main.findViewById(R.id.SearchBtn).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        changeSetting(main, "enable_builtin_keyboard", false);
        main.findViewById(R.id.SearchBtn).performClick();
        // Idling runs the pending fragment transaction; without it, findFragmentByTag would not
        // yet see the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("search_fragment") instanceof SearchDialogFragment);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void liveWatchAsksTheChosenLiveQuality() throws Exception {
        // Uses the unchanged data, but with a request log so the bitrate parameter can be checked.
        startOwnStandIn(null, null);
        DorrilioActivity main = signedInMainScreen();
        changeSetting(main, "preferred_live_stream_quality", "1200");

        GridView live = main.findViewById(R.id.liveChannelListView);
        // Clicks the first channel, the way the grid's own item click would.
        live.performItemClick(live.getChildAt(0), 0, live.getItemIdAtPosition(0));
        Intent player = StandIn.nextStarted(5000);
        assertEquals(LivePlayerActivity.class.getName(), player.getComponent().getClassName());
        // get(0) is the first watch_url request logged; it throws if none was made.
        assertTrue(requests("watch_url.json").get(0).contains("bitrate=1200"));
    }

    @Test
    public void vodWatchFollowsQualityAndPlayerSettings() throws Exception {
        startOwnStandIn(null, null);
        signedInMainScreen();
        // mediaId 1 matches the /hls/vod/1.m3u8 stream and the media/1/watch_url.json request
        // checked below.
        Activity details = Robolectric.buildActivity(MediaDetailsActivity.class,
                new Intent(app, MediaDetailsActivity.class).putExtra("mediaId", 1L)).setup().get();
        TextView title = details.findViewById(R.id.mediaDetailsTitle);
        // Waits until the details have loaded, so the watch button acts on known media.
        assertTrue(StandIn.settle(() -> title.length() > 0, 5000));

        changeSetting(details, "preferred_vod_stream_quality", "1200");
        details.findViewById(R.id.mediaWatchBtn).performClick();
        Intent player = StandIn.nextStarted(5000);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getData().toString().contains("/hls/vod/1.m3u8"));
        // The first logged request belongs to the click above, made before the player setting
        // changes.
        assertTrue(requests("media/1/watch_url.json").get(0).contains("bitrate=1200"));

        // With the internal player off, the stream URL goes to VideoActivity as a videoUrl extra
        // rather than as intent data.
        changeSetting(details, "use_internal_player", false);
        details.findViewById(R.id.mediaWatchBtn).performClick();
        Intent fallback = StandIn.nextStarted(5000);
        assertEquals(VideoActivity.class.getName(), fallback.getComponent().getClassName());
        assertTrue(fallback.getStringExtra("videoUrl").contains("/hls/vod/1.m3u8"));
    }

    @Test
    public void autoUpdateDownloadsNewerVersionAndOffersToInstallIt() throws Exception {
        // An APK from an older version; the update run must delete it.
        File old = new File(app.getFilesDir(), "fenbevan_3.30.apk");
        Files.write(old.toPath(), new byte[] {1});

        // The default data's feed offers version 9.9, which is newer than the installed 3.34.
        runUpdateService();

        assertEquals("9.9", prefs.getString("update_available", null));
        File apk = new File(app.getFilesDir(), "fenbevan_9.9.apk");
        assertTrue(apk.length() > 0);
        assertFalse(old.exists());

        // A new main screen reads update_available and shows the offer dialog tagged "update".
        DorrilioActivity main = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        DialogFragment offer = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("update");
        assertNotNull("update not offered", offer);
        ((AlertDialog) offer.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Skips the activities started while the main screen loaded, to reach the installer's view
        // intent.
        Intent installer = startedWithAction(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK is private: the installer reads it through the app's link, with leave to read.
        assertEquals("content", installer.getData().getScheme());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the content URI shows that it resolves to the downloaded file: its display name
        // and size match.
        try (Cursor file = app.getContentResolver().query(installer.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(apk.getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void autoUpdateDownloadsNothingWhenFeedIsNotNewer() throws Exception {
        // The feed offers the installed version.
        startOwnStandIn("update_version", "3.34");
        // Both files are one byte long; the same-version file's length shows whether a download
        // overwrote it.
        File old = new File(app.getFilesDir(), "fenbevan_3.30.apk");
        File same = new File(app.getFilesDir(), "fenbevan_3.34.apk");
        Files.write(old.toPath(), new byte[] {1});
        Files.write(same.toPath(), new byte[] {1});

        runUpdateService();

        // Only files of other versions than the feed's are deleted, and nothing is downloaded.
        assertFalse(old.exists());
        // One byte means the 3.34 file was neither deleted nor replaced by a download.
        assertEquals(1, same.length());
        assertNull(prefs.getString("update_available", null));
        DorrilioActivity main = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("update"));
    }

    /** A user with the data file's expired access token and valid refresh token, on the loaded main screen. */
    private DorrilioActivity signedInMainScreen() {
        // commit writes synchronously, so the activity built next already sees the tokens.
        prefs.edit().putString("oauth_access_token", "expired-access-ivanov")
                .putString("oauth_refresh_token", "refresh-ivanov").commit();
        DorrilioActivity main = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        GridView live = main.findViewById(R.id.liveChannelListView);
        // The main screen counts as loaded only when the live grid has items and user_name is
        // stored. The expired access token means the app must refresh its session first, and the
        // wait allows up to 10000 ms.
        assertTrue("main screen not loaded", StandIn.settle(() -> live.getAdapter() != null && live.getAdapter().getCount() > 0
                && prefs.getString("user_name", null) != null, 10000));
        return main;
    }

    /** Opens the settings screen by the screen's settingsBtn. */
    private PreferenceActivity openSettings(Activity screen) {
        screen.findViewById(R.id.settingsBtn).performClick();
        // getNextStartedActivity removes the intent from the queue of started activities, so later
        // checks do not see it again.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FenbevanPreferencesActivity.class.getName(), intent.getComponent().getClassName());
        // StandIn.open gives back the activity for the intent, which is cast to PreferenceActivity
        // so its preferences can be looked up.
        return (PreferenceActivity) StandIn.open(intent);
    }

    /** Sets a setting on the settings screen, as its checkbox or list would, and goes back. */
    private void changeSetting(Activity screen, String key, Object value) {
        PreferenceActivity settings = openSettings(screen);
        // A Boolean value goes to a checkbox; any other value is cast to String for a list, so a
        // value of another type throws ClassCastException.
        if (value instanceof Boolean) {
            ((CheckBoxPreference) settings.findPreference(key)).setChecked((Boolean) value);
        } else {
            ((ListPreference) settings.findPreference(key)).setValue((String) value);
        }
        // Finishing returns to the calling screen. The preference setters have already stored the
        // value.
        settings.finish();
    }

    /** Clicks the preference and the confirmation dialog's positive button. */
    private void clickAndConfirm(PreferenceActivity settings, String key) {
        // Clicking the preference opens its confirmation dialog, which is then the latest
        // AlertDialog.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirm button before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the service as the update alarm does and waits for its download thread. */
    private void runUpdateService() throws Exception {
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(AutoUpdateService.class).create().startCommand(0, 1);
        // Finds the worker thread by name among the live threads. If it has already ended, it is
        // absent from the list and nothing waits.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AutoUpdateServiceThread")) {
                thread.join(10000);
                assertFalse("update thread still running", thread.isAlive());
            }
        }
    }

    private Intent startedWithAction(String action) {
        // Each intent taken off the queue is dropped, including those before the match.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (action.equals(next.getAction())) {
                return next;
            }
        }
        // Fails the test when the queue empties without a match.
        throw new AssertionError("nothing started with " + action);
    }

    /**
     * Starts the stand-in on a copy of the data file with one key changed (none when key is null)
     * and with its request log kept, and points the app at it.
     */
    private void startOwnStandIn(String key, Object value) throws Exception {
        // The path is relative to the working directory of the test run.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/api/data.json").toPath()),
                StandardCharsets.UTF_8));
        if (key != null) {
            // Overrides a single key, for example update_version set to "3.34".
            data.put(key, value);
        }
        // newFile throws IOException if the file already exists, so startOwnStandIn can run only
        // once per test.
        File dataFile = temp.newFile("data.json");
        Files.write(dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        requestLog = temp.newFile("requests.log");
        // The StandIn's output goes to requests.log, which requests later filters.
        ownStandIn = StandIn.start(dataFile, ProcessBuilder.Redirect.to(requestLog));
        ownStandIn.pointApp(app, StandIn.DEVICE_ID);
    }

    /** The requests the own stand-in has received whose line contains the given text. */
    private List<String> requests(String part) {
        try {
            // The whole log is read on each call, so the list holds every matching request so far,
            // oldest first.
            return Files.readAllLines(requestLog.toPath()).stream().filter(line -> line.contains(part))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            // A failed read fails the test rather than forcing callers to handle IOException.
            throw new AssertionError(e);
        }
    }
}
