/*
 * Restyles FollowingButton with the same background and light text colour in both states and a
 * different tick icon. All click and request behaviour comes from the parent.
 */
package com.britemex.dakota.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;

public class FollowingButtonNaked extends FollowingButton {

	private static Logger logger = Logger.getLogger(FollowingButtonNaked.class);

	public FollowingButtonNaked(final Context context) {
		super(context);
	}

	public FollowingButtonNaked(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FollowingButtonNaked(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public int getTickDrawable() {
		return R.drawable.actions_complete_off;
	}

	/**
	 * Both states return following_background, so following is told apart only by the label and
	 * the icon.
	 */
	@Override
	public int getFollowingBackgroundDrawable() {
		return R.drawable.following_background;
	}

	@Override
	public int getNotFollowingBackgroundDrawable() {
		return R.drawable.following_background;
	}

	@Override
	public int getFollowingTextColor() {
		return this.getResources().getColor(R.color.light_text);
	}

	@Override
	public int getNotFollowingTextColor() {
		return this.getResources().getColor(R.color.light_text);
	}
}
