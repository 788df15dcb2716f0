/*
 * Shrinks a single-line TextView's font until its text fits the available width, doing the work in
 * a pre-draw callback registered on the view tree observer. The first pre-draw records the
 * starting size, setText restores it so each new text is fitted from full size, and a shrunk size
 * is pushed to registered ShrinkListeners. Because it is a ShrinkListener itself, sibling views
 * can be linked so the group settles on the smallest size any of them needed.
 */
package com.ixdedor.util.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;

import java.util.List;

public class TextViewToFit extends TextView  implements ShrinkListener {
	
	private static Logger logger = Logger.getLogger( "TextViewToFit", 3);

	/**
	 * Zero means not yet recorded; it is set once at the first pre-draw and never updated
	 * afterwards.
	 */
	float originalTextSize;
	/**
	 * Lower bound in pixels, since every size applied here uses COMPLEX_UNIT_PX.
	 */
	float minTextSize = 9;
	List<ShrinkListener> sListeners;
 
    public TextViewToFit(Context context) {
        super(context);
        init(context, null);
    }
    
    public void setMinTextSize(float minTextSize) {
    	this.minTextSize = minTextSize;
    }
    
    private int getTextSpace() {
    	// Before layout the width is 0, so the result is zero or negative and onPreDraw skips
    	// fitting.
    	int result = getWidth() - getPaddingLeft() - getPaddingRight();
    	if (logger.isDebug()) logger.trace("getWidth("+getWidth()+") padLeft("+getPaddingLeft()+") padRight("+getPaddingRight()+") result("+result+")");
    	return result;
    }

    public TextViewToFit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
    	ViewTreeObserver observer = getViewTreeObserver();
    	observer.addOnPreDrawListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	ViewTreeObserver observer = getViewTreeObserver();
    	// Removing before adding keeps a single registration when attaching reuses the observer
    	// that init already registered with.
    	observer.removeOnPreDrawListener(this);
    	observer.addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
    	getViewTreeObserver().removeOnPreDrawListener(this);
    	super.onDetachedFromWindow();
    }
 
    @Override
    public void setText(CharSequence text, BufferType type) {
    	// Skipped until the first pre-draw has recorded a size, so text set during inflation keeps
    	// the configured size.
    	if (originalTextSize != 0) {
    		if (logger.isDebug()) logger.trace("setting text("+text+") with originalTextSize of " + originalTextSize);
    		setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
    		setEllipsize(null);
    	} else {
    		if (logger.isDebug()) logger.trace("originalTextSize is 0, passing through...");
    	}
    	super.setText(text, type);
    }

	@Override
	public boolean onPreDraw() {
		if (originalTextSize == 0) {
			if (logger.isDebug()) logger.trace("setting originalTextSize = " + getTextSize() + " this: " + this);
			originalTextSize = getTextSize();
		}
		if (!GenUtils.isBlank(getText())) {
			// a bit of a hack to avoid errors when stuff is really small
			if (getTextSpace() <= 0) {
				if (logger.isDebug()) logger.trace("why are we trying to fit " + getText() + " to a width of " + getTextSpace() + "?");
				return super.onPreDraw();
			}
			float size = getTextSize();
			float firstSize = size;
			if (logger.isDebug()) logger.trace("calling pre-draw for '" + getText()+"' with size: " + size);
			// Each pass measures the whole text with the current paint and cuts 0.5px. Example:
			// starting at 20px with text that never fits, the 22nd cut reaches 9, which is at
			// minTextSize, so 9 is applied with an end ellipsis and the loop stops.
			while (getPaint().measureText(getText().toString()) > getTextSpace()) {
				size -= 0.5f;
				if (size <= minTextSize) {
					logger.warn("couldn't find a font small enough to fit the text '" + getText() + "' into a width of " + getTextSpace());
					setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
					setEllipsize(TextUtils.TruncateAt.END);
					break;
				}
				setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				if (logger.isDebug()) logger.trace("just reduced text size of '" + getText() + "' to " + size + ". Actual size: " + getTextSize());
			}
			// Listeners get the applied size, so with minTextSize 9.2 they get 9.2 like this view.
			if (firstSize != getTextSize()) {
				if (logger.isDebug()) logger.trace("changed size of '" + getText() + "' from " + firstSize + " to " + size + " (" + getTextSize() + ")");
				notifyShrink(getTextSize());
			}
		}
		return super.onPreDraw();
	}


	@Override
	public void shrink(float size) {
		// Only ever reduces, so linked siblings converge on the smallest size among them;
		// notifyShrink is not called from here.
		if (size < getTextSize()) {
			if (logger.isInfo()) logger.info("reducing size of '" + getText()+"' from " + getTextSize() + " to " + size );
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		} else {
			if (logger.isInfo()) logger.info("no need to reduce size of '" + getText()+"' to " + size + " - it is already " + getTextSize());
		}
	}
	
	/**
	 * Call this method if the parent view (for example) wants to know
	 * about any resizing of this view - needed for consistency if several
	 * (sibling) views need to have their font sizes modified
	 * @param fl the listener to notify
	 */
	public void addShrinkListener(ShrinkListener fl) {
		// The list is created on the first registration, and until then notifyShrink does nothing.
		if (sListeners == null) sListeners = new MyList<ShrinkListener>();
		sListeners.add(fl);
	}
	
	private void notifyShrink(float size) {
		if (sListeners != null) for (int i = 0; i < sListeners.size(); i++) {
			ShrinkListener fitListener = sListeners.get(i);
			fitListener.shrink(size);
		}
		
	}

}
