package de.dorvoza.android.invoiceenroute;

/**
 * Notified when an invoice's items have been loaded.
 */
public interface ReadyListener {
	public void onItemsLoaded();
}
