/*
 * Shows the sort options and highlights the one whose key is stored in
 * MainActivity.selectedSorting. Tapping an option writes a new key and its display label back to
 * MainActivity, then closes the screen. No result intent is set. The back button, system back and
 * a left-to-right swipe all close the screen through onBackPressed with the same slide animation.
 */
package com.dalvilia.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.core.view.GestureDetectorCompat;

import com.dalvilia.base.R;

import java.util.List;

/**
 * Controller for the View Select Sorting Activity
 */
public class SelectSortActivity extends Activity {

    //detector
    private GestureDetectorCompat mDetector;

    /**
     * Activity setup, flags currently selected sort type
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.sort_selection);

        //go detector
        mDetector = new GestureDetectorCompat(this, new MyGestureListener());

        // Stays null when the stored key matches none of the five, which leaves every button
        // unhighlighted.
        Button btnSortSelected = null;

        if (MainActivity.selectedSorting.equals("price")) {

            btnSortSelected = (Button)findViewById(R.id.btnSortPrice);
        }
        else if (MainActivity.selectedSorting.equals("condition")) {

            btnSortSelected = (Button)findViewById(R.id.btnSortCondition);
        }
        else if (MainActivity.selectedSorting.equals("grade")) {

            btnSortSelected = (Button)findViewById(R.id.btnSortGrade);
        }
         else if (MainActivity.selectedSorting.equals("zip")) {

            // Distance sorting is stored under the key "zip", the same key that selectSortDistance
            // writes.
            btnSortSelected = (Button)findViewById(R.id.btnSortDistance);
        }
        else if (MainActivity.selectedSorting.equals("year")) {

            btnSortSelected = (Button)findViewById(R.id.btnSortYear);
        }

        if (btnSortSelected != null) {

            // The highlighted button gets its own text colour and a rounded selected background.
            btnSortSelected.setTextColor(Color.parseColor("#f2ddb9"));
            btnSortSelected.setBackgroundResource(R.drawable.btn_rounded_corners_selected);
        }
    } //onCreate

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        // Views get every touch first; the return value comes from the swipe detector.
        super.dispatchTouchEvent(ev);
        return this.mDetector.onTouchEvent(ev);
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

    //check for available app to use target intent
    public static boolean isIntentAvailable(Intent intent, Context context) {
        // Returns true when at least one activity can handle the intent using default-category
        // matching.
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Selects sort by price
     *
     * @param view
     */
    public void selectSortPrice(View view) {

        // The label and the key are always set as a pair, and then the screen closes with the back
        // animation.
        MainActivity.selectedSortingText = "Sort by Price";
        MainActivity.selectedSorting = "price";

        onBackPressed();
    }

    /**
     * Selects sort by damage
     *
     * @param view
     */
    public void selectSortCondition(View view) {

        // The "condition" key is shown with the damage label text.
        MainActivity.selectedSortingText = "Damage Units/Miles";
        MainActivity.selectedSorting = "condition";

        onBackPressed();
    }

    /**
     * Selects sort by part grade
     *
     * @param view
     */
    public void selectSortGrade(View view) {

        MainActivity.selectedSortingText = "Sort by Part Grade";
        MainActivity.selectedSorting = "grade";

        onBackPressed();
    }

    /**
     * Selects sort by distance
     *
     * @param view
     */
    public void selectSortDistance(View view) {

        MainActivity.selectedSortingText = "Sort by Distance";
        // Matches the "zip" key that onCreate uses to highlight the distance button.
        MainActivity.selectedSorting = "zip";

        onBackPressed();
    }

    /**
     * Selects sort by Year
     *
     * @param view
     */
    public void selectSortYear(View view) {

        MainActivity.selectedSortingText = "Sort by Year";
        MainActivity.selectedSorting = "year";

        onBackPressed();
    }

    /**
     * Detects a left to right swipe to go back
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Same swipe limits as the other screens: more than 120 px rightward, at most 250 px
         * vertical drift, and more than 100 px/s.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try {
                // A drift of more than 250 px vertically rejects the fling.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

							// left to right swipe
                if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    // For example, 150 px to the right at 300 px/s closes the screen.
                    onBackPressed();
                }
            } catch (Exception e) {
                // nothing
            }
            // Returns true for every fling that passes the drift check, even when nothing
            // happened.
            return true;
        }

    }

}
