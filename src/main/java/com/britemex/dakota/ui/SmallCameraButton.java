/*
 * Camera button variant that shows the number of photos taken as a small badge on its background.
 * At zero or below, it switches to the off background with no text. At one or more, it uses the on
 * background, and two-digit counts get smaller text and shifted padding so they fit.
 */
package com.britemex.dakota.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.britemex.dakota.R;

public class SmallCameraButton extends CameraButton {
	
	private static Logger logger = Logger.getLogger(SmallCameraButton.class);
	
	public SmallCameraButton(Context context) {
		super(context);
	}
	
	public SmallCameraButton(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	@Override
	public void setNumPhotosTaken(int numPhotosTaken){
		// Stored in the numPhotosTaken field inherited from CameraButton.
		this.numPhotosTaken = numPhotosTaken;
		if (numPhotosTaken > 0){
			
			// From 10 photos up, text size drops from 10 to 9, right padding from 7 to 5 and top
			// padding rises from 1 to 2, each passed through GenUtils.toPixels.
			if (numPhotosTaken >= 10){
				this.setTextSize(9);
				int right = GenUtils.toPixels(5);
				int top = GenUtils.toPixels(2);
				this.setPadding(0, top, right, 0);
			}else{
				
				this.setTextSize(10);
				int right = GenUtils.toPixels(7);
				int top = GenUtils.toPixels(1);
				this.setPadding(0, top, right, 0);
				
			}
			this.setBackgroundResource(R.drawable.btn_takephoto_on);
			this.setText(numPhotosTaken + "");
		}else{
			this.setBackgroundResource(R.drawable.btn_takephoto_off);
			this.setText("");
		}
	}

}
