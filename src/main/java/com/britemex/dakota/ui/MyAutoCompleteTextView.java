/*
 * MultiAutoCompleteTextView that reports each completed suggestion to a listener, together with
 * the index where the replaced token began. A LabelValue suggestion is inserted by its value
 * rather than its default string form. setTokenizer must be called before any suggestion is
 * chosen, because replaceText reads the stored tokenizer.
 */
package com.britemex.dakota.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.ixdedor.util.Logger;
import com.ixdedor.util.data.LabelValue;

public class MyAutoCompleteTextView extends MultiAutoCompleteTextView {

	private static Logger logger = Logger.getLogger(MyAutoCompleteTextView.class);
	TextReplaceListener textReplaceListener;
	
	
	/**
	 * Kept alongside the copy given to the superclass because replaceText needs it to find the
	 * token start.
	 */
	Tokenizer tokenizer;
	
	public MyAutoCompleteTextView(Context context) {
		this(context,null);
	}
	
	public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	
	@Override
	public void setTokenizer(Tokenizer t) {
		tokenizer = t;
		super.setTokenizer(t);
	}
	
	public void setTextReplaceListener(TextReplaceListener textReplaceListener){
		this.textReplaceListener = textReplaceListener;
	}
	
	@Override
	protected void replaceText(CharSequence text) {
        if (logger.isDebug()) logger.debug("replaceText(" + text + ")");
           	int end = getSelectionEnd();
            
        	// The token start is read before super.replaceText changes the text, so it marks where
        	// the replacement begins in the old text.
        	int st = tokenizer.findTokenStart(getText(), end);
           super.replaceText(text);
           if (textReplaceListener != null){
        	   textReplaceListener.onTextReplaced(st, text);
           }
    }
	
	@Override
	protected CharSequence convertSelectionToString(Object selectedItem) {
		CharSequence val;
		if (selectedItem instanceof LabelValue){
			val = ((LabelValue)selectedItem).getValue();
		}else{
			val = super.convertSelectionToString(selectedItem);
		}
		
		return val;
	}
	
	public interface TextReplaceListener {
		/**
		 * st is the index in the text where the replaced token started.
		 */
		void onTextReplaced(int st, CharSequence replaceText);
	}

}
