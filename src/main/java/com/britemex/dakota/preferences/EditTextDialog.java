/*
 * Edits a String value in a single-line text field with sentence capitalisation and an optional
 * hint.
 */
package com.britemex.dakota.preferences;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.britemex.dakota.R;

public class EditTextDialog extends CustomPreferenceDialog {

	private EditText input;
	private String hintText;

	public EditTextDialog() {
		super();
	}

	@Override
	public View getPreferenceView(LayoutInflater inflater, Context context) {
		input = new EditText(context);
		input.setText((String) getValue());
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		input.requestFocus();
		input.setTextColor(getResources().getColor(R.color.normal_text));
		// Places the cursor after the existing text. The value must be a non-null String, because
		// its length is read here.
		input.setSelection(((String) getValue()).length(), ((String) getValue())
				.length());
		input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		input.setHint(hintText);
		return input;
	}

	/**
	 * The hint is applied only when the view is built, so this must be called before the dialog is
	 * shown for it to take effect.
	 */
	public void setHintText(String hintText) {
		this.hintText = hintText;
	}

	@Override
	public Object getNewValue() {
		return this.input.getText().toString();
	}

}
