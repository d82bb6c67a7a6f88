/*
 * Robolectric tests of the start screen, its TLD panel and buttons, the first-launch hint and the
 * options menu. Most tests build a fresh MainActivity through setup(), then click views and check
 * visibility, drawable resources, popups, dialogs and started intents. Login state is set with the
 * inherited logIn helper between two builds, so the second build shows how a later launch reads
 * it. The last test drives LoginActivity and checks that a missing password leaves the session
 * logged out.
 */
package com.priririo.priririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Jobs 1-4 and 16-18: the start screen, its TLD panel and choices, the first-launch hint, menus
public class MainActivityTest extends AppTestCase {

	/**
	 * setup() runs the activity through create, start and resume. Each call gives a new instance,
	 * while state stored by an earlier call stays visible to a later one within the same test, as
	 * the hint test relies on.
	 */
	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startScreenShowsSearchAndTheButtonOfTheLoginState() {
		MainActivity main = start();
		assertEquals("INICIO", ((TextView) main.findViewById(R.id.seccionMenu)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.find_domain).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.expandable).getVisibility());
		assertEquals(".com.mx", ((Button) main.findViewById(R.id.comMx)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.promotions).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.prices).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.log_in).getVisibility());
		// INVISIBLE rather than GONE, so the hidden profile button still keeps its place in the
		// layout.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.profile).getVisibility());

		// The first activity is not checked again after logging in; a second one is built so the
		// buttons are read as a new launch sets them.
		logIn(1, "laura.gomez@example.com", "laura2024", 0);
		main = start();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.log_in).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.profile).getVisibility());
	}

	@Test
	public void headerExpandsAndCollapsesTheTldPanel() {
		MainActivity main = start();
		View panel = main.findViewById(R.id.expandable);
		ImageView arrows = (ImageView) main.findViewById(R.id.list_arrows);
		// Expanding makes the panel visible at once, so no idling is needed before the check.
		main.findViewById(R.id.header).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		// getCreatedFromResId reports which drawable resource the arrow image was loaded from:
		// less while expanded, more while collapsed.
		assertEquals(R.drawable.less, shadowOf(arrows.getDrawable()).getCreatedFromResId());
		// Idling the main looper for a second lets any running expand animation end before the
		// next click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		main.findViewById(R.id.header).performClick();
		assertEquals(R.drawable.more, shadowOf(arrows.getDrawable()).getCreatedFromResId());
		// Collapsing swaps the arrow at once but hides the panel only after the looper has run, so
		// the GONE check must come after this idle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void tldButtonTogglesItsSelection() {
		MainActivity main = start();
		Button com = (Button) main.findViewById(R.id.com);
		// The TLD button is a toggle: the first click selects it with white text and the activated
		// background, and the second restores black text and the plain background.
		com.performClick();
		assertEquals(Color.WHITE, com.getCurrentTextColor());
		assertEquals(R.drawable.colors_tlds_activated, shadowOf(com.getBackground()).getCreatedFromResId());
		com.performClick();
		assertEquals(Color.BLACK, com.getCurrentTextColor());
		assertEquals(R.drawable.colors_tlds_no_activated, shadowOf(com.getBackground()).getCreatedFromResId());
	}

	@Test
	public void hintPopsUpAtTheSearchFieldOnTheFirstStartOnly() {
		MainActivity main = start();
		// The looper is idled first so that anything posted during startup, such as showing the
		// hint, has run before the latest popup is read.
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals("Busca tu dominio", ((TextView) hint.getContentView()).getText().toString());
		assertTrue(hint.isShowing());

		start();
		shadowOf(Looper.getMainLooper()).idle();
		// After a second start the latest popup is still the same object, which shows that no new
		// hint was created.
		assertSame(hint, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void menuFollowsTheLoginStateAndRebuildsOnResume() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The activity fills a RoboMenu it is handed directly, and the same object is checked
		// again after resume, so the activity must refill the menu it was given.
		Menu menu = new RoboMenu(context());
		controller.get().onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.login));
		assertNull(menu.findItem(R.id.logout));

		logIn(1, "laura.gomez@example.com", "laura2024", 0);
		// Pausing and resuming the same controller, rather than building a new activity, is what
		// triggers the rebuild for the new login state.
		controller.pause().resume();
		assertNull(menu.findItem(R.id.login));
		assertNotNull(menu.findItem(R.id.logout));
		assertNotNull(menu.findItem(R.id.profile));
	}

	@Test
	public void aboutItemShowsNameAndVersion() {
		MainActivity main = start();
		// clickMenuItem goes through the activity's own item handling, the same path a user's
		// choice takes.
		shadowOf(main).clickMenuItem(R.id.about_us);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must be the app's AboutDialog subclass, not just any AlertDialog.
		assertTrue(about instanceof AboutDialog);
		assertEquals("Priririo", shadowOf(about).getTitle().toString());
		assertEquals("Versión 1.0", shadowOf(about).getMessage().toString());
	}

	@Test
	public void feedbackItemOpensAMailtoIntent() {
		MainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.send_feedback);
		// getNextStartedActivity returns the intent passed to startActivity. Only its action and
		// mailto scheme are checked, not the recipient.
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
	}

	@Test
	public void loginWithAnEmptyFieldOnlyToasts() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.email)).setText("laura.gomez@example.com");
		// Only the email is filled in, so the click must stop at the toast without logging in.
		login.findViewById(R.id.login_button).performClick();
		assertEquals("Escribe tu correo y tu contraseña", ShadowToast.getTextOfLatestToast());
		assertTrue(!new SessionManager(context()).isLoggedIn());
	}
}
