/*
 * Stand-in for ViewFinderView of the me.dm7.barcodescanner library (served by no registry here):
 * a plain view over the camera preview holding the framing rect, which covers the view.
 */
package me.dm7.barcodescanner.core;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public class ViewFinderView extends View implements IViewFinder {

    private final Rect mFramingRect = new Rect();

    public ViewFinderView(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateFramingRect();
    }

    public synchronized void updateFramingRect() {
        // Covers the whole view; the library centers a smaller rect.
        mFramingRect.set(0, 0, getWidth(), getHeight());
    }

    public Rect getFramingRect() {
        return mFramingRect;
    }
}
