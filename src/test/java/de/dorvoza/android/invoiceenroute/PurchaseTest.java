/*
 * Checks the purchase flow: the main screen's purchase menu starts the product list for a result,
 * the list shows an info row and then the products, and choosing a product hands its id back to
 * the main screen. Tapping the info row leaves the list open. Tapping a product finishes the list
 * with RESULT_OK and the product id under "result". Once that result reaches the main screen, a
 * toast reports the product as not paid.
 */
package de.dorvoza.android.invoiceenroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Before
    public void setUp() {
        // The demo flag is off, so the test starts from the app's own empty data.
        TestSupport.freshApp(false);
    }

    /**
     * Hidden fields read as "-". This lets one string show which parts of a row are visible, as in
     * "-|-|…" for the info row, whose title and price are hidden.
     */
    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    public void theProductsAreListedAndTheChosenOneIsAnsweredAsNotPaid() {
        InvoiceEnRoute main = Robolectric.buildActivity(InvoiceEnRoute.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_purchase);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, request.intent).setup().get();
        ListView list = (ListView) purchase.findViewById(R.id.skulist);
        // Without this the list has no child views, and getChildAt would return null.
        shadowOf(list).populateItems();

        View info = list.getChildAt(0);
        assertEquals("-|-|Choose a product to support Invoice en Route.",
                text(info, R.id.title) + "|" + text(info, R.id.price) + "|" + text(info, R.id.description));
        View premium = list.getChildAt(1);
        assertEquals("Premium|4.99|All functions, paid once",
                text(premium, R.id.title) + "|" + text(premium, R.id.price) + "|" + text(premium, R.id.description));

        // Position 0 is the info row. Tapping it must not end the activity.
        list.performItemClick(info, 0, 0);
        assertFalse(purchase.isFinishing());
        list.performItemClick(premium, 1, 1);
        assertTrue(purchase.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        assertEquals("premium", shadowOf(purchase).getResultIntent().getStringExtra("result"));

        // The main screen gets the purchase screen's result under the original request intent, as
        // Android would deliver it.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(purchase).getResultIntent());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Not paid: premium"));
    }
}
