package com.dalvilia.base.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

/**
 * Make/Model Selection Activity.
 */
public class SelectMakeModelActivity extends Activity {
    /**
     * ExpandableListView of make/model options.
     */
    ExpandableListView expListView;

    /**
     * The adapter for the make/model ExpandableListView.
     */
    ExpandableListAdapter listAdapter;

    /**
     * This is simple ListView used for search result.
     */
    ListView lvMakeModel;

    /**
     * This is the adapter for make/model listview.
     */
    ArrayAdapter mmSearchAdapter;

    // keep track of the previous expanded group
    private int previousGroupPosition = -1;

    /**
     * Detect swipe gesture from user.
     */
    private GestureDetectorCompat mDetector;

    // selected year passed in from main activity
    String selectedYear;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("smm", "on create");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.make_model_selection);

        // add swipe gesture recognizer
        mDetector = new GestureDetectorCompat(this, new MyGestureListener());

        // get the passed in parameters like selected year
        Bundle bundle = getIntent().getExtras();
        // Without extras the year stays null and is returned as null with the picked make and
        // model.
        if (bundle != null) {
            selectedYear = bundle.getString("selected_year");
        }

        // get a handle to the ExpandableListView
        expListView = findViewById(R.id.elvMakesModels);

        // 'pass in' the source data
        listAdapter = new ExpandableListAdapter(this, MainActivity.listOfMakes, MainActivity.listOfModels, expListView);
        expListView.setAdapter(listAdapter);

        // hide the default group indicator
        expListView.setGroupIndicator(null);

        // set up child onClick listener
        expListView.setOnChildClickListener(modelClicked);

        // set up group onClick listener
        expListView.setOnGroupClickListener(groupClicked);

        lvMakeModel = findViewById(R.id.lvMMList);
        // Search entries are "make model" with one space after the make, as parsed in the editor
        // action and in searchModelClicked.
        mmSearchAdapter = new SearchArrayAdapter(this, R.layout.lv_child,
                MainActivity.listOfAllModels);
        lvMakeModel.setAdapter(mmSearchAdapter);
        lvMakeModel.setOnItemClickListener(searchModelClicked);

        // get the make/model filter editText
        final EditText etFilter = findViewById(R.id.etMakeModelFilter);

        // set text changed listener and filter the result
        etFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // switch from the grouped list to the search result list
                if (expListView.getVisibility() == View.VISIBLE) {
                    expListView.setVisibility(View.GONE);
                }
                if (lvMakeModel.getVisibility() == View.GONE) {
                    lvMakeModel.setVisibility(View.VISIBLE);
                }
                // Filtering runs asynchronously, so getCount() in the editor action reflects the
                // last finished filter pass.
                mmSearchAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // nothing to do
            }
        });

        // define this here so it has access to etFilter
        etFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Masking strips flag bits from actionId so only the action itself is compared.
                if ((actionId&EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT ||
                        (actionId&EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {

                    // if there is only one item in the list, assume this as the result
                    if (mmSearchAdapter.getCount() == 1) {
                        // use this as the matching make/model to check
                        String selectedMakeModel = mmSearchAdapter.getItem(0).toString();

                        // search for make/model
                        for (String m : MainActivity.allMakeModel) {
                            // split out make and model
                            String [] subs = m.split("\\}");

                            // need to add space separator to compare
                            if (selectedMakeModel.equals(subs[0] + " " + subs[1])) {
                                // return the matching make and model
                                makeModelPicked(subs[0], subs[1]);
                                // Stops at the first match; the activity is already finishing.
                                break;
                            }
                        }
                    }

                    // show the grouped list again when the filter is empty
                    if (etFilter.length() == 0) {
                        lvMakeModel.setVisibility(View.GONE);
                        expListView.setVisibility(View.VISIBLE);
                    }

                    // hide the keyboard when done
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etFilter.getWindowToken(), 0);
                }
                // Every editor action is consumed, so the keyboard's default handling never runs.
                return true;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        super.dispatchTouchEvent(me);
        return mDetector.onTouchEvent(me);
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onFling(MotionEvent start, MotionEvent finish, float velocityX, float velocityY) {
            try {
                if (Math.abs(start.getY() - finish.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }

                // left to right swipe
                if (finish.getX() - start.getX() > SWIPE_MIN_DISTANCE &&  Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    onBackPressed();
                }
            } catch (Exception e) {
                // nothing
            }
            return true;
        }
    }

    /**
     * Back button on this screen.
     * @param view the back button
     */
    public void backButtonPressed (View view) {
        // Both back buttons cancel; the go_home extra ("1" here, "0" for the single back) tells
        // the caller which one was used.
        Log.i("MM", "double back");
        Intent returnIntent = new Intent();
        returnIntent.putExtra("go_home", "1");
        setResult(RESULT_CANCELED, returnIntent);
        finish();
        overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
    }

    /**
     * Single back button.
     * @param view the single back button
     */
    public void singleBackButtonPressed (View view) {
        Log.i("MM", "single back");
        Intent returnIntent = new Intent();
        returnIntent.putExtra("go_home", "0");
        setResult(RESULT_CANCELED, returnIntent);
        finish();
        overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
    }

    @Override
    public void onBackPressed() {
        // Hardware back and the swipe both take the single back path, so the caller always
        // receives go_home "0" instead of a result with no data.
        singleBackButtonPressed(null);
    }

    /**
     * Returns the selected year, make and model to the calling activity.
     */
    private void makeModelPicked (String make, String model) {
        // The year is passed back unchanged so the caller gets year, make and model together.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("selected_year", selectedYear);
        returnIntent.putExtra("selected_make", make);
        returnIntent.putExtra("selected_model", model);

        setResult(RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
    }

    /**
     * Listener used to pick the make/model of the selected search entry.
     */
    private AdapterView.OnItemClickListener searchModelClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // the first token of the selected entry is the make,
            // the rest is the model
            String [] subs = mmSearchAdapter.getItem(position).toString().split(" ");
            String make = subs[0];
            String model = mmSearchAdapter.getItem(position).toString().substring(subs[0].length() + 1);

            makeModelPicked(make, model);
        }
    };

    /**
     * Method used to handle group clicked in the make/model ExpandableListView.
     */
    private ExpandableListView.OnGroupClickListener groupClicked = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            Log.d("elv", "on group click");

            if (previousGroupPosition != -1) {
                expListView.collapseGroup(previousGroupPosition);
            }

            // Returning false lets the list expand or collapse the clicked group itself.
            return false;
        }
    };

    /**
     * Method used to navigate ExpandableListView make/model selection.
     */
    private ExpandableListView.OnChildClickListener modelClicked = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            Log.i("MM", "Inside onChildClick at groupPosition = " + groupPosition +
                    " Child clicked at position " + childPosition);
            Log.i("MM", "Make: " + MainActivity.listOfMakes.get(groupPosition));
            // Models are looked up by make name, then by child position, so the adapter must list
            // them in the same order as listOfModels.
            Log.i("MM", "Model: " + MainActivity.listOfModels.get(MainActivity.listOfMakes.get(groupPosition)).get(childPosition));

            // return the clicked make and model
            makeModelPicked(MainActivity.listOfMakes.get(groupPosition),
                    MainActivity.listOfModels.get(MainActivity.listOfMakes.get(groupPosition)).get(childPosition));

            return false;
        }
    };
}
