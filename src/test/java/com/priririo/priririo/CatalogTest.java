/*
 * Robolectric tests of the price list and promotions screens. Each waits for its screen's adapter
 * to arrive from the backend, then reads rows built through the adapter. Other tests check that
 * the progress dialogs close when the screens are destroyed and that a failed download shows the
 * network toast.
 */
package com.priririo.priririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Jobs 8 and 9: the price list and the promotions
public class CatalogTest extends AppTestCase {

	@Test
	public void priceListShowsEveryTldWithItsNinePlans() throws Exception {
		ShowPricesActivity prices = Robolectric.buildActivity(ShowPricesActivity.class).setup().get();
		// The custom action bar text begins with this label, followed by an update time that is
		// not checked.
		assertTrue(text(prices.getActionBar().getCustomView(), R.id.textView1).startsWith("Precios actualizados: "));
		ExpandableListView list = prices.getExpandableListView();
		waitUntil(() -> list.getExpandableListAdapter() != null);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// One group per entry of MainActivity.TLDS; group 0 is .com.mx, and index 27 must be a
		// valid group with nine plans.
		assertEquals(MainActivity.TLDS.size(), adapter.getGroupCount());
		assertEquals(".com.mx", text(adapter.getGroupView(0, false, null, list), R.id.group_name));
		assertEquals(9, adapter.getChildrenCount(27));
		View child = adapter.getChildView(0, 1, false, null, list);
		assertEquals("Nuevo sin Hosting", text(child, R.id.plan_name));
		// Child 1 of group 0 shows the adapter's currency wrapping of 299.00.
		assertEquals("$ 299.00 MXN", text(child, R.id.plan_price));
		assertEquals("Transferencias Reseller/Domainer", text(adapter.getChildView(27, 8, true, null, list), R.id.plan_name));
	}

	@Test
	public void priceListClosesItsDialogWithTheScreenAndTellsOfAFailedDownload() throws Exception {
		// Destroying right after create must leave no dialog showing.
		Robolectric.buildActivity(ShowPricesActivity.class).create().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// With the backend down the download fails and the screen toasts the connection message.
		backend.stop();
		Robolectric.buildActivity(ShowPricesActivity.class).setup();
		waitUntil(() -> "Compruebe su conexión a Internet".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void promotionsListValidityAndOpenTheFullPromotion() throws Exception {
		NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
		ListView list = (ListView) news.findViewById(R.id.listView1);
		waitUntil(() -> list.getAdapter() != null);
		ListAdapter adapter = list.getAdapter();
		assertEquals(3, adapter.getCount());
		// populateItems lays out the list so getChildAt returns attached rows, whose images load
		// through the shared image loader.
		shadowOf(list).populateItems();
		View first = list.getChildAt(0);
		assertEquals("Hosting Básico con dominio .com.mx incluido", text(first, R.id.listitem_title));
		// A validity date is shown with a trailing newline; promotion 1 has none and shows an
		// empty string.
		assertEquals("Vigencia: 2026-06-30\n", text(first, R.id.life));
		NetworkImageView banner = (NetworkImageView) first.findViewById(R.id.listitem_pic);
		waitUntil(() -> banner.getDrawable() != null);
		View noExpiry = adapter.getView(1, null, list);
		assertEquals("", text(noExpiry, R.id.life));

		// Clicking the row with no expiry opens the full promotion for that row.
		list.performItemClick(noExpiry, 1, 1);
		FullNewActivity full = launch(FullNewActivity.class, started(news, FullNewActivity.class));
		assertEquals("Correo empresarial sin costo", text(full.getWindow().getDecorView(), R.id.listitem_title).trim());
		TextView description = (TextView) full.findViewById(R.id.listitem_desc);
		assertTrue(description.getText().toString().startsWith("Cinco cuentas de correo"));
		// The description is clickable and holds exactly one link.
		assertTrue(description.getMovementMethod() instanceof LinkMovementMethod);
		assertEquals(1, description.getUrls().length);
		NetworkImageView picture = (NetworkImageView) full.findViewById(R.id.listitem_pic);
		waitUntil(() -> picture.getDrawable() != null);
	}

	@Test
	public void promotionsCloseTheirDialogWithTheScreen() {
		Robolectric.buildActivity(NewsActivity.class).create().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
