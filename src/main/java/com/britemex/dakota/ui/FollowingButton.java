/*
 * A follow/unfollow button for one Profile, built from an inflated layout of an icon, a progress
 * spinner and two labels. A click swaps the icon for the spinner and sends a follow or unfollow
 * request, chosen from the profile's current state. The callback updates the profile and calls
 * setFollowing, which hides the spinner and shows the matching label, icon and background.
 * Colours, backgrounds and the tick come from overridable getters, so subclasses can restyle the
 * button. setUser must run before a click for a request to be made.
 */
package com.britemex.dakota.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.activity.BriteMexActivity;
import com.britemex.dakota.data.Profile;

public class FollowingButton extends LinearLayout {

	private static Logger logger = Logger.getLogger(FollowingButton.class);

	/**
	 * Background while following; subclasses override it together with the other style getters.
	 */
	public int getFollowingBackgroundDrawable() {
		return R.drawable.button_green_background;
	}

	public int getNotFollowingBackgroundDrawable() {
		return R.drawable.button_general_background;
	}

	public int getFollowingTextColor() {
		return this.getResources().getColor(R.color.white_text);
	}

	public int getNotFollowingTextColor() {
		return this.getResources().getColor(R.color.light_text);
	}

	public int getTickDrawable() {
		return R.drawable.ico_completed;
	}

	public FollowingButton(Context context) {
		super(context);
		init(context);
	}

	public FollowingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FollowingButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/* ====================================================================================
	 * =                                      State Data                                  =
	 * ==================================================================================== */

	private ImageView imageView;
	private ProgressBar progressBar;
	private TextView textViewFollowing;
	private TextView textViewFollow;

	/* ====================================================================================
	 * =                                     Actions Data                                 =
	 * ==================================================================================== */

	private boolean sendingRequestActive = false;

	/* ====================================================================================
	 * =                                         Features                                 =
	 * ==================================================================================== */

	public String getFollowingText() {
		return this.getResources().getString(R.string.following);
	}

	public String getFollowText() {
		return this.getResources().getString(R.string.follow);
	}

	/**
	 * Called from every constructor, so overrides of the style getters run before a subclass's own
	 * fields are set.
	 */
	private void init(final Context ctx) {
		this.setClickable(true);
		this.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		this.setOrientation(LinearLayout.HORIZONTAL);

		// Inflating with attachToRoot true puts the layout's views inside this LinearLayout, and
		// the fields are looked up from it.
		View mergeView = LayoutInflater.from(ctx).inflate(R.layout.following_button, this, true);
		imageView = (ImageView)mergeView.findViewById(R.id.imageView);
		progressBar = (ProgressBar)mergeView.findViewById(R.id.progressBar);
		textViewFollowing = (TextView)mergeView.findViewById(R.id.textViewFollowing);
		textViewFollow = (TextView)mergeView.findViewById(R.id.textViewFollow);

		// Both labels get their colour and text once here; setFollowing later only switches which
		// one is visible.
		textViewFollowing.setTextColor(this.getFollowingTextColor());
		textViewFollow.setTextColor(this.getNotFollowingTextColor());
		textViewFollow.setText(this.getFollowText());
		textViewFollowing.setText(this.getFollowingText());

		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prevent more than 1 request happening at the time
				if (!sendingRequestActive) {
					sendingRequestActive = true;

					// UI components
					imageView.setVisibility(INVISIBLE);
					progressBar.setVisibility(VISIBLE);

					// Without a profile, nothing is sent and the button goes straight back to
					// idle.
					if ( profile == null ) {
						logger.error("User not set");
						imageView.setVisibility(VISIBLE);
						progressBar.setVisibility(INVISIBLE);
						sendingRequestActive = false;
					} else if (profile.getFollowing()) {
						UserAction.get().unfollowUser((Activity) ctx, profile.getUsername(), new Callback<String>() {
							@Override
							protected void onSuccess(String result) {
								App.track(getActivity(), "user_action", "follow_action", "unfollow", null);
								profile.setFollowing(false);
								setFollowing(false);
								sendingRequestActive = false;
							}
							@Override
							protected void onError(Throwable e) {
								// A failed unfollow restores the following state and shows the
								// failure message when an activity is available.
								profile.setFollowing(true);
								setFollowing(true);
								sendingRequestActive = false;
								if(this.getActivity() != null) {
									((BriteMexActivity) this.getActivity()).croutonAlert(R.string.unfollow_could_not);
								}
							}
						});
					} else {
						UserAction.get().followUser((Activity) ctx, profile.getUsername(), new Callback<String>() {
							@Override
							protected void onSuccess(String result) {
								App.track(getActivity(), "user_action", "follow_action", "follow", null);
								profile.setFollowing(true);
								setFollowing(true);
								sendingRequestActive = false;
							}
							@Override
							protected void onError(Throwable e) {
							// A failed follow returns the button to not following; the profile was
							// never changed.
							setFollowing(false);
							sendingRequestActive = false;
							if(this.getActivity() != null) {
								((BriteMexActivity) this.getActivity()).croutonAlert(R.string.follow_could_not);
							}
							}
						});
					}
				}
			}
		});
	}

	/* ====================================================================================
	 * =                                         Actions                                  =
	 * ==================================================================================== */

	private Profile profile;

    /**
     * profile must not be null: its following flag sets the first state, and setFollowing reads
     * its gender when not following.
     */
    public void setUser(Profile profile) {
		this.profile = profile;
        setFollowing(profile.getFollowing());
    }

    /**
     * Always ends a loading state, since the callbacks call this to finish a request. The
     * not-following branch reads profile, so profile must be set first. Example:
     * setFollowing(false) for a male profile shows bar_follow_male on the not-following background
     * with the follow label.
     */
    public void setFollowing(boolean following) {
		imageView.setVisibility(VISIBLE);
		progressBar.setVisibility(INVISIBLE);

		if (following) {
			setBackgroundResource(getFollowingBackgroundDrawable());
			imageView.setImageResource(getTickDrawable());
			textViewFollowing.setVisibility(VISIBLE);
			textViewFollow.setVisibility(INVISIBLE);
		} else {
			setBackgroundResource(getNotFollowingBackgroundDrawable());
			imageView.setImageResource(profile.isUserMale() ? R.drawable.bar_follow_male : R.drawable.bar_follow_female);
			textViewFollowing.setVisibility(INVISIBLE);
			textViewFollow.setVisibility(VISIBLE);
		}
	}
}
