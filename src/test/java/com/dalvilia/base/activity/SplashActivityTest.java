/*
 * Robolectric tests for SplashActivity. They start the app with AppDriver and check the year,
 * make, model and part lists built on MainActivity and the files it saves. Saved files are
 * rewritten by hand to show that a later start reads them, and an older saved app version forces a
 * fresh download that also resets the selections. Two tests check the failure paths: a missing
 * part URL and no active network each end with a toast, a finished splash and no screen started.
 */
package com.dalvilia.base.activity;

import static com.dalvilia.base.activity.AppDriver.startApp;
import static com.dalvilia.base.activity.AppDriver.startServer;
import static com.dalvilia.base.activity.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;

import com.dalvilia.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Job 1: the launcher downloads, decodes and saves the data, builds the lists and opens the main screen */
    @Test
    public void startDownloadsTheDataAndOpensTheMainScreen() throws Exception {
        MainActivity main = startApp().get();

        // The year list runs from next calendar year, newest first, down to 1973.
        int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        assertEquals(Integer.toString(nextYear), MainActivity.listOfAllYears.get(0));
        assertEquals("1973", MainActivity.listOfAllYears.get(MainActivity.listOfAllYears.size() - 1));
        // Each make/model entry joins make, model, first year and last year with '}'. This one
        // spans 1973 to 2026, which is why filterMakeModels("1974") keeps Honda Civic.
        assertEquals("Honda}Civic}1973}2026", MainActivity.allMakeModel[6]);
        assertEquals(Arrays.asList("Chevrolet", "Ford", "Honda", "Toyota"), MainActivity.listOfMakes);
        assertEquals(Arrays.asList("Engine", "Transmission", "Body", "Lighting"), MainActivity.listOfPartGroups);
        assertEquals(Arrays.asList("Door Front", "Fender", "Hood"), MainActivity.listOfPartsGrouped.get("Body"));
        // The version file exists only after a successful download; the failed-download test
        // checks that it is absent.
        assertTrue(main.getFileStreamPath(MainActivity.intVerFile).exists());

        // what the main screen shows (the README's run command prints it)
        for (int id : new int[] {R.id.btnYMM, R.id.btnVIN, R.id.btnArea, R.id.btnSort, R.id.btnGroup}) {
            System.out.println("main screen: " + ((Button) main.findViewById(id)).getText());
        }
        System.out.println("main screen: " + MainActivity.listOfAllYears.size() + " years, "
                + MainActivity.listOfAllModels.size() + " models, " + MainActivity.listOfAllParts.size() + " parts");
    }

    /** Job 1: a later start of the same versions loads the saved files; a new app version erases the selections */
    @Test
    public void laterStartLoadsTheSavedFilesAndANewAppVersionErasesTheSelections() throws Exception {
        ActivityController<MainActivity> app = startApp();
        MainActivity main = app.get();
        MainActivity.selectedSortingText = "Sort by Year";
        MainActivity.selectedSorting = "year";
        app.pause().resume();

        // Replaces the saved part list with one entry. The next start shows "Saved Part", the text
        // after '}', so it read the file rather than downloading.
        try (ObjectOutputStream os = new ObjectOutputStream(main.openFileOutput(MainActivity.partFile, Context.MODE_PRIVATE))) {
            os.writeObject(new String[] {"Saved}Saved Part"});
        }
        startApp();
        assertEquals(Arrays.asList("Saved Part"), MainActivity.listOfAllParts);
        // The year sort chosen before this start survives it.
        assertEquals("year", MainActivity.selectedSorting);

        // Saving "0.9" as the app version makes the next start treat the app as new. It downloads
        // again, so "Engine" is back as the first part group, and the sort returns to "price".
        try (ObjectOutputStream os = new ObjectOutputStream(main.openFileOutput(MainActivity.appSettingsFile, Context.MODE_PRIVATE))) {
            os.writeObject("0.9");
        }
        startApp();
        assertEquals("Engine", MainActivity.listOfPartGroups.get(0));
        assertEquals("price", MainActivity.selectedSorting);
    }

    /** Job 1: a failed download shows its error and closes; the next start downloads again */
    @Test
    public void failedDownloadShowsTheErrorAndTheNextStartDownloadsAgain() throws Exception {
        startServer();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // partUrl is pointed at a path the server does not have, and the test then waits for the
        // splash to finish.
        MainActivity.partUrl = MainActivity.serverUrl + "/web/missing";
        waitFor(splash::isFinishing);

        // The toast carries the name of Volley's ClientError.
        assertEquals("HTTP error: com.android.volley.ClientError", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // No version file is written, so the next start downloads again and saves the part file.
        assertFalse(splash.getFileStreamPath(MainActivity.intVerFile).exists());

        assertTrue(startApp().get().getFileStreamPath(MainActivity.partFile).exists());
    }

    /** Job 1: with no network the start shows its toast and closes */
    @Test
    public void startWithNoNetworkShowsTheToastAndCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(splash::isFinishing);

        assertEquals("There was a problem connecting to the server. Please check your network connection and try again.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // a later start with the network back goes through
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With a connected Wi-Fi network back, startApp has to complete.
        startApp();
    }
}
