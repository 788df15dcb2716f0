/*
 * Subclass of FollowingButton that passes each constructor straight to the parent and overrides
 * nothing, so it looks and behaves exactly as FollowingButton does.
 */
package com.britemex.dakota.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdedor.util.Logger;

public class FollowingButtonSmall extends FollowingButton {

	private static Logger logger = Logger.getLogger(FollowingButtonSmall.class);

	public FollowingButtonSmall(final Context context) {
		super(context);
	}

	public FollowingButtonSmall(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FollowingButtonSmall(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
