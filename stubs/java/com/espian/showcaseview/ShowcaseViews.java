/*
 * Replacement for ShowcaseViews of ShowcaseView 4.x (com.espian.showcaseview), which no package
 * registry serves. It includes the five-argument ItemViewProperties constructor (target id, title,
 * message, options and an event listener) that the app's copy of the library had. It shows the
 * added showcases one after the other: each one shows when the one before it has been hidden, and
 * after the last one the OnShowcaseAcknowledged listener is called.
 */
package com.espian.showcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ShowcaseViews {

	public interface OnShowcaseAcknowledged {
		void onShowCaseAcknowledged(ShowcaseView showcaseView);
	}

	public static class ItemViewProperties {
		protected final int id;
		protected final int titleResId;
		protected final int messageResId;
		protected final ShowcaseView.ConfigOptions configOptions;
		protected final OnShowcaseEventListener listener;

		public ItemViewProperties(int id, int titleResId, int messageResId, ShowcaseView.ConfigOptions configOptions, OnShowcaseEventListener listener) {
			this.id = id;
			this.titleResId = titleResId;
			this.messageResId = messageResId;
			this.configOptions = configOptions;
			this.listener = listener;
		}
	}

	private final Activity activity;
	private final OnShowcaseAcknowledged acknowledgedListener;
	private final List<ShowcaseView> views = new ArrayList<ShowcaseView>();

	public ShowcaseViews(Activity activity, OnShowcaseAcknowledged acknowledgedListener) {
		this.activity = activity;
		this.acknowledgedListener = acknowledgedListener;
	}

	public ShowcaseViews addView(final ItemViewProperties properties) {
		ShowcaseView view = new ShowcaseView(activity);
		view.setup(activity, properties.id, activity.getString(properties.titleResId), activity.getString(properties.messageResId),
				properties.configOptions, new OnShowcaseEventListener() {
					@Override
					public void onShowcaseViewHide(ShowcaseView showcaseView) {
						if (properties.listener != null) properties.listener.onShowcaseViewHide(showcaseView);
					}

					@Override
					public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
						if (properties.listener != null) properties.listener.onShowcaseViewDidHide(showcaseView);
						showNext(showcaseView);
					}

					@Override
					public void onShowcaseViewShow(ShowcaseView showcaseView) {
						if (properties.listener != null) properties.listener.onShowcaseViewShow(showcaseView);
					}
				});
		views.add(view);
		return this;
	}

	/** Shows the first showcase not yet shown. */
	public void show() {
		if (activity.isFinishing() || views.isEmpty()) {
			return;
		}
		views.get(0).show();
	}

	private void showNext(ShowcaseView hidden) {
		views.remove(hidden);
		if (views.isEmpty()) {
			if (acknowledgedListener != null) acknowledgedListener.onShowCaseAcknowledged(hidden);
		} else {
			show();
		}
	}
}
