/*
 * Lets the user pick an area from a hard-coded list and stores the choice in
 * MainActivity.selectedArea (the stored value) and MainActivity.selectedAreaText (the shown name)
 * before going back. onCreate parses the area string into group names, a map from each group to
 * its display names, and one flat list of all display names. The groups fill an expandable list,
 * and the flat list feeds a filterable search list. Typing in the filter box hides the grouped
 * list and shows the filtered one; pressing done or next with the box empty restores the grouped
 * view. Every selection path ends in areaSelected, which searches the string again for the value,
 * and a rightward swipe acts like back.
 */
package com.dalvilia.base.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.dalvilia.base.R;
import com.dalvilia.base.adapter.ExpandableListAdapter;
import com.dalvilia.base.adapter.SearchArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectAreaActivity extends Activity {
    ExpandableListView expListView;
    ListView lvAreas;

    ExpandableListAdapter listAdapter;
    ArrayAdapter areaSearchAdapter;

    private GestureDetectorCompat mDetector;

    /**
     * Records the position of the last clicked group; it stays -1 until a group is clicked.
     */
    private int lastExpandedGroup = -1;

    /**
     * Groups are separated by ';' and a group's fields by ':', with the group name first; each
     * entry is 'display}value' or just 'display', and the value is what gets stored. E.g.
     * 'Chicago(IL,IN,WI)}chicago' shows 'Chicago(IL,IN,WI)' and stores 'chicago', while 'Ohio'
     * stores 'Ohio'. Both the lists and the lookup in areaSelected read from this one string.
     */
    String downloadedAreas = "All Areas:All Areas}All States;" +
            "Countries:USA:Canada:Mexico;" +
            "Regions:East Central}eastcentral:Eastern Canada}ecanada:Eastern Gulf Coast}Eastern Gulf Coast:Mid Atlantic}Midatlantic:Mid Eastern}Mideastern:Midwest}Midwest:New England}New England:" +
            "Northeast}Northeast:Northwest}Northwest:Pacific}Pacific:Southeast}Southeast:Southwest}Southwest:Western Canada}wcanada;" +
            "City Based Regions:Boston(CT,MA,ME,NH,RI,VT)}boston:Chicago(IL,IN,WI)}chicago:Cincinnati(IN,KY,OH)}cincinnati:Kansas City(KS,MO)}kansascity:Las Vegas(AZ,CA,NV,UT)}lasvegas:" +
            "Memphis(AR,MS,TN)}memphis:Minneapolis/St.Paul(MN,WI)}minneapolisstpaul:New York City(CT,NJ,NY)}newyorkcity:Philadelphia(DE,MD,NJ,PA)}philadelphia:" +
            "Pittsburgh(OH,PA,WV)}pittsburgh:Portland(OR,WA)}portland:St. Louis(IL,MO)}stlouis:Toledo(OH,MI)}toledo:Washington DC(DC,MD,VA,WV)}washingtondc;" +
            "State/Province:" +
                "Alabama:" +
                "Alaska:" +
                "Alberta:" +
                "Arizona:" +
                "Arkansas:" +
                "British Columbia:" +
                "California:" +
                "Colorado:" +
                "Connecticut:" +
                "Delaware:" +
                "District of Columbia:" +
                "Florida:" +
                "Georgia:" +
                "Hawaii:" +
                "Idaho:" +
                "Illinois:" +
                "Indiana:" +
                "Iowa:" +
                "Kansas:" +
                "Kentucky:" +
                "Louisiana:" +
                "Maine:" +
                "Manitoba:" +
                "Maryland:" +
                "Massachusetts:" +
                "Michigan:" +
                "Minnesota:" +
                "Mississippi:" +
                "Missouri:" +
                "Montana:" +
                "Nebraska:" +
                "Nevada:" +
                "Newfoundland and Labrador:" +
                "New Brunswick:" +
                "New Hampshire:" +
                "New Jersey:" +
                "New Mexico:" +
                "New York:" +
                "North Carolina:" +
                "North Dakota:" +
                "Northwest Territories:" +
                "Nova Scotia:" +
                "Nunavut:" +
                "Ohio:" +
                "Oklahoma:" +
                "Ontario:" +
                "Oregon:" +
                "Pennsylvania:" +
                "Prince Edward Island:" +
                "Puerto Rico:" +
                "Quebec:" +
                "Rhode Island:" +
                "Saskatchewan:" +
                "South Carolina:" +
                "South Dakota:" +
                "Tennessee:" +
                "Texas:" +
                "Utah:" +
                "Vermont:" +
                "Virginia:" +
                "Washington:" +
                "West Virginia:" +
                "Wisconsin:" +
                "Wyoming:" +
                "Yukon";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.area_selection);

        // Call to gesture detection, back out to home screen if swipe right etc...

        mDetector = new GestureDetectorCompat(this, new MyGestureListener());

        // lists filled from the hard-coded areas

        ArrayList<String> areaNames = new ArrayList<>();
        ArrayList<String> types = new ArrayList<>();
        HashMap<String, ArrayList<String>> areasByType = new HashMap<>();

        // start - load up the array lists from the area data

        String[] areas = downloadedAreas.split(";");
        Log.i("area", Integer.toString(areas.length));

        for (int i=0; i<areas.length; i++) {
            // Field 0 is the group name; every later field is an entry.
            String[] subareas = areas[i].split(":");
            Log.i("sub area", Integer.toString(subareas.length));

            ArrayList<String> subtypeAreas = new ArrayList<>();

            for (int q=0; q<subareas.length; q++) {
                if (q == 0)
                    types.add(subareas[q]);
                else {
                    // '}' is escaped because split takes a regex; only the display part before it
                    // goes into the lists.
                    String[] details = subareas[q].split("\\}");
                    subtypeAreas.add(details[0]);
                    areaNames.add(details[0]);
                }   // end else

            }   // end for loop

            // The group just added to types is the key for its entries, e.g.
            // 'Countries:USA:Canada:Mexico' maps 'Countries' to [USA, Canada, Mexico]. A repeated
            // group name would replace the earlier entry list in the map.
            areasByType.put(types.get(types.size() - 1), subtypeAreas);
        }   // end for loop

        // finish - load up the array lists from the area data

        expListView = (ExpandableListView) findViewById(R.id.elvAreas);
        // The groups appear in the order they occur in the area string.
        listAdapter = new ExpandableListAdapter(this, types, areasByType, expListView);
        expListView.setAdapter(listAdapter);
        expListView.setGroupIndicator(null);

        // handle child clicks for expanded list view

        expListView.setOnChildClickListener(areaClicked);

        // handle group clicks for expanded list view

        expListView.setOnGroupClickListener(groupClicked);

        lvAreas = (ListView) findViewById(R.id.lvAreasList);
        // The search list starts with every display name from all groups, in parse order.
        areaSearchAdapter = new SearchArrayAdapter(this, R.layout.lv_child, areaNames);
        lvAreas.setAdapter(areaSearchAdapter);
        lvAreas.setOnItemClickListener(searchAreaClicked);

        // initialize filter bar

        final EditText etFilter = (EditText) findViewById(R.id.etPartFilter);

        etFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // switch to the filtered list and apply the filter

                if (expListView.getVisibility() == View.VISIBLE)
                    expListView.setVisibility(View.GONE);

                // Every text change, including deleting back to empty, switches to the flat list;
                // the grouped list only returns through the editor action below.
                if (lvAreas.getVisibility() == View.GONE)
                    lvAreas.setVisibility(View.VISIBLE);

                // The filter runs asynchronously on the adapter, so the list updates after this
                // call returns.
                areaSearchAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Masking keeps only the action bits of actionId, so extra flags do not stop the
                // match.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_DONE:

                        // With exactly one row left, pressing done or next selects it as if it
                        // were tapped.
                        if (areaSearchAdapter.getCount() == 1) {  // select the area when only one match remains
                            areaSelected(areaSearchAdapter.getItem(0).toString());
                        }

                        // An empty filter box brings back the grouped list; otherwise the filtered
                        // list stays visible.
                        if (etFilter.length() == 0) {
                            lvAreas.setVisibility(View.GONE);
                            expListView.setVisibility(View.VISIBLE);
                        }   // end if

                        // dismiss the keyboard so they can see the expandable list view if they switch here instead

                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(etFilter.getWindowToken(), 0);
                        break;
                    default:
                        break;
                }   // end switch

                // Returning true marks every editor action as handled, including the ones the
                // switch ignores.
                return true;
            }   // onEditorAction event
        });

    }   // end onCreate method


    @Override
    public boolean dispatchTouchEvent(MotionEvent e){
        // The touch goes to the views first and then to the gesture detector, and the detector's
        // result, not the views', becomes the return value.
        super.dispatchTouchEvent(e);
        return mDetector.onTouchEvent(e);
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * The distances are in pixels and the velocity in pixels per second, as MotionEvent and
         * onFling report them.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling that drifts more than 250 px vertically does not count as a horizontal
                // swipe and is ignored.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                // left to right swipe
                if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // E.g. a fling from x=100,y=500 to x=300,y=560 at velocityX 800 gives dy 60 ≤
                    // 250, dx 200 > 120 and speed > 100, so the screen goes back; a leftward fling
                    // has a negative dx and never matches.
                    onBackPressed();
                }

            } catch (Exception e) {
            }

            // Flings are reported as handled whether or not they trigger back.
            return true;
        }
    }   // end MyGestureListener


    // start - handle the back button press by the user

    public void backButtonPressed(View view)
    {
        // Finishes through the normal back handling, then sets the same left-to-right slide that
        // onBackPressed uses.
        super.onBackPressed();

        overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);

    }   // end backButtonPressed event

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);

    }   // end onBackPressed event

    // finish - handle the back button press by the user


    // start - area clicked method (it will store the selected area and reset the selected area text)

    private void areaSelected(String selectedTextArea) {

        // Looks for an entry whose display part equals the chosen text and stores its value, or
        // the display text when the entry has no '}' part. The break ends only the inner loop, so
        // later groups are still scanned, and an identical display name in a later group would set
        // the value last. When nothing matches, selectedArea keeps its previous value while
        // selectedAreaText still changes.
        String[] areas = downloadedAreas.split(";");

        for (int i=0; i<areas.length; i++) {
            String[] subareas = areas[i].split(":");

            for (int q=0; q<subareas.length; q++) {
                if (q != 0) {
                    String[] details = subareas[q].split("\\}");

                    if (details[0].equals(selectedTextArea)) {

                        if (details.length > 1)
                            MainActivity.selectedArea = details[1];
                        else
                            MainActivity.selectedArea = details[0];

                        break;
                    }   // end if

                }   // end if

            }   // end for loop

        }   // end for loop

        MainActivity.selectedAreaText = selectedTextArea;

        // The choice is already in MainActivity's static fields before the screen closes.
        onBackPressed();

    }   // end areaSelected method

    private ExpandableListView.OnChildClickListener areaClicked = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // The child text is the display name that areaSelected looks up.
            String selectedTextArea = listAdapter.getChild(groupPosition, childPosition).toString();

            areaSelected(selectedTextArea);

            // Returning false reports the click as not consumed.
            return false;
        }   // end onChildClick event

    };  // end areaClicked event

    private ExpandableListView.OnGroupClickListener groupClicked = new ExpandableListView.OnGroupClickListener() {

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

            Log.i("elv", "on group clicked");

            // The existing return below leaves expansion to the list; this only records which
            // group was clicked.
            lastExpandedGroup = groupPosition;

            // let the list view handle the expansion itself

            return false;
        }   // end onGroupClick event

    };  // end groupClicked event

    private AdapterView.OnItemClickListener searchAreaClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

            // The position counts the rows the filtered list currently shows, so the item is read
            // from the adapter rather than from areaNames.
            String selectedTextArea = areaSearchAdapter.getItem(pos).toString();

            areaSelected(selectedTextArea);

        }
    }; // end searchAreaClicked event


}   // end SelectAreaActivity class
