/*
 * Tests profiles, the recent feed, an activity's detail, comments, encouragements, splits and
 * swipe-to-delete against the test server. The signed-up user is on the device; the other user
 * exists only on the server. The helpers other, session and gpsSession create that data directly
 * through server requests. The tests then open the screens, drive them with clicks and with
 * gestures built by swipe and pull, and compare the text shown with what request reads back from
 * the server.
 */
package com.britemex.dakota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britemex.dakota.AppTest;
import com.britemex.dakota.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** Profiles, feeds, an activity's detail, comments and encouragements, splits. */
public class ProfilesTest extends AppTest {

	@Test
	public void ownProfileShowsStatsAndFeedAndAnotherUserIsUnfollowedAndFollowedFromAFeedRow() throws Exception {
		// ann is the device's signed-in user; bob is created only on the server and has his own
		// key.
		String ann = signUp("ann").get("api_key").getAsString();
		String bob = other("bob");
		session(ann, 5);
		session(bob, 3);
		// ann follows bob, so his sessions appear in her recent feed.
		post("/users/bob/follow", "{}", ann);

		ProfileActivity own = open(ProfileActivity.class);
		settle(2000);
		assertEquals("Test ann", text(own, R.id.textName));
		assertEquals("1", text(own, R.id.numberTrainingSessions));
		assertEquals("1", text(own, R.id.numberFollowing));
		// Own profile hides the follow button layout.
		assertEquals(View.GONE, own.findViewById(R.id.layoutFollowing).getVisibility());
		ListView ownFeed = list(own);
		// Header rows are subtracted so that only activity rows are counted.
		assertEquals(1, ownFeed.getAdapter().getCount() - ownFeed.getHeaderViewsCount());
		assertTrue(text(ownFeed.getAdapter().getView(1, null, ownFeed), R.id.action).contains("Running"));

		// bob's row in the recent feed leads to his profile
		ActivityActivity feed = openFeed();
		((View) list(feed).getChildAt(0).findViewById(R.id.img).getParent()).performClick();
		Intent link = nextStarted(1000);
		assertEquals("bob", link.getStringExtra("Username"));
		ProfileActivity profile = open(ProfileActivity.class, link);
		settle(2000);
		assertEquals("1", text(profile, R.id.numberFollowers));
		View button = profile.findViewById(R.id.buttonFollowing);
		// The "following" label shows because ann follows bob.
		assertEquals(View.VISIBLE, button.findViewById(R.id.textViewFollowing).getVisibility());

		button.performClick();
		settle(1000);
		// One tap unfollows on the server at once, but the follower count on screen changes only
		// after the pull refresh below.
		assertEquals(0, followers("bob", ann));
		assertEquals(View.VISIBLE, button.findViewById(R.id.textViewFollow).getVisibility());
		pull(profile);
		assertEquals("0", text(profile, R.id.numberFollowers));

		// The button is looked up again after the refresh has redrawn the profile.
		profile.findViewById(R.id.buttonFollowing).performClick();
		settle(1000);
		assertEquals(1, followers("bob", ann));
		pull(profile);
		assertEquals("1", text(profile, R.id.numberFollowers));
	}

	@Test
	public void theRecentFeedPagesOnScrollAndPullsNewActivitiesOnRefresh() throws Exception {
		String ann = signUp("ann").get("api_key").getAsString();
		// Twelve sessions of 1 to 12 km; the feed's first page holds ten of them.
		for (int i = 0; i < 12; i++)
			session(ann, 1 + i);
		ActivityActivity feed = openFeed();
		ActivityActivity.ActivityFragmentImp fragment = feed.getFragment();
		assertEquals(10, fragment.getList().size());

		session(ann, 20);
		pull(feed);
		assertEquals(11, fragment.getList().size());
		// 20 km × 300 s = 6000 s, shown as 1:40:00.
		assertEquals("20.00 km in 1:40:00", fragment.getList().get(10).getAdditionalInformation());

		ListView list = list(feed);
		// Scrolls 40 px at a time, up to 100 times, until the next page brings the total to 13 (12
		// + 1).
		for (int i = 0; i < 100 && fragment.getList().size() < 13; i++) {
			list.scrollListBy(40);
			settle(50);
		}
		settle(1000);
		assertEquals(13, fragment.getList().size());
	}

	@Test
	public void anActivitysDetailShowsStatsGraphsAndLastThreeCommentsAndStaysEncouragedWhenEncouragedAgain() throws Exception {
		String ann = signUp("ann").get("api_key").getAsString();
		String bob = other("bob");
		post("/users/bob/follow", "{}", ann);
		// 2.5 km gives points 0 to 25 at 30 s each, so the last point is at 750 s, which is 12:30.
		gpsSession(bob, 2.5);
		int id = firstActivity(bob).get("id").getAsInt();
		for (int i = 1; i <= 4; i++)
			post("/activities/" + id + "/comments", "{\"comment\":{\"content\":\"c" + i + "\"}}", bob);

		ActivityActivity feed = openFeed();
		ActivityDetailActivity detail = openDetail(feed);
		assertEquals("2.50", text(detail, R.id.distanceKmValue));
		assertEquals("12:30", text(detail, R.id.timeValue));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.paceGraphHolder).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.elevationGraphHolder).getVisibility());
		ViewGroup panel = (ViewGroup) detail.findViewById(R.id.panelComments);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < panel.getChildCount(); i++) {
			// The tag marks the comment rows apart from the panel's other children.
			if ("CommentList".equals(panel.getChildAt(i).getTag()))
				shown.append(text(panel.getChildAt(i), R.id.textComment));
		}
		assertEquals("c2c3c4", shown.toString());
		assertEquals("4 comments", text(panel, R.id.numComments));

		detail.findViewById(R.id.encourageButton).performClick();
		settle(1000);
		assertEquals("Encouraged", text(detail, R.id.encourageButton));
		// Encouragement is read from ann's feed, where bob's activity is first.
		assertEquals(1, firstActivity(ann).get("encouragements_count").getAsInt());

		// the feed's row still offers it: the server answers 'already' and the row stays encouraged
		View row = list(feed).getChildAt(0);
		row.findViewById(R.id.encourageButton).performClick();
		settle(1000);
		assertEquals("Encouraged", text(row, R.id.encourageButton));
		assertEquals(1, firstActivity(ann).get("encouragements_count").getAsInt());
	}

	@Test
	public void aCommentIsPostedShownAndCountedBackInTheFeedButAnEmptyOneIsNotSent() throws Exception {
		String ann = signUp("ann").get("api_key").getAsString();
		session(ann, 5);
		ActivityActivity feed = openFeed();
		list(feed).getChildAt(0).findViewById(R.id.commentButton).performClick();
		Intent request = nextStarted(1000);
		// Built by hand so the screen can be finished and its result handed back to the feed
		// below.
		CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, request).setup().get();
		settle(1000);
		EditText edit = (EditText) screen.findViewById(R.id.editCommentText);
		edit.requestFocus();
		// Focus is set on both the view and the shadow so the screen sees the edit text as
		// focused.
		shadowOf(screen).setCurrentFocus(edit);

		// An empty comment shows the blank-comment message, and nothing reaches the server.
		screen.findViewById(R.id.btnPostComment).performClick();
		settle(500);
		assertTrue(shows(screen.getWindow().getDecorView(), "Comments cannot be blank"));
		assertEquals(0, firstActivity(ann).get("comments_count").getAsInt());

		edit.setText("Well run");
		screen.findViewById(R.id.btnPostComment).performClick();
		settle(1000);
		assertEquals(1, firstActivity(ann).get("comments_count").getAsInt());
		ListView comments = list(screen);
		// The first row after the headers is the new comment.
		assertEquals("Well run", text(comments.getAdapter().getView(comments.getHeaderViewsCount(), null, comments), R.id.textComment));
		assertEquals("1 comment", text(screen, R.id.numComments));

		screen.finish();
		// Robolectric does not deliver activity results between screens, so the result code and
		// intent are passed to the feed by hand.
		shadowOf(feed).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		settle(500);
		assertEquals("1 comment", text(list(feed).getChildAt(0), R.id.numComments));
	}

	@Test
	public void theSplitsTableOfAGpsSessionHasARowPerKilometre() throws Exception {
		// Points 0 to 25 about 100 m apart make 2.5 km: splits of 1, 1 and 0.5 km.
		gpsSession(signUp("ann").get("api_key").getAsString(), 2.5);
		ActivityDetailActivity detail = openDetail(openFeed());
		detail.findViewById(R.id.splitsButton).performClick();
		SplitsActivity splits = open(SplitsActivity.class, nextStarted(1000));
		ViewGroup table = (ViewGroup) splits.findViewById(R.id.tableSplits);
		// A header row plus three split rows.
		assertEquals(4, table.getChildCount());
		View first = table.getChildAt(1), last = table.getChildAt(3);
		assertEquals("1", text(first, R.id.splitText));
		assertEquals("1.00", text(first, R.id.distanceText));
		// Ten 30 s gaps make 300 s for the first kilometre, shown as 5:00; the last half kilometre
		// is five gaps, 150 s, shown as 2:30.
		assertEquals("5:00", text(first, R.id.timeText));
		assertEquals("0.50", text(last, R.id.distanceText));
		assertEquals("2:30", text(last, R.id.timeText));
	}

	@Test
	public void swipingAwayOwnActivityDeletesItOnTheServerOnceTheUndoIsGoneButAnotherUsersRowStays() throws Exception {
		String ann = signUp("ann").get("api_key").getAsString();
		String bob = other("bob");
		post("/users/bob/follow", "{}", ann);
		session(ann, 5);
		session(bob, 3);
		ActivityActivity feed = openFeed();
		ListView list = list(feed);

		// Row 0 is bob's, which cannot be removed, so both rows stay.
		swipe(list, 0);
		assertEquals(2, feed.getFragment().getList().size());

		// Row 1 is ann's: it leaves the list at once, but the server still has both activities
		// until the undo period ends.
		swipe(list, 1);
		assertEquals(1, feed.getFragment().getList().size());
		assertEquals(2, request("GET", "/activities", null, ann).getAsJsonArray().size());
		// Waits out the undo, after which the delete is sent.
		settle(5500);
		JsonArray left = request("GET", "/activities", null, ann).getAsJsonArray();
		assertEquals(1, left.size());
		assertEquals("bob", left.get(0).getAsJsonObject().get("username").getAsString());
	}

	private ActivityActivity openFeed() {
		ActivityActivity feed = open(ActivityActivity.class, ActivityActivity.createLink(RuntimeEnvironment.getApplication()));
		settle(1500);
		return feed;
	}

	/** Taps the feed's first row and opens the detail it links to. */
	private ActivityDetailActivity openDetail(ActivityActivity feed) {
		ListView list = list(feed);
		// The item id is passed along with the row, as a real tap would.
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		ActivityDetailActivity detail = open(ActivityDetailActivity.class, nextStarted(1000));
		settle(1500);
		return detail;
	}

	/** A finger dragging the list's row sideways across the screen. */
	private void swipe(ListView list, int row) {
		View child = list.getChildAt(row);
		// The drag runs along the row's vertical centre, starting 10 px from the left.
		float y = child.getTop() + child.getHeight() / 2f, x = 10;
		long t = SystemClock.uptimeMillis();
		float[] xs = { x, x + 30, x + 150, x + 280, x + 280 };
		for (int i = 0; i < xs.length; i++) {
			// The first event is DOWN, the last is UP at the final x, and the ones between are
			// MOVE, which gives a 280 px drag over 120 ms.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// All events share down time t; each is 30 ms after the one before, with no meta
			// state.
			MotionEvent e = MotionEvent.obtain(t, t + i * 30, action, xs[i], y, 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
		settle(500);
	}

	/** The caller's newest activity in their feed, as the server has it. */
	private JsonObject firstActivity(String apiKey) throws Exception {
		return request("GET", "/activities", null, apiKey).getAsJsonArray().get(0).getAsJsonObject();
	}

	/** How many followers the server counts for username. */
	private int followers(String username, String apiKey) throws Exception {
		return request("GET", "/users/" + username, null, apiKey).getAsJsonObject()
				.getAsJsonObject("stats").get("followers").getAsInt();
	}

	/** Whether a view under root shows the text (a crouton, for one). */
	private static boolean shows(View root, String text) {
		// Searches depth-first and stops at the first TextView whose text matches exactly.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return true;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (shows(((ViewGroup) root).getChildAt(i), text))
					return true;
			}
		}
		return false;
	}

	private static ListView list(Activity screen) {
		return (ListView) screen.findViewById(android.R.id.list);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The user's pull-to-refresh gesture: a long drag down over the list, then let go. */
	private void pull(Activity screen) {
		View layout = screen.findViewById(R.id.ptr_layout);
		long t = SystemClock.uptimeMillis();
		// Starts near the top at the horizontal centre, moves 40 px and then 300 px down, and lets
		// go at 300 px.
		float x = layout.getWidth() / 2f, y = 20;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] ys = { y, y + 40, y + 300, y + 300 };
		for (int i = 0; i < actions.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], x, ys[i], 0);
			layout.dispatchTouchEvent(e);
			e.recycle();
		}
		// Waits for the refresh the gesture starts to finish loading.
		settle(1500);
	}

	/** Another user on the server; returns their API key. */
	private String other(String username) throws Exception {
		// Signs up with no key; the returned api_key is how the tests act as this user.
		return post("/users", "{\"user\":{\"username\":\"" + username + "\",\"email\":\"" + username + "@example.com\","
				+ "\"first_name\":\"Test\",\"last_name\":\"" + username + "\",\"password\":\"secret1\"}}", null)
				.get("api_key").getAsString();
	}

	/** A run of km kilometres at 5 minutes a kilometre, posted as the owner of apiKey. */
	private JsonObject session(String apiKey, double km) throws Exception {
		// The time is km × 300 truncated to whole seconds; 5 km gives 1500 s.
		return post("/training_sessions", "{\"training_session\":{\"training_logs_attributes\":"
				+ "[{\"exercise_id\":68,\"distance\":" + km + ",\"time\":" + (int) (km * 300) + "}]}}", apiKey);
	}

	/** A GPS run going north about km kilometres, a point every 100 m and 30 s, climbing 1 m a point. */
	private JsonObject gpsSession(String apiKey, double km) throws Exception {
		StringBuilder gpx = new StringBuilder("<gpx version='1.1'><trk><trkseg>");
		// Points 0 to km × 10 inclusive; each 0.0009° of latitude is about 100 m, so 2.5 km gives
		// 26 points.
		for (int i = 0; i <= km * 10; i++) {
			// Locale.ROOT keeps the dot in the latitude. Point i is at minute i/2 and second
			// (i%2)×30, that is, 30 s after the one before, at an elevation of 10 + i m.
			gpx.append(String.format(Locale.ROOT, "<trkpt lat='%.4f' lon='0.0'><ele>%d</ele><time>2024-05-01T08:%02d:%02dZ</time></trkpt>",
					51.0 + i * 0.0009, 10 + i, i / 2, (i % 2) * 30));
		}
		gpx.append("</trkseg></trk></gpx>");
		return post("/training_sessions", "{\"training_session\":{\"training_logs_attributes\":"
				+ "[{\"exercise_id\":68,\"raw_data\":\"" + gpx + "\"}]}}", apiKey);
	}
}
