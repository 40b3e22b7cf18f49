package de.dorvoza.android.invoiceenroute;

/**
 * Receives the row id of the saved record.
 */
public interface InvoiceDeleteListener {
    void onSaved(long rowId);
}
