/*
 * Robolectric tests of the people screens: followers and following opened from a profile,
 * Discover's people tab, people search, and a name link in the activity feed. The app is signed in
 * as ann through signUp. Other accounts come from other, which posts to /users with first name
 * Test, so their rows read Test and the username. Follows are set up on the server with POST
 * /users/name/follow using an API key, and followingOf reads the server's answer back. Rows are
 * built straight from each list's adapter and clicked through performItemClick.
 */
package com.britemex.dakota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.britemex.dakota.AppTest;
import com.britemex.dakota.R;
import com.britemex.dakota.data.Profile;
import com.britemex.dakota.fragment.I2hPagedListFragmentAsync;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Followers, following, Discover's people tab, people search, and links to a profile. */
public class PeopleTest extends AppTest {

	@Test
	public void aProfilesFollowersAndFollowingOpenFromItsHeaderAndARowFollowsAndOpensThatProfile() throws Exception {
		// bob follows ann and ann follows carl, so ann has one follower and two people she follows
		// after she follows bob from the list.
		String ann = signUp("ann").get("api_key").getAsString();
		post("/users/ann/follow", "{}", other("bob"));
		// carl is created only to be followed; his key is not needed.
		other("carl");
		post("/users/carl/follow", "{}", ann);
		ProfileActivity profile = open(ProfileActivity.class);
		settle(1500);

		profile.findViewById(R.id.layoutFollowersHeader).performClick();
		FollowersActivity followers = open(FollowersActivity.class, nextStarted(1000));
		settle(1000);
		assertEquals("Followers", followers.getTitle().toString());
		View bob = row(followers, 0);
		assertEquals("Test bob", text(bob, R.id.textUsername));
		bob.findViewById(R.id.buttonFollowing).performClick();
		settle(1000);
		assertEquals(View.VISIBLE, bob.findViewById(R.id.textViewFollowing).getVisibility());
		// The server's profile of bob must now report that ann follows him.
		assertEquals("true", followingOf(ann, "bob"));
		clickRow(followers, 0);
		assertEquals("bob", nextStarted(1000).getStringExtra("Username"));

		profile.findViewById(R.id.layoutFollowingHeader).performClick();
		FollowingActivity following = open(FollowingActivity.class, nextStarted(1000));
		settle(1000);
		// The following list holds carl and bob, with carl as the first row, already marked as
		// followed.
		List<Profile> list = following.getFragment().getList();
		assertEquals(2, list.size());
		assertEquals("Test carl", text(row(following, 0), R.id.textUsername));
		assertEquals(View.VISIBLE, row(following, 0).findViewById(R.id.textViewFollowing).getVisibility());
	}

	@Test
	public void discoverShowsFeaturedAndAllPeopleFollowsOneAndSearchFindsByPartOfANameOrNothing() throws Exception {
		String ann = signUp("ann").get("api_key").getAsString();
		other("bob");
		other("carl");
		DiscoverActivity discover = open(DiscoverActivity.class);
		ViewPager pager = (ViewPager) discover.findViewById(R.id.pager);
		// The people tab is page 1 of the Discover pager. Its featured pager has two pages, and
		// its list holds all three users.
		pager.setCurrentItem(1);
		settle(1500);
		DiscoverActivity.ProfileListFragmentImp people = null;
		for (Fragment f : discover.getSupportFragmentManager().getFragments()) {
			if (f instanceof DiscoverActivity.ProfileListFragmentImp)
				people = (DiscoverActivity.ProfileListFragmentImp) f;
		}
		assertEquals(2, people.pager.getAdapter().getCount());
		assertEquals(3, people.getList().size());
		ListView list = people.getListView();
		// Item 1 after the header rows is bob. The row is built by the adapter with no recycled
		// view, so it does not depend on layout.
		View bob = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
		assertEquals("Test bob", text(bob, R.id.textUsername));
		bob.findViewById(R.id.buttonFollowing).performClick();
		settle(1000);
		assertEquals("true", followingOf(ann, "bob"));

		SearchView search = (SearchView) discover.findViewById(R.id.menu_search);
		// Of ann, bob and carl, the query ar matches only carl. The query travels to the results
		// screen as the Query extra.
		search.setQuery("ar", true);
		Intent found = nextStarted(1000);
		assertEquals("ar", found.getStringExtra("Query"));
		ProfileListSearchActivity results = open(ProfileListSearchActivity.class, found);
		settle(1000);
		assertEquals(1, results.getFragment().getList().size());
		assertEquals("Test carl", text(row(results, 0), R.id.textUsername));
		clickRow(results, 0);
		assertEquals("carl", nextStarted(1000).getStringExtra("Username"));

		ProfileListSearchActivity none = open(ProfileListSearchActivity.class,
				ProfileListSearchActivity.createLink(RuntimeEnvironment.getApplication(), "zzz"));
		settle(1000);
		assertEquals(0, none.getFragment().getList().size());
		// With no match, the list is empty and its first row is a plain TextView reading No
		// results.
		assertEquals("No results", ((TextView) row(none, 0)).getText().toString());
	}

	@Test
	public void aUsersNameLinkInAnActivityTextOpensTheirProfile() throws Exception {
		// ann follows bob, then bob logs a session for exercise 68 with a distance of 5 and a time
		// of 1500, so ann's feed shows it as the first row.
		String ann = signUp("ann").get("api_key").getAsString();
		String bob = other("bob");
		post("/users/bob/follow", "{}", ann);
		post("/training_sessions", "{\"training_session\":{\"training_logs_attributes\":"
				+ "[{\"exercise_id\":68,\"distance\":5,\"time\":1500}]}}", bob);
		ActivityActivity feed = open(ActivityActivity.class, ActivityActivity.createLink(RuntimeEnvironment.getApplication()));
		settle(1500);
		// The action text holds a clickable span on bob's name. Clicking it starts an intent for
		// the app's own users URI.
		TextView action = (TextView) ((ListView) feed.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.action);
		Spanned text = (Spanned) action.getText();
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(action);
		Intent link = nextStarted(1000);
		assertEquals(Uri.parse("com.britemex.dakota://users/bob"), link.getData());

		// The link screen finishes itself and starts the profile for the user in the URI.
		LinkInteceptorActivity interceptor = open(LinkInteceptorActivity.class, link);
		assertTrue(interceptor.isFinishing());
		ProfileActivity profile = open(ProfileActivity.class, nextStarted(1000));
		settle(1500);
		assertEquals("Test bob", ((TextView) profile.findViewById(R.id.textName)).getText().toString());
	}

	/** Whether the owner of apiKey follows username, as the server's profile of username says. */
	private String followingOf(String apiKey, String username) throws Exception {
		// Returned as the server's JSON value turned into a string, so callers compare it with
		// true.
		return request("GET", "/users/" + username, null, apiKey).getAsJsonObject().get("following").getAsString();
	}

	/** The list's row for its item at index, as the screen's adapter makes it. */
	private static View row(Activity screen, int index) {
		// The adapter's positions include the header rows, so index counts items after the
		// headers.
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
	}

	private static void clickRow(Activity screen, int index) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// The adapter position is also used as the child index, which matches only while the list
		// shows its first row at the top.
		int position = list.getHeaderViewsCount() + index;
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Another user on the server; returns their API key. */
	private String other(String username) throws Exception {
		// Posts the new user with no key. The first name Test and the last name equal to the
		// username give the shown name Test and the username.
		return post("/users", "{\"user\":{\"username\":\"" + username + "\",\"email\":\"" + username + "@example.com\","
				+ "\"first_name\":\"Test\",\"last_name\":\"" + username + "\",\"password\":\"secret1\"}}", null)
				.get("api_key").getAsString();
	}
}
