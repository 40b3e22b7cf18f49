package de.dorvoza.android.invoiceenroute.billing;

import java.io.Serializable;

/**
 * A product on sale. A product of type "text" is an information row, not a product to choose.
 */
public class SkuDetails implements Serializable {
    private final String sku;
    private final String type;
    private final String title;
    private final String price;
    private final String description;

    public SkuDetails(String sku, String type, String title, String price, String description) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.price = price;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }
}
