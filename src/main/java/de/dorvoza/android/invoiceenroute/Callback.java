/*
 * Callback with no arguments and no result, signalling that some work completed.
 */
package de.dorvoza.android.invoiceenroute;

public interface Callback {
	public abstract void onComplete();
}
