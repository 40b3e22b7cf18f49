/*
 * Holds one customer's record in memory: identifiers, name and company, postal address, phone, fax
 * and email, payment days, four sync labels, a contact URI, a flags value and a storage row id.
 * The setters and getters only store and return fields, with no checks or conversions. equals and
 * hashCode work over the same twenty-two fields, leaving out rowId, so the two stay consistent
 * when items are kept in hash-based collections. toString builds a one-line label whose content
 * depends on whether a company is set.
 */
package de.dorvoza.android.invoiceenroute;

public class CustomerItem {
    /**
     * Every string starts empty rather than null because equals calls equals on each string field
     * and toString calls isEmpty on company; both rely on each field being non-null, which these
     * defaults give a fresh item.
     */
    private String customerId = "";
    private String company = "";
    private String salutation = "";
    private String title = "";
    private String addition = "";
    private String lastName = "";
    private String firstName = "";
    private String street = "";
    private String city = "";
    private String postalCode = "";
    private String postalCode2 = "";
    private String country = "";
    private String phone = "";
    private String fax = "";
    private String email = "";
    /**
     * Default payment term for a new customer, in days; it takes part in equals and hashCode like
     * the text fields.
     */
    private int paymentDays = 30;
    private String addressSyncLabel = "";
    private String emailSyncLabel = "";
    private String phoneSyncLabel = "";
    private String contactUri = "";
    private String faxSyncLabel = "";
    /**
     * Compared and hashed as one whole number, so two items whose flags differ in any single bit
     * are unequal.
     */
    private long flags = 0L;
    /**
     * -1 means the customer has not been stored yet.
     */
    private long rowId = -1L;

    public void setCompany(String company) {
        this.company = company;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailSyncLabel(String emailSyncLabel) {
        this.emailSyncLabel = emailSyncLabel;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setFaxSyncLabel(String faxSyncLabel) {
        this.faxSyncLabel = faxSyncLabel;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    /**
     * The row id never affects equality or the hash code, so an item can be saved and given its
     * row id while it sits in a hash set.
     */
    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Any int is stored as given, zero and negative values included.
     */
    public void setPaymentDays(int paymentDays) {
        this.paymentDays = paymentDays;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhoneSyncLabel(String phoneSyncLabel) {
        this.phoneSyncLabel = phoneSyncLabel;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setPostalCode2(String postalCode2) {
        this.postalCode2 = postalCode2;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContactUri(String contactUri) {
        this.contactUri = contactUri;
    }

    public String getAddition() {
        return addition;
    }

    public String getAddressSyncLabel() {
        return addressSyncLabel;
    }

    public String getCity() {
        return city;
    }

    public String getCompany() {
        return company;
    }

    public String getCountry() {
        return country;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getEmail() {
        return email;
    }

    public String getEmailSyncLabel() {
        return emailSyncLabel;
    }

    public String getFax() {
        return fax;
    }

    public String getFaxSyncLabel() {
        return faxSyncLabel;
    }

    public String getFirstName() {
        return firstName;
    }

    public long getFlags() {
        return flags;
    }

    public long getRowId() {
        return rowId;
    }

    public String getLastName() {
        return lastName;
    }

    public int getPaymentDays() {
        return paymentDays;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoneSyncLabel() {
        return phoneSyncLabel;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getPostalCode2() {
        return postalCode2;
    }

    public String getSalutation() {
        return salutation;
    }

    public String getStreet() {
        return street;
    }

    public String getTitle() {
        return title;
    }

    public String getContactUri() {
        return contactUri;
    }

    /**
     * Compares every field except rowId, so a saved copy and an unsaved copy with the same content
     * are equal; hashCode takes the same fields.
     */
    @Override
    public boolean equals(Object o) {
        // Null is rejected first so that the getClass call below never runs on null.
        if(null==o)
            return false;
        // Comparing an item with itself returns before any field is read.
        if(o == this)
            return true;
        // An exact class match is required, so subclasses are never equal to a CustomerItem.
        if(o.getClass().equals(CustomerItem.class)) {
            // The cast cannot fail, since the class was matched exactly above.
            CustomerItem i = (CustomerItem)o;
            // Fields are checked one at a time and the first difference returns false; the order
            // only decides how soon a mismatch is found, not the result.
            if(!lastName.equals(i.lastName)) {
                return false;
            }
            if(!customerId.equals(i.customerId)) {
                return false;
            }
            if(!firstName.equals(i.firstName)) {
                return false;
            }
            if(!street.equals(i.street)) {
                return false;
            }
            if(!city.equals(i.city)) {
                return false;
            }
            if(!postalCode.equals(i.postalCode)) {
                return false;
            }
            if(!postalCode2.equals(i.postalCode2)) {
                return false;
            }
            if(!country.equals(i.country)) {
                return false;
            }
            if(!phone.equals(i.phone)) {
                return false;
            }
            if(!fax.equals(i.fax)) {
                return false;
            }
            if(!email.equals(i.email)) {
                return false;
            }
            if(!salutation.equals(i.salutation)) {
                return false;
            }
            if(!title.equals(i.title)) {
                return false;
            }
            if(!addition.equals(i.addition)) {
                return false;
            }
            if(!company.equals(i.company)) {
                return false;
            }
            // Primitive comparison for the int field: paymentDays 30 against 14 returns false here
            // even when every text field matches.
            if(!(paymentDays == i.paymentDays)) {
                return false;
            }
            if(!addressSyncLabel.equals(i.addressSyncLabel)) {
                return false;
            }
            if(!emailSyncLabel.equals(i.emailSyncLabel)) {
                return false;
            }
            if(!phoneSyncLabel.equals(i.phoneSyncLabel)) {
                return false;
            }
            if(!faxSyncLabel.equals(i.faxSyncLabel)) {
                return false;
            }
            if(!contactUri.equals(i.contactUri)) {
                return false;
            }
            if(!(flags == i.flags)) {
                return false;
            }
        } else {
            return false;
        }
        return true;

    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, with paymentDays and flags boxed, so equal
        // items always get equal hash codes; a field added to equals has to be added here too.
        return java.util.Objects.hash(lastName, customerId, firstName, street, city, postalCode, postalCode2, country,
                phone, fax, email, salutation, title, addition, company, paymentDays,
                addressSyncLabel, emailSyncLabel, phoneSyncLabel, faxSyncLabel, contactUri, flags);
    }

    @Override
    public String toString() {
        // Without a company this shows the customer id plus the last and first name. With a
        // company it shows the customer id plus the company.
        if(company.isEmpty()) {
            // For customerId "K17", lastName "Doe" and firstName "Jan" this gives "K17 Doe Jan";
            // both spaces stay when a part is empty, so an empty lastName gives "K17  Jan".
            return customerId + " " + lastName + " " + firstName;
        } else {
            // With company "Nord" the result is "K17 Nord" and the personal names are left out.
            return customerId + " " + company;
        }
    }

    public void setAddition(String addition) {
        this.addition = addition;
    }

    public void setAddressSyncLabel(String addressSyncLabel) {
        this.addressSyncLabel = addressSyncLabel;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
