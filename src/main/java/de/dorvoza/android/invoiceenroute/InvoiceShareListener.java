package de.dorvoza.android.invoiceenroute;

/**
 * Receives the row id of the invoice to share.
 */
public interface InvoiceShareListener {
    void onInvoiceShared(long rowId);
}
