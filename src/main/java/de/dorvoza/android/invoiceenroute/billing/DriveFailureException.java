/*
 * Checked exception that carries only a message, with no result or cause.
 */
package de.dorvoza.android.invoiceenroute.billing;

public class DriveFailureException extends Exception {
    public DriveFailureException(String message) {
        super(message);
    }
}
