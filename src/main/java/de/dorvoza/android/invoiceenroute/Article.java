/*
 * Holds one article's catalogue data, with price and tax as BigDecimal. An id of -1 marks an
 * article not yet stored, and ArticleStore inserts such an article on save instead of updating it.
 */
package de.dorvoza.android.invoiceenroute;

import java.math.BigDecimal;

public class Article {
    private String articleId = "";
    private String name = "";
    private String description = "";
    private String unit = "";
    /**
     * Package-private and null until set; equals dereferences both, and saving calls toString on
     * both, so both must be set first.
     */
    BigDecimal price;
    BigDecimal tax;
    private long id=-1;

    public String getArticleId() { return articleId; }

    public String getDescription() { return description; }

    public long getId() {
        return id;
    }

    public String getName() { return name; }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public String getUnit() {
        return unit;
    }

    public void setArticleId(String articleId) { this.articleId = articleId; }

    public void setDescription(String description) { this.description = description; }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {this.name = name; }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Compares every content field but not id, and accepts only exact Article instances, so a
     * stored copy and an unsaved copy with the same values are equal. BigDecimal equality includes
     * scale, so prices 1.5 and 1.50 differ.
     */
    @Override
    public boolean equals(Object that) {
        boolean areEqual = false;

        if (that == null) {
            areEqual = false;
        } else if (that == this) {
            areEqual = true;
        } else if (!(that.getClass().equals(Article.class))) {
            areEqual = false;
        } else {
            Article thatArticle = (Article) that;
            if (this.name.equals(thatArticle.name)
                    && this.articleId.equals(thatArticle.articleId)
                    && this.unit.equals(thatArticle.unit)
                    && this.price.equals(thatArticle.price)
                    && this.tax.equals(thatArticle.tax)
                    && this.description.equals(thatArticle.description)) {
                areEqual = true;
            }
        }
        return areEqual;
    }

    @Override
    public String toString(){
        // For example, article id "A1" named "Pen" gives "A1 Pen".
        return articleId+" "+name;
    }
}
