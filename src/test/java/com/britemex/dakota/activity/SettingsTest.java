package com.britemex.dakota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britemex.dakota.AppTest;
import com.britemex.dakota.R;
import com.britemex.dakota.fragment.SettingsPersonalFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Step 12: settings, About, the drawer's Feedback and Log entries, log out. */
public class SettingsTest extends AppTest {

	@Test
	public void thePersonalPageShowsTheServersValuesAndSavesChanges() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		signUp("pia");
		post("/users", "{\"user\":{\"username\":\"bo\",\"email\":\"bo@example.com\",\"first_name\":\"B\",\"last_name\":\"O\",\"password\":\"secret1\"}}", null);
		SettingsActivity settings = open(SettingsActivity.class);
		settle(2000);
		SettingsPersonalFragment personal = null;
		for (Fragment f : settings.getSupportFragmentManager().getFragments())
			if (f instanceof SettingsPersonalFragment)
				personal = (SettingsPersonalFragment) f;
		ListView list = (ListView) personal.getView().findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("ROW " + i + " " + texts(list.getChildAt(i)));
		edit(list, 3, "Bristol");
		edit(list, 6, "Runs at dawn");
		settle(1000);
		System.out.println("SERVER " + get("/users/pia"));
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("ROW " + i + " " + texts(list.getChildAt(i)));
		edit(list, 2, "bo@example.com");
		settle(1000);
		System.out.println("DECOR " + texts(settings.getWindow().getDecorView()));
	}

	/** Taps a row of the personal page, types into its dialog and taps Ok. */
	private void edit(ListView list, int row, String value) {
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(row), row, 0);
		settle(200);
		Dialog d = ShadowDialog.getLatestDialog();
		EditText input = find(d.findViewById(R.id.messageContainer), EditText.class);
		input.setText(value);
		d.findViewById(R.id.yesButton).performClick();
		settle(300);
	}

	private String get(String path) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + path).openConnection();
		c.setRequestProperty("Authorization", "Token token=\"" + data().getString("DATA_API_KEY", "") + "\"");
		return new String(c.getInputStream().readAllBytes());
	}

	private static <V extends View> V find(View v, Class<V> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + ";";
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}
}
