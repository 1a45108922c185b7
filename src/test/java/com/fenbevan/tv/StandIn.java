package com.fenbevan.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the API stand-in (stubs/api/server.py) the way the README starts it, on a free port of
 * 127.0.0.1, and points the app's settings at it.
 */
public final class StandIn {

    public static final String DEVICE_ID = "test-device";

    public final int port;
    private final Process process;

    private StandIn(int port, Process process) {
        this.port = port;
        this.process = process;
    }

    public static StandIn start() throws Exception {
        return start(new File("stubs/api/data.json"), ProcessBuilder.Redirect.DISCARD);
    }

    /** Starts the stand-in on the given data file, its request log going to the given place. */
    public static StandIn start(File data, ProcessBuilder.Redirect log) throws Exception {
        int port = freePort();
        Process process = new ProcessBuilder("python3", "stubs/api/server.py", String.valueOf(port),
                data.getPath()).directory(new File(System.getProperty("user.dir")))
                .redirectError(log).start();
        // The stand-in prints one line once it is listening.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        return new StandIn(port, process);
    }

    /** A port of 127.0.0.1 on which nothing listens. */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + "/" + path;
    }

    /** Points the app at the stand-in, as a device of the given id. */
    public void pointApp(Context context, String deviceId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("api_url", url("api/v4.0/"))
                .putString("update_info_url", url("update/updates.json"))
                .putString("static_url", "http://127.0.0.1:" + port)
                .commit();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
    }

    public void stop() {
        process.destroy();
    }

    /** The next activity the app starts within the time, or null. */
    public static Intent nextStarted(long millis) {
        Intent[] next = new Intent[1];
        settle(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                millis);
        return next[0];
    }

    /** Builds and shows the activity an intent names, as Android would. */
    public static Activity open(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper until the condition holds or the time runs out; tells which. */
    public static boolean settle(BooleanSupplier until, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Robolectric's clock stands still unless moved: move it with the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (until.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
