package de.dorvoza.android.invoiceenroute;

/**
 * Notified when a list has finished loading, so that the listener shows it again.
 */
public interface RefreshListener {
    void onRefresh();
}
