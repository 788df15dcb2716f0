/*
 * Replacement for ShowcaseView of ShowcaseView 4.x (com.espian.showcaseview), which no package
 * registry serves (the 5.x releases live in another package with another API). Only what the app
 * uses (through ui/ShowCaseHelper and ShowcaseViews) exists.
 *
 * A full-window overlay put on top of an activity: it darkens the screen except for a circle
 * around the target view (when that view can be found and has been laid out), and shows a title
 * and a message with an OK button below the target. Tapping anywhere hides it. The
 * OnShowcaseEventListener is told when it shows, when it starts to hide and when it has been
 * removed.
 */
package com.espian.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShowcaseView extends FrameLayout {

	public static class ConfigOptions {
		/** becomes the overlay view's id */
		public int showcaseId = 0;
	}

	private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private final LinearLayout textPanel;
	private final TextView titleView;
	private final TextView messageView;

	private Activity activity;
	private int targetId = View.NO_ID;
	private OnShowcaseEventListener listener;
	private boolean showcaseShown = false;
	private float targetX, targetY;
	private boolean hasTarget = false;

	public ShowcaseView(Context context) {
		super(context);
		setWillNotDraw(false);
		setClickable(true);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		radius = dp(48);

		textPanel = new LinearLayout(context);
		textPanel.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) dp(16);
		textPanel.setPadding(pad, pad, pad, pad);

		titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		textPanel.addView(titleView);

		messageView = new TextView(context);
		messageView.setTextColor(Color.WHITE);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textPanel.addView(messageView);

		Button ok = new Button(context);
		ok.setText("OK");
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		okParams.gravity = Gravity.RIGHT;
		okParams.topMargin = pad;
		textPanel.addView(ok, okParams);

		addView(textPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
	}

	private float dp(float v) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
	}

	void setup(Activity activity, int targetId, CharSequence title, CharSequence message, ConfigOptions options, OnShowcaseEventListener listener) {
		this.activity = activity;
		this.targetId = targetId;
		this.listener = listener;
		titleView.setText(title);
		messageView.setText(message);
		if (options != null && options.showcaseId != 0) {
			setId(options.showcaseId);
		}
	}

	/** Adds the overlay on top of the activity's window. */
	public void show() {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		showcaseShown = true;
		if (listener != null) {
			listener.onShowcaseViewShow(this);
		}
	}

	/** Removes the overlay; the listener hears onShowcaseViewHide, then onShowcaseViewDidHide. */
	public void hide() {
		if (!showcaseShown) return;
		showcaseShown = false;
		if (listener != null) {
			listener.onShowcaseViewHide(this);
		}
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
		if (listener != null) {
			listener.onShowcaseViewDidHide(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			hide();
		}
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		findTarget();
		if (hasTarget) {
			// the texts go below the target, or above it when the target is in the lower half
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) textPanel.getLayoutParams();
			int gravity = targetY < (bottom - top) / 2 ? Gravity.TOP : Gravity.BOTTOM;
			int margin = (int) (gravity == Gravity.TOP ? targetY + radius : (bottom - top) - targetY + radius);
			if (lp.gravity != gravity || (gravity == Gravity.TOP ? lp.topMargin : lp.bottomMargin) != margin) {
				lp.gravity = gravity;
				lp.topMargin = gravity == Gravity.TOP ? margin : 0;
				lp.bottomMargin = gravity == Gravity.BOTTOM ? margin : 0;
				textPanel.setLayoutParams(lp);
			}
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	private void findTarget() {
		hasTarget = false;
		View target = activity == null || targetId == View.NO_ID ? null : activity.findViewById(targetId);
		if (target != null && target.getWidth() > 0 && target.isShown()) {
			int[] targetPos = new int[2];
			int[] ownPos = new int[2];
			target.getLocationInWindow(targetPos);
			getLocationInWindow(ownPos);
			targetX = targetPos[0] - ownPos[0] + target.getWidth() / 2f;
			targetY = targetPos[1] - ownPos[1] + target.getHeight() / 2f;
			hasTarget = true;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		canvas.drawColor(Color.argb(200, 0, 0, 0));
		if (hasTarget) {
			canvas.drawCircle(targetX, targetY, radius, clearPaint);
		}
		canvas.restoreToCount(saved);
		super.dispatchDraw(canvas);
	}
}
