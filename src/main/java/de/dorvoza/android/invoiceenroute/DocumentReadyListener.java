package de.dorvoza.android.invoiceenroute;

/**
 * Signals that the document is ready to use.
 */
public interface DocumentReadyListener {
    void onDocumentReady();
}
