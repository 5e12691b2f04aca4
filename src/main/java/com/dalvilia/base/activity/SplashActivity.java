/*
 * Shows the splash layout, puts the server URLs and app settings into MainActivity's static
 * fields, then after a short delay runs a background task that loads the year/make/model and parts
 * data before it opens MainActivity or shows an error toast. Loading starts in prepYMMP, which
 * asks the server for the interchange version and compares it with the saved version and app
 * version. On a change it downloads the parts and make/model lists; otherwise it reads them back
 * from serialized files. prepParts, findFirstYear and prepMakeModels then turn each list into
 * grouped lists and maps in MainActivity. The static counter amGettingYMM counts open requests:
 * each request adds one before it is queued, its answer or error removes one, DownloadTask polls
 * the counter until it reaches zero, and failures are passed on through the shared static error
 * string.
 */
package com.dalvilia.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalvilia.base.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * This class handles the splash screen
 */
public class SplashActivity extends Activity {

    /**
     * Delay in milliseconds between showing the layout and starting DownloadTask, used by all
     * three branches in onCreate.
     */
    private final int TIME_OUT = 750;

    // open requests of the start (the first one also locks out a second start)
    static volatile int amGettingYMM;
    /**
     * Context saved by prepYMMP and used by every response callback for file access, because the
     * callbacks run after the call that set it has returned.
     */
    private static Context myContext;
    /**
     * Last failure message, where empty means success; prepYMMP clears it when a network is
     * present and any request error overwrites it, so onPostExecute sees the most recent error.
     */
    private static String error = "";
    /**
     * Queue created in onCreate that carries the parts, make/model and user list downloads; the
     * version request in prepYMMP uses its own local queue instead.
     */
    private static RequestQueue queue;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before prepYMMP runs, because the download methods add their requests to
        // this static queue.
        queue = Volley.newRequestQueue(this);

        setContentView(R.layout.activity_splash);

        // All URLs are set here before the branches below; the corePricing branch then replaces
        // two of them and also sets searchUrl.
        MainActivity.serverUrl = getResources().getString(R.string.serverUrl);
        MainActivity.interchangeUrl = MainActivity.serverUrl + "/web/mapRev";
        MainActivity.partUrl = MainActivity.serverUrl + "/web/cpDropDownPartsMobile_Grouped";
        MainActivity.makeModelUrl = MainActivity.serverUrl + "/web/cpMobileModels";
        MainActivity.appType = getResources().getString(R.string.app_type);

        Calendar calendar = Calendar.getInstance();
        // lastYear is the upper end of the year list built in findFirstYear, so that list begins
        // with next year.
        MainActivity.lastYear = calendar.get(Calendar.YEAR) + 1; // set next year value

        // Read the installed app version name
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // app_ver is compared later with the version stored in appSettingsFile to decide
            // whether the data must be downloaded again.
            MainActivity.app_ver = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, app_ver is not assigned here.
            Log.d("ver", e.getMessage());
        }

        // For hps, if the settings file exists, load the saved settings and continue but if not open settings
        if (MainActivity.appType.equals("hps")) {
            if (getFileStreamPath(MainActivity.hpsSettingsFile).exists()) {
                try {
                    FileInputStream fis = openFileInput(MainActivity.hpsSettingsFile);
                    ObjectInputStream is = new ObjectInputStream(fis);
                    // The file holds one serialized String whose settings are separated by '|';
                    // the pipe is escaped because split takes a regular expression, so "a|b|c"
                    // gives ["a", "b", "c"].
                    String selectionsArray = (String) is.readObject();
                    is.close();
                    Log.i("selections", selectionsArray);
                    String[] arr = selectionsArray.split("\\|");
                    MainActivity.hpsSettingsArr = arr;

                    // The task is scheduled only after the settings have loaded; if reading the
                    // file throws, the catch below logs it and neither the task nor MainActivity
                    // is started.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() { // use handler to add delay
                        @Override
                        public void run() {
                            DownloadTask task = new DownloadTask();
                            task.execute();
                        }
                    }, TIME_OUT);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                Log.d("splash", "first time - open settings");
                // With no saved settings, MainActivity opens at once without loading any data, and
                // finish removes the splash from the back stack.
                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
                finish();
            }
        }
        // For core, if the settings file exists, load settings and search URLs and continue but if not open settings
        else if (MainActivity.appType.equals("corePricing")) {
            if (getFileStreamPath(MainActivity.coreSettingsFile).exists()) {
                // loadSettings must run before the URLs below are built, because they use
                // coreUserID.
                CoreSettingsActivity.loadSettings(this);

                // The user ID becomes part of the search host name, replacing the URLs derived
                // from serverUrl above.
                MainActivity.interchangeUrl = "https://search" + MainActivity.coreUserID + ".vendorsite.example/web/mapRev";
                MainActivity.makeModelUrl = "https://search" + MainActivity.coreUserID + ".vendorsite.example/web/cpMobileModels";
                MainActivity.searchUrl = "https://search" + MainActivity.coreUserID + ".vendorsite.example/";

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() { // use handler to add delay
                    @Override
                    public void run() {
                        DownloadTask task = new DownloadTask();
                        task.execute();
                    }
                }, TIME_OUT);

            } else {
                Log.d("splash", "first time - open core settings");
                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
                finish();
            }

        }
        // For others continue (no file for settings)
        else {
            // Other app types need no settings file and go straight to loading.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() { // use handler to add delay
                @Override
                public void run() {
                    DownloadTask task = new DownloadTask();
                    task.execute();
                }
            }, TIME_OUT);
        }
    }

    // Runs the YMM preparation in the background, then opens MainActivity or shows the error
    private class DownloadTask extends AsyncTask<Void, String, Boolean> {
        public DownloadTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // prepYMMP only queues requests and returns; Volley delivers their callbacks on the
            // main thread, so this background thread can block while they arrive.
            prepYMMP(getBaseContext());
            // the answers come on the main thread: wait for the last one
            try {
                // Polls every 50 ms until every open request has answered; when prepYMMP finds no
                // network it sets the counter to 0, so the loop ends at once.
                while (amGettingYMM > 0) {
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i("prep", "prep YMMP done");
            // The result is always true and is not used; onPostExecute judges success by the error
            // string instead.
            return true;
        }

        @Override
        protected void onProgressUpdate(String... result) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i("splash", "post execute");
            // A non-empty error from any request, or the no-network message, stops the start: the
            // toast shows it and the splash closes without opening MainActivity.
            if (error.length() > 0) {
                Toast.makeText(getBaseContext(), error, Toast.LENGTH_LONG).show();
                finish();
            } else {
                // Start MainActivity
                Intent i = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(i);
                finish();
            }
        }
    }

    /*
    prepYMMP
    Check if interchange version changed and download year/make/model/parts files
     */
    static void prepYMMP(Context context) {

        //Lock to prevent double calls
        if (amGettingYMM > 0) return;
        // The version request counts as the first open request; later downloads add to the count,
        // so it reaches zero only after the last answer.
        amGettingYMM = 1;
        myContext = context;

        // Check for network connection
        ConnectivityManager connMgr = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is connected; the counter is released
        // here because no request will ever decrement it.
        if (networkInfo == null) {
            Log.i("conn", "There is no active network");
            error = "There was a problem connecting to the server. Please check your network connection and try again.";
            amGettingYMM = 0;
            return;
        } else {
            Log.i("conn", "There is an active network");
            // Clearing the error here means that a failure from an earlier run does not block this
            // one.
            error = "";
        }

        try {
            // Local queue for the version request only; both of its callbacks stop it, while the
            // downloads queued from inside the callback go to the static queue.
            RequestQueue queue = Volley.newRequestQueue(myContext);

            // Check interchange version
            Log.i("conn", "url: " + MainActivity.interchangeUrl);
            // The response body is the interchange version string, which is compared as text with
            // the saved one.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, MainActivity.interchangeUrl,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String version) {
                            Log.i("int", "starting onResponse");
                            try {
                                Log.i("int", version);
                                // Without a saved interchange version, the outer else branch below
                                // downloads everything.
                                if (myContext.getFileStreamPath(MainActivity.intVerFile).exists()) {
                                    FileInputStream fis = myContext.openFileInput(MainActivity.intVerFile);
                                    ObjectInputStream is = new ObjectInputStream(fis);
                                    String savedVersion = (String) is.readObject();
                                    is.close();

                                    //check app version, if changed download files again
                                    if (myContext.getFileStreamPath(MainActivity.appSettingsFile).exists()) {
                                        fis = myContext.openFileInput(MainActivity.appSettingsFile);
                                        is = new ObjectInputStream(fis);
                                        String appVersion = (String) is.readObject();
                                        is.close();

                                        // A different app version, or no saved app version, forces
                                        // savedVersion to "0", so the comparison below triggers a
                                        // download unless the server version is the string "0". It
                                        // also overwrites the saved selections file with an empty
                                        // string.
                                        if (!MainActivity.app_ver.equals(appVersion)) {
                                            Log.i("int", "app ver changed so re-download files");
                                            Log.i("int", "app ver changed so erase saved parameters");

                                            savedVersion = "0";
                                            FileOutputStream fos = myContext.openFileOutput(MainActivity.selectionsFile, Context.MODE_PRIVATE);
                                            ObjectOutputStream os = new ObjectOutputStream(fos);
                                            os.writeObject("");
                                            os.close();
                                        }
                                    } else {
                                        // no saved app version, treat as a new version
                                        savedVersion = "0";
                                        FileOutputStream fos = myContext.openFileOutput(MainActivity.selectionsFile, Context.MODE_PRIVATE);
                                        ObjectOutputStream os = new ObjectOutputStream(fos);
                                        os.writeObject("");
                                        os.close();
                                    }

                                    // The downloads are only queued here, yet the version and app
                                    // version files are written at once, before those downloads
                                    // answer; if a download fails, its error handler deletes
                                    // intVerFile so the next start downloads again.
                                    if (!savedVersion.equals(version)) {
                                        Log.i("int", "interchange version changed, download and save");
                                        downloadParts(myContext);
                                        downloadMakeModels(myContext);

                                        FileOutputStream fos = myContext.openFileOutput(MainActivity.intVerFile, Context.MODE_PRIVATE);
                                        ObjectOutputStream os = new ObjectOutputStream(fos);
                                        os.writeObject(version);
                                        os.close();

                                        fos = myContext.openFileOutput(MainActivity.appSettingsFile, Context.MODE_PRIVATE);
                                        os = new ObjectOutputStream(fos);
                                        os.writeObject(MainActivity.app_ver);
                                        os.close();

                                    } else {
                                        Log.i("int", "interchange version same, load from saved files");
                                        // Same version: the arrays saved by the last downloads are
                                        // read back and processed the same way a download would
                                        // be, with no network calls. A missing or unreadable file
                                        // throws, and the exception is caught below.
                                        fis = myContext.openFileInput(MainActivity.partFile);
                                        is = new ObjectInputStream(fis);
                                        MainActivity.downloadedParts = (String[]) is.readObject();
                                        is.close();
                                        Log.i("int", "1 - done loading saved files");
                                        fis = myContext.openFileInput(MainActivity.makeModelFile);
                                        is = new ObjectInputStream(fis);
                                        MainActivity.allMakeModel = (String[]) is.readObject();
                                        is.close();
                                        Log.i("int", "2 - done loading saved files");
                                        // findFirstYear needs only allMakeModel, so it can run
                                        // before the lists are built.
                                        SplashActivity.findFirstYear(MainActivity.allMakeModel);
                                        SplashActivity.prepParts();
                                        SplashActivity.prepMakeModels();
                                    }

                                } else {
                                    // First run, or the version file was deleted after a failed
                                    // download: everything is fetched and both version files are
                                    // written.
                                    Log.i("int", "no interchange version, download and save");
                                    downloadParts(myContext);
                                    downloadMakeModels(myContext);
                                    FileOutputStream fos = myContext.openFileOutput(MainActivity.intVerFile, Context.MODE_PRIVATE);
                                    ObjectOutputStream os = new ObjectOutputStream(fos);
                                    os.writeObject(version);
                                    os.close();

                                    fos = myContext.openFileOutput(MainActivity.appSettingsFile, Context.MODE_PRIVATE);
                                    os = new ObjectOutputStream(fos);
                                    os.writeObject(MainActivity.app_ver);
                                    os.close();

                                }

                                // hps apps also fetch the no-hash user list, which adds one more
                                // open request before this one is released.
                                if(MainActivity.appType.equals("hps")){
                                    downloadHPSNoHashUserList(myContext);
                                }

                            } catch (Exception e) {
                                // Any exception is only logged; the decrement below still runs
                                // because it sits outside the try.
                                e.printStackTrace();
                            }
                            // Stops only the local version queue; follow-up downloads are already
                            // on the static queue and are not affected.
                            queue.stop();
                            // Released last, after any follow-up requests have raised the counter,
                            // so the count cannot reach zero while they are pending. Example on
                            // hps with a changed version: 1, plus parts, models and user list
                            // makes 4, minus 1 here leaves 3, and each answer then lowers it until
                            // it reaches 0.
                            amGettingYMM -= 1;
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("con", "didn't work - " + error);
                    // The class name is needed here because the parameter named error hides the
                    // static field.
                    SplashActivity.error = "HTTP error: " + error.toString();
                    queue.stop();
                    amGettingYMM -= 1;
                }
            }) {
                // Sends HTTP Basic credentials: MainActivity's username and password joined with a
                // colon and Base64 encoded, and NO_WRAP keeps the header value on one line.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();

                    String user = MainActivity.getUsername();
                    String pass = MainActivity.getPassword();
                    String creds = String.format("%s:%s", user, pass);
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                    params.put("Content-Type", "application/json");
                    params.put("Authorization", auth);
                    return params;
                }
            };

            // Add the request to the RequestQueue.
            queue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Download parts
    private static void downloadParts(Context context) {
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.GET, MainActivity.partUrl,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String result) {
                            try {
                                // One part per line; the pattern \r?\n splits both LF and CRLF
                                // line endings, and each line must hold a group and a part
                                // separated by '}'.
                                MainActivity.downloadedParts = result.split("\\r?\\n");

                                FileOutputStream fos = myContext.openFileOutput(MainActivity.partFile, Context.MODE_PRIVATE);
                                ObjectOutputStream os = new ObjectOutputStream(fos);
                                // The array is saved so that a later start with the same
                                // interchange version can load it instead of downloading it.
                                os.writeObject(MainActivity.downloadedParts);
                                os.close();
                                Log.i("dlParts", "Parts count: " + Integer.toString(MainActivity.downloadedParts.length));

                                SplashActivity.prepParts();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // This runs after the try block, so the count drops even when parsing
                            // or saving throws.
                            amGettingYMM -= 1;
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // report it, and download again at the next start
                    SplashActivity.error = "HTTP error: " + error.toString();
                    // Deleting the saved interchange version makes the next start treat the data
                    // as missing and download it again.
                    myContext.deleteFile(MainActivity.intVerFile);
                    amGettingYMM -= 1;
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();

                    String user = MainActivity.getUsername();
                    String pass = MainActivity.getPassword();
                    String creds = String.format("%s:%s", user, pass);
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                    params.put("Content-Type", "application/json");
                    params.put("Authorization", auth);
                    return params;
                }
            };

            // Add the request to the RequestQueue.
            amGettingYMM += 1;
            // The counter is raised before queuing so the waiting task cannot see zero before this
            // answer arrives.
            queue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the part groups from downloadedParts, expecting lines in group order, because
     * consecutive lines with the same group are gathered into one list. Example: "A}x", "A}y",
     * "B}z" gives groups [A, B], A→[x, y], B→[z] and all parts [x, y, z]. A group that reappears
     * after another group is listed again, and its map entry is replaced by the later run.
     */
    private static void prepParts() {
        Log.i("Parts", "" + MainActivity.downloadedParts.length);
        if (MainActivity.downloadedParts != null && MainActivity.downloadedParts.length > 0) {
            String part;
            String group;
            String currentGroup = "";
            ArrayList<String> currentList = new ArrayList<String>();

            // set of unique part names
            HashSet<String> partNames = new HashSet<String>();

            MainActivity.listOfPartsGrouped = new HashMap<String, ArrayList<String>>();
            MainActivity.listOfPartGroups = new ArrayList<String>();

            for (String str : MainActivity.downloadedParts) {
                // A line without '}' makes array[1] throw; the calling callback catches it, and
                // the lists stay partly built.
                String[] array = str.split("\\}");
                group = array[0];
                part = array[1];

                if (group.equals(currentGroup) && !currentGroup.equals("")) {
                    currentList.add(part);
                    partNames.add(part);
                } else {
                    // The finished list of the previous group is stored before a fresh list is
                    // started.
                    if (!currentGroup.equals("")) {
                        MainActivity.listOfPartsGrouped.put(currentGroup, currentList);
                        currentList = new ArrayList<String>();
                    }
                    MainActivity.listOfPartGroups.add(group);
                    currentGroup = group;
                    currentList.add(part);
                    partNames.add(part);
                }

            }
            // The last group is never followed by a change of group, so it is stored after the
            // loop.
            MainActivity.listOfPartsGrouped.put(currentGroup, currentList);

            //create list of all parts
            MainActivity.listOfAllParts = new ArrayList<String>();
            // partNames drops duplicates across groups, and because a HashSet has no order the
            // list is sorted afterwards.
            MainActivity.listOfAllParts.addAll(partNames);
            Collections.sort(MainActivity.listOfAllParts);
        }
    }

    // Find the earliest year in the make/model data and build the list of years
    private static void findFirstYear(String[] array) {
        // Field 2 of each '}'-separated line is the year, and the smallest year found, starting
        // from lastYear, becomes firstYear. A non-numeric year, or a line with fewer than three
        // fields, throws to the caller.
        if (array != null && array.length > 0) {
            int minYear = MainActivity.lastYear;
            for (String str : array) {
                String[] tempSequence = str.split("\\}");
                String year = tempSequence[2];
                int y = Integer.parseInt(year);
                if (y < minYear) {
                    minYear = y;
                }
            }
            Log.i("first year: ", "" + minYear);
            MainActivity.firstYear = minYear;

            // Create list of all years
            int fY = MainActivity.lastYear;
            // Years are listed newest first: with lastYear N and firstYear N-2 the list is N, N-1,
            // N-2.
            MainActivity.listOfAllYears = new ArrayList<String>();
            while (fY >= MainActivity.firstYear) {
                MainActivity.listOfAllYears.add(Integer.toString(fY));
                fY -= 1;
            }
        }
    }

    private static void downloadMakeModels(Context context) {

        try {
            Log.i("YMM", "start download");
            StringRequest stringRequest = new StringRequest(Request.Method.GET, MainActivity.makeModelUrl,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String result) {
                            try {
                                // Each line is decoded in place before it is saved, so the file
                                // and later loads hold the decoded text.
                                MainActivity.allMakeModel = result.split("\\r?\\n");
                                Log.i("count", Integer.toString(MainActivity.allMakeModel.length));

                                Log.i("dec", "start");
                                for (int i = 0; i < MainActivity.allMakeModel.length; i++) {
                                    String str = MainActivity.allMakeModel[i];

                                    String newString = "";
                                    char ch;
                                    // The starting shift depends on the line length and then steps
                                    // through 1 to 13 per character; a 20-character line starts at
                                    // 20 % 13 + 1 = 8.
                                    int offset = (str.length() % 13) + 1; // 1 to 13

                                    for (int j = 0; j < str.length(); j++) {
                                        ch = str.charAt(j);

                                        // decode printable characters, keep others as they are
                                        if (ch > 31 && ch < 127) {
                                            // Printable ASCII 32 to 126 is mapped to 0 to 94,
                                            // shifted back by offset modulo 95, and mapped back,
                                            // so the results stay printable; adding 95 keeps the
                                            // value non-negative. Example with offset 8: 'A' (65)
                                            // becomes 33, then (33 - 8 + 95) % 95 = 25, plus 32
                                            // gives 57, which is '9'.
                                            ch -= 32;
                                            char newChar = (char) ((((ch - offset) + 95) % 95) + 32);
                                            newString += newChar;
                                        } else {
                                            newString += ch;
                                        }

                                        // The offset advances for every character, printable or
                                        // not, and wraps from 13 back to 1.
                                        if (offset == 13) {
                                            offset = 1;
                                        } else {
                                            offset += 1;
                                        }

                                    }
                                    MainActivity.allMakeModel[i] = newString;
                                }

                                Log.i("dec", "end");
                                FileOutputStream fos = myContext.openFileOutput(MainActivity.makeModelFile, Context.MODE_PRIVATE);
                                ObjectOutputStream os = new ObjectOutputStream(fos);
                                os.writeObject(MainActivity.allMakeModel);
                                os.close();
                                Log.i("YMM", "saved file");
                                Log.i("YMM", myContext.getFilesDir().getAbsolutePath());

                                // Years are read from the decoded lines, where field 2 holds the
                                // year.
                                SplashActivity.findFirstYear(MainActivity.allMakeModel);

                                SplashActivity.prepMakeModels();


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Outside the try, so a decoding or parsing exception still releases
                            // this request.
                            amGettingYMM -= 1;
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // report it, and download again at the next start
                    SplashActivity.error = "HTTP error: " + error.toString();
                    myContext.deleteFile(MainActivity.intVerFile);
                    amGettingYMM -= 1;
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();

                    String user = MainActivity.getUsername();
                    String pass = MainActivity.getPassword();
                    String creds = String.format("%s:%s", user, pass);
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                    params.put("Content-Type", "application/json");
                    params.put("Authorization", auth);
                    return params;
                }
            };

            // Add the request to the RequestQueue.
            amGettingYMM += 1;
            queue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like prepParts with makes instead of groups: fields 0 and 1 are make and model,
     * consecutive lines with the same make form one list, and every line adds "make model" to
     * listOfAllModels. Example: "M}a", "M}b", "N}c" gives makes [M, N], M→[a, b], N→[c] and all
     * models ["M a", "M b", "N c"].
     */
    private static void prepMakeModels() {
        // Parse and prepare make/model require array
        if (MainActivity.allMakeModel != null && MainActivity.allMakeModel.length > 0) {
            String name;
            String make;
            String currentMake = "";
            ArrayList<String> currentList = new ArrayList<String>();

            MainActivity.listOfAllModels = new ArrayList<String>();
            MainActivity.listOfModels = new HashMap<String, ArrayList<String>>();
            MainActivity.listOfMakes = new ArrayList<String>();

            Log.i("YMM", "start by make");
            for (String str : MainActivity.allMakeModel) {
                String[] array = str.split("\\}");
                make = array[0];
                name = array[1];

                if (make.equals(currentMake) && !currentMake.equals("")) {
                    currentList.add(name);
                    MainActivity.listOfAllModels.add(make + " " + name);
                } else {
                    if (!currentMake.equals("")) {
                        MainActivity.listOfModels.put(currentMake, currentList);
                        currentList = new ArrayList<String>();
                    }
                    // listOfAllMakes is appended to here but, unlike the other lists, not
                    // recreated.
                    MainActivity.listOfAllMakes.add(make);
                    MainActivity.listOfMakes.add(make);
                    currentMake = make;
                    currentList.add(name);
                    MainActivity.listOfAllModels.add(make + " " + name);
                }
            }
            Log.i("YMM", "end by make");
            // Stores the last make's list, because the loop never reaches a change of make after
            // it.
            MainActivity.listOfModels.put(currentMake, currentList);


        }
    }

    /**
     * Fetches the no-hash user list for hps apps and keeps the raw body in MainActivity; it is not
     * written to a file, so it is fetched again on every start.
     */
    private static void downloadHPSNoHashUserList(Context context){
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.GET, MainActivity.hpsNoHashUrl,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String result) {
                            try {
                                MainActivity.downloadedHPSNoHashList = result;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            amGettingYMM -= 1;
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // An error here stops the start like the other downloads do, but the
                    // interchange version file is kept.
                    SplashActivity.error = "HTTP error: " + error.toString();
                    amGettingYMM -= 1;
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();

                    String user = MainActivity.getUsername();
                    String pass = MainActivity.getPassword();
                    String creds = String.format("%s:%s", user, pass);
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                    params.put("Content-Type", "application/json");
                    params.put("Authorization", auth);
                    return params;
                }
            };

            // Add the request to the RequestQueue.
            amGettingYMM += 1;
            // Raised before queuing, like the other downloads, so the waiting task keeps waiting
            // for this answer.
            queue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
