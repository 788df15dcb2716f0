/*
 * Shows images by URL in a full-screen, untitled dialog, one page per image, starting at a given
 * index. newInstance() stores the URL array and start index in the fragment arguments.
 * onCreateView() inflates the layout, attaches a pager adapter that reads both the page count and
 * each URL from those arguments, wires the buttons and then moves to the start index. Page
 * selections, from swiping or from setImageIndex(), are logged and forwarded to a
 * PageChangeListener if one was set through setPageChangeListener().
 */
package com.britemex.dakota.fragment;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.android.I2hDialogFragment;
import com.ixdedor.util.image.ImageFrameZoom;
import com.britemex.dakota.R;

public class GalleryDialogFragment extends I2hDialogFragment implements ViewPager.OnPageChangeListener {

	private static Logger logger = Logger.getLogger(GalleryDialogFragment.class);

	int currentPhotoIndex;
	/**
	 * Index last passed to setImageIndex(); swiping does not update it.
	 */
	int imageIndex;
	ViewGroup contentFrame;

	Button commentButton;
	Button encourageButton;
	ViewPager viewPager;

	PageChangeListener pageChangeListener;

	/**
	 * The URL array and index are stored under "List" and "Index" and read back in onCreateView(),
	 * getUrl() and getSize().
	 */
	public static GalleryDialogFragment newInstance(String[] imgURLs, int imgIndex)  {
		GalleryDialogFragment f = new GalleryDialogFragment();

		logger.debug("GalleryDialogFragment "+Printer.print(imgURLs));

		Bundle args = new Bundle();
		args.putStringArray("List", imgURLs);
		args.putInt("Index", imgIndex);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_TITLE, R.style.GalleryDialogTheme);

		if (logger.isDebug()) logger.trace("opened GalleryDialogFragment: "+Printer.print(getArguments()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		//load layout
		contentFrame = (ViewGroup)inflater.inflate(R.layout.gallery_dialog, container, false);

		if (logger.isDebug()) logger.debug("contentFrame: "+Printer.print(contentFrame));

		// set up view pager and button listeners
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		if (logger.isDebug()) logger.debug("got view pager: "+viewPager);

		viewPager.setAdapter(new GalleryPagerAdapter());
		
		viewPager.setOnPageChangeListener(this);

		commentButton = (Button)findViewById(R.id.commentButton);
		commentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toast("Here we'd open a comment dialog");
			}
		});
		encourageButton = (Button)findViewById(R.id.encourageButton);
		encourageButton.setText("12");
		encourageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap flips the button's activated state.
				boolean toEncourage = !encourageButton.isActivated();
				encourageButton.setActivated(toEncourage);

			}
		});

		Button doneButton = (Button)findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Falls back to page 0 when no "Index" argument is present.
		int imgIndex = getArgumentInt("Index", 0);
		if (logger.isDebug()) logger.debug("imgIndex: "+imgIndex);
		setImageIndex(imgIndex);
		
		return contentFrame;
	}

	/**
	 * Must run after onCreateView(), since viewPager is assigned there.
	 */
	public void setImageIndex(int index){ 
		imageIndex = index;
		viewPager.setCurrentItem(index);
		
		// Called explicitly so the listener is told about the starting page even when the pager is
		// already on it, as with index 0 on a fresh adapter.
		onPageSelected(index);
	}
		
	/**
	 * Lookups are limited to the dialog's inflated content and rely on contentFrame, which is null
	 * until onCreateView() runs.
	 */
	public View findViewById(int id){
		return contentFrame.findViewById(id);
	}
	
	/**
	 * The count and every URL are read from the fragment arguments on each call, so the pages
	 * always match the array given to newInstance().
	 */
	class GalleryPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return getSize();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Each page is a new zoomable image view that fills the pager and is itself the page
			// key. That is why isViewFromObject() compares identity and destroyItem() removes the
			// same view.
			ImageFrameZoom photoView = new ImageFrameZoom(getCtx());
			photoView.setUrl(getUrl(position));
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		 
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	private String getUrl(int i){
		return getArguments().getStringArray("List")[i];
	}
	
	private int getSize(){
		return getArguments().getStringArray("List").length;
	}
	 
	/**
	 * Can be set or cleared at any time; while it is null, selections are only logged.
	 */
	public void setPageChangeListener(PageChangeListener pageChangeListener){
		this.pageChangeListener = pageChangeListener;
	}
	
	public interface PageChangeListener {
		public void onPageSelected(int index);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		 
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		 
		
	}

	@Override
	public void onPageSelected(int position) {
		if (logger.isDebug()) logger.debug("new page selected: "+position);
		if (pageChangeListener != null) pageChangeListener.onPageSelected(position);
	}
}
