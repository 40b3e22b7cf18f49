package de.dorvoza.android.invoiceenroute;

/**
 * Notified with the id of a saved article.
 */
public interface IdCallback {
    public void onArticleSaved(long newId);
}
