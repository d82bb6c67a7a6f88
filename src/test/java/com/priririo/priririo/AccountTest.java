/*
 * Robolectric tests of the account screens: login through LoginActivity, logout from the start
 * screen and the profile, the profile's client data and domain list, renewal confirmation leading
 * to checkout, and adding funds through PayPal. Each test seeds the session with logIn or logs in
 * through the UI, then drives the views by clicks. It uses waitUntil so that background requests
 * to the test backend finish before it checks views, toasts, started intents or backend state.
 */
package com.priririo.priririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.braintreepayments.api.PayPal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Jobs 10-14: log in, log out, the profile, renewals and adding funds
public class AccountTest extends AppTestCase {

	/**
	 * Fills both fields and clicks login, which runs LoginActivity's checks at once and may start
	 * its background task.
	 */
	private static void logInWith(LoginActivity login, String email, String password) {
		((TextView) login.findViewById(R.id.email)).setText(email);
		((TextView) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
	}

	/** Opens the profile from the start screen's profile button and waits for its data. */
	private static ProfileActivity openProfile() throws InterruptedException {
		// setup() runs create, start and resume, so the profile button is live; started() then
		// picks up the intent its click fired.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.profile).performClick();
		ProfileActivity profile = launch(ProfileActivity.class, started(main, ProfileActivity.class));
		// The domain list adapter and the points text both fill in asynchronously, so the wait
		// covers both before any test reads them.
		waitUntil(() -> ((ListView) profile.findViewById(R.id.list_domains)).getAdapter() != null && text(profile.getWindow().getDecorView(), R.id.num_puntos).length() > 0);
		return profile;
	}

	/**
	 * Builds each row fresh from the adapter with no recycled view, giving real row views that
	 * tests can click even though they are not attached to the list.
	 */
	private static List<View> domainRows(ProfileActivity profile) {
		ListView list = (ListView) profile.findViewById(R.id.list_domains);
		ListAdapter adapter = list.getAdapter();
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(adapter.getView(i, null, list));
		}
		return rows;
	}

	@Test
	public void loginFromTheStartScreenStoresTheSessionAndGroup() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.log_in).performClick();
		LoginActivity login = launch(LoginActivity.class, started(main.get(), LoginActivity.class));
		logInWith(login, "sofia.herrera@example.com", "sofia2024");
		// The activity finishes only on success, so this wait shows that both posts passed.
		waitUntil(login::isFinishing);

		SessionManager session = new SessionManager(context());
		assertTrue(session.isLoggedIn());
		// Id 3 and group 6 come from the backend's record for this account, so the group checks
		// that the second post's groupid reached the session.
		assertEquals(3, session.getUserId());
		assertEquals("sofia.herrera@example.com", session.getUserEmail());
		assertEquals("sofia2024", session.getUserPass());
		assertEquals(6, session.getUserGroupId());
		// Pausing and resuming the start screen makes it re-read the session and show the profile
		// button.
		main.pause().resume();
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.profile).getVisibility());
	}

	@Test
	public void wrongPasswordOrNoNetworkOnlyToasts() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logInWith(login, "laura.gomez@example.com", "otra");
		// The toast comes from onPostExecute, so it must be awaited; the activity stays open after
		// a failed login.
		waitUntil(() -> "El usuario o la contraseña son incorrectos".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());

		// With no active network the click toasts at once, before any task starts, so no wait is
		// needed and no session is saved.
		offline();
		logInWith(login, "laura.gomez@example.com", "laura2024");
		assertEquals("Compruebe su conexión a Internet", ShadowToast.getTextOfLatestToast());
		assertFalse(new SessionManager(context()).isLoggedIn());
	}

	@Test
	public void logoutClearsTheSessionOnTheStartScreenAndTheProfile() throws Exception {
		logIn(1, "laura.gomez@example.com", "laura2024", 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Menu menu = new RoboMenu(context());
		// Inflated into a RoboMenu so its items can be checked after logout; clickMenuItem goes
		// through the activity's item handler.
		main.onCreateOptionsMenu(menu);
		shadowOf(main).clickMenuItem(R.id.logout);
		assertFalse(new SessionManager(context()).isLoggedIn());
		assertEquals(View.VISIBLE, main.findViewById(R.id.log_in).getVisibility());
		assertNotNull(menu.findItem(R.id.login));

		logIn(1, "laura.gomez@example.com", "laura2024", 0);
		ProfileActivity profile = openProfile();
		shadowOf(profile).clickMenuItem(R.id.logout);
		assertFalse(new SessionManager(context()).isLoggedIn());
		// Logout from the profile starts the start screen and finishes the profile.
		started(profile, MainActivity.class);
		assertTrue(profile.isFinishing());
	}

	@Test
	public void profileShowsTheClientTheDomainsByStatusAndThePoints() throws Exception {
		logIn(2, "pedro.ramirez@example.com", "pedro2024", 0);
		ProfileActivity profile = openProfile();
		View screen = profile.getWindow().getDecorView();
		assertEquals("Pedro Ramirez", text(screen, R.id.client_name));
		// Credit shows here without currency, unlike after adding funds, where it reads "$510.00
		// MXN".
		assertEquals("10.00", text(screen, R.id.credit_balance));
		assertEquals("1", text(screen, R.id.num_services));
		assertEquals("3", text(screen, R.id.num_domains));
		assertEquals("150", text(screen, R.id.num_puntos));

		List<View> rows = domainRows(profile);
		assertEquals("tallerpedro.com", text(rows.get(0), R.id.domain));
		// The first row is an active domain with a green status and a visible renew checkbox; the
		// cancelled row is red and hides it.
		assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.checkBoxR).getVisibility());
		assertEquals(Color.parseColor("#46BD7B"), ((TextView) rows.get(0).findViewById(R.id.status)).getCurrentTextColor());
		assertEquals("Cancelled", text(rows.get(1), R.id.status));
		assertEquals(Color.parseColor("#FF7B8A"), ((TextView) rows.get(1).findViewById(R.id.status)).getCurrentTextColor());
		assertEquals(View.INVISIBLE, rows.get(1).findViewById(R.id.checkBoxR).getVisibility());
		assertEquals("Fraud", text(rows.get(2), R.id.status));
	}

	@Test
	public void renewalConfirmsTheCheckedDomainsAndOpensCheckout() throws Exception {
		logIn(1, "laura.gomez@example.com", "laura2024", 0);
		ProfileActivity profile = openProfile();
		profile.findViewById(R.id.btnRenew).performClick();
		// Renewing with nothing checked only toasts and opens no dialog.
		assertEquals("Seleccione al menos un dominio para renovar", ShadowToast.getTextOfLatestToast());

		View row = domainRows(profile).get(0);
		assertEquals("cafelaura.com.mx", text(row, R.id.domain));
		row.findViewById(R.id.checkBoxR).performClick();
		// After checking the box, one addR press gives 2 years in the confirmation below.
		row.findViewById(R.id.addR).performClick();
		profile.findViewById(R.id.btnRenew).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirma La Renovación", shadowOf(confirm).getTitle().toString());
		Map<?, ?> line = (Map<?, ?>) ((ListView) confirm.findViewById(R.id.alert_list_domain)).getAdapter().getItem(0);
		assertEquals("cafelaura.com.mx", line.get("DOMAIN"));
		// Exact text of the years cell, spaces included.
		assertEquals(" ( 2 Años  )", line.get("YEARS"));
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets the toast from the negative button be posted before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("¡La Renovación fue cancelada!", ShadowToast.getTextOfLatestToast());

		// The second attempt keeps the selection; accepting it starts checkout with isRenewal
		// "TRUE" and a map of domain to years.
		profile.findViewById(R.id.btnRenew).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent checkout = started(profile, CheckOutActivity.class);
		assertEquals("TRUE", checkout.getStringExtra("isRenewal"));
		assertEquals(Map.of("cafelaura.com.mx", "2"), checkout.getSerializableExtra("datatobuy"));
	}

	@Test
	public void addingFundsCreditsOnlyAPaymentThatPayPalApproved() throws Exception {
		logIn(2, "pedro.ramirez@example.com", "pedro2024", 0);
		ProfileActivity profile = openProfile();
		profile.findViewById(R.id.add_funds).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Choosing the first amount makes the profile send a PayPal request; until approval the
		// invoice stays Unpaid and the credit stays at 10.00.
		waitUntil(() -> PayPal.pendingRequest() != null);
		assertEquals("500.00", PayPal.pendingRequest().getAmount());
		assertEquals("Unpaid", backend.invoiceStatus(1001));
		assertEquals(new BigDecimal("10.00"), backend.credit(2));

		PayPal.approvePendingPayment();
		// Approval pays the invoice and adds 500.00, so 10.00 becomes 510.00 both in the backend
		// and on screen.
		waitUntil(() -> text(profile.getWindow().getDecorView(), R.id.credit_balance).equals("$510.00 MXN"));
		assertEquals(new BigDecimal("510.00"), backend.credit(2));
	}

	@Test
	public void profileWithTheBackendDownNeitherCrashesNorStaysBlocked() throws Exception {
		logIn(2, "pedro.ramirez@example.com", "pedro2024", 0);
		// The backend is stopped before the profile opens, so each load must still dismiss its
		// progress dialog; f_consulta_token is called directly to check its own dialog as well.
		backend.stop();
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		profile.findViewById(R.id.add_funds).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		profile.f_consulta_token();
		waitUntil(() -> !profile.progressDialog.isShowing());
	}
}
