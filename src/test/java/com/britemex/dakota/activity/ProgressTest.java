/*
 * Tests the progress screen: its per-sport summary cards, its per-kind exercise lists, the daily
 * chart behind a list row, and reaching another user's progress from their profile. Sessions are
 * posted straight to the server with a started_at date, so each one falls in a chosen week and
 * month. The @Before step fills the exercise catalogue before each test. The card helper joins the
 * five values of a summary card so that a card can be checked with one string.
 */
package com.britemex.dakota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.britemex.dakota.AppTest;
import com.britemex.dakota.R;
import com.britemex.dakota.data.TempMenu;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

/** A user's training progress per sport and per kind of exercise. */
public class ProgressTest extends AppTest {

	/** The exercise catalogue, as Start fills it. */
	@Before
	public void exercises() {
		// Runs before each test, so every screen finds the catalogue filled.
		TempMenu.parseJsonToMenu();
	}

	@Test
	public void theRunningPageShowsThePostedTotalsAndTheWeightListOpensTheExercisesDailyChart() throws Exception {
		String key = signUp("pia").get("api_key").getAsString();
		LocalDate today = LocalDate.now();
		session(key, today, "{\"exercise_id\":68,\"distance\":5,\"time\":1500}");
		// 40 days back is always in an earlier month and week
		session(key, today.minusDays(40), "{\"exercise_id\":68,\"distance\":3,\"time\":900}");
		session(key, today, "{\"exercise_id\":101,\"amount\":10,\"weight\":60}");
		session(key, today.minusDays(3), "{\"exercise_id\":101,\"amount\":10,\"weight\":50}");

		ProgressActivity progress = open(ProgressActivity.class);
		settle(1500);
		// Week and month hold only today's 5 km; all time adds the 3 km from 40 days back, making
		// 8.
		assertEquals("Running |km|5.00|5.00|8.00", card(progress.findViewById(R.id.progressRoot)));

		((ViewPager) progress.findViewById(R.id.pager)).setCurrentItem(5);
		settle(1500);
		ListView weights = null;
		for (Fragment f : progress.getSupportFragmentManager().getFragments())
			if (f instanceof ProgressActivity.ProgressListFragmentImp && "weight".equals(((ProgressActivity.ProgressListFragmentImp) f).getFilterType()))
				weights = (ListView) f.getView().findViewById(android.R.id.list);
		shadowOf(weights).populateItems();
		// Both weight sessions are the same exercise, so the list has a single row.
		assertEquals(1, weights.getCount());
		assertEquals("Squat", text(weights.getChildAt(0), R.id.textExerciseName));
		weights.getChildAt(0).performClick();
		ProgressDetailsActivity details = open(ProgressDetailsActivity.class, nextStarted(2000));
		settle(1500);
		assertEquals("Squat", details.getTitle().toString());
		LinearLayout chart = (LinearLayout) details.findViewById(R.id.chartContainer);
		// One child per day over fourteen days, oldest first.
		assertEquals(14, chart.getChildCount());
		StringBuilder days = new StringBuilder();
		for (int i = 0; i < chart.getChildCount(); i++)
			days.append(text(chart.getChildAt(i), R.id.textAmount)).append('|');
		// Today is the last entry (index 13) with 60.0; three days back is index 10 with 50.0; the
		// other days are empty.
		assertEquals("||||||||||50.0|||60.0|", days.toString());
	}

	@Test
	public void aSportWithNothingPostedShowsZeros() throws Exception {
		signUp("pia");
		ProgressActivity progress = open(ProgressActivity.class);
		((ViewPager) progress.findViewById(R.id.pager)).setCurrentItem(1);
		settle(1500);
		View cycling = progress.getSupportFragmentManager().getFragments().get(1).getView();
		assertEquals("Cycling |km|0.00|0.00|0.00", card(cycling));
		assertEquals(View.VISIBLE, cycling.findViewById(R.id.noTrainingTextView).getVisibility());
	}

	@Test
	public void anotherUsersProgressOpensFromTheirProfilesCarousel() throws Exception {
		String bo = signUp("bo").get("api_key").getAsString();
		// bo posts 7 km; pia then signs up, so pia is viewing bo's data.
		session(bo, LocalDate.now(), "{\"exercise_id\":68,\"distance\":7,\"time\":2100}");
		signUp("pia");
		ProfileActivity profile = open(ProfileActivity.class, ProfileActivity.createLink(RuntimeEnvironment.getApplication(), "bo"));
		settle(2000);
		ViewPager carousel = (ViewPager) profile.findViewById(R.id.pager);
		assertEquals(1, carousel.getAdapter().getCount());
		carousel.getChildAt(0).performClick();
		Intent next = nextStarted(2000);
		assertNotNull(next);
		ProgressActivity progress = open(ProgressActivity.class, next);
		settle(1500);
		assertEquals("Test bo's Progress", progress.getTitle().toString());
		// 7 km posted today counts for this week, this month and all time.
		assertEquals("Running |km|7.00|7.00|7.00", card(progress.findViewById(R.id.progressRoot)));
	}

	/** The summary card: sport, units, week, month and all time. */
	private static String card(View page) {
		StringBuilder s = new StringBuilder(text(page, R.id.textSportName));
		for (int id : new int[] { R.id.textSportsUnits, R.id.numberWeek, R.id.numberMonth, R.id.numberAllTime })
			s.append('|').append(text(page, id));
		return s.toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void session(String key, LocalDate day, String log) throws Exception {
		// LocalDate prints as yyyy-mm-dd, which sets the session's day through started_at.
		post("/training_sessions", "{\"training_session\":{\"started_at\":\"" + day + "\",\"training_logs_attributes\":[" + log + "]}}", key);
	}
}
