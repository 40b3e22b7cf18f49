package de.dorvoza.android.invoiceenroute;

/**
 * Every string field starts as "" so that equals and toString can call methods on them without
 * null checks. The setters accept null, which would break equals and toString.
 */
public class CustomerItem {
    private String name = "";
    private String company = "";
    private String street = "";
    private String houseNumber = "";
    private String postalCode = "";
    private String firstName = "";
    private String lastName = "";
    private String reference = "";
    private String phone = "";
    private String email = "";
    private String fax = "";
    private String city = "";
    private String country = "";
    private String bankName = "";
    private String vatId = "";
    private int paymentDays = 30;
    private String invoiceNumber = "";
    private String invoiceDate = "";
    private String dueDate = "";
    private String currency = "";
    private String description = "";
    private long timestamp = 0L;
    /**
     * -1 means the customer has not been stored yet.
     */
    private long rowId = -1L;

    public void setCompany(String company) {
        this.company = company;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVatId(String vatId) {
        this.vatId = vatId;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setPaymentDays(int paymentDays) {
        this.paymentDays = paymentDays;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getPhone() {
        return phone;
    }

    public String getCompany() {
        return company;
    }

    public String getCity() {
        return city;
    }

    public String getName() {
        return name;
    }

    public String getVatId() {
        return vatId;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public String getBankName() {
        return bankName;
    }

    public String getDescription() {
        return description;
    }

    public String getLastName() {
        return lastName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getRowId() {
        return rowId;
    }

    public String getFirstName() {
        return firstName;
    }

    public int getPaymentDays() {
        return paymentDays;
    }

    public String getCountry() {
        return country;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getEmail() {
        return email;
    }

    public String getFax() {
        return fax;
    }

    public String getStreet() {
        return street;
    }

    public String getReference() {
        return reference;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Compares every field except rowId, so a saved copy and an unsaved copy with the same content
     * are equal; hashCode takes the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if(null==o)
            return false;
        if(o == this)
            return true;
        // An exact class match is required, so subclasses are never equal to a CustomerItem.
        if(o.getClass().equals(CustomerItem.class)) {
            CustomerItem i = (CustomerItem)o;
            if(!firstName.equals(i.firstName)) {
                return false;
            }
            if(!name.equals(i.name)) {
                return false;
            }
            if(!lastName.equals(i.lastName)) {
                return false;
            }
            if(!reference.equals(i.reference)) {
                return false;
            }
            if(!phone.equals(i.phone)) {
                return false;
            }
            if(!email.equals(i.email)) {
                return false;
            }
            if(!fax.equals(i.fax)) {
                return false;
            }
            if(!city.equals(i.city)) {
                return false;
            }
            if(!country.equals(i.country)) {
                return false;
            }
            if(!bankName.equals(i.bankName)) {
                return false;
            }
            if(!vatId.equals(i.vatId)) {
                return false;
            }
            if(!street.equals(i.street)) {
                return false;
            }
            if(!houseNumber.equals(i.houseNumber)) {
                return false;
            }
            if(!postalCode.equals(i.postalCode)) {
                return false;
            }
            if(!company.equals(i.company)) {
                return false;
            }
            if(!(paymentDays == i.paymentDays)) {
                return false;
            }
            if(!invoiceNumber.equals(i.invoiceNumber)) {
                return false;
            }
            if(!invoiceDate.equals(i.invoiceDate)) {
                return false;
            }
            if(!dueDate.equals(i.dueDate)) {
                return false;
            }
            if(!description.equals(i.description)) {
                return false;
            }
            if(!currency.equals(i.currency)) {
                return false;
            }
            if(!(timestamp == i.timestamp)) {
                return false;
            }
        } else {
            return false;
        }
        return true;

    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(firstName, name, lastName, reference, phone, email, fax, city,
                country, bankName, vatId, street, houseNumber, postalCode, company, paymentDays,
                invoiceNumber, invoiceDate, dueDate, description, currency, timestamp);
    }

    @Override
    public String toString() {
        // Without a company this shows the name plus the first and last name. With a company it
        // shows the name plus the company.
        if(company.isEmpty()) {
            return name + " " + firstName + " " + lastName;
        } else {
            return name + " " + company;
        }
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
