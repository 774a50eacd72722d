/*
 * Starts the backend server on the port from the server.port system property (8765 if unset) and
 * points the yundong.server property at it. It then builds StartActivity in Robolectric and prints
 * the visible texts of its window. Next it polls the main looper for the activity the first screen
 * starts, and prints that screen the same way. Both print overloads walk the view tree
 * depth-first.
 */
package com.zensatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensatix.functions.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * Starts the backend server and the app (StartActivity, as the launcher would) in Robolectric, and
 * prints what each screen on the way shows. Run by `mvn -q test-compile exec:java` (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		BackendServer server = BackendServer.start(Integer.getInteger("server.port", 8765));
		System.setProperty("yundong.server", "http://127.0.0.1:" + server.port() + "/");
		// setup() takes the activity through create, start and resume, so the first screen has
		// already laid out when it is printed.
		Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
		print(screen);
		Intent next = null;
		// At most 100 rounds with a 20 ms sleep each, so roughly two seconds of waiting before
		// giving up and printing only the first screen.
		for (int i = 0; i < 100 && next == null; i++) {
			// Runs the main-thread work posted so far, such as callbacks from background loads, so
			// that a pending startActivity gets a chance to happen.
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(screen).getNextStartedActivity();
			Thread.sleep(20);
		}
		if (next != null) {
			// Turns the component name of the started intent back into an activity class, so it
			// can be built with that same intent and keep its extras.
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			print(Robolectric.buildActivity(type, next).setup().get());
		}
		server.stop();
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Returning here skips the whole subtree, so nothing under a GONE or INVISIBLE group is
		// printed.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Text takes precedence, and the hint is printed in brackets only when the text is
			// empty.
			if (text.getText().length() > 0) {
				System.out.println("   " + text.getText());
			} else if (text.getHint() != null) {
				System.out.println("   [" + text.getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			// Children are visited in index order, so the output follows the layout's order from
			// top to bottom.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
