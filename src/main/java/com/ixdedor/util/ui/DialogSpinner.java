/*
 * Shows a title-less modal dialog with a spinner layout on a transparent window, a rounded dark
 * grey frame and an optional loading text. The text comes from a static message set through
 * init(String), and showSpinner and hideSpinner manage one static instance on the activity's UI
 * thread.
 */
package com.ixdedor.util.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.R;

public class DialogSpinner extends Dialog {
	private static Logger logger = Logger.getLogger("DialogSpinner");

	/**
	 * Read at construction, so a change through init(String) affects only spinners created later;
	 * a blank value hides the text view.
	 */
	private static String msg = "Loading...";

	public DialogSpinner(Context context) {
		super(context);
		init(context);
	}

	public DialogSpinner(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	public DialogSpinner(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init(context);
	}

	private void init(Context ctx) {
		// Must run before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_spinner);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		View spinnerFrame = findViewById(R.id.spinnerFrame);
		if (spinnerFrame != null) spinnerFrame.setBackgroundDrawable(getRoundedBG());

		TextView loadingText = (TextView) findViewById(R.id.loadingText);
		// The layout must provide a TextView with id loadingText; unlike spinnerFrame, this view
		// is used directly.
		if (GenUtils.isBlank(msg)) loadingText.setVisibility(View.GONE);
		else loadingText.setText(msg);
	}

	public static void init(String loadingMessage) {
		msg = loadingMessage;
	}

	private Drawable getRoundedBG() {
		ShapeDrawable result = new ShapeDrawable();
		int radius = 15;
		// Eight values give x and y radii for the four corners, all 15 pixels.
		float[] corners = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
		result.setShape(new RoundRectShape(corners, null, null));
		result.getPaint().setColor(Color.DKGRAY);
		return result;
	}

	/**
	 * Holds the spinner most recently shown by showSpinner; hideSpinner dismisses it and clears
	 * the reference.
	 */
	static DialogSpinner dialog;

	public static void showSpinner(final Activity ctx) {
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog = new DialogSpinner(ctx);
				dialog.show();
			}
		});
	}

	public static void hideSpinner(final Activity ctx) {
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Without a shown spinner, dialog is null here and nothing is dismissed.
				if (dialog != null) dialog.dismiss();
				dialog = null;
			}
		});
	}
}
