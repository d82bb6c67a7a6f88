/*
 * Base class for the Robolectric tests. Before each test it starts the backend the tests talk to,
 * and after each test it stops it. It also offers helpers to read texts, follow started
 * activities, search, go offline and seed a login session. waitUntil is what lets background
 * threads finish while the main looper keeps running their posted callbacks.
 */
package com.priririo.priririo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.priririo.standin.BackendStandIn;
import com.priririo.standin.StandIns;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the stand-ins of stubs/ for every test: a fresh backend, the shared whois server, routing
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected BackendStandIn backend;

	@Before
	public void startStandIns() throws Exception {
		// Reassigned before every test, so each test reads and stops its own backend.
		backend = StandIns.start();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Runs the main looper while background work (AsyncTask, Volley, stand-ins) goes on. */
	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 15 s; each round advances the main looper 10 ms of its own time and
		// sleeps 10 ms of real time so other threads can deliver results.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/** Waits for the activity to start another one and checks its class. */
	protected static Intent started(Activity from, Class<? extends Activity> type) throws InterruptedException {
		Intent[] next = new Intent[1];
		// The array lets the lambda keep the intent it took; getNextStartedActivity removes it
		// from the queue, so each started intent is read once.
		waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		// Compares class names, so a wrong target fails with both names shown.
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		// Runs create, start and resume with the intent as the activity would receive it.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Types the name, chooses the TLDs and searches on the start screen; returns the results' intent. */
	protected static Intent search(MainActivity main, String name, int... tldButtons) throws InterruptedException {
		((EditText) main.findViewById(R.id.find_domain)).setText(name);
		// Clicks each given TLD button in order before searching.
		for (int tld : tldButtons) {
			main.findViewById(tld).performClick();
		}
		main.findViewById(R.id.search).performClick();
		return started(main, DescriptionAndSuggestionsActivity.class);
	}

	protected static void offline() {
		// A null active network is what LoginActivity treats as offline.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	protected static void logIn(int id, String email, String password, int group) {
		// Writes the session directly with the same calls LoginActivity makes after a successful
		// login, so tests can skip the login screen.
		SessionManager session = new SessionManager(context());
		session.createLoginSession(email, id, password);
		session.setUserGroupId(group);
	}
}
