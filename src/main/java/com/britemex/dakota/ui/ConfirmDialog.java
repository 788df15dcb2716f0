/*
 * Builds a configurable yes/no/maybe dialog fragment. Callers chain setters for the title, the
 * message or custom content, and the button labels and their Runnables, then call show;
 * onCreateView turns that stored state into the layout. Each setter only stores a field, so it
 * must run before the view is created, and the theme is read in onCreate. Blank labels hide their
 * button and divider, and a blank title hides the header. show(FragmentManager) uses one fixed
 * tag, so a new dialog replaces an earlier one still on screen.
 */
package com.britemex.dakota.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.britemex.dakota.R;

public class ConfirmDialog extends DialogFragment {

	private static Logger logger = Logger.getLogger(ConfirmDialog.class);

	/**
	 * Shared by every dialog shown through show(FragmentManager), which is how an earlier one is
	 * found and removed.
	 */
	private static final String DIALOG_TAG = "ConfirmDialog";

	public ConfirmDialog() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// For a theme to apply, it must be set through setTheme before the fragment is created.
		this.setStyle(DialogFragment.STYLE_NO_TITLE, theme);

		// A dialog that the system restores has lost its texts and actions, so it closes instead of
		// showing empty.
		if (savedInstanceState != null) dismiss();
	}

	/* ===================================================================================
	 * =                                    State Data                                   =
	 * =================================================================================== */

	int theme = R.style.DialogConfirmTheme;

	public void setTheme(int theme) {
		this.theme = theme;
	}

	public int getLayoutID() {
		return layoutID;
	}

	int layoutID = R.layout.confirm_dialog;

	public void setLayoutID(int layoutID) {
		this.layoutID = layoutID;
	}

	/**
	 * A full view set here is returned as is by onCreateView, which then skips all header, message
	 * and button setup.
	 */
	View v;

	public void setView(View v) {
		this.v = v;
	}

	/**
	 * When set, this view is added into customContent and the message text is hidden.
	 */
	View content;

	public void setContent(View content) {
		this.content = content;
	}

	boolean buttonsShown = true;

	public void setButtonsShown(boolean buttonsShown) {
		this.buttonsShown = buttonsShown;
	}

	Spanned title;
	String message;
	String yesText;
	Runnable yesAction;
	/**
	 * When false, the yes button runs its action but leaves the dialog open, while maybe and no
	 * always dismiss.
	 */
	boolean yesAutoDismiss = true;
	String noText;
	Runnable noAction;
	String maybeText;
	Runnable maybeAction;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(this.v != null) {
			return v;
		} else {
			// Inflate the root view
			View v = inflater.inflate(getLayoutID(), container);
			if(true) {

				// Add header
				TextView header = (TextView) v.findViewById(R.id.header);
				if(GenUtils.isBlank(title)) {
					header.setVisibility(View.GONE);
					v.findViewById(R.id.headerDivider).setVisibility(View.GONE);
				} else {
					header.setText(title);
				}

				// Add message
				TextView messageBox = (TextView) v.findViewById(R.id.message);
				if(content == null) {
					messageBox.setText(message);
				} else {
					messageBox.setVisibility(View.GONE);
					ViewGroup customContent = (ViewGroup) v.findViewById(R.id.customContent);
					customContent.addView(content);
				}

				// Add buttons
				if(buttonsShown) {
					// The yes button is set up whenever buttons are shown, even with a null label,
					// unlike maybe and no.
					TextView yesButton = (TextView) v.findViewById(R.id.yesButton);
					yesButton.setText(yesText);
					yesButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							onYes();
							if(yesAutoDismiss) ConfirmDialog.this.dismiss();
						}
					});

					TextView maybeButton = (TextView) v.findViewById(R.id.maybeButton);
					// The maybe button is optional in the layout, so a layout without it skips
					// this part; the no button is assumed present.
					if(maybeButton != null) {
						if(!GenUtils.isBlank(maybeText)) {
							maybeButton.setText(maybeText);
							maybeButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									if(maybeAction != null) maybeAction.run();
									ConfirmDialog.this.dismiss();
								}
							});
						} else {
							maybeButton.setVisibility(View.GONE);
							v.findViewById(R.id.maybeDivider).setVisibility(View.GONE);
						}
					}

					TextView noButton = (TextView) v.findViewById(R.id.noButton);
					if(!GenUtils.isBlank(noText)) {
						noButton.setText(noText);
						noButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								if(noAction != null) noAction.run();
								ConfirmDialog.this.dismiss();
							}
						});
					} else {
						noButton.setVisibility(View.GONE);
						v.findViewById(R.id.noDivider).setVisibility(View.GONE);
					}
				} else {
					v.findViewById(R.id.buttonPanel).setVisibility(View.GONE);
				}
			}
			return v;
		}
	}

	/**
	 * Runs before the auto-dismiss; subclasses can override it to change what yes does.
	 */
	protected void onYes() {
		if(yesAction != null) yesAction.run();
	}

	public ConfirmDialog setTitle(Spanned title) {
		this.title = title;
		return this;
	}

	public ConfirmDialog setTitle(String title) {
		this.title = new SpannedString(title);
		return this;
	}

	public ConfirmDialog setTitle(int resID) {
		this.title = new SpannedString(Langs.get(resID));
		return this;
	}

	public ConfirmDialog setMessage(String msg) {
		this.message = msg;
		return this;
	}

	public ConfirmDialog setMessage(int resID) {
		this.message = Langs.get(resID);
		return this;
	}

	public ConfirmDialog setYesAction(int resID) {
		return setYesAction(Langs.get(resID));
	}

	public ConfirmDialog setYesAction(String text) {
		return setYesAction(text, null);
	}

	public ConfirmDialog setYesAction(int resID, Runnable action) {
		return setYesAction(Langs.get(resID), action);
	}

	public ConfirmDialog setYesAction(String text, Runnable action) {
		this.yesText = text;
		this.yesAction = action;
		return this;
	}

	public ConfirmDialog setYesAutoDismiss(boolean autoDismiss) {
		this.yesAutoDismiss = autoDismiss;
		return this;
	}

	public ConfirmDialog setMaybeAction(int resID, Runnable action) {
		return setMaybeAction(Langs.get(resID), action);
	}

	public ConfirmDialog setMaybeAction(String text, Runnable action) {
		this.maybeText = text;
		this.maybeAction = action;
		return this;
	}

	public ConfirmDialog setNoAction(int resID) {
		return setNoAction(Langs.get(resID));
	}

	/**
	 * Sets only the label; any action set earlier stays in place, and with none set the button
	 * just dismisses.
	 */
	public ConfirmDialog setNoAction(String text) {
		this.noText = text;
		return this;
	}

	public ConfirmDialog setNoAction(int resID, Runnable action) {
		return setNoAction(Langs.get(resID), action);
	}

	public ConfirmDialog setNoAction(String text, Runnable action) {
		this.noText = text;
		this.noAction = action;
		return this;
	}

	/**
	 * Removes an existing dialog with the same tag in its own transaction, committed with
	 * commitAllowingStateLoss. It then shows this one under the same tag in a separate
	 * transaction.
	 */
	public void show(FragmentManager fm) {
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(DIALOG_TAG);
		if(prev != null) {
			ft.remove(prev);
			ft.addToBackStack(null);
		}
		ft.commitAllowingStateLoss();

		show(fm, DIALOG_TAG);
	}
}
