/*
 * Checks that a VIN read from a barcode reaches the main screen and the search. The test encodes
 * the VIN as a Code 39 barcode with ZXing, turns it into a grey-scale camera frame and feeds it to
 * the scanner view. It then hands the scanner's result back to MainActivity and checks the VIN
 * button and the VIN field of the built search.
 */
package com.dalvilia.base.activity;

import static com.dalvilia.base.activity.AppDriver.giveResult;
import static com.dalvilia.base.activity.AppDriver.open;
import static com.dalvilia.base.activity.AppDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;

import com.dalvilia.base.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code39Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    /** Job 15: a camera frame holding a VIN barcode comes back to the main screen and into the search */
    @Test
    public void scannedVinComesBackToTheMainScreenAndTheSearch() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        tap(main, "Scan VIN");
        ScannerActivity scanner = open(main, ScannerActivity.class).get();

        String vin = "1HGCM82633A004352";
        // Renders a 400 by 100 bit matrix of the barcode.
        BitMatrix barcode = new Code39Writer().encode(vin, BarcodeFormat.CODE_39, 400, 100);
        byte[] frame = new byte[400 * 100];
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 400; x++) {
                // The frame holds one luminance byte per pixel, row by row at index y*400+x. Set
                // bits become black (0) and the rest white (255).
                frame[y * 400 + x] = barcode.get(x, y) ? 0 : (byte) 255;
            }
        }
        // The scanner view is the first child of the activity's content view.
        ViewGroup content = scanner.findViewById(android.R.id.content);
        ((ZXingScannerView) content.getChildAt(0)).onPreviewFrame(frame, 400, 100);
        // A successful decode finishes the scanner.
        assertTrue(scanner.isFinishing());

        giveResult(main, scanner);
        app.pause().resume();
        assertEquals(vin, ((Button) main.findViewById(R.id.btnVIN)).getText().toString());
        // The scanned VIN must come last in postData as the vin field.
        MainActivity.createSearchURL("Hood");
        assertTrue(MainActivity.postData.endsWith("&vin=" + vin));
        MainActivity.resetSearch();
    }
}
