/*
 * Robolectric tests that drive sign-in and token refresh through the app's real screens against a
 * local API process. Before each test, setUp starts that process through StandIn, and tearDown
 * stops it after. Each test points the default preferences and the Android ID at it, builds
 * TvMainActivity or AuthActivity, and follows each started intent with StandIn.nextStarted and
 * StandIn.open. Assertions wait on StandIn.settle, which idles the main looper until a condition
 * holds. The default preferences are shared state: the app stores tokens and user_name there, and
 * the assertions read them back.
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
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.fenbevan.api.domain.Dealer;
import com.fenbevan.tv.auth.AuthActivity;
import com.fenbevan.tv.auth.ByDealerCodeActivity;
import com.fenbevan.tv.auth.ByDeviceCodeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

/**
 * Sign-in from the app's own start, and the silent refresh of an expired access token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SignInTest {

    /**
     * Checks mask an intent's flags with this value and compare the result to it, so both bits
     * must be set; other flags may also be present.
     */
    private static final int NEW_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    private StandIn standIn;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Blocks until the server reports it is listening, so its port is known before any test
        // calls pointApp.
        standIn = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // The same preferences that StandIn.pointApp writes the server URLs into and the app
        // stores its tokens in.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        // Each test gets its own process on a fresh port, so no server state carries over between
        // tests.
        standIn.stop();
    }

    @Test
    public void newUserSignsInWithDeviceCode() {
        Activity screen = startAppAndFollow(StandIn.DEVICE_ID, ByDeviceCodeActivity.class);
        // The dealer's instructions and contacts, each in its own colour.
        Spanned texts = (Spanned) ((TextView) screen.findViewById(R.id.multicoloredText)).getText();
        assertTrue(texts.toString().startsWith("Откройте на телефоне"));
        assertTrue(texts.toString().contains("\nКод действует 10 минут"));
        // distinct() collapses spans that share a colour. Five spans in only three colours still
        // count as 3.
        assertEquals(3, Arrays.stream(texts.getSpans(0, texts.length(), ForegroundColorSpan.class))
                .mapToInt(ForegroundColorSpan::getForegroundColor).distinct().count());
        TextView code = screen.findViewById(R.id.txtDeviceCode);
        TextView status = screen.findViewById(R.id.txtStatus);
        // The code arrives asynchronously, so this polls for up to 5 s rather than reading it at
        // once.
        assertTrue(StandIn.settle(() -> code.length() > 0, 5000));
        assertEquals(app.getString(R.string.device_code_waiting), status.getText().toString());

        String first = code.getText().toString();
        screen.findViewById(R.id.btnGetNewCode).performClick();
        // Passes only once the field holds a different, non-empty code, not merely a cleared one.
        assertTrue(StandIn.settle(() -> code.length() > 0 && !code.getText().toString().equals(first), 5000));

        // The stand-in answers the first two polls of the new code with authorization_pending.
        Intent next = null;
        // Each pass moves Robolectric's clock 5 s so the screen's polling timer fires, then waits
        // up to 1 s for a started activity. Six passes allow 30 s of simulated time.
        for (int poll = 0; poll < 6 && next == null; poll++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            next = StandIn.nextStarted(1000);
        }
        waitForLiveList(StandIn.open(assertMainScreenStarted(next, screen)));
    }

    @Test
    public void dealerCustomerSignsInWithDealerCode() {
        // The test expects this device id to lead to the dealer-code screen instead of the
        // device-code one.
        Activity screen = startAppAndFollow("dealer-device", ByDealerCodeActivity.class);
        String info = ((TextView) screen.findViewById(R.id.txtDealerInfo)).getText().toString();
        assertTrue(info.startsWith("Введите код подключения"));
        assertTrue(info.contains("\nКод указан в договоре"));
        assertTrue(info.contains("ТелеСвязь»: 8 800"));
        EditText codeField = screen.findViewById(R.id.edtDealerCode);
        TextView error = screen.findViewById(R.id.txtError);

        codeField.setText("000000");
        screen.findViewById(R.id.btnLogin).performClick();
        assertTrue(StandIn.settle(() -> error.length() > 0, 5000));
        assertEquals("Неверный код", error.getText().toString());
        // After a wrong code, the screen must stay open and must start nothing.
        assertFalse(screen.isFinishing());
        // getNextStartedActivity removes the intent it returns, so null here means nothing was
        // started since the last read.
        assertNull(shadowOf(app).getNextStartedActivity());

        codeField.setText("123456");
        screen.findViewById(R.id.btnLogin).performClick();
        StandIn.open(assertMainScreenStarted(StandIn.nextStarted(5000), screen));
        // The main screen asks user/info with the new tokens: they are the dealer code's user's.
        assertTrue(StandIn.settle(() -> "petrov".equals(prefs.getString("user_name", null)), 10000));
    }

    @Test
    public void authActivityShowsDealerTextsAndGoesOnByDealerType() throws Exception {
        // Started the way the client's handle() starts it: no dealer extra.
        standIn.pointApp(app, StandIn.DEVICE_ID);
        // Opened with NEW_TASK set, as the app would start it.
        Activity screen = openAuthActivity();
        TextView msg1 = screen.findViewById(R.id.msg1);
        assertTrue(StandIn.settle(() -> msg1.length() > 0, 5000));
        assertTrue(msg1.getText().toString().startsWith("Откройте на телефоне"));
        assertTrue(((TextView) screen.findViewById(R.id.msg2)).getText().toString().startsWith("Код действует 10 минут"));
        screen.findViewById(R.id.btnContinue).performClick();
        // The continue button hands on the fetched dealer as a Parcelable extra, and its type
        // field chooses the next screen.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ByDeviceCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("device", ((Dealer) next.getParcelableExtra("dealer")).type);

        standIn.pointApp(app, "dealer-device");
        // A fresh AuthActivity is built for the new device id so it fetches that device's dealer
        // again.
        screen = openAuthActivity();
        TextView dealerMsg1 = screen.findViewById(R.id.msg1);
        assertTrue(StandIn.settle(() -> dealerMsg1.length() > 0, 5000));
        screen.findViewById(R.id.btnContinue).performClick();
        assertEquals(ByDealerCodeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A device the server has already bound to a user goes straight to the main screen.
        standIn.pointApp(app, "bound-device");
        screen = openAuthActivity();
        // No button press here: the redirect must happen during setup or shortly after it, within
        // 5 s.
        assertMainScreenStarted(StandIn.nextStarted(5000), screen);
    }

    @Test
    public void authActivitySaysWhenTheServerIsUnreachableAndAsksAgainOnContinue() throws Exception {
        // freePort closes its socket before returning, so nothing listens on this URL and the
        // request fails.
        prefs.edit().putString("api_url", "http://127.0.0.1:" + StandIn.freePort() + "/api/v4.0/").commit();
        Activity screen = openAuthActivity();
        TextView msg1 = screen.findViewById(R.id.msg1);
        assertTrue(StandIn.settle(() -> msg1.length() > 0, 5000));
        assertEquals(app.getString(R.string.auth_info_error), msg1.getText().toString());

        // With the server back, "Далее" asks again and goes on.
        standIn.pointApp(app, StandIn.DEVICE_ID);
        // Because the first fetch failed, this first press must retry the fetch rather than
        // navigate; only the press at 159 moves on.
        screen.findViewById(R.id.btnContinue).performClick();
        assertTrue(StandIn.settle(() -> msg1.getText().toString().startsWith("Откройте на телефоне"), 5000));
        screen.findViewById(R.id.btnContinue).performClick();
        assertEquals(ByDeviceCodeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expiredAccessTokenIsRefreshedWithoutTheUserNoticing() throws Exception {
        // Seeded before the activity is built, so the app finds these tokens on its first request.
        prefs.edit().putString("oauth_access_token", "expired-access-ivanov")
                .putString("oauth_refresh_token", "refresh-ivanov").commit();
        standIn.pointApp(app, StandIn.DEVICE_ID);
        // TvMainActivity is assigned to a DorrilioActivity variable, so it is a subclass of the
        // main screen that assertMainScreenStarted expects.
        DorrilioActivity main = Robolectric.buildActivity(TvMainActivity.class).setup().get();

        waitForLiveList(main);
        assertTrue(StandIn.settle(() -> "ivanov".equals(prefs.getString("user_name", null)), 5000));
        // Null means the refresh never sent the user to a sign-in screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        String access = prefs.getString("oauth_access_token", null);
        assertNotEquals("expired-access-ivanov", access);
        // The default equals the old token, so a missing refresh token fails too.
        assertNotEquals("refresh-ivanov", prefs.getString("oauth_refresh_token", "refresh-ivanov"));
        // Sends the new token straight to the server, outside the app, to show it is accepted.
        assertEquals(HttpURLConnection.HTTP_OK, status("user/info.json", access));
    }

    /** Starts the app as the given device and opens the screen it sends the user to, which must be of the given class. */
    private Activity startAppAndFollow(String deviceId, Class<? extends Activity> expected) {
        standIn.pointApp(app, deviceId);
        Activity main = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        // Waits up to 10 s, since the screen is chosen only after the dealer request answers.
        Intent next = StandIn.nextStarted(10000);
        assertNotNull("no screen started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The started screen must replace the whole task, not sit on top of the main screen.
        assertEquals(NEW_TASK, next.getFlags() & NEW_TASK);
        // The main screen finishes itself once it hands off to sign-in.
        assertTrue(main.isFinishing());
        return StandIn.open(next);
    }

    private Activity openAuthActivity() {
        return Robolectric.buildActivity(AuthActivity.class, new Intent(app, AuthActivity.class).setFlags(NEW_TASK))
                .setup().get();
    }

    /** Checks that the sign-in screen stored the tokens and started the main screen in a new task; gives its intent. */
    private Intent assertMainScreenStarted(Intent next, Activity signInScreen) {
        // Takes the intent the caller already read, because a second getNextStartedActivity call
        // would find the queue empty.
        assertNotNull("main screen not started", next);
        assertEquals(DorrilioActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(NEW_TASK, next.getFlags() & NEW_TASK);
        assertTrue(signInScreen.isFinishing());
        // Non-null only, because the token values come from the server and vary.
        assertNotNull(prefs.getString("oauth_access_token", null));
        assertNotNull(prefs.getString("oauth_refresh_token", null));
        return next;
    }

    private static void waitForLiveList(Activity main) {
        GridView live = main.findViewById(R.id.liveChannelListView);
        // Waits up to 10 s for an adapter with at least one channel, since a set but empty adapter
        // does not count as loaded.
        assertTrue("live list not loaded",
                StandIn.settle(() -> live.getAdapter() != null && live.getAdapter().getCount() > 0, 10000));
    }

    private int status(String path, String accessToken) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(standIn.url("api/v4.0/" + path)).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        try {
            // getResponseCode sends the request and reads the status, so 401 and other error codes
            // return here instead of throwing.
            return connection.getResponseCode();
        } finally {
            // Runs even if getResponseCode throws, so the connection is released either way.
            connection.disconnect();
        }
    }
}
