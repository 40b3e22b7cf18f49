package de.dorvoza.android.invoiceenroute;

/**
 * Notified when something is dismissed.
 */
public interface DismissListener {
	public abstract void onDismiss();
}
