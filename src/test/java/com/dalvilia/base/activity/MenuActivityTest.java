/*
 * Robolectric tests for MenuActivity. Before each test, a fresh MainActivity is built, its Menu is
 * tapped, and the started MenuActivity and its list are kept in fields. Each test clicks a row by
 * position and checks the intent it started, the dialog it showed or the static selections it
 * changed on MainActivity.
 */
package com.dalvilia.base.activity;

import static com.dalvilia.base.activity.AppDriver.open;
import static com.dalvilia.base.activity.AppDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvilia.base.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * Set by openMenu before each test, so each test gets a new menu.
     */
    private MenuActivity menu;
    private ListView lvMenu;

    @Before
    public void openMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, "Menu");
        menu = open(main, MenuActivity.class).get();
        lvMenu = menu.findViewById(R.id.lvMenu);
    }

    /**
     * Passes the position as the id as well. Returns the next started intent and removes it from
     * Robolectric's queue, or returns null if the row started nothing.
     */
    private Intent clickRow(int position) {
        lvMenu.performItemClick(null, position, position);
        return shadowOf(menu).getNextStartedActivity();
    }

    /** Job 10: the rows from menu1..menu10, and what each kind of row does */
    @Test
    public void menuRowsDoTheirActions() {
        // The menu has nine rows. The tests use row 0 for reset, 3 for phone, 4 for email, 5 for
        // the website, 6 for "Find Us" with a map address, and 8 for the social row.
        assertEquals(9, lvMenu.getCount());
        assertEquals("Reset Search", lvMenu.getAdapter().getItem(0));
        assertEquals("Find Us", lvMenu.getAdapter().getItem(6));

        Intent email = clickRow(4);
        assertEquals(Intent.ACTION_CHOOSER, email.getAction());
        // The email is wrapped in a chooser; the mailto intent itself sits in EXTRA_INTENT.
        assertEquals(Uri.fromParts("mailto", "support@dalvilia.example", null), ((Intent) email.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        assertEquals(Uri.parse("https://www.dalvilia.example"), clickRow(5).getData());
        assertEquals(Uri.parse("https://www.google.com/maps/place/100 Main St, Springfield"), clickRow(6).getData());

        // Row 8 is a ViewGroup built by the adapter. Clicking its first child must start a view of
        // the fbSocialLink string.
        ViewGroup social = (ViewGroup) lvMenu.getAdapter().getView(8, null, lvMenu);
        social.getChildAt(0).performClick();
        assertEquals(Uri.parse(menu.getString(R.string.fbSocialLink)), shadowOf(menu).getNextStartedActivity().getData());
    }

    /** The phone row dials where a dialer exists, else shows the number */
    @Test
    public void phoneRowDialsOrShowsTheNumber() {
        // With no dialer installed, the row starts nothing and an alert shows "Call us at:", two
        // line breaks and the number.
        assertEquals(null, clickRow(3));
        assertEquals("Call us at: \n\n555-0100", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:555-0100"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new android.content.pm.ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dialer";
        // Registering an activity for ACTION_DIAL on tel:555-0100 makes the same row start a dial
        // intent, so the row checks for a handler before dialing.
        shadowOf(menu.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        assertEquals(Intent.ACTION_DIAL, clickRow(3).getAction());
    }

    /** Reset puts the selections back to their defaults and closes the menu */
    @Test
    public void resetRowResetsTheSearch() {
        // These are non-default values, so the reset to an empty year, "price" and "All Areas" is
        // visible.
        MainActivity.selectedYear = "2015";
        MainActivity.selectedSorting = "year";
        MainActivity.selectedAreaText = "Ohio";

        clickRow(0);

        assertEquals("", MainActivity.selectedYear);
        assertEquals("price", MainActivity.selectedSorting);
        assertEquals("All Areas", MainActivity.selectedAreaText);
        assertTrue(menu.isFinishing());
    }
}
