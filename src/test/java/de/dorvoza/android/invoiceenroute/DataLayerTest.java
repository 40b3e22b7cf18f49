/*
 * Checks the stores behind the screens without any UI. Customers, articles, text blocks, time
 * entries and documents are saved, loaded, changed and deleted, and rows are read straight from
 * the SQLite tables. The stores come from getInstance calls, and each step is followed by
 * TestSupport.idle() before its results are read. Documents are loaded by a type string, which
 * keeps quotes out of the invoice list. A list load yields header-only copies whose positions and
 * text blocks are filled by separate loads for an id. Failures show a save-error toast, and loads
 * on an unusable database must not throw.
 */
package de.dorvoza.android.invoiceenroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestSupport.freshApp(false);
    }

    @Test
    public void customerIsStoredWithEachFieldInItsColumn() {
        CustomerItem c = new CustomerItem();
        c.setCustomerId("C-7");
        c.setCompany("ACME");
        c.setAddition("Dept. 4");
        c.setSalutation("Ms");
        c.setTitle("Dr");
        c.setLastName("Doe");
        c.setFirstName("Jane");
        c.setStreet("Main St 1");
        c.setPostalCode("12345");
        c.setCountry("Spain");
        c.setCity("Springfield");
        c.setPhone("555-1");
        c.setFax("555-2");
        c.setEmail("jane@acme.example");
        c.setPaymentDays(14);
        c.setContactUri("content://contacts/1");
        // The flags 0x21 are stored as the decimal integer 33.
        c.setFlags(0x21);
        AddressStore store = AddressStore.getInstance(context);
        store.save(c);
        TestSupport.idle();

        // A customer saved by hand gets an empty demo column, which every demo='' filter here
        // relies on.
        assertEquals(String.join("|", "C-7", "ACME", "Dept. 4", "Ms", "Dr", "Doe", "Jane", "Main St 1",
                        "12345", "Springfield", "Spain", "555-1", "555-2", "jane@acme.example", "14",
                        "content://contacts/1", "33", ""),
                String.join("|", TestSupport.row("SELECT customer_id,company,addition,salutation,title,name,firstname,"
                        + "street,plz,city,country,phone,fax,email,payment_term,uri,flags,demo FROM address WHERE demo=''")));

        store.loadAll();
        TestSupport.idle();
        CustomerItem loaded = store.getAddresses().get(0);
        assertEquals(c, loaded);
        // After loadAll, the first listed entry equals the saved customer, and getByCustomerId
        // finds that same entry by its customer id.
        assertEquals(loaded, store.getByCustomerId("C-7"));

        loaded.setCity("Shelbyville");
        // Saving an item that already has a row id updates that row, checked here by _id.
        store.save(loaded);
        TestSupport.idle();
        assertEquals("Shelbyville", TestSupport.row("SELECT city FROM address WHERE _id=?", "" + loaded.getRowId())[0]);

        // deleteAll removes both the listed entry and the table row.
        store.deleteAll(Collections.singletonList(loaded));
        TestSupport.idle();
        assertTrue(store.getAddresses().isEmpty());
        assertNull(TestSupport.row("SELECT * FROM address WHERE demo=''"));
    }

    @Test
    public void articleIsSavedLoadedChangedAndDeleted() {
        Article a = new Article();
        a.setArticleId("A-1");
        a.setName("Consulting");
        a.setDescription("Per hour");
        a.setUnit("h");
        a.setPrice(new BigDecimal("95.50"));
        a.setTax(new BigDecimal("19"));
        ArticleStore store = ArticleStore.getInstance(context);
        store.saveArticle(a);
        store.loadAllArticles();
        TestSupport.idle();
        Article loaded = store.getArticles().get(0);
        assertEquals(a, loaded);
        assertEquals(loaded, store.findByArticleId("A-1"));

        loaded.setPrice(new BigDecimal("99.00"));
        store.saveArticle(loaded);
        TestSupport.idle();
        // The price reads back as 99.00, keeping the two-decimal scale of the BigDecimal.
        assertEquals("99.00", TestSupport.row("SELECT price FROM article WHERE demo=''")[0]);

        store.deleteArticles(Collections.singletonList(loaded));
        TestSupport.idle();
        assertTrue(store.getArticles().isEmpty());
    }

    @Test
    public void textBlockIsSavedLoadedChangedAndDeleted() {
        TextBlock t = new TextBlock();
        t.setNumber("T-1");
        t.setName("Thanks");
        t.setDescription("Thank you for your order.");
        TextBlockStore store = TextBlockStore.getInstance(context);
        store.saveTextBlock(t);
        TestSupport.idle();
        assertEquals("T-1|Thanks|Thank you for your order.",
                String.join("|", TestSupport.row("SELECT textblock_id,name,blocktext FROM textblock WHERE demo=''")));

        store.reloadTextBlocks();
        TestSupport.idle();
        TextBlock loaded = store.getTextBlocks().get(0);
        assertEquals(t, loaded);
        assertEquals(loaded, store.getTextBlockByTextblockId("T-1"));

        loaded.setDescription("Many thanks.");
        store.saveTextBlock(loaded);
        // The save and the delete run back to back with no idle between them, and the list still
        // ends up empty.
        store.deleteTextBlocks(Collections.singletonList(loaded));
        TestSupport.idle();
        assertTrue(store.getTextBlocks().isEmpty());
    }

    @Test
    public void timeEntryIsSavedIntoTheTimetrackingTableAndChanged() {
        TimeEntry e = new TimeEntry();
        e.setProject("Website");
        TimeEntryStore store = TimeEntryStore.getInstance(context);
        store.saveEntry(e);
        TestSupport.idle();
        // Saving a new entry assigns it an id above zero.
        assertTrue(e.getId() > 0);
        assertEquals("Website", TestSupport.row("SELECT project FROM timetracking WHERE _id=?", "" + e.getId())[0]);
        assertEquals(e, store.getEntry(e.getId()));

        TimeEntry changed = new TimeEntry();
        // A different object that carries the same id as the saved entry; saving it updates that
        // entry's row.
        changed.setId(e.getId());
        changed.setProject("Shop");
        assertFalse(changed.equals(e));
        store.saveEntry(changed);
        TestSupport.idle();
        assertEquals("Shop", TestSupport.row("SELECT project FROM timetracking WHERE _id=?", "" + e.getId())[0]);
    }

    @Test
    public void aTimeEntryStoredEarlierIsFoundAndUpdated() {
        // A row saved before the app was started anew, so not in the store's memory.
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("_id", 4711);
        row.put("project", "Website");
        // The row is written with an explicit _id of 4711 directly through the database helper,
        // not through the store.
        long id = InvoiceDatabase.getInstance(context).getWritableDatabase().insert("timetracking", null, row);
        TimeEntryStore store = TimeEntryStore.getInstance(context);
        TimeEntry entry = store.getEntry(id);
        assertEquals("Website", entry.getProject());

        TimeEntry changed = new TimeEntry();
        changed.setId(entry.getId());
        changed.setProject("Shop");
        store.saveEntry(changed);
        TestSupport.idle();
        // A count of 1 with project Shop shows the save updated row 4711 rather than adding a
        // second row.
        assertEquals("1|Shop", String.join("|", TestSupport.row("SELECT count(*),max(project) FROM timetracking")));
    }

    @Test
    public void aFailedWriteIsNotReportedAsSavedAndAnUnopenableDatabaseCrashesNoLoad() {
        String error = context.getString(R.string.error_while_saving_database);
        AddressStore addresses = AddressStore.getInstance(context);
        CustomerItem deletedMeanwhile = new CustomerItem();
        deletedMeanwhile.setRowId(42);
        // No row with id 42 exists, so the update fails and the save-error toast appears instead
        // of a success.
        addresses.save(deletedMeanwhile);
        TestSupport.idle();
        assertEquals(error, ShadowToast.getTextOfLatestToast());

        // The database file cannot be opened, for a reason other than a newer version.
        InvoiceDatabase.getInstance(context).close();
        File file = context.getDatabasePath("Invoice.db");
        // A directory with the database's file name takes its place, so opening the database
        // fails.
        assertTrue(file.delete() && file.mkdir());
        // Each load runs against the unusable database; the test only requires that none of them
        // throws.
        addresses.loadAll();
        ArticleStore.getInstance(context).loadAllArticles();
        TextBlockStore.getInstance(context).reloadTextBlocks();
        String type = context.getString(R.string.db_invoice);
        InvoiceManager invoices = InvoiceManager.getInstance(context, type);
        invoices.loadInvoices(type);
        invoices.loadInvoice(1);
        invoices.loadItems(1);
        invoices.loadTextBlocks(1);
        TestSupport.idle();
        // Saving a new customer then ends in the save-error toast too.
        addresses.save(new CustomerItem());
        TestSupport.idle();
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void documentsWithoutAPaidSumCompare() {
        // Two documents with no paid sum set compare as equal without failing.
        assertEquals(new Document(), new Document());
    }

    /**
     * Builds a position with 19 % tax, with its name and description derived from the article id,
     * so equal arguments give equal positions.
     */
    private static InvoiceItem position(String articleId, String qty, String price) {
        InvoiceItem p = new InvoiceItem();
        p.setArticleId(articleId);
        p.setName("Item " + articleId);
        p.setQuantity(new BigDecimal(qty));
        p.setUnitPrice(new BigDecimal(price));
        p.setTaxRate(new BigDecimal("19"));
        p.setDescription("desc " + articleId);
        p.setUnit("h");
        return p;
    }

    private static Document document(String type, String number) {
        Document d = new Document();
        d.setType(type);
        d.setNumber(number);
        d.setDate("2026-12-01");
        d.setStatus(StatusAdapter.InvoiceStatus.NEW.ordinal());
        d.setDueDate("2026-12-31");
        // The totals match the two positions below: 2 × 100.00 + 1 × 50.00 = 250.00 net, 19 % of
        // that is 47.50 tax, and 297.50 gross.
        d.setNetTotal(new BigDecimal("250.00"));
        d.setTaxTotal(new BigDecimal("47.50"));
        d.setGrossTotal(new BigDecimal("297.50"));
        d.setPaidAmount(new BigDecimal("0.00"));
        d.addPosition(position("A-1", "2", "100.00"));
        d.addPosition(position("A-2", "1", "50.00"));
        InvoiceTextBlock block = new InvoiceTextBlock();
        block.setNumber("T-1");
        block.setName("Thanks");
        block.setDescription("Thank you.");
        d.addTextBlock(block);
        return d;
    }

    @Test
    public void invoiceIsSavedWholeHeaderUpdatedFromTheListKeepsItsPositionsAndDeleted() {
        String type = context.getString(R.string.db_invoice);
        InvoiceManager manager = InvoiceManager.getInstance(context, type);
        Document doc = document(type, "2026-01");
        manager.saveInvoice(doc);
        TestSupport.idle();

        manager.loadInvoices(type);
        TestSupport.idle();
        Document listed = manager.getInvoiceByNumber("2026-01");
        long id = listed.getId();
        // The list load gives a header-only copy: its positions are empty even though two were
        // saved.
        assertTrue(listed.getPositions().isEmpty());

        // The list changes the status of its header-only copy.
        listed.setStatus(StatusAdapter.InvoiceStatus.SENT.ordinal());
        // Only the header is written, so the positions saved earlier are still there when the full
        // document is loaded below.
        manager.updateInvoiceHeader(listed);
        TestSupport.idle();

        manager.loadInvoice(id);
        TestSupport.idle();
        manager.loadItems(id);
        manager.loadTextBlocks(id);
        TestSupport.idle();
        // loadInvoice, loadItems and loadTextBlocks together fill the document that getInvoiceById
        // returns for this id.
        Document loaded = manager.getInvoiceById(id);
        assertEquals(StatusAdapter.InvoiceStatus.SENT.ordinal(), loaded.getStatus());
        assertEquals(doc.getPositions(), loaded.getPositions());
        assertEquals(doc.getTextBlocks(), loaded.getTextBlocks());
        assertEquals("Thanks|T-1|Thank you.", String.join("|",
                TestSupport.row("SELECT name,textblock_id,blocktext FROM invoicetextblock WHERE invoice_id=?", "" + id)));

        manager.deleteInvoices(type, Collections.singletonList(loaded));
        TestSupport.idle();
        assertTrue(manager.getInvoices().isEmpty());
        // Deleting the document also removes its rows in the invoiceitem table.
        assertNull(TestSupport.row("SELECT * FROM invoiceitem WHERE invoice_id=?", "" + id));
    }

    @Test
    public void quoteIsKeptApartFromTheInvoices() {
        String quote = context.getString(R.string.db_quote);
        String invoice = context.getString(R.string.db_invoice);
        InvoiceManager quotes = InvoiceManager.getInstance(context, quote);
        quotes.saveInvoice(document(quote, "Q-1"));
        InvoiceManager.getInstance(context, invoice).loadInvoices(invoice);
        TestSupport.idle();
        // Loading the invoice type leaves the quote out of the quote manager's list until the
        // quote type itself is loaded.
        assertTrue(quotes.getInvoices().isEmpty());

        quotes.loadInvoices(quote);
        TestSupport.idle();
        Document loaded = quotes.getInvoices().get(0);
        quotes.loadItems(loaded.getId());
        TestSupport.idle();
        assertEquals("Q-1", loaded.getNumber());
        // The listed copy has no positions; they arrive for the quote only after loadItems with
        // its id.
        assertEquals(2, quotes.getInvoiceById(loaded.getId()).getPositions().size());
    }

    @Test
    public void demoRowsAndRealRowsStayApart() {
        CustomerItem real = new CustomerItem();
        real.setCustomerId("R-1");
        AddressStore store = AddressStore.getInstance(context);
        store.save(real);
        store.loadAll();
        TestSupport.idle();
        assertEquals(1, store.getAddresses().size());

        // After freshApp(true), the store lists only the demo customers, and R-1 is not found
        // among them.
        TestSupport.freshApp(true);
        store = AddressStore.getInstance(context);
        store.loadAll();
        TestSupport.idle();
        List<CustomerItem> demo = store.getAddresses();
        assertEquals(2, demo.size());  // the two English sample customers
        assertNull(store.getByCustomerId("R-1"));
        assertEquals("Nunc Nulla Corp.", store.getByCustomerId("001").getCompany());
    }
}
