/*
 * Plain value holder for one reusable text block, with name, code and description strings, its own
 * id and a parent id. Both ids start at -1 and the strings start empty.
 */
package de.dorvoza.android.invoiceenroute;

public class InvoiceTextBlock
{
    private long id;
    private long parentId;
    private String name = "";
    private String code = "";
    private String description = "";

    public InvoiceTextBlock()
    {
        this.id = -1L;
        this.parentId = -1L;
    }

    /**
     * Copies every field, the ids included; the string references are shared with the original.
     */
    public InvoiceTextBlock(InvoiceTextBlock origin)
    {
        this.id = origin.id;
        this.parentId = origin.parentId;
        this.name = origin.name;
        this.code = origin.code;
        this.description = origin.description;
    }

    public long getParentId()
    {
        return this.parentId;
    }

    public String getCode()
    {
        return this.code;
    }

    public String getDescription()
    {
        return this.description;
    }

    public String getName()
    {
        return this.name;
    }

    public void setParentId(long pid)
    {
        this.parentId = pid;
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
        if (this.name.equals("__EMPTY__") || rhs.name.equals("__EMPTY__")) { // if either is the empty placeholder ...
            return this.name.equals(rhs.name);                              // ... compare by name only
        }
        return (this.code.equals(rhs.code)) &&
                (this.name.equals(rhs.name)) &&
                (this.description.equals(rhs.description));
    }

    /**
     * Takes the fields equals compares: the placeholder's name alone, else code, name and
     * description.
     */
    @Override
    public int hashCode()
    {
        if (this.name.equals("__EMPTY__")) return this.name.hashCode();
        return java.util.Objects.hash(this.code, this.name, this.description);
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        // Name and code are joined by a space: name Greeting with code G1 gives "Greeting G1".
        return this.name + " " + this.code;
    }
}
