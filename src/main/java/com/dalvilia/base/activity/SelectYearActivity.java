/*
 * Lists the years from MainActivity.listOfAllYears with a text filter. Picking a year narrows
 * MainActivity's make and model data to that year and opens the make and model screen. When that
 * screen returns a make and a model, this screen copies the year, make and model into its own
 * result and closes, passing the choice back to its caller. A cancel carrying go_home "1" also
 * closes this screen with RESULT_CANCELED, so the go-home request passes down to the caller.
 */
package com.dalvilia.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import androidx.core.view.GestureDetectorCompat;

import com.dalvilia.base.R;
import com.dalvilia.base.adapter.SearchArrayAdapter;

/**
 * Controller for the Select Year Activity
 */
public class SelectYearActivity extends Activity {

    //detector
    private GestureDetectorCompat mDetector;
    /**
     * Filtered adapter over the year list; it is created only when that list has entries.
     */
    ArrayAdapter yearAdapter;

    /**
     * Sets the year list adapter and the listeners
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.year_selection);

        //go detector
        mDetector = new GestureDetectorCompat(this, new MyGestureListener());

        //setup list
        ListView lvYears = (ListView)findViewById(R.id.lvYears);

        // With no years, the adapter, the click listener and the filter are never set up and the
        // list stays empty.
        if (MainActivity.listOfAllYears != null && MainActivity.listOfAllYears.size() != 0) {
            yearAdapter = new SearchArrayAdapter<String>(this, R.layout.lv_child, MainActivity.listOfAllYears);

            lvYears.setAdapter(yearAdapter);
            lvYears.setOnItemClickListener(yearClicked);

            EditText etFilter = (EditText)findViewById(R.id.etYearFilter);
            etFilter.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(final CharSequence s, int start, int before, int count) {
                    // When user changed the Text
                    final String searchChars = s.toString();
                    // The listener runs after filtering finishes, so count is the size of the new
                    // filtered list. For example, typing "2005" with one match opens that year,
                    // but "200" with one match does not.
                    yearAdapter.getFilter().filter(s, new Filter.FilterListener() {
                        public void onFilterComplete(int count) {
                            //autoclick the only match once four characters are entered
                            if (count == 1 && searchChars.length() == 4)
                                yearSelected(yearAdapter.getItem(0).toString());
                        }
                    });
                }

                @Override
                public void afterTextChanged(Editable s) { }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) { }
            });
        }
        else {
            Log.i("sya", "listOfAllYears null or empty");
        }

    } //onCreate


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        super.dispatchTouchEvent(ev);
        return this.mDetector.onTouchEvent(ev);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Logs the codes received next to the values of RESULT_OK (-1) and RESULT_CANCELED (0) for
        // comparison.
        Log.i("ar", "R/R - "+requestCode+"/"+resultCode);
        Log.i("ar", "codes - -1/0");

        // Request code 1 is the make and model screen started by yearSelected.
        if (resultCode == RESULT_OK && requestCode == 1) {

            // Both make and model must be present; otherwise this screen stays open.
            if (data.hasExtra("selected_make") && data.hasExtra("selected_model")){

                Log.i("ar", "has mm selected");

                Log.i("ar", "y: "+data.getExtras().getString("selected_year"));
                Log.i("ar", "ma: "+data.getExtras().getString("selected_make"));
                Log.i("ar", "mo: "+data.getExtras().getString("selected_model"));

                Intent returnIntent = new Intent();

                // The year is taken from the returned intent and not from this screen's own
                // selection.
                returnIntent.putExtra("selected_year", data.getExtras().getString("selected_year"));
                returnIntent.putExtra("selected_make", data.getExtras().getString("selected_make"));
                returnIntent.putExtra("selected_model", data.getExtras().getString("selected_model"));

                setResult(RESULT_OK, returnIntent);

                finish();
                overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
            }
        }
        else if (resultCode == RESULT_CANCELED) {

            // Only "1" closes this screen; any other value leaves it open on the year list.
            if (data.getExtras().getString("go_home").equals("1")) {

                Intent returnIntent = new Intent();

                // Passes RESULT_CANCELED on to the caller; the returned intent carries no go_home
                // extra.
                setResult(RESULT_CANCELED, returnIntent);

                finish();
                overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);

            }
        }
    }

    /**
     * Receiver for back button
     *
     * @param view
     */
    public void backButtonPressed(View view) {

        onBackPressed();
    }

    /**
     * Animated close, override back
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();

        overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
    }

    /**
     * Processes selected year from list item
     */
    private void yearSelected(String year) {

        Log.i("Year", "Year = "+year);

        //create filtered list of makes/models from selected year
        MainActivity.filterMakeModels(year);

        // The chosen year also travels as an extra to the next screen.
        Intent intent = new Intent(this, SelectMakeModelActivity.class);
        intent.putExtra("selected_year", year);
        // Request code 1 routes the reply to onActivityResult above.
        startActivityForResult(intent, 1);
        overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
    }

    /**
     * Listener function for the year list items
     */
    private AdapterView.OnItemClickListener yearClicked = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent,
                                View view,
                                int position,
                                long id) {

            // The position refers to the row as the adapter currently presents it.
            String itemValue = yearAdapter.getItem(position).toString();

            yearSelected(itemValue);
        }
    };

    /**
     * Detects a left to right swipe to go back
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * More than 120 px rightward, at most 250 px of vertical drift, and more than 100 px/s
         * horizontally count as a back swipe.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try {
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

							// left to right swipe
                if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    // For example, 180 px to the right at 400 px/s closes the screen with the back
                    // animation.
                    onBackPressed();
                }
            } catch (Exception e) {
                // nothing
            }
            // Returns true for every fling that passes the drift check, including ones that did
            // not go back.
            return true;
        }

    }

}
