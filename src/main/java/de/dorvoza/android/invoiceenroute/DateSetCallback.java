/*
 * Receives a chosen date, with the month zero-based as Calendar counts it.
 */
package de.dorvoza.android.invoiceenroute;

public interface DateSetCallback {

    void onDateChosen(int year, int month, int day);

}
