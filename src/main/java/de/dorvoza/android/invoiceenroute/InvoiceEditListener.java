package de.dorvoza.android.invoiceenroute;

/**
 * Receives the row id of the saved invoice.
 */
public interface InvoiceEditListener {
    void onInvoiceEdited(long rowId);
}
