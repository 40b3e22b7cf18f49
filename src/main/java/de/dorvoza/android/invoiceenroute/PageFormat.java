package de.dorvoza.android.invoiceenroute;

/**
 * Content area of the pages after the first, in centimetres, for the given paper format; unknown
 * formats fall back to the A4 height.
 */
class PageFormat extends PageGeometry {

    PageFormat(String paperformat) {
        marginLeft = 2.5f;
        marginTop = 6.27f;
        width = 16.5f;
        // Matching is by the bracketed format name inside the label.
        if (paperformat.contains("(A4)")) {
            height = 17.73f;
        } else if (paperformat.contains("(Letter)")) {
            height = 15.73f;
        } else if (paperformat.contains("(Legal)")) {
            height = 22.73f;
        } else {
            height = 17.73f;
        }
    }

}
