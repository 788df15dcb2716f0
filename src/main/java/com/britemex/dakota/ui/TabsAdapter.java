/*
 * Contract for supplying the view that represents the tab at a given position.
 */
package com.britemex.dakota.ui;

import android.view.View;

public interface TabsAdapter {

	View getView(int position);
	
}
