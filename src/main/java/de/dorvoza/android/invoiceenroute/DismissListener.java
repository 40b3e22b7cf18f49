package de.dorvoza.android.invoiceenroute;

/**
 * Notified when the text blocks have been loaded.
 */
public interface DismissListener {
	public abstract void onTextBlocksLoaded();
}
