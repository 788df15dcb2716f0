/*
 * Subclass of ImageFrame that returns true from isPinchEnabled, so init builds an
 * AsyncImageViewPinchable; it also makes setMaxScale apply the scale to that view.
 */
package com.ixdedor.util.image;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdedor.util.Logger;

public class ImageFramePinchable extends ImageFrame {
    private static final Logger logger = Logger.getLogger("ImageFramePinchable", 4);

    public ImageFramePinchable(Context context) {
        super(context);
    }

    public ImageFramePinchable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isPinchEnabled() {
        return true;
    }

    @Override
    public void setMaxScale(float maxScale) {
        // The cast relies on the pinch-enabled factory path in ImageFrame.init.
        AsyncImageViewPinchable iv = (AsyncImageViewPinchable) getImageView();
        iv.setMaxScale(maxScale);
        // The mid zoom level is half the maximum; for example, a max of 4 gives a mid of 2.
        iv.setMidScale(maxScale / 2);
    }
}
