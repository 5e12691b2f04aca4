/*
 * Scans a barcode with the camera, returns its text to the caller as the SCAN_RESULT extra with
 * RESULT_OK, and then finishes. The scanner view uses a view finder whose framing rect spans the
 * whole view, and its laser line is turned off. onResume sets the result handler and starts the
 * camera and onPause stops it, so the camera runs only while the screen is in the foreground.
 */
package com.dalvilia.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.ViewGroup;

import com.dalvilia.base.R;
import com.google.zxing.Result;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerActivity extends Activity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_simple_scanner);
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        // Overriding createViewFinderView swaps in CustomViewFinderView for the library's own
        // finder.
        mScannerView = new ZXingScannerView(this) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new CustomViewFinderView(context);
            }

        };

        mScannerView.setLaserEnabled(false);

        // Replaces the inflated layout, so the scanner view fills the whole window.
        setContentView(mScannerView);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The handler must be set before the camera starts, so results arriving after a resume
        // reach this activity.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();

    }

    @Override
    public void onPause() {
        super.onPause();

        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {

        Intent output = new Intent();

        String returnString = rawResult.getText();
        output.putExtra("SCAN_RESULT", returnString);

        setResult(RESULT_OK, output);

        finish();
    }

    private class CustomViewFinderView extends ViewFinderView {
        Context c;

        public CustomViewFinderView(Context context) {
            super(context);
            c = context;
        }   // CustomViewFinderView method

        @Override
        public synchronized  void updateFramingRect() {
          // viewResolution is built from the same size as width and height, so both margins always
          // come out as zero.
          Point viewResolution = new Point(getWidth(), getHeight());
          int width;
          int height;
          int verticalMargin;
          int horizontalMargin;

          // the framing rect covers the whole view
          height = getHeight();
          width = getWidth();

          // E.g. a 1080x1920 view gives (1080-1080)/2 = 0 for both margins.
          horizontalMargin = (viewResolution.x - width)/2;
          verticalMargin = (viewResolution.y - height)/2;

          super.updateFramingRect();

          // The parent computes its rect first; set then overwrites it in place as left, top,
          // right, bottom, e.g. 0,0,1080,1920, so the scan area covers the full view.
          super.getFramingRect().set(horizontalMargin, verticalMargin, width, height);
        }   // end updateFramingRect method

    }   // end CustomViewFinderView class
}   // end ScannerActivity class
