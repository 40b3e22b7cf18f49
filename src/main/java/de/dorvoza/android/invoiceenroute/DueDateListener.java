/*
 * Receives the date picked in DueDateDialog, with the month zero-based as the date picker gives
 * it.
 */
package de.dorvoza.android.invoiceenroute;

public interface DueDateListener {
	void onDueDateSet(int year, int month, int day);
}
