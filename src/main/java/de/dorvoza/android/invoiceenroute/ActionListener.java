package de.dorvoza.android.invoiceenroute;

/**
 * Notified when an action is triggered.
 */
public interface ActionListener {
	public void onAction();
}
