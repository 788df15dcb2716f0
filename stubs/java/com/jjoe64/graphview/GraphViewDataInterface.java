/*
 * Stand-in for the GraphView 3.x library's com.jjoe64.graphview.GraphViewDataInterface (see
 * CustomLabelFormatter for why the library is not used): one data point of a graph series, which
 * the app's PaceData and AltitudeData implement.
 */
package com.jjoe64.graphview;

public interface GraphViewDataInterface {
	double getX();

	double getY();
}
