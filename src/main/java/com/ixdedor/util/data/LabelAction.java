/*
 * Label-only construction fills in a default action that toasts the label. A CharSequence label is
 * stored as its String form, or null.
 */
package com.ixdedor.util.data;

import android.content.Context;

import com.ixdedor.util.Logger;

//A label paired with an optional Action.
public class LabelAction {
	private static Logger logger = Logger.getLogger("LabelAction");
	protected String label;
	protected Action action;

	/**
	 * Leaves both label and action null.
	 */
	public LabelAction() {
	}

	public LabelAction(CharSequence label) {
		this.label = toStringOrNull(label);
		action = new Action() {
			public void execute(Context ctx) {
				// getLabel is read when the action runs, so a later setLabel shows in the toast.
				toast("Placeholder action for: : " + getLabel(), ctx);
			}
		};
	}

	public LabelAction(CharSequence label, Action runs) {
		this.label = toStringOrNull(label);
		this.action = runs;
	}

	private String toStringOrNull(CharSequence cs) {
		return cs == null ? null : cs.toString();
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Action getAction() {
		return action;
	}

	/**
	 * Returns the label itself, which may be null.
	 */
	public String toString() {
		return getLabel();
	}

	public String toStringFull() {
		final StringBuffer sb = new StringBuffer();
		sb.append("LabelAction");
		sb.append("{label='").append(label).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
