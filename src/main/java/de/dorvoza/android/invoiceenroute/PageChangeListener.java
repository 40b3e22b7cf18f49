/*
 * Declares a single callback that is handed an int index.
 */
package de.dorvoza.android.invoiceenroute;

public interface PageChangeListener {
    void onPageChanged(int index);
}
