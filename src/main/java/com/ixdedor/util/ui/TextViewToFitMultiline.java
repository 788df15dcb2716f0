/*
 * Shrinks a TextView's font until its text fits, choosing between two strategies in a pre-draw
 * callback. When the XML declares match_parent height and a singleLine value other than true, it
 * fits by height, estimating wrapped lines with its own word wrap in calculateLines and
 * multiplying by the font's line spacing; otherwise it fits the unwrapped text by width. It
 * records the starting size on the first pre-draw, restores it in setText, and passes any shrink
 * to registered ShrinkListeners, while its own shrink only ever lowers the size.
 */
package com.ixdedor.util.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;

import java.util.List;

/*
 * Notes: This class only works for fixed height views (ie it can't make the font 
 * size larger to fit the view in).
 */

public class TextViewToFitMultiline extends TextView  implements ShrinkListener {
	
	private static Logger logger = Logger.getLogger( "TextViewToFitMultiline" );

	private final static int INVISIBLE = 0;
	
	float originalTextSize;
	float minTextSize = 9;
	/**
	 * -1 means unset; a set value replaces the measured width in getTextSpaceHorizontal.
	 */
	int textSpace = -1;
	List<ShrinkListener> sListeners;
	/**
	 * Decided once in init from the raw XML attributes and never changed afterwards.
	 */
	boolean isMultilineMatchParent = false;
	int originalTextColour;
 
    public TextViewToFitMultiline(Context context) {
        super(context);
        init(context, null);
    }
    
    public void setMinTextSize(float minTextSize) {
    	this.minTextSize = minTextSize;
    }
    
    public void setTextSpace(int textSpace) {
    	this.textSpace = textSpace;
    }
    
    /**
     * Width available for text: the text space if set, else the view width minus left and right padding.
     */
    private int getTextSpaceHorizontal() {
    	int fixedTextWidth = 0;
    	// The override applies only once layout gives a nonzero width, and a textSpace of 0 also
    	// falls back. Example: width 300 with padding 10 on each side gives 280 when unset and 250
    	// when textSpace is 250; at width 0 the result is minus the padding, which onPreDraw
    	// treats as not laid out.
    	if (getWidth() != 0) {
    		if (textSpace != -1) {
    			fixedTextWidth = textSpace;
    		}
    	}
    	int result = fixedTextWidth != 0 ? fixedTextWidth : getWidth() - getPaddingLeft() - getPaddingRight();
    	if (logger.isDebug()) logger.trace("getWidth("+getWidth()+") padLeft("+getPaddingLeft()+") padRight("+getPaddingRight()+") result("+result+")");
    	return result;
    }
    
    private int getTextSpaceVertical() {
    	int result = getHeight() - getPaddingTop() - getPaddingBottom();
    	if (logger.isDebug()) logger.trace("getHeight("+getHeight()+") padTop("+getPaddingTop()+") padBottom("+getPaddingBottom()+") result("+result+")");
    	return result;
    }

    public TextViewToFitMultiline(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
    	ViewTreeObserver observer = getViewTreeObserver();
    	observer.addOnPreDrawListener(this);
    	// A failure reading either attribute is logged and leaves isMultilineMatchParent false.
    	try {
	    	int layoutHeight = GenUtils.getAttributeIntValue("layout_height", attrs);
	    	String singleLineText = GenUtils.getAttributeStringValue("singleLine", attrs);
	    	// A missing singleLine attribute counts as single line, so height fitting needs it
	    	// written out as something other than true.
	    	boolean singleLine = singleLineText == null || "true".equals(singleLineText);
	    	isMultilineMatchParent = (layoutHeight == ViewGroup.LayoutParams.MATCH_PARENT && !singleLine); 
	    	if (logger.isDebug()) logger.trace("text("+getText()+") layoutHeight("+layoutHeight+") singleLine("+singleLineText+"/"+singleLine+") isMultilineMatchParent("+isMultilineMatchParent+")");
    	} catch (Exception e) {
    		logger.error(e.getMessage(), e);
    	}
    	originalTextColour = getCurrentTextColor();
    }
 
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	ViewTreeObserver observer = getViewTreeObserver();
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
    	// Skipped until the first pre-draw has recorded a size; after that each new text restarts
    	// from that size with ellipsizing cleared.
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
		if (logger.isDebug()) logger.trace("INCRE predraw for " + getText());
		if (!GenUtils.isBlank(getText())) {
			// a bit of a hack to avoid errors when stuff is really small
			if (getTextSpaceHorizontal() <= 0) {
				if (logger.isDebug()) logger.trace("why are we trying to fit " + getText() + " to a width of " + getTextSpaceHorizontal() + "?");
				return super.onPreDraw();
			}
			float size = getTextSize();
			float firstSize = size;
			if (isMultilineMatchParent) {
				int textHeightAvail = getTextSpaceVertical();
				// Paint.getFontMetrics with a metrics object returns the recommended line spacing
				// in pixels, used as the height of one line.
				float lineHeightPx = getPaint().getFontMetrics(getPaint().getFontMetrics());
				// The first estimate uses the view's own line count; when it differs from
				// calculateLines, the line bounds are only logged.
				int lines = getLineCount();
				int calcLines = calculateLines();
				if (lines != calcLines) {
					if (logger.isDebug()) logger.trace("INCREM actualLines(" + lines + ") calculatedLines(" + calcLines + ")");
					Rect r = new Rect();
					for (int i = 0; i < getLineCount(); i++) {
						this.getLineBounds(i, r);
						if (logger.isDebug()) logger.trace("INCREM bounds for line["+i+"]: " + r + ") w(" + r.width()+" h(" + r.height() + ")");
					}
				}
				// Example: 4 lines at a spacing of 24.5 need 98 pixels, so with 90 available the
				// loop starts cutting.
				int textHeightNeeded = (int) (lines * lineHeightPx);
				if (logger.isDebug()) logger.trace("lineHeightPx("+lineHeightPx+") lines("+lines+") textHeightNeeded("+textHeightNeeded+")");
				if (logger.isDebug()) logger.trace("INCR (pre)fontSize("+size+") lines("+lines+") lineHeightPx("+lineHeightPx+") textHeightAvail("+textHeightAvail+") textHeightNeeded("+textHeightNeeded+")");
				while (textHeightAvail < textHeightNeeded) {
					size -= 0.5f;
					// At minTextSize the loop gives up, applies that size with an end ellipsis and
					// stops, even if the text still overflows.
					if (size <= minTextSize) {
						logger.warn("couldn't find a font small enough to fit the text '" + getText() + "' into a height of " + textHeightNeeded);
						setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
						setEllipsize(TextUtils.TruncateAt.END);
						break;
					}
					setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
					if (logger.isDebug()) logger.trace("just reduced text size of '" + getText() + "' to " + size + ". Actual size: " + getTextSize());
					// Inside the loop the line count comes from calculateLines with the current
					// paint rather than from the view, and the spacing is read again for the new
					// size.
					lines = calculateLines();
					if (logger.isDebug()) logger.trace("calculated lines: "+lines);
					lineHeightPx = getPaint().getFontMetrics(getPaint().getFontMetrics());
					textHeightNeeded = (int) (lines * lineHeightPx);
					if (logger.isDebug()) logger.trace("INCR trying with fontSize("+size+") lines("+lines+") lineHeightPx("+lineHeightPx+") textHeightNeeded("+textHeightNeeded+") textHeightAvail("+textHeightAvail+")");
				}
				if (logger.isDebug()) logger.trace("INCRE text size changed from " + firstSize + " to " + getTextSize());
			} else {
				if (logger.isDebug()) logger.trace("calling pre-draw for '" + getText()+"' with size: " + size);
				// Width mode measures the whole text as one line against the horizontal space.
				while (getPaint().measureText(getText().toString()) > getTextSpaceHorizontal()) {
					size -= 0.5f;
					if (size <= minTextSize) {
						logger.warn("couldn't find a font small enough to fit the text '" + getText() + "' into a width of " + getTextSpaceHorizontal());
						setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
						setEllipsize(TextUtils.TruncateAt.END);
						break;
					}
					setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
					if (logger.isDebug()) logger.trace("just reduced text size of '" + getText() + "' to " + size + ". Actual size: " + getTextSize());
				}
				
			}
			// Listeners get the size that was actually applied.
			if (firstSize != getTextSize()) {
				if (logger.isDebug()) logger.trace("changed size of '" + getText() + "' from " + firstSize + " to " + size + " (" + getTextSize() + ")");
				notifyShrink(getTextSize());
			}
		}
		return super.onPreDraw();
	}
	
	/**
	 * Greedy word wrap of the current text at the current font size within the horizontal space,
	 * returning the number of lines. A copy of the view's paint does the measuring. Empty text
	 * gives 0 and any exception gives 1.
	 */
	private synchronized int calculateLines() {
		int result;
		try {
			float fontSize = getTextSize();
			Paint p = new Paint(getPaint());
			int width = getTextSpaceHorizontal();
			String str = getText().toString();
			MyList<String> lines = new MyList<String>();
			int start = 0;
			int lastSpace = -1;
			if (logger.isDebug()) logger.trace("calculateLines: width("+width+") fontSize("+fontSize+") str("+str+")");
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				boolean isSpace = Character.isWhitespace(c);
				if (isSpace) lastSpace = i;
				// The candidate line runs from start up to but not including i, so the character
				// at i is the one that would overflow it.
				if (start < i) {
					String s = str.substring(start, i);
					float lineWidth = p.measureText(s);
					if (logger.isDebug()) logger.trace("s("+s+") i("+i+") lineWidth("+lineWidth+") start("+start+") lastSpace("+lastSpace+")");
					// A line breaks only at a non-whitespace character, so trailing spaces may run
					// past the width.
					if (lineWidth > width && !isSpace) {
						// we may have really long lines which cannot be shortened,
						// so let's get something
						String toAdd;
						// With no whitespace since start, the word is cut hard at i; otherwise the
						// line ends before the last whitespace, which is dropped.
						if (lastSpace < start) {
							toAdd = str.substring(start, i);
							start = i;
						} else {
							// cut off space
							toAdd = str.substring(start, lastSpace);
							// skip space
							start = lastSpace+1;
						}
						if (logger.isDebug()) logger.trace("adding line: " + toAdd);
						lines.add(toAdd);
						// Stepping back makes the loop recheck i against the new start. Example:
						// for "aa bb" with room for three characters, "aa b" overflows at the
						// second b, so "aa" is added, start moves to 3, and the rest becomes a
						// remainder line, giving 2.
						i--;
					}
				}
			}
			// Whatever is left after the last break becomes the final line without being measured.
			if (start < str.length()) {
				String toAdd = str.substring(start);
				if (logger.isDebug()) logger.trace("adding remainder: " + toAdd);
				lines.add(toAdd);
			}
			if (logger.isDebug()) {
				logger.debug("INCR wrapped lines: ");
				int i = 0;
				for (String line: lines) {
					if (logger.isDebug()) logger.trace("INCR "+(i++) +" ["+line+"]: " + p.measureText(line));
				}
			}
			result = lines.size();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			result = 1;
		}
		return result;
	}

	@Override
	public void shrink(float size) {
		// Only reduces the size, and does not notify this view's own listeners.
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
		// Created on the first registration; until then notifyShrink does nothing.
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
