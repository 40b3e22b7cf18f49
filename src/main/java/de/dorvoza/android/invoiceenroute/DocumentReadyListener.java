package de.dorvoza.android.invoiceenroute;

/**
 * Signals that the articles have been loaded.
 */
public interface DocumentReadyListener {
    void onArticlesLoaded();
}
