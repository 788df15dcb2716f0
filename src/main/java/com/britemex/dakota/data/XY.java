/*
 * Gives anything with numeric x and y values a common read-only view.
 */
package com.britemex.dakota.data;

public interface XY 
{
	double getX();
	double getY();
}
