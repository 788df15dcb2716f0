/*
 * Replacement for the listener of ShowcaseView 4.x (com.espian.showcaseview), which no package
 * registry serves (the 5.x releases live in another package with another API). Same three calls:
 * the showcase has been shown, is being hidden, and has been hidden and removed.
 */
package com.espian.showcaseview;

public interface OnShowcaseEventListener {

	void onShowcaseViewHide(ShowcaseView showcaseView);

	void onShowcaseViewDidHide(ShowcaseView showcaseView);

	void onShowcaseViewShow(ShowcaseView showcaseView);
}
