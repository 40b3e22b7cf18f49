package de.dorvoza.android.invoiceenroute;

/**
 * Receives the database row id of the saved customer.
 */
public interface InvoiceSelectListener {
    void onCustomerSaved(long rowId);
}
