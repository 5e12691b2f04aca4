package com.dalvilia.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dalvilia.base.R;

public class ResultsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        WebView webMain;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.results);

        webMain = (WebView) findViewById(R.id.wvResults);

        // The resource string is appended to the WebView's default agent string, so requests carry
        // both.
        String defaultUserAgent = webMain.getSettings().getUserAgentString();
        String userAgentName = getResources().getString(R.string.userAgent);
        String userAgent = defaultUserAgent + " " + userAgentName;
        webMain.getSettings().setUserAgentString(userAgent);

        webMain.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favIcon) {
                super.onPageStarted(view, url, favIcon);

                Log.i("web", "start");

                // The progress bar is looked up on each callback; it shows while a page loads and
                // is hidden again in onPageFinished.
                final ProgressBar pbLoading = (ProgressBar) findViewById(R.id.pbWebLoading);

                pbLoading.setVisibility(View.VISIBLE);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.i("web", "finish");

                final ProgressBar pbLoading = (ProgressBar) findViewById(R.id.pbWebLoading);

                pbLoading.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String cpNative = "cpnative://";
                Intent intent;

                Log.i("WEB", "override - " + url);

                if (url.startsWith(cpNative)) {
                    url = url.replace(cpNative, "");

                    Log.i("WEB", "cpnative url - " + url);

                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    startActivity(intent);

                    // Returning true stops the WebView from loading the custom link itself; the
                    // false below lets it load every other URL normally.
                    return true;
                }   // end if

                return false;
            }   // end shouldOverrideUrlLoading method

            public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm) {
                // Credentials are given only when the challenging host equals the search URL's
                // host, ignoring case; any other host gets the default handling. A search URL with
                // no host gives null and always takes the default path.
                String searchHost = Uri.parse(MainActivity.searchUrl).getHost();

                if (searchHost != null && searchHost.equalsIgnoreCase(host)) {
                    handler.proceed(MainActivity.getUsername(), MainActivity.getPassword());
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }   // end else

            }   // end onReceivedHttpAuthRequest method

            @Override
            public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
                // Error pages come from the app's bundled assets.
                String location = "file:///android_asset/";

                // a failed image or icon leaves the page as it is
                if (!request.isForMainFrame()) {
                    // Only a failed main-frame load replaces the page.
                    return;
                }

                // The app_type resource picks the file: 'classic' and 'pro' each get their own
                // page and any other value gets the recycler page. Placing default first does not
                // change how the cases match.
                switch (getResources().getString(R.string.app_type)) {
                    default:
                        location += "error_recycler.html";
                        break;

                    case "classic":
                        location += "error_classic.html";
                        break;

                    case "pro":
                        location += "error_pro.html";
                        break;
                }   // end switch

                view.loadUrl(location);
            }   // end onReceivedError method

        });

        // Caching is turned off, so each results load is fetched from the server rather than from
        // a cache.
        webMain.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webMain.getSettings().setJavaScriptEnabled(true);

        webMain.getSettings().setBuiltInZoomControls(true);

        Log.i("WEB", "url: " + MainActivity.searchUrl);

        final ProgressBar pbLoading = (ProgressBar) findViewById(R.id.pbWebLoading);

        // Shown before the first load begins; onPageStarted also shows it once the load starts.
        pbLoading.setVisibility(View.VISIBLE);

        // for PRO app, load URL with no additional data sent

        if (getResources().getString(R.string.app_type).equals("pro")) {
            // The pro type sends a plain GET with no body.
            webMain.loadUrl(MainActivity.searchUrl);

        } else {    // still use old post approach for other apps

            Log.i("WEB", "postdata: " + MainActivity.postData);

            try {
                // The search data is posted as UTF-8 bytes; any exception is caught with no
                // handling, so in that case no load is started.
                webMain.postUrl(MainActivity.searchUrl, MainActivity.postData.getBytes("UTF-8"));
            } catch (Exception e) {}

        }   // end else

        // These layout settings are applied after the load call.
        webMain.getSettings().setLoadWithOverviewMode(true);

        webMain.getSettings().setUseWideViewPort(true);

    }   // end onCreate method


    // start - handle the back button press by the user

    public void forwardButtonPressed(View view) {

        Log.i("RS", "forward button");

        final WebView webMain = (WebView) findViewById(R.id.wvResults);
        // Runs the page's performUnload function when one is defined, so the page can react before
        // the activity finishes; the typeof check avoids a script error on pages without it.
        webMain.loadUrl( "javascript:if (typeof performUnload == 'function') { performUnload(); }" );

        Intent intent = new Intent();

        // The forward button, onBackPressed and singleBackButtonPressed send '0';
        // backButtonPressed is the only path that sends '1'.
        intent.putExtra("go_home", "0");

        setResult(RESULT_CANCELED, intent);

        finish();

        // Forward exits slide to the left, back exits slide to the right.
        overridePendingTransition(R.animator.enter_from_right, R.animator.exit_out_left);

    }   // end forwardButtonPressed event

    public void backButtonPressed(View view) {

        Log.i("RS", "double back");

        final WebView webMain = (WebView) findViewById(R.id.wvResults);
        webMain.loadUrl( "javascript:if (typeof performUnload == 'function') { performUnload(); }" );

        Intent intent = new Intent();

        intent.putExtra("go_home", "1");

        setResult(RESULT_CANCELED, intent);

        finish();
        overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);

    }   // end backButtonPressed event

    @Override
    public void onBackPressed() {

        final WebView webMain = (WebView) findViewById(R.id.wvResults);
        // Web history is used up first; only when nothing is left does back leave the activity,
        // with go_home '0' and without calling performUnload.
        if(webMain.canGoBack())
            webMain.goBack();
        else {
            Intent intent = new Intent();
            intent.putExtra("go_home", "0");
            setResult(RESULT_CANCELED, intent);
            finish();
            overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
        }
    }   // end onBackPressed event

    public void singleBackButtonPressed(View view) {

        Log.i("MM", "single back");

        // if we can still go back within the web page, we do so, or back out of the main screen completely

        final WebView webMain = (WebView) findViewById(R.id.wvResults);
        if(webMain.canGoBack()) {

            // show the progress image which indicates the web page is loading

            final ProgressBar pbLoading = (ProgressBar) findViewById(R.id.pbWebLoading);

            // goBack starts a load, so the bar is shown right away rather than waiting for
            // onPageStarted.
            pbLoading.setVisibility(View.VISIBLE);

                // go back to previous link requested by user

            webMain.goBack();
        } else {
            Intent intent = new Intent();
            intent.putExtra("go_home", "0");
            setResult(RESULT_CANCELED, intent);
            finish();
            overridePendingTransition(R.animator.enter_from_left, R.animator.exit_out_right);
        }   // end else

    }   // end singleBackButtonPressed event

}   // end ResultsActivity class
