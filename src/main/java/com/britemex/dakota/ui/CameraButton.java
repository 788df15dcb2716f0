/*
 * Shows the number of photos taken as a text badge on a camera button. Zero shows the off image
 * with no text, and any positive count shows the on image with the number at the top right.
 */
package com.britemex.dakota.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.britemex.dakota.R;

public class CameraButton extends TextView {

	private static Logger logger = Logger.getLogger(CameraButton.class);

	public CameraButton (Context context) {
		super (context);
		init(context);
	}
	
	public CameraButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	protected void init(Context ctx) {
		this.setGravity(Gravity.TOP | Gravity.RIGHT);
		this.setTextColor(this.getResources().getColor(R.color.gps_cam_fg));
		
		setNumPhotosTaken(0);
	}
	
	int numPhotosTaken;
	public void incr() {
		setNumPhotosTaken(numPhotosTaken + 1);
	}
	
	/**
	 * Counts of ten or more get text size 12 and less padding; counts of 1 to 9 get size 14.
	 * Example: incr from 9 to 10 switches to the smaller size. The value named leftPadding is
	 * passed as right padding, which pushes the number in from the right edge.
	 */
	public void setNumPhotosTaken(int numPhotosTaken) {
		this.numPhotosTaken = numPhotosTaken;
		
		if(numPhotosTaken > 0) {
			if(numPhotosTaken >= 10) {
				// FIXME: Need to size this better
				this.setTextSize(12);
				int leftPadding = GenUtils.toPixels(9, this.getContext());
				int topPadding = GenUtils.toPixels(4, this.getContext());
				this.setPadding(0, topPadding, leftPadding, 0);
			} else {
				this.setTextSize(14);
				int leftPadding = GenUtils.toPixels(11, this.getContext());
				int topPadding = GenUtils.toPixels(3, this.getContext());
				this.setPadding(0, topPadding, leftPadding, 0);
			}
			
			this.setBackgroundResource(R.drawable.btn_takephoto_on);
			this.setText(numPhotosTaken + "");
		} else {
			this.setBackgroundResource(R.drawable.btn_takephoto_off);
			this.setText("");
		}
	}
}
