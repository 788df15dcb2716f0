/*
 * A confirm dialog with the comment_dialog layout, whose yes button hands the typed comment to a
 * ConfirmTextAction. The layout swap works because the parent inflates whatever getLayoutID
 * returns, and the comment field is looked up after that inflation.
 */
package com.britemex.dakota.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;

public class CommentDialog extends ConfirmDialog {
	
	private static Logger logger = Logger.getLogger(CommentDialog.class);
	
	@Override
	public int getLayoutID() {
		return R.layout.comment_dialog;
	}
	
	EditText commentText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		commentText = (EditText) v.findViewById(R.id.commentText);
		
		return v;
	}
	
	public interface ConfirmTextAction {
		void onConfirm(String value);
	}
	
	/**
	 * The text is read when the button is clicked, not when the action is set, so it reflects what
	 * the user typed.
	 */
	public void setYesAction(String resourceName, final ConfirmTextAction action) {
		this.setYesAction(resourceName, new Runnable() {
			@Override
			public void run() {
				action.onConfirm(commentText.getText().toString());
			}
		});
	}
}
