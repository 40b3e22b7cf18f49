package de.dorvoza.android.invoiceenroute;

/**
 * The return address line sits right below the Form A or Form B header, since marginTop equals
 * that form's height. Any other layout name keeps the PageGeometry default for top and height.
 */
class Din5008WindowLayout extends PageGeometry {
    Din5008WindowLayout(String innerLayout) {
        super();
        marginLeft = 2.5f;
        if(innerLayout.startsWith("DIN 5008 Form A")) {
            marginTop = 2.7f;
            height = 1.77f;
        } else if(innerLayout.startsWith("DIN 5008 Form B")) {
            marginTop = 4.5f;
            height = 1.77f;
        }
        width = 8.5f;
    }
}
