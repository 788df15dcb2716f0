/*
 * First screen for a signed-out user: a three-page image carousel with a circle indicator, plus
 * buttons that open LoginActivity and RegisterChoiceActivity. On every resume it checks the saved
 * data for DATA_API_KEY and finishes once that key exists, so returning after a login or
 * registration closes the splash. createLinkClearData logs the user out as a side effect of
 * building its intent.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdedor.util.Logger;
import com.ixdedor.util.android.IFragment;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.viewpagerindicator.CirclePageIndicator;

public class SplashPagerActivity extends BriteMexActivity<Integer,IFragment> implements View.OnClickListener{
	
	private static Logger logger = Logger.getLogger(SplashPagerActivity.class);
	Context ctx;
	
	private PagerAdapter pagerAdapter;
	private ViewPager pager;
	private CirclePageIndicator carouselIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.splashpager);
		
		getActBar().hide();
	
		pager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new PagerAdapter();
		pager.setAdapter(pagerAdapter);
		
		carouselIndicator = (CirclePageIndicator) findViewById(R.id.circlePageIndicator);
		carouselIndicator.setViewPager(pager);
		
		findViewById(R.id.btnLogIn).setOnClickListener(this);
		findViewById(R.id.btnNewUser).setOnClickListener(this);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// already logged in, leave the splash screen
		if (getData().exists("DATA_API_KEY")) {
			finish();
		}
	}

	@Override
	protected IFragment createFragment(Integer key) {
		return null;
	}
	
	@Override
	protected boolean requiresLogin() {
		return false;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btnLogIn:
			intent =  new Intent(getCtx(),LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.btnNewUser:
			intent =  new Intent(getCtx(),RegisterChoiceActivity.class);
			startActivity(intent);
			break;
		}
		
	}
	
	public static Intent createLinkClearData(Context ctx) {
		// Logout runs when this is called, before the caller has started the returned intent.
		UserAction.get().logout();
		return new Intent(ctx, SplashPagerActivity.class);
	}

	/**
	 * Builds each page as a plain inflated view and uses the view itself as the key object. That
	 * is why isViewFromObject compares by identity and destroyItem casts the object back to a view
	 * to remove it.
	 */
	class PagerAdapter extends android.support.v4.view.PagerAdapter {
		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Inflated without a parent; the page is attached below with addView at full size.
			View page = getLayoutInflater().inflate(R.layout.splash_page, null);
			
			int drawableRes;
			String label;
			
			switch(position){
			// Positions 1 and 2 get the b and c assets; 0, and any other position, falls to a.
			case 1:
				drawableRes = R.drawable.img_carousel_b;
				label = SplashPagerActivity.this.getString(R.string.carousel_b);
				break;
			case 2:
				drawableRes = R.drawable.img_carousel_c;
				label = SplashPagerActivity.this.getString(R.string.carousel_c);
				break;
			default:
				drawableRes = R.drawable.img_carousel_a;
				label = SplashPagerActivity.this.getString(R.string.carousel_a);
				break;
			}
			
			final ImageView img = (ImageView) page.findViewById(R.id.img);
			img.setImageResource(drawableRes);
			
			final TextView text = (TextView) page.findViewById(R.id.text);
			text.setText(label);
			
			container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return page;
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

}
