/*
 * Robolectric tests of picking exercises, their details and favourites, and of workouts from
 * Discover, My Workouts and search. Screens are read through their ListViews: rows gives the first
 * visible text of each laid-out row, click taps a row by its text, and swipe drags a row across
 * with synthetic touch events. Robolectric does not chain started activities, so each test opens
 * the started intents itself and passes results back by hand with receiveResult. Server data comes
 * from shareWorkout, which signs up another user. Exercises are loaded into TempMenu by
 * seedExercises after its static lists are reset by reflection.
 */
package com.britemex.dakota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.britemex.dakota.AppTest;
import com.britemex.dakota.R;
import com.britemex.dakota.data.Exercise;
import com.britemex.dakota.data.TempMenu;
import com.britemex.dakota.fragment.ExerciseListFragment;
import com.britemex.dakota.ui.FavouriteButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Picking and looking up exercises, favourites, workout lists, a workout's page. */
public class ExercisesTest extends AppTest {

	@Test
	public void browseDownToAnExerciseSearchByNameAndOpenItsDetails() throws Exception {
		signUp("ann");
		seedExercises();
		ExerciseSelectionActivity picker = open(ExerciseSelectionActivity.class,
				ExerciseSelectionActivity.createLink(RuntimeEnvironment.getApplication(), false));
		// The picker is opened through createLink with false. Each level starts the next one for a
		// result: Strength, then Upper Body, then the exercises.
		ListView browse = tab(picker, ExerciseListFragment.EXERCISE_BROWSE);
		assertEquals("[Cardio, Strength, Classes]", rows(browse).toString());

		click(browse, "Strength");
		Intent strength = shadowOf(picker).getNextStartedActivityForResult().intent;
		ExerciseDrillDownActivity level = open(ExerciseDrillDownActivity.class, strength);
		click(list(level), "Upper Body");
		Intent upperBody = shadowOf(level).getNextStartedActivityForResult().intent;
		ExerciseDrillDownActivity exercises = open(ExerciseDrillDownActivity.class, upperBody);
		assertEquals("[Push-up, Bench Press, Pull-up]", rows(list(exercises)).toString());
		click(list(exercises), "Push-up");
		// The pick travels back through each level to the picker, which returns it.
		shadowOf(level).receiveResult(upperBody, shadowOf(exercises).getResultCode(), shadowOf(exercises).getResultIntent());
		shadowOf(picker).receiveResult(strength, shadowOf(level).getResultCode(), shadowOf(level).getResultIntent());
		// Once the pick has passed back through both levels, all three screens are finishing and
		// the picker returns RESULT_OK with the Exercise extra.
		assertTrue(exercises.isFinishing() && level.isFinishing() && picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Exercise pushUp = shadowOf(picker).getResultIntent().getParcelableExtra("Exercise");
		assertEquals("Push-up", pushUp.getName());

		// The query press matches Bench Press but not Push-up, so the search ignores case and
		// matches part of a name.
		assertEquals("[Bench Press]", rows(list(searchExercises("press"))).toString());

		ExerciseDetailsActivity details = open(ExerciseDetailsActivity.class,
				ExerciseDetailsActivity.createLink(picker, pushUp.getId()));
		settle(300);
		assertEquals("Push-up", text(details, R.id.title));
		assertEquals("A bodyweight press for chest, shoulders and arms.", text(details, R.id.textDescription));
		assertTrue(text(details, R.id.textSteps).startsWith("Hands slightly wider than your shoulders"));
	}

	@Test
	public void markAFavouriteSeeItOnTheFavouritesTabAndUnmarkIt() throws Exception {
		signUp("bob");
		seedExercises();
		ExerciseDetailsActivity details = open(ExerciseDetailsActivity.class,
				ExerciseDetailsActivity.createLink(RuntimeEnvironment.getApplication(), 110));
		settle(300);
		// Exercise 110 is Push-up, as the favourites tab then shows. The star starts unchecked and
		// a click marks it.
		FavouriteButton star = (FavouriteButton) details.findViewById(R.id.favouriteButton);
		assertFalse(star.isChecked());
		star.performClick();
		settle(300);

		ListView favourites = tab(open(ExerciseSelectionActivity.class), ExerciseListFragment.EXERCISE_FAVOURITES);
		assertEquals("[Push-up]", rows(favourites).toString());
		star = (FavouriteButton) favourites.getChildAt(0).findViewById(R.id.favouriteButton);
		assertTrue(star.isChecked());
		star.performClick();
		settle(300);

		favourites = tab(open(ExerciseSelectionActivity.class), ExerciseListFragment.EXERCISE_FAVOURITES);
		// The tab is reopened so it loads again; with no favourites left, its only row is the No
		// results placeholder.
		assertEquals("[No results]", rows(favourites).toString());
	}

	@Test
	public void addAWorkoutFromDiscoverToMyWorkoutsAndSwipeItAway() throws Exception {
		shareWorkout("cat", "Morning Push");
		signUp("dan");
		seedExercises();
		// The Discover list starts with a Featured workouts header row, followed by the workout
		// cat shared.
		ListView workouts = discoverWorkouts(open(DiscoverActivity.class));
		assertEquals("[Featured workouts, Morning Push]", rows(workouts).toString());
		click(workouts, "Morning Push");

		WorkoutActivity page = open(WorkoutActivity.class, nextStarted(1000));
		settle(300);
		assertEquals("Morning Push", text(page, R.id.textTitle));
		// The shared workout was saved with Easy and 1200 seconds, which the page shows as 20m.
		assertEquals("Easy", text(page, R.id.numberDifficulty));
		assertEquals("20m", text(page, R.id.numberDuration));
		ViewGroup items = (ViewGroup) page.findViewById(R.id.layoutWorkoutItemsContainer);
		// The tap goes to the first child of the item row, which opens the details of exercise
		// 110.
		assertEquals("Push-up", ((TextView) items.getChildAt(0).findViewById(R.id.textTitle)).getText().toString());
		((ViewGroup) items.getChildAt(0)).getChildAt(0).performClick();
		Intent details = nextStarted(1000);
		assertEquals(ExerciseDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(110, details.getIntExtra("ID", 0));

		// Adding the workout shows the active panel on its page.
		page.findViewById(R.id.workoutAddButton).performClick();
		settle(300);
		assertTrue(page.findViewById(R.id.workoutActivePanel).isShown());

		HomeAddActivity home = open(HomeAddActivity.class);
		home.findViewById(R.id.myWorkoutsButton).performClick();
		WorkoutListActivity mine = open(WorkoutListActivity.class, nextStarted(1000));
		assertEquals("[Morning Push, Discover more workouts]", rows(list(mine)).toString());
		// The swiped row leaves the list at once, and the No Workouts placeholder takes its place.
		swipe(list(mine), 0);
		assertEquals("[No Workouts, Discover more workouts]", rows(list(mine)).toString());
		// The removal is sent once the undo offer has timed out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		settle(300);
		// A new screen loads the list again, so finding it still empty shows that the removal
		// reached the server.
		mine = open(WorkoutListActivity.class, WorkoutListActivity.createLink(home));
		assertEquals("[No Workouts, Discover more workouts]", rows(list(mine)).toString());
	}

	@Test
	public void searchWorkoutsByNameListsTheMatchesOrNone() throws Exception {
		shareWorkout("cat", "Morning Push");
		signUp("eve");
		DiscoverActivity discover = open(DiscoverActivity.class);
		SearchView search = searchView(discover);
		// Submitting the query starts a WorkoutListActivity whose title is the query. A query with
		// no match gives the No Workouts placeholder.
		search.setQuery("push", true);
		WorkoutListActivity results = open(WorkoutListActivity.class, nextStarted(1000));
		assertEquals("push", results.getTitle().toString());
		assertEquals("[Morning Push]", rows(list(results)).toString());
		search.setQuery("yoga", true);
		results = open(WorkoutListActivity.class, nextStarted(1000));
		assertEquals("[No Workouts]", rows(list(results)).toString());
	}

	@Test
	public void whenARequestFailsTheFavouriteTheAddButtonAndTheSwipedWorkoutAreSetBack() throws Exception {
		shareWorkout("cat", "Morning Push");
		shareWorkout("fay", "Evening Squat");
		seedExercises();
		ExerciseDetailsActivity details = open(ExerciseDetailsActivity.class,
				ExerciseDetailsActivity.createLink(RuntimeEnvironment.getApplication(), 110));
		ListView workouts = discoverWorkouts(open(DiscoverActivity.class));
		click(workouts, "Morning Push");
		WorkoutActivity page = open(WorkoutActivity.class, nextStarted(1000));
		WorkoutListActivity mine = open(WorkoutListActivity.class, WorkoutListActivity.createLink(page));
		assertEquals("[Evening Squat, Discover more workouts]", rows(list(mine)).toString());

		// The screens were loaded while the server ran, with fay still signed in after her share.
		// Stopping the server makes the favourite, the add and the swipe fail, and each change is
		// expected to be set back. Opening exercise 111 afterwards must not leave a loading wheel
		// turning.
		server.stop();
		FavouriteButton star = (FavouriteButton) details.findViewById(R.id.favouriteButton);
		star.performClick();
		page.findViewById(R.id.workoutAddButton).performClick();
		swipe(list(mine), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		settle(500);
		assertFalse(star.isChecked());
		assertTrue(page.findViewById(R.id.workoutAddButton).isShown());
		assertFalse(page.findViewById(R.id.workoutActivePanel).isShown());
		assertEquals("[Evening Squat, Discover more workouts]", rows(list(mine)).toString());
		ExerciseDetailsActivity unloaded = open(ExerciseDetailsActivity.class,
				ExerciseDetailsActivity.createLink(RuntimeEnvironment.getApplication(), 111));
		settle(500);
		assertFalse(spinning(unloaded.getWindow().getDecorView()));
	}

	/** Whether a loading wheel still turns in this view. */
	private static boolean spinning(View view) {
		// A ProgressBar counts only while shown. The loop condition keeps plain views from being
		// cast, so every child of every group is visited.
		if (view instanceof ProgressBar)
			return view.isShown();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (spinning(((ViewGroup) view).getChildAt(i)))
				return true;
		return false;
	}

	/** A public workout of one item (12 push-ups) saved by a new user, who stays signed in. */
	private void shareWorkout(String username, String name) throws Exception {
		// Signs up the user and posts the session with their key. The workout holds exercise 110
		// with amount 12 and a duration of 1200 seconds, and is marked Easy.
		post("/training_sessions", "{\"training_session\":{\"training_logs_attributes\":[{\"exercise_id\":110,\"amount\":12}]},"
				+ "\"save_as_workout\":true,\"workout_name\":\"" + name + "\",\"workout_difficulty\":\"Easy\",\"workout_duration\":1200}",
				signUp(username).get("api_key").getAsString());
	}

	/** The exercise search as the picker's search box runs it: the drill-down screen of results. */
	private ExerciseDrillDownActivity searchExercises(String query) {
		// Submitting the query starts the drill-down screen for a result; that intent is opened as
		// the results screen.
		ExerciseSelectionActivity picker = open(ExerciseSelectionActivity.class);
		searchView(picker).setQuery(query, true);
		return open(ExerciseDrillDownActivity.class, shadowOf(picker).getNextStartedActivityForResult().intent);
	}

	/**
	 * Finds the workouts tab by fragment class after letting Discover load, and throws
	 * AssertionError if there is none.
	 */
	private ListView discoverWorkouts(DiscoverActivity discover) {
		settle(300);
		for (Fragment f : discover.getSupportFragmentManager().getFragments())
			if (f instanceof DiscoverActivity.WorkoutListFragmentImp)
				return ((DiscoverActivity.WorkoutListFragmentImp) f).getListView();
		throw new AssertionError("no workouts tab");
	}

	/**
	 * Every fragment of the picker is cast to ExerciseListFragment, so the picker must hold no
	 * other kind. The tab is matched by its getType value.
	 */
	private ListView tab(ExerciseSelectionActivity picker, int type) {
		settle(300);
		for (Fragment f : picker.getSupportFragmentManager().getFragments())
			if (((ExerciseListFragment) f).getType() == type)
				return ((ExerciseListFragment) f).getListView();
		throw new AssertionError("no tab " + type);
	}

	/**
	 * Takes the first SearchView in depth-first order; with none, get(0) throws.
	 */
	static SearchView searchView(Activity a) {
		return views(a.getWindow().getDecorView(), SearchView.class).get(0);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The list of a single-list screen, once loaded. */
	ListView list(Activity a) {
		// Settles first so that rows loaded asynchronously are laid out before the list is read.
		settle(300);
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** The first text shown on each row. */
	static List<String> rows(ListView l) {
		// Only the children currently laid out are read, not the whole adapter. For each row, the
		// first shown, non-empty TextView in depth-first order is taken, so a row with a title and
		// a subtitle gives just its title.
		List<String> out = new ArrayList<>();
		for (int i = 0; i < l.getChildCount(); i++) {
			for (TextView t : views(l.getChildAt(i), TextView.class))
				if (t.isShown() && t.getText().length() > 0) {
					out.add(t.getText().toString());
					break;
				}
		}
		return out;
	}

	/** Taps the row showing the given text, as the row or as the list handles it, scrolling down to it. */
	static void click(ListView l, String text) {
		// Tries at most five screens of rows. Child indices count only the visible rows, so the
		// adapter position adds getFirstVisiblePosition. Rows with their own click listener are
		// clicked directly; otherwise the tap goes through performItemClick as the list would
		// dispatch it.
		for (int scrolls = 0; scrolls < 5; scrolls++) {
			for (int i = 0; i < l.getChildCount(); i++) {
				View row = l.getChildAt(i);
				for (TextView t : views(row, TextView.class))
					if (t.isShown() && t.getText().toString().equals(text)) {
						int position = l.getFirstVisiblePosition() + i;
						if (row.hasOnClickListeners())
							row.performClick();
						else
							l.performItemClick(row, position, l.getItemIdAtPosition(position));
						return;
					}
			}
			// On a miss, the list jumps to its last visible position and the main looper is idled
			// so the next rows are laid out.
			l.setSelection(l.getLastVisiblePosition());
			shadowOf(Looper.getMainLooper()).idle();
		}
		throw new AssertionError(text + " not in " + rows(l));
	}

	/** Drags a row (index among the list's children) most of the way across, then lets the slide finish. */
	static void swipe(ListView l, int child) {
		// The drag runs at the row's vertical middle: down at x 10, then five moves a sixth of the
		// width apart every 20 ms, then up at 90 percent of the width at 120 ms. For a width of
		// 600, the moves reach 110 to 510 and the up lands at 540.
		View row = l.getChildAt(child);
		float x = 10, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			l.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + i * l.getWidth() / 6f, y, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + l.getWidth() * 0.9f, y, 0));
		// Advances the main looper 500 ms so the slide that follows the release can finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Preorder over the tree with the root included, so results come in the order the views are
	 * drawn.
	 */
	static <V extends View> List<V> views(View root, Class<V> type) {
		List<V> out = new ArrayList<>();
		if (type.isInstance(root))
			out.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				out.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return out;
	}

	/**
	 * Fills the exercise tables from the assets as Start does. TempMenu keeps what it read in static
	 * lists that it never resets, so they are cleared first: an earlier test in this JVM filled them.
	 */
	static void seedExercises() throws Exception {
		for (String name : new String[] { "exerciseMenu", "exerciseRelation" }) {
			Field list = TempMenu.class.getDeclaredField(name);
			list.setAccessible(true);
			((List<?>) list.get(null)).clear();
		}
		// newId is static as well and is set back to 0 before the assets are parsed again.
		Field newId = TempMenu.class.getDeclaredField("newId");
		newId.setAccessible(true);
		newId.setInt(null, 0);
		TempMenu.parseJsonToMenu();
	}
}
