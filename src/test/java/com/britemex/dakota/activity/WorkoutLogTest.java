/*
 * Tests the workout sheet, its flow and the server's record of what was posted. It starts a saved
 * workout or a free one, fills each item through the item screen's picker dialogs, adds and swipes
 * away exercises, and posts the result. Screens started for a result are opened by hand, and their
 * result code and intent are passed back with receiveResult, so each step needs the one before it
 * to have started the screen it reads. The server is read back through request with the user's
 * key. startSheet keeps the sheet's controller in sheetScreen so one test can recreate the sheet.
 */
package com.britemex.dakota.activity;

import static com.britemex.dakota.activity.ExercisesTest.click;
import static com.britemex.dakota.activity.ExercisesTest.rows;
import static com.britemex.dakota.activity.ExercisesTest.searchView;
import static com.britemex.dakota.activity.ExercisesTest.seedExercises;
import static com.britemex.dakota.activity.ExercisesTest.swipe;
import static com.britemex.dakota.activity.ExercisesTest.text;
import static com.britemex.dakota.activity.ExercisesTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.britemex.dakota.App;
import com.britemex.dakota.AppTest;
import com.britemex.dakota.R;
import com.britemex.dakota.data.ItemProgress;
import com.britemex.dakota.data.WorkoutProgress;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** The workout sheet, entering each item through the pickers, and posting it. */
@Config(qualifiers = "h1000dp") // the sheet with its header, items and footer in view
public class WorkoutLogTest extends AppTest {

	@Test
	public void startAWorkoutFromItsPageEnterItsItemsAndPostIt() throws Exception {
		// signUp's answer carries the new user's api_key, which the server calls below need.
		String ann = signUp("ann").get("api_key").getAsString();
		int id = ownWorkout(ann);
		WorkoutSummaryActivity sheet = startSheet(id);
		ListView items = list(sheet);
		// The rows are the workout's title, its two items and the '+' footer.
		assertEquals("[Morning Push, Push-up, Bench Press, +]", rows(items).toString());
		items.performItemClick(items.getChildAt(0), 0, 0); // the title and the footer are no items
		// If either tap had started an item screen, fill below would open that intent instead of
		// the chosen item's.
		items.performItemClick(items.getChildAt(3), 3, 0);

		// Weight's picker has two inputs, so "42" and "5" fill them in turn and show as 42.5 kg.
		enter(sheet, items, "Bench Press", "Amount", "10", "Weight", "42", "5");
		enter(sheet, items, "Push-up", "Amount", "15");
		// The row shows the entered amount next to the workout's planned one, in parentheses.
		assertEquals("Push-up|15| (12)", row(items, "Push-up"));
		assertEquals("Bench Press|10 x 42.5 kg| (8 x 40.0kg)", row(items, "Bench Press"));
		for (CheckBox done : views(items, CheckBox.class))
			assertTrue(done.isChecked()); // both items and "All done"

		sheet.findViewById(R.id.saveButton).performClick();
		// next() skips any other screens started on the way.
		PostActivity post = open(PostActivity.class, next(PostActivity.class));
		settle(300);
		((EditText) post.findViewById(R.id.comment)).setText("Felt strong");
		post.findViewById(R.id.saveButton).performClick();
		ActivityActivity feed = open(ActivityActivity.class, next(ActivityActivity.class));
		assertEquals("You recorded a workout for the Morning Push", rows(list(feed)).get(0));

		JsonArray logs = session(ann).getAsJsonArray("training_logs");
		assertEquals(2, logs.size());
		// Logs come back in item order: exercise 110 is the push-up with no weight, and 111 the
		// bench press at 42.5.
		assertLog(logs.get(0).getAsJsonObject(), 110, 15, 0);
		assertLog(logs.get(1).getAsJsonObject(), 111, 10, 42.5);
	}

	@Test
	public void beginAFreeWorkoutAddAnExerciseSwipeOneAwayAndSaveItAsAWorkout() throws Exception {
		signUp("bob");
		seedExercises();
		HomeAddActivity home = open(HomeAddActivity.class);
		home.findViewById(R.id.addActivityButton).performClick();
		ExerciseSelectionActivity picker = open(ExerciseSelectionActivity.class, next(ExerciseSelectionActivity.class));
		pick(picker, "push");
		// A pick from the home screen's picker opens a new sheet.
		WorkoutSummaryActivity sheet = open(WorkoutSummaryActivity.class, next(WorkoutSummaryActivity.class));
		// A free workout opens straight on its first item.
		fill(sheet, "Amount", "20");
		ListView items = list(sheet);

		sheet.findViewById(R.id.btnAddActivity).performClick();
		// Adding from the sheet starts the picker for a result; the picker's own result is handed
		// back to the sheet.
		Intent choose = shadowOf(sheet).getNextStartedActivityForResult().intent;
		picker = open(ExerciseSelectionActivity.class, choose);
		shadowOf(sheet).receiveResult(choose, Activity.RESULT_OK, pick(picker, "squat"));
		fill(sheet, "Amount", "30");
		assertEquals("[Push-up, Squat, +]", rows(items).toString());
		// A new item with no plan shows Copy where a planned item shows its plan.
		assertEquals("Squat|30 x 0.0 kg|Copy", row(items, "Squat"));

		swipe(items, 1);
		assertEquals("[Squat, +]", rows(items).toString());

		sheet.findViewById(R.id.saveButton).performClick();
		PostActivity post = open(PostActivity.class, next(PostActivity.class));
		settle(300);
		// Saving as a workout needs a title and a difficulty; radio button 2 is the one labelled
		// Hard.
		post.findViewById(R.id.saveAsWorkoutSwitch).performClick();
		post.findViewById(R.id.titlePanel).performClick();
		views(dialog(post), EditText.class).get(0).setText("Leg day");
		ok(post);
		post.findViewById(R.id.difficultyPanel).performClick();
		views(dialog(post), RadioButton.class).get(2).performClick();
		ok(post);
		assertEquals("Hard", text(post, R.id.difficultyValue));
		post.findViewById(R.id.saveButton).performClick();
		next(ActivityActivity.class);
		settle(500);

		// The saved workout appears in the user's own list, above the trailing discover row.
		home.findViewById(R.id.myWorkoutsButton).performClick();
		WorkoutListActivity mine = open(WorkoutListActivity.class, next(WorkoutListActivity.class));
		assertEquals("[Leg day, Discover more workouts]", rows(list(mine)).toString());
		assertEquals("Leg day|Hard|1|Remove|Start", row(list(mine), "Leg day"));
	}

	@Test
	public void aDateInTheFutureShowsTheToastAndTakesTodayWhileAPastDateIsPosted() throws Exception {
		String cat = signUp("cat").get("api_key").getAsString();
		seedExercises();
		WorkoutProgress progress = new WorkoutProgress();
		// A plank, exercise 120, timed at 90 s is enough progress for the post screen.
		ItemProgress plank = new ItemProgress(0, App.get().getDatabase().getExercise(120));
		plank.setTime(90);
		progress.setItemProgress(0, plank);
		PostActivity post = open(PostActivity.class, PostActivity.createLink(RuntimeEnvironment.getApplication(), progress, "Activity"));
		settle(300);
		Calendar now = new GregorianCalendar();
		SimpleDateFormat shown = new SimpleDateFormat("EEEE dd MMM yyyy");

		// 31 December of this year, the latest date the pickers hold: in the future on every
		// other day of the year.
		post.findViewById(R.id.datePanel).performClick();
		step(dialog(post), R.id.dayPicker, R.id.np__increment, 31);
		step(dialog(post), R.id.monthPicker, R.id.np__increment, 12);
		ok(post);
		// A future date is refused with a toast, and the date field keeps today.
		assertEquals(post.getString(R.string.date_in_future), ShadowToast.getTextOfLatestToast());
		assertEquals(shown.format(now.getTime()), text(post, R.id.dateValue));

		post.findViewById(R.id.datePanel).performClick();
		// One step down the year picker gives today's day and month of last year.
		step(dialog(post), R.id.yearPicker, R.id.np__decrement, 1);
		ok(post);
		Calendar lastYear = new GregorianCalendar(now.get(Calendar.YEAR) - 1, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		assertEquals(shown.format(lastYear.getTime()), text(post, R.id.dateValue));
		post.findViewById(R.id.saveButton).performClick();
		next(ActivityActivity.class);
		settle(500);
		// The server stores the session's start as a yyyy-MM-dd day, the same date the post screen
		// showed.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(lastYear.getTime()), session(cat).get("started_at").getAsString());
	}

	@Test
	public void clearingAPickerFieldPutsAValueBack() throws Exception {
		signUp("dan");
		seedExercises();
		WorkoutAddActivity add = open(WorkoutAddActivity.class, WorkoutAddActivity.createLink(RuntimeEnvironment.getApplication(),
				new ItemProgress(0, App.get().getDatabase().getExercise(111)), 0));
		tapText(add, "Amount");
		EditText amount = views(dialog(add), EditText.class).get(0);
		amount.setText("12");
		amount.setText("");
		// Emptying the input puts "0" back straight away, not when OK is pressed.
		assertEquals("0", amount.getText().toString());
		ok(add);

		// With a formatter (minutes and seconds of a time) the field is put back as "00".
		add = open(WorkoutAddActivity.class, WorkoutAddActivity.createLink(RuntimeEnvironment.getApplication(),
				new ItemProgress(0, App.get().getDatabase().getExercise(120)), 0));
		tapText(add, "Time");
		View time = dialog(add);
		// Each part of the time picker has its own input inside its container.
		EditText minutes = (EditText) time.findViewById(R.id.numPickerMins).findViewById(R.id.np__numberpicker_input);
		minutes.setText("05");
		minutes.setText("");
		assertEquals("00", minutes.getText().toString());
		((EditText) time.findViewById(R.id.numPickerSeconds).findViewById(R.id.np__numberpicker_input)).setText("30");
		ok(add);
		// Minutes stayed "00", so 0 min 30 s shows as "30s".
		assertEquals("Time|30s", texts(add.findViewById(R.id.addEditItemHolder)));
	}

	@Test
	public void anExtraExerciseInAStartedWorkoutGoesUnderItsOwnLineAndOnlyItCanBeSwiped() throws Exception {
		String eve = signUp("eve").get("api_key").getAsString();
		int id = ownWorkout(eve);
		WorkoutSummaryActivity sheet = startSheet(id);
		ListView items = list(sheet);
		sheet.findViewById(R.id.btnAddActivity).performClick();
		Intent choose = shadowOf(sheet).getNextStartedActivityForResult().intent;
		shadowOf(sheet).receiveResult(choose, Activity.RESULT_OK, pick(open(ExerciseSelectionActivity.class, choose), "squat"));
		fill(sheet, "Amount", "30");
		// An exercise added to a started workout goes under the "Additional activities" line, not
		// among the workout's items.
		assertEquals("[Morning Push, Push-up, Bench Press, Additional activities, Squat, +]", rows(items).toString());

		// Rows after the line are one ahead of their items.
		click(items, "Squat");
		Intent edit = shadowOf(sheet).getNextStartedActivityForResult().intent;
		// Worked case: title row 0, items on rows 1 and 2, the line on row 3, so Squat on row 4 is
		// item 2.
		assertEquals(2, edit.getIntExtra("Position", -1));
		assertEquals("Squat", ((ItemProgress) edit.getParcelableExtra("WorkoutItemProgress")).getName());

		// Swiping a workout item (row 1) changes nothing, while swiping the extra (row 4) removes
		// it and its line together.
		swipe(items, 1);
		assertEquals("[Morning Push, Push-up, Bench Press, Additional activities, Squat, +]", rows(items).toString());
		swipe(items, 4);
		assertEquals("[Morning Push, Push-up, Bench Press, +]", rows(items).toString());
	}

	@Test
	public void leavingTheFirstItemOfAFreeWorkoutUnsavedGoesBackToPickingAnExercise() throws Exception {
		signUp("fay");
		seedExercises();
		ExerciseSelectionActivity picker = open(ExerciseSelectionActivity.class,
				ExerciseSelectionActivity.createLink(RuntimeEnvironment.getApplication(), true));
		pick(picker, "plank");
		WorkoutSummaryActivity sheet = open(WorkoutSummaryActivity.class, next(WorkoutSummaryActivity.class));
		// The free sheet opens its first item's screen itself.
		settle(300);
		Intent first = shadowOf(sheet).getNextStartedActivityForResult().intent;
		WorkoutAddActivity add = open(WorkoutAddActivity.class, first);
		// Back without saving returns a result that the sheet turns into a new picker flagged
		// NewWorkout, and then the sheet finishes.
		add.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(sheet).receiveResult(first, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		Intent again = next(ExerciseSelectionActivity.class);
		assertTrue(again.getBooleanExtra("NewWorkout", false));
		assertTrue(sheet.isFinishing());
	}

	@Test
	public void theQuestionOnLeavingAStartedWorkoutClosesWhenTheSheetIsRecreated() throws Exception {
		WorkoutSummaryActivity sheet = startSheet(ownWorkout(signUp("gus").get("api_key").getAsString()));
		list(sheet);
		// Back on a started workout asks for confirmation; dialog() fails unless that question is
		// showing.
		sheet.onBackPressed();
		dialog(sheet);
		sheetScreen.recreate();
		settle(300);
		// After recreate, the confirm fragment must not come back.
		assertNull(sheetScreen.get().getSupportFragmentManager().findFragmentByTag("ConfirmDialog"));
	}

	/** A workout of 12 push-ups and 8 bench presses at 40 kg, saved by the signed-in user; its id. */
	private int ownWorkout(String apiKey) throws Exception {
		// Saves a session of the two items with save_as_workout, so the server also creates the
		// named workout that mine=true returns first.
		post("/training_sessions", "{\"training_session\":{\"training_logs_attributes\":[{\"exercise_id\":110,\"amount\":12},"
				+ "{\"exercise_id\":111,\"amount\":8,\"weight\":40}]},\"save_as_workout\":true,\"workout_name\":\"Morning Push\","
				+ "\"workout_difficulty\":\"Easy\",\"workout_duration\":1200}", apiKey);
		return request("GET", "/workouts?mine=true", null, apiKey).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt();
	}

	/** The newest session of the user's feed as the server holds it. */
	private JsonObject session(String apiKey) throws Exception {
		// The feed's first activity, then its full record with training_logs and started_at.
		int activity = request("GET", "/activities", null, apiKey).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt();
		return request("GET", "/activities/" + activity, null, apiKey).getAsJsonObject();
	}

	private static void assertLog(JsonObject log, int exercise, double amount, double weight) {
		assertEquals(exercise, log.getAsJsonObject("exercise").get("id").getAsInt());
		// Amounts and weights are doubles, so they are compared within 0.001.
		assertEquals(amount, log.get("amount").getAsDouble(), 0.001);
		assertEquals(weight, log.get("weight").getAsDouble(), 0.001);
	}

	/** Searches the picker for a name and picks the single result; returns the picker's result. */
	private Intent pick(ExerciseSelectionActivity picker, String query) {
		// Submitting the query starts the drill-down for a result; its first row is tapped and its
		// result returned to the picker.
		searchView(picker).setQuery(query, true);
		Intent search = shadowOf(picker).getNextStartedActivityForResult().intent;
		ExerciseDrillDownActivity results = open(ExerciseDrillDownActivity.class, search);
		list(results).getChildAt(0).performClick();
		shadowOf(picker).receiveResult(search, shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
		return shadowOf(picker).getResultIntent();
	}

	/** Taps an item of the sheet, enters its fields and saves it back to the sheet. */
	private void enter(WorkoutSummaryActivity sheet, ListView items, String item, String... fieldsAndValues) {
		click(items, item);
		fill(sheet, fieldsAndValues);
	}

	/**
	 * On the item screen the sheet has just opened: for each field name, taps it and types the
	 * values into the picker's fields in order, then OK; then Save, whose result goes to the sheet.
	 */
	private void fill(WorkoutSummaryActivity sheet, String... fieldsAndValues) {
		settle(300);
		Intent edit = shadowOf(sheet).getNextStartedActivityForResult().intent;
		WorkoutAddActivity add = open(WorkoutAddActivity.class, edit);
		// Names start with a letter and values do not. Values fill the dialog's inputs until a
		// name, the end or the last input comes, so "Weight", "42", "5" fills two inputs. A value
		// left over would be tapped as a field name and fail.
		for (int i = 0; i < fieldsAndValues.length; ) {
			tapText(add, fieldsAndValues[i++]);
			for (EditText input : views(dialog(add), EditText.class)) {
				if (i == fieldsAndValues.length || Character.isLetter(fieldsAndValues[i].charAt(0)))
					break;
				input.setText(fieldsAndValues[i++]);
			}
			ok(add);
		}
		add.findViewById(R.id.saveButton).performClick();
		// Hands the item screen's result to the sheet, as the platform would when the screen
		// finishes.
		shadowOf(sheet).receiveResult(edit, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		settle(300);
	}

	/** Presses a picker's up or down step a number of times. */
	private static void step(View dialog, int picker, int button, int times) {
		for (int i = 0; i < times; i++)
			dialog.findViewById(picker).findViewById(button).performClick();
	}

	/** The content of the dialog on show. */
	private View dialog(FragmentActivity a) {
		settle(100);
		// The dialog is the first DialogFragment whose dialog exists and is showing; without one
		// the test fails.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
				return f.getView();
		throw new AssertionError("no dialog");
	}

	private void ok(FragmentActivity a) {
		dialog(a).findViewById(R.id.yesButton).performClick();
		settle(100);
	}

	/** Taps the view showing the text (or the clickable panel it is in). */
	private static void tapText(Activity a, String text) {
		for (TextView t : views(a.getWindow().getDecorView(), TextView.class))
			if (t.isShown() && t.getText().toString().equals(text)) {
				View v = t;
				// Climbs from the text to the nearest ancestor with a click listener, such as the
				// panel holding a label.
				while (!v.hasOnClickListeners())
					v = (View) v.getParent();
				v.performClick();
				return;
			}
		throw new AssertionError(text + " not shown");
	}

	/** The texts shown on the row whose first text is given. */
	private static String row(ListView l, String first) {
		for (int i = 0; i < l.getChildCount(); i++) {
			String texts = texts(l.getChildAt(i));
			// Matching the whole first text, or the first text followed by '|', keeps "Push" from
			// matching "Push-up".
			if (texts.startsWith(first + "|") || texts.equals(first))
				return texts;
		}
		throw new AssertionError(first + " not in " + rows(l));
	}

	private static String texts(View root) {
		StringBuilder out = new StringBuilder();
		for (TextView t : views(root, TextView.class))
			if (t.isShown() && t.getText().length() > 0)
				out.append(out.length() > 0 ? "|" : "").append(t.getText());
		return out.toString();
	}

	private ListView list(Activity a) {
		settle(300);
		return (ListView) a.findViewById(android.R.id.list);
	}

	/**
	 * Set by startSheet; it drives the sheet's lifecycle for recreate.
	 */
	private ActivityController<WorkoutSummaryActivity> sheetScreen;

	/** Starts the workout from its page, as its Start button does, and opens the sheet. */
	private WorkoutSummaryActivity startSheet(int id) throws Exception {
		seedExercises();
		WorkoutActivity page = open(WorkoutActivity.class, WorkoutActivity.createLink(RuntimeEnvironment.getApplication(), id));
		settle(300);
		page.findViewById(R.id.workoutStartButton).performClick();
		// Built through a controller rather than open so the test can recreate the sheet later.
		sheetScreen = Robolectric.buildActivity(WorkoutSummaryActivity.class, next(WorkoutSummaryActivity.class)).setup();
		return sheetScreen.get();
	}

	private Intent next(Class<?> screen) {
		Intent started;
		// Each started intent that is not the wanted screen is consumed and dropped; when none is
		// left, the test fails.
		while ((started = nextStarted(3000)) != null)
			if (started.getComponent().getClassName().equals(screen.getName()))
				return started;
		throw new AssertionError(screen.getSimpleName() + " not started");
	}
}
