/*
 * Builds ViewPager pages for a list of photos, one page per list entry. Each page loads the
 * photo's getShow() URL into an ImageFrame. When loading completes, photos not yet uploaded keep
 * the progress view visible and are drawn through a multiply colour filter, while uploaded ones
 * hide it and clear the filter. Tapping a photo opens a GalleryDialogFragment over the whole list,
 * starting at the tapped position. The page view itself serves as the pager key, which destroyItem
 * and isViewFromObject rely on.
 */
package com.britemex.dakota.adapter;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ixdedor.util.Logger;
import com.ixdedor.util.image.ImageFrame;
import com.britemex.dakota.R;
import com.britemex.dakota.activity.BriteMexActivity;
import com.britemex.dakota.data.IPhoto;
import com.britemex.dakota.fragment.GalleryDialogFragment;

import java.util.List;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class PhotoPagerAdapter extends PagerAdapter {

    private static Logger logger = Logger.getLogger(PhotoPagerAdapter.class);

    private final BriteMexActivity ctx;

    /**
     * Held by reference, so getCount and the gallery array reflect the list as it is at each call.
     */
    private final List<IPhoto> photoList;


    public PhotoPagerAdapter(BriteMexActivity ctx, List<IPhoto> progressList) {
        this.ctx = ctx;
        this.photoList = progressList;

    }


    @Override
    public int getCount() {
        return photoList.size();
    }


    @Override
    public View instantiateItem(ViewGroup container, final int position) {
        final View v = ctx.getLayoutInflater().inflate(R.layout.photo_page, null);


        final IPhoto photo = photoList.get(position);


        final ImageFrame imgPhoto = (ImageFrame) v.findViewById(R.id.imgPhoto);
        final View progressView = v.findViewById(R.id.progressView);

        imgPhoto.setUrl(photo.getShow());

        logger.debug("Photo: " + photo.getShow());

        // The progress view's visibility and the colour filter are set only here, after the image
        // finishes loading.
        imgPhoto.addLoadListener(new ImageFrame.OnImageLoadedListener() {

            @Override
            public void onLoadingComplete(CacheableBitmapDrawable image) {
                if (logger.isDebug())
                    logger.debug("imgPhoto loaded: " + image.getUrl());

                progressView.setVisibility(photo.isUploaded()
                                ? View.GONE
                                : View.VISIBLE
                );

                Drawable drawable = imgPhoto.getDrawable();

                // Photos not yet uploaded get the multiply filter, and the else branch clears any
                // earlier filter on an uploaded one.
                if (!photo.isUploaded()) {
                    if (drawable!=null)
                        drawable.setColorFilter(0x99FFFFFF, PorterDuff.Mode.MULTIPLY);
                } else {
                    drawable.setColorFilter(null);
                }

            }

            @Override
            public void onLoadingFailed(Throwable throwable) {
                super.onLoadingFailed(throwable);
                logger.warn("imgPhoto failed", throwable);
            }

        });

        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Any fragment already tagged "dialog" is removed in the same transaction, so
                // showing the new one under that tag leaves just one. addToBackStack lets Back
                // undo the transaction.
                FragmentTransaction ft = ctx.getSupportFragmentManager().beginTransaction();
                Fragment prev = ctx.getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Collects every photo's show URL in list order, so each array index matches its
                // page position. For example, tapping page 2 of 5 opens the gallery on list[2].
                String[] list = new String[photoList.size()];
                int i = 0;
                for (IPhoto p : photoList) {
                    list[i++] = p.getShow();
                }

                // Create and show the dialog.
                GalleryDialogFragment.newInstance(
                        list, position).show(ft, "dialog");


            }
        });

        // The page was inflated with a null parent, so it gets its full-size layout params here.
        container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return v;
    }


    /**
     * instantiateItem returned the page view as the key object, so it can be cast and removed
     * directly.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }


    @Override
    public boolean isViewFromObject(View v, Object object) {
        return v == object;
    }


}
