package com.ixdedor.util.ui;

/**
 * Lets sibling views follow one view's reduced text size.
 */
public interface ShrinkListener {

	/**
	 * A means of notifying delegates when a view has shrunk
	 * @param newSize the new text size
	 */
	public void shrink(float newSize);

}
