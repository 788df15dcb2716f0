package com.ixdedor.util.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixdedor.util.Logger;

/**
 * An ImageView that does not re-request a layout when its bitmap is updated.  Useful if you have
 * a lot of changing images in a <code>ListView</code>.  If images in a <code>ListView</code> are
 * small changing may cause weird flickering/jumping effects.
 *
 */
public class ImageViewStaticDims extends ImageView
{
	private static Logger logger = Logger.getLogger("ImageViewStaticDims", 4);

	public ImageViewStaticDims(Context context)
	{
		super(context);
	}

	public ImageViewStaticDims(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ImageViewStaticDims(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Does nothing, so a new drawable never triggers a layout pass. The view keeps the size from
	 * its last layout, even if the new image's size differs.
	 */
	@Override
	public void requestLayout()
	{
		/* Cancel re-layout */
	}
}
