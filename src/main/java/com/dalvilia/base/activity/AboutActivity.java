/*
 * Shows the about screen. Its buttons open legal pages in LinkActivity, start a feedback email, or
 * dial or email using the text of the tapped view, and a left-to-right fling goes back. The
 * legal-page buttons pass the page address through the static MainActivity.linkUrl, so that field
 * must be set before LinkActivity is started for a result. When a child returns RESULT_CANCELED
 * with go_home "1", this screen also reports RESULT_CANCELED and finishes, which passes the close
 * request up to its own caller.
 */
package com.dalvilia.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.dalvilia.base.R;

import java.util.List;

@SuppressWarnings("unused")
public class AboutActivity extends Activity {

    /**
     * Created in onCreate and fed every touch by dispatchTouchEvent, so it must exist before the
     * first touch arrives.
     */
    private GestureDetectorCompat mDetector;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);

        mDetector = new GestureDetectorCompat(this,new MyGestureListener());

        // The version label is filled only when the app_type string resource is not "recycler". In
        // that case the layout must contain tvLegalVersion for setText to work.
        if (!getResources().getString(R.string.app_type).equals("recycler")) {
            TextView tvVer = (TextView) findViewById(R.id.tvLegalVersion);
            tvVer.setText("v. " + MainActivity.app_ver);
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {

        // Normal dispatch runs first so buttons and child views still respond. The value returned
        // comes only from the gesture detector, not from that dispatch.
        super.dispatchTouchEvent(e);
        return mDetector.onTouchEvent(e);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle bundle;

        //check sub-activities to see if main activity should close
        if (resultCode == RESULT_CANCELED) {
            // Relies on each child returning an Intent with a go_home extra, as both exits of
            // LinkActivity do.
            bundle = data.getExtras();
            String goHome = bundle.getString("go_home");
            // LinkActivity's home button sends "1" and its back sends "0". Only "1" closes this
            // screen as well.
            if (goHome.equals("1")) {
                setResult(RESULT_CANCELED,new Intent());
                finish();
                // Called right after finish so the slide-out animation replaces the default
                // transition.
                overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
            }
        }

    }

    @SuppressWarnings("UnusedParameters")
    public void backButtonPressed (View view) {
        // Routes the on-screen back button through onBackPressed so both exits share the same
        // slide animation.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
    }

    @SuppressWarnings("UnusedParameters")
    public void aboutCoreTerms (View view) {
        Log.i("about", "open core terms");
        // The address travels in the shared static field, not in the intent, so it must be
        // assigned before LinkActivity's onCreate reads it.
        MainActivity.linkUrl = getResources().getString (R.string.about_core_terms_link);
        Intent intent = new Intent(this, LinkActivity.class);
        // Request code 2 is never checked; onActivityResult looks only at resultCode and the
        // go_home extra.
        startActivityForResult(intent, 2);
        overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
    }

    @SuppressWarnings("UnusedParameters")
    public void aboutSendFeedback(View view) {

        Log.i("about", "send feedback - " + getResources().getString(R.string.about_comment_email));

        // The mailto address and the subject both come from string resources, and the chooser lets
        // the user pick a mail app.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" +
                getResources().getString(R.string.about_comment_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.about_comment_email_subject));
        startActivity(Intent.createChooser(intent, "Send email..."));

    }

    @SuppressWarnings("UnusedParameters")
    public void aboutOpenTerms (View view) {
        Log.i("about", "open terms");
        MainActivity.linkUrl = getResources().getString (R.string.about_terms_link);
        Intent intent = new Intent(this, LinkActivity.class);
        startActivityForResult(intent, 2);
        overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
    }

    @SuppressWarnings("UnusedParameters")
    public void aboutOpenEULA (View view) {
        Log.i("about", "open eula");
        MainActivity.linkUrl = getResources().getString (R.string.about_eula_link);
        Intent intent = new Intent(this, LinkActivity.class);
        startActivityForResult(intent, 2);
        overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
    }

    @SuppressWarnings("UnusedParameters")
    public void aboutOpenPrivacy (View view) {
        Log.i("about", "open privacy");
        MainActivity.linkUrl = getResources().getString (R.string.about_privacy_link);
        Intent intent = new Intent(this, LinkActivity.class);
        startActivityForResult(intent, 2);
        overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);
    }

    @SuppressWarnings("UnusedParameters")
    public void callRecyclerPhone(View view) {

        Intent intent = new Intent(Intent.ACTION_DIAL);
        // The tapped view must be the TextView whose text is the phone number, because that text
        // becomes the tel: URI.
        TextView tvPhone = (TextView) view;
        intent.setData(Uri.parse("tel:" + tvPhone.getText()));

        // When no activity can handle ACTION_DIAL, the number is shown in a dialog instead.
        // Starting the intent in that case would throw ActivityNotFoundException.
        if (isIntentAvailable(intent, this)) {
            startActivity(intent);
        }
        else {
            Log.i("about", "no phone intent available");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Because setCancelable(false) is set, the OK button, which does nothing more than
            // dismiss, is the only way to close the dialog.
            builder.setMessage("Call us at: \n\n" + tvPhone.getText())
                    .setCancelable(false)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    @SuppressWarnings("UnusedParameters")
    public void emailRecycler (View view) {

        TextView tvEmail = (TextView) view;

        // Uri.fromParts encodes the address taken from the tapped view. Appending "" turns its
        // CharSequence into a String.
        Intent intent = new Intent (Intent.ACTION_SENDTO, Uri.fromParts (
                "mailto", tvEmail.getText()+"", null));
        startActivity (Intent.createChooser (intent, "Send email..."));

    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * The distances are in pixels, compared against event coordinates, and the velocity
         * threshold is in pixels per second.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {
                // A fling that drifts more than 250 px vertically is not treated as a sideways
                // swipe. For example, moving from y=100 to y=400 (300 px) is rejected.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                // left to right swipe goes back
                if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // The swipe needs more than 120 px of rightward travel and more than 100 px/s
                    // of horizontal speed. For example, x 50→200 at 300 px/s goes back, while x
                    // 50→150 (100 px) does not.
                    onBackPressed();
                }
            } catch (Exception e) {
                // nothing
            }
            // Returns true whether or not back was triggered, and also after a swallowed
            // exception. Only the vertical-drift check returns false.
            return true;
        }

    }

    /**
     * Asks the package manager for activities that match the intent using MATCH_DEFAULT_ONLY, and
     * reports whether at least one was found.
     */
    public static boolean isIntentAvailable(Intent intent, Context context) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

}
