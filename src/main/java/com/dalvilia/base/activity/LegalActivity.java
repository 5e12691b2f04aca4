/*
 * Shows the legal screen with the app version and three buttons that open the terms, EULA and
 * privacy pages in LinkActivity; a left-to-right fling goes back. Each page address is built from
 * the recycler_id string resource and stored in MainActivity.linkUrl before LinkActivity starts.
 * When LinkActivity returns RESULT_CANCELED with go_home "1", this screen also reports
 * RESULT_CANCELED and finishes.
 */
package com.dalvilia.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.dalvilia.base.R;

@SuppressWarnings("unused")
public class LegalActivity extends Activity {

    /**
     * Created in onCreate, and dispatchTouchEvent feeds it every touch.
     */
    private GestureDetectorCompat mDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.legal);

        mDetector = new GestureDetectorCompat(this,new MyGestureListener());

        TextView tvVer = (TextView) findViewById(R.id.tvLegalVersion);
        // The version is always shown here, without the "v. " prefix used on the about screen.
        tvVer.setText(MainActivity.app_ver);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {

        // Normal dispatch runs first so the buttons still work. The value returned comes only from
        // the gesture detector.
        super.dispatchTouchEvent(e);
        return mDetector.onTouchEvent(e);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle bundle;

        //check sub-activities to see if main activity should close
        if (resultCode == RESULT_CANCELED) {
            // Requires a returned Intent with a go_home extra, which both of LinkActivity's exits
            // supply.
            bundle = data.getExtras();
            String goHome = bundle.getString("go_home");
            // Only "1", sent by LinkActivity's home button, closes this screen as well.
            if (goHome.equals("1")) {
                setResult(RESULT_CANCELED,new Intent());
                finish();
                overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
            }
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void backButtonPressed (View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
    }

    @SuppressWarnings("UnusedParameters")
    public void openTerms (View view) {
        Log.i ("legal", "open terms");
        Log.i ("legal", "id: " + getResources().getString(R.string.recycler_id));
        // The recycler_id resource becomes part of the host name. The three buttons differ only in
        // the page path at the end.
        MainActivity.linkUrl = "http://search" + getResources().getString(R.string.recycler_id) +
                ".vendor.example/inventory/search.htm";
        Intent intent = new Intent(this, LinkActivity.class);
        // Request code 1 is never checked; only the result code and the extra matter.
        startActivityForResult(intent, 1);
        overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
    }

    @SuppressWarnings("UnusedParameters")
    public void openEULA (View view) {
        Log.i ("legal", "open EULA");
        MainActivity.linkUrl = "http://search" + getResources().getString(R.string.recycler_id) +
                ".vendor.example/inventory/android_eula.htm";
        Intent intent = new Intent(this, LinkActivity.class);
        startActivityForResult(intent, 1);
        overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
    }

    @SuppressWarnings("UnusedParameters")
    public void openPrivacyPolicy (View view) {
        Log.i ("legal", "open privacy");
        MainActivity.linkUrl = "http://search" + getResources().getString(R.string.recycler_id) +
                ".vendor.example/inventory/privacy.htm";
        Intent intent = new Intent(this, LinkActivity.class);
        startActivityForResult(intent, 1);
        overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {
                // A vertical drift over 250 px cancels the swipe. For example, y 50→350 (300 px)
                // is rejected.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                // left to right swipe goes back
                if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // The swipe needs more than 120 px of rightward travel and more than 100 px/s
                    // of speed. For example, x 40→200 at 400 px/s goes back.
                    onBackPressed();
                }
            } catch (Exception e) {
                // nothing
            }
            // Any exception is swallowed, and the fling is still reported as handled.
            return true;
        }

    }

}
