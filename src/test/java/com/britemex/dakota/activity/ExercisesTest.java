package com.britemex.dakota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.britemex.dakota.AppTest;
import com.britemex.dakota.R;
import com.britemex.dakota.data.Exercise;
import com.britemex.dakota.data.TempMenu;
import com.britemex.dakota.fragment.ExerciseListFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Step 8: exercises and workouts. */
public class ExercisesTest extends AppTest {

	@Test
	public void browse() throws Exception {
		signUp("ann");
		seedExercises();
		ExerciseSelectionActivity picker = open(ExerciseSelectionActivity.class, ExerciseSelectionActivity.createLink(RuntimeEnvironment.getApplication(), false));
		ListView browse = tab(picker, ExerciseListFragment.EXERCISE_BROWSE);
		assertEquals("[Cardio, Strength, Classes]", rows(browse).toString());
		click(browse, "Strength");
		Intent strength = shadowOf(picker).getNextStartedActivityForResult().intent;
		ExerciseDrillDownActivity level = open(ExerciseDrillDownActivity.class, strength);
		ListView l = list(level);
		System.out.println("ROWS " + rows(l));
		click(l, "Upper Body");
		Intent upperI = shadowOf(level).getNextStartedActivityForResult().intent;
		ExerciseDrillDownActivity upper = open(ExerciseDrillDownActivity.class, upperI);
		l = list(upper);
		System.out.println("ROWS " + rows(l));
		click(l, "Push-up");
		System.out.println("RES " + shadowOf(upper).getResultCode() + " " + shadowOf(upper).getResultIntent() + upper.isFinishing());
		shadowOf(level).receiveResult(upperI, shadowOf(upper).getResultCode(), shadowOf(upper).getResultIntent());
		System.out.println("RES " + shadowOf(level).getResultCode() + " " + level.isFinishing());
		shadowOf(picker).receiveResult(strength, shadowOf(level).getResultCode(), shadowOf(level).getResultIntent());
		Exercise ex = shadowOf(picker).getResultIntent().getParcelableExtra("Exercise");
		System.out.println("RES " + shadowOf(picker).getResultCode() + " " + picker.isFinishing() + ex.getName() + ex.getId());

		ExerciseSelectionActivity picker2 = open(ExerciseSelectionActivity.class, ExerciseSelectionActivity.createLink(RuntimeEnvironment.getApplication(), false));
		settle(300);
		List<android.support.v7.widget.SearchView> sv = views(picker2.getWindow().getDecorView(), android.support.v7.widget.SearchView.class);
		System.out.println("SV " + sv);
		sv.get(0).setQuery("press", true);
		Intent search = shadowOf(picker2).getNextStartedActivityForResult().intent;
		ExerciseDrillDownActivity results = open(ExerciseDrillDownActivity.class, search);
		System.out.println("ROWS " + rows(list(results)));

		ExerciseDetailsActivity details = open(ExerciseDetailsActivity.class, ExerciseDetailsActivity.createLink(picker, ex.getId()));
		settle(1000);
		for (TextView t : views(details.getWindow().getDecorView(), TextView.class)) System.out.println("TV " + t.getText() + " " + t.isShown());
	}

	@Test
	public void fav() throws Exception {
		signUp("ann");
		seedExercises();
		ExerciseDetailsActivity details = open(ExerciseDetailsActivity.class, ExerciseDetailsActivity.createLink(RuntimeEnvironment.getApplication(), 110));
		settle(500);
		com.britemex.dakota.ui.FavouriteButton fav = views(details.getWindow().getDecorView(), com.britemex.dakota.ui.FavouriteButton.class).get(0);
		System.out.println("FAV " + fav.isChecked() + fav.isShown());
		fav.performClick();
		settle(500);
		System.out.println("FAV " + fav.isChecked() + " " + server.baseUrl());
		ExerciseSelectionActivity picker = open(ExerciseSelectionActivity.class, ExerciseSelectionActivity.createLink(RuntimeEnvironment.getApplication(), false));
		ListView favs = tab(picker, ExerciseListFragment.EXERCISE_FAVOURITES);
		settle(500);
		System.out.println("ROWS " + rows(favs));
		fav = views(favs.getChildAt(0), com.britemex.dakota.ui.FavouriteButton.class).get(0);
		System.out.println("FAV " + fav.isChecked());
		fav.performClick();
		settle(500);
		System.out.println("FAV " + fav.isChecked());
		picker = open(ExerciseSelectionActivity.class, ExerciseSelectionActivity.createLink(RuntimeEnvironment.getApplication(), false));
		favs = tab(picker, ExerciseListFragment.EXERCISE_FAVOURITES);
		settle(500);
		System.out.println("ROWS " + rows(favs));
	}

	@Test
	public void workouts() throws Exception {
		String cat = signUp("cat").get("api_key").getAsString();
		post("/training_sessions", "{\"training_session\":{\"training_logs_attributes\":[{\"exercise_id\":110,\"amount\":12}]},"
				+ "\"save_as_workout\":true,\"workout_name\":\"Morning Push\",\"workout_difficulty\":\"Easy\",\"workout_duration\":1200}", cat);
		signUp("ann");
		seedExercises();
		DiscoverActivity discover = open(DiscoverActivity.class);
		settle(500);
		ListView l = null;
		for (Fragment f : discover.getSupportFragmentManager().getFragments())
			if (f instanceof DiscoverActivity.WorkoutListFragmentImp) l = ((DiscoverActivity.WorkoutListFragmentImp) f).getListView();
		System.out.println("ROWS " + rows(l));
		click(l, "Morning Push");
		Intent page = nextStarted(1000);
		System.out.println("PAGE " + page);
		WorkoutActivity workout = open(WorkoutActivity.class, page);
		settle(500);
		for (TextView t : views(workout.getWindow().getDecorView(), TextView.class)) if (t.isShown()) System.out.println("TV " + t.getText() + " " + t.getId());
		View add = workout.findViewById(R.id.workoutAddButton);
		System.out.println("ADD " + add.isShown());
		add.performClick();
		settle(500);
		System.out.println("ADD " + add.isShown() + workout.findViewById(R.id.workoutActivePanel).isShown());

		HomeAddActivity home = open(HomeAddActivity.class);
		home.findViewById(R.id.myWorkoutsButton).performClick();
		WorkoutListActivity mine = open(WorkoutListActivity.class, nextStarted(1000));
		l = list(mine);
		System.out.println("ROWS " + rows(l));
		swipe(l, 0);
		settle(300);
		System.out.println("ROWS " + rows(l));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		settle(500);
		mine = open(WorkoutListActivity.class, WorkoutListActivity.createLink(home));
		System.out.println("ROWS " + rows(list(mine)));
	}

	private void swipe(ListView l, int row) {
		View v = l.getChildAt(row);
		float y = v.getTop() + v.getHeight() / 2f, x = 10;
		long t = android.os.SystemClock.uptimeMillis();
		l.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			l.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, x + i * l.getWidth() / 6f, y, 0));
		l.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, x + l.getWidth() * 0.9f, y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}

	private ListView tab(ExerciseSelectionActivity picker, int type) {
		settle(300);
		for (Fragment f : picker.getSupportFragmentManager().getFragments())
			if (((ExerciseListFragment) f).getType() == type)
				return ((ExerciseListFragment) f).getListView();
		return null;
	}

	/** Taps the row showing the given text. */
	private void click(ListView l, String text) {
		for (int i = 0; i < l.getChildCount(); i++) {
			View row = l.getChildAt(i);
			for (TextView t : views(row, TextView.class))
				if (t.getText().toString().equals(text)) {
					if (row.hasOnClickListeners())
						row.performClick();
					else
						l.performItemClick(row, l.getFirstVisiblePosition() + i, l.getItemIdAtPosition(l.getFirstVisiblePosition() + i));
					return;
				}
		}
		throw new AssertionError(text + " not in " + rows(l));
	}

	private ListView list(Activity a) {
		settle(300);
		ListView best = null;
		for (ListView l : views(a.getWindow().getDecorView(), ListView.class))
			if (l.isShown()) best = l;
		return best;
	}

	private List<String> rows(ListView l) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < l.getChildCount(); i++) {
			List<TextView> t = views(l.getChildAt(i), TextView.class);
			out.add(t.isEmpty() ? "?" : t.get(0).getText().toString());
		}
		return out;
	}

	private static <V extends View> List<V> views(View root, Class<V> type) {
		List<V> out = new ArrayList<>();
		if (type.isInstance(root)) out.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				out.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return out;
	}

	/** The app seeds its exercise tables at start; TempMenu's lists stay from an earlier test in this JVM. */
	private void seedExercises() throws Exception {
		for (String name : new String[] { "exerciseMenu", "exerciseRelation" }) {
			Field f = TempMenu.class.getDeclaredField(name);
			f.setAccessible(true);
			((List<?>) f.get(null)).clear();
		}
		Field id = TempMenu.class.getDeclaredField("newId");
		id.setAccessible(true);
		id.setInt(null, 0);
		TempMenu.parseJsonToMenu();
	}
}
