package com.ixdedor.util.android;

import android.view.MotionEvent;
import android.view.View;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.data.XY;

/**
 * This class handles the fixing of interwoven touch events while a viewpager is activated.<br/>
 * <p>
 * The problem occurs when the element is being swiped horizontally
 * but it moves up/down a bit and this messes with the swiping.
 * <br/>
 * What the listener does is record when a new gesture is registered (down event) then
 * when a view has had a minimum amount of motion check to determine which direction
 * has been followed.
 * <br/>
 * </p>
 *
 */
public abstract class LockedAxisTouchListener implements View.OnTouchListener {

	private static Logger logger = Logger.getLogger("LockedAxisTouchListener");

	/*
	 * Maximum amount of distance in either direction for a gesture to still be
	 * considered a click.
	 */
	public int CLICK_BUFFER;

	/*
	 * Minimum amount of distance in a particular direction to check where to
	 * fire the scroll event to
	 */
	public int SLOP_BUFFER;

	/*
	 * Whether the current gesture is locked to the horizontal axis; null while
	 * still undecided
	 */
	Boolean isHorizontalScrolling;

	/*
	 * Determines from where the motion events should be checked from
	 */
	XY downPoint;

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		boolean result = false;
		// Zero means unset, and both buffers become GenUtils.toPixels(5f) on the first touch. A
		// buffer of 0 therefore cannot be kept.
		if (CLICK_BUFFER == 0) {
			CLICK_BUFFER = GenUtils.toPixels(5f);
		}
		if (SLOP_BUFFER == 0) {
			SLOP_BUFFER = GenUtils.toPixels(5f);
		}
		if (logger.isDebug()) {
			logger.trace("ptl: viewPager.onTouch ev.x(" + ev.getX()
					+ ") ev.y(" + ev.getY() + "): " + eventName(ev));
		}

		// UP and CANCEL both end the gesture. Either counts as a click when the end point is
		// strictly within CLICK_BUFFER of the down point on both axes. With a buffer of 10, 4/9 px
		// is a click and 10/0 px is not.
		if (ev.getActionMasked() == MotionEvent.ACTION_UP
				|| ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			// up unsets horizontal scrolling
			result = false;
			if (logger.isDebug()) {
				logger.debug("ptl: up received, unsetting scroll direction: "
						+ eventName(ev));
			}

			if (downPoint != null) {
				float diffX = Math.abs(downPoint.getX() - ev.getX());
				float diffY = Math.abs(downPoint.getY() - ev.getY());

				if (diffX < CLICK_BUFFER && diffY < CLICK_BUFFER) {
					if (logger.isDebug()) {
						logger.debug("ptl: click registered, buffer("
								+ CLICK_BUFFER + ") diff: " + diffX + "/"
								+ diffY);
					}

					// onClick's return value becomes the consumed result.
					result = onClick();
				} else {
					if (logger.isDebug()) {
						logger.debug("ptl: no click, buffer(" + CLICK_BUFFER
								+ ") exceeded: " + diffX + "/" + diffY);
					}
				}
			}

			// Reset so the next event starts a fresh gesture.
			isHorizontalScrolling = null;
			downPoint = null;

		} else if (downPoint == null  || ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// first down event use for comparison for all other motions
			downPoint = new XY(ev);
			isHorizontalScrolling = null;

			if (logger.isDebug()) {
				logger.debug("ptl: recording down event: " + eventName(ev));
			}

			onNewGesture();
		} else {
			boolean isNew = false;
			if (isHorizontalScrolling == null) {
				// True only while the axis is undecided. consumeScrollEvent therefore sees
				// isNew=true exactly once per gesture, on the event that decides the axis.
				isNew = true;
			}
			if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
				// determine which direction the event is coming from

				if (isHorizontalScrolling == null) {
					if (logger.isDebug()) {
						logger.debug("ptl: comparing downPoint("+downPoint+") and move(" + ev.getX() + "/" + ev.getY() + "): " + eventName(ev));
					}
					
					// determine if the motion is big enough to decide which way it
					// should go
					float diffX = Math.abs(downPoint.getX() - ev.getX());
					float diffY = Math.abs(downPoint.getY() - ev.getY());
					// The axis is decided once either distance exceeds SLOP_BUFFER. The larger
					// distance wins and a tie goes vertical. With slop 10, 12 px across and 3 down
					// is horizontal. It stays locked until UP or CANCEL.
					if (diffX > SLOP_BUFFER || diffY > SLOP_BUFFER) {
						if (diffX > diffY) {
							if (logger.isDebug()) {
								logger.debug("ptl: horizontal it is!");
							}
							isHorizontalScrolling = true;
						} else {
							if (logger.isDebug()) {
								logger.debug("ptl: vertical it is!");
							}
							isHorizontalScrolling = false;
						}
					} else {
						if (logger.isDebug()) {
							logger.debug("ptl: movement is too small (" + diffX
									+ "/" + diffY
									+ ") to decide which axis we're after");
						}
					}
				}
				if (logger.isDebug()) {
					logger.trace("ptl: isHorizontalScrolling="
							+ isHorizontalScrolling);
				}
			}
			// Until the axis is decided, events are not passed on and onTouch returns false.
			if (isHorizontalScrolling != null) {
				// the axis is decided, so pass the event on for that axis
				try {
					result = consumeScrollEvent(v, isHorizontalScrolling, isNew, ev);
				} catch (Exception e) {
					// An exception from consumeScrollEvent is logged and the event is reported as
					// not consumed.
					logger.warn("ptl: " + e.getMessage(), e);
				}
			}

		}

		return result;
	}

	public void onNewGesture() {
	}

	public boolean onClick() {
		return false;
	}

	/**
	 * Receives every event after the axis is decided. isNew is true only for the first of them.
	 */
	public abstract boolean consumeScrollEvent(View v, boolean isHorizontalScrolling, boolean isNew, MotionEvent ev);

	public static String eventName(MotionEvent ev) {
		String result = getEventName(ev);
		return result + " (" + ev.getEventTime() + ")";
	}

	public static String getEventName(MotionEvent ev) {
		// getAction keeps the pointer index bits, so pointer down/up events miss the cases below
		// and reach default.
		int action = ev.getAction();
		String rtype = null;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			rtype = "ACTION_DOWN";
			break;
		case MotionEvent.ACTION_UP:
			rtype = "ACTION_UP";
			break;
		case MotionEvent.ACTION_MOVE:
			rtype = "ACTION_MOVE";
			break;
		case MotionEvent.ACTION_CANCEL:
			rtype = "ACTION_CANCEL";
			break;
		case MotionEvent.ACTION_OUTSIDE:
			rtype = "ACTION_OUTSIDE";
			break;
		case MotionEvent.ACTION_HOVER_MOVE:
			rtype = "ACTION_HOVER_MOVE";
			break;
		case MotionEvent.ACTION_SCROLL:
			rtype = "ACTION_SCROLL";
			break;
		case MotionEvent.ACTION_HOVER_ENTER:
			rtype = "ACTION_HOVER_ENTER";
			break;
		case MotionEvent.ACTION_HOVER_EXIT:
			rtype = "ACTION_HOVER_EXIT";

			break;
		default:

			int actionCode = action & MotionEvent.ACTION_MASK;
			// Bits 8 to 15 hold the pointer index. Action 0x0105 gives ACTION_POINTER_DOWN(1).
			int index = (action & 65280) >> 8;
			switch (actionCode) {
			case MotionEvent.ACTION_POINTER_DOWN:
				rtype = "ACTION_POINTER_DOWN(" + index + ")";
				break;
			case MotionEvent.ACTION_POINTER_UP:
				rtype = "ACTION_POINTER_UP(" + index + ")";
				break;
			default:
				// Unrecognised actions are shown as their raw number.
				rtype = Integer.toString(action);
			}

		}
		return rtype;
	}
}
