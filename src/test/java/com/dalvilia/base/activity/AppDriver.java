package com.dalvilia.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvilia.base.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user does: its start against the server stand-in, taps, and the screens it opens
 */
final class AppDriver {

    private AppDriver() { }

    /** Starts the server stand-in on the port that R.string.serverUrl names, unless it already runs there */
    static void startServer() throws Exception {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.serverUrl)).getPort();
        // A server already on the port is reused, so test classes in one run share a single
        // process.
        if (!listening(port)) {
            Process server = new ProcessBuilder("python3", "stubs/server/server.py", Integer.toString(port))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Stops the started server when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Waits at most 200 × 50 ms = 10 s. If it never starts, later waits time out instead.
            for (int i = 0; i < 200 && !listening(port); i++) {
                Thread.sleep(50);
            }
        }
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper (and its clock) until done holds */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds, each advancing the looper clock 100 ms (30 s of app time) and
        // sleeping 20 ms of real time for background threads.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The launcher through to the main screen, which it opens once the downloads are in */
    static ActivityController<MainActivity> startApp() throws Exception {
        startServer();

        // Robolectric binds a service only to a binder it is given: the app's own service's
        Application app = RuntimeEnvironment.getApplication();
        Intent service = new Intent(app, LocationUpdatesService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
                Robolectric.setupService(LocationUpdatesService.class).onBind(service));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(splash::isFinishing);
        // The main screen must not open until both downloaded files exist.
        assertTrue("opened before the downloads were in", splash.getFileStreamPath(MainActivity.partFile).exists()
                && splash.getFileStreamPath(MainActivity.makeModelFile).exists());
        return open(splash, MainActivity.class);
    }

    /** The screen that from has just opened, created and resumed */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
        // Peeks first so a failed check leaves the start in place, then takes it so the next call
        // sees the following start.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertNotNull("nothing opened", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Hands the closed screen's result back to the screen that opened it for one */
    static void giveResult(Activity parent, Activity child) {
        // Returns the child's own intent as the request, so the parent gets the request code it
        // started the child with.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Taps the view showing text */
    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
    }

    static View find(View view, String text) {
        // Matches the whole text exactly, case included, and returns the first match depth-first.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
