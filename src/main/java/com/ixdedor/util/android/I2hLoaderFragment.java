/*
 * Fragment that inflates its layout into one content panel and fills it in two steps: initData
 * runs through I2hApplication.run, and only if it succeeds is initUI posted to the handler h.
 * Errors from either step go to showError. reload empties the same panel, refills it from a new
 * inflation and repeats load, so the view returned by onCreateView stays in place.
 */
package com.ixdedor.util.android;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;

public abstract class I2hLoaderFragment extends I2hFragment {

	private static Logger logger = Logger.getLogger("I2hLoaderFragment");
	/**
	 * A no-argument Handler binds to the looper of the thread that creates the fragment, so initUI
	 * runs on that thread.
	 */
	protected Handler h = new Handler();
	ViewGroup contentPanel;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentPanel = (ViewGroup)inflater.inflate(getLayoutID(), container, false);
		load();
        return contentPanel;
	}

	protected void load() {
		I2hApplication.getI2hApplication().run(new Runnable(){
            public void run(){
            	try{
	                initData();
	                h.post(new Runnable(){
		                public void run(){
		                	try{
		                		initUI();
		                	} catch (Exception e) {
								showError(e);
							}
		                }
	                });
                }catch(Exception e){
                	showError(e);
                }
            }
		});
	}

	protected void reload() {
        // Clears the old views and inflates them again before load().
        contentPanel.removeAllViews();
        ViewGroup fresh = (ViewGroup)LayoutInflater.from(contentPanel.getContext()).inflate(getLayoutID(), contentPanel, false);
        // Always takes index 0 because removing a child shifts the rest down; the loop ends once
        // the inflated root has no children left.
        while (fresh.getChildCount() > 0) {
            View child = fresh.getChildAt(0);
            fresh.removeViewAt(0);
            contentPanel.addView(child);
        }
        load();
	}

	protected abstract void initData() throws Exception;
	protected abstract void initUI() throws Exception;

	protected abstract int getLayoutID();

	protected View findViewById(int id) {
		View v = contentPanel.findViewById(id);
		if (v == null) {
			String err = "No resource found with id("+id+") in this: " + Printer.print(contentPanel);
			if (logger.isDebug())
				Printer.printStack(err);
		}
		return v;
	}

}
