/*
 * Lets the user pick a part, either from a grouped expandable list or from a flat list filtered by
 * typed text, and then opens the results screen for that part. Before opening results it needs a
 * postal code in MainActivity.selectedPostalCode. If that code is empty, it shows a dialog where
 * the user can type a code, skip, or ask for a GPS lookup. For the GPS path it binds
 * LocationUpdatesService, asks it for updates, and gets the fix through a local broadcast that is
 * registered only while the screen is resumed. The receiver turns the fix into a postal code and
 * then finishes the search, using pcDialog and selectedPart, which the dialog's GPS button stored.
 */
package com.dalvilia.base.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvilia.base.R;
import com.dalvilia.base.adapter.ExpandableListAdapter;
import com.dalvilia.base.adapter.SearchArrayAdapter;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Controller for the Select Part Activity
 */
public class SelectPartActivity extends Activity {

    //List
    ExpandableListView elvParts;
    /**
     * Group position from the most recent group click, which onActivityResult collapses when the
     * results screen returns; stays -1 until a group is clicked.
     */
    private int lastExpandedGroup = -1;

    //List Adapter
    ExpandableListAdapter listAdapter;

    //detector
    private GestureDetectorCompat mDetector;

    //service
    private LocationUpdatesService mService = null;

    //broadcast
    private MyReceiver myReceiver;
    // Tracks the bound state of the service.
    private boolean mBound = false;

    /**
     * Request code for the location permission prompt, matched again in
     * onRequestPermissionsResult.
     */
    private static final int MY_REQUEST_LOCATION = 2;
    /**
     * Postal code dialog whose GPS button started the current lookup; the receiver uses it to find
     * the progress bar and to dismiss it, and the dismiss listener compares against it.
     */
    private Dialog pcDialog;
    /**
     * Part to search once the GPS lookup produces a postal code, read by the receiver.
     */
    private String selectedPart;

    /**
     * Typing here swaps the grouped list for the flat search list.
     */
    private EditText etFilter;
    ListView lvParts;
    /**
     * Flat list adapter over MainActivity.listOfAllParts; its filtered count decides whether the
     * keyboard action auto-selects a part.
     */
    ArrayAdapter partSearchAdapter;

    /**
     * Sets the expandable list adapter and the listeners
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        //initialize broadcast
        myReceiver = new MyReceiver();

        // The layout must be set before any findViewById below, or those lookups find nothing.
        setContentView(R.layout.part_selection);

        //initialize detector
        mDetector = new GestureDetectorCompat(this, new MyGestureListener());

        //setup parts list
        elvParts = (ExpandableListView)findViewById(R.id.elvParts);

        // Uses the group and grouped-part lists held statically on MainActivity.
        listAdapter = new ExpandableListAdapter(this, MainActivity.listOfPartGroups, MainActivity.listOfPartsGrouped, elvParts);
        elvParts.setAdapter(listAdapter);
        // Passing null removes the default expand/collapse arrow from group rows.
        elvParts.setGroupIndicator(null);

        elvParts.setOnChildClickListener(partClicked);
        elvParts.setOnGroupClickListener(groupClicked);

        //setup parts search list
        lvParts = (ListView)findViewById(R.id.lvPartsList);

        // The flat list uses the same row layout as the expandable list's children.
        partSearchAdapter = new SearchArrayAdapter<String>(this, R.layout.lv_child, MainActivity.listOfAllParts);

        lvParts.setAdapter(partSearchAdapter);
        lvParts.setOnItemClickListener(searchPartClicked);

        etFilter = (EditText)findViewById(R.id.etPartFilter);
        etFilter.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Any edit, including one that empties the field, switches to the flat list; only
                // the keyboard action with an empty field switches back.
                if (elvParts.getVisibility() == View.VISIBLE)
                    elvParts.setVisibility(View.GONE);

                if (lvParts.getVisibility() == View.GONE)
                    lvParts.setVisibility(View.VISIBLE);

                partSearchAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) { }
        });

        etFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Masking strips flag bits so that only the action id is compared against NEXT and
                // DONE.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_DONE:

                        // When exactly one match is left, that part is selected as if it were
                        // tapped. For example, text that matches a single part followed by Done
                        // opens its search.
                        if (partSearchAdapter.getCount() == 1) {
                            partSelected(partSearchAdapter.getItem(0).toString());
                        }

                        // An empty field brings the grouped list back in place of the flat one.
                        if (etFilter.length() == 0) {
                            lvParts.setVisibility(View.GONE);
                            elvParts.setVisibility(View.VISIBLE);
                        }

                        // Hides the soft keyboard after either action, whether or not a part was
                        // chosen.
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etFilter.getWindowToken(),0);
                        break;
                    default:
                        break;
                }
                // Returning true marks every editor action as handled, including ones that the
                // switch ignores.
                return true;
            }
        });

        //bind location service
        Intent intent = new Intent(this, LocationUpdatesService.class);
        // Binding completes later; mService stays null until onServiceConnected runs.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

    } //onCreate


    /**
     * Receiver for broadcast sent by {@link LocationUpdatesService}.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service puts the fix under this extra key; a broadcast without a location is
            // ignored.
            Location location = intent.getParcelableExtra("com.dalvilia.base.activity.location");

            if (location != null) {
                // Stops updates after the first fix, so one GPS press leads to one geocoding
                // attempt.
                mService.removeLocationUpdates();

                Log.i("gps", "Found: "+location.getAccuracy()+" - "+location.getSpeed()+" - "+location.getLatitude()+" - "+location.getLongitude());

                // The English locale controls the language of the returned address fields.
                Geocoder gcd = new Geocoder(SelectPartActivity.this, Locale.ENGLISH);
                List<Address> addresses;
                try {

                    // Asks for the nearest address only; it counts only if it carries a postal
                    // code.
                    addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty() && addresses.get(0).getPostalCode() != null) {

                        Address adr = addresses.get(0);
                        Log.i("gps", "Postal: "+adr.getPostalCode());

                        // Storing the code on MainActivity makes later part selections skip the
                        // dialog, because partSelected checks the code's length.
                        MainActivity.selectedPostalCode = adr.getPostalCode();
                        // Dismissing here also fires the dialog's dismiss listener, which stops
                        // location updates again for this dialog.
                        pcDialog.dismiss();
                        startSearch(selectedPart);

                    }
                    else
                    {
                        Log.i("gps", "No location found..!");
                        // Neither the dialog nor the search is closed or started, so the user can
                        // type a code or skip.
                        Toast.makeText(getBaseContext(), "There was a problem getting the postal code for your location. Please try again later or enter your postal code manually.", Toast.LENGTH_LONG).show();
                    }
                }
                catch(IOException e) {

                    e.printStackTrace();
                    Log.i("gps", "Could not get address..!");
                    Toast.makeText(getBaseContext(), "There was a problem getting your location. Please try again later or enter your postal code manually.", Toast.LENGTH_LONG).show();
                }

                // Hides the spinner after every fix, whatever the outcome of geocoding.
                ProgressBar pbGPS = (ProgressBar) pcDialog.findViewById(R.id.pbGPSLookup);
                pbGPS.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Monitors the state of the connection to the service.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because LocationUpdatesService returns its LocalBinder from binding;
            // the binder hands back the service instance.
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the connection is lost unexpectedly; unbindService does not trigger
            // it, which is why onStop clears mBound itself.
            mService = null;
            mBound = false;
        }
    };

    /**
     * Register the broadcast receiver that receives location updates
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Registered from onResume to onPause only, so fixes that arrive while this screen is
        // paused do not reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, new IntentFilter("com.dalvilia.base.activity.broadcast"));
    }

    @Override
    protected void onPause() {

        // Unregisters before super.onPause so that no broadcast is handled once the screen starts
        // pausing.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        super.onPause();
    }

    /**
     * Bind the service again when the screen comes back
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // onCreate does the first bind; this binds again after onStop has unbound.
        bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbind the service
     */
    @Override
    protected void onStop() {
        // mBound ensures that unbindService runs only for a connection that completed.
        if (mBound) {
            // Unbind from the service.
            unbindService(mServiceConnection);
            mBound = false;
        }

        super.onStop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        // Views get every touch first; the return value comes from the swipe detector and not from
        // the views.
        super.dispatchTouchEvent(ev);
        return this.mDetector.onTouchEvent(ev);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The results screen signals by RESULT_CANCELED with a go_home extra: "1" closes this
        // screen as well, and any other value resets the list that the user came from.
        if (resultCode == RESULT_CANCELED) {

            if (data.getExtras().getString("go_home").equals("1")) {

                finish();
                overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
            }
            else {

                // With the grouped list showing, the last clicked group is collapsed; with the
                // flat list showing, its rows are redrawn.
                if (lvParts.getVisibility() == View.GONE) {

                    elvParts.collapseGroup(lastExpandedGroup);
                }
                else {
                    lvParts.invalidateViews();
                }
            }
        }
    }

    /**
     * Receiver for back button
     *
     * @param view
     */
    public void backButtonPressed(View view) {

        // Called from the layout's back button so that it shares the animated close.
        onBackPressed();
    }

    /**
     * Animated close, override back
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // A slide-out-to-the-right animation replaces the default transition on every back path.
        overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
    }


    /**
     * Goes straight to results when a postal code is already stored. Otherwise it opens the postal
     * code dialog: OK, Cancel and an empty OK start the search at once, while GPS hands the search
     * to the broadcast receiver.
     */
    private void partSelected(String part) {

        //start search results
        //ask for postal code if not set, they can also skip it
        if (MainActivity.selectedPostalCode.length() <= 0) {

            Log.i("part", "pc not set yet");

            // A new dialog is built for each selection; the final local lets each listener dismiss
            // this particular dialog.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.postal_code);

            final TextView txtManualPC = (TextView)dialog.findViewById(R.id.etPostalCode);

            Button ibzOk = (Button)dialog.findViewById(R.id.btnPCOk);
            ibzOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Log.i("part", "ok clicked - "+txtManualPC.getText());

                    // An empty field acts like Cancel, so the search runs without a postal code.
                    if (txtManualPC.getText().length() == 0) {

                        dialog.dismiss();

                        startSearch(part);
                    }
                    else if (validatePostalCode(txtManualPC.getText().toString(), part)) {

                        Log.i("part", "pc valid");

                        // The code is stored only after it validates; on failure the validator
                        // shows an alert and this dialog stays open.
                        MainActivity.selectedPostalCode = txtManualPC.getText().toString();

                        dialog.dismiss();

                        startSearch(part);
                    }
                    else {
                        // The dialog stays open so the user can correct the code, skip, or use
                        // GPS.
                        Log.i("part", "pc NOT valid");
                    }
                }
            });

            Button ibzCancel = (Button)dialog.findViewById(R.id.btnPCCancel);
            ibzCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Log.i("part", "cancel clicked");

                    // Cancel still searches, only without a postal code.
                    dialog.dismiss();
                    startSearch(part);
                }
            });

            ImageButton ibzGPS = (ImageButton)dialog.findViewById(R.id.ibGPS);
            ibzGPS.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Log.i("part", "gps clicked");
                    // Records this dialog and part for MyReceiver, which dismisses the dialog and
                    // starts the search once a postal code is found.
                    pcDialog = dialog;
                    selectedPart = part;
                    postalCodeGPSLookup();
                }
            });

            // however the dialog closes, stop a GPS lookup it started
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface d) {
                    // Only the dialog that started a GPS lookup stops location updates when it
                    // closes; a dialog whose GPS button was never pressed leaves the service
                    // alone.
                    if (pcDialog == dialog) {
                        mService.removeLocationUpdates();
                    }
                }
            });

            dialog.show();
        }
        else
            startSearch(part);

    } //partSelected

    private void startSearch(String part) {

        // MainActivity builds the search URL from the part before the results screen opens.
        MainActivity.createSearchURL(part);

        Intent intent = new Intent(this, ResultsActivity.class);
        // Request code 1; the results screen's reply arrives in onActivityResult.
        startActivityForResult(intent, 1);
        overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
    }


    /**
     * Listener function for the expandable list children
     */
    private ExpandableListView.OnChildClickListener partClicked = new ExpandableListView.OnChildClickListener() {
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {

            // The part name is the toString of the adapter's child object at that group and child.
            partSelected(listAdapter.getChild(groupPosition, childPosition).toString());

        // Returning false leaves default child-click handling to the list.
        return false;
        }
    };

    /**
     * Listener function for the expandable list groups
     */
    private ExpandableListView.OnGroupClickListener groupClicked = new ExpandableListView.OnGroupClickListener() {
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

            Log.i("elv", "on group clicked");

            // Recorded on every group click, whether the group is expanding or collapsing, so
            // onActivityResult collapses the group tapped last.
            lastExpandedGroup = groupPosition;

            // Returning false lets the list expand or collapse the group itself.
            return false;
        }
    };

    /**
     * Listener function for the search parts list items
     */
    private AdapterView.OnItemClickListener searchPartClicked = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent,
                                View view,
                                int position,
                                long id) {

            // The position refers to the row as the adapter currently presents it.
            String itemValue = partSearchAdapter.getItem(position).toString();

            partSelected(itemValue);
        }
    };

    /**
     * Checks the entered postal code to make sure it is a valid zip code or postal code matching the length to the zone
     *
     * @param postalCode
     * @return
     */
    private boolean validatePostalCode(String postalCode, final String part) {

        // The first character picks the rule: a digit follows the US ZIP lengths and a letter
        // follows the Canadian lengths. Each failure shows a modal alert whose OK only closes it,
        // and the method returns false.
        Log.i("vpc", "checking pc - "+postalCode);

        boolean valid = false;

        // An empty string skips every check and counts as valid.
        if (!postalCode.equals("")) {
            char[] codeParts = postalCode.toCharArray();

            // Anything shorter than 5 fails whatever its first character, for example "1234".
            if (postalCode.length() < 5) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SelectPartActivity.this);
                alertDialog.setTitle("Postal Code Error");
                alertDialog.setMessage("Postal Code should be 5 characters or more.")
                        .setCancelable(false)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                AlertDialog dialog = alertDialog.create();
                dialog.show();

                valid = false;
            }
            else if (Character.isDigit(codeParts[0])) {
                // Lengths 5, 9 and 10 pass, for example "12345" or "12345-6789"; only the length
                // and the first character are examined.
                if (postalCode.length() != 5 && postalCode.length() != 9 && postalCode.length() != 10) {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SelectPartActivity.this);
                    alertDialog.setTitle("Postal Code Error");
                    alertDialog.setMessage("US ZIP Code should be 5 or 9 characters long.")
                            .setCancelable(false)
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            });
                    AlertDialog dialog = alertDialog.create();
                    dialog.show();

                    valid = false;
                }
                else
                    valid = true;
            }
            else if (Character.isLetter(codeParts[0])) {
                // Lengths 6 and 7 pass, for example "A1A1A1", or "A1A 1A1" with a space.
                if (postalCode.length() != 6 && postalCode.length() != 7) {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SelectPartActivity.this);
                    alertDialog.setTitle("Postal Code Error");
                    alertDialog.setMessage("Canadian Postal Code should be 6 characters long.")
                            .setCancelable(false)
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            });
                    AlertDialog dialog = alertDialog.create();
                    dialog.show();

                    valid = false;
                }
                else
                    valid = true;
            }
            else
                valid = true;

        }
        else
            valid = true;

        // A code starting with neither a digit nor a letter passes once it is at least 5
        // characters long.
        return valid;
    }

    /**
     * Starts the lookup only when fine location is granted. Without it, the method shows a toast
     * if a rationale applies or otherwise asks for the permission; onRequestPermissionsResult
     * comes back here on a grant.
     */
    public void postalCodeGPSLookup() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Permission was denied before, tell the user to enable it in the settings

                Toast.makeText(this, "Permission Disabled. Please enable Location Services in your Settings if you want to use this feature", Toast.LENGTH_LONG).show();

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_REQUEST_LOCATION);
            }
        }
        else {
            Log.i("gps", "Start looking for location");
            // The spinner lives in pcDialog, so pcDialog must be set before this runs, as the GPS
            // button does.
            ProgressBar pbGPS = (ProgressBar) pcDialog.findViewById(R.id.pbGPSLookup);
            pbGPS.setVisibility(View.VISIBLE);

            // The fix arrives later through the local broadcast handled by MyReceiver.
            mService.requestLocationUpdates();
        }
    }

    /**
     * Re-enters the lookup only for the location request when its first result is granted; a
     * denial or an empty result array does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, start the lookup
                    postalCodeGPSLookup();
                }
                return;
            }
        }
    }


    /**
     * Detects a left to right swipe to go back
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Swipe limits in pixels and pixels per second: more than 120 px rightward, at most 250 px
         * of vertical drift, and more than 100 px/s of horizontal speed.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Any exception while reading the two events is swallowed, and the fling is still
            // reported as handled.
            try {
                // Too much vertical drift, for example 300 px, does not count as a back swipe.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

							// left to right swipe
                if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    // For example, 200 px to the right at 500 px/s goes back; a leftward swipe
                    // gives a negative difference and never qualifies.
                    onBackPressed();
                }
            } catch (Exception e) {
                // nothing
            }
            // Returns true for every fling that passes the drift check, whether or not it went
            // back.
            return true;
        }

    }

}
