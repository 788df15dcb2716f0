/*
 * Replacement for CacheableImageView of the Android-BitmapCache library (uk.co.senab.bitmapcache),
 * the base class of com.ixdedor.util.image.AsyncImageView. Only the constructor AsyncImageView calls
 * exists. This cache never recycles bitmaps (the memory tier just drops them and leaves them to the
 * garbage collector), so the view needs no bookkeeping of which cached bitmaps it shows and is a
 * plain ImageView.
 */
package uk.co.senab.bitmapcache;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CacheableImageView extends ImageView {

	public CacheableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
