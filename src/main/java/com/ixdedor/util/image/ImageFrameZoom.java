/*
 * ImageFrame variant that is pinch-enabled, and so zoomable through zoomToWidth, but keeps the
 * base setMaxScale, which only logs.
 */
package com.ixdedor.util.image;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdedor.util.Logger;

public class ImageFrameZoom extends ImageFrame {
    private static Logger logger = Logger.getLogger("ImageFrameZoom", 4);
    public ImageFrameZoom(Context context) {
        // Delegates with null attributes, so no scale type or progress bar is read from XML.
        this(context, null);
    }

    public ImageFrameZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public boolean isPinchEnabled() {
        return true;
    }
}
