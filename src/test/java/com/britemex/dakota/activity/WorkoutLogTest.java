package com.britemex.dakota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britemex.dakota.AppTest;
import com.britemex.dakota.R;
import com.britemex.dakota.data.TempMenu;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Step 9: log a workout. */
public class WorkoutLogTest extends AppTest {

	@Test
	public void fromWorkout() throws Exception {
		String cat = signUp("cat").get("api_key").getAsString();
		post("/training_sessions", "{\"training_session\":{\"training_logs_attributes\":[{\"exercise_id\":110,\"amount\":12},{\"exercise_id\":111,\"amount\":8,\"weight\":40}]},"
				+ "\"save_as_workout\":true,\"workout_name\":\"Morning Push\",\"workout_difficulty\":\"Easy\",\"workout_duration\":1200}", cat);
		int id = com.google.gson.JsonParser.parseString(get("/workouts?mine=true", cat)).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt();
		String ann = signUp("ann").get("api_key").getAsString();
		post("/workouts/" + id + "/user_workouts", "", ann);
		seedExercises();
		WorkoutActivity page = open(WorkoutActivity.class, WorkoutActivity.createLink(RuntimeEnvironment.getApplication(), id));
		settle(300);
		page.findViewById(R.id.workoutStartButton).performClick();
		Intent sheetI = nextStarted(1000);
		WorkoutSummaryActivity sheet = open(WorkoutSummaryActivity.class, sheetI);
		settle(300);
		ListView items = (ListView) sheet.findViewById(android.R.id.list);
		System.out.println("ROWS " + rows(items));
		click(items, "Bench Press");
		Intent addI = shadowOf(sheet).getNextStartedActivityForResult().intent;
		WorkoutAddActivity add = open(WorkoutAddActivity.class, addI);
		settle(300);
		for (TextView t : views(add.getWindow().getDecorView(), TextView.class)) if (t.isShown()) System.out.println("TV " + t.getText());
		tapText(add, "Amount");
		View d = dialog(add);
		List<EditText> fields = views(d, EditText.class);
		System.out.println("FIELDS " + fields.size() + " " + fields.get(0).getText());
		fields.get(0).setText("10");
		d.findViewById(R.id.yesButton).performClick();
		settle(100);
		tapText(add, "Weight");
		d = dialog(add);
		fields = views(d, EditText.class);
		System.out.println("FIELDS " + fields.size() + " " + fields.get(0).getText()+ " " + fields.get(1).getText());
		fields.get(0).setText("42");
		fields.get(1).setText("5");
		d.findViewById(R.id.yesButton).performClick();
		settle(100);
		for (TextView t : views(add.getWindow().getDecorView(), TextView.class)) if (t.isShown()) System.out.println("TV " + t.getText());
		add.findViewById(R.id.saveButton).performClick();
		System.out.println("RES " + shadowOf(add).getResultCode() + add.isFinishing());
		shadowOf(sheet).receiveResult(addI, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		settle(300);
		System.out.println("ROWS " + rows(items));
		click(items, "Push-up");
		addI = shadowOf(sheet).getNextStartedActivityForResult().intent;
		add = open(WorkoutAddActivity.class, addI);
		tapText(add, "Amount");
		views(dialog(add), EditText.class).get(0).setText("15");
		dialog(add).findViewById(R.id.yesButton).performClick();
		add.findViewById(R.id.saveButton).performClick();
		shadowOf(sheet).receiveResult(addI, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		settle(300);
		System.out.println("ROWS " + rows(items));
		for (android.widget.CheckBox c : views(sheet.getWindow().getDecorView(), android.widget.CheckBox.class)) System.out.println("CB " + c.isShown() + c.isChecked());
		sheet.findViewById(R.id.saveButton).performClick();
		Intent postI = nextStarted(1000);
		System.out.println("POST " + postI + sheet.isFinishing());
		PostActivity postA = open(PostActivity.class, postI);
		settle(300);
		for (TextView t : views(postA.getWindow().getDecorView(), TextView.class)) if (t.isShown()) System.out.println("TV " + t.getText() + " " + t.getId());
		postA.findViewById(R.id.titlePanel).performClick();
		views(dialog(postA), EditText.class).get(0).setText("Push day");
		dialog(postA).findViewById(R.id.yesButton).performClick();
		postA.findViewById(R.id.difficultyPanel).performClick();
		List<android.widget.RadioButton> rb = views(dialog(postA), android.widget.RadioButton.class);
		for (android.widget.RadioButton r : rb) System.out.println("RB " + r.getText());
		rb.get(2).performClick();
		dialog(postA).findViewById(R.id.yesButton).performClick();
		settle(100);
		for (TextView t : views(postA.getWindow().getDecorView(), TextView.class)) if (t.isShown()) System.out.println("TV " + t.getText() + " " + t.getId());
		postA.findViewById(R.id.saveButton).performClick();
		Intent feedI = nextStarted(3000);
		System.out.println("FEED " + feedI);
		settle(1000);
		System.out.println("SERVER " + get("/users/ann/training_sessions", ann));
	}

	/** The content of the dialog on show. */
	private View dialog(FragmentActivity a) {
		settle(100);
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
				return f.getView();
		throw new AssertionError("no dialog");
	}

	private void tapText(Activity a, String text) {
		for (TextView t : views(a.getWindow().getDecorView(), TextView.class))
			if (t.isShown() && t.getText().toString().equals(text)) {
				View v = t;
				while (!v.hasOnClickListeners()) v = (View) v.getParent();
				v.performClick();
				return;
			}
		throw new AssertionError(text);
	}

	private List<String> rows(ListView l) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < l.getChildCount(); i++) {
			StringBuilder b = new StringBuilder();
			for (TextView t : views(l.getChildAt(i), TextView.class)) if (t.isShown()) b.append(t.getText()).append('|');
			out.add(b.toString());
		}
		return out;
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

	private static <V extends View> List<V> views(View root, Class<V> type) {
		List<V> out = new ArrayList<>();
		if (type.isInstance(root)) out.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				out.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return out;
	}

	private String get(String path, String apiKey) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setRequestProperty("Authorization", "Token token=\"" + apiKey + "\"");
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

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
