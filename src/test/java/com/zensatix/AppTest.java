/*
 * Base for the screen tests: each test gets its own BackendServer, the app is pointed at it
 * through the yundong.server system property, and any stored login is cleared first. The static
 * helpers turn Robolectric's main looper, where the app's request callbacks land; waitFor is the
 * loop every other wait is built on. Users are seeded straight into server.store, and loginAs
 * writes a profile into PersonalInfo the way login does, so tests can skip the login screen.
 */
package com.zensatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zensatix.model.PersonalInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import backend.BackendServer;
import com.google.gson.JsonObject;

/** Runs each test against a fresh backend server on loopback, with nobody logged in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected BackendServer server;

	@Before
	public void startServer() {
		// Port 0 lets the server take any free port, which port() then reports.
		server = BackendServer.start(0);
		// The address ends in a slash; tests that append "files/" rely on that.
		System.setProperty("yundong.server", "http://127.0.0.1:" + server.port() + "/");
		// Clears the profile a previous test may have logged in with.
		PersonalInfo.loginout();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts a fresh server in place of the stopped one and points the app at it. */
	protected void restartServer() {
		server = BackendServer.start(0);
		System.setProperty("yundong.server", "http://127.0.0.1:" + server.port() + "/");
	}

	/**
	 * The active network seen on the first call, kept so that turning the network back on restores
	 * it.
	 */
	private NetworkInfo online;

	/** Turns the phone's network off, or back on as it was. */
	protected void network(boolean on) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (online == null) online = manager.getActiveNetworkInfo();
		// A null active network is what the app sees as offline.
		shadowOf(manager).setActiveNetworkInfo(on ? online : null);
	}

	/** Runs the main looper, where the app's requests answer, until the condition holds. */
	protected static void waitFor(BooleanSupplier done) {
		// Runs pending main-looper work before each check, polls every 20 ms, and gives up with an
		// AssertionError after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the activity starts another one, and returns that Intent. */
	protected static Intent waitForStarted(Activity from) {
		final Intent[] started = new Intent[1];
		// The lambda cannot assign a local variable, so the Intent is caught in a one-slot array.
		// Each check consumes the next started Intent.
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Launches the activity that the Intent names, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T launch(Intent intent) {
		try {
			// Only Intents that name an explicit component can be launched here.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through create, start and resume, so its first requests
			// are already sent on return.
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected static <T extends Activity> T launch(Class<T> type) {
		return launch(new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Waits for a toast and returns its text. */
	protected static String waitForToast() {
		// Any toast ends the wait, so callers reset ShadowToast first when an older toast could
		// still be there.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Creates a user in the server's store at the given position, for tests that need other
	 * people; returns the row (the caller may change its keys).
	 */
	protected JsonObject newUser(String mobile, String nickname, double latitude, double longitude) {
		// Every seeded user gets the password "secret1", which the login tests type.
		JsonObject user = server.store.newUser(mobile, "secret1");
		user.addProperty("nickname", nickname);
		user.addProperty("city", "上海");
		user.addProperty("latitude", latitude);
		user.addProperty("longitude", longitude);
		return user;
	}

	/** Creates a user near the default position and logs in as them, as userLogin would. */
	protected JsonObject loginAsNewUser(String mobile, String nickname) throws Exception {
		JsonObject user = newUser(mobile, nickname, 31.2304, 121.4737);
		loginAs(new JSONObject(user.toString()));
		return user;
	}

	/** Stores a logged-in profile as login does. */
	protected static void loginAs(JSONObject profile) {
		PersonalInfo.setPersonalInfo(profile);
	}
}
