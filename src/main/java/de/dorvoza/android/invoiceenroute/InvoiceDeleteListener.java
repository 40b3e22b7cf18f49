package de.dorvoza.android.invoiceenroute;

/**
 * Receives the row id of the deleted invoice.
 */
public interface InvoiceDeleteListener {
    void onInvoiceDeleted(long rowId);
}
