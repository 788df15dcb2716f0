/*
 * Base for confirm dialogs that edit a single preference value. onCreateView hides the inherited
 * message text and adds the view from getPreferenceView to the message container. Ok runs
 * setNewValue, which reads getNewValue and passes it to the listener. setValue must be called
 * first, because subclasses read the value while they build their view.
 */
package com.britemex.dakota.preferences;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;
import com.britemex.dakota.ui.ConfirmDialog;

public abstract class CustomPreferenceDialog extends ConfirmDialog {

	private Object value;
	
	public LinearLayout messageContainer;
	
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	private static Logger logger = Logger
			.getLogger(CustomPreferenceDialog.class);

	public CustomPreferenceDialog() {
		Runnable yesAction = new Runnable() {
			@Override
			public void run() {
				setNewValue();
			}
		};
		setYesAction("Ok", yesAction);
	}
	
	OnValueChangedListener onValueChangedListener = null;
	public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
		this.onValueChangedListener = onValueChangedListener;
	}
	
	public abstract View getPreferenceView(LayoutInflater inflater, Context ctx);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.findViewById(R.id.message).setVisibility(View.GONE);
		 this.messageContainer = (LinearLayout) view.findViewById(R.id.messageContainer);
		 // Subclasses assign their picker fields in this call, so getNewValue depends on the view
		 // having been created.
		 View contentView = getPreferenceView(inflater, view.getContext());
		 this.messageContainer.addView(contentView);
		 return view;
	}
	
	void setNewValue() {
		Object newValue = getNewValue();
		logger.debug("Got new value: " + newValue);
		// The comparison is by reference, not equals. The stored value is not updated here.
		if (newValue != value && onValueChangedListener != null) {
			onValueChangedListener.onValueChanged(newValue);
		}
	}
	
	public abstract Object getNewValue();
	
	public static interface OnValueChangedListener {
		void onValueChanged(Object newValue);
	}
	
}
