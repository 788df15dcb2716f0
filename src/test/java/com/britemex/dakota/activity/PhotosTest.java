/*
 * Tests a recorded session's photos end to end through Robolectric, against the server that
 * AppTest provides. In the first test, the post screen's camera button opens the photo grid, which
 * takes one image from MediaStoreProvider and one from a camera capture and then removes one. The
 * other tests check the upload and the server's images. recordSession drives the GPS recorder
 * service with simulated fixes to make the local session that post and the post screen open. post
 * waits until an upload service has been started, and runUploads then takes each started intent
 * off the queue and runs it. connection changes the shadowed network state between those runs, so
 * queued photos wait and then retry.
 */
package com.britemex.dakota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.britemex.dakota.App;
import com.britemex.dakota.AppTest;
import com.britemex.dakota.Const;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.gps.GpsRecorderService;
import com.britemex.dakota.services.UploadImageIntentService;
import com.google.gson.JsonObject;
import com.ixdedor.util.image.ImageFrame;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import javax.imageio.ImageIO;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/** Photos of a session, their upload in the background, and images from the server. */
public class PhotosTest extends AppTest {

	@Test
	public void addAPhotoFromTheGalleryAndOneFromTheCameraRemoveOneThePostScreenCountsOne() throws Exception {
		signUp("pia");
		// Built with a controller rather than open, so the test can send the screen to the
		// background while the photo grid is open and resume it later to see the updated count.
		ActivityController<PostActivity> postScreen = Robolectric.buildActivity(PostActivity.class,
				PostActivity.createLink(RuntimeEnvironment.getApplication(), recordSession(), "Run")).setup();
		settle(500);
		PostActivity post = postScreen.get();
		post.findViewById(R.id.cameraButton).performClick();
		// The camera button starts the photo grid; its intent is kept so that open can launch that
		// screen below.
		Intent next = nextStarted(2000);
		// Pausing and stopping here, then starting and resuming the screen below, runs the post
		// screen's lifecycle again so its count is read after the grid finishes.
		postScreen.pause().stop();
		// Set before the grid opens; the camera step below takes its camera intent from the
		// chooser's initial intents.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		PhotoViewActivity photos = open(PhotoViewActivity.class, next);
		settle(500);

		// The provider answers every query with this path, so the content URI delivered below
		// resolves to this 64x48 image.
		MediaStoreProvider.picked = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg"), 64, 48).getPath();
		ShadowActivity.IntentForResult chooser = tapAddCell(photos);
		shadowOf(photos).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		chooser = tapAddCell(photos);
		// The first initial intent of the chooser is the camera one; its EXTRA_OUTPUT is the file
		// URI the app will read, so the test writes the captured image there itself.
		Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 64, 48);
		// The camera result has no data intent, unlike the gallery result above, which carries a
		// content URI.
		shadowOf(photos).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		GridView grid = (GridView) photos.findViewById(R.id.gridView);
		// Three cells: the picked photo, the captured photo and the trailing add cell that
		// tapAddCell taps.
		assertEquals(3, grid.getAdapter().getCount());

		photos.findViewById(R.id.editButton).performClick();
		// Robolectric lays out no grid children on its own; populateItems creates them so
		// getChildAt works.
		shadowOf(grid).populateItems();
		grid.getChildAt(0).findViewById(R.id.imageFrame).performClick();
		ActionMode mode = photos.getFragment().mActionMode;
		// The leading space is part of the title as the screen sets it.
		assertEquals(" 1 photo selected", mode.getTitle().toString());
		// Finishing the action mode with Done removes the selected photo and closes the grid, so
		// one photo is left for the post screen.
		mode.getMenu().performIdentifierAction(R.id.photo_done, 0);
		assertTrue(photos.isFinishing());
		postScreen.start().resume();
		settle(300);
		// The camera button shows the photo count: two were added and one was removed.
		assertEquals("1", ((TextView) post.findViewById(R.id.cameraButton)).getText().toString());
	}

	@Test
	public void postingUploadsTheResizedPhotoToTheSessionAndItsDetailLoadsItFromTheServer() throws Exception {
		signUp("pia");
		post(recordSession(jpeg(new File(Const.getBritemexGalleryDir(), "run.jpg"), 3000, 2000)));
		runUploads();
		ImageFrame photo = detailPhoto();
		// The server URL shows the photo came back from the server. For the width check below:
		// 3000 halves to 1500, still over 1280, then to 750, and the height goes 2000, 1000, 500.
		assertTrue(photo.getImageView().getUrl().startsWith(server.baseUrl() + "/images/"));
		// resized by halves to fit 1280x1280 before the upload
		assertEquals(750, ((CacheableBitmapDrawable) photo.getDrawable()).getOriginalDimensions().getX());
	}

	@Test
	public void aPhotoWaitsForAConnectionAndIsDroppedAfterRepeatedFailures() throws Exception {
		String key = signUp("pia").get("api_key").getAsString();
		File run = jpeg(new File(Const.getBritemexGalleryDir(), "run.jpg"), 64, 48);
		post(recordSession(run));
		// With no connection, the upload run below leaves the server without the photo, and the
		// photo stays queued.
		connection(false);
		runUploads();
		assertEquals(0, latestActivity(key).getAsJsonArray("photos").size());
		// Turning Wi-Fi on broadcasts the change, which is what lets the next run find an upload
		// to start.
		connection(true);
		// until the upload runs, the session's detail shows the waiting photo from its file
		ImageFrame waiting = detailPhoto();
		assertEquals("file://" + run.getPath(), waiting.getImageView().getUrl());
		assertNotNull(waiting.getDrawable());
		runUploads();
		assertEquals(1, latestActivity(key).getAsJsonArray("photos").size());

		// the session is deleted elsewhere, so each upload of its next photo is refused
		post(recordSession(jpeg(new File(Const.getBritemexGalleryDir(), "run2.jpg"), 64, 48)));
		// The session is removed on the server with the user's own key, so every upload of
		// run2.jpg to it fails.
		request("DELETE", "/activities/" + latestActivity(key).get("id").getAsInt(), null, key);
		// Each pass is one failed attempt; the photo stays queued until the attempt limit is used
		// up. connection(true) broadcasts again so the next attempt is started.
		for (int i = 0; i < Const.UPLOAD_ATTEMPTED_BEFORE_FAILING; i++) {
			runUploads();
			assertEquals(1, App.get().getDatabase().getAllPhotosToUpload().size());
			connection(true);
		}
		// One more run past the limit drops the photo from the queue.
		runUploads();
		assertEquals(0, App.get().getDatabase().getAllPhotosToUpload().size());
	}

	@Test
	public void aProfilePictureSetOnTheServerShowsOnTheProfileAndInTheDrawer() throws Exception {
		String key = signUp("pia").get("api_key").getAsString();
		File face = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg"), 40, 40);
		// The image goes to the server as the Base64 of the JPEG's bytes inside the user JSON.
		request("PUT", "/users/pia", "{\"user\":{\"image\":\"" + Base64.getEncoder().encodeToString(Files.readAllBytes(face.toPath())) + "\"}}", key);
		// Logging out and back in makes the app load the profile again after the server-side
		// change.
		UserAction.get().logout();
		LoginActivity login = open(LoginActivity.class);
		((TextView) login.findViewById(R.id.editPassword)).setText("secret1");
		login.findViewById(R.id.btnLogIn).performClick();
		ProfileActivity profile = open(ProfileActivity.class, nextStarted(5000));
		settle(2000);
		// Checks the profile picture and the drawer image alike: each must load from the server's
		// image path and show a drawable.
		for (int id : new int[] { R.id.profilePic, R.id.imgProfile }) {
			ImageFrame frame = (ImageFrame) profile.findViewById(id);
			assertTrue(frame.getImageView().getUrl().startsWith(server.baseUrl() + "/images/"));
			assertNotNull(frame.getDrawable());
		}
	}

	/** Taps the grid's trailing add cell and returns the chooser it starts. */
	private ShadowActivity.IntentForResult tapAddCell(PhotoViewActivity photos) {
		GridView grid = (GridView) photos.findViewById(R.id.gridView);
		shadowOf(grid).populateItems();
		grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.imageFrame).performClick();
		ShadowActivity.IntentForResult chooser;
		// Takes started activities off the queue until a chooser shows up, skipping any others; if
		// the queue runs out, chooser is null and the assert fails.
		do {
			chooser = shadowOf(photos).getNextStartedActivityForResult();
		} while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.intent.getAction()));
		assertNotNull(chooser);
		return chooser;
	}

	/** The device's media store: a picked image's file, and the scan of a file the camera will write. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static, because the test sets it before Robolectric creates the provider instance.
		 */
		static String picked;
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// One row with one value, whatever the URI, selection or sort, so it answers a query
			// for a single column such as a file path.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { picked });
			return c;
		}
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Returns the file URI of the path given as arg under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Writes are ignored: nothing is stored and no rows count as changed.
		 */
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Posts the recorded session from its post screen. */
	private void post(int id) {
		PostActivity post = open(PostActivity.class, PostActivity.createLink(RuntimeEnvironment.getApplication(), id, "Run"));
		settle(300);
		post.findViewById(R.id.saveButton).performClick();
		// Waits for the screen that saving starts, which follows the server's answer.
		nextStarted(5000);
		// the photos' uploads are asked for once the server has answered
		for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null; i++)
			settle(50);
	}

	/** Opens the latest session of the feed and returns its first photo. */
	private ImageFrame detailPhoto() {
		ActivityActivity feed = open(ActivityActivity.class, ActivityActivity.createLink(RuntimeEnvironment.getApplication()));
		settle(1500);
		ListView list = (ListView) feed.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		// Row 0 is the newest session in the feed, which is the one just posted.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ActivityDetailActivity detail = open(ActivityDetailActivity.class, nextStarted(2000));
		settle(1500);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		// Each session in these tests has exactly one photo, so the pager must hold one page.
		assertEquals(1, pager.getAdapter().getCount());
		return (ImageFrame) pager.getChildAt(0).findViewById(R.id.img);
	}

	/** Android's part: the upload service runs each intent the app starts it with. */
	private void runUploads() {
		Intent intent;
		// getNextStartedService takes each intent off the queue, so services other than the
		// uploader are dropped here, such as the GPS recorder's.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (!UploadImageIntentService.class.getName().equals(intent.getComponent().getClassName()))
				continue;
			// Starts the service with flags 0 and start id 1, as Android would for a first start.
			UploadImageIntentService service = Robolectric.buildService(UploadImageIntentService.class, intent).create().startCommand(0, 1).get();
			// Waits up to 200 settles of 50 ms for the service to stop itself, so one upload ends
			// before the next starts.
			for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++)
				settle(50);
		}
	}

	/** The device's network: Wi-Fi on (broadcast as Android does) or everything off. */
	private void connection(boolean on) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is connected or disconnected as asked; mobile data is always set to disconnected,
		// so "off" leaves no network at all.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? State.CONNECTED : State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, State.DISCONNECTED));
		// Only the change to on is broadcast; the change to off is seen only through the manager's
		// state.
		if (on) {
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
			settle(100);
		}
	}

	/** A run recorded by the GPS recorder, saved with the given photos taken during it. */
	static int recordSession(File... photos) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The recorder needs fine location permission and an enabled GPS provider before start.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		GpsRecorderService recorder = Robolectric.setupService(GpsRecorderService.class);
		recorder.start();
		// Five fixes 10 s apart on the main looper, each 0.0003° of latitude (about 33 m) north of
		// the last, with an accuracy of 5 m.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(51.45 + i * 0.0003);
			l.setLongitude(-2.57);
			l.setAccuracy(5);
			l.setTime(System.currentTimeMillis() + i * 10000);
			// Taken after the looper has advanced, so each fix's elapsed time keeps moving
			// forward.
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(l);
		}
		// Photos are attached before stop, so they are saved with the session.
		for (File photo : photos)
			recorder.addPhoto(photo.getPath());
		recorder.stop(true);
		// the GPX file is written on its own thread
		File gpx = new File(App.get().getDatabase().getActivityDetail(recorder.getActivityRecordID()).getGpxPath());
		// Polls for up to 1 s (50 × 20 ms) until the GPX file has content.
		for (int i = 0; i < 50 && gpx.length() == 0; i++)
			Thread.sleep(20);
		return recorder.getActivityRecordID();
	}

	private JsonObject latestActivity(String key) throws Exception {
		// Takes the first element of the user's activities as the latest.
		return request("GET", "/users/pia/activities", null, key).getAsJsonArray().get(0).getAsJsonObject();
	}

	private static File jpeg(File f, int w, int h) throws Exception {
		// A black image of w by h pixels is written as JPEG to f, and f is returned.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}
}
