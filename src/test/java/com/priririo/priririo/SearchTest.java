/*
 * Robolectric tests of push registration at startup and of the domain search, run against the
 * backend held in the inherited backend field. Registration finishes only after the start has
 * returned, so tests poll stored preferences with waitUntil or wait on AsyncTask's serial executor
 * before asserting. The backend's registrations() and queries() logs show what actually arrived.
 * Search tests fill the field, pick TLD buttons, and click search or press Enter, then read the
 * DescriptionAndSuggestionsActivity intent or the latest toast.
 */
package com.priririo.priririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.priririo.standin.StandIns;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// Jobs 5 and 6: push registration on start, and the domain search
public class SearchTest extends AppTestCase {

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startRegistersForPushOnceAndStoresTheId() throws Exception {
		start();
		SharedPreferences prefs = context().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		// Polls until the id is stored, which happens only once registration has ended.
		waitUntil(() -> prefs.contains("registration_id"));
		// The stored id must be the only key the backend received.
		assertEquals(Set.of(prefs.getString("registration_id", null)), backend.registrations().keySet());
		assertEquals(1, prefs.getInt("appVersion", 0));

		// A second start must not register again. The sleep gives a background send time to
		// happen, the idle runs anything posted back to the main thread, and the backend must
		// still hold one registration.
		start();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, backend.registrations().size());
	}

	@Test
	public void registrationThatTheBackendDidNotGetIsSentOnTheNextStart() throws Exception {
		// Stopping the backend before the start makes the registration request fail.
		backend.stop();
		start();
		CountDownLatch registered = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this latch counts down only after
		// tasks queued before it have finished. The wait is capped at 15 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(registered::countDown);
		registered.await(15, TimeUnit.SECONDS);
		SharedPreferences prefs = context().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		// The failed send leaves no id stored, which is why the next start tries again.
		assertFalse(prefs.contains("registration_id"));

		// A fresh backend replaces the stopped one, and the next start must send the registration
		// to it.
		backend = StandIns.start();
		start();
		waitUntil(() -> prefs.contains("registration_id"));
		assertEquals(Set.of(prefs.getString("registration_id", null)), backend.registrations().keySet());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void searchOfATakenAndAFreeNameOpensTheResults() throws Exception {
		Intent results = search(start(), "laurafotos", R.id.com, R.id.net);
		assertEquals("laurafotos", results.getStringExtra("domain"));
		// com is taken and net is free; each TLD maps to true when it can be registered.
		assertEquals(Map.of("com", false, "net", true), results.getSerializableExtra("availability"));
		assertTrue(((Map<String, String>) results.getSerializableExtra("whois")).get("com").contains("Domain Name: LAURAFOTOS.COM"));
		// BigDecimal.equals compares scale too, so the stored price must be exactly 279.00, not
		// 279.
		assertEquals(new BigDecimal("279.00"), ((Map<String, BigDecimal>) results.getSerializableExtra("normalprices")).get("net"));
		// Set.copyOf drops order and repeats, so each domain must have been queried and nothing
		// else.
		assertEquals(Set.of("laurafotos.com", "laurafotos.net"), Set.copyOf(backend.queries()));
	}

	@Test
	public void searchEndsWellWhenItsScreenIsDestroyedMeanwhile() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		((EditText) main.get().findViewById(R.id.find_domain)).setText("laurafotos");
		main.get().findViewById(R.id.net).performClick();
		main.get().findViewById(R.id.search).performClick();
		// The activity is torn down right after the click, while the search may still be running.
		// The results intent must still be started, so the search has to finish without its
		// screen.
		main.pause().stop().destroy();
		started(main.get(), DescriptionAndSuggestionsActivity.class);
	}

	@Test
	public void enterInTheFieldSearchesToo() throws Exception {
		MainActivity main = start();
		EditText field = (EditText) main.findViewById(R.id.find_domain);
		field.setText("cafelaura");
		main.findViewById(R.id.comMx).performClick();
		main.findViewById(R.id.mx).performClick();
		// An Enter key-down on the field starts the same search as the button.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Intent results = started(main, DescriptionAndSuggestionsActivity.class);
		assertEquals(Map.of("com.mx", false, "mx", true), results.getSerializableExtra("availability"));
	}

	@Test
	public void searchToastsForAnInvalidNameNoTldAFailedPriceRequestAndNoNetwork() throws Exception {
		MainActivity main = start();
		EditText field = (EditText) main.findViewById(R.id.find_domain);
		field.setText("mi sitio");
		main.findViewById(R.id.search).performClick();
		// The checks run in order: a valid name first, then at least one TLD, then the network.
		assertEquals("Escribe un nombre de Dominio válido. Sin espacios y sin caracteres especiales", ShadowToast.getTextOfLatestToast());

		field.setText("misitio");
		main.findViewById(R.id.search).performClick();
		assertEquals("Seleccione mínimo una extensión", ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.com).performClick();
		backend.stop();
		main.findViewById(R.id.search).performClick();
		// The connection toast comes only after the request to the stopped backend fails, not
		// during the click, so it is polled for.
		waitUntil(() -> "Compruebe su conexión a Internet".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(main).getNextStartedActivity());

		// Clearing the toast log keeps the next check from passing on the identical toast left by
		// the previous case.
		ShadowToast.reset();
		offline();
		main.findViewById(R.id.search).performClick();
		// After offline() the toast is already there when performClick returns, so this case is
		// handled within the click itself.
		assertEquals("Compruebe su conexión a Internet", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
