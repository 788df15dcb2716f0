package com.britemex.dakota;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdedor.util.data.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubserver.StubServer;

/** Runs each test with the back-end replacement started and the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected StubServer server;

	@Before
	public void startServer() {
		server = StubServer.start(0);
		System.setProperty("dakota.api", server.baseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected Data data() {
		return new Data(RuntimeEnvironment.getApplication());
	}

	/** Lets the main looper and background work run for a while. */
	protected void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the app to start a screen and returns its intent. */
	protected Intent nextStarted(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null)
				return next;
			settle(50);
		}
		return null;
	}

	/** Opens the screen's drawer with the action bar's home button. */
	protected static void openDrawer(Activity screen) {
		shadowOf(screen).clickMenuItem(android.R.id.home);
		DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
		animate(drawer);
		assertTrue(drawer.isDrawerOpen(screen.findViewById(R.id.left_drawer)));
	}

	/** The host's frames: the drawer slides as the clock moves on. */
	protected static void animate(DrawerLayout drawer) {
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	protected <T extends Activity> T open(Class<T> c) {
		return open(c, new Intent(RuntimeEnvironment.getApplication(), c));
	}

	protected <T extends Activity> T open(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Signs a new user up on the server and stores the credentials as a login does. */
	protected JsonObject signUp(String username) throws Exception {
		JsonObject user = new JsonObject();
		user.addProperty("username", username);
		user.addProperty("email", username + "@example.com");
		user.addProperty("first_name", "Test");
		user.addProperty("last_name", username);
		user.addProperty("password", "secret1");
		user.addProperty("password_confirmation", "secret1");
		JsonObject body = new JsonObject();
		body.add("user", user);
		JsonObject profile = post("/users", body.toString(), null);
		assertNotNull(profile.get("api_key"));
		Data d = data();
		d.set("DATA_USER_ID", profile.get("id").getAsInt());
		d.set("DATA_USERNAME", username);
		d.set("DATA_API_KEY", profile.get("api_key").getAsString());
		return profile;
	}

	/** A request straight to the server, as another user or as setup. */
	protected JsonObject post(String path, String json, String apiKey) throws Exception {
		JsonElement answer = request("POST", path, json, apiKey);
		return answer.isJsonObject() ? answer.getAsJsonObject() : new JsonObject();
	}

	/** Any request straight to the server, as the owner of apiKey (none if null). */
	protected JsonElement request(String method, String path, String json, String apiKey) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setRequestMethod(method);
		if (apiKey != null)
			c.setRequestProperty("Authorization", "Token token=\"" + apiKey + "\"");
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
		}
	}
}
