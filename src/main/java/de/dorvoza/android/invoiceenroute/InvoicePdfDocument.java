/*
 * A PDF document for printing that, when constructed, builds seven page-region layouts from one
 * layout name and exposes them through getters. Every region object receives the same string, so
 * all regions follow the same form variant. The constructor fills every field, and each getter
 * returns its field.
 */
package de.dorvoza.android.invoiceenroute;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;

/**
 * A printed PDF that builds each section layout from the same layout name.
 */
public class InvoicePdfDocument extends PrintedPdfDocument {
    Din5008FormLayout headerBlock;
    Din5008WindowLayout returnAddressBlock;
    DinFormLayout addressBlock;
    FirstPageContentLayout contentBlock;
    Din5008Layout infoBlock;
    PageFormat nextPageContentBlock;
    PaperSizeLayout footerBlock;

    public InvoicePdfDocument(Context context, PrintAttributes pdfAttributes, String layout) {
        // The super constructor has to run first; the region layouts below depend only on the
        // layout name, not on the PDF attributes.
        super(context, pdfAttributes);
        headerBlock = new Din5008FormLayout(layout);
        returnAddressBlock = new Din5008WindowLayout(layout);
        addressBlock = new DinFormLayout(layout);
        contentBlock = new FirstPageContentLayout(layout);
        infoBlock = new Din5008Layout(layout);
        nextPageContentBlock = new PageFormat(layout);
        footerBlock = new PaperSizeLayout(layout);
    }

    public DinFormLayout getAddressBlock() {
        return addressBlock;
    }

    public Din5008FormLayout getHeaderBlock() {
        return headerBlock;
    }

    public PaperSizeLayout getFooterBlock() {
        return footerBlock;
    }

    public FirstPageContentLayout getContentBlock() {
        return contentBlock;
    }

    public Din5008Layout getInfoBlock() {
        return infoBlock;
    }

    public PageFormat getNextPageContentBlock() {
        return nextPageContentBlock;
    }

    public Din5008WindowLayout getReturnAddressBlock() {
        return returnAddressBlock;
    }
}
