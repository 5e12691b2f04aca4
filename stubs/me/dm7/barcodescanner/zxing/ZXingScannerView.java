/*
 * Stand-in for ZXingScannerView of the me.dm7.barcodescanner library (served by no registry here).
 * The camera is a device and is not rebuilt: startCamera and stopCamera open and close the view to
 * preview frames, and onPreviewFrame is where the camera hands it one. A frame that comes while the
 * camera is started is decoded with zxing core, and what it holds goes to the ResultHandler.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;

public class ZXingScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler mResultHandler;
    private boolean mCameraStarted;

    public ZXingScannerView(Context context) {
        super(context);
        addView((View) createViewFinderView(context));
    }

    protected IViewFinder createViewFinderView(Context context) {
        return new ViewFinderView(context);
    }

    public void setLaserEnabled(boolean laserEnabled) {
        // the stand-in draws no laser line
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public void startCamera() {
        mCameraStarted = true;
    }

    public void stopCamera() {
        mCameraStarted = false;
    }

    /**
     * A preview frame from the camera, its luminance (Y) plane first as in the camera's NV21 frames
     */
    public void onPreviewFrame(byte[] data, int width, int height) {
        if (!mCameraStarted || mResultHandler == null) return;

        // Whole frame is decoded; the library crops to the framing rect.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Handler stays set; the library clears it before each delivery.
            mResultHandler.handleResult(result);
        } catch (NotFoundException e) {
            // no barcode in this frame, wait for the next
        }
    }
}
