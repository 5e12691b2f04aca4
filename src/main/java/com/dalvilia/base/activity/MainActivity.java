/*
 * Runs the home screen and keeps, in static fields, the search state that the app's screens share:
 * server addresses, downloaded part and make/model data, and the user's selections. On create the
 * selections are loaded from a private file. On each resume the buttons are relabelled from them
 * and the selections are written back, so changes made elsewhere or returned through
 * onActivityResult survive restarts. The button handlers open the pickers, the scanner and the
 * menu, and createSearchURL turns the selections into the search data and address.
 */
package com.dalvilia.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dalvilia.base.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The main screen: shows the current selections and holds the state every screen shares
 */
public class MainActivity extends Activity {

    /**
     * Each request code pairs a startActivityForResult call with its branch in onActivityResult.
     * The other pickers are opened without one.
     */
    private static final int REQUEST_YMM = 1;
    private static final int REQUEST_SCAN = 2;
    private static final int REQUEST_MENU = 3;

    //URLs and settings
    static String serverUrl = "";
    static String interchangeUrl = "";
    static String partUrl = "";
    static String makeModelUrl = "";
    static String searchUrl = "";
    static String hpsNoHashUrl = "";
    static String linkUrl = "";
    static String postData = "";
    static String appType = "";
    static String app_ver = "";
    static int lastYear;
    static int firstYear;

    //files
    static String intVerFile = "intVer";
    static String appSettingsFile = "appSettings";
    static String selectionsFile = "selections";
    static String partFile = "parts";
    static String makeModelFile = "makeModels";
    static String coreSettingsFile = "coreSettings";
    static String hpsSettingsFile = "hpsSettings";

    static String[] hpsSettingsArr;
    static String downloadedHPSNoHashList = "";
    static String coreUserID = "";
    static String coreUsername = "";
    static String corePassword = "";

    //data
    static String[] downloadedParts;
    static String[] allMakeModel;
    static ArrayList<String> listOfPartGroups = new ArrayList<String>();
    static HashMap<String, ArrayList<String>> listOfPartsGrouped = new HashMap<String, ArrayList<String>>();
    static ArrayList<String> listOfAllParts = new ArrayList<String>();
    static ArrayList<String> listOfAllYears = new ArrayList<String>();
    static ArrayList<String> listOfMakes = new ArrayList<String>();
    /**
     * Filled by filterMakeModels: it maps each make name to the models sold in the chosen year.
     */
    static HashMap<String, ArrayList<String>> listOfModels = new HashMap<String, ArrayList<String>>();
    static ArrayList<String> listOfAllModels = new ArrayList<String>();
    static ArrayList<String> listOfAllMakes = new ArrayList<String>();

    //selections
    static String selectedYear;
    static String selectedMake;
    static String selectedModel;
    static String selectedVIN;
    static String selectedArea;
    static String selectedAreaText;
    static String selectedSorting;
    static String selectedSortingText;
    static String selectedGroup;
    static String selectedGroupText;
    static String selectedPostalCode;

    static {
        // Runs once when the class loads, so every selection holds a default or an empty string
        // before any screen reads it; onResume, for example, calls length() on selectedVIN.
        resetSearch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // loadSelections first resets the selections to their defaults, then overwrites them from
        // the file only if the file holds a complete record.
        loadSelections();

        // For core, open the settings the first time
        if (appType.equals("corePricing") && !getFileStreamPath(coreSettingsFile).exists()) {
            // A missing settings file marks the first start, so the settings screen opens on every
            // create until that file is written.
            Log.d("main", "first time - open core settings");
            startActivity(new Intent(this, CoreSettingsActivity.class));
        }
    }

    /**
     * Shows and saves the current selections whenever the screen comes back
     */
    @Override
    protected void onResume() {
        super.onResume();

        // With nothing chosen, the three parts join to two spaces and trim reduces that to an
        // empty string, so the button shows the prompt. With only a year chosen, "2005  " trims to
        // "2005".
        String ymm = (selectedYear + " " + selectedMake + " " + selectedModel).trim();
        ((Button) findViewById(R.id.btnYMM)).setText(ymm.length() > 0 ? ymm : "Year/Make/Model");
        ((Button) findViewById(R.id.btnVIN)).setText(selectedVIN.length() > 0 ? selectedVIN : "Scan VIN");
        ((Button) findViewById(R.id.btnArea)).setText(selectedAreaText);
        ((Button) findViewById(R.id.btnSort)).setText(selectedSortingText);
        ((Button) findViewById(R.id.btnGroup)).setText(selectedGroupText);

        // Saving on each resume also keeps what onActivityResult just set, because Android
        // delivers a result before the receiving activity resumes.
        saveSelections();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled screen or a result without data leaves the selections unchanged.
        if (resultCode != RESULT_OK || data == null) return;

        if (requestCode == REQUEST_YMM) {
            selectedYear = data.getStringExtra("selected_year");
            selectedMake = data.getStringExtra("selected_make");
            selectedModel = data.getStringExtra("selected_model");
        }
        else if (requestCode == REQUEST_SCAN) {
            selectedVIN = data.getStringExtra("SCAN_RESULT");
        }
        else if (requestCode == REQUEST_MENU) {
            // The menu only reports which screen was chosen, and this screen starts it.
            String screen = data.getStringExtra("open_screen");
            if ("legal".equals(screen)) {
                startActivity(new Intent(this, LegalActivity.class));
            }
            else if ("about".equals(screen)) {
                startActivity(new Intent(this, AboutActivity.class));
            }
        }
    }

    public void selectYMM(View view) {
        startActivityForResult(new Intent(this, SelectYearActivity.class), REQUEST_YMM);
        // The transition is set right after the start call so that it applies to this screen
        // change.
        overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
    }

    public void selectPart(View view) {
        open(SelectPartActivity.class);
    }

    public void selectArea(View view) {
        open(SelectAreaActivity.class);
    }

    public void selectSort(View view) {
        open(SelectSortActivity.class);
    }

    public void selectGroup(View view) {
        open(SelectGroupActivity.class);
    }

    public void scanVIN(View view) {
        startActivityForResult(new Intent(this, ScannerActivity.class), REQUEST_SCAN);
    }

    public void openMenu(View view) {
        startActivityForResult(new Intent(this, MenuActivity.class), REQUEST_MENU);
        overridePendingTransition(R.animator.enter_from_bottom, R.animator.exit_out_top);
    }

    /**
     * No result is requested here, because onResume redraws the labels from the static fields.
     */
    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
        overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
    }

    /**
     * The credentials the requests send
     */
    static String getUsername() {
        return coreUsername;
    }

    static String getPassword() {
        return corePassword;
    }

    /**
     * Puts the selections back to their defaults
     */
    static void resetSearch() {
        selectedYear = "";
        selectedMake = "";
        selectedModel = "";
        selectedVIN = "";
        // Area, sorting and group each pair a value sent in the search with the text shown on its
        // button.
        selectedArea = "All States";
        selectedAreaText = "All Areas";
        selectedSorting = "price";
        selectedSortingText = "Sort by Price";
        selectedGroup = "car-part";
        selectedGroupText = "Car-Part.com";
        selectedPostalCode = "";
    }

    /**
     * Rebuilds the make/model lists with only the models made in the given year
     */
    static void filterMakeModels(String year) {
        // A year that is not a number throws NumberFormatException before any list is replaced.
        int y = Integer.parseInt(year);

        // New lists are assigned instead of the old ones being cleared, so anything still holding
        // the previous lists keeps their old contents.
        listOfMakes = new ArrayList<String>();
        listOfModels = new HashMap<String, ArrayList<String>>();
        listOfAllModels = new ArrayList<String>();

        for (String str : allMakeModel) {
            // Each entry reads make}model}first year}last year. For example,
            // "Ford}Focus}2000}2011" with year "2005" passes the inclusive range check, adding
            // Focus under Ford and "Ford Focus" to listOfAllModels.
            String[] array = str.split("\\}");

            if (Integer.parseInt(array[2]) <= y && y <= Integer.parseInt(array[3])) {
                // A make is added to listOfMakes only the first time it matches, so makes never
                // repeat and keep the order of their first qualifying entry.
                if (!listOfModels.containsKey(array[0])) {
                    listOfMakes.add(array[0]);
                    listOfModels.put(array[0], new ArrayList<String>());
                }
                listOfModels.get(array[0]).add(array[1]);
                listOfAllModels.add(array[0] + " " + array[1]);
            }
        }
    }

    /**
     * Builds the search from all the selections and the chosen part
     */
    static void createSearchURL(String part) {
        // Every value is percent-encoded. With default selections and part "Door", the data reads
        // year=&make=&model=&part=Door&area=All%20States&sort=price&group=car-part&zip=&vin=.
        postData = "year=" + Uri.encode(selectedYear) + "&make=" + Uri.encode(selectedMake) +
                "&model=" + Uri.encode(selectedModel) + "&part=" + Uri.encode(part) +
                "&area=" + Uri.encode(selectedArea) + "&sort=" + Uri.encode(selectedSorting) +
                "&group=" + Uri.encode(selectedGroup) + "&zip=" + Uri.encode(selectedPostalCode) +
                "&vin=" + Uri.encode(selectedVIN);

        // core searches go to the address its settings give
        if (!appType.equals("corePricing")) {
            // For corePricing, searchUrl keeps whatever value it already holds; every other app
            // type searches on serverUrl.
            searchUrl = serverUrl + "/cgi-bin/search.cgi";
        }
        if (appType.equals("pro")) {
            // Only pro puts the data in the query string; the other app types keep the bare
            // address, with the data held separately in postData.
            searchUrl += "?" + postData;
        }
    }

    private void saveSelections() {
        // Eleven fields are joined by | in the order loadSelections reads them back. A value
        // containing | would add fields, and the whole record would then be ignored on load.
        String selections = selectedYear + "|" + selectedMake + "|" + selectedModel + "|" + selectedVIN + "|" +
                selectedArea + "|" + selectedAreaText + "|" + selectedSorting + "|" + selectedSortingText + "|" +
                selectedGroup + "|" + selectedGroupText + "|" + selectedPostalCode;
        try {
            // MODE_PRIVATE replaces the previous file. A failed write is only logged, and the
            // selections in memory stay as they are.
            FileOutputStream fos = openFileOutput(selectionsFile, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(selections);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSelections() {
        resetSearch();

        if (getFileStreamPath(selectionsFile).exists()) {
            try {
                FileInputStream fis = openFileInput(selectionsFile);
                ObjectInputStream is = new ObjectInputStream(fis);
                // The -1 limit keeps trailing empty fields: a record ending in an empty postal
                // code still splits into 11 parts, where the default split would drop that field
                // and give 10.
                String[] arr = ((String) is.readObject()).split("\\|", -1);
                is.close();

                // an empty file (new app version) means the defaults
                if (arr.length == 11) {
                    selectedYear = arr[0];
                    selectedMake = arr[1];
                    selectedModel = arr[2];
                    selectedVIN = arr[3];
                    selectedArea = arr[4];
                    selectedAreaText = arr[5];
                    selectedSorting = arr[6];
                    selectedSortingText = arr[7];
                    selectedGroup = arr[8];
                    selectedGroupText = arr[9];
                    selectedPostalCode = arr[10];
                }
            } catch (Exception e) {
                // A read or cast failure happens before any field is assigned, so the defaults
                // from resetSearch stay in place.
                e.printStackTrace();
            }
        }
    }
}
