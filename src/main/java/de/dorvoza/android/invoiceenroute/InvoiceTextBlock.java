/*
 * Plain value holder for one reusable text block, with number, name and description strings, its
 * own id and the id of its invoice. Both ids start at -1 and the strings start empty.
 */
package de.dorvoza.android.invoiceenroute;

public class InvoiceTextBlock
{
    private long id;
    private long invoiceId;
    private String number = "";
    private String name = "";
    private String description = "";

    public InvoiceTextBlock()
    {
        this.id = -1L;
        this.invoiceId = -1L;
    }

    /**
     * Copies every field, the ids included; the string references are shared with the original.
     */
    public InvoiceTextBlock(InvoiceTextBlock origin)
    {
        this.id = origin.id;
        this.invoiceId = origin.invoiceId;
        this.number = origin.number;
        this.name = origin.name;
        this.description = origin.description;
    }

    public long getInvoiceId()
    {
        return this.invoiceId;
    }

    public String getName()
    {
        return this.name;
    }

    public String getDescription()
    {
        return this.description;
    }

    public String getNumber()
    {
        return this.number;
    }

    public void setInvoiceId(long invoiceId)
    {
        this.invoiceId = invoiceId;
    }

    /**
     * The ids take no part in equality, and the exact class must match, so an instance of a
     * subclass never equals an InvoiceTextBlock.
     */
    @Override
    public boolean equals(Object obj)
    {
        if     (obj == null               ) return false;
        if     (obj == this               ) return true;
        if (!(obj.getClass().equals(InvoiceTextBlock.class))) return false;
        InvoiceTextBlock rhs = (InvoiceTextBlock) obj;
        if (this.number.equals("__EMPTY__") || rhs.number.equals("__EMPTY__")) { // if either is the empty placeholder ...
            return this.number.equals(rhs.number);                              // ... compare by number only
        }
        return (this.name.equals(rhs.name)) &&
                (this.number.equals(rhs.number)) &&
                (this.description.equals(rhs.description));
    }

    /**
     * Takes the fields equals compares: the placeholder's number alone, else name, number and
     * description.
     */
    @Override
    public int hashCode()
    {
        if (this.number.equals("__EMPTY__")) return this.number.hashCode();
        return java.util.Objects.hash(this.name, this.number, this.description);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    @Override
    public String toString()
    {
        // Number and name are joined by a space: number G1 with name Greeting gives "G1 Greeting".
        return this.number + " " + this.name;
    }
}
