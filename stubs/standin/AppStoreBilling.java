/*
 * Stand-in for the app store's billing service, which is not rebuilt here. It lists the products
 * of its own data file, products.tsv beside it (sku, type, title, price, description, one product
 * a line; type "text" is an information row), and answers every purchase and every query of owned
 * products as not paid: nothing is ever bought through it.
 */
package standin;

import de.dorvoza.android.invoiceenroute.billing.BillingResult;
import de.dorvoza.android.invoiceenroute.billing.SkuDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppStoreBilling {

    /** The answer to a purchase: the service is not there, so nothing is paid. */
    public static final int BILLING_UNAVAILABLE = 3;

    private AppStoreBilling() {
    }

    public static ArrayList<SkuDetails> products() {
        ArrayList<SkuDetails> products = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                AppStoreBilling.class.getResourceAsStream("products.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] field = line.split("\t", -1);
                products.add(new SkuDetails(field[0], field[1], field[2], field[3], field[4]));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return products;
    }

    /** The skus of the products owned: none. */
    public static List<String> ownedProducts() {
        return Collections.emptyList();
    }

    public static BillingResult purchase(String sku) {
        return new BillingResult(BILLING_UNAVAILABLE, "Not paid: " + sku + " cannot be bought, the app store's billing is not available.");
    }
}
