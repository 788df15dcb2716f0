/*
 * Builds an AlertDialog inside a DialogFragment from settings chained onto the instance before it
 * is shown: a title, an icon, one body source and up to three buttons with their actions. onCreate
 * applies the theme, onCreateDialog assembles the body and buttons, and show(FragmentManager)
 * replaces any fragment already held under the shared tag. Settings live only in fields, so they
 * must all be set before showing.
 */
package com.ixdedor.util.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.View;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.R;

public class ConfirmDialog extends DialogFragment {

	private static Logger logger = Logger.getLogger("ConfirmDialog");
	Runnable yesAction;
	String yesText;
	/**
	 * When false, yesDismiss runs the yes action without calling dismiss().
	 */
	boolean yesAutoDismiss = true;
	Runnable noAction;
	String noText;
	Runnable maybeAction;
	String maybeText;
	Spanned title;
	int titleIcon;
	String message;
	View content;
	private static final String DIALOG_TAG = "ConfirmDialog";
	boolean buttonsShown = true;
	UiConfig uiConfig;
	int theme = R.style.DialogConfirmTheme;
	/**
	 * Zero means no layout; any positive id is inflated as the body in onCreateDialog.
	 */
	int layoutID = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is read here, so setTheme has effect only when called before the fragment is
		// created.
		setStyle(DialogFragment.STYLE_NO_TITLE, theme);

		// A dialog that the system restores has lost its texts and actions, so it closes instead of
		// showing empty.
		if (savedInstanceState != null) dismiss();
	}

	public void setTheme(int theme) {
		this.theme = theme;
	}

	public int getLayoutID() {
		return layoutID;
	}

	public void setLayoutID(int layoutID) {
		// Content view and layout id exclude each other; whichever is set first makes the other
		// setter throw.
		if (content != null) throw new RuntimeException("Content is already set, layout cannot be used");
		this.layoutID = layoutID;
	}

	public void setContent(View content) {
		if (layoutID > 0) throw new RuntimeException("Layout id is already set, cannot use content view");
		this.content = content;
	}

	public void setButtonsShown(boolean buttonsShown) {
		this.buttonsShown = buttonsShown;
	}

	public void setUiConfig(UiConfig uiConfig) {
		this.uiConfig = uiConfig;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setIcon(titleIcon);
		// Body sources are tried in order: explicit view, inflated layout, plain message; with
		// none set only an error is logged and the dialog has no body.
		if (content != null) builder.setView(content);
		else if (layoutID > 0) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View v = inflater.inflate(layoutID, null);

			if (uiConfig != null) {
				// The root must be handed over before initUI so that UiConfig.findViewById can
				// look up views inside the inflated layout.
				uiConfig.setContentView(v);
				uiConfig.initUI(this);
			}
			builder.setView(v);
		} else if (message != null) builder.setMessage(message);
		else logger.error("This dialog has no content: " + this);

		if (buttonsShown) {
			// The positive button is added whenever buttons are shown, even with a null yesText,
			// while the neutral and negative buttons appear only with non-blank text.
			builder.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					yesDismiss();
				}
			});

			if (!GenUtils.isBlank(maybeText)) builder.setNeutralButton(maybeText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (maybeAction != null) maybeAction.run();
					dismiss();
				}
			});
			if (!GenUtils.isBlank(noText)) builder.setNegativeButton(noText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (noAction != null) noAction.run();
					dismiss();
				}
			});
		}
		return builder.create();
	}

	/**
	 * Subclasses can override this to change what the yes button does; yesDismiss calls it before
	 * any dismissal.
	 */
	protected void onYes() {
		if (yesAction != null) yesAction.run();
	}

	public void yesDismiss() {
		onYes();
		if (yesAutoDismiss) dismiss();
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

	public ConfirmDialog setTitleIcon(int resID) {
		this.titleIcon = resID;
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

	public String getMessage() {
		return message;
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
	 * The removal is committed on its own first, then show(fm, tag) adds this fragment under the
	 * same tag in a second transaction; commitAllowingStateLoss lets the removal go through even
	 * after the activity state has been saved.
	 */
	public void show(FragmentManager fm) {
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(DIALOG_TAG);
		if (prev != null) ft.remove(prev);
		ft.commitAllowingStateLoss();

		show(fm, DIALOG_TAG);
	}

	@Nullable
	@Override
	public final View getView() {
		return super.getView();
	}

	/**
	 * Prepares the widgets of an inflated layout: onCreateDialog stores the root through
	 * setContentView and then calls initUI with the dialog. findViewById reads that root, so it
	 * works only after setContentView, and getItem returns null unless a subclass overrides it.
	 */
	public static abstract class UiConfig<E> {
		View root;

		protected void setContentView(View root) {
			this.root = root;
		}

		public View findViewById(int id) {
			return root.findViewById(id);
		}

		public abstract void initUI(ConfirmDialog confirmDialog);

		public E getItem() {
			return null;
		}
	}
}
