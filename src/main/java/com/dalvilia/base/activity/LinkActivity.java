/*
 * Shows the page at MainActivity.linkUrl in a WebView and offers two exits. Both finish with
 * RESULT_CANCELED but send a different go_home extra: "1" from the home button asks the caller to
 * close too, and "0" from back asks it to stay open.
 */
package com.dalvilia.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvilia.base.R;

@SuppressWarnings("unused")
public class LinkActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.links);

        WebView browser = (WebView) findViewById(R.id.wvLinks);
        // Setting a client keeps link navigation inside this WebView. The override only logs when
        // a page finishes.
        browser.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.i("web", "finish");

            }
        });

        // With no cache, each visit fetches the page again. Pages without a declared charset are
        // decoded as windows-1252.
        browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setDefaultTextEncodingName("windows-1252");
        // The opener must set linkUrl before starting this activity, because it is read only here.
        browser.loadUrl(MainActivity.linkUrl);
        browser.getSettings().setLoadWithOverviewMode(true);
        browser.getSettings().setUseWideViewPort(true);

    }

    @SuppressWarnings("UnusedParameters")
    public void backButtonPressed (View view) {
        Intent intent = new Intent();
        // The callers, AboutActivity and LegalActivity, finish themselves when they see "1".
        intent.putExtra("go_home", "1");
        setResult(RESULT_CANCELED,intent);
        finish();
        //send back to parent to see if activity should exit
        overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
    }

    @SuppressWarnings("UnusedParameters")
    public void singleBackButtonPressed (View view) {
        // Uses the same path as the system back key, so the caller stays open.
        onBackPressed();
    }

    @Override
    public void onBackPressed(){
        //tell parent activity not to close
        Intent intent = new Intent();
        // "0" leaves the caller open. Since super is not called, finishing and the animation
        // happen here.
        intent.putExtra("go_home", "0");
        setResult(RESULT_CANCELED, intent);

        finish();
        overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
    }

}
