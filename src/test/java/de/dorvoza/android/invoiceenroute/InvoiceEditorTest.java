/*
 * Tests the invoice editor as reached from the main screen. setUp saves a customer, two articles
 * and a text block. mainScreen stores a list category before building the main activity, and
 * editor follows the intent that the main activity started into a built InvoiceActivity. Item rows
 * are plain view groups read by child index, so the constants tie the tests to the row layout.
 * Pausing and stopping the editor saves it, after which TestSupport.row checks the stored rows.
 */
package de.dorvoza.android.invoiceenroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class InvoiceEditorTest {

    // Children of an item row, in the order InvoiceFragment.addArticleRow adds them.
    private static final int COUNT = 6;
    private static final int UNIT = 9;
    private static final int PRICE = 10;
    private static final int PRICE_DEC = 12;
    /**
     * Setting this spinner's selection is what fills the row from an article and reveals its
     * fields.
     */
    private static final int SPINNER = 18;

    private Context context;
    private CustomerItem customer;
    /**
     * saved() copies its number, name and description into each document's own text block.
     */
    private TextBlock block;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestSupport.freshApp(false);
        customer = MainScreenTest.customer("001", "ACME", "Berlin");
        Article consulting = MainScreenTest.article("A-1", "Consulting");
        // article() saves A-1 at 10.00 and 19 %. The price is then changed and the article saved
        // again, giving 100.00 at 19 % for A-1 and 0.50 at 7 % for A-2.
        consulting.setPrice(new BigDecimal("100.00"));
        ArticleStore.getInstance(context).saveArticle(consulting);
        Article travel = MainScreenTest.article("A-2", "Travel");
        travel.setPrice(new BigDecimal("0.50"));
        travel.setTax(new BigDecimal("7"));
        ArticleStore.getInstance(context).saveArticle(travel);
        block = new TextBlock();
        block.setNumber("T-1");
        block.setName("Thanks");
        block.setDescription("Thank you for your order.");
        TextBlockStore.getInstance(context).saveTextBlock(block);
        TestSupport.idle();
    }

    private InvoiceEnRoute mainScreen(int category) {
        // The main screen opens on the stored category: 0 for quotes and 1 for invoices in these
        // tests.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("prefs_selected_category", category).commit();
        InvoiceEnRoute main = Robolectric.buildActivity(InvoiceEnRoute.class).setup().get();
        TestSupport.idle();
        return main;
    }

    /** Follows the intent the main screen started into its editor. */
    private ActivityController<InvoiceActivity> editor(InvoiceEnRoute main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        // Fails at once if the main screen started something other than the invoice editor.
        assertEquals(InvoiceActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<InvoiceActivity> controller = Robolectric.buildActivity(InvoiceActivity.class, next).setup();
        TestSupport.idle();
        return controller;
    }

    /**
     * Clicks add, takes the last child as the new row and picks the article by spinner position.
     * The first test uses 1 for A-1 and 2 for A-2.
     */
    private static ViewGroup addItem(InvoiceActivity a, int article) {
        a.findViewById(R.id.imageButtonAddInvoiceItem).performClick();
        ViewGroup items = (ViewGroup) a.findViewById(R.id.linearLayoutInvoiceItems);
        ViewGroup row = (ViewGroup) items.getChildAt(items.getChildCount() - 1);
        ((Spinner) row.getChildAt(SPINNER)).setSelection(article);
        TestSupport.idle();
        return row;
    }

    /**
     * month is zero-based as in DatePickerDialog, so month index 10 is stored as month 11.
     */
    private static void pickDate(InvoiceActivity a, int view, int year, int month, int day) {
        a.findViewById(view).performClick();
        TestSupport.idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static String text(InvoiceActivity a, int view) {
        return ((TextView) a.findViewById(view)).getText().toString();
    }

    @Test
    public void newInvoiceIsFilledTotalledSavedAndReopenedWhole() {
        ActivityController<InvoiceActivity> controller = editor(clickNew(mainScreen(1)));
        InvoiceActivity a = controller.get();
        ((Spinner) a.findViewById(R.id.address_spinner)).setSelection(1);
        TestSupport.idle();
        ((EditText) addItem(a, 1).getChildAt(COUNT)).setText("2");        // 2 x 100.00 at 19 %
        ((EditText) addItem(a, 2).getChildAt(COUNT)).setText("100");      // 100 x 0.50 at 7 %
        ViewGroup typed = addItem(a, 1);                                   // 3 x 80.00 typed in
        ((EditText) typed.getChildAt(COUNT)).setText("3");
        ((EditText) typed.getChildAt(PRICE)).setText("80");
        ((EditText) typed.getChildAt(PRICE_DEC)).setText("00");
        ((EditText) typed.getChildAt(UNIT)).setText("h");
        // The text block spinner is child 1 of its row. Picking position 1 puts the saved block's
        // description into child 0, which the reopened check reads.
        a.findViewById(R.id.imageButtonAddTextBlock).performClick();
        ViewGroup blockRow = (ViewGroup) ((ViewGroup) a.findViewById(R.id.linearLayoutTextBlocks)).getChildAt(0);
        ((Spinner) blockRow.getChildAt(1)).setSelection(1);
        TestSupport.idle();
        // Month indices 10, 9 and 11 give the stored months 11, 10 and 12 checked below.
        pickDate(a, R.id.setInvoiceDate, 2026, 10, 3);
        pickDate(a, R.id.setSupplyDate, 2026, 9, 30);
        pickDate(a, R.id.setDueDate, 2026, 11, 3);

        // Net 2 x 100.00 + 100 x 0.50 + 3 x 80.00 = 200 + 50 + 240 = 490.00. Tax 38.00 + 3.50 +
        // 45.60 = 87.10 (the typed row keeps A-1's 19 %). Gross 577.10.
        assertEquals("490.00", text(a, R.id.sumNet));
        assertEquals("87.10", text(a, R.id.sumTax));
        assertEquals("577.10", text(a, R.id.sumGross));

        // Pause and stop trigger the save, and the idle lets it finish before the queries.
        controller.pause().stop();
        TestSupport.idle();
        // One invoice joined to three items. The demo='' filter leaves out rows marked as demo.
        assertEquals("1|3", String.join("|", TestSupport.row("SELECT count(DISTINCT invoice._id), count(*) FROM invoice "
                + "JOIN invoiceitem ON invoiceitem.invoice_id = invoice._id WHERE invoice.demo=''")));
        // In a fresh app the first number is the current year, a dash and 01.
        String number = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + "-01";
        assertEquals(number + "|2026-11-03|2026-10-30|2026-12-03|490.00|87.10|577.10",
                String.join("|", TestSupport.row("SELECT invoice_id,invoice_date,supply_date,due_date,sum_net,sum_tax,sum_gross "
                        + "FROM invoice WHERE demo=''")));

        // Reopen it from the list.
        InvoiceEnRoute main = mainScreen(1);
        TestSupport.tapRow(main, 0);
        InvoiceActivity reopened = editor(main).get();
        assertEquals(number, text(reopened, R.id.invoiceId));
        assertEquals("001 ACME", ((Spinner) reopened.findViewById(R.id.address_spinner)).getSelectedItem().toString());
        // Shown in the short month/day/year format of Robolectric's default locale.
        assertEquals("11/3/26", text(reopened, R.id.setInvoiceDate));
        assertEquals("10/30/26", text(reopened, R.id.setSupplyDate));
        assertEquals("12/3/26", text(reopened, R.id.setDueDate));
        ViewGroup items = (ViewGroup) reopened.findViewById(R.id.linearLayoutInvoiceItems);
        assertEquals(3, items.getChildCount());
        // Row 2 is the typed row: it still names A-1 but keeps the typed price 80 and the unit h,
        // not the article's 100.00.
        assertEquals("A-1 Consulting", ((Spinner) ((ViewGroup) items.getChildAt(2)).getChildAt(SPINNER)).getSelectedItem().toString());
        assertEquals("80", ((EditText) ((ViewGroup) items.getChildAt(2)).getChildAt(PRICE)).getText().toString());
        assertEquals("h", ((EditText) ((ViewGroup) items.getChildAt(2)).getChildAt(UNIT)).getText().toString());
        ViewGroup blocks = (ViewGroup) reopened.findViewById(R.id.linearLayoutTextBlocks);
        assertEquals("Thank you for your order.", ((EditText) ((ViewGroup) blocks.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("577.10", text(reopened, R.id.sumGross));
    }

    /** A document with one position and one text block for the saved customer, saved through the store. */
    private void saved(int type, String number, StatusAdapter.InvoiceStatus status) {
        InvoiceTextBlock text = new InvoiceTextBlock();
        text.setNumber(block.getNumber());
        text.setName(block.getName());
        text.setDescription(block.getDescription());
        TestSupport.document(type, number, status, customer.getRowId(), text, new String[]{"A-1", "Consulting", "2", "100.00"});
    }

    private InvoiceActivity open(int category) {
        InvoiceEnRoute main = mainScreen(category);
        TestSupport.tapRow(main, 0);
        return editor(main).get();
    }

    @Test
    public void nextNumberFollowsTheCounterAndSkipsNumbersInUse() {
        saved(R.string.db_invoice, "R-0100", StatusAdapter.InvoiceStatus.NEW);
        context.getSharedPreferences(context.getString(R.string.preference_file_ids), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pref_invoice_id), "R-0099").commit();
        InvoiceActivity a = editor(clickNew(mainScreen(1))).get();
        assertEquals("R-0101", text(a, R.id.invoiceId));
    }

    @Test
    public void anEmptyItemRowShowsItsFieldsOnlyOnceAnArticleIsPicked() {
        InvoiceActivity a = editor(clickNew(mainScreen(1))).get();
        a.findViewById(R.id.imageButtonAddInvoiceItem).performClick();
        ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.linearLayoutInvoiceItems)).getChildAt(0);
        // Children 6 (count) to 12 (price decimals) stay hidden while no article is chosen.
        for (int field = COUNT; field <= PRICE_DEC; field++) {
            assertEquals(View.GONE, row.getChildAt(field).getVisibility());
        }
        ((Spinner) row.getChildAt(SPINNER)).setSelection(1);
        TestSupport.idle();
        assertEquals(View.VISIBLE, row.getChildAt(PRICE_DEC).getVisibility());
    }

    @Test
    public void reloadedItemsAndTextBlocksReplaceTheShownRows() {
        saved(R.string.db_invoice, "R-1", StatusAdapter.InvoiceStatus.NEW);
        InvoiceActivity a = open(1);
        // The text blocks' loaded callback reloads the articles and then the items.
        ((InvoiceFragment) a.getFragmentManager().findFragmentByTag("InvoiceFragment")).onInvoiceTextBlocksLoaded();
        TestSupport.idle();
        // One row of each after the reload, so the reload replaced the shown rows instead of
        // appending, which would give two.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.linearLayoutInvoiceItems)).getChildCount());
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.linearLayoutTextBlocks)).getChildCount());
        // A new row takes the article picked for it, as the first row's spinner position is not
        // counted twice.
        assertEquals(View.VISIBLE, addItem(a, 1).getChildAt(PRICE).getVisibility());
    }

    @Test
    public void aPaymentWithoutAPaidStatusIsWarnedOf() {
        InvoiceActivity a = editor(clickNew(mainScreen(1))).get();
        ((EditText) a.findViewById(R.id.paid)).setText("50");
        ((Spinner) a.findViewById(R.id.status_spinner)).setSelection(StatusAdapter.InvoiceStatus.SENT.ordinal());
        TestSupport.idle();
        ViewGroup warnings = (ViewGroup) a.findViewById(R.id.linearLayoutWarnings);
        assertEquals(context.getString(R.string.paid_wrong_status), ((TextView) warnings.getChildAt(1)).getText().toString());
    }

    @Test
    public void quoteBecomesAnInvoiceWithItsCustomerPositionsAndTextBlocks() {
        saved(R.string.db_quote, "Q-1", StatusAdapter.InvoiceStatus.SENT);
        InvoiceActivity quote = open(0);
        shadowOf(quote).clickMenuItem(R.id.action_new_invoice_from_quote);
        Intent next = shadowOf(quote).getNextStartedActivity();
        // The new editor is told to make an invoice through the type extra. Customer, positions
        // and text blocks come over from the quote.
        assertEquals(context.getString(R.string.db_invoice), next.getStringExtra("type"));
        ActivityController<InvoiceActivity> controller = Robolectric.buildActivity(InvoiceActivity.class, next).setup();
        TestSupport.idle();
        InvoiceActivity invoice = controller.get();
        assertEquals("Invoice", text(invoice, R.id.textView1InvTitle));
        assertEquals("001 ACME", ((Spinner) invoice.findViewById(R.id.address_spinner)).getSelectedItem().toString());
        ViewGroup items = (ViewGroup) invoice.findViewById(R.id.linearLayoutInvoiceItems);
        assertEquals("A-1 Consulting", ((Spinner) ((ViewGroup) items.getChildAt(0)).getChildAt(SPINNER)).getSelectedItem().toString());
        ViewGroup blocks = (ViewGroup) invoice.findViewById(R.id.linearLayoutTextBlocks);
        assertEquals("Thank you for your order.", ((EditText) ((ViewGroup) blocks.getChildAt(0)).getChildAt(0)).getText().toString());

        controller.pause().stop();
        TestSupport.idle();
        // Saved as its own INVOICE row with the quote's gross of 238.00, while quote Q-1 stays
        // unchanged.
        assertEquals("INVOICE|238.00", String.join("|", TestSupport.row("SELECT type,sum_gross FROM invoice WHERE type='INVOICE' AND demo=''")));
        assertEquals("Q-1", TestSupport.row("SELECT invoice_id FROM invoice WHERE type='QUOTE' AND demo=''")[0]);
    }

    @Test
    public void paidStatusTakesAPaidDateAndTheProposedSum() {
        saved(R.string.db_invoice, "R-1", StatusAdapter.InvoiceStatus.SENT);
        ActivityController<InvoiceActivity> controller = editor(openingRow(mainScreen(1)));
        InvoiceActivity a = controller.get();
        ((Spinner) a.findViewById(R.id.status_spinner)).setSelection(StatusAdapter.InvoiceStatus.PAID.ordinal());
        TestSupport.idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month index 11 is stored as month 12.
        picker.updateDate(2026, 11, 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The proposed sum shows as 238 in the field and is stored as 238.00.
        assertEquals("238", ((EditText) a.findViewById(R.id.paid)).getText().toString());

        controller.pause().stop();
        TestSupport.idle();
        assertEquals(StatusAdapter.InvoiceStatus.PAID.ordinal() + "|2026-12-10|238.00",
                String.join("|", TestSupport.row("SELECT status,paid_date,paid FROM invoice WHERE invoice_id='R-1'")));
    }

    @Test
    public void aSentInvoiceIsLockedAndATapShowsTheHint() {
        saved(R.string.db_invoice, "R-1", StatusAdapter.InvoiceStatus.SENT);
        InvoiceActivity a = open(1);
        // A SENT invoice opens with its fields disabled. Tapping the content shows the hint to
        // change the status before editing.
        assertFalse(a.findViewById(R.id.invoiceId).isEnabled());
        ((ViewGroup) a.findViewById(R.id.scrollView1)).getChildAt(0).performClick();
        assertEquals(context.getString(R.string.for_editing_please_change_status), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the main screen so the call chains into editor(...).
     */
    private static InvoiceEnRoute openingRow(InvoiceEnRoute main) {
        TestSupport.tapRow(main, 0);
        return main;
    }

    private static InvoiceEnRoute clickNew(InvoiceEnRoute main) {
        shadowOf(main).clickMenuItem(R.id.action_new);
        return main;
    }
}
