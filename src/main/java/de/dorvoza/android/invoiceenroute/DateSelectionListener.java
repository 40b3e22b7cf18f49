/*
 * Callback that receives a picked date as year, zero-based month and day.
 */
package de.dorvoza.android.invoiceenroute;

public interface DateSelectionListener {
    public void onDateSelected(final int year, final int month, final int day);

}
