package de.dorvoza.android.invoiceenroute;

/**
 * Receives the supply date picked in a {@link SupplyDateDialog}.
 */
public interface SupplyDateListener {
	/**
	 * Month is zero-based, as in Calendar.
	 */
	void onSupplyDateSet(int year, int month, int day);
}
