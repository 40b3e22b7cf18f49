package de.dorvoza.android.invoiceenroute;

/**
 * Notified when something becomes ready.
 */
public interface ReadyListener {
	public void onReady();
}
