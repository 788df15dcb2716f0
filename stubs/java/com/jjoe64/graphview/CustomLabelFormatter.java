/*
 * Stand-in for the GraphView 3.x library's com.jjoe64.graphview.CustomLabelFormatter, which no
 * package registry serves at a 3.x version (4.x replaced it). The app's GpsUtils builds axis label
 * formatters with it: one label per axis value.
 */
package com.jjoe64.graphview;

public interface CustomLabelFormatter {
	/**
	 * The label for an axis value, or null for the default one.
	 */
	String formatLabel(double value, boolean isValueX);
}
