/*
 * Robolectric tests of the search results screen. searchFor runs a search from a new MainActivity
 * and launches DescriptionAndSuggestionsActivity with the resulting intent, kept in the results
 * field that every other helper reads. Rows are taken as fresh views from the list adapter.
 * Expected prices are read from the pricesdata JSON carried in that same intent, so the assertions
 * follow whatever prices the backend served. assertTotals recomputes subtotal, 16 percent IVA and
 * total from an expected subtotal and compares them with the screen's labels.
 */
package com.priririo.priririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Job 7: the results screen, its rows, the cart totals and the buy button
public class ResultsTest extends AppTestCase {
	/**
	 * Set by searchFor; row, price and assertTotals all read it, so searchFor must run first in
	 * each test.
	 */
	private DescriptionAndSuggestionsActivity results;

	/**
	 * tldButtons are view ids of TLD buttons on the start screen, passed with the name to the
	 * inherited search helper.
	 */
	private void searchFor(String name, int... tldButtons) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		results = launch(DescriptionAndSuggestionsActivity.class, search(main, name, tldButtons));
	}

	/** A fresh view of the row whose domain ends in the TLD, as the list's adapter makes it. */
	private View row(String tld) {
		ListView list = (ListView) results.findViewById(R.id.listView1);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each call asks the adapter for a new view with nothing to recycle, so two calls for
			// one TLD return two different views.
			View row = adapter.getView(i, null, list);
			// Matching is by dot plus TLD at the end of the domain text. row("com") therefore
			// skips a .com.mx domain, but row("mx") would match a .com.mx row if it came first.
			if (text(row, R.id.textView1).endsWith("." + tld)) {
				return row;
			}
		}
		throw new AssertionError("no row for " + tld);
	}

	private BigDecimal price(String tld, String key) throws Exception {
		// Reads pricesdata.data.<tld>.<key>, for example data.net.twoWithoutHosting, as text and
		// turns it into an exact BigDecimal.
		return new BigDecimal(new JSONObject(results.getIntent().getStringExtra("pricesdata")).getJSONObject("data").getJSONObject(tld).getString(key));
	}

	private void assertTotals(BigDecimal subtotal) {
		// IVA is 16 percent of the subtotal, rounded half-up to cents. A subtotal of 279.00 gives
		// 44.64 and a total of 323.64.
		BigDecimal iva = subtotal.multiply(new BigDecimal("0.16")).setScale(2, RoundingMode.HALF_UP);
		assertEquals("$ " + subtotal.setScale(2) + " MXN", text(results.getWindow().getDecorView(), R.id.subtotal_var));
		assertEquals("$ " + iva + " MXN", text(results.getWindow().getDecorView(), R.id.iva_var));
		assertEquals("$ " + subtotal.add(iva).setScale(2) + " MXN", text(results.getWindow().getDecorView(), R.id.total));
	}

	@Test
	public void takenRowShowsItsWhoisTextInADialog() throws Exception {
		// With com and net chosen, com comes back taken and net free, so only the com row offers
		// the whois button and hides its checkbox.
		searchFor("laurafotos", R.id.com, R.id.net);
		View taken = row("com");
		assertEquals("whois", text(taken, R.id.button1));
		assertEquals(View.INVISIBLE, taken.findViewById(R.id.checkBox1).getVisibility());
		assertEquals(View.INVISIBLE, row("net").findViewById(R.id.button1).getVisibility());

		taken.findViewById(R.id.button1).performClick();
		AlertDialog whois = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Dominio Ocupado", shadowOf(whois).getTitle().toString());
		assertTrue(shadowOf(whois).getMessage().toString().contains("Domain Name: LAURAFOTOS.COM"));
	}

	@Test
	public void checkedRowsAndQuantitiesMakeSubtotalIvaAndTotal() throws Exception {
		searchFor("laurafotos", R.id.net, R.id.comMx, R.id.us, R.id.pro);
		// The us and pro rows must have disabled checkboxes, so only net and com.mx can enter the
		// cart in this test.
		assertFalse(row("us").findViewById(R.id.checkBox1).isEnabled());
		assertFalse(row("pro").findViewById(R.id.checkBox1).isEnabled());

		View net = row("net");
		assertEquals("$ " + price("net", "newWithoutHosting") + " MXN", text(net, R.id.price));
		// Checking a row adds it at quantity 1, so the subtotal is the one-year price.
		net.findViewById(R.id.checkBox1).performClick();
		assertTotals(price("net", "newWithoutHosting"));
		// At quantity 2 the row and the totals switch to the two-year price column, which need not
		// be twice the one-year price.
		net.findViewById(R.id.add).performClick();
		assertEquals("2", text(net, R.id.quantity));
		assertEquals("$ " + price("net", "twoWithoutHosting") + " MXN", text(net, R.id.price));
		assertTotals(price("net", "twoWithoutHosting"));

		row("com.mx").findViewById(R.id.checkBox1).performClick();
		assertTotals(price("net", "twoWithoutHosting").add(price("com.mx", "newWithoutHosting")));
		// Two decreases from 2 leave 1, so the quantity stops at 1 and never reaches 0.
		net.findViewById(R.id.decrease).performClick();
		net.findViewById(R.id.decrease).performClick();
		assertEquals("1", text(net, R.id.quantity));
		assertTotals(price("net", "newWithoutHosting").add(price("com.mx", "newWithoutHosting")));
		// Unchecking removes net from the totals entirely, leaving only com.mx.
		net.findViewById(R.id.checkBox1).performClick();
		assertTotals(price("com.mx", "newWithoutHosting"));
	}

	@Test
	public void resellerGroupSeesResellerPrices() throws Exception {
		// Logs in as the reseller client before searching, so the price and totals must come from
		// the Reseller columns instead of WithoutHosting.
		logIn(3, "sofia.herrera@example.com", "sofia2024", 6);
		searchFor("laurafotos", R.id.net);
		View net = row("net");
		assertEquals("$ " + price("net", "newReseller") + " MXN", text(net, R.id.price));
		net.findViewById(R.id.checkBox1).performClick();
		net.findViewById(R.id.add).performClick();
		assertTotals(price("net", "twoReseller"));
	}

	@Test
	public void buyToastsWhenEmptyThenAsksForLoginThenChecksOut() throws Exception {
		searchFor("laurafotos", R.id.net, R.id.comMx);
		Button buy = (Button) results.findViewById(R.id.buy_domains);
		// Nothing is checked yet, so buy only toasts.
		buy.performClick();
		assertEquals("Seleccione al menos un dominio a comprar", ShadowToast.getTextOfLatestToast());

		((CheckBox) row("net").findViewById(R.id.checkBox1)).performClick();
		// The com.mx row is left unchecked, and checkout below holds only the net domain, so
		// raising the quantity alone does not put a row in the cart.
		row("com.mx").findViewById(R.id.add).performClick();
		buy.performClick();
		// The same button is clicked again after logIn, so whether buy opens login or checkout
		// depends only on the login state at click time.
		assertEquals(0, started(results, LoginActivity.class).getIntExtra("activity", -1));

		logIn(1, "laura.gomez@example.com", "laura2024", 0);
		buy.performClick();
		Intent checkout = started(results, CheckOutActivity.class);
		// datatobuy maps each checked domain to its quantity as text.
		assertEquals(Map.of("laurafotos.net", "1"), checkout.getSerializableExtra("datatobuy"));
		BigDecimal subtotal = price("net", "newWithoutHosting");
		// This total rounds once, after the tax is added, unlike assertTotals, which rounds the
		// IVA first. For a two-decimal price both give the same cents, for example 279.00 gives
		// 323.64.
		assertEquals(subtotal.add(subtotal.multiply(new BigDecimal("0.16"))).setScale(2, RoundingMode.HALF_UP).toString(), checkout.getStringExtra("total"));
		assertEquals("FALSE", checkout.getStringExtra("isRenewal"));
	}
}
