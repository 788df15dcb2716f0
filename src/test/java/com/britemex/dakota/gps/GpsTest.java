/*
 * Drives the GPS recording flow end to end under Robolectric, from the Add screen through the
 * countdown, the recording screen and its recorder service, to the post screen, the feed and the
 * detail screens. Each test signs up a fresh user, then feeds simulated fixes through the shadow
 * LocationManager. The fix helper idles the main looper 10 s per fix, so the times and speeds the
 * screens show follow from the fix spacing. Started screens are opened from their intents.
 * openRecording creates the GpsRecorderService controller and registers its binder before the
 * screen binds. The service and recording fields it sets are used by later steps and by the @After
 * hook.
 */
package com.britemex.dakota.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.britemex.dakota.App;
import com.britemex.dakota.AppTest;
import com.britemex.dakota.R;
import com.britemex.dakota.activity.ActivityActivity;
import com.britemex.dakota.activity.ActivityDetailActivity;
import com.britemex.dakota.activity.ExerciseSelectionGPSActivity;
import com.britemex.dakota.activity.FullscreenMap;
import com.britemex.dakota.activity.GpsProgressActivity;
import com.britemex.dakota.activity.HomeAddActivity;
import com.britemex.dakota.activity.PostActivity;
import com.britemex.dakota.activity.SplitsActivity;
import com.britemex.dakota.activity.TestActivity;
import com.britemex.dakota.data.ActivityDetail;
import com.britemex.dakota.data.ActivityDetailLocal;
import com.britemex.dakota.data.TempMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** Record a GPS activity, save it and post it. */
public class GpsTest extends AppTest {
	private Application app;
	private LocationManager locationManager;
	/**
	 * Set by openRecording only when no recorder service is running, so a resumed recording keeps
	 * the same service object across screens.
	 */
	private ServiceController<GpsRecorderService> service;
	/**
	 * The latest recording screen's controller; tests pause, stop or recreate the screen through
	 * it.
	 */
	private ActivityController<GpsProgressActivity> recording;
	/** Where the next fix is taken, and its time: fixes come 10 s apart. */
	private double lat = 51.45, lon = -2.57;
	/**
	 * Starts at the wall clock in gpsOn and grows by 10 000 ms per fix, giving each Location its
	 * time stamp.
	 */
	private long fixTime;

	@Before
	public void gpsOn() {
		app = RuntimeEnvironment.getApplication();
		// Fine location permission and an enabled GPS provider are the state the recording screen
		// starts from; the third test turns the provider off itself to reach the 'GPS is disabled'
		// dialog.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		fixTime = System.currentTimeMillis();
	}

	/** The service's process ends with the test. */
	@After
	public void stopService() {
		// Destroyed only while running, which also keeps the null field untouched in tests that
		// never opened a recording through openRecording.
		if (GpsRecorderService.isRecordingServiceRunning(app)) service.destroy();
	}

	@Test
	public void recordingCountsDistanceTimeAndSpeedsAndPauseStopsTheClock() throws Exception {
		signUp("ann");
		GpsProgressActivity screen = startRecording();
		// Ten fixes 33.4 m and 10 s apart: 3.34 m/s is 12.0 km/h, which the top speed must show.
		for (int i = 0; i < 10; i++) fix(33.4, 0);
		settle(1200);
		String km = text(screen, R.id.distance);
		// The bounds allow for how many fixes count: nine gaps of 33.4 m give 0.3006 km, under the
		// 0.334 km that ten would give.
		assertTrue(km, Float.parseFloat(km) > 0.25f && Float.parseFloat(km) < 0.334f);
		int seconds = seconds(text(screen, R.id.time));
		// Ten fixes idle the main looper 10 s each, 100 s in all; the upper bound leaves room for
		// the time around them.
		assertTrue(seconds + " s", seconds >= 100 && seconds < 120);
		assertEquals("12.0", text(screen, R.id.topSpeed));
		assertTrue(Float.parseFloat(text(screen, R.id.avgSpeed)) > 8);
		// The 5 m is the accuracy every simulated fix carries.
		assertEquals("GPS good (5 m)", text(screen, R.id.gpsSignal));

		// paused: the clock stands and fixes count for nothing, nor does the way back to the
		// route on resuming
		screen.findViewById(R.id.pauseButton).performClick();
		settle(1200);
		assertEquals("Resume", text(screen, R.id.pauseButton));
		String time = text(screen, R.id.time);
		fix(500, 0);
		settle(1200);
		assertEquals(time, text(screen, R.id.time));
		assertEquals(km, text(screen, R.id.distance));
		screen.findViewById(R.id.pauseButton).performClick();
		// The first fix after resuming sits 500 m from the last counted one, and the unchanged
		// distance below shows that gap is not added.
		fix(0, 0);
		settle(1200);
		assertEquals("Pause", text(screen, R.id.pauseButton));
		// Resuming restarts the clock, so the shown time has moved past the paused value.
		assertNotEquals(time, text(screen, R.id.time));
		assertEquals(km, text(screen, R.id.distance));
	}

	@Test
	public void aSavedRecordingIsPostedWithItsGpxAndTheServersFiguresShow() throws Exception {
		signUp("bob");
		TempMenu.parseJsonToMenu();
		GpsProgressActivity screen = startRecording();
		// Each step is 33.4 m north and 10 m east or west, √(33.4² + 10²) ≈ 34.87 m, so the 1.324
		// km title matches about 38 such steps.
		for (int i = 0; i < 40; i++) fix(33.4, i % 2 == 0 ? 10 : -10);
		settle(1200);
		PostActivity post = save(screen);
		assertEquals("1.324km", post.getTitle().toString());

		post.findViewById(R.id.sportPanel).performClick();
		// The picker's intent is kept so that its result can be delivered back against it below.
		Intent pick = nextStarted(1000);
		ExerciseSelectionGPSActivity sports = open(ExerciseSelectionGPSActivity.class, pick);
		// The picker's list may not be filled at once, so the search for a view reading exactly
		// 'Cycling' is retried up to 40 times.
		for (int i = 0; i < 40 && !clickText(sports.getWindow().getDecorView(), "Cycling"); i++) settle(50);
		// The picker's result intent is handed to the post screen by hand, as if the picker had
		// returned.
		shadowOf(post).receiveResult(pick, Activity.RESULT_OK, shadowOf(sports).getResultIntent());
		assertEquals("Cycling", text(post, R.id.sportValue));
		post.getSupportActionBar().getCustomView().findViewById(R.id.saveButton).performClick();
		Intent next = nextStarted(3000);
		assertEquals(ActivityActivity.class.getName(), next.getComponent().getClassName());
		settle(1000);

		// the server measured the GPX: 40 fixes 10 s apart
		ListView list = (ListView) open(ActivityActivity.class, next).findViewById(android.R.id.list);
		settle(1500);
		assertEquals(1, list.getAdapter().getCount());
		ActivityDetail item = (ActivityDetail) list.getAdapter().getItem(0);
		assertEquals("recorded a gps training session", item.getText());
		// 40 fixes 10 s apart span 39 gaps, 390 s, shown as 6:30.
		assertEquals("1.32 km in 6:30", item.getAdditionalInformation());
		shadowOf(list).performItemClick(0);
		ActivityDetailActivity detail = open(ActivityDetailActivity.class, nextStarted(2000));
		settle(1500);
		assertEquals("1.32", text(detail, R.id.distanceKmValue));
		assertEquals("6:30", text(detail, R.id.timeValue));
		// Pace in decimal minutes per km: 390 s over 1.32 km is about 295 s per km, and 295 / 60 ≈
		// 4.92.
		assertEquals("4.92", text(detail, R.id.avgPace));
		detail.findViewById(R.id.splitsButton).performClick();
		TableLayout splits = (TableLayout) open(SplitsActivity.class, nextStarted(2000)).findViewById(R.id.tableSplits);
		assertEquals(3, splits.getChildCount());
		assertEquals("1.02", ((TextView) ((ViewGroup) splits.getChildAt(1)).getChildAt(2)).getText().toString());
	}

	@Test
	public void withGpsOffTheAddScreenSendsToSettingsAndThePostScreenResumesOrDeletes() throws Exception {
		signUp("cat");
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		HomeAddActivity add = addScreen();
		add.findViewById(R.id.startGpsButton).performClick();
		settle(200);
		Dialog off = ShadowDialog.getLatestDialog();
		assertEquals("GPS is disabled", ((TextView) off.findViewById(R.id.header)).getText().toString());
		off.findViewById(R.id.yesButton).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(1000).getAction());
		// Turned back on before recording, as if the user had enabled it in the settings screen.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		GpsProgressActivity screen = startRecording();
		for (int i = 0; i < 5; i++) fix(33.4, 0);
		PostActivity post = save(screen);
		// The record id of the post screen; resuming and saving again must reuse it.
		int id = post.getIntent().getIntExtra("ID", 0);
		String km = post.getTitle().toString();

		// Back, Resume: the same track goes on and is saved to the same record
		post.onBackPressed();
		settle(200);
		// noButton is Resume here; the recorder is still running, so openRecording keeps the
		// existing service instead of creating one.
		ShadowDialog.getLatestDialog().findViewById(R.id.noButton).performClick();
		screen = openRecording(nextStarted(1000));
		settle(1200);
		// The recording screen shows the distance without the 'km' suffix the post title carries.
		assertEquals(km.replace("km", ""), text(screen, R.id.distance));
		fix(33.4, 0);
		fix(33.4, 0);
		settle(1200);
		post = save(screen);
		assertEquals(id, post.getIntent().getIntExtra("ID", 0));
		// Two more fixes lengthen the track, so the title changes while the id stays.
		assertNotEquals(km, post.getTitle().toString());

		// Back, Delete: record and unfinished track go, the Add screen shows
		post.onBackPressed();
		settle(200);
		ShadowDialog.getLatestDialog().findViewById(R.id.maybeButton).performClick();
		Intent next = nextStarted(1000);
		assertEquals(HomeAddActivity.class.getName(), next.getComponent().getClassName());
		// Deleting removes both the stored record and the pending track kept for resuming.
		assertNull(App.get().getDatabase().getActivityDetail(id));
		assertNull(GpsRecorderService.getPendingTrack(app));
	}

	@Test
	public void anUnfinishedRecordingIsResumedAfterARestartOrErased() throws Exception {
		signUp("dan");
		GpsProgressActivity screen = startRecording();
		for (int i = 0; i < 5; i++) fix(33.4, 0);
		settle(1200);
		String km = text(screen, R.id.distance);
		// the screen is left and the app's process ends
		recording.pause().stop();
		// The pending track must outlive the destroyed service for the 'Unfinished Recording'
		// dialog below to appear.
		service.destroy();

		HomeAddActivity add = addScreen();
		add.findViewById(R.id.startGpsButton).performClick();
		settle(200);
		Dialog unfinished = ShadowDialog.getLatestDialog();
		assertEquals("Unfinished Recording", ((TextView) unfinished.findViewById(R.id.header)).getText().toString());
		unfinished.findViewById(R.id.yesButton).performClick();
		screen = openRecording(nextStarted(1000));
		settle(1200);
		// The unfinished dialog is still the latest one, so a resumed recording shows no
		// countdown.
		assertEquals(unfinished, ShadowDialog.getLatestDialog());
		assertEquals(km, text(screen, R.id.distance));
		// A resumed recording comes back running, not paused.
		assertEquals("Pause", text(screen, R.id.pauseButton));
		fix(33.4, 0);
		fix(33.4, 0);
		settle(1200);
		assertTrue(Float.parseFloat(text(screen, R.id.distance)) > Float.parseFloat(km));

		add = addScreen();
		add.findViewById(R.id.startGpsButton).performClick();
		settle(200);
		// noButton erases: the pending track is gone before the next screen opens.
		ShadowDialog.getLatestDialog().findViewById(R.id.noButton).performClick();
		Intent next = nextStarted(2000);
		assertNull(GpsRecorderService.getPendingTrack(app));
		openRecording(next);
		settle(300);
		// A fresh recording starts with the countdown dialog, found by its number view, and the
		// service has not started recording yet.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.number) != null);
		assertTrue(!service.get().isStarted());
	}

	@Test
	public void aPostThatFailedShowsRetryInTheFeedWhichPostsIt() throws Exception {
		signUp("eve");
		GpsProgressActivity screen = startRecording();
		for (int i = 0; i < 5; i++) fix(33.4, 0);
		PostActivity post = save(screen);
		int id = post.getIntent().getIntExtra("ID", 0);
		// Points the API property at the loopback address, where no server is expected to listen,
		// so the save's upload fails; it is restored once the failure is recorded.
		System.setProperty("dakota.api", "http://127.0.0.1:1");
		post.getSupportActionBar().getCustomView().findViewById(R.id.saveButton).performClick();
		Intent feedIntent = nextStarted(3000);
		// Waits up to 40 tries for the record to be marked failed; restoring the address earlier
		// could let the upload succeed.
		for (int i = 0; i < 40 && !App.get().getDatabase().getActivityDetail(id).hasUploadFailed(); i++) settle(100);
		System.setProperty("dakota.api", server.baseUrl());

		ActivityActivity feed = open(ActivityActivity.class, feedIntent);
		settle(1500);
		ListView list = (ListView) feed.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		// A failed upload stays in the feed as the local record type, with its failure header
		// shown.
		assertTrue(list.getAdapter().getItem(0) instanceof ActivityDetailLocal);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.uploadingFailedHeader).getVisibility());
		// Retrying with the real address posts it; the reopened feed then lists the server's
		// record type.
		row.findViewById(R.id.uploadRetry).performClick();
		settle(2000);

		feed = open(ActivityActivity.class, feedIntent);
		settle(1500);
		list = (ListView) feed.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(list.getAdapter().getItem(0) instanceof ActivityDetail);
	}

	@Test
	public void endingBeforeTheRecorderIsBoundNeitherSavesNorResumesAndTheScreenStays() throws Exception {
		signUp("gil");
		// With the service unbindable the screen never gets its recorder, so both End choices must
		// do nothing.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, GpsRecorderService.class));
		GpsProgressActivity screen = Robolectric.buildActivity(GpsProgressActivity.class).setup().get();
		// yesButton and noButton are tried in turn, each on a fresh End dialog; neither may finish
		// the screen or start another.
		for (int button : new int[] { R.id.yesButton, R.id.noButton }) {
			screen.findViewById(R.id.endButton).performClick();
			settle(300);
			ShadowDialog.getLatestDialog().findViewById(button).performClick();
		}
		assertTrue(!screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void aRecreatedRecordingScreenDropsItsEmptiedEndDialogAndKeepsTheCamerasPhoto() throws Exception {
		signUp("hal");
		// The device is made to report a camera before the recording screen opens.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		GpsProgressActivity screen = startRecording();
		screen.findViewById(R.id.endButton).performClick();
		settle(300);
		// Recreated with the End dialog open: afterwards the dialog fragment must be gone rather
		// than restored empty.
		recording.recreate();
		settle(300);
		assertNull(recording.get().getSupportFragmentManager().findFragmentByTag("ConfirmDialog"));

		// recreated while the camera is in front: as on a device, its result comes before the
		// recorder is bound again
		recording.get().findViewById(R.id.cameraButton).performClick();
		Intent camera = shadowOf(recording.get()).getNextStartedActivityForResult().intent;
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, GpsRecorderService.class));
		recording.recreate();
		shadowOf(recording.get()).receiveResult(camera, Activity.RESULT_OK, null);
		((List<?>) ReflectionHelpers.callInstanceMethod(Shadow.extract(InstrumentationRegistry.getInstrumentation()), "getUnbindableComponents")).clear();
		// The unbindable list was emptied through the shadow instrumentation just above, so this
		// pause and resume binds the recorder again.
		recording.pause().resume();
		settle(300);
		// The photo whose result came before binding was kept and reaches the service once bound.
		assertEquals(1, service.get().numPhotos());
	}

	@Test
	public void theMapScreensOpenWithTheirExtras() throws Exception {
		signUp("fay");
		// createLink builds the map screen's intent with a title and a number; the title becomes
		// the screen title.
		FullscreenMap map = open(FullscreenMap.class, FullscreenMap.createLink(app, "Morning run", 5));
		assertEquals("Morning run", map.getTitle().toString());
		assertTrue(map.findViewById(R.id.detailMap) != null);
		TestActivity test = open(TestActivity.class);
		assertTrue(test.findViewById(R.id.mapView) != null);
	}

	/** From the Add screen: the GPS button, the countdown, then 'Start now'. */
	private GpsProgressActivity startRecording() {
		addScreen().findViewById(R.id.startGpsButton).performClick();
		GpsProgressActivity screen = openRecording(nextStarted(2000));
		settle(300);
		Dialog countdown = ShadowDialog.getLatestDialog();
		TextView number = (TextView) countdown.findViewById(R.id.number);
		int secs = Integer.parseInt(number.getText().toString());
		// The countdown starts at 5 and may have ticked to 4 by the time it is read.
		assertTrue(secs == 5 || secs == 4);
		countdown.findViewById(R.id.addSecondsButton).performClick();
		settle(100);
		// The button adds five seconds, so 5 becomes 10.
		assertEquals(secs + 5, Integer.parseInt(number.getText().toString()));
		countdown.findViewById(R.id.startNowButton).performClick();
		settle(500);
		assertTrue(!countdown.isShowing());
		// Start now ends the countdown early and the service reports itself running.
		assertTrue(service.get().isRunning());
		return screen;
	}

	/** The Add screen, once its page has loaded. */
	private HomeAddActivity addScreen() {
		HomeAddActivity add = open(HomeAddActivity.class);
		// The page loads after the screen opens, so the GPS button is looked for up to 40 times.
		for (int i = 0; i < 40 && add.findViewById(R.id.startGpsButton) == null; i++) settle(50);
		return add;
	}

	/** End, then Save in the dialog: returns the post screen. */
	private PostActivity save(GpsProgressActivity screen) {
		screen.findViewById(R.id.endButton).performClick();
		settle(300);
		ShadowDialog.getLatestDialog().findViewById(R.id.yesButton).performClick();
		PostActivity post = open(PostActivity.class, nextStarted(2000));
		// Same wait for the post screen's content, up to 40 tries.
		for (int i = 0; i < 40 && post.findViewById(R.id.sportValue) == null; i++) settle(50);
		return post;
	}

	/**
	 * Opens the recording screen; Android creates the service as the screen starts it (unless it
	 * runs), and binds whoever binds it.
	 */
	private GpsProgressActivity openRecording(Intent screen) {
		assertEquals(GpsProgressActivity.class.getName(), screen.getComponent().getClassName());
		// The binder is registered before setup so the screen's bindService reaches this service
		// instance.
		if (!GpsRecorderService.isRecordingServiceRunning(app)) {
			service = Robolectric.buildService(GpsRecorderService.class).create();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsRecorderService.class),
					service.get().onBind(null));
		}
		recording = Robolectric.buildActivity(GpsProgressActivity.class, screen).setup();
		return recording.get();
	}

	/** A fix the given metres north and east of the last one, 10 s later. */
	private void fix(double north, double east) {
		// 111195 m per degree of latitude (6371 km × π / 180); a degree of longitude shrinks by
		// cos(lat), so east metres are divided by it as well, using the already moved latitude.
		lat += north / 111195.0;
		lon += east / 111195.0 / Math.cos(Math.toRadians(lat));
		fixTime += 10000;
		// Idling the main looper 10 s moves SystemClock with it, so the recorder sees the same 10
		// s between fixes that the fix times show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setAltitude(20);
		l.setTime(fixTime);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(l);
	}

	/** Seconds in an elapsed time shown as h:mm:ss. */
	private static int seconds(String time) {
		// '0:01:45' gives 105; a string with fewer than three parts throws.
		String[] parts = time.split(":");
		return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the tree depth first for a TextView reading exactly the given text, then clicks its
	 * nearest clickable ancestor, itself included, and returns that click's result; a match with
	 * no click listener above it lets the search go on.
	 */
	private static boolean clickText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
				if (p.hasOnClickListeners()) return p.performClick();
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}
}
