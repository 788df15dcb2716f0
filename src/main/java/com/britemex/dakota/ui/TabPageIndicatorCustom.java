/*
 * Tab indicator that recolours each tab title after the library selects a tab: the selected tab
 * gets the normal colour and all others the disabled colour. It relies on the indicator's first
 * child being the LinearLayout that holds the tabs, and it leaves any child that is not a TextView
 * alone.
 */
package com.britemex.dakota.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britemex.dakota.R;
import com.viewpagerindicator.TabPageIndicator;

public class TabPageIndicatorCustom extends TabPageIndicator {

	public TabPageIndicatorCustom(Context context) {
		super(context);
		
	}
	
	public TabPageIndicatorCustom(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	
	@Override
	public void setCurrentItem(int item) {
		// super runs first so the selection is updated before colours are applied. With item 2 of
		// 4 tabs, index 2 gets tab_normal_text and indexes 0, 1 and 3 get tab_disabled_text.
		super.setCurrentItem(item);
		
		int tabCount = ((LinearLayout)getChildAt(0)).getChildCount();
		
		for (int i = 0; i < tabCount; i++) {
            View child = ((LinearLayout)getChildAt(0)).getChildAt(i);
            boolean isSelected = (i == item);
            if (child instanceof TextView) {
            	
            	if (isSelected){
            		((TextView) child).setTextColor(getContext().getResources().getColor(R.color.tab_normal_text));
            	}else{
            		((TextView) child).setTextColor(getContext().getResources().getColor(R.color.tab_disabled_text));
            	}
            }
        }
		
	}

}
