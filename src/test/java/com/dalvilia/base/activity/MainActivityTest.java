/*
 * Robolectric tests that start the app through the AppDriver helpers and check the main screen and
 * the screens it opens. The tests tap a label on the main screen, expect a given activity to have
 * been started, and hand that child's result back with giveResult. After giveResult, the main
 * screen is paused and resumed before its buttons are read. Selections, lists, searchUrl and
 * postData live in static fields on MainActivity, so they are shared across screens and across
 * tests. Tests that change them by hand end with MainActivity.resetSearch().
 */
package com.dalvilia.base.activity;

import static com.dalvilia.base.activity.AppDriver.giveResult;
import static com.dalvilia.base.activity.AppDriver.open;
import static com.dalvilia.base.activity.AppDriver.startApp;
import static com.dalvilia.base.activity.AppDriver.tap;
import static com.dalvilia.base.activity.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvilia.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reads the label of the Button with this id; the cast fails with ClassCastException if the
     * view is not a Button.
     */
    private static String shown(MainActivity main, int id) {
        return ((Button) main.findViewById(id)).getText().toString();
    }

    /** Job 2: each choice opens its screen, what comes back is shown and kept across restarts; the menu opens legal and about */
    @Test
    public void mainScreenOpensEachScreenAndKeepsWhatComesBack() throws Exception {
        ActivityController<MainActivity> app = startApp();
        MainActivity main = app.get();

        // Each row pairs the label passed to tap with the activity class that the tap must start.
        Object[][] screens = {{"Year/Make/Model", SelectYearActivity.class}, {"Part", SelectPartActivity.class},
                {"All Areas", SelectAreaActivity.class}, {"Car-Part.com", SelectGroupActivity.class},
                {"Scan VIN", ScannerActivity.class}};
        for (Object[] screen : screens) {
            tap(main, (String) screen[0]);
            // The unchecked cast is needed because the class sits in an Object[]. Each child is
            // paused, stopped and destroyed before the next tap, so only one child is ever open.
            open(main, (Class<? extends Activity>) screen[1]).pause().stop().destroy();
        }

        tap(main, "Sort by Price");
        // Choosing the year sort on the child screen is what changes the main screen's sort
        // button.
        tap(open(main, SelectSortActivity.class).get(), "Sort by Year");
        // The sort button on main is only checked after this pause/resume.
        app.pause().resume();
        assertEquals("Sort by Year", shown(main, R.id.btnSort));

        // After resetSearch, a newly built MainActivity must still show the year sort, so the
        // choice has to reach the new instance some way other than the cleared static selections.
        MainActivity.resetSearch();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Sort by Year", shown(restarted, R.id.btnSort));

        for (String row : new String[] {"legal", "about"}) {
            tap(main, "Menu");
            MenuActivity menu = open(main, MenuActivity.class).get();
            ListView lvMenu = menu.findViewById(R.id.lvMenu);
            // Menu row 1 is legal and row 2 is about; the view argument is null and the id is 0.
            lvMenu.performItemClick(null, row.equals("legal") ? 1 : 2, 0);
            // Hands the menu's result to main, after which open expects main to have started the
            // screen that matches the row.
            giveResult(main, menu);
            Class<? extends Activity> screen = row.equals("legal") ? LegalActivity.class : AboutActivity.class;
            open(main, screen);
        }
    }

    /** Jobs 3 and 4: the year filter picks a year, make/model shows that year's models and the pick comes back to the main screen */
    @Test
    public void yearMakeModelRoundTripComesBackToTheMainScreen() throws Exception {
        ActivityController<MainActivity> app = startApp();
        MainActivity main = app.get();

        tap(main, "Year/Make/Model");
        SelectYearActivity year = open(main, SelectYearActivity.class).get();
        // Before any filtering, the year list has exactly one row for each entry of
        // listOfAllYears.
        assertEquals(MainActivity.listOfAllYears.size(), ((ListView) year.findViewById(R.id.lvYears)).getCount());
        ((EditText) year.findViewById(R.id.etYearFilter)).setText("2020");
        // Typing a year alone is enough to start the next screen; the test polls until the year
        // screen has recorded a started activity.
        waitFor(() -> shadowOf(year).peekNextStartedActivity() != null);

        SelectMakeModelActivity makeModel = open(year, SelectMakeModelActivity.class).get();
        // For 2020, the Ford models are exactly Escape then F150, in that order.
        assertEquals(Arrays.asList("Escape", "F150"), MainActivity.listOfModels.get("Ford"));
        EditText filter = makeModel.findViewById(R.id.etMakeModelFilter);
        filter.setText("CIVIC");
        // The upper-case "CIVIC" narrows the list to one row, so matching ignores case. The test
        // must wait for that single row before Done, because Done picks it.
        waitFor(() -> makeModel.mmSearchAdapter.getCount() == 1);
        filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(makeModel.isFinishing());

        // Results travel back one level at a time: make/model to year, then year to main. The
        // button then joins year, make and model with spaces: "2020 Honda Civic".
        giveResult(year, makeModel);
        giveResult(main, year);
        app.pause().resume();
        assertEquals("2020 Honda Civic", shown(main, R.id.btnYMM));
    }

    /** Job 4: a model picked from its make's group, or from the filter list, comes back as make and model */
    @Test
    public void makeModelPicksFromTheGroupsAndTheFilterList() throws Exception {
        MainActivity main = startApp().get();
        tap(main, "Year/Make/Model");
        SelectYearActivity year = open(main, SelectYearActivity.class).get();
        ListView years = year.findViewById(R.id.lvYears);

        // indexOf finds the 2020 row wherever it sits in the list.
        years.performItemClick(null, MainActivity.listOfAllYears.indexOf("2020"), 0);
        SelectMakeModelActivity makeModel = open(year, SelectMakeModelActivity.class).get();
        // Flat positions count group headers and the visible children. With every group closed,
        // position 1 is the Ford header, after Chevrolet. Once Ford is open, Ford is 1, Escape is
        // 2 and F150 is 3, so the second click picks F150.
        makeModel.expListView.performItemClick(null, 1, 1);
        makeModel.expListView.performItemClick(null, 3, 1);
        Intent picked = shadowOf(makeModel).getResultIntent();
        assertEquals(Arrays.asList("2020", "Ford", "F150"), Arrays.asList(picked.getStringExtra("selected_year"),
                picked.getStringExtra("selected_make"), picked.getStringExtra("selected_model")));

        // Clicking the year again starts a fresh make/model screen for the filter path.
        years.performItemClick(null, MainActivity.listOfAllYears.indexOf("2020"), 0);
        SelectMakeModelActivity filtered = open(year, SelectMakeModelActivity.class).get();
        ((EditText) filtered.findViewById(R.id.etMakeModelFilter)).setText("silverado");
        waitFor(() -> filtered.mmSearchAdapter.getCount() == 1);
        filtered.lvMakeModel.performItemClick(null, 0, 0);
        picked = shadowOf(filtered).getResultIntent();
        assertEquals("Chevrolet", picked.getStringExtra("selected_make"));
        assertEquals("Silverado 1500", picked.getStringExtra("selected_model"));
    }

    /** A model is kept only from its first to its last year */
    @Test
    public void filterMakeModelsKeepsAModelOnlyWithinItsYears() throws Exception {
        startApp();

        // Cruze is kept at 2011 and 2019 and dropped at 2010 and 2020, so its first and last years
        // are both inclusive.
        MainActivity.filterMakeModels("2011");
        assertTrue(MainActivity.listOfAllModels.contains("Chevrolet Cruze"));
        MainActivity.filterMakeModels("2019");
        assertTrue(MainActivity.listOfAllModels.contains("Chevrolet Cruze"));
        MainActivity.filterMakeModels("2010");
        assertFalse(MainActivity.listOfAllModels.contains("Chevrolet Cruze"));
        MainActivity.filterMakeModels("2020");
        assertFalse(MainActivity.listOfAllModels.contains("Chevrolet Cruze"));

        // 1974 leaves only Honda Civic, and listOfMakes is rebuilt along with listOfAllModels.
        MainActivity.filterMakeModels("1974");
        assertEquals(Arrays.asList("Honda"), MainActivity.listOfMakes);
        assertEquals(Arrays.asList("Honda Civic"), MainActivity.listOfAllModels);
    }

    /** The search carries every selection: in the URL for pro, posted for the other flavours */
    @Test
    public void createSearchURLCarriesEverySelection() {
        // createSearchURL only builds strings, so the loopback address is never contacted.
        MainActivity.serverUrl = "http://127.0.0.1:8642";
        MainActivity.selectedYear = "2015";
        MainActivity.selectedMake = "Honda";
        MainActivity.selectedModel = "Civic";
        MainActivity.selectedArea = "eastcentral";
        MainActivity.selectedSorting = "zip";
        MainActivity.selectedGroup = "ccc";
        MainActivity.selectedPostalCode = "45202";
        MainActivity.selectedVIN = "1HGCM82633A004352";

        MainActivity.appType = "pro";
        MainActivity.createSearchURL("Engine Assembly");
        // The fields come in a fixed order: year, make, model, part, area, sort, group, zip, vin.
        // The space in the part name is encoded as %20.
        String fields = "year=2015&make=Honda&model=Civic&part=Engine%20Assembly&area=eastcentral&sort=zip"
                + "&group=ccc&zip=45202&vin=1HGCM82633A004352";
        assertEquals(fields, MainActivity.postData);
        // For "pro", the same fields follow '?' in the URL. For "classic", they appear only in
        // postData, and the URL ends at search.cgi.
        assertEquals("http://127.0.0.1:8642/cgi-bin/search.cgi?" + fields, MainActivity.searchUrl);

        MainActivity.appType = "classic";
        MainActivity.createSearchURL("Engine Assembly");
        assertEquals(fields, MainActivity.postData);
        assertEquals("http://127.0.0.1:8642/cgi-bin/search.cgi", MainActivity.searchUrl);
        // Clears the selections set above so they do not leak into later tests.
        MainActivity.resetSearch();
    }
}
