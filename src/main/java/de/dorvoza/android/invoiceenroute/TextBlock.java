package de.dorvoza.android.invoiceenroute;

/**
 * A text block is a text represented by a number and a name.
 */
public class TextBlock {

	/**
	 * -1 marks a text block that has no stored id yet.
	 */
	private long id = -1L;
	private String number = "";
	private String name = "";
	private String description = "";
		
	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
	
	public String getNumber() {
		return number;
	}
	
	public void setId(long id){
		this.id = id;
	}
	
	/**
	 * The id is left out of the comparison, so a stored block and an unsaved copy with the same
	 * text compare equal. hashCode is not overridden to match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) { return false;}
		if (obj == this) {return true;}
		if (!obj.getClass().equals(TextBlock.class)) {return false;}
		TextBlock comp = (TextBlock) obj;
		return name.equals(comp.name) 
				&& number.equals(comp.number) 
				&& description.equals(comp.description)
		;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setDescription(String description){
		this.description = description;
	}
	
	public void setNumber(String number){
		this.number = number;
	}
	
	/**
	 * Shown in the delete confirmation list as "number name".
	 */
	public String toString() {
		return number + " " + name;
	}
	
}
