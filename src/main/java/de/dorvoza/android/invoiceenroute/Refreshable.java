package de.dorvoza.android.invoiceenroute;

/**
 * Implemented by views whose content can be reloaded on request.
 */
public interface Refreshable {
    public void refresh();
}
