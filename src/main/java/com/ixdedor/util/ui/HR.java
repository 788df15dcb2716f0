/*
 * A TextView subclass whose shorter constructors pass null attributes and a zero default style to
 * the three-argument one, adding no behaviour of its own.
 */
package com.ixdedor.util.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixdedor.util.Logger;

public class HR extends TextView {
	private static Logger logger = Logger.getLogger("HR");

	public HR(Context context) {
		this(context, null, 0);
	}

	public HR(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HR(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
