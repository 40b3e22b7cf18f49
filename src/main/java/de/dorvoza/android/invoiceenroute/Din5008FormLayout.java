package de.dorvoza.android.invoiceenroute;

/**
 * Measurements are fixed per form. A layout name that starts with neither Form A nor Form B leaves
 * height at the PageGeometry default.
 */
class Din5008FormLayout extends PageGeometry {
    Din5008FormLayout(String innerLayout) {
        super();
        marginLeft = 2.5f;
        marginTop = 0.0f;
        width = 12.5f;
        if(innerLayout.startsWith("DIN 5008 Form A")) {
            height = 2.7f;
        } else if(innerLayout.startsWith("DIN 5008 Form B")) {
            height = 4.5f;
        }
    }
}
