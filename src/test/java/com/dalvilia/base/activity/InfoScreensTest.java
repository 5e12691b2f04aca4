/*
 * Tests the about and legal screens as reached from the main screen's menu, and the link screen
 * they open. openFromMenu taps Menu, clicks a menu row, hands the menu's result back to
 * MainActivity and then takes the screen MainActivity starts from it. The about test follows each
 * link, then feedback, email and phone, and checks that Back in the link screen closes about too
 * while Previous does not. The legal test checks the address that each of its pages loads.
 */
package com.dalvilia.base.activity;

import static com.dalvilia.base.activity.AppDriver.giveResult;
import static com.dalvilia.base.activity.AppDriver.open;
import static com.dalvilia.base.activity.AppDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvilia.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 11 to 13: about and legal, opened from the menu, and the link screen they open */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private static <T extends Activity> T openFromMenu(int row, Class<T> screen) {
        // app_ver is static, so it must be set before the screens that show it are created.
        MainActivity.app_ver = "1.0";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, "Menu");
        MenuActivity menu = open(main, MenuActivity.class).get();
        ((ListView) menu.findViewById(R.id.lvMenu)).performItemClick(null, row, row);
        giveResult(main, menu);
        return open(main, screen).get();
    }

    private static String chosenEmail(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        // The email goes out through a chooser, so the address is read from the data of the
        // wrapped intent.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart();
    }

    /** Jobs 11 and 13: about's links open the link screen, whose double back closes about too; feedback, phone and email */
    @Test
    public void aboutOpensItsLinksFeedbackPhoneAndEmail() {
        AboutActivity about = openFromMenu(2, AboutActivity.class);
        assertEquals("v. 1.0", ((TextView) about.findViewById(R.id.tvLegalVersion)).getText().toString());

        String[][] links = {{"Terms of Use", "about_terms_link"}, {"EULA", "about_eula_link"},
                {"Privacy Policy", "about_privacy_link"}, {"Core Terms", "about_core_terms_link"}};
        for (String[] link : links) {
            tap(about, link[0]);
            // The expected address is looked up by resource name, so the test follows the string
            // resources rather than fixed text.
            String url = about.getString(about.getResources().getIdentifier(link[1], "string", about.getPackageName()));
            LinkActivity page = open(about, LinkActivity.class).get();
            assertEquals(url, shadowOf((WebView) page.findViewById(R.id.wvLinks)).getLastLoadedUrl());
            // Previous returns to about without closing it, which is checked once its result is
            // handed back.
            tap(page, "Previous");
            giveResult(about, page);
            assertFalse(about.isFinishing());
        }

        tap(about, "Send Feedback");
        assertEquals("feedback@dalvilia.example", chosenEmail(about));
        tap(about, "recycler@dalvilia.example");
        assertEquals("recycler@dalvilia.example", chosenEmail(about));
        tap(about, "555-0100");
        // The phone number appears in a dialog.
        assertEquals("Call us at: \n\n555-0100", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        tap(about, "Terms of Use");
        LinkActivity page = open(about, LinkActivity.class).get();
        // Back, unlike Previous, returns a result that makes about finish as well.
        tap(page, "Back");
        giveResult(about, page);
        assertTrue(about.isFinishing());
    }

    /** Jobs 12 and 13: legal's terms, EULA and privacy open on the recycler's site in the link screen */
    @Test
    public void legalOpensItsPagesOnTheRecyclersSite() {
        LegalActivity legal = openFromMenu(1, LegalActivity.class);
        assertEquals("1.0", ((TextView) legal.findViewById(R.id.tvLegalVersion)).getText().toString());

        String[][] pages = {{"Terms of Use", "search.htm"}, {"EULA", "android_eula.htm"}, {"Privacy Policy", "privacy.htm"}};
        for (String[] page : pages) {
            tap(legal, page[0]);
            LinkActivity link = open(legal, LinkActivity.class).get();
            // Every legal page loads from the same inventory directory, differing only in its file
            // name.
            assertEquals(Uri.parse("http://search100.vendor.example/inventory/" + page[1]),
                    Uri.parse(shadowOf((WebView) link.findViewById(R.id.wvLinks)).getLastLoadedUrl()));
            // The system back on the link screen leaves legal open.
            link.onBackPressed();
            giveResult(legal, link);
            assertFalse(legal.isFinishing());
        }
    }
}
