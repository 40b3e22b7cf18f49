package de.dorvoza.android.invoiceenroute;

/**
 * Told when the PDF cannot be opened.
 */
public interface Refreshable {
    public void onOpenFailed();
}
