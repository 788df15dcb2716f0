/*
 * Adapts an exercise's image list to a ViewPager: getCount sizes the pager, instantiateItem builds
 * one full-size, center-cropped ImageFrame per position, adds it to the container and returns that
 * view as the page key, and isViewFromObject matches pages by identity so destroyItem can remove
 * the same view.
 */
package com.britemex.dakota.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixdedor.util.image.ImageFrame;
import com.britemex.dakota.data.Exercise;

/**
 * Pager over an exercise's images, one wide image per page, in the order the server lists them.
 */
public class ExerciseImageAdapter extends PagerAdapter {

    private final Context ctx;
    private final Exercise exercise;

    public ExerciseImageAdapter(Context ctx, Exercise exercise) {
        this.ctx = ctx;
        this.exercise = exercise;
    }

    @Override
    public int getCount() {
        // A missing image list gives zero pages, so instantiateItem is never asked for any
        // position.
        return exercise.getExerciseImages() == null ? 0 : exercise.getExerciseImages().size();
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        ImageFrame img = new ImageFrame(ctx);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The position is always below getCount, so the image list is non-null here.
        img.setUrl(exercise.getExerciseImages().get(position).getPhoto().getLargeWide());

        container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return img;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key returned by instantiateItem is the page view itself.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View v, Object object) {
        return v == object;
    }
}
