/*
 * Edits the user ID, username and password held in static MainActivity fields, and saves them to
 * disk only after a server check passes. onCreate fills the three text fields from those statics.
 * Leaving the screen (by the back key or the on-screen button) requires all three fields to be
 * filled. It then copies the values back, rebuilds MainActivity's server, search, interchange,
 * part and make/model URLs from the user ID, and sends an authenticated GET to the search URL.
 * Both Volley callbacks call saveSettings, which saves and closes on success or shows an error
 * dialog on failure. loadSettings reads the saved file back into MainActivity.
 */
package com.dalvilia.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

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
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class CoreSettingsActivity extends Activity {

    /**
     * Reset to false at the start of each check and set to true only in the success callback.
     * saveSettings branches on it, so it is only meaningful after a callback has run.
     */
    public static Boolean credsAreGood;
    /**
     * Holds the most recently created instance and serves as the context for the required-fields
     * alert.
     */
    static Context myContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.core_settings);
        // Assigned before any dialog can be built from onBackPressed.
        myContext = this;

        EditText etID = (EditText) findViewById(R.id.etUserID);
        etID.setText(MainActivity.coreUserID);

        EditText etUN = (EditText) findViewById(R.id.etUsername);
        etUN.setText(MainActivity.coreUsername);

        EditText etPass = (EditText) findViewById(R.id.etPassword);
        etPass.setText(MainActivity.corePassword);

    }

    @SuppressWarnings("UnusedParameters")
    public void backButtonPressed (View view) {
        // Shares onBackPressed, so the on-screen button also validates and checks before leaving.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {

        // Does not call super, so the screen never closes here; it closes later from saveSettings,
        // and only when the credential check succeeds.
        EditText etID = (EditText) findViewById(R.id.etUserID);
        EditText etUN = (EditText) findViewById(R.id.etUsername);
        EditText etPass = (EditText) findViewById(R.id.etPassword);

        // All three fields must be non-empty. Otherwise the alert below is shown and nothing is
        // stored or sent.
        if (!etID.getText().toString().equals("") && !etUN.getText().toString().equals("") &&
                !etPass.getText().toString().equals(""))
        {

            //get strings for use
            MainActivity.coreUserID = etID.getText().toString();
            // The username and password are trimmed, but the user ID is taken as typed and goes
            // straight into the host names below.
            MainActivity.coreUsername = etUN.getText().toString().trim();
            MainActivity.corePassword = etPass.getText().toString().trim();

            //set dynamic URLs
            MainActivity.serverUrl = "https://search" + MainActivity.coreUserID + ".vendor.example";
            // The user ID sits right after the literal "search" prefix in the host name. For
            // example, ID 42 gives a host starting with search42, and the search path is then
            // appended.
            MainActivity.searchUrl = "https://search" + MainActivity.coreUserID + ".vendor.example/cgi-bin/reportAccess.cgi/coreprice";
            MainActivity.interchangeUrl = MainActivity.serverUrl + "/web/mapRev";
            MainActivity.partUrl = MainActivity.serverUrl + "/web/cpDropDownPartsMobile_Grouped";
            MainActivity.makeModelUrl = MainActivity.serverUrl + "/web/cpMobileModels";

            // The URLs must be set first, because the request goes to MainActivity.searchUrl. The
            // static fields already hold the new values even if the check fails; only the file
            // write waits for success.
            checkCoreCreds(MainActivity.coreUserID, MainActivity.coreUsername, MainActivity.corePassword);

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
            builder.setTitle("All Fields Required");
            builder.setMessage("All fields are required. Please enter your information and try again.")
                    .setCancelable(false)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //do nothing
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        }

    }

    /**
     * Runs from whichever Volley callback fires. On success it writes one serialized String of the
     * form "id|username|password" (for example "42|bob|pw") and closes the screen. A write error
     * is only printed, and the screen still closes.
     */
    public void saveSettings (){
        String coreSettings;

        if (credsAreGood) {
            //creds good so save and close

            Log.i("cred", "creds good so save and close");

            coreSettings = MainActivity.coreUserID + "|" + MainActivity.coreUsername + "|" + MainActivity.corePassword;

            try {

                // MODE_PRIVATE replaces any earlier contents of the settings file.
                FileOutputStream fos = openFileOutput(MainActivity.coreSettingsFile, Context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(coreSettings);
                os.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

            finish();
            overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);

        } else {

            //error in creds

            Log.i("cred", "cred error");

            // On failure the screen stays open, so the user can correct the fields and press back
            // again, which runs a fresh check.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Username/Password Error");
            builder.setMessage("There was a problem with your username or password. Please verify they are correct.")
                    .setCancelable(false)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        }

    }

    //check settings creds
    private void checkCoreCreds (final String userId, final String user, final String pass) {

        // Reset first so that a failed request cannot reuse an earlier success.
        credsAreGood = false;

        try {

            Log.i("cred", "start cred check: " + MainActivity.searchUrl + " - " + user);
            RequestQueue queue;
            StringRequest stringRequest;

            // A new queue is created for each check and stopped in whichever callback runs.
            queue = Volley.newRequestQueue(this);


            // The response body is not inspected; reaching onResponse is what marks the
            // credentials as good.
            stringRequest = new StringRequest(Request.Method.GET, MainActivity.searchUrl,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            Log.i ("int", "starting onResponse");

                            // The flag is set before saveSettings so that it takes the
                            // save-and-close branch.
                            credsAreGood = true;
                            queue.stop();
                            saveSettings();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // This path leaves credsAreGood false, so saveSettings shows the error dialog.
                    Log.i ("con", "didn't work - " + error);
                    queue.stop();
                    saveSettings();
                }
            }) {

                // Volley asks for headers when it sends the request. Basic auth is "user:pass"
                // Base64-encoded without line breaks; for example, user a and pass b encode "a:b"
                // to YTpi.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Log.i("con", "adding creds on settings page: " + user);
                    Map<String, String> headers = new HashMap<>();
                    String credentials = user + ":" + pass;
                    String auth = "Basic "
                            + Base64.encodeToString(credentials.getBytes(),
                            Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };

            queue.add(stringRequest);

        } catch (Exception e) {

            // A failure while building or queuing the request is only printed. No callback runs,
            // so the screen stays open and no dialog appears.
            e.printStackTrace();

        }

    }

    /**
     * Static, so any Context can load the settings without this activity existing. A missing file
     * leaves the MainActivity fields unchanged, and a read error is only printed.
     */
    @SuppressWarnings("deprecation")
    public static void loadSettings (Context c) {
        String coreSettings;

        if (c.getFileStreamPath(MainActivity.coreSettingsFile).exists()) {
            try {

                FileInputStream fis = c.openFileInput(MainActivity.coreSettingsFile);
                ObjectInputStream is = new ObjectInputStream(fis);
                coreSettings = (String) is.readObject();
                is.close();

                Log.i("settings", "core settings loaded");

                // A limit of 3 keeps any later pipes inside the password, so "42|bob|p|w" gives
                // the password "p|w". With fewer than two pipes, the index below throws into the
                // catch, after the earlier fields are already assigned.
                String[] coreSettingsArray = coreSettings.split("\\|", 3);

                MainActivity.coreUserID = coreSettingsArray[0];
                MainActivity.coreUsername = coreSettingsArray[1];
                MainActivity.corePassword = coreSettingsArray[2];

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
