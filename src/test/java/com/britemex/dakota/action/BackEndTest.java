/*
 * Exercises the back end through the app's action singletons against the stub server that AppTest
 * starts for each test. Each call is given a Result bound to a bare Activity, and await spins the
 * main looper until that callback's onFinish sets finished. The test then checks value, error or
 * succeeded. Setup that is not under test, such as signing up other users or posting their
 * sessions, goes straight to the server through signUp and post.
 */
package com.britemex.dakota.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.britemex.dakota.App;
import com.britemex.dakota.AppTest;
import com.britemex.dakota.data.ActivityDetail;
import com.britemex.dakota.data.ActivityDetailLocal;
import com.britemex.dakota.data.ActivityDetailServer;
import com.britemex.dakota.data.Exercise;
import com.britemex.dakota.data.ItemProgress;
import com.britemex.dakota.data.Progress;
import com.britemex.dakota.data.Split;
import com.britemex.dakota.data.TempMenu;
import com.britemex.dakota.data.WorkoutProgress;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdedor.util.Callback;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The back end, driven through the app's own action classes as the screens call them. */
public class BackEndTest extends AppTest {

	/** What an action handed its callback, once it has finished. */
	static class Result<T> extends Callback<T> {
		/**
		 * These are set only by the hooks below, so a call that failed ends finished but not
		 * succeeded.
		 */
		T value;
		Throwable error;
		boolean succeeded, finished;

		Result(Activity ctx) {
			super(ctx);
		}

		@Override
		protected void onSuccess(T response) {
			value = response;
			succeeded = true;
		}

		/**
		 * Only the error is kept here. await waits for onFinish alone, so a call that errors must
		 * still reach it.
		 */
		@Override
		protected void onError(Throwable e) {
			error = e;
		}

		@Override
		public void onFinish() {
			finished = true;
		}
	}

	/**
	 * A new bare activity is made for each test instance and serves as the context of every call.
	 */
	private final Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Waits for at most 200 rounds of settle(50), which is at least 10 s, and stops as soon as
	 * finished is set; if time runs out, the assertion fails the test.
	 */
	private <T> Result<T> await(Result<T> result) {
		for (int i = 0; i < 200 && !result.finished; i++)
			settle(50);
		assertTrue("the call finished", result.finished);
		return result;
	}

	@Test
	public void registerLogInWithRightAndWrongPasswordAndATakenUsername() {
		Result<Void> registered = new Result<>(ctx);
		UserAction.get().register(ctx, "ann", "ann@example.com", "Ann", "Lee", "secret1", "Leeds", null, registered);
		assertTrue(await(registered).succeeded);
		// Registering stores the login, so the user counts as logged in straight away.
		assertTrue(UserAction.get().isUserLoggedIn());

		// The screen reads the error as field -> messages; a lone "username" key means "suggest another name".
		Result<Void> taken = new Result<>(ctx);
		UserAction.get().register(ctx, "ann", "other@example.com", "Ann", "Lee", "secret1", "Leeds", null, taken);
		String message = await(taken).error.getMessage();
		// Anything after the last '}' of the message is cut off, and the rest is parsed as the
		// JSON error object.
		JsonObject errors = JsonParser.parseString(message.substring(0, message.lastIndexOf('}') + 1)).getAsJsonObject();
		assertEquals("[username]", errors.keySet().toString());
		assertEquals("has already been taken", errors.getAsJsonArray("username").get(0).getAsString());

		UserAction.get().logout();
		Result<Void> wrong = new Result<>(ctx);
		UserAction.get().login(ctx, "ann", "wrong1", wrong);
		assertFalse(await(wrong).succeeded);
		assertFalse(UserAction.get().isUserLoggedIn());

		Result<Void> right = new Result<>(ctx);
		// This logs in by e-mail address, yet the stored username is still ann.
		UserAction.get().login(ctx, "ann@example.com", "secret1", right);
		assertTrue(await(right).succeeded);
		assertTrue(UserAction.get().isUserLoggedIn());
		assertEquals("ann", UserAction.get().getOwnUserName());
	}

	@Test
	public void theNewsFeedPagesByTenAndARepeatedEncouragementFails() throws Exception {
		// Bob posts twelve sessions directly, with amounts 1 to 12; last keeps the id of the
		// newest one.
		String bob = signUp("bob").get("api_key").getAsString();
		int last = 0;
		for (int i = 0; i < 12; i++) {
			last = post("/training_sessions", "{\"training_session\":{\"training_logs_attributes\":[{\"exercise_id\":110,\"amount\":" + (i + 1)
					+ "}]}}", bob).get("id").getAsInt();
		}
		signUp("ann");
		Result<String> follow = new Result<>(ctx);
		UserAction.get().followUser(ctx, "bob", follow);
		assertTrue(await(follow).succeeded);

		// Twelve items in pages of ten give 10, then 2, then an empty page; the first item is the
		// newest post.
		List<ActivityDetail> first = feed(1), second = feed(2), third = feed(3);
		assertEquals(10, first.size());
		assertEquals(2, second.size());
		assertEquals(0, third.size());
		assertEquals(last, first.get(0).getFeedableID());

		Result<String> encourage = new Result<>(ctx);
		UserAction.get().encourageActivity(ctx, first.get(0).getLinks().getEncouragementURL(), encourage);
		assertTrue(await(encourage).succeeded);
		Result<String> again = new Result<>(ctx);
		UserAction.get().encourageActivity(ctx, first.get(0).getLinks().getEncouragementURL(), again);
		// A second encouragement of the same item fails with a message that mentions "already",
		// and the feed then marks the item as no longer encourageable.
		assertTrue(await(again).error.getMessage().contains("already"));
		assertFalse(feed(1).get(0).canEncourage());
	}

	private List<ActivityDetail> feed(int page) {
		Result<List<ActivityDetail>> result = new Result<>(ctx);
		ActivityAction.get().getActivity(ctx, null, page, false, result);
		return await(result).value;
	}

	@Test
	public void aGpsSessionsDistanceTimeAndSplitsComeFromItsGpx() throws Exception {
		signUp("ann");
		// Two segments (the app starts one after each pause), a point every 0.001 degree of latitude
		// (111.2 m) and 30 s; the pause moves 0.04 degree and 10 minutes, which must count for nothing.
		StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk>");
		long t = 1700000000000L;
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		for (double start : new double[] { 51.0, 51.05 }) {
			gpx.append("<trkseg>");
			for (int i = 0; i < 12; i++, t += 30000)
				gpx.append(String.format(Locale.ROOT, "<trkpt lat=\"%.3f\" lon=\"0.0\"><ele>10.0</ele><time>%s</time></trkpt>", start + i * 0.001, iso.format(new Date(t))));
			gpx.append("</trkseg>");
			t += 600000;
		}
		File file = new File(App.get().getFilesDir(), "track.gpx");
		FileWriter out = new FileWriter(file);
		out.write(gpx.append("</trk></gpx>").toString());
		out.close();

		ActivityDetailLocal adl = new ActivityDetailLocal();
		adl.setStartTime(System.currentTimeMillis());
		// This distance disagrees with the track; the later checks expect the figure taken from
		// the GPX instead.
		adl.setDistanceKm(9.9f);
		adl.setGpxPath(file.getPath());
		Result<String> posted = new Result<>(ctx);
		ActivityAction.get().postGpsSession(adl, false, false, false, true, 68, posted);
		assertTrue(await(posted).succeeded);

		ActivityDetail item = feed(1).get(0);
		// After the post, adl holds the server's id, and the newest feed item is this session.
		assertEquals(adl.getServerId(), item.getFeedableID());
		ActivityDetailServer detail = ActivityAction.get().getActivityDetailServer(item);
		// The track has 22 gaps of 0.001 degree on a 6371 km sphere: 22 × 0.1112 ≈ 2.446 km, and
		// the jump during the pause is not counted.
		double km = 22 * 6371.0 * Math.toRadians(0.001);
		assertEquals(km, detail.getDistanceKm(), 0.01);
		// Each segment has 11 gaps of 30 s, so 22 × 30 s = 660 s, shown as 11:00; the 10-minute
		// pause is left out.
		assertEquals("11:00", detail.getTime());
		List<Split> splits = detail.getSplits();
		// 2.446 km splits into 1 km, 1 km and the remaining 0.446 km.
		assertEquals(3, splits.size());
		assertEquals(1.0, splits.get(0).getDistance(), 0.02);
		// At 0.1112 km per 30 s, 1 km takes about 30 / 0.1112 ≈ 270 s.
		assertEquals(270, splits.get(0).getTime(), 0.1);
		assertEquals(splits.get(2).getStartDistance() + splits.get(2).getDistance(), km, 0.02);
	}

	@Test
	public void progressSumsThePostedSessionsOfEveryAssetExercise() throws Exception {
		signUp("ann");
		// Fills the Exercise table from the menu data, which is expected to hold 17 exercises.
		TempMenu.parseJsonToMenu();
		List<Exercise> exercises = App.get().getDatabase().getDb(Exercise.class).queryForAll();
		assertEquals(17, exercises.size());
		SimpleDateFormat outgoing = new SimpleDateFormat("dd MMM yyyy");
		// Forty days back falls outside today and this week, so that workout counts toward the
		// all-time total only.
		Date longAgo = new Date(System.currentTimeMillis() - 40L * 86400000);
		// Posts three workouts, two dated today and one long ago, each with every exercise at
		// amount 10, time 90 and distance 1.5.
		for (Date day : new Date[] { new Date(), new Date(), longAgo }) {
			WorkoutProgress workout = new WorkoutProgress();
			for (Exercise exercise : exercises) {
				ItemProgress item = new ItemProgress(workout.size(), exercise);
				item.amount = 10;
				item.weight = 20;
				item.time = 90;
				item.distance = 1.5f;
				item.completed = true;
				workout.setItemProgress(workout.size(), item);
			}
			Result<String> posted = new Result<>(ctx);
			ActivityAction.get().postWorkoutSession(new ActivityDetailLocal(), workout, false, false, false, true, false,
					null, 0, -1, "", outgoing.format(day), posted);
			assertTrue(await(posted).succeeded);
		}

		// Each total sums one field: reps 10 gives 20 today and this week and 30 all-time;
		// distance 1.5 gives 3.0 and 4.5; time gives 90 × 3 = 270.
		Progress reps = progress(110), distance = progress(68), time = progress(120);
		assertEquals(20, reps.getToday(), 0.001);
		assertEquals(20, reps.getWeek(), 0.001);
		assertEquals(30, reps.getAllTime(), 0.001);
		assertEquals(3.0, distance.getToday(), 0.001);
		assertEquals(4.5, distance.getAllTime(), 0.001);
		assertEquals(270, time.getAllTime(), 0.001);
		assertEquals(14, reps.getCharts().get(0).getData().size());
	}

	/**
	 * Fetches ann's progress for one exercise id and fails the test if the call reported an error.
	 */
	private Progress progress(int exerciseId) {
		Result<Progress> result = new Result<>(ctx);
		ProgressAction.get().getProgress(ctx, "ann", exerciseId, result);
		Progress progress = await(result).value;
		assertNull(result.error);
		return progress;
	}
}
