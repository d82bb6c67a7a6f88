/*
 * Robolectric tests of CheckOutActivity. Each opens checkout with the extras that the results or
 * profile screens send and waits for the checkout flag in MyPrefsFile to turn false. It then
 * checks titles, messages, invoice status and the credit in the backend. The tests cover paying
 * with credit, falling back to PayPal, renewals whose total comes from the invoice, rotation,
 * numbered errors, a missing session and the add-funds button.
 */
package com.priririo.priririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.braintreepayments.api.PayPal;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// Job 15: checkout with credit, with PayPal when credit falls short, renewals, and its errors
public class CheckoutTest extends AppTestCase {

	/**
	 * Hides the base helper so texts are read from the activity itself instead of a view.
	 */
	private static String text(CheckOutActivity checkout, int id) {
		return ((TextView) checkout.findViewById(id)).getText().toString();
	}

	/** Opens checkout as the results or the profile screen does and waits for its answer. */
	private static ActivityController<CheckOutActivity> checkout(String domain, String years, String total, String isRenewal) throws InterruptedException {
		// One domain with its years, put in a HashMap so the extra is a serializable map.
		HashMap<String, String> dataToBuy = new HashMap<>(Map.of(domain, years));
		Intent intent = new Intent(context(), CheckOutActivity.class).putExtra("datatobuy", dataToBuy)
				.putExtra("total", total).putExtra("isRenewal", isRenewal);
		ActivityController<CheckOutActivity> checkout = Robolectric.buildActivity(CheckOutActivity.class, intent).setup();
		// The "checkout" preference is read with a default of true and is false once the order
		// work ends, so this wait marks the backend's answer.
		waitUntil(() -> !context().getSharedPreferences("MyPrefsFile", 0).getBoolean("checkout", true));
		return checkout;
	}

	@Test
	public void newDomainPaidWithCreditFromTheStartScreen() throws Exception {
		logIn(1, "laura.gomez@example.com", "laura2024", 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		DescriptionAndSuggestionsActivity results = launch(DescriptionAndSuggestionsActivity.class, search(main, "laurafotos", R.id.net));
		ListView list = (ListView) results.findViewById(R.id.listView1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox1).performClick();
		results.findViewById(R.id.buy_domains).performClick();
		CheckOutActivity checkout = launch(CheckOutActivity.class, started(results, CheckOutActivity.class));
		// Waits for the new balance text, which only a paid order fills.
		waitUntil(() -> text(checkout, R.id.new_wage).length() > 0);

		assertEquals("¡ÉXITO!", text(checkout, R.id.title));
		assertEquals("El recibo 1001 ha sido pagado y su orden ha sido procesada.", text(checkout, R.id.textResponse));
		assertEquals("Paid", backend.invoiceStatus(1001));
		// A starting credit of 5000.00 less the .net order of 323.64 leaves 4676.36.
		assertEquals(new BigDecimal("4676.36"), backend.credit(1));
		assertEquals("Su nuevo saldo es 4676.36 en créditos con AcmeHost", text(checkout, R.id.new_wage));
	}

	@Test
	public void tooLittleCreditShowsTheOrderAndPaysThroughPayPal() throws Exception {
		logIn(2, "pedro.ramirez@example.com", "pedro2024", 0);
		// A credit of 10.00 does not cover 323.64, so the order is created unpaid and the PayPal
		// button appears.
		CheckOutActivity checkout = checkout("pedrotaller.net", "1", "323.64", "FALSE").get();
		assertEquals("Se ha creado la orden con el número #1001.", text(checkout, R.id.textResponse));
		assertEquals(View.VISIBLE, checkout.findViewById(R.id.add_paypal).getVisibility());
		assertEquals("Unpaid", backend.invoiceStatus(1001));

		checkout.findViewById(R.id.add_paypal).performClick();
		waitUntil(() -> PayPal.pendingRequest() != null);
		assertEquals("323.64", PayPal.pendingRequest().getAmount());
		PayPal.approvePendingPayment();
		waitUntil(() -> "Paid".equals(backend.invoiceStatus(1001)));
		assertEquals("¡Éxito!", text(checkout, R.id.title));
		assertEquals("El recibo 1001 ha sido pagado y su orden ha sido procesada.", text(checkout, R.id.description));
		// PayPal pays the invoice directly, so the credit stays at 10.00.
		assertEquals(new BigDecimal("10.00"), backend.credit(2));
	}

	@Test
	public void renewalPaysTheInvoicesTotal() throws Exception {
		logIn(1, "laura.gomez@example.com", "laura2024", 0);
		// total is passed as null, so checkout takes it from the invoice: 2 × 329.00 = 658.00,
		// plus 105.28 gives 763.28, and 5000.00 − 763.28 leaves 4236.72.
		CheckOutActivity checkout = checkout("cafelaura.com.mx", "2", null, "TRUE").get();
		// two years of com.mx renewal at 329.00, plus 16% IVA
		assertEquals("763.28", CheckOutActivity.total);
		assertEquals("Paid", backend.invoiceStatus(1001));
		assertEquals("Su nuevo saldo es 4236.72 en créditos con AcmeHost", text(checkout, R.id.new_wage));
	}

	@Test
	public void rotationDoesNotPlaceTheOrderAgain() throws Exception {
		logIn(1, "laura.gomez@example.com", "laura2024", 0);
		ActivityController<CheckOutActivity> checkout = checkout("cafelaura.com.mx", "2", null, "TRUE");
		Configuration landscape = new Configuration(checkout.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The activity recreated on rotation must not order again: no invoice 1002 appears and the
		// credit reflects only one payment.
		checkout.configurationChange(landscape);
		// The real sleep gives any request started by the new instance time to reach the backend
		// before the checks.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(backend.invoiceStatus(1002));
		assertEquals(new BigDecimal("4236.72"), backend.credit(1));
	}

	@Test
	public void errorsShowTheirNumberAndText() throws Exception {
		// Each error case logs in differently: an unknown client id gives -2, an id without
		// details gives -3, and a .tel order the backend rejects gives -6; each screen is
		// destroyed before the next one opens.
		logIn(9, "nadie@example.com", "nada", 0);
		ActivityController<CheckOutActivity> unknownClient = checkout("misitio.com", "1", "300.44", "FALSE");
		assertTrue(text(unknownClient.get(), R.id.description).startsWith("Número de error -2. El usuario no existe."));
		unknownClient.pause().stop().destroy();
		logIn(99, "laura.gomez@example.com", "laura2024", 0);
		ActivityController<CheckOutActivity> noDetails = checkout("misitio.com", "1", "300.44", "FALSE");
		assertTrue(text(noDetails.get(), R.id.description).startsWith("Número de error -3. Detalles del perfil innacesibles."));
		noDetails.pause().stop().destroy();
		logIn(1, "laura.gomez@example.com", "laura2024", 0);
		CheckOutActivity checkout = checkout("misitio.tel", "1", "300.44", "FALSE").get();
		assertTrue(text(checkout, R.id.description).startsWith("Número de error -6. Error al generar la orden."));
		// A failed order relabels the close button as X.
		assertEquals("X", text(checkout, R.id.button));
	}

	@Test
	public void unreachableBackendShowsAnErrorNotTheLastSuccess() throws Exception {
		logIn(1, "laura.gomez@example.com", "laura2024", 0);
		// A success comes first and then an outage, so the failure screen must not keep the
		// previous title.
		ActivityController<CheckOutActivity> paid = checkout("cafelaura.com.mx", "1", null, "TRUE");
		assertEquals("¡ÉXITO!", text(paid.get(), R.id.title));
		paid.pause().stop().destroy();

		backend.stop();
		CheckOutActivity checkout = checkout("misitio.com", "1", "300.44", "FALSE").get();
		assertEquals("La compra no ha podido realizarse", text(checkout, R.id.title));
		assertTrue(text(checkout, R.id.description).startsWith("Número de error -1."));
		// f_consulta_token called directly must also close its progress dialog while the backend
		// is down.
		checkout.f_consulta_token();
		waitUntil(() -> !checkout.progressDialog.isShowing());
	}

	@Test
	public void withoutASessionTheScreenClosesAndOrdersNothing() {
		Intent intent = new Intent(context(), CheckOutActivity.class).putExtra("datatobuy", new HashMap<>(Map.of("misitio.com", "1")))
				.putExtra("total", "300.44").putExtra("isRenewal", "FALSE");
		// Only create() runs: without a session the activity finishes in onCreate and never shows
		// a dialog.
		CheckOutActivity checkout = Robolectric.buildActivity(CheckOutActivity.class, intent).create().get();
		assertTrue(checkout.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void addFundsButtonOpensTheProfileWithTheAmounts() throws Exception {
		logIn(1, "laura.gomez@example.com", "laura2024", 0);
		CheckOutActivity checkout = checkout("misitio.com", "1", "300.44", "FALSE").get();
		checkout.findViewById(R.id.add).performClick();
		Intent profile = started(checkout, ProfileActivity.class);
		// The profile is told it was opened from checkout, and it then shows the amount choices at
		// once.
		assertTrue(profile.getBooleanExtra("fromCheckOut", false));
		launch(ProfileActivity.class, profile);
		// The amounts dialog is the shown AlertDialog that has a list view, which tells it apart
		// from the progress dialog.
		AlertDialog amounts = (AlertDialog) ShadowDialog.getShownDialogs().stream()
				.filter(dialog -> dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null).findFirst().get();
		assertEquals("500.00 MXN", amounts.getListView().getAdapter().getItem(0));
		// The home button goes back to the start screen.
		checkout.findViewById(R.id.home).performClick();
		started(checkout, MainActivity.class);
	}
}
