package de.dorvoza.android.invoiceenroute;

import java.math.BigDecimal;

public class Article2 {

    private long rowId;
    private long invoiceId;
    private String articleId = "";
    private String unit = "";
    private String name;
    private String description = "";
    private BigDecimal price;
    private BigDecimal tax;
    private BigDecimal count;

    public Article2() {

        rowId = -1;
        invoiceId = -1;
    }

    public String getArticleId() {
        return articleId;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getUnit() {
        return unit;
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

        // An exact class match keeps subclasses from comparing equal to an Article2.
        if (!other.getClass().equals(Article2.class)) return false;

        Article2 otherArticle = (Article2) other;

        // The marker articleId makes equality compare only articleId, so any two marker articles
        // are equal to each other.
        if (articleId.equals("__EMPTY__") || otherArticle.articleId.equals("__EMPTY__")) {
            return articleId.equals(otherArticle.articleId);
        } else {
            // Prices, counts and tax use compareTo, so 1.0 and 1.00 count as equal; null fields
            // here throw.
            return
            name.equals(otherArticle.name) &&
                    articleId.equals(otherArticle.articleId) &&
                    unit.equals(otherArticle.unit) &&
                    price.compareTo(otherArticle.price) == 0 &&
                    count.compareTo(otherArticle.count) == 0 &&
                    tax.compareTo(otherArticle.tax) == 0;
        }
    }

    public BigDecimal getTax() {
        return tax;
    }

    public BigDecimal getCount() {
        return count;
    }

    public String getDescription() {
        return description;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setInvoiceId(long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public void setCount(BigDecimal count) {
        this.count = count;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Without an article id only the name is shown.
        return articleId.isEmpty() ? name : articleId + " " + name;
    }

    /**
     * Copies field references; the BigDecimal and String values are immutable, so sharing them is
     * harmless.
     */
    public Article2(Article2 other) {
        this.rowId = other.rowId;
        this.invoiceId = other.invoiceId;
        this.articleId = other.articleId;
        this.unit = other.unit;
        this.name = other.name;
        this.description = other.description;
        this.price = other.price;
        this.tax = other.tax;
        this.count = other.count;
    }
}
