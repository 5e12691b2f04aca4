package com.dalvilia.base.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
 * Select Group Activity.
 */
public class SelectGroupActivity extends Activity {

    /**
     * Detect swipe gesture from user.
     */
    private GestureDetectorCompat mDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_selection);

        // add swipe gesture recognizer
        mDetector = new GestureDetectorCompat(this, new MyGestureListener());

        // highlight the previously selected group
        Button btnSelected = null;
        // Only the three keys stored by the select handlers below get highlighted; any other value
        // leaves every button in its default style.
        if (MainActivity.selectedGroup.equals("car-part")) {
            btnSelected = findViewById(R.id.btnGroupCarpart);
        }
        else if (MainActivity.selectedGroup.equals("ccc")) {
            btnSelected = findViewById(R.id.btnGroupCCC);
        }
        else if (MainActivity.selectedGroup.equals("mitchell")) {
            btnSelected = findViewById(R.id.btnGroupMitchell);
        }
        if (btnSelected != null) {
            btnSelected.setTextColor(Color.parseColor("#f2ddb9"));
            btnSelected.setBackgroundResource(R.drawable.btn_rounded_corners_selected);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // The view hierarchy still gets every touch, so buttons keep working, but the result
        // returned is the gesture detector's.
        super.dispatchTouchEvent(me);
        return mDetector.onTouchEvent(me);
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Limits are in pixels. Example: a fling 130 right, 40 vertical drift, velocity 300 closes
         * the screen; 300 vertical drift is rejected.
         */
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
            // Any fling not rejected for vertical drift counts as handled, even if it was not a
            // rightward swipe.
            return true;
        }
    }

    /**
     * Back button on this screen.
     * @param view the back button
     */
    public void backButtonPressed (View view) {
        onBackPressed();
    }

    /**
     * Handler for back button pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after the finish so the closing screen slides out to the right instead of using the
        // default animation.
        overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
    }

    /**
     * Helper method to check if an Intent is available.
     * @param i the Intent to be checked
     * @param c the Context
     * @return true if available; false otherwise
     */
    static public boolean isIntentAvailable(Intent i, Context c) {
        final PackageManager packageManager = c.getPackageManager();
        List list = packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity resolves the intent under the default category.
        return list.size() > 0;
    }

    /**
     * Handler for select Car-Part.com group button clicked.
     * @param view the button
     */
    public void selectGroupCarPart (View view) {
        MainActivity.selectedGroupText = "Car-Part.com";
        // Must match a key compared in onCreate so the choice is highlighted next time this screen
        // opens.
        MainActivity.selectedGroup = "car-part";

        onBackPressed();
    }

    /**
     * Handler for select CCC group button clicked.
     * @param view the button
     */
    public void selectGroupCCC (View view) {
        MainActivity.selectedGroupText = "CCC";
        MainActivity.selectedGroup = "ccc";

        onBackPressed();
    }

    /**
     * Handler for select Mitchell group button clicked.
     * @param view the button
     */
    public void selectGroupMitchell (View view) {
        MainActivity.selectedGroupText = "Mitchell";
        MainActivity.selectedGroup = "mitchell";

        onBackPressed();
    }
}
