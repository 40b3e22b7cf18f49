package de.dorvoza.android.invoiceenroute;

/**
 * Notified when the id of the current item changes.
 */
public interface IdCallback {
    public void onIdChanged(long newId);
}
