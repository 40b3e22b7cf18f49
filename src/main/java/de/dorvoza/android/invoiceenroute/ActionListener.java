package de.dorvoza.android.invoiceenroute;

/**
 * Notified when an invoice's text blocks have been loaded.
 */
public interface ActionListener {
	public void onInvoiceTextBlocksLoaded();
}
