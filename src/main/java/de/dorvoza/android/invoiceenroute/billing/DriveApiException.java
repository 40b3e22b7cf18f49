/*
 * Checked exception that carries a BillingResult. Every constructor ends in the (result, cause)
 * one, which takes its message from the result and keeps the result for getError.
 */
package de.dorvoza.android.invoiceenroute.billing;

public class DriveApiException extends Exception {

    BillingResult error;

    public BillingResult getError() {
        return error;
    }

    public DriveApiException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public DriveApiException(BillingResult result, Exception cause) {
        super(result.getMessage(), cause);
        error = result;
    }

    public DriveApiException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    public DriveApiException(BillingResult result) {
        this(result , null);
    }
}
