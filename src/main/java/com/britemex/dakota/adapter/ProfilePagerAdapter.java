/*
 * Builds ViewPager pages for a list of profiles, each showing the short name, workout and follower
 * counts, and the profile image. Tapping either the image or the name starts ProfileActivity for
 * that page's profile, using the intent from ProfileActivity.createLink. As in the other pager
 * adapters, the inflated page view is returned as its own key and removed directly on destroy.
 */
package com.britemex.dakota.adapter;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdedor.util.image.ImageFrame;
import com.britemex.dakota.R;
import com.britemex.dakota.activity.ProfileActivity;
import com.britemex.dakota.activity.BriteMexActivity;
import com.britemex.dakota.data.Profile;

import java.util.ArrayList;

public class ProfilePagerAdapter extends PagerAdapter {

    private final BriteMexActivity ctx;
    private final ArrayList<Profile> profileList;

    public ProfilePagerAdapter(BriteMexActivity ctx, ArrayList<Profile> profileList) {
        this.ctx = ctx;
        this.profileList = profileList;

    }

    @Override
    public int getCount() {
        return profileList.size();
    }

    @Override
    public View instantiateItem(ViewGroup container, final int position) {
        View v = ctx.getLayoutInflater().inflate(R.layout.profile_page, null);

        // Captured as final so both click listeners open the profile of this page, not whichever
        // position was built last.
        final Profile profile = profileList.get(position);

        TextView textShortName = (TextView) v.findViewById(R.id.textShortName);

        textShortName.setText(profile.getShortName() + " ");

        TextView noWorkoutsText = (TextView) v.findViewById(R.id.noWorkoutsText);
        // "%,d" uses the default locale's grouping separator, so 12345 may show as "12,345". The
        // follower count below is formatted the same way.
        noWorkoutsText.setText(String.format("%,d", profile.getStats().getWorkouts()));

        TextView noFollowersText = (TextView) v.findViewById(R.id.noFollowersText);
        noFollowersText.setText(String.format("%,d", profile.getStats().getFollowers()));

        final ImageFrame imageFrame = (ImageFrame) v.findViewById(R.id.img);
        imageFrame.setUrl(profile.getImage());

        imageFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = ProfileActivity.createLink(ctx, profile);
                ctx.startActivity(intent);

            }
        });

        textShortName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = ProfileActivity.createLink(ctx, profile);
                ctx.startActivity(intent);

            }
        });


        // The layout was inflated without a parent, so full-size params are supplied when
        // attaching it.
        container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View v, Object object) {
        return v == object;
    }


}
