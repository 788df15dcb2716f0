/*
 * Draws a filled circle over a TextView, ringed by a second colour, with the radius taken from the
 * text size and the view sized to fit through its own layout params. Sizes go through convert,
 * which treats them as density-independent units unless a subclass turns isSizeDips off, and
 * subclasses can change colours, radius, stroke and padding through the protected getters.
 */
package com.ixdedor.util.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;

public class Dot extends TextView {
	private static Logger logger = Logger.getLogger("Dot");

	public Dot(Context context) {
		super(context);
		init(null);
	}

	protected boolean isSizeDips() {
		return true;
	}

	private float convert(float value) {
		if (isSizeDips()) { // convert to px
			Context ctx = getContext();
			if (ctx == null) logger.warn("no context, returning px value!");
			else value = GenUtils.convertDpToPixel(value, ctx);
		}
		return value;
	}

	public Dot(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public Dot(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		// With a text size of 10 and the default padding, width and height are both
		// convert(2*10+2), that is 22 units converted to pixels.
		setLayoutParams(new ViewGroup.LayoutParams(getW(), getH()));
		colour = getTextColors().getDefaultColor();
		if (logger.isDebug()) logger.trace("got colour: " + colour);

		if (attrs != null) {
			// The background attribute of the android namespace gives the ring colour, defaulting
			// to opaque black when absent; without attributes bg stays 0.
			bg = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "background", 0xFF000000);
		}
	}

	protected int getSelectedColour() {
		return getUnselectedColour();
	}

	protected int getUnselectedColour() {
		return colour;
	}

	protected int getColour() {
		return selected ? getSelectedColour() : getUnselectedColour();
	}

	protected int getStrokeColour() {
		return bg;
	}

	int bg, colour;
	boolean selected;

	@Override
	public void setSelected(boolean selected) {
		// Keeps its own flag without calling super, so only the circle colour follows it and the
		// View's selected state is left untouched.
		this.selected = selected;
		invalidate();
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	protected float getStroke() {
		return 1.2f;
	}

	protected float getRadius() {
		return getTextSize();
	}

	private int getH() {
		return (int) convert(getRadius() * 2 + getVPad());
	}

	private int getW() {
		return (int) convert(getRadius() * 2 + getHPad());
	}

	protected int getHPad() {
		return 2;
	}

	protected int getVPad() {
		return 2;
	}

	/**
	 * One Paint shared by every Dot; each draw sets its colour right before drawing, so no colour
	 * carries over between views.
	 */
	static Paint p;

	private Paint getPaintObj() {
		if (p == null) {
			p = new Paint();
			p.setAntiAlias(true);
		}
		return p;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint paint = getPaintObj();
		float topPad = convert(getVPad()), botPad = convert(getVPad());
		float rad = convert(getRadius());
		// With equal pads centreY is half the height: a height of 44 and pads of 4 give (44-8)/2+4
		// = 22.
		float centreX = getWidth() / 2, centreY = (getHeight() - topPad - botPad) / 2 + topPad;
		float stroke = convert(getStroke());

		if (stroke > 0) {
			// draw bg
			paint.setColor(getStrokeColour());
			// The ring is drawn first and larger by the stroke width, so the inner circle covers
			// its middle and leaves a band of that width.
			canvas.drawCircle(centreX, centreY, rad + stroke, paint);
		}

		// draw inner
		paint.setColor(getColour());
		canvas.drawCircle(centreX, centreY, rad, paint);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Dot");
		sb.append(", sel=").append(selected);
		sb.append(", col=").append(getColour());
		sb.append(", sel=").append(getSelectedColour());
		sb.append(", unsel=").append(getUnselectedColour());
		sb.append(", stroke=").append(getStrokeColour()).append("/").append(getStroke());
		sb.append(", rad=").append(getRadius());
		sb.append('}');
		return sb.toString();
	}
}
