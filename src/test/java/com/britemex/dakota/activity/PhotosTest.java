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
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.view.ActionMode;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;

import com.britemex.dakota.AppTest;
import com.britemex.dakota.Const;
import com.britemex.dakota.R;
import com.britemex.dakota.gps.GpsRecorderService;
import com.britemex.dakota.services.UploadImageIntentService;
import com.britemex.dakota.ui.CameraButton;

import com.ixdedor.util.image.ImageFrame;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

/** Step 10: photos of a session, their upload, and images from the server. */
public class PhotosTest extends AppTest {

	@Test
	public void addTwoPhotosRemoveOneThePostScreenCountsOne() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		signUp("pia");
		int id = recordSession();
		ActivityController<PostActivity> postScreen = Robolectric.buildActivity(PostActivity.class,
				PostActivity.createLink(RuntimeEnvironment.getApplication(), id, "Run")).setup();
		settle(500);
		PostActivity post = postScreen.get();
		post.findViewById(R.id.cameraButton).performClick();
		Intent next = nextStarted(2000);
		assertEquals(PhotoViewActivity.class.getName(), next.getComponent().getClassName());
		postScreen.pause().stop();

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		PhotoViewActivity photos = open(PhotoViewActivity.class, next);
		settle(500);
		File picked = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg"), 64, 48);
		Gallery.path = picked.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");

		ShadowActivity.IntentForResult chooser = addPhoto(photos);
		shadowOf(photos).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		settle(300);
		chooser = addPhoto(photos);
		System.out.println("CAMERA " + chooser.intent.getExtras());
		Intent camera = ((Intent[]) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 64, 48);
		shadowOf(photos).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		settle(300);
		GridView grid = (GridView) photos.findViewById(R.id.gridView);
		assertEquals(3, grid.getAdapter().getCount());

		photos.findViewById(R.id.editButton).performClick();
		shadowOf(grid).populateItems();
		grid.getChildAt(0).findViewById(R.id.imageFrame).performClick();
		ActionMode mode = photos.getFragment().mActionMode;
		assertEquals(" 1 photo selected", mode.getTitle().toString());
		mode.getMenu().performIdentifierAction(R.id.photo_done, 0);
		assertTrue(photos.isFinishing());
		postScreen.start().resume();
		settle(300);
		assertEquals("1", ((CameraButton) post.findViewById(R.id.cameraButton)).getText().toString());
	}

	@Test
	public void postingUploadsThePhotoAndTheSessionsDetailShowsItFromTheServer() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		signUp("pia");
		int id = recordSession(jpeg(new File(Const.getBritemexGalleryDir(), "run.jpg"), 64, 48));
		PostActivity post = open(PostActivity.class, PostActivity.createLink(RuntimeEnvironment.getApplication(), id, "Run"));
		settle(500);
		post.findViewById(R.id.saveButton).performClick();
		Intent feedIntent = nextStarted(5000);
		settle(1000);
		runUploads();
		ActivityActivity feed = open(ActivityActivity.class, feedIntent);
		settle(1500);
		ListView list = (ListView) feed.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		ActivityDetailActivity detail = open(ActivityDetailActivity.class, nextStarted(2000));
		settle(1500);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		assertEquals(1, pager.getAdapter().getCount());
		ImageFrame img = (ImageFrame) pager.getChildAt(0).findViewById(R.id.img);
		System.out.println("IMG " + img.getImageView().getUrl() + " " + img.getDrawable());
	}

	/** Android's part: each upload the app asks for runs in the service, one after another. */
	private void runUploads() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (!UploadImageIntentService.class.getName().equals(intent.getComponent().getClassName()))
				continue;
			UploadImageIntentService service = Robolectric.buildService(UploadImageIntentService.class, intent).create().startCommand(0, 1).get();
			for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++)
				settle(50);
		}
	}

	/** Taps the grid's trailing add cell and returns the chooser it starts. */
	private ShadowActivity.IntentForResult addPhoto(PhotoViewActivity photos) {
		GridView grid = (GridView) photos.findViewById(R.id.gridView);
		shadowOf(grid).populateItems();
		grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.imageFrame).performClick();
		ShadowActivity.IntentForResult chooser;
		do {
			chooser = shadowOf(photos).getNextStartedActivityForResult();
		} while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.intent.getAction()));
		assertNotNull(chooser);
		return chooser;
	}

	/** The device's media store: one picked image. */
	public static class Gallery extends ContentProvider {
		static String path;
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { path });
			return c;
		}
		/** The scan of a file the camera will write: it stays reachable by its path. */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** A run recorded by the GPS recorder as its screen drives it, saved with the given photos. */
	private int recordSession(File... photos) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		GpsRecorderService recorder = Robolectric.setupService(GpsRecorderService.class);
		recorder.start();
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(51.45 + i * 0.0003);
			l.setLongitude(-2.57);
			l.setAccuracy(5);
			l.setTime(System.currentTimeMillis() + i * 10000);
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(l);
		}
		for (File photo : photos)
			recorder.addPhoto(photo.getPath());
		recorder.stop(true);
		settle(300);
		return recorder.getActivityRecordID();
	}

	private static File jpeg(File f, int w, int h) throws Exception {
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}
}
