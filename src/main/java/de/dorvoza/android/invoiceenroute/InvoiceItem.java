/*
 * Holds one invoice line: article id, name, description and unit, with quantity, unit price and
 * tax rate as BigDecimal, plus the ids of its row and its invoice. Equality treats an article id
 * of "__EMPTY__" as a marker that compares ids only. Otherwise it compares content, and the
 * amounts are compared regardless of scale.
 */
package de.dorvoza.android.invoiceenroute;

import java.math.BigDecimal;

public class InvoiceItem {

    /**
     * Both ids are -1 until set. rowId has no accessor and is only passed on by the copy
     * constructor.
     */
    private long rowId;
    private long invoiceId;
    private String articleId = "";
    private String description = "";
    private String name;
    private String unit = "";
    private BigDecimal quantity;
    private BigDecimal unitPrice;
    private BigDecimal taxRate;

    public InvoiceItem() {

        rowId = -1;
        invoiceId = -1;
    }

    public String getArticleId() {
        return articleId;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public String getDescription() {
        return description;
    }

    public long getInvoiceId() {
        return invoiceId;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (other == this) return true;

        // An exact class match keeps subclasses from comparing equal to an InvoiceItem.
        if (!other.getClass().equals(InvoiceItem.class)) return false;

        InvoiceItem otherArticle = (InvoiceItem) other;

        // If either side carries the marker, only the article ids count. Two marker items are
        // equal whatever their names or amounts, and a marker item never equals a non-marker one.
        if (articleId.equals("__EMPTY__") || otherArticle.articleId.equals("__EMPTY__")) {
            return articleId.equals(otherArticle.articleId);
        } else {
            // compareTo ignores scale, so a quantity of 2.0 equals 2.00 here, which
            // BigDecimal.equals would reject. unit and both ids play no part in the comparison.
            return
            name.equals(otherArticle.name) &&
                    articleId.equals(otherArticle.articleId) &&
                    description.equals(otherArticle.description) &&
                    quantity.compareTo(otherArticle.quantity) == 0 &&
                    taxRate.compareTo(otherArticle.taxRate) == 0 &&
                    unitPrice.compareTo(otherArticle.unitPrice) == 0;
        }
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public String getUnit() {
        return unit;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInvoiceId(long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        // Example: article id "A7" with name "Pen" gives "A7 Pen", while an empty article id gives
        // just "Pen".
        return articleId.isEmpty() ? name : articleId + " " + name;
    }

    /**
     * Copies field by field. The String and BigDecimal values are immutable, so later setter calls
     * on either item do not affect the other.
     */
    public InvoiceItem(InvoiceItem other) {
        this.rowId = other.rowId;
        this.invoiceId = other.invoiceId;
        this.articleId = other.articleId;
        this.description = other.description;
        this.name = other.name;
        this.unit = other.unit;
        this.quantity = other.quantity;
        this.unitPrice = other.unitPrice;
        this.taxRate = other.taxRate;
    }
}
