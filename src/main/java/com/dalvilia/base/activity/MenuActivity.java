/*
 * Shows a list menu built from ten string resources and turns each tapped row into an action:
 * resetting the search, returning a screen request to the caller, dialing, emailing, opening a
 * link or showing an address on a map. createMenuList parses each resource into a separator, a
 * social row or a labelled row, and the click listener later splits that row's action string on
 * ';' and dispatches on its first part. The legal and about rows send their result back through
 * setResult with an open_screen extra, while the reset row calls MainActivity.resetSearch before
 * finishing. Both back paths finish with the same bottom-to-top slide animation.
 */
package com.dalvilia.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvilia.base.R;
import com.dalvilia.base.adapter.MenuArrayAdapter;

import java.util.List;

public class MenuActivity extends Activity {
    /**
     * Looked up again and given a fresh adapter each time createMenuList runs.
     */
    ListView lvMenu;

    MenuArrayAdapter aaMenu;

// start - activity life cycle management methods

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Rebuilds the rows so they are read again from the resources for the new configuration,
        // with a new adapter replacing the old one on the list view.
        createMenuList();

    }   // end onConfigurationChanged method

    public void onCreate (Bundle savedInstanceState) {

        Log.i("menu", "on create");

        super.onCreate(savedInstanceState);

        // The layout must be set before createMenuList, which looks up lvMenu inside it.
        setContentView(R.layout.menu);

        createMenuList();

    }   // end onCreate method

// finish - activity life cycle management methods


// start - onCreate helper methods

    private void createMenuList() {

        lvMenu = (ListView) findViewById(R.id.lvMenu);

        aaMenu = new MenuArrayAdapter(this);

        // Rows appear in resource order, menu1 to menu10; addMenuRow skips empty strings, so a
        // blank resource adds no row.
        addMenuRow(getResources().getString(R.string.menu1));
        addMenuRow(getResources().getString(R.string.menu2));
        addMenuRow(getResources().getString(R.string.menu3));
        addMenuRow(getResources().getString(R.string.menu4));
        addMenuRow(getResources().getString(R.string.menu5));
        addMenuRow(getResources().getString(R.string.menu6));
        addMenuRow(getResources().getString(R.string.menu7));
        addMenuRow(getResources().getString(R.string.menu8));
        addMenuRow(getResources().getString(R.string.menu9));
        addMenuRow(getResources().getString(R.string.menu10));

        lvMenu.setAdapter(aaMenu);

        lvMenu.setOnItemClickListener(menuRowClicked);

    }   // end createMenuList method

// finish - onCreate helper methods


// start - handle the back button press by the user

    public void backButtonPressed(View view) {

        // Lets the Activity do its normal back handling, which finishes this screen, and then sets
        // the slide animation; the transition call has to follow the finish to apply to it.
        super.onBackPressed();

        overridePendingTransition(R.animator.enter_from_bottom, R.animator.exit_out_top);

    }   // end backButtonPressed event

    @Override
    public void onBackPressed() {

        // Hardware back uses the same finish and animation as the on-screen back button.
        super.onBackPressed();

        overridePendingTransition(R.animator.enter_from_bottom, R.animator.exit_out_top);

    }   // end onBackPressed event

// finish - handle the back button press by the user


// start - menu row clicked event and helper methods

    private AdapterView.OnItemClickListener menuRowClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {

            String rowAction = "";
            String[] rowText;

            Intent intent;

            // The action is expected in the 'type;value' form that addMenuRow passes to addRow,
            // e.g. 'phone;5551234'.
            rowAction = aaMenu.getRowAction(pos);

            Log.i("menu", "row action: " + rowAction);

            rowText = rowAction.split(";");

            // Only the first part picks the action; a type with no matching case falls through the
            // switch with no effect, and rowText[1] is read only by the cases that need a value.
            switch(rowText[0]) {
                case "reset":

                    // Clears the search state kept by MainActivity, then closes the menu with the
                    // slide animation.
                    MainActivity.resetSearch();

                    finish();

                    overridePendingTransition(R.animator.enter_from_bottom, R.animator.exit_out_top);

                    break;

                case "legal":

                    intent = new Intent();
                    intent.putExtra("open_screen", "legal");

                    // RESULT_OK with an open_screen extra hands the screen choice back to the
                    // activity that started this one for a result.
                    setResult(RESULT_OK, intent);

                    finish();

                    break;

                case "about":

                    intent = new Intent();
                    intent.putExtra("open_screen", "about");

                    setResult(RESULT_OK, intent);

                    finish();

                    break;

                case "phone":

                    intent = new Intent(Intent.ACTION_DIAL);

                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call itself.
                    intent.setData(Uri.parse("tel:" + rowText[1]));

                    // check whether call intent is available

                    if (isIntentAvailable(intent, MenuActivity.this)) {
                        startActivity(intent);
                    } else {
                        Log.i("menu", "no phone intent available");

                        // With no dialer installed, the number is shown in a non-cancelable
                        // dialog; the OK handler is empty, so tapping it only dismisses the
                        // dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
                        builder.setMessage("Call us at: \n\n" + rowText[1])
                            .setCancelable(false)
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                        AlertDialog alert = builder.create();

                        alert.show();
                    }   // end else

                    break;

                case "email":

                    // Uri.fromParts puts the address in the scheme-specific part of a mailto URI;
                    // the chooser lets the user pick which app sends it.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", rowText[1], null));

                    startActivity(Intent.createChooser(emailIntent, "Send email..."));

                    break;

                case "link":

                    // The row value is opened as a URI by whatever app handles it.
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(rowText[1]));

                    startActivity(intent);

                    break;

                case "address":

                    // The address becomes the query of a geo URI with 0,0 coordinates, so the map
                    // app searches for the text instead of going to a fixed point.
                    Uri intentUri = Uri.parse("geo:0,0?q=" + rowText[1]);

                    intent = new Intent(Intent.ACTION_VIEW, intentUri);

                    // Limiting the intent to the maps app package makes isIntentAvailable return
                    // false when that app is absent, which selects the web fallback below.
                    intent.setPackage("com.google.android.apps.maps");

                    // check whether maps intent is available

                    if (isIntentAvailable(intent, MenuActivity.this)) {
                        startActivity(intent);
                    } else {
                        Log.i("menu", "no google maps intent available");

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // The same address text is appended to the maps place URL and opened by
                        // whatever handles web links.
                        i.setData(Uri.parse("https://www.google.com/maps/place/" + rowText[1]));
                        startActivity(i);
                    }   // end else

                    break;
            }   // end switch

        }
    }; // end menuRowClicked event

    /**
     * Resource strings use ';' fields: 'line' adds a separator, 'social' adds the social row, and
     * anything else needs at least three fields, 'type;label;value'. E.g. 'phone;Call us;5551234'
     * shows 'Call us' and stores the action 'phone;5551234'. With fewer than three fields, reading
     * textParts[2] throws ArrayIndexOutOfBoundsException.
     */
    private void addMenuRow(String menuItem) {

        String[] textParts;

        if (menuItem.length() > 0) {
            textParts = menuItem.split(";");

            if (textParts[0].equals("line")) {
                aaMenu.addSeperator();
            } else if (textParts[0].equals("social")) {
                aaMenu.addSocial();
            } else {
                aaMenu.addRow(textParts[1], textParts[0] + ";" + textParts[2]);
            }   // end else
        }   // end if

    }   // end addMenuRow method

    /**
     * Each social button, wired from the layout, opens a link read from string resources with
     * ACTION_VIEW.
     */
    public void fbSocialClicked(View view) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getResources().getString(R.string.fbSocialLink)));

        startActivity(intent);

    }   // end fbSocialClicked method

    public void liSocialClicked(View view) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getResources().getString(R.string.liSocialLink)));

        startActivity(intent);

    }   // end liSocialClicked method

    public void twSocialClicked(View view) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getResources().getString(R.string.twSocialLink)));

        startActivity(intent);

    }   // end twSocialClicked method

    /**
     * Asks the package manager for activities that accept the intent with the default category; an
     * empty list means startActivity would find no handler. Being static, it works with any
     * Context passed in.
     */
    public static boolean isIntentAvailable(Intent intent, Context context) {

        final PackageManager mgr = context.getPackageManager();

        List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return (list.size() > 0);
    }   // end isIntentAvailable

// finish - menu row clicked event and helper methods

}   // end MenuActivity class
