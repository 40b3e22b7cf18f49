package de.dorvoza.android.invoiceenroute;

/**
 * Receives the database row id of the invoice the user picked.
 */
public interface InvoiceSelectListener {
    void onInvoiceSelected(long rowId);
}
