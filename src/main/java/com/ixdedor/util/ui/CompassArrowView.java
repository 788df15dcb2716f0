/*
 * Draws a bitmap arrow centred in the view, turned by the negative of a heading, with a distance
 * label at the centre, and leaves the arrow image to subclasses. Callers push each new heading and
 * label through updateData, which stores them and schedules a redraw, and onDraw reads them back
 * on the next frame.
 */
package com.ixdedor.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;

public abstract class CompassArrowView extends View {
	private static Logger logger = Logger.getLogger("CompassArrowView");
	private float position = 0;

	private String distance = "--";
	private Paint paintText;
	Bitmap arrowBmp;

	public CompassArrowView(Context context) {
		super(context);
		init();
	}

	public CompassArrowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Runs from the constructors, so getArrowDrawableID is called before any subclass field is
	 * initialized and must not rely on one.
	 */
	private void init() {
		paintText = new Paint();
		paintText.setAntiAlias(true);
		paintText.setTextSize(GenUtils.toPixels(20));

		paintText.setTypeface(Typeface.DEFAULT_BOLD);
		paintText.setStyle(Paint.Style.FILL_AND_STROKE);
		paintText.setColor(Color.BLACK);
		paintText.setTextAlign(Paint.Align.CENTER);

		int dim = GenUtils.toPixels(100);

		arrowBmp = BitmapFactory.decodeResource(getResources(), getArrowDrawableID());
		arrowBmp = Bitmap.createScaledBitmap(arrowBmp, dim, dim, false);

	}

	@Override
	protected void onDraw(Canvas canvas) {

		int xPoint = getMeasuredWidth() / 2;
		int yPoint = getMeasuredHeight() / 2;

		// Canvas rotation is clockwise for positive degrees, so a position of 90 turns the arrow,
		// and the label drawn inside the same save/restore, 90 degrees counter-clockwise.
		float rotationAngle = (float) 0 - position;

		canvas.save();
		canvas.rotate(rotationAngle, xPoint, yPoint);

		canvas.drawBitmap(arrowBmp, xPoint - arrowBmp.getWidth() / 2, yPoint - arrowBmp.getHeight() / 2, null);
		canvas.drawText(distance, xPoint, yPoint, paintText);
		canvas.restore();
	}

	public void updateData(float position, String distance) {
		this.position = position;
		this.distance = distance;
		invalidate();
	}
	public abstract int getArrowDrawableID();
}
