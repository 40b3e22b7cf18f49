package de.dorvoza.android.invoiceenroute;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;

/**
 * A printed PDF that builds each section layout from the same layout name. The field names do not
 * always match the types built into them.
 */
public class InvoicePdfDocument extends PrintedPdfDocument {
    Din5008FormLayout formLayout;
    Din5008WindowLayout windowLayout;
    DinFormLayout headerLayout;
    DinFormLayout2 itemsLayout;
    Din5008Layout totalsLayout;
    PageFormat footerLayout;
    PaperSizeLayout bankLayout;

    /**
     * layout must not be null, because each layout constructor calls startsWith on it.
     */
    public InvoicePdfDocument(Context context, PrintAttributes pdfAttributes, String layout) {
        super(context, pdfAttributes);
        formLayout = new Din5008FormLayout(layout);
        windowLayout = new Din5008WindowLayout(layout);
        headerLayout = new DinFormLayout(layout);
        itemsLayout = new DinFormLayout2(layout);
        totalsLayout = new Din5008Layout(layout);
        footerLayout = new PageFormat(layout);
        bankLayout = new PaperSizeLayout(layout);
    }

    public DinFormLayout getAddressBlock() {
        return headerLayout;
    }

    public Din5008FormLayout getHeaderBlock() {
        return formLayout;
    }

    public PaperSizeLayout getFooterBlock() {
        return bankLayout;
    }

    public DinFormLayout2 getContentBlock() {
        return itemsLayout;
    }

    public Din5008Layout getInfoBlock() {
        return totalsLayout;
    }

    public PageFormat getNextPageContentBlock() {
        return footerLayout;
    }

    public Din5008WindowLayout getReturnAddressBlock() {
        return windowLayout;
    }
}
