package de.dorvoza.android.invoiceenroute;

/**
 * Receives the row id of the invoice to edit.
 */
public interface InvoiceEditListener {
    void onInvoiceEdited(long rowId);
}
