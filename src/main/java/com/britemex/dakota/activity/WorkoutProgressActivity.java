/*
 * Steps through the items of one workout in a ViewPager, one page per WorkoutItem, each bound to
 * the ItemProgress at the same index in the WorkoutProgress argument. If the Workout arrives
 * without items, it is first fetched by id, and the pager is set up only once items exist, opening
 * at the "Index" page. The adapter gets each page from the activity's fragment lookup, and
 * createFragment picks the page class from the exercise's fields. On back, the WorkoutProgress is
 * returned as a RESULT_OK result.
 */
package com.britemex.dakota.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.android.IFragment;
import com.britemex.dakota.R;
import com.britemex.dakota.action.WorkoutAction;
import com.britemex.dakota.data.Exercise;
import com.britemex.dakota.data.Workout;
import com.britemex.dakota.data.WorkoutItem;
import com.britemex.dakota.data.WorkoutProgress;
import com.britemex.dakota.fragment.WorkoutItemFragment;
import com.britemex.dakota.fragment.WorkoutItemRepsFragment;
import com.britemex.dakota.fragment.WorkoutItemRepsWeightFragment;
import com.britemex.dakota.fragment.WorkoutItemTimeFragment;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;
import java.util.List;

public class WorkoutProgressActivity extends BriteMexActivity <Integer, IFragment> {	

	private static Logger logger = Logger.getLogger(WorkoutProgressActivity.class);


	private WorkoutProgressPagerAdapter pagerAdapter;
	private CirclePageIndicator carouselIndicator;
	Context ctx;

	private ViewPager pager;

	/**
	 * Replaced by the fetched workout when the argument carries no items; the adapter and
	 * createFragment both read it.
	 */
	private Workout workout = null;
	private WorkoutProgress workoutProgress = null;

	public static Intent createLink(Context ctx, Workout workout, WorkoutProgress workoutProgress, int pagerIndex) {
		Intent intent = new Intent(ctx, WorkoutProgressActivity.class);
		intent.putExtra("Workout", workout);
		intent.putExtra("Index", pagerIndex);
		intent.putExtra("WorkoutProgress", workoutProgress);
		return intent;
	}

	public WorkoutProgress getWorkoutProgress() {
		logger.debug("Getting workout progress: " + (workoutProgress == null));
		return workoutProgress;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The result is set before super handles back, using the same WorkoutProgress object that
		// was handed to the pages.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (workoutProgress != null) {
				Intent data = new Intent();
				data.putExtra("WorkoutProgress", workoutProgress);
				setResult(Activity.RESULT_OK, data);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.workout_active);

		getActBar().hide();
		workout =  (Workout) getArguments().getParcelable("Workout");
		workoutProgress = (WorkoutProgress) getArguments().getParcelable("WorkoutProgress");

		// A null or empty item list means only the workout's summary arrived, so the full workout
		// is loaded by id before any page is built.
		if (workout.getWorkoutItems() == null || workout.getWorkoutItems().size() == 0) {

			WorkoutAction.get().getWorkout(getCtx(), workout.getId() , new com.ixdedor.util.Callback<Workout>(getCtx()) {
				@Override
				protected void onSuccess(Workout result) throws Exception {
					workout = result;
					onWorkoutLoaded();
				}
			});
		} else {
			onWorkoutLoaded();
		}
	}

	private void onWorkoutLoaded () {
		// Pager setup runs in a posted Runnable both on the fetch path and on the direct path.
		h.post(new Runnable() {
			@Override
			public void run() {
				pager = (ViewPager) findViewById(R.id.pager);


				pagerAdapter = new WorkoutProgressPagerAdapter(getSupportFragmentManager(), workout);

				pager.setAdapter(pagerAdapter);

				carouselIndicator = (CirclePageIndicator) findViewById(R.id.circlePageIndicator);
				carouselIndicator.setViewPager(pager);
				// The starting page defaults to 0 when no Index was given.
				int index = getArguments().getInt("Index", 0);
				pager.setCurrentItem(index);
			}
		});

	}

	@Override
	protected IFragment createFragment(Integer pos) {
		if (logger.isDebug()) logger.debug("creating fragment for key " + pos);
		WorkoutItem workoutItem = workout.getWorkoutItems().get(pos);
		Exercise exercise =  workoutItem.getExercise();
		logger.debug("Exercise: "+exercise.getName());
		Printer.print(exercise.getFields());
		WorkoutItemFragment fragment = null;
		//check type of layout required
		List<String> fields = Arrays.asList(exercise.getFields());
		if (fields.contains("amount") && fields.contains("weight")) {
			fragment = new RepsWeightPage();
		} else if (fields.contains("amount")) {
			fragment = new RepsPage();
		} else if (fields.contains("time")) {
			fragment = new WorkoutItemTimeFragment();
		} else {
			croutonAlert("No fragment for fields "+fields.get(0));
			return null;
		}
		// Pages are matched to progress entries by position, so the workout items and the item
		// progress list must line up index by index.
		fragment.setWorkoutItem(workout, workoutProgress.getItemProgress(pos));
		return fragment;
	}

	// The support library recreates fragments by class name, so the pages are named public static
	// classes rather than anonymous ones.
	public static class RepsWeightPage extends WorkoutItemRepsWeightFragment {}
	public static class RepsPage extends WorkoutItemRepsFragment {}

	/**
	 * An inner class, so it can read the activity's workoutProgress and its fragment lookup.
	 */
	public class WorkoutProgressPagerAdapter extends FragmentPagerAdapter {

		private final Workout workout;

		public WorkoutProgressPagerAdapter(FragmentManager fm, Workout workout) {
			super(fm);
			this.workout = workout;
		}


		@Override
		public Fragment getItem(int position) {
			if (logger.isDebug()) logger.debug("getting item("+position+")");
			// Each page fetched is rebound to the workout and to its progress entry; the cast
			// requires every page to be a WorkoutItemFragment.
			WorkoutItemFragment workoutProgressItem = (WorkoutItemFragment) getFragment(position);
			workoutProgressItem.setWorkoutItem(workout, workoutProgress.getItemProgress(position));
			return workoutProgressItem;
		}

		@Override
		public int getCount() {
			// One page per workout item, counted from the workout passed to the constructor.
			return workout.getWorkoutItems().size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String result;
			// Page titles do not depend on the item: page 0 gets the workouts string and every
			// other page the people string.
			switch(position) {
			case 0: result = getString(R.string.workouts);break;
			default: result = getString(R.string.people); break;
			}
			return result;
		}

	}




}
