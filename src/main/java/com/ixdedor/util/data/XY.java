/*
 * Immutable pair of ints, made directly or from a touch event's position, printed as "XxY".
 */
package com.ixdedor.util.data;

import android.view.MotionEvent;

/**
 * An integer point or size.
 */
public class XY {
	private final int x;
	private final int y;

	public XY(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public XY(MotionEvent ev) {
		// The casts truncate toward zero, so 12.9 becomes 12.
		this((int) ev.getX(), (int) ev.getY());
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	@Override
	public String toString() {
		return x + "x" + y;
	}
}
