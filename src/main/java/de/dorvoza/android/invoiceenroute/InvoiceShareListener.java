package de.dorvoza.android.invoiceenroute;

/**
 * Receives the row id of the saved text block.
 */
public interface InvoiceShareListener {
    void onTextBlockSaved(long rowId);
}
