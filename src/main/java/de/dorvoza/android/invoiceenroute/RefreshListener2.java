package de.dorvoza.android.invoiceenroute;

/**
 * Notified to refresh its data.
 */
public interface RefreshListener2 {
	public void onRefresh();
}
