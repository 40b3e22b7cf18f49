package de.dorvoza.android.invoiceenroute;

/**
 * Page geometry for the DIN 5008 letter forms A and B
 */
class DinFormLayout extends PageGeometry {

    DinFormLayout(String formName) {
        marginLeft = 2.5f;

        // Any other form name leaves marginTop at its inherited value.
        if (formName.startsWith("DIN 5008 Form A")) {
            marginTop = 4.47f;
        } else if (formName.startsWith("DIN 5008 Form B")) {
            marginTop = 6.27f;
        }
        // Width and height are the same for both forms; only the top margin differs.
        width = 8.5f;
        height = 2.73f;
    }
}
