package de.dorvoza.android.invoiceenroute;

/**
 * Asks the listener to reload its data.
 */
public interface RefreshListener {
    void onRefresh2();
}
