/*
 * Holds one numeric response code and its message; both are set once by the constructor and only
 * read back through the getters.
 */
package de.dorvoza.android.invoiceenroute.billing;

/**
 * A response code with its message.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }
}
