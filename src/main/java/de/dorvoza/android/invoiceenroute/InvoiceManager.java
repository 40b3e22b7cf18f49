/*
 * Keeps quotes and invoices in an SQLite database and in a process-wide cache, with one manager
 * instance per document type handed out by getInstance. Each load, save or delete runs as an
 * AsyncTask: doInBackground does the database work, then onPostExecute runs on the main thread,
 * updates the static list and id map, shows a toast and calls whichever static listeners are set.
 * A save writes the header row, then deletes and re-inserts the document's item and text-block
 * rows, skipping placeholder entries marked "__EMPTY__". Loading the list replaces the whole
 * cache, and item or text-block loads attach their rows to the cached document. Rows carry a demo
 * column, so the list shows only rows saved under the current demo setting and language.
 */
package de.dorvoza.android.invoiceenroute;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Has at most one instance per document type, reached through getInstance. All instances share the
 * static cache and the static listener fields.
 */
public class InvoiceManager {

    /**
     * The list and the id map are static, so the quote and invoice managers share a single cache.
     * Each load replaces it for the type that was loaded. The save and delete tasks change the id
     * map off the main thread, hence the concurrent map.
     */
    private static List<Document> invoices = new ArrayList<>();
    private static Map<Long, Document> invoicesById = new ConcurrentHashMap<>();
    /**
     * Opens the database connection that each task requests in doInBackground.
     */
    private InvoiceDatabase databaseHelper;
    /**
     * Built lazily by getInstance and cleared by reset, so the next call builds it again with the
     * caller's context.
     */
    static InvoiceManager quoteManager = null;
    static InvoiceManager invoiceManager = null;
    /**
     * The context passed to the getInstance call that built this instance. It is used for
     * preferences, string resources and toasts, including in task callbacks.
     */
    private Context context;

    /**
     * Set by saveInvoice, updateInvoiceHeader and deleteInvoices before they start a task, and
     * read in that task's onPostExecute. It therefore holds the type from the most recent of those
     * calls on this instance.
     */
    private String dbType;

    /**
     * The type argument is not stored. The instance only learns a document type later, through the
     * calls that set dbType.
     */
    private InvoiceManager (Context context, String type) {
        this.context = context;
        databaseHelper  = InvoiceDatabase.getInstance(context);
    }

    /**
     * Clears both singletons without touching the static cache or listeners. The next getInstance
     * call then builds a fresh manager bound to its new context.
     */
    public static synchronized void reset() {
        invoiceManager = null;
        quoteManager = null;
    }

    /**
     * Checks a document's payment fields against its status and returns one localized message per
     * mismatch found, or an empty list. Nothing is written or changed.
     */
    public static ArrayList<String>  getWarnings(Context context, Document invoice) {
        ArrayList<String> warnings = new ArrayList<>();

        // compareTo ignores scale, so a paid amount of 0, 0.0 or 0.00 all count as no payment.
        if (invoice.getPaidAmount().compareTo(new BigDecimal("0.00")) != 0) {
            // current has payment
            if (!(invoice.getStatus() == StatusAdapter.InvoiceStatus.PAID.ordinal() ||
                                    invoice.getStatus() == StatusAdapter.InvoiceStatus.PAID_DISCOUNT.ordinal() ||
                                    invoice.getStatus() == StatusAdapter.InvoiceStatus.PARTLY_PAID.ordinal())) {
                warnings.add(context.getString(R.string.paid_wrong_status));
            }
        }

        // Any non-empty paid date counts as paid, whatever its content.
        if (!invoice.getPaidDate().isEmpty()) {
            // current has paid date
            if (!(invoice.getStatus() == StatusAdapter.InvoiceStatus.PAID.ordinal() ||
                    invoice.getStatus() == StatusAdapter.InvoiceStatus.PAID_DISCOUNT.ordinal() ||
                    invoice.getStatus() == StatusAdapter.InvoiceStatus.PARTLY_PAID.ordinal())) {
                warnings.add(context.getString(R.string.paid_date_wrong_status));
            }
        }

        // PAID, PAID_DISCOUNT and PARTLY_PAID form the paid group tested above. Here that group
        // only enables the amount comparison below.
        if (invoice.getStatus() == StatusAdapter.InvoiceStatus.PAID.ordinal() ||
                invoice.getStatus() == StatusAdapter.InvoiceStatus.PAID_DISCOUNT.ordinal() ||
                invoice.getStatus() == StatusAdapter.InvoiceStatus.PARTLY_PAID.ordinal()) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Reads the number of price decimals from the preference, which is stored as a string.
            // When the value does not parse as an integer, it falls back to 2.
            int decimals = 2;
            try {
                decimals = Integer.parseInt(sharedPreferences.getString("prefs_prices_decimals", "2"));
            }
            catch (NumberFormatException e) {
            }

            BigDecimal grossTotal = invoice.getGrossTotal();
            BigDecimal paidAmount = invoice.getPaidAmount();
            // Both amounts are rounded to the same scale before comparison. With 2 decimals, a
            // gross of 100.004 and a paid amount of 100.00 both become 100.00 and match. A gross
            // of 100.005 becomes 100.01 and differs.
            grossTotal = grossTotal.setScale(decimals, BigDecimal.ROUND_HALF_UP);
            paidAmount = paidAmount.setScale(decimals, BigDecimal.ROUND_HALF_UP);
            boolean amountMatches = (grossTotal.compareTo(paidAmount) == 0); // zahlbetrag ist gesamtsumme

            // Only plain PAID requires the amounts to match. PAID_DISCOUNT and PARTLY_PAID may
            // differ from the gross total without a warning.
            if (invoice.getStatus() == StatusAdapter.InvoiceStatus.PAID.ordinal() && !amountMatches) {
                warnings.add(context.getString(R.string.paid_differs_from_gross));
            }

        }

        return warnings;
    }

    /**
     * Returns the shared manager for the quote or invoice type string. The context only matters on
     * the first call after a reset.
     */
    public static InvoiceManager getInstance (Context context, String type) {

        // The type is matched against the string resources db_quote and db_invoice, not a
        // constant. Callers must pass exactly one of those resource values.
        if (type.equals(context.getString(R.string.db_quote))) {
            if (quoteManager == null) {
                quoteManager = new InvoiceManager(context, type);
            }
            return quoteManager;
        }
        else if (type.equals(context.getString(R.string.db_invoice))) {
            if (invoiceManager == null) {
                invoiceManager = new InvoiceManager(context, type);
            }
            return invoiceManager;
        }
        // Any other type string yields null, so callers get no manager for it.
        return null;
    }

    // getter and setter for listeners
    static OnInvoiceLoadedListener invoiceLoadedListener = null;
    static RefreshListener invoicesChangedListener = null;
    static Callback invoicesLoadedListener = null;
    static ReadyListener itemsLoadedListener = null;
    static ActionListener textBlocksLoadedListener = null;
    static OnItemsChangedListener itemsChangedListener = null;
    static OnTextBlocksChangedListener textBlocksChangedListener = null;
    static InvoiceDeleteListener invoiceSavedListener = null;
    static InvoiceEditListener invoiceEditListener = null;

    public static RefreshListener getInvoicesChangedListener() {
        return invoicesChangedListener;
    }

    public static Callback getInvoicesLoadedListener() {
        return invoicesLoadedListener;
    }

    public static  ReadyListener getItemsLoadedListener() {
        return itemsLoadedListener;
    }

    public static InvoiceDeleteListener getInvoiceSavedListener() { return invoiceSavedListener; }

    public static OnItemsChangedListener getItemsChangedListener() {
        return itemsChangedListener;
    }

    /**
     * Assigns the static field through the instance. A later call on either manager replaces this
     * listener.
     */
    public void setInvoiceSavedListener(InvoiceDeleteListener listener) {
        this.invoiceSavedListener = listener;
    }

    public void setInvoiceEditListener(InvoiceEditListener listener) {
        this.invoiceEditListener = listener;
    }

    /**
     * The document chosen in the list; the overview screens clear it.
     */
    private Document selected;

    public void setSelected(Document invoice) {
        selected = invoice;
    }

    /**
     * Saves the full document, meaning its header, positions and text blocks, on a background
     * thread. The result arrives through the saved and edit listeners and a toast.
     */
    public void saveInvoice(Document invoice) {
        dbType = invoice.getType();

        // remove dummy positions
        Document invoice_copy = new Document(invoice);

        // remove dummy positions for saving.
        ListIterator<InvoiceItem> ilit = invoice_copy.getPositions().listIterator();
        while (ilit.hasNext()) {
            InvoiceItem inv = ilit.next();
            // Positions whose article id is "__EMPTY__" are placeholders and are dropped before
            // saving.
            if (inv.getArticleId().equals("__EMPTY__")) {
                ilit.remove();
            }
        }

        // remove dummy text blocks for saving.
        ListIterator<InvoiceTextBlock> pyit = invoice_copy.getTextBlocks().listIterator();
        while (pyit.hasNext()) {
            InvoiceTextBlock inv = pyit.next();
            if (inv.getNumber().equals("__EMPTY__")) {
                pyit.remove();
            }
        }

        // The serial executor runs saves one after another in submission order. Each save deletes
        // and re-inserts child rows, so a later save's rows are written only after an earlier save
        // has finished.
        new SaveInvoiceTask(false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, invoice_copy);
    }

    /**
     * Writes only the header row. With skip set to true, the task leaves existing item and
     * text-block rows untouched, so the document is passed without placeholder filtering.
     */
    public void updateInvoiceHeader(Document invoice) {
        dbType = invoice.getType();

        new SaveInvoiceTask(true).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, invoice);
    }

    /**
     * Deletes the documents and their child rows in the background. The type picks the toast
     * wording and which list is reloaded afterwards.
     */
    public void deleteInvoices(String type, List<Document> invoiceList) {
        dbType = type;

        new DeleteInvoicesTask().execute(invoiceList);
    }

    /**
     * Looks up only the in-memory map and returns null for an id that is not cached. The database
     * is never queried here.
     */
    public Document getInvoiceById(long invoiceId) {
        return invoicesById.get(invoiceId);
    }

    /**
     * Scans the cached documents in map order and returns the first one whose number equals the
     * argument, or null. When numbers repeat, which match comes first is not fixed.
     */
    public Document getInvoiceByNumber(String number) {
        for (Document invoice : invoicesById.values()) {
            if (invoice.getNumber().equals(number)) {
                return invoice;
            }
        }

        return null;
    }

    /**
     * Returns the shared static list itself. LoadInvoicesTask clears and refills that same list,
     * so a held reference sees each reload.
     */
    public List<Document> getInvoices() {
        return invoices;
    }

    /**
     * Starts a background query for the positions of one document. The result reaches callers only
     * through the cache and the items listeners.
     */
    public void loadItems(long invoiceId) {
        new LoadItemsTask().execute(invoiceId);
    }

    public void loadTextBlocks(long invoiceId) {
        new LoadTextBlocksTask().execute(invoiceId);
    }

    public void loadInvoices(String type) {
        new LoadInvoicesTask().execute(type);
    }

    /**
     * Reloads one header row by id into the map without touching the list.
     */
    public void loadInvoice(long invoiceId) {
        new LoadInvoiceTask().execute(invoiceId);
    }

    /**
     * Stores a filtered copy of the document in the id map, replacing any entry under the same id.
     * The list returned by getInvoices is not changed.
     */
    public void cacheInvoice(Document invoice) {

        // remove dummy positions
        Document invoice_copy = new Document(invoice);

        // remove dummy positions.
        ListIterator<InvoiceItem> ilit = invoice_copy.getPositions().listIterator();
        while (ilit.hasNext()) {
            InvoiceItem inv = ilit.next();
            if (inv.getArticleId().equals("__EMPTY__")) {
                ilit.remove();
            }
        }

        // remove dummy text blocks.
        ListIterator<InvoiceTextBlock> pyit = invoice_copy.getTextBlocks().listIterator();
        while (pyit.hasNext()) {
            InvoiceTextBlock inv = pyit.next();
            if (inv.getNumber().equals("__EMPTY__")) {
                pyit.remove();
            }
        }

        // After this put, getInvoiceById returns this copy, not the object passed in.
        invoicesById.put(invoice_copy.getId(), invoice_copy);
    }

    /**
     * Like the other setters, this writes a static field shared by both managers.
     */
    public void setInvoicesChangedListener(RefreshListener listener) {
        this.invoicesChangedListener = listener;

    }
    public void setInvoicesLoadedListener(Callback listener) {
        this.invoicesLoadedListener = listener;
    }
    public void setItemsLoadedListener(ReadyListener listener) {
        this.itemsLoadedListener = listener;
    }
    public void setTextBlocksLoadedListener(ActionListener listener) {
        this.textBlocksLoadedListener = listener;
    }
    public void setInvoiceLoadedListener(OnInvoiceLoadedListener listener) {
        this.invoiceLoadedListener = listener;
    }
    public void setItemsChangedListener(OnItemsChangedListener listener) {
        this.itemsChangedListener = listener;
    }


    public interface OnInvoiceLoadedListener {
        void onInvoiceLoaded();
    }

    public interface OnItemsChangedListener {
        void onItemsChanged();
    }

    public interface OnTextBlocksChangedListener {
        void onTextBlocksChanged();
    }

    /**
     * Deletes a batch of documents. The result is the number of header rows actually removed, or
     * -1 when the database could not be opened.
     */
    private class DeleteInvoicesTask extends AsyncTask<List<Document>, Void, Long> {
        /**
         * 0 means success, -1 a database created by a newer app version, and -2 any other open
         * failure. onPostExecute reads it after doInBackground returns.
         */
        int errorCode = 0;

        @Override
        protected Long doInBackground(List<Document>... invoiceIds) {
            SQLiteDatabase db = null;
            try {
                db = databaseHelper.getWritableDatabase();
            }
            catch (SQLiteException sqlex) {
                // A downgrade error means the database file was created by a newer app version
                // and sets errorCode -1, so onPostExecute can show a dedicated message. Other
                // database errors set -2, shown as the error message.
                if (sqlex.getMessage().startsWith("Can't downgrade database from version ")) {
                    errorCode = -1;
                } else {
                    errorCode = -2;
                }
                return (long) -1;
            }

            // The varargs parameter carries a single list of documents, not ids.
            List<Document> invoices = invoiceIds[0];

            Long result = 0l;
            for(Document doc : invoices) {
                // Child rows are deleted first, by invoice_id, and the header row afterwards.
                db.delete("invoiceitem", "invoice_id=" + doc.getId(), null);
                db.delete("invoicetextblock", "invoice_id=" + doc.getId(), null);
                // Only a header row deleted by _id adds to the count. A document with no matching
                // row still loses its child rows and cache entry but is not counted.
                int deleteable = db.delete("invoice", "_id=" + doc.getId(), null);
                // The id map is updated right away. The static list changes only through the
                // reload started in onPostExecute.
                invoicesById.remove(doc.getId());
                if (deleteable == 1) {
                    result++;
                }
            }

            return result;
        }


        @Override
        protected void onPostExecute(Long result) {
            // Every non-negative errorCode falls through to the normal result handling.
            if (errorCode < 0) {
                switch (errorCode) {
                    case -1:
                        Toast.makeText(context, context.getResources().getString(R.string.db_is_newer_than_app), Toast.LENGTH_LONG).show();
                        break;
                    case -2:
                        Toast.makeText(context, context.getResources().getString(R.string.error_while_saving_database), Toast.LENGTH_LONG).show();
                }
                return;
            }

            // The toast starts with the count. For example, 3 gives "3 " plus the plural text, and
            // 1 gives "1 " plus the singular text.
            String message = result + " ";

            // Only a count of exactly 1 uses the singular text, so a count of 0 also uses the
            // plural wording.
            if (result == 1) {
                if (dbType.equals(context.getResources().getString(R.string.db_invoice))) {
                    message += context.getResources().getString(R.string.invoice_deleted);
                } else {
                    message += context.getResources().getString(R.string.quote_deleted);
                }
            }
            else {
                if (dbType.equals(context.getResources().getString(R.string.db_invoice))) {
                    message += context.getResources().getString(R.string.invoices_deleted);
                } else {
                    message += context.getResources().getString(R.string.quotes_deleted);
                }
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

            // reload
            loadInvoices(dbType);
        }
    }

    /**
     * Writes one document. The result is a new row id, -2 for a successful update, or -1 on
     * failure.
     */
    private class SaveInvoiceTask extends AsyncTask<Document, Void, Long> {

        private boolean skipItems = false;
        private boolean skipTextBlocks = false;
        int errorCode = 0;

        /**
         * One flag controls both child tables. true gives a header-only save, and false rewrites
         * positions and text blocks too.
         */
        public SaveInvoiceTask(boolean skip) {
            this.skipItems = skip;
            this.skipTextBlocks = skip;
        }

        @Override
        protected Long doInBackground(Document... invoices) {
            SQLiteDatabase db = null;
            try {
                db = databaseHelper.getWritableDatabase();
            }
            catch (SQLiteException sqlex) {
                if (sqlex.getMessage().startsWith("Can't downgrade database from version ")) {
                    errorCode = -1;
                } else {
                    errorCode = -2;
                }
                return (long) -1;
            }
            Long result;

            Document invoice = invoices[0];

            // first save head
            ContentValues values = new ContentValues();
            values.put("type", invoice.getType());
            values.put("invoice_id", invoice.getNumber());
            values.put("invoice_date", invoice.getDate());
            values.put("invoicetext", invoice.getHeaderText());
            values.put("invoicetext2", invoice.getClosingText());
            values.put("customer_id", invoice.getCustomerId());
            values.put("filename", invoice.getFileName());
            values.put("status", invoice.getStatus());
            values.put("due_date", invoice.getDueDate());
            values.put("paid_date", invoice.getPaidDate());
            values.put("supply_date", invoice.getSupplyDate());
            values.put("sum_net", invoice.getNetTotal().toPlainString());
            values.put("sum_tax", invoice.getTaxTotal().toPlainString());
            values.put("sum_gross", invoice.getGrossTotal().toPlainString());
            values.put("paid", invoice.getPaidAmount().toPlainString());
            values.put("tax", invoice.getTaxRate().toPlainString());


            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Demo mode defaults to on. Its language defaults to the device language when no
            // preference is set.
            boolean demo = sharedPreferences.getBoolean("prefs_demo", true);
            String lang = sharedPreferences.getString("prefs_demo_lang", Locale.getDefault().getLanguage());

            // The demo column holds the demo language, or an empty string outside demo mode.
            // LoadInvoicesTask filters on this value, so a row shows only under the same mode and
            // language it was saved with.
            if (demo) values.put("demo", lang);
            else values.put("demo", "");

            // zeige die änderungen schonmal an auch bei Fehler.
            invoicesById.put(invoice.getId(), invoice);

            // insert or update values
            if (invoice.getId() < 0) {
                // A negative id marks a document that has no row yet, so it is inserted.
                result = db.insert("invoice", null, values);
                // SQLiteDatabase.insert returns -1 on failure. In that case the id stays negative,
                // the child rows are skipped, and the result triggers errorCode -2.
                invoice.setId(result);
            }
            else {
                if (db.update("invoice", values, "_id=" + invoice.getId(), null) == 1) {
                    // The result code separates outcomes: -2 means exactly one row was updated,
                    // -1 means the update matched no row (reported as an error), and any other
                    // value is the row id of a new insert.
                    result = -2l;
                }
                else {
                    result = -1l;
                }
            }

            // Reached after an insert or an update, as long as the document now has a non-negative
            // id. The earlier map put used the id the document had before insertion, and this
            // block stores it again under its current id.
            if (invoice.getId() >= 0) { // we have a invoice_id to work with

                // aktualisiere die änderungen
                invoicesById.put(invoice.getId(), invoice);

                // Positions are replaced wholesale. All rows for the document are deleted, then
                // each non-placeholder position is inserted again in list order.
                if (!skipItems) {
                    db.delete("invoiceitem", "invoice_id=" + invoice.getId(), null);
                    for (InvoiceItem item : invoice.getPositions()) {
                        if (item.getArticleId().equals("__EMPTY__")) {
                            continue;
                        }

                        values = new ContentValues();
                        values.put("invoice_id", invoice.getId());
                        values.put("name", item.getName());
                        values.put("article_id", item.getArticleId());
                        values.put("description", item.getDescription());
                        values.put("count", item.getQuantity().toPlainString());
                        values.put("price", item.getUnitPrice().toPlainString());
                        values.put("tax", item.getTaxRate().toPlainString());
                        values.put("unit", item.getUnit());

                        if (demo) values.put("demo", lang);
                        else values.put("demo", "");

                        // Each insert gets a new ascending _id, which LoadItemsTask uses as its
                        // sort order to restore the list order.
                        db.insert("invoiceitem", null, values);
                    }
                }

                if (!skipTextBlocks) {
                    // Text blocks follow the same delete-and-reinsert rule as positions.
                    db.delete("invoicetextblock", "invoice_id=" + invoice.getId(), null);
                    for (InvoiceTextBlock textBlock : invoice.getTextBlocks()) {
                        if (textBlock.getNumber().equals("__EMPTY__")) {
                            continue;
                        }

                        values = new ContentValues();
                        values.put("invoice_id", invoice.getId());
                        values.put("name", textBlock.getName());
                        values.put("textblock_id", textBlock.getNumber());
                        values.put("blocktext", textBlock.getDescription());

                        if (demo) values.put("demo", lang);
                        else values.put("demo", "");

                        db.insert("invoicetextblock", null, values);
                    }
                }

            }
            // An update that matched no row still reaches this point after rewriting child rows.
            // The error is only reported through onPostExecute.
            if (result == -1) {
                errorCode = -2;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Long result) {
            if (errorCode < 0) {
                switch (errorCode) {
                    case -1:
                        Toast.makeText(context, context.getResources().getString(R.string.db_is_newer_than_app), Toast.LENGTH_LONG).show();
                        break;
                    case -2:
                        Toast.makeText(context, context.getResources().getString(R.string.error_while_saving_database), Toast.LENGTH_LONG).show();
                }
                return;
            }

            String message;
            // Uses dbType, not the saved document's type, to choose between the invoice and quote
            // message.
            if (dbType.equals(context.getResources().getString(R.string.db_invoice))) {
                message = context.getResources().getString(R.string.invoice_saved);
            }
            else {
                message = context.getResources().getString(R.string.quote_saved);
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

            // Both listeners receive the raw result code, which can be a new row id or -2.
            // Exceptions thrown by listeners are swallowed, so one failing listener cannot stop
            // the other.
            if (invoiceSavedListener != null) {
                try {
                    invoiceSavedListener.onSaved(result);
                }
                catch (Exception ex) { }
            }

            if (invoiceEditListener != null) {
                try {
                    invoiceEditListener.onInvoiceEdited(result);
                }
                catch (Exception ex) { }
            }

        }
    }

    // load items
    public class LoadItemsTask extends AsyncTask<Long, Void, List<InvoiceItem>> {
        /**
         * Set when the database cannot be opened. doInBackground then returns null, and
         * onPostExecute stops before reading the list.
         */
        int errorCode = 0;

        @Override
        protected List<InvoiceItem> doInBackground(Long... invoiceId) {
            // The varargs carries the single document id.
            long selectedInvoiceId = invoiceId[0];
            SQLiteDatabase db = null;
            try {
                db = databaseHelper.getReadableDatabase();
            }
            catch (SQLiteException sqlex) {
                if (sqlex.getMessage().startsWith("Can't downgrade database from version ")) {
                    errorCode = -1;
                } else {
                    errorCode = -2;
                }
                return null;
            }

            List<InvoiceItem> items = new ArrayList<>();
            // Rows are ordered by _id, which follows the order in which SaveInvoiceTask inserted
            // the positions.
            Cursor cursor = db.query("invoiceitem",
                    new String[] {"_id", "count", "invoice_id", "name", "article_id", "description", "price", "tax", "unit"},
                    "invoice_id = ?",
                    new String[]{String.valueOf(selectedInvoiceId)},
                    null, null,
                    "_id");
            while (cursor.moveToNext()) {
                InvoiceItem item = new InvoiceItem();
                item.setInvoiceId(cursor.getLong(cursor.getColumnIndexOrThrow("invoice_id")));
                String count = cursor.getString(cursor.getColumnIndexOrThrow("count"));
                // count, price and tax were stored as plain decimal strings, so they parse back to
                // BigDecimal. A value that is not numeric would throw here on the background
                // thread.
                item.setQuantity(new BigDecimal(count));
                item.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                item.setArticleId(cursor.getString(cursor.getColumnIndexOrThrow("article_id")));
                item.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
                String price = cursor.getString(cursor.getColumnIndexOrThrow("price"));
                item.setUnitPrice(new BigDecimal(price));
                String tax = cursor.getString(cursor.getColumnIndexOrThrow("tax"));
                item.setTaxRate(new BigDecimal(tax));

                String unit = cursor.getString(cursor.getColumnIndexOrThrow("unit"));
                // A null unit becomes an empty string, so the position never holds a null unit.
                if (unit == null) {
                    unit = "";
                }
                item.setUnit(unit);

                items.add(item);
            }

            cursor.close();

            return items;
        }

        @Override
        protected void onPostExecute(List<InvoiceItem> items) {
            // Only errorCode -1 shows a toast. For -2 the method returns silently, and no listener
            // is called on either error.
            if (errorCode < 0) {
                switch (errorCode) {
                    case -1:
                        Toast.makeText(context, context.getResources().getString(R.string.db_is_newer_than_app), Toast.LENGTH_LONG).show();
                }
                return;
            }

            // The owning document is found through the first row's invoice id. An empty result
            // leaves the cached document's positions unchanged, but the listeners still fire.
            if (items.size() > 0) {
                InvoiceItem item = items.get(0);
                Document invoice = getInvoiceById(item.getInvoiceId());
                if (invoice != null) {
                    invoice.setPositions(items);
                    // cacheInvoice replaces the map entry with a filtered copy, so the object in
                    // the static list does not receive these positions.
                    cacheInvoice(invoice);
                }
            }

            // The loaded listener is called first, then the changed listener, and both are called
            // whether or not anything was cached.
            if (itemsLoadedListener != null) {
                itemsLoadedListener.onItemsLoaded();
            }

            if (itemsChangedListener != null) {
                itemsChangedListener.onItemsChanged();
            }

        }
    }

    // load text blocks
    public class LoadTextBlocksTask extends AsyncTask<Long, Void, List<InvoiceTextBlock>> {
        /**
         * Same error codes and error flow as LoadItemsTask.
         */
        int errorCode = 0;

        @Override
        protected List<InvoiceTextBlock> doInBackground(Long... invoiceId) {
            long selectedInvoiceId = invoiceId[0];
            SQLiteDatabase db = null;
            try {
                db = databaseHelper.getReadableDatabase();
            }
            catch (SQLiteException sqlex) {
                if (sqlex.getMessage().startsWith("Can't downgrade database from version ")) {
                    errorCode = -1;
                } else {
                    errorCode = -2;
                }
                return null;
            }

            List<InvoiceTextBlock> textBlocks = new ArrayList<>();
            // Ordered by _id, so text blocks come back in the order they were saved.
            Cursor cursor = db.query("invoicetextblock",
                    new String[] {"_id", "invoice_id", "name", "textblock_id", "blocktext"},
                    "invoice_id = ?",
                    new String[]{String.valueOf(selectedInvoiceId)},
                    null, null,
                    "_id");
            while (cursor.moveToNext()) {
                InvoiceTextBlock textBlock = new InvoiceTextBlock();
                textBlock.setInvoiceId(cursor.getLong(cursor.getColumnIndexOrThrow("invoice_id")));
                textBlock.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                textBlock.setNumber(cursor.getString(cursor.getColumnIndexOrThrow("textblock_id")));
                textBlock.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("blocktext")));

                textBlocks.add(textBlock);
            }

            cursor.close();

            return textBlocks;
        }

        @Override
        protected void onPostExecute(List<InvoiceTextBlock> textBlocks) {
            if (errorCode < 0) {
                switch (errorCode) {
                    case -1:
                        Toast.makeText(context, context.getResources().getString(R.string.db_is_newer_than_app), Toast.LENGTH_LONG).show();
                }
                return;
            }

            // Works like the item load. The first block's invoice id picks the cached document,
            // and an empty result leaves its text blocks unchanged.
            if (textBlocks.size() > 0) {
                InvoiceTextBlock textBlock = textBlocks.get(0);
                Document invoice = getInvoiceById(textBlock.getInvoiceId());
                if (invoice != null) {
                    invoice.setTextBlocks(textBlocks);
                    cacheInvoice(invoice);
                }
            }

            if (textBlocksLoadedListener != null) {
                textBlocksLoadedListener.onInvoiceTextBlocksLoaded();
            }

            if (textBlocksChangedListener != null) {
                textBlocksChangedListener.onTextBlocksChanged();
            }
        }
    }

    // load invoices
    public class LoadInvoicesTask extends AsyncTask<String, Void, List<Document>> {
        /**
         * Set when the database cannot be opened, so that onPostExecute leaves the cache
         * untouched.
         */
        int errorCode = 0;

        @Override
        protected List<Document> doInBackground(String... type) {
            String sType = type[0];

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The demo filter matches how SaveInvoiceTask fills the demo column. In demo mode the
            // language is compared, and otherwise the empty string is.
            boolean demo = sharedPreferences.getBoolean("prefs_demo", true);
            String lang = sharedPreferences.getString("prefs_demo_lang", Locale.getDefault().getLanguage());

            if (!demo) {
                lang = "";
            }

            // The argument order matches the placeholders in the selection "demo = ? AND type =
            // ?".
            String[] selectionArgs = {lang, sType};

            SQLiteDatabase db = null;
            try {
                db = databaseHelper.getReadableDatabase();
            }
            catch (SQLiteException sqlex) {
                if (sqlex.getMessage().startsWith("Can't downgrade database from version ")) {
                    errorCode = -1;
                } else {
                    errorCode = -2;
                }
                return null;
            }

            List<Document> invoices = new ArrayList<>();
            // Results are ordered by the stored document number, the invoice_id column of the
            // header table.
            Cursor cursor = db.query("invoice",
                    new String[] {"_id", "type", "invoice_id", "invoice_date", "invoicetext", "invoicetext2",
                            "filename", "status", "due_date", "paid_date", "supply_date",
                            "sum_net", "sum_tax", "sum_gross", "paid", "tax", "customer_id"},
                    "demo = ? AND type = ?",
                    selectionArgs,
                    null, null,
                    "invoice_id");
            while (cursor.moveToNext()) {
                Document invoice = new Document();
                invoice.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                invoice.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
                invoice.setNumber(cursor.getString(cursor.getColumnIndexOrThrow("invoice_id")));
                invoice.setDate(cursor.getString(cursor.getColumnIndexOrThrow("invoice_date")));
                invoice.setHeaderText(cursor.getString(cursor.getColumnIndexOrThrow("invoicetext")));
                invoice.setClosingText(cursor.getString(cursor.getColumnIndexOrThrow("invoicetext2")));
                invoice.setCustomerId(cursor.getLong(cursor.getColumnIndexOrThrow("customer_id")));
                invoice.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("filename")));
                invoice.setStatus(cursor.getLong(cursor.getColumnIndexOrThrow("status")));
                invoice.setDueDate(cursor.getString(cursor.getColumnIndexOrThrow("due_date")));
                invoice.setPaidDate(cursor.getString(cursor.getColumnIndexOrThrow("paid_date")));
                invoice.setSupplyDate(cursor.getString(cursor.getColumnIndexOrThrow("supply_date")));
                String netTotal = cursor.getString(cursor.getColumnIndexOrThrow("sum_net"));
                invoice.setNetTotal(new BigDecimal(netTotal));
                String taxTotal = cursor.getString(cursor.getColumnIndexOrThrow("sum_tax"));
                invoice.setTaxTotal(new BigDecimal(taxTotal));
                String grossTotal = cursor.getString(cursor.getColumnIndexOrThrow("sum_gross"));
                invoice.setGrossTotal(new BigDecimal(grossTotal));
                // The paid column fills the paid amount, and the tax column fills the tax rate.
                String discount = cursor.getString(cursor.getColumnIndexOrThrow("paid"));
                invoice.setPaidAmount(new BigDecimal(discount));
                String paid = cursor.getString(cursor.getColumnIndexOrThrow("tax"));
                // An empty tax value is read as -1.0 so that a BigDecimal can still be built from
                // it.
                if (paid.isEmpty()) {
                    paid = "-1.0";
                }
                invoice.setTaxRate(new BigDecimal(paid));

                invoices.add(invoice);
            }

            cursor.close();

            return invoices;
        }

        @Override
        protected void onPostExecute(List<Document> invoiceList) {
            if (errorCode < 0) {
                switch (errorCode) {
                    case -1:
                        Toast.makeText(context, context.getResources().getString(R.string.db_is_newer_than_app), Toast.LENGTH_LONG).show();
                }
                return;
            }

            // The list is refilled in place rather than replaced, so holders of the getInvoices
            // list see the new rows.
            invoices.clear();
            invoices.addAll(invoiceList);

            // The map is rebuilt from the loaded headers only. Any positions or text blocks cached
            // earlier are dropped along with the old entries.
            invoicesById.clear();
            for(Document doc : invoiceList) {
                invoicesById.put(doc.getId(), doc);
            }

            if (invoicesChangedListener != null) {
                invoicesChangedListener.onRefresh();
            }
            if (invoicesLoadedListener != null) {
                invoicesLoadedListener.onComplete();
            }
        }
    }

    // load one invoice
    public class LoadInvoiceTask extends AsyncTask<Long, Void, Document> {
        /**
         * Same error codes as the other loaders. On an error the map is left untouched.
         */
        int errorCode = 0;

        @Override
        protected Document doInBackground(Long... invoiceId) {
            // The varargs carries the single document id, which is bound as the query argument.
            long selectedInvoiceId = invoiceId[0];
            String[] selectionArgs = {String.valueOf(selectedInvoiceId)};

            SQLiteDatabase db = null;
            try {
                db = databaseHelper.getReadableDatabase();
            }
            catch (SQLiteException sqlex) {
                if (sqlex.getMessage().startsWith("Can't downgrade database from version ")) {
                    errorCode = -1;
                } else {
                    errorCode = -2;
                }
                return null;
            }

            Document invoice = new Document();
            Cursor cursor = db.query("invoice",
                    new String[] {"_id", "type", "invoice_id", "invoice_date", "invoicetext", "invoicetext2",
                            "filename", "status", "due_date", "paid_date", "supply_date",
                            "sum_net", "sum_tax", "sum_gross", "paid", "tax", "customer_id"},
                    "_id = ?",
                    selectionArgs,
                    null, null,
                    "invoice_id");
            // The loop copies each matching row into the same Document. If no row matches, the
            // fresh Document comes back with whatever id it was built with.
            while (cursor.moveToNext()) {
                invoice.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                invoice.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
                invoice.setNumber(cursor.getString(cursor.getColumnIndexOrThrow("invoice_id")));
                invoice.setDate(cursor.getString(cursor.getColumnIndexOrThrow("invoice_date")));
                invoice.setHeaderText(cursor.getString(cursor.getColumnIndexOrThrow("invoicetext")));
                invoice.setClosingText(cursor.getString(cursor.getColumnIndexOrThrow("invoicetext2")));
                invoice.setCustomerId(cursor.getLong(cursor.getColumnIndexOrThrow("customer_id")));
                invoice.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("filename")));
                invoice.setStatus(cursor.getLong(cursor.getColumnIndexOrThrow("status")));
                invoice.setDueDate(cursor.getString(cursor.getColumnIndexOrThrow("due_date")));
                invoice.setPaidDate(cursor.getString(cursor.getColumnIndexOrThrow("paid_date")));
                invoice.setSupplyDate(cursor.getString(cursor.getColumnIndexOrThrow("supply_date")));
                String netTotal = cursor.getString(cursor.getColumnIndexOrThrow("sum_net"));
                invoice.setNetTotal(new BigDecimal(netTotal));
                String taxTotal = cursor.getString(cursor.getColumnIndexOrThrow("sum_tax"));
                invoice.setTaxTotal(new BigDecimal(taxTotal));
                String grossTotal = cursor.getString(cursor.getColumnIndexOrThrow("sum_gross"));
                invoice.setGrossTotal(new BigDecimal(grossTotal));
                String discount = cursor.getString(cursor.getColumnIndexOrThrow("paid"));
                invoice.setPaidAmount(new BigDecimal(discount));
                String paid = cursor.getString(cursor.getColumnIndexOrThrow("tax"));
                if (paid.isEmpty()) {
                    paid = "-1.0";
                }
                invoice.setTaxRate(new BigDecimal(paid));
            }

            cursor.close();

            return invoice;
        }

        @Override
        protected void onPostExecute(Document invoice) {
            if (errorCode < 0) {
                switch (errorCode) {
                    case -1:
                        Toast.makeText(context, context.getResources().getString(R.string.db_is_newer_than_app), Toast.LENGTH_LONG).show();
                }
                return;
            }

            // The loaded header replaces the map entry under its id, including any positions
            // cached there. The static list is not updated.
            invoicesById.put(invoice.getId(), invoice);

            if (invoiceLoadedListener != null) {
                invoiceLoadedListener.onInvoiceLoaded();
            }
        }
    }

}
