/*
 * Extends a NumberPicker so its text field is never left empty. An empty field is refilled with
 * zero, padded to two digits when a formatter is set, and fully selected before the parent's
 * validation runs. Only the attribute-set constructor attaches the text watcher that triggers this
 * validation while the user types.
 */
package com.britemex.dakota.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;

import net.simonvt.numberpicker.NumberPicker;

public class AdvancedNumberPicker extends NumberPicker {

	private static Logger logger = Logger.getLogger(AdvancedNumberPicker.class);
	
	private EditText mInputText;
	
	public AdvancedNumberPicker(Context context) {
		super(context);
		mInputText = (EditText) this.findViewById(R.id.np__numberpicker_input);
	}
	
	public AdvancedNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Each text change re-validates. With a formatter set, it does so only at lengths 0 and 2, so
	 * typing the first of two digits is not validated early. Example: deleting to empty gives
	 * length 0, and validation writes "00". That write fires the watcher again at length 2, where
	 * the text is no longer empty, so only the parent check runs.
	 */
	private void init(Context context) {
		mInputText = (EditText) this.findViewById(R.id.np__numberpicker_input);
		mInputText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
    			logger.debug("Validating" + s);
    			if(AdvancedNumberPicker.this.getFormatter() != null) {
    				if(s.length() == 2 || s.length() == 0) {
    	    			logger.debug("Length 2: validating");
    					validateInputTextView(mInputText);
    				}
    			} else {
	    			logger.debug("Validating");
    				validateInputTextView(mInputText);
    			}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	public AdvancedNumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInputText = (EditText) this.findViewById(R.id.np__numberpicker_input);
	}
	
	@Override
	public void validateInputTextView(View v) {
        String str = String.valueOf(((TextView) v).getText());
        if(TextUtils.isEmpty(str)) {
            if(this.getFormatter() != null) {
            	mInputText.setText("00");
    			mInputText.setSelection(0, 2);
            } else {
	            mInputText.setText("0");
	            mInputText.setSelection(0, 1);
            }
        } 
        super.validateInputTextView(v);
	}
}
