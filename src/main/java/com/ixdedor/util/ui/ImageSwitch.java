/*
 * An ImageView that flips between an on and an off drawable each time it is clicked, then tells an
 * optional listener of its own interface. The drawables come from the onImage and offImage styled
 * attributes or from setImages, and setChecked is the one place that swaps the shown image.
 */
package com.ixdedor.util.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ixdedor.util.Logger;
import com.ixdedor.util.R;

public class ImageSwitch extends ImageView {
	private static Logger logger = Logger.getLogger("ImageSwitch");

	boolean checked;
	Drawable onImage, offImage;
	OnClickListener onClickListener;

	public interface OnClickListener {
		void onClick(ImageSwitch switchView);
	}

	public ImageSwitch(Context context) {
		this(context, null, 0);
	}

	public ImageSwitch(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageSwitch, defStyle, 0);
		onImage = typedArray.getDrawable(R.styleable.ImageSwitch_onImage);
		offImage = typedArray.getDrawable(R.styleable.ImageSwitch_offImage);
		typedArray.recycle();

		setChecked(false);

		// The View click listener is set once here to drive click(); passing a
		// View.OnClickListener to setOnClickListener would replace it and stop the toggling.
		super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click();
			}
		});
	}

	/**
	 * The new drawables show only at the next setChecked or toggle.
	 */
	public void setImages(int resOn, int resOff) {
		onImage = getResources().getDrawable(resOn);
		offImage = getResources().getDrawable(resOff);
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
		setImageDrawable(checked ? onImage : offImage);
	}

	public void toggle() {
		setChecked(!isChecked());
	}

	public void setOnClickListener(OnClickListener l) {
		this.onClickListener = l;
	}

	protected void click() {
		toggle();
		if (onClickListener != null) onClickListener.onClick(this);
	}
}
