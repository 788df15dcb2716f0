/*
 * Checks where Start routes a user: with no key to the carousel and its two buttons, with a stored
 * key to the profile, even when a saved crash report is waiting. It also checks that a screen
 * needing login sends a keyless user back to Start, and that each drawer entry starts its screen.
 */
package com.britemex.dakota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.britemex.dakota.App;
import com.britemex.dakota.AppTest;
import com.britemex.dakota.R;

import org.junit.Test;

/** The start, the landing carousel, the login guard and the drawer. */
public class StartTest extends AppTest {

	@Test
	public void withNoKeyTheSplashShowsTheVersionThenTheCarousel() {
		Start start = open(Start.class);
		// The splash shows the app's version label before moving on.
		assertEquals("1.0", ((TextView) start.findViewById(R.id.version)).getText().toString());
		assertEquals(SplashPagerActivity.class.getName(), nextStarted(5000).getComponent().getClassName());

		SplashPagerActivity carousel = open(SplashPagerActivity.class);
		ViewPager pager = (ViewPager) carousel.findViewById(R.id.pager);
		// The carousel has three pages, and the last one, index 2, can be reached.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		assertEquals(2, pager.getCurrentItem());

		carousel.findViewById(R.id.btnLogIn).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(1000).getComponent().getClassName());
		carousel.findViewById(R.id.btnNewUser).performClick();
		assertEquals(RegisterChoiceActivity.class.getName(), nextStarted(1000).getComponent().getClassName());
	}

	@Test
	public void withAStoredKeyStartOpensTheProfile() throws Exception {
		// signUp leaves a stored key, which decides the route.
		signUp("ann");
		open(Start.class);
		assertEquals(ProfileActivity.class.getName(), nextStarted(5000).getComponent().getClassName());
	}

	@Test
	public void aSavedCrashReportThatCannotBeSentDoesNotHoldUpTheNextStart() throws Exception {
		signUp("cy");
		open(Start.class);
		assertEquals(ProfileActivity.class.getName(), nextStarted(5000).getComponent().getClassName());
		// What the drawer's Send log entry does: a report saved for HockeyApp, sent on the next start.
		App.get().logException(new Exception("Log sent"));
		// Exactly one report file, ending in ".stacktrace", sits in the files directory before the
		// next start.
		assertEquals(1, App.get().getFilesDir().list((dir, name) -> name.endsWith(".stacktrace")).length);
		open(Start.class);
		// Start still reaches the profile within the same 5 s with the report present.
		assertEquals(ProfileActivity.class.getName(), nextStarted(5000).getComponent().getClassName());
	}

	@Test
	public void aScreenThatNeedsLoginSendsAUserWithNoKeyToStart() {
		// There is no signUp here, so no key is stored.
		SettingsActivity screen = open(SettingsActivity.class);
		assertEquals(Start.class.getName(), nextStarted(1000).getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void eachDrawerEntryStartsItsScreenOnceTheDrawerHasClosed() throws Exception {
		signUp("bob");
		HomeAddActivity screen = open(HomeAddActivity.class);
		DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
		int[] entries = { R.id.leftMenuProfile, R.id.leftMenuAddActivity, R.id.leftMenuViewRecent,
				R.id.leftMenuDiscover, R.id.leftMenuSettings, R.id.leftMenuProgress };
		Class<?>[] screens = { ProfileActivity.class, HomeAddActivity.class, ActivityActivity.class,
				DiscoverActivity.class, SettingsActivity.class, ProgressActivity.class };
		// Entries and screens are matched by index, and each round opens the drawer again.
		for (int i = 0; i < entries.length; i++) {
			openDrawer(screen);
			screen.findViewById(entries[i]).performClick();
			// The screen is started only after the drawer's close has run, so the animation must
			// finish before the check.
			animate(drawer);
			assertEquals(screens[i].getName(), nextStarted(2000).getComponent().getClassName());
		}
	}
}
