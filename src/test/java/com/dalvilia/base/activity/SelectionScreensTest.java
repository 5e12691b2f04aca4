/*
 * Robolectric tests for the area, sort and group screens. Before each test, a fresh MainActivity
 * is built, and a test taps the label of the screen it wants. It then works that screen and checks
 * the code and label it stores in MainActivity's static selections. resetSearch after each test
 * puts those selections back.
 */
package com.dalvilia.base.activity;

import static com.dalvilia.base.activity.AppDriver.open;
import static com.dalvilia.base.activity.AppDriver.tap;
import static com.dalvilia.base.activity.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.dalvilia.base.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 to 9: the area, sort and group screens, opened from the main screen */
@RunWith(RobolectricTestRunner.class)
public class SelectionScreensTest {

    private MainActivity main;

    @Before
    public void openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void resetSearch() {
        MainActivity.resetSearch();
    }

    /** Job 7: the filter narrows the areas and Done picks the one left */
    @Test
    public void areaFilterPicksTheOneAreaLeft() throws Exception {
        tap(main, "All Areas");
        SelectAreaActivity area = open(main, SelectAreaActivity.class).get();

        EditText filter = area.findViewById(R.id.etPartFilter);
        // The lower-case part "nunav" leaves only Nunavut. While filtering, the grouped list is
        // GONE and the flat lvAreas list is VISIBLE.
        filter.setText("nunav");
        waitFor(() -> area.areaSearchAdapter.getCount() == 1);
        assertEquals(View.GONE, area.expListView.getVisibility());
        assertEquals(View.VISIBLE, area.lvAreas.getVisibility());

        // Done with one row left picks it; code and label are both "Nunavut".
        filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Nunavut", MainActivity.selectedArea);
        assertEquals("Nunavut", MainActivity.selectedAreaText);
        assertTrue(area.isFinishing());
    }

    /** Job 7: a region picked from its group sets the region's code; one group stays open at a time */
    @Test
    public void areaGroupsOpenOneAtATimeAndAPickSetsTheCode() {
        tap(main, "All Areas");
        SelectAreaActivity area = open(main, SelectAreaActivity.class).get();
        ExpandableListView groups = area.expListView;

        // With every group closed, flat position 1 is group 1's header. Once it is open, its three
        // children fill positions 2 to 4, so group 2's header is at 5.
        groups.performItemClick(null, 1, 1);
        assertTrue(groups.isGroupExpanded(1));
        groups.performItemClick(null, 5, 2);
        assertTrue(groups.isGroupExpanded(2));
        assertFalse(groups.isGroupExpanded(1));

        // Opening group 2 closed group 1, so group 2's header moves to 2. Flat position 3 is then
        // group 2's first child, East Central, with the code "eastcentral".
        groups.performItemClick(null, 3, 0);
        assertEquals("eastcentral", MainActivity.selectedArea);
        assertEquals("East Central", MainActivity.selectedAreaText);
        assertTrue(area.isFinishing());
    }

    /** Job 8: the current sort is marked and a new one is set */
    @Test
    public void sortScreenMarksTheCurrentSortAndSetsTheNewOne() {
        MainActivity.selectedSorting = "zip";
        tap(main, "Sort by Price");
        SelectSortActivity sort = open(main, SelectSortActivity.class).get();

        // The current sort, zip, marks btnSortDistance with #f2ddb9, and the price button is left
        // unmarked.
        assertEquals(Color.parseColor("#f2ddb9"), ((Button) sort.findViewById(R.id.btnSortDistance)).getCurrentTextColor());
        assertTrue(((Button) sort.findViewById(R.id.btnSortPrice)).getCurrentTextColor() != Color.parseColor("#f2ddb9"));

        // The label "Damage Units/Miles" stores the sort code "condition".
        tap(sort, "Damage Units/Miles");
        assertEquals("condition", MainActivity.selectedSorting);
        assertEquals("Damage Units/Miles", MainActivity.selectedSortingText);
        assertTrue(sort.isFinishing());
    }

    /** Job 9: the current group is marked and a new one is set */
    @Test
    public void groupScreenMarksTheCurrentGroupAndSetsTheNewOne() {
        tap(main, "Car-Part.com");
        SelectGroupActivity group = open(main, SelectGroupActivity.class).get();

        // With the default group, btnGroupCarpart carries the marking color.
        assertEquals(Color.parseColor("#f2ddb9"), ((Button) group.findViewById(R.id.btnGroupCarpart)).getCurrentTextColor());

        tap(group, "Mitchell");
        assertEquals("mitchell", MainActivity.selectedGroup);
        assertEquals("Mitchell", MainActivity.selectedGroupText);
        assertTrue(group.isFinishing());
    }
}
