/*
 * Drives SelectPartActivity, opened from MainActivity with year 2015, Honda and Civic preset. A
 * test picks Engine Assembly from the expandable list, then answers the postal code dialog by
 * text, by button or through GPS. It checks the stored code, the search URL and whether
 * ResultsActivity was started. DeviceGeocoder replaces Geocoder lookups, so each test decides
 * which postal code GPS finds. The @After method destroys the part screen and clears the static
 * search state and the geocoder's code.
 */
package com.dalvilia.base.activity;

import static com.dalvilia.base.activity.AppDriver.giveResult;
import static com.dalvilia.base.activity.AppDriver.open;
import static com.dalvilia.base.activity.AppDriver.startApp;
import static com.dalvilia.base.activity.AppDriver.tap;
import static com.dalvilia.base.activity.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import com.dalvilia.base.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Jobs 5 and 6: the part screen, its postal code dialog and GPS lookup, and the results screen */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PartSearchTest.DeviceGeocoder.class)
public class PartSearchTest {

    /** The device's geocoder: the address at a location, with its postal code where it knows one */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * The postal code every lookup returns; null gives an address without a postal code. It is
         * static, so it is reset after each test.
         */
        static String postalCode;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setPostalCode(postalCode);
            return Collections.singletonList(address);
        }
    }

    private ActivityController<SelectPartActivity> partScreen;
    private SelectPartActivity part;

    @Before
    public void openPartScreen() throws Exception {
        MainActivity main = startApp().get();
        // Filters the lists for 2015 so they match the year, make and model set next.
        MainActivity.filterMakeModels("2015");
        MainActivity.selectedYear = "2015";
        MainActivity.selectedMake = "Honda";
        MainActivity.selectedModel = "Civic";
        tap(main, "Part");
        partScreen = open(main, SelectPartActivity.class);
        part = partScreen.get();
    }

    @After
    public void resetSearch() {
        // The part screen is destroyed before the static state is cleared.
        partScreen.pause().stop().destroy();
        MainActivity.resetSearch();
        DeviceGeocoder.postalCode = null;
    }

    /** Picks Engine Assembly from its group and answers the postal code dialog */
    private Dialog pickEngineAssembly() {
        // Position 0 is the first group's header, and clicking it toggles the group. It is clicked
        // only while collapsed, or a second pick would close the group. With the group open,
        // position 1 is its first child, Engine Assembly.
        if (!part.elvParts.isGroupExpanded(0)) {
            part.elvParts.performItemClick(null, 0, 0);
        }
        part.elvParts.performItemClick(null, 1, 0);
        // Returns the newest dialog shown; if this pick showed none, the value is whatever dialog
        // came before.
        return ShadowDialog.getLatestDialog();
    }

    private void answer(Dialog dialog, String postalCode, int button) {
        ((EditText) dialog.findViewById(R.id.etPostalCode)).setText(postalCode);
        dialog.findViewById(button).performClick();
    }

    /**
     * Takes the next started intent off the queue and is true only if it targets ResultsActivity.
     */
    private boolean searchOpened() {
        Intent next = shadowOf(part).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(ResultsActivity.class.getName());
    }

    /** Job 5: a part picked with a good postal code opens the search of all the selections */
    @Test
    public void partWithPostalCodeOpensTheSearch() {
        answer(pickEngineAssembly(), "45202", R.id.btnPCOk);

        assertEquals("45202", MainActivity.selectedPostalCode);
        // The defaults appear in the URL as area All%20States, sort price, group car-part and an
        // empty vin.
        assertTrue(MainActivity.searchUrl.endsWith("/cgi-bin/search.cgi?year=2015&make=Honda&model=Civic"
                + "&part=Engine%20Assembly&area=All%20States&sort=price&group=car-part&zip=45202&vin="));
        assertTrue(searchOpened());

        // the postal code is asked for once
        pickEngineAssembly();
        assertTrue(searchOpened());
    }

    /** Job 5: blank and Cancel skip the postal code; each wrong one gets its error and no search */
    @Test
    public void postalCodeDialogRules() {
        // The wrong cases are four characters, which is too short; six digits, which is neither 5
        // nor 9; and five characters starting with a letter, which fail the six-character Canadian
        // rule.
        String[][] wrong = {{"4520", "Postal Code should be 5 characters or more."},
                {"452021", "US ZIP Code should be 5 or 9 characters long."},
                {"K1A0B", "Canadian Postal Code should be 6 characters long."}};
        Dialog dialog = pickEngineAssembly();
        // The same dialog stays open through each rejected answer, and each one adds a new alert.
        for (String[] code : wrong) {
            answer(dialog, code[0], R.id.btnPCOk);
            assertEquals(code[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertFalse(searchOpened());
        }
        // "K1A 0B1" is accepted and stored with its space, so the space is not counted toward the
        // six characters.
        answer(dialog, "K1A 0B1", R.id.btnPCOk);
        assertEquals("K1A 0B1", MainActivity.selectedPostalCode);
        assertTrue(searchOpened());

        // Clearing the stored code makes the next pick ask again. A blank OK and a Cancel with "4"
        // typed both open the search and leave the code empty.
        MainActivity.selectedPostalCode = "";
        answer(pickEngineAssembly(), "", R.id.btnPCOk);
        assertTrue(searchOpened());
        answer(pickEngineAssembly(), "4", R.id.btnPCCancel);
        assertTrue(searchOpened());
        assertEquals("", MainActivity.selectedPostalCode);
    }

    private void gpsFinds(String postalCode) throws Exception {
        // The permission is granted first, so the GPS button goes straight to the location
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceGeocoder.postalCode = postalCode;
        Dialog dialog = pickEngineAssembly();
        dialog.findViewById(R.id.ibGPS).performClick();
        // The progress bar shows while no location has arrived yet.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pbGPSLookup).getVisibility());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(39.1);
        location.setLongitude(-84.5);
        LocationManager lm = (LocationManager) part.getSystemService(Context.LOCATION_SERVICE);
        // The simulated fix reaches the part screen's listener, and the shadow geocoder turns it
        // into DeviceGeocoder.postalCode. The lookup finishes later, so the test polls until the
        // progress bar is INVISIBLE.
        shadowOf(lm).simulateLocation(location);
        waitFor(() -> dialog.findViewById(R.id.pbGPSLookup).getVisibility() == View.INVISIBLE);
    }

    /** Job 5: the GPS button finds the location and its postal code, then opens the search, also after a restart */
    @Test
    public void gpsFindsThePostalCodeAndOpensTheSearch() throws Exception {
        // The screen goes through a stop and restart first, so the location flow is checked on a
        // restarted screen.
        partScreen.pause().stop().restart().resume();
        gpsFinds("45202");

        assertEquals("45202", MainActivity.selectedPostalCode);
        assertTrue(searchOpened());
    }

    /** Job 5: where the address has no postal code, the toast says so, no search opens and the next pick asks again */
    @Test
    public void gpsWithNoPostalCodeShowsTheToast() throws Exception {
        gpsFinds(null);

        assertEquals("There was a problem getting the postal code for your location. Please try again later or enter your postal code manually.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("", MainActivity.selectedPostalCode);
        assertNull(shadowOf(part).getNextStartedActivity());
        // After the failed lookup, the next pick shows the dialog again, and Cancel there opens
        // the search.
        answer(pickEngineAssembly(), "", R.id.btnPCCancel);
        assertTrue(searchOpened());
    }

    /**
     * A dynamic proxy whose every method returns mainFrame, so isForMainFrame() reports it. A call
     * to a method returning any non-boolean object type would throw ClassCastException.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    /** Job 6: the results load the search with the app's user agent, and handle auth, app links, errors and the buttons */
    @Test
    public void resultsLoadTheSearchAndHandleLinksErrorsAndButtons() {
        answer(pickEngineAssembly(), "45202", R.id.btnPCOk);
        ResultsActivity results = open(part, ResultsActivity.class).get();
        WebView web = results.findViewById(R.id.wvResults);

        assertEquals(MainActivity.searchUrl, shadowOf(web).getLastLoadedUrl());
        // The WebView's user agent must end with the app's own suffix after a space.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" DalviliaParts"));

        String[] given = new String[2];
        // Records the credentials instead of sending them.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                given[0] = username;
                given[1] = password;
            }
        };
        // coreUsername is set only around this call and cleared right after, so it does not reach
        // other tests.
        MainActivity.coreUsername = "user";
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, Uri.parse(MainActivity.searchUrl).getHost(), "parts");
        MainActivity.coreUsername = "";
        assertEquals("user", given[0]);

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "cpnative://https://yard.example/part/7"));
        assertEquals(Uri.parse("https://yard.example/part/7"), shadowOf(results).getNextStartedActivity().getData());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://yard.example/part/7"));

        // a failed icon leaves the page; a failed page shows the error page
        shadowOf(web).getWebViewClient().onReceivedError(web, request(false), null);
        // A failed sub-resource leaves the last loaded URL at the search.
        assertEquals(MainActivity.searchUrl, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onReceivedError(web, request(true), null);
        // A failed main-frame request loads the error page from the app's assets.
        assertEquals("file:///android_asset/error_pro.html", shadowOf(web).getLastLoadedUrl());

        // Previous returns to the part screen, back (double back) goes home
        results.singleBackButtonPressed(null);
        giveResult(part, results);
        assertFalse(part.isFinishing());
        // The postal code is already stored, so this pick starts the results directly.
        pickEngineAssembly();
        results = open(part, ResultsActivity.class).get();
        results.backButtonPressed(null);
        giveResult(part, results);
        assertTrue(part.isFinishing());
    }
}
