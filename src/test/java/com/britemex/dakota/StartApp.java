package com.britemex.dakota;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britemex.dakota.gps.GpsRecorderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The start command (see README): starts the back-end replacement, points the app at it, launches
 * the manifest's launcher activity under Robolectric, follows the screens it opens, then does the
 * steps given in -Dsteps (e.g. "click:btnLogIn;type:editUsername=ann;tap:OK;back"), printing each screen's
 * visible text, and saves a PNG of the last one to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private Activity current;
	/** The screens started so far, the one in front last. */
	private final List<Activity> stack = new ArrayList<Activity>();

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start(0);
		System.setProperty("dakota.api", server.baseUrl());
		try {
			// Robolectric makes no service on startService: the GPS recorder is made here, for the
			// recording screen to bind, and the host's GPS is on.
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsRecorderService.class),
					Robolectric.buildService(GpsRecorderService.class).create().get().onBind(null));
			PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
			Intent launch = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			current = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
			stack.add(current);
			print();
			settle();
			print();
			String steps = System.getProperty("steps", "");
			for (String step : steps.split(";")) {
				if (step.trim().isEmpty())
					continue;
				System.out.println("> " + step);
				doStep(step.trim());
				settle();
				print();
			}
			savePng(new File("target/screen.png"));
		} finally {
			server.stop();
		}
	}

	private void doStep(String step) throws Exception {
		String kind = step.substring(0, step.indexOf(':') < 0 ? step.length() : step.indexOf(':'));
		String arg = step.substring(Math.min(step.length(), kind.length() + 1));
		if (kind.equals("back")) {
			current.onBackPressed();
		} else if (kind.equals("click")) {
			find(arg).performClick();
		} else if (kind.equals("tap")) {
			View v = withText(root(), arg);
			if (v == null)
				throw new IllegalArgumentException("No text " + arg + " on " + current.getClass().getSimpleName());
			// A label is tapped through the row or button that holds it.
			while (!v.isClickable() && v.getParent() instanceof View)
				v = (View) v.getParent();
			v.performClick();
		} else if (kind.equals("type")) {
			((TextView) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
		} else if (kind.equals("menu")) {
			shadowOf(current).clickMenuItem(arg.equals("home") ? android.R.id.home : id(arg));
		} else if (kind.equals("wait")) {
			settle(Integer.parseInt(arg));
		}
	}

	private int id(String name) {
		return current.getResources().getIdentifier(name, "id", current.getPackageName());
	}

	private View find(String name) {
		View v = root().findViewById(id(name));
		if (v == null)
			throw new IllegalArgumentException("No view " + name + " on " + current.getClass().getSimpleName());
		return v;
	}

	/** The window in front: the latest dialog while it shows, else the screen. */
	private View root() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d.getWindow().getDecorView() : current.getWindow().getDecorView();
	}

	private View withText(View v, String text) {
		if (!v.isShown())
			return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Runs the main looper while background work comes back, following each screen started. */
	private void settle() throws Exception {
		settle(3000);
	}

	private void settle(int ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// The host's frames: the clock moves on and the screen is drawn, so animations run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			View root = current.getWindow().getDecorView();
			if (root.getWidth() > 0)
				root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				current = Robolectric.buildActivity(c, next).setup().get();
				stack.add(current);
			}
			// A screen that finished shows the one beneath it again.
			while (stack.size() > 1 && stack.get(stack.size() - 1).isFinishing())
				stack.remove(stack.size() - 1);
			current = stack.get(stack.size() - 1);
			Thread.sleep(20);
		}
	}

	private void print() {
		View root = root();
		System.out.println("== " + current.getClass().getSimpleName() + (root == current.getWindow().getDecorView() ? "" : ", dialog"));
		printTexts(root);
	}

	private void printTexts(View v) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			// Text, or the hint of an empty field, with the view's resource id to use in -Dsteps.
			TextView t = (TextView) v;
			CharSequence shown = t.getText().length() > 0 ? t.getText() : android.text.TextUtils.isEmpty(t.getHint()) ? "" : "[" + t.getHint() + "]";
			if (shown.length() > 0)
				System.out.println("  " + shown + (v.getId() > 0xffffff ? "  (" + v.getResources().getResourceEntryName(v.getId()) + ")" : ""));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}

	private void savePng(File file) throws Exception {
		View root = current.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved " + file);
	}
}
