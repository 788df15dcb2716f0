/*
 * Tests the settings screen and the drawer against the server that AppTest's request helpers
 * reach. Each test signs up a user, opens screens, calls settle between steps, and then checks
 * both what the views show and what the server stores for the user or session. The helpers at the
 * bottom find a settings page's list by its fragment class, populate rows, drive the edit dialogs,
 * and flatten a view tree into ';'-joined text. That flattening lets one string comparison check a
 * whole row. Rows exist as child views only after populateItems, and dialogs are read only after a
 * settle.
 */
package com.britemex.dakota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.britemex.dakota.AppTest;
import com.britemex.dakota.R;
import com.britemex.dakota.fragment.SettingsAppFragment;
import com.britemex.dakota.fragment.SettingsPersonalFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import net.hockeyapp.android.FeedbackActivity;

/** The settings pages, About, log out and the drawer's Log and Feedback entries. */
public class SettingsTest extends AppTest {

	@Before
	public void clearCroutons() {
		// Croutons are queued across activities, so one left over from an earlier test could still
		// be on screen and make shown() pass.
		Crouton.cancelAllCroutons();
	}

	@Test
	public void thePersonalPageShowsTheServersValuesAndSendsEachChange() throws Exception {
		signUp("pia");
		// A second user, posted with no key, whose address is reused at the end to make the server
		// refuse pia's email change.
		post("/users", "{\"user\":{\"username\":\"bo\",\"email\":\"bo@example.com\",\"first_name\":\"B\",\"last_name\":\"O\",\"password\":\"secret1\"}}", null);
		SettingsActivity settings = open(SettingsActivity.class);
		settle(1500);
		ListView personal = page(settings, SettingsPersonalFragment.class);
		// texts() ends each visible TextView's text with ';', so a row holding a name and a handle
		// reads "Test pia;@pia;".
		assertEquals("Test pia;@pia;", texts(row(personal, 0)));
		assertEquals("Email;pia@example.com;", texts(row(personal, 2)));

		// Rows 3 and 6 are location and bio, as the server's copy of the user confirms; each edit
		// goes up on its own.
		edit(personal, 3, "Bristol");
		edit(personal, 6, "Runs at dawn");
		JsonObject me = get("/users/pia");
		assertEquals("Bristol", me.get("location").getAsString());
		assertEquals("Runs at dawn", me.get("bio").getAsString());
		// The profile screen loads the user again, so it must show the location that was just
		// saved.
		ProfileActivity profile = open(ProfileActivity.class);
		settle(1500);
		assertEquals("Bristol", ((TextView) profile.findViewById(R.id.editLocation)).getText().toString());

		// an address another user has is refused
		edit(personal, 2, "bo@example.com");
		// The refusal shows as a crouton made of the email key's label and the rejected value, and
		// the server keeps the old address.
		assertTrue(shown(settings, "Could not Update: " + settings.getString(R.string.settings_key_email) + " bo@example.com"));
		assertEquals("pia@example.com", get("/users/pia").get("email").getAsString());
	}

	@Test
	public void imperialUnitsShowMilesOnTheFeedAndOnASessionsDetail() throws Exception {
		signUp("pia");
		StringBuilder gpx = new StringBuilder("<gpx version='1.1'><trk><trkseg>");
		// Builds 51 points heading north 0.0009° apart, 30 s apart from 08:10:00 to 08:35:00 (i =
		// 50 gives minute 10 + 25). 50 steps of 0.0009° is 0.045° of latitude, about 5.0 km or
		// 3.11 mi, in 25:00.
		for (int i = 0; i <= 50; i++)
			gpx.append("<trkpt lat='" + (51.0 + i * 0.0009) + "' lon='0.0'><time>2024-05-01T08:" + (10 + i / 2) + ":" + (i % 2 == 0 ? "00" : "30") + "Z</time></trkpt>");
		// A session of exercise 68 carrying the raw GPX track, posted with the stored key.
		post("/training_sessions", "{\"training_session\":{\"training_logs_attributes\":[{\"exercise_id\":68,\"raw_data\":\""
				+ gpx + "</trkseg></trk></gpx>\"}]}}", data().getString("DATA_API_KEY", ""));
		SettingsActivity settings = open(SettingsActivity.class);
		settle(1500);
		ListView app = page(settings, SettingsAppFragment.class);
		// Row 0 of the app page opens the units dialog, and its item 1 is the one the server then
		// reports as "miles".
		app.performItemClick(row(app, 0), 0, 0);
		AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
		settle(200);
		shadowOf(units).clickOnItem(1);
		settle(500);
		assertEquals("miles", get("/users/pia").get("units_distance").getAsString());
		// Back from settings returns to the profile screen.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ProfileActivity.class.getName(), nextStarted(1000).getComponent().getClassName());

		// The feed row and the detail screen both convert the 5.0 km track to 3.11 mi.
		ActivityActivity feed = open(ActivityActivity.class, ActivityActivity.createLink(RuntimeEnvironment.getApplication()));
		settle(1500);
		ListView list = (ListView) feed.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		assertTrue(texts(list.getChildAt(0)).contains(";3.11 mi in 25:00;"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		ActivityDetailActivity detail = open(ActivityDetailActivity.class, nextStarted(2000));
		settle(1500);
		// The title and the value views are flattened separately and joined, so the unit sits in
		// the title and the number alone in the value.
		assertEquals("DISTANCE mi;3.11;", texts(detail.findViewById(R.id.distanceTitle)) + texts(detail.findViewById(R.id.distanceKmValue)));
	}

	@Test
	public void withPrivatePostsOnTheNextPostGoesUpPrivate() throws Exception {
		signUp("pia");
		SettingsActivity settings = open(SettingsActivity.class);
		settle(1500);
		ListView app = page(settings, SettingsAppFragment.class);
		// Tapping the privacy row toggles it in place; its first text becomes the private label
		// without a dialog.
		app.performItemClick(row(app, 1), 1, 1);
		assertEquals(settings.getString(R.string.settings_app_privacy_posts_private), texts(row(app, 1)).split(";")[0]);

		PostActivity post = open(PostActivity.class, PostActivity.createLink(RuntimeEnvironment.getApplication(), PhotosTest.recordSession(), "Run"));
		settle(300);
		post.findViewById(R.id.saveButton).performClick();
		// Waits for the screen started after saving, then settles before the server is queried.
		nextStarted(5000);
		settle(1000);
		// get() takes element 0 of the activities array; its feedable_id is the session's id.
		int session = get("/users/pia/activities").get("feedable_id").getAsInt();
		assertEquals("private", get("/users/pia/training_sessions/" + session).get("visibility").getAsString());
	}

	@Test
	public void logOutOpensTheLandingCarouselAndARestartDoesToo() throws Exception {
		signUp("pia");
		SettingsActivity settings = open(SettingsActivity.class);
		settle(1500);
		// The log-out button sits in the personal page's list footer and asks for confirmation
		// first.
		footerButton(settings, SettingsPersonalFragment.class, R.id.btnLogout).performClick();
		settle(200);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent start = nextStarted(1000);
		assertEquals(Start.class.getName(), start.getComponent().getClassName());
		// Logging out removes the stored key, which is why both starts below lead to the carousel.
		assertFalse(data().exists("DATA_API_KEY"));
		assertTrue(settings.isFinishing());
		// Start opened with the intent that log out sent, and then opened plainly, must each route
		// to the carousel.
		open(Start.class, start);
		assertEquals(SplashPagerActivity.class.getName(), nextStarted(5000).getComponent().getClassName());
		open(Start.class);
		assertEquals(SplashPagerActivity.class.getName(), nextStarted(5000).getComponent().getClassName());
	}

	@Test
	public void aboutOpensEachOfItsFourPagesAndItsEmailAndRateEntries() throws Exception {
		signUp("pia");
		SettingsActivity settings = open(SettingsActivity.class);
		settle(1500);
		footerButton(settings, SettingsAppFragment.class, R.id.btnAbout).performClick();
		AboutActivity about = open(AboutActivity.class, nextStarted(1000));
		ExpandableListView list = (ExpandableListView) about.findViewById(R.id.expandableListView);
		// Groups 0 to 3 load these local asset pages in order; groups 4 and 5 are the email and
		// rate entries.
		String[] pages = { "about", "faq", "legal", "licences" };
		for (int i = 0; i < pages.length; i++) {
			int flat = tapGroup(list, i);
			// An open group's page is the row right after the group's flat position; getChildAt
			// counts from the first visible row.
			WebView page = (WebView) list.getChildAt(flat + 1 - list.getFirstVisiblePosition());
			assertEquals("file:///android_asset/" + pages[i] + ".html", shadowOf(page).getLastLoadedUrl());
			// open throws if the asset is missing, so this proves the page ships with the app and
			// is not only a URL.
			about.getAssets().open(pages[i] + ".html").close();
		}
		tapGroup(list, 4);
		// The started intent wraps the email intent in EXTRA_INTENT, as a chooser does.
		Intent email = nextStarted(1000).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertTrue(email.getDataString().startsWith("mailto:"));
		tapGroup(list, 5);
		assertEquals("http://play.google.com/store/apps/details?id=com.britemex.dakota", nextStarted(1000).getDataString());
	}

	/** Taps a group row of the About list; returns its flat position once it has opened. */
	private static int tapGroup(ExpandableListView list, int group) {
		shadowOf(list).populateItems();
		// Maps the group to its flat position among rows; subtracting the first visible position
		// turns that into a child index.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, group);
		// Populates again so the newly opened page exists as a child view.
		shadowOf(list).populateItems();
		// the other groups collapse as this one opens
		return list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
	}

	@Test
	public void aLineSentThroughTheDrawersLogEntryLandsInTheAppsLog() throws Exception {
		signUp("pia");
		ProfileActivity screen = open(ProfileActivity.class);
		settle(1000);
		openDrawer(screen);
		screen.findViewById(R.id.leftMenuLog).performClick();
		settle(200);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.commentText)).setText("the map froze");
		d.findViewById(R.id.yesButton).performClick();
		boolean logged = false;
		// The app logs a throwable under this tag whose message names the user and the comment;
		// any one matching entry passes.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("I2hApplication"))
			logged |= item.throwable != null && item.throwable.getMessage().equals("Log sent, user(pia) comment: the map froze");
		assertTrue(logged);
		// Besides the log entry, the user sees a crouton confirming the send.
		assertTrue(shown(screen, "Thanks, the log has been sent."));
	}

	@Test
	public void theDrawersFeedbackEntryOpensHockeysFeedbackForm() throws Exception {
		signUp("pia");
		ProfileActivity screen = open(ProfileActivity.class);
		settle(1000);
		openDrawer(screen);
		screen.findViewById(R.id.leftMenuFeedback).performClick();
		Intent started = nextStarted(1000);
		assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());
		// declared in the manifest, as a device needs it to start the screen
		assertNotNull(screen.getPackageManager().resolveActivity(started, 0));
	}

	/** The list of the settings page whose fragment has this class. */
	private static ListView page(SettingsActivity settings, Class<? extends Fragment> type) {
		// Both pages are fragments of the one activity, so the first fragment of the wanted class
		// supplies the list.
		for (Fragment f : settings.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return (ListView) f.getView().findViewById(android.R.id.list);
		throw new AssertionError("no page " + type);
	}

	private static View row(ListView list, int i) {
		// Children exist only after populateItems; i counts visible rows, which equals the adapter
		// position while the list is at its top.
		shadowOf(list).populateItems();
		return list.getChildAt(i);
	}

	/** Taps a row of the personal page, types into its dialog and taps Ok. */
	private void edit(ListView list, int row, String value) {
		// The dialog's input is searched for anywhere under messageContainer, whatever layout
		// wraps it.
		list.performItemClick(row(list, row), row, 0);
		settle(200);
		Dialog d = ShadowDialog.getLatestDialog();
		find(d.findViewById(R.id.messageContainer), EditText.class).setText(value);
		d.findViewById(R.id.yesButton).performClick();
		settle(300);
	}

	/** Whether a crouton with this text shows within 5 s; the clock moves only as far as it must. */
	private boolean shown(Activity a, String text) {
		// A real 5 s bound. Each round advances the main looper 10 ms and then sleeps 10 ms, so
		// work on other threads can post back.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// The ';' makes the match end where a shown text ends.
			if (texts(a.getWindow().getDecorView()).contains(text + ";"))
				return true;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return false;
	}

	/** A button in the footer of a settings page's list. */
	private View footerButton(SettingsActivity settings, Class<? extends Fragment> fragment, int id) {
		ListView list = page(settings, fragment);
		shadowOf(list).populateItems();
		// The footer is the list's last child once the rows are populated.
		return list.getChildAt(list.getChildCount() - 1).findViewById(id);
	}

	private JsonObject get(String path) throws Exception {
		JsonElement answer = request("GET", path, null, data().getString("DATA_API_KEY", ""));
		// Some paths answer with an array, such as the activities list; only its first element is
		// returned.
		return answer.isJsonArray() ? answer.getAsJsonArray().get(0).getAsJsonObject() : answer.getAsJsonObject();
	}

	/**
	 * Depth first in child order; returns the first view of the type, or null if the subtree has
	 * none.
	 */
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

	/** The texts shown in a view, each followed by ';'. */
	private static String texts(View v) {
		// Hidden or gone views and their whole subtrees add nothing. Any TextView, buttons and
		// inputs included, gives its own text and is not searched further.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			return ((TextView) v).getText() + ";";
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}
}
