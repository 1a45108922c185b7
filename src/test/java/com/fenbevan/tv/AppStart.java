/*
 * Runs the app's launch under Robolectric against a StandIn server and records what it ends on.
 * The application is pointed at the server under the device id app-start-device, TvMainActivity is
 * built, and each activity the app starts is then opened in turn until DorrilioActivity is the
 * screen and nothing more has been started, or a minute passes. The visible views are then printed
 * and the window is drawn into a PNG; the server is stopped in finally however the run ends.
 */
package com.fenbevan.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on this machine (README): Robolectric is the Android host. Starts the API
 * stand-in, launches TvMainActivity against it, follows the activities the app starts until it
 * settles, then prints what the screen shows and saves target/app-start.png. Not a test: it checks
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class AppStart {

    @Test
    public void run() throws Exception {
        StandIn standIn = StandIn.start();
        try {
            standIn.pointApp(RuntimeEnvironment.getApplication(), "app-start-device");
            Activity activity = Robolectric.buildActivity(TvMainActivity.class).setup().get();
            // A one-minute cap, so a chain that never reaches DorrilioActivity still ends.
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end) {
                // With a condition that is never true, settle just lets the app run for 500 ms.
                StandIn.settle(() -> false, 500);
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null) {
                    // Nothing new was started: stop only once the main screen is current,
                    // otherwise give the current screen another turn to start its next.
                    if (activity instanceof DorrilioActivity) {
                        break;
                    }
                    continue;
                }
                System.out.println("started: " + next.getComponent().getClassName());
                // StandIn.open builds the started activity, so the next turn watches that one.
                activity = StandIn.open(next);
            }
            StandIn.settle(() -> false, 2000);
            System.out.println("screen: " + activity.getClass().getSimpleName());
            View root = activity.getWindow().getDecorView();
            print(root, "");
            // The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what makes
            // draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/app-start.png");
        } finally {
            standIn.stop();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Lists with an adapter are printed through their adapter items, not their child views, so
        // items not laid out still appear.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            System.out.println(indent + (view.getId() == View.NO_ID ? "list" : view.getResources().getResourceEntryName(view.getId())) + ":");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "  - " + list.getAdapter().getItem(i));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Only groups that are neither lists nor text are walked; children keep the same
            // indent.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
