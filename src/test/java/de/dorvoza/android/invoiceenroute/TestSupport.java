package de.dorvoza.android.invoiceenroute;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test set-up shared by the tests: fresh singletons per test and store tasks run in line. */
final class TestSupport {

    private TestSupport() {
    }

    /** Each test has its own application and database, so the app's singletons start anew. */
    static void freshApp(boolean demo) {
        InvoiceDatabase.getInstance(RuntimeEnvironment.getApplication()).close();
        InvoiceDatabase.clearInstance();
        AddressStore.reset();
        ArticleStore.reset();
        TextBlockStore.reset();
        TimeEntryStore.reset();
        InvoiceManager.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps the folders it resolved once per process; each test has its own.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                androidx.core.content.FileProvider.class, "sCache")).clear();
        org.robolectric.Robolectric.setupContentProvider(standin.ContactsProvider.class,
                android.provider.ContactsContract.AUTHORITY);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefs_demo", demo).putString("prefs_demo_lang", "en").commit();
    }

    /** Runs what the filter thread posts back to the main thread until the condition holds. */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * A document of the customer, saved through the store, with the given text block (or none) and
     * positions {article id, name, quantity, unit price} at 19 % tax, and its totals.
     */
    static Document document(int type, String number, StatusAdapter.InvoiceStatus status, long customerId,
            InvoiceTextBlock block, String[]... positions) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Document d = new Document();
        d.setType(context.getString(type));
        d.setNumber(number);
        d.setDate("2026-12-01");
        d.setDueDate("2099-01-01");
        d.setStatus(status.ordinal());
        d.setCustomerId(customerId);
        java.math.BigDecimal net = java.math.BigDecimal.ZERO;
        for (String[] p : positions) {
            InvoiceItem position = new InvoiceItem();
            position.setArticleId(p[0]);
            position.setName(p[1]);
            position.setQuantity(new java.math.BigDecimal(p[2]));
            position.setUnitPrice(new java.math.BigDecimal(p[3]));
            position.setTaxRate(new java.math.BigDecimal("19"));
            d.addPosition(position);
            net = net.add(position.getQuantity().multiply(position.getUnitPrice()));
        }
        java.math.BigDecimal tax = net.multiply(new java.math.BigDecimal("0.19"));
        d.setNetTotal(net.setScale(2));
        d.setTaxTotal(tax.setScale(2, java.math.RoundingMode.HALF_UP));
        d.setGrossTotal(net.add(tax).setScale(2, java.math.RoundingMode.HALF_UP));
        d.setPaidAmount(new java.math.BigDecimal("0.00"));
        if (block != null) {
            d.addTextBlock(block);
        }
        InvoiceManager.getInstance(context, d.getType()).saveInvoice(d);
        idle();
        return d;
    }

    /** The first row that the query finds in the app's database, or null. */
    static String[] row(String sql, String... args) {
        try (android.database.Cursor c = InvoiceDatabase.getInstance(RuntimeEnvironment.getApplication())
                .getReadableDatabase().rawQuery(sql, args)) {
            if (!c.moveToFirst()) {
                return null;
            }
            String[] values = new String[c.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = c.getString(i);
            }
            return values;
        }
    }

    /** Taps a row of the main screen's list. */
    static void tapRow(InvoiceEnRoute main, int position) {
        android.widget.ListView list = main.headlinesFragment.getListView();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** Runs what the tasks posted back to the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
