/*
 * Tests the main list screen over its five categories: quotes, invoices, customers, articles and
 * text blocks, at spinner positions 0 to 4. The static helpers save records straight through their
 * stores and are shared with the other test classes. start stores the category before building the
 * activity, and select switches it afterwards through the category spinner. Lists are read from
 * the headlines fragment's ListView, and the summary text view supplies counts and sums. Tests
 * cover search prefixes, sorting, multi-delete, opening editors, the tablet two-pane layout and
 * the status icon.
 */
package de.dorvoza.android.invoiceenroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Context context;
    private InvoiceEnRoute activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestSupport.freshApp(false);
    }

    /**
     * Saved at once, so its row id is available for linking documents to it.
     */
    static CustomerItem customer(String id, String company, String city) {
        CustomerItem c = new CustomerItem();
        c.setCustomerId(id);
        c.setCompany(company);
        c.setCity(city);
        AddressStore.getInstance(RuntimeEnvironment.getApplication()).save(c);
        return c;
    }

    /**
     * Defaults to 10.00 at 19 % tax. Callers that need another price overwrite it and save again.
     */
    static Article article(String id, String name) {
        Article a = new Article();
        a.setArticleId(id);
        a.setName(name);
        a.setPrice(new BigDecimal("10.00"));
        a.setTax(new BigDecimal("19"));
        ArticleStore.getInstance(RuntimeEnvironment.getApplication()).saveArticle(a);
        return a;
    }

    /**
     * Totals are set here, not computed from items: tax is net x 0.19 and gross is net x 1.19. For
     * example, 100.00 gives 19.0000 and 119.0000 as BigDecimal products.
     */
    static Document document(int typeRes, String number, String net, String dueDate) {
        Context context = RuntimeEnvironment.getApplication();
        Document d = new Document();
        d.setType(context.getString(typeRes));
        d.setNumber(number);
        d.setDate("2026-12-01");
        d.setDueDate(dueDate);
        d.setStatus(StatusAdapter.InvoiceStatus.NEW.ordinal());
        d.setNetTotal(new BigDecimal(net));
        d.setTaxTotal(new BigDecimal(net).multiply(new BigDecimal("0.19")));
        d.setGrossTotal(new BigDecimal(net).multiply(new BigDecimal("1.19")));
        d.setPaidAmount(new BigDecimal("0.00"));
        InvoiceManager.getInstance(context, d.getType()).saveInvoice(d);
        return d;
    }

    private void start(int category) {
        // Committed synchronously so the activity built below opens on this category.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("prefs_selected_category", category).commit();
        TestSupport.idle();
        activity = Robolectric.buildActivity(InvoiceEnRoute.class).setup().get();
        TestSupport.idle();
    }

    private void select(int category) {
        ((Spinner) activity.findViewById(R.id.category)).setSelection(category);
        TestSupport.idle();
    }

    private ListView list() {
        return activity.headlinesFragment.getListView();
    }

    private String summary() {
        return ((TextView) activity.findViewById(R.id.summary)).getText().toString();
    }

    private String label(int row) {
        return list().getAdapter().getItem(row).toString();
    }

    @Test
    public void eachOfTheFiveListsShowsItsRecordsAndSummary() {
        document(R.string.db_quote, "Q-1", "50.00", "2099-01-01");
        document(R.string.db_invoice, "R-1", "100.00", "2099-01-01");
        document(R.string.db_invoice, "R-2", "200.00", "2099-01-01");
        customer("001", "ACME", "Berlin");
        article("A-1", "Consulting");
        TextBlock t = new TextBlock();
        t.setNumber("T-1");
        t.setName("Thanks");
        TextBlockStore.getInstance(context).saveTextBlock(t);
        start(1);

        assertEquals(2, list().getCount());
        // Invoices of 100.00 and 200.00: net 300.00, tax 57.00 (300 x 0.19), gross 357.00. The
        // quote is not counted here.
        assertEquals("Count Invoices: 2\nSums Net: 300.00  Tax: 57.00  Gross: 357.00", summary());
        select(0);
        assertEquals("Q-1", label(0));
        assertTrue(summary(), summary().startsWith("Count Quotes: 1\n"));
        select(2);
        assertEquals("001 ACME", label(0));
        assertEquals("Count Customers: 1", summary());
        select(3);
        assertEquals("A-1 Consulting", label(0));
        assertEquals("Count Articles: 1", summary());
        select(4);
        assertEquals("T-1 Thanks", label(0));
        assertEquals("Count Text blocks: 1", summary());
        // Switching the category stores it, so the text blocks' position 4 is remembered.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(context).getInt("prefs_selected_category", 0));
    }

    @Test
    public void prefixedSearchFiltersTheList() throws Exception {
        TestSupport.document(R.string.db_invoice, "R-1", StatusAdapter.InvoiceStatus.NEW,
                customer("001", "ACME", "Berlin").getRowId(), null);
        customer("002", "Berlin Bakery", "Hamburg");
        customer("003", "Corner Shop", "Munich");
        start(2);
        assertEquals(3, list().getCount());

        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Matches case-insensitively within the city field only. "Berlin Bakery" lives in Hamburg
        // and is left out, and the summary names the field searched.
        search.setQuery("city:berlin", true);
        // Filtering completes later, so the test idles until the count changes.
        TestSupport.idleUntil(() -> list().getCount() == 1);
        assertEquals("001 ACME", label(0));
        assertEquals("Count Customers: 1, found: city", summary());
        search.setQuery("", false);
        TestSupport.idleUntil(() -> list().getCount() == 3);
        assertEquals("Count Customers: 3", summary());

        // On the invoices list a customer prefix searches its own field of the customer only.
        select(1);
        search.setQuery("company:acme", false);
        TestSupport.idleUntil(() -> summary().endsWith("found: company"));
        assertEquals("R-1", label(0));
        // cid looks in the customer id, where acme does not occur, so the list empties.
        search.setQuery("cid:acme", false);
        TestSupport.idleUntil(() -> list().getCount() == 0);
        assertEquals(0, list().getCount());
    }

    @Test
    public void sortOrderIsChosenStoredAndApplied() {
        article("A-1", "Zebra");
        article("A-2", "Apple");
        article("A-3", "Mango");
        start(3);
        // Zebra is first before any sort is chosen, so the later order can only come from the
        // chosen sort.
        assertEquals("A-1 Zebra", label(0));

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // name ascending
        TestSupport.idle();
        // The choice is stored per category as its list index.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt("prefs_sort_articles", 0));
        assertEquals("A-2 Apple", label(0));
        assertEquals("A-3 Mango", label(1));
        assertEquals("A-1 Zebra", label(2));
    }

    @Test
    public void twoRecordsAreDeletedByLongPressAndTheThirdStays() {
        customer("001", "ACME", "Berlin");
        customer("002", "Bakery", "Hamburg");
        customer("003", "Corner Shop", "Munich");
        start(2);

        ListView list = list();
        // A long press starts selection mode with row 0 checked. Ticking row 1's check box adds
        // the second record.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        TestSupport.idle();
        list.getChildAt(1).findViewById(R.id.check).performClick();
        assertEquals("Count selected Customers: 2", summary());
        activity.headlinesFragment.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        assertEquals(1, list().getCount());
        assertEquals("003 Corner Shop", label(0));
        // Only one non-demo address row is left in the database.
        assertEquals("1", TestSupport.row("SELECT count(*) FROM address WHERE demo=''")[0]);
    }

    @Test
    public void aTapOpensTheCategorysEditorOnThatRecord() {
        document(R.string.db_quote, "Q-1", "50.00", "2099-01-01");
        CustomerItem c = customer("001", "ACME", "Berlin");
        Article a = article("A-1", "Consulting");
        TextBlock t = new TextBlock();
        TextBlockStore.getInstance(context).saveTextBlock(t);
        start(0);
        // Indexed by category. Index 1 (invoices) is never read, because the loop skips it.
        String[] editors = {InvoiceActivity.class.getName(), null, CustomerActivity.class.getName(),
                ArticleActivity.class.getName(), TextBlockActivity.class.getName()};
        long[] ids = {InvoiceManager.getInstance(context, context.getString(R.string.db_quote)).getInvoices().get(0).getId(),
                0, c.getRowId(), a.getId(), t.getId()};
        for (int category : new int[]{0, 2, 3, 4}) {
            select(category);
            TestSupport.tapRow(activity, 0);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(editors[category], next.getComponent().getClassName());
            assertEquals(ids[category], next.getLongExtra("id", -1));
        }
        // A quote opens the same editor as an invoice and is told apart by the type extra.
        select(0);
        TestSupport.tapRow(activity, 0);
        assertEquals(context.getString(R.string.db_quote), shadowOf(activity).getNextStartedActivity().getStringExtra("type"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    public void onATabletATapPutsTheEditorBesideTheList() {
        document(R.string.db_invoice, "R-1", "100.00", "2099-01-01");
        customer("001", "ACME", "Berlin");
        customer("002", "Bakery", "Hamburg");
        start(1);
        TestSupport.tapRow(activity, 0);
        TestSupport.idle();
        // With the sw600dp qualifier the editor fills the detail pane instead of starting an
        // activity.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.detail) instanceof InvoiceFragment);
        assertEquals("R-1", ((TextView) activity.findViewById(R.id.invoiceId)).getText().toString());
        select(2);
        TestSupport.tapRow(activity, 0);
        TestSupport.idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.detail) instanceof CustomerFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Another customer tapped while one is open: each row keeps its own values.
        ((EditText) activity.findViewById(R.id.city)).setText("Oslo");
        // Tapping another row first stores the open customer's Oslo edit, then shows the second
        // customer with its own Hamburg city.
        TestSupport.tapRow(activity, 1);
        TestSupport.idle();
        assertEquals("Bakery", ((EditText) activity.findViewById(R.id.company)).getText().toString());
        assertEquals("ACME|Oslo", String.join("|", TestSupport.row("SELECT company,city FROM address WHERE customer_id='001' AND demo=''")));
        assertEquals("Bakery|Hamburg", String.join("|", TestSupport.row("SELECT company,city FROM address WHERE customer_id='002' AND demo=''")));
        // The accepted edit shows in the list at once.
        ((EditText) activity.findViewById(R.id.company)).setText("Bakery & Sons");
        // Accepting saves the edit, and the list label shows the new company without a reload.
        shadowOf(activity).clickMenuItem(R.id.action_accept);
        TestSupport.idle();
        assertEquals("002 Bakery & Sons", label(1));
    }

    @Test
    public void statusIconChangesAndStoresTheInvoiceStatus() throws Exception {
        document(R.string.db_invoice, "R-1", "100.00", "2099-01-01");
        // R-0 has no customer (-1) and is PARTLY_PAID, so it must not match the status search
        // below.
        TestSupport.document(R.string.db_invoice, "R-0", StatusAdapter.InvoiceStatus.PARTLY_PAID, -1L, null);
        start(1);

        list().getChildAt(0).findViewById(R.id.img).performClick();
        // The status list's positions match the enum ordinals.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(StatusAdapter.InvoiceStatus.SENT.ordinal());
        TestSupport.idle();

        assertEquals("" + StatusAdapter.InvoiceStatus.SENT.ordinal(),
                TestSupport.row("SELECT status FROM invoice WHERE invoice_id='R-1'")[0]);
        // The status search finds it beside an invoice whose status only invoices have.
        ((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("status:sent", false);
        TestSupport.idleUntil(() -> list().getCount() == 1);
        assertEquals("R-1", label(0));
    }
}
