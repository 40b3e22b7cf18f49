/*
 * Lays out an invoice or quote as a paged PDF on a worker thread, writes it into the app's private
 * "pdfs" folder and then opens or shares it through a FileProvider content URI. generatePdf reads
 * layout, label and column preferences, loads the document, its items and customer, and draws the
 * first page from top to bottom: header and logo, return address, recipient, info block, header
 * text, item table, totals, text blocks, closing text and footer. Every drawing helper reads and
 * moves the shared cursor, block size, canvas and paint fields, so each call depends on where the
 * previous one left them. countPages replays the same vertical steps without drawing so
 * $TOTAL_PAGES is known early, and startNextPageIfNeeded closes a full page with subtotal and
 * footer and starts the next with header, continuation line, column headings and carry-over row.
 * openStoredPdf skips drawing and only rebuilds the placeholder values for the e-mail texts before
 * opening or sending an existing file.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Used as a plain object: generatePdf and openStoredPdf are called with an outside Context, and
 * onCreate sets up nothing beyond the base class. All layout state lives in instance fields
 * written by the worker thread from generatePdf and read by the runnables it posts to the UI
 * thread, so one instance carries one document's state at a time.
 */
public class PdfActivity extends Activity {

    /**
     * Context handed to generatePdf or openStoredPdf; it, not the activity, is used for
     * preferences, resources, private directories, dialogs, toasts and starting the viewer or
     * sender activity.
     */
    private Context appContext;
    /**
     * Id passed to InvoiceManager.getInvoiceById in the table chosen by documentType.
     */
    private long invoiceId;
    /**
     * 0 selects the quote table, quote e-mail texts and quote continuation line; 1 selects the
     * invoice ones. A value above 1 loads no document, customer or items at all.
     */
    private int documentType;
    // 0 - Open file
    // 1 - Send file
    private int actionType;
    /**
     * File name inside the "pdfs" subfolder of the app files directory; generatePdf writes that
     * file and openStoredPdf builds its URI from the same name.
     */
    private String fileName = "";
    /**
     * Rebuilt on every openPdf or sendPdf call; hasActivityFor sets its action before it is
     * queried.
     */
    private Intent shareIntent;
    /**
     * Recipient address put into EXTRA_EMAIL by sendPdf; empty unless a customer was loaded.
     */
    private String customerEmail = "";
    /**
     * Subject and body start as raw preference text and are passed through replacePlaceholders
     * before sendPdf puts them into the intent.
     */
    private String emailSubject = "";
    private String emailText = "";

    /**
     * The customer fields all start as empty strings so replacePlaceholders swaps any customer
     * placeholder for nothing when no customer was found; they are overwritten from the
     * CustomerItem when one exists.
     */
    private String companyName = "";
    private String additions = "";
    private String salutation = "";
    private String title = "";
    /**
     * First name, a space, then last name, with the space only when the first name is non-empty;
     * first "Ann" and last "Lee" give "Ann Lee", an empty first name gives just "Lee".
     */
    private String fullName = "";
    private String firstName = "";
    private String lastName = "";
    private String street = "";
    /**
     * Postal code, city and second postal code joined by single spaces, with each postal code and
     * its space dropped when empty; "10115", "Berlin" and "" give "10115 Berlin".
     */
    private String addressLine = "";
    private String city = "";
    private String postcode = "";
    private String extraPostcode = "";
    private String country = "";
    private String phone = "";
    private String fax = "";

    /**
     * Customer number used for $CUSTOMER_ID.
     */
    private String customerId = "";

    /**
     * Number and dates of the loaded document; the dates are converted from the stored ISO form to
     * display strings by the Document helpers.
     */
    private String invoiceNumber = "";
    private String invoiceDate = "";
    private String dueDate = "";
    private String supplyDate = "";
    /**
     * Day, month name and year of the supply date, for the $SUPPLY_DATE_DAY, $SUPPLY_DATE_MONTH
     * and $SUPPLY_DATE_YEAR placeholders.
     */
    private String supplyDateDay = "";
    private String supplyDateMonth = "";
    private String supplyDateYear = "";
    /**
     * Days shown for $PAYMENT_TERM; 30 unless the loaded customer supplies its own payment days.
     */
    int paymentTerm = 30;

    // -----------------------------------------------------------------

    InvoicePdfDocument pdfDocument;

    /**
     * Page currently open in pdfDocument; PdfDocument allows one open page at a time, so
     * startNextPageIfNeeded finishes this one before starting the next, and canvas must be fetched
     * again from the new page.
     */
    PdfDocument.Page currentPage;
    Canvas canvas;

    /**
     * Paint for all text and also for every horizontal rule; its text size and alignment are
     * shared state that each helper changes, so every drawing step sets alignment before it draws.
     */
    TextPaint textPaint;
    /**
     * Gray stroke paint used only for the debug rectangles around layout blocks.
     */
    Paint linePaint;

    /**
     * Current drawing position in points; for drawText calls cursorY is the text baseline, and
     * StaticLayout draws are shifted up by a baseline offset so their text lands on the same line.
     */
    float cursorX;
    float cursorY;
    /**
     * Width and height of the block now being filled; blockWidth is the wrap width for full-width
     * StaticLayouts, so it must hold the content block width whenever countPages runs or body text
     * is drawn.
     */
    float blockWidth;
    float blockHeight;

    // -----------------------------------------------------------------

    boolean debugBorders = false;


    // Padding before and after a block
    float headerPadding = 10;
    // Padding before a cell (column)
    float paddingLeftValue = 5;
    // Space kept free at the bottom of each page
    float bottomMarginValue = 155;

    /**
     * Dots per inch handed to PrintAttributes.Resolution for the document's print attributes.
     */
    int resolutionX = 600;
    int resolutionY = 600;

    private OutputStream pdfOutputStream;
    /**
     * Shared by every page, so all pages have the size computed from the chosen media size.
     */
    PdfDocument.PageInfo pageInfo;

/* Preferences START */

    float returnAddressLineSpacing;
    /**
     * Heading distance below the header block top, in centimetres; drawHeader converts it to
     * points. Defaults to 2, but an unparsable preference sets it to 0.
     */
    float headingPosition2 = 2;
    /**
     * These three flags add totals rows: per-rate net rows, per-rate tax rows and one row for all
     * tax; countPages counts them the same way so page estimates include them.
     */
    boolean separateTaxes;
    boolean sumUpAllTaxes;
    boolean sumUpNetEachTax;
    /**
     * paragraphSpacing is the step per wrapped line of header text, text blocks and closing text;
     * lineSpacing is the step for table rows, address, info block, heading and footer lines.
     */
    float paragraphSpacing;
    float lineSpacing;
    /**
     * Font sizes in points for body text and the heading; bodyTextSize also fixes
     * textSizeDeltaValue and the baseline offset used in the content block.
     */
    float bodyTextSize;
    float headingTextSize;
    // Extra line spacing for body text larger than 10 pt
    float textSizeDeltaValue = 0.0F;

    /**
     * printArticleId prefixes the item name with its article id and a space; printArticleDesc adds
     * the item description below the name. Both change row height, so countPages and
     * startNextPageIfNeeded build the same strings.
     */
    boolean printArticleId;
    boolean printArticleDesc;

    /**
     * Column headings from preferences; the price and total headings get $CURRENCY_SYMBOL and
     * $CURRENCY_CODE replaced before use.
     */
    String headingPositionLabel;
    String headingDescriptionLabel;
    String headingTaxLabel;
    String headingQuantityLabel;
    String headingUnitLabel;
    String headingPriceLabel;
    String totalColumnHeading;

    /**
     * Column widths in points. Four description widths exist because the description column takes
     * a different width depending on whether the tax and position columns are visible.
     */
    int posColumnWidth;
    int descTaxPosWidth;
    int descTaxWidth;
    int descPosWidth;
    int descWidth;
    int taxColumnWidth;
    int sumColumnWidth;

    /**
     * Widths of quantity, unit and price columns; when one of these columns is hidden its width is
     * added to the description column instead.
     */
    int countColumnWidth;
    int unitColumnWidth;
    int priceColumnWidth;

    /**
     * In demo mode, with the default logo preference, the app icon is drawn as logo.
     */
    boolean demoMode;
    /**
     * Off by default; turned on by the "always" tax-column preference, or by "needed" when the
     * items use more than one tax rate.
     */
    boolean showTaxColumn = false;
    boolean showPosColumn = false;
    boolean showUnitColumn = true;
    boolean showQuantityColumn = true;
    boolean showPriceColumn = true;
/* Preferences END */

    // Page size in points
    int pageWidth;
    /**
     * Page size in points; pageHeight minus bottomMarginValue is the lowest cursorY allowed before
     * a new page starts.
     */
    int pageHeight;

    /**
     * Right end of every horizontal rule in the table and totals; set by drawColumnHeadings and
     * left at 0 when there are no items.
     */
    float lineEndX = 0;

    // ----------------------------------------------------------

    String heading;
    /**
     * Footer text from preferences, drawn centred line by line at the bottom of each page.
     */
    String footer;

    /**
     * Header and closing text of the loaded document; countPages measures them as loaded, and
     * replacePlaceholders is applied to them just before the content block is drawn.
     */
    String headerText = "";
    String closingText = "";

    /**
     * Line printed at the top of each continuation page, chosen by documentType; an empty label
     * prints nothing and leaves no gap.
     */
    String continuationLabelInvoice;
    String continuationLabelQuote;

    /**
     * subtotalLabel starts the row at the bottom of a full page, carryOverLabel the row at the top
     * of the next; both show the same running net subtotal.
     */
    String subtotalLabel;
    String carryOverLabel;

    /**
     * The default "invoice_en_route.png" means the app icon in demo mode and no logo otherwise;
     * any other value draws logo.png from the private "images" directory.
     */
    String logoFileName;
    // accepts left, center, right
    String logoPosition;
    // position offset x
    float logoOffsetX;
    // position offset y
    float logoOffsetY;
    // scale
    float logoScale;

    /**
     * decimalFormat prints subtotals, carry-overs and all totals rows; quantityFormat gets its
     * fraction digits per item; unitPriceFormat and totalFormat print each row's unit price and
     * row total.
     */
    NumberFormat decimalFormat;
    NumberFormat quantityFormat;
    NumberFormat unitPriceFormat;
    NumberFormat totalFormat;

    /**
     * pageNumber counts started pages, so it is 1 while the first page is drawn; totalPages comes
     * from countPages and feeds $TOTAL_PAGES.
     */
    int totalPages = 0;
    int pageNumber = 0;

    /**
     * Estimates the page count by replaying the vertical advances generatePdf makes, without
     * drawing: header text, column headings, item rows, totals rows, the gap and text blocks, then
     * closing text. Its local cursorY shadows the field, so the real cursor is not moved. It needs
     * textPaint at body size and blockWidth set to the content block width, because wrapped line
     * counts depend on both. The result starts at 1 and grows by one each time the cursor passes
     * pageHeight - bottomMarginValue.
     */
    private int countPages(List<InvoiceItem> items, int[] columnWidthsArray, List<InvoiceTextBlock> invoiceTextBlockList) {
        // Location
        float cursorY = pdfDocument.getContentBlock().getY() + headerPadding;
        BigDecimal currentTaxRate = null;
        int page = 1;

        // As in the drawing loop, each header line is advanced first and checked afterwards; an
        // overflow restarts at the continuation page's content block plus padding.
        String[] headerLines = headerText.split("\\r?\\n");
        for (String headerLine : headerLines) {
            StaticLayout staticLayout = new StaticLayout("" + headerLine,
                    textPaint, (int) Math.ceil(blockWidth), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            cursorY += (paragraphSpacing + textSizeDeltaValue) * staticLayout.getLineCount();

            if (cursorY > pageHeight - bottomMarginValue) {
                page++;
                cursorY = pdfDocument.getNextPageContentBlock().getY() + headerPadding + textSizeDeltaValue;
            }
        }

        // Only the keys matter here: the number of distinct tax rates decides how many per-rate
        // totals rows are counted; the accumulated values are never read.
        HashMap<BigDecimal, BigDecimal> allTaxesMap = new HashMap<BigDecimal, BigDecimal>();

        if (items.size() > 0) {
            // The column heading row, the half step to the rule under it and the bare lineSpacing
            // below, as drawColumnHeadings draws them on the first page.
            cursorY += (lineSpacing + textSizeDeltaValue) + (lineSpacing + textSizeDeltaValue) / 2 + lineSpacing;
        }

        // -----------------------------------------------

        for (InvoiceItem item : items) {
            // Flag, ob wir einen neuen Mehrwertsteuersatz gefunden haben
            boolean newTax = true;

            // Durch alle Taxe gehen ..
            for (BigDecimal key : allTaxesMap.keySet()) {
                // .. wenn sich der Wert für den aktuellen Mehrwertsteuersatz finden,
                // ihn merken
                if (item.getTaxRate().compareTo(key) == 0) {
                    // The match uses compareTo instead of a map lookup because BigDecimal.equals
                    // and hashCode tell 19.0 from 19.00; reusing the found key keeps such rates in
                    // one entry.
                    newTax = false;
                    currentTaxRate = key;
                    break;
                }
            }

            // Merken
            BigDecimal bd100 = new BigDecimal("100.0");
            if (newTax) {
                // Der erste Eintrag für den aktuellen Satz
                allTaxesMap.put(item.getTaxRate(), bd100);
            } else {
                allTaxesMap.put(currentTaxRate, allTaxesMap.get(currentTaxRate).add(bd100));
            }

            String nameOfArticle;

            // Built exactly as in the drawing code, so the name wraps into the same number of
            // lines.
            if(printArticleId) {
                nameOfArticle = item.getArticleId() + " " + item.getName();
            } else {
                nameOfArticle = item.getName();
            }

            // Wrapped at the description column width, columnWidthsArray[1], as the drawn name is.
            StaticLayout staticLayoutName = new StaticLayout("" + nameOfArticle,
                    textPaint, columnWidthsArray[1], Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            // Row start, kept so that on overflow the full height of the row that did not fit can
            // be moved onto the next page.
            float itemTop = cursorY;

            // Check whether there's a new page needed
            if (printArticleDesc) {
                String descriptionOfArticle = item.getDescription();
                if(!descriptionOfArticle.isEmpty()) {
                    StaticLayout staticLayoutDescription = new StaticLayout("" + descriptionOfArticle,
                            textPaint, columnWidthsArray[1], Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                    cursorY += (lineSpacing + textSizeDeltaValue) * staticLayoutDescription.getLineCount();
                }
            }

            // Row height is (lineSpacing + textSizeDeltaValue) per name line plus per description
            // line; with lineSpacing 12, body size 10, a two-line name and a one-line description
            // this is 36 pt.
            cursorY += (lineSpacing + textSizeDeltaValue) * staticLayoutName.getLineCount();

            if (cursorY > pageHeight - bottomMarginValue) {
                page++;
                // Models the top of a continuation page: header padding, an optional continuation
                // line with its gap, the column heading row, the rule under it with its bare
                // lineSpacing, and the carry-over row. This totals 4 full line steps plus two halves
                // and a lineSpacing. The item that did not fit is drawn below them.
                cursorY = pdfDocument.getNextPageContentBlock().getY() + headerPadding + textSizeDeltaValue + lineSpacing + (cursorY - itemTop) + (lineSpacing + textSizeDeltaValue) + (lineSpacing + textSizeDeltaValue) + (lineSpacing + textSizeDeltaValue) / 2 + (lineSpacing + textSizeDeltaValue) + (lineSpacing + textSizeDeltaValue) + (lineSpacing + textSizeDeltaValue) / 2;
            }
        }

        // Mirrors the totals section: half a line back up to the rule, plus the text size delta,
        // then one step for the net row.
        if (items.size() > 0) {
            cursorY = cursorY - lineSpacing / 2 + textSizeDeltaValue + (lineSpacing + textSizeDeltaValue);

            if (sumUpNetEachTax) {
                // One net row per tax rate
                for (BigDecimal key : allTaxesMap.keySet()) {
                    // One row for each distinct tax rate.
                    cursorY += (lineSpacing + textSizeDeltaValue);
                }
            }

            if (separateTaxes) {
                // One row per tax rate
                for (BigDecimal key : allTaxesMap.keySet()) {
                    cursorY += (lineSpacing + textSizeDeltaValue);
                }
            }

            if (sumUpAllTaxes) {
                cursorY += (lineSpacing + textSizeDeltaValue);
            }

            // Half step to the rule above the total, the total row, then half and a quarter step
            // for the double rule under it.
            cursorY += (lineSpacing + textSizeDeltaValue) / 2 + (lineSpacing + textSizeDeltaValue) + (lineSpacing + textSizeDeltaValue) / 2 + (lineSpacing + textSizeDeltaValue) / 4;
        }

        // Gap before the text blocks, one full step plus a bare lineSpacing, the same as the
        // drawing code adds.
        cursorY += (lineSpacing + textSizeDeltaValue) + lineSpacing;

        // Each text block is split into lines, and each line can wrap into several at the content
        // block width.
        for (InvoiceTextBlock block : invoiceTextBlockList) {
            String[] blockLines = block.getDescription().split("\\r?\\n");
            for (String blockLine : blockLines) {
                StaticLayout staticLayout = new StaticLayout("" + blockLine,
                        textPaint, (int) Math.ceil(blockWidth), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                // As in the drawing code, text lines are checked before they are placed.
                if (cursorY > pageHeight - bottomMarginValue) {
                    page++;
                    cursorY = pdfDocument.getNextPageContentBlock().getY() + headerPadding + textSizeDeltaValue;
                }

                cursorY += (paragraphSpacing + textSizeDeltaValue) * staticLayout.getLineCount();
            }
        }

        String[] closingLines = closingText.split("\\r?\\n");
        for (String closingLine : closingLines) {
            StaticLayout staticLayout = new StaticLayout("" + closingLine,
                    textPaint, (int) Math.ceil(blockWidth), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            if (cursorY > pageHeight - bottomMarginValue) {
                page++;
                cursorY = pdfDocument.getNextPageContentBlock().getY() + headerPadding + textSizeDeltaValue;
            }

            cursorY += (paragraphSpacing + textSizeDeltaValue) * staticLayout.getLineCount();
        }

        // Never below 1, since counting starts at page 1.
        return page;
    }

    /**
     * Breaks the page when the cursor, plus the height of invoiceItem's row when one is given,
     * would pass pageHeight - bottomMarginValue. Text callers pass all nulls, so only the cursor
     * itself is checked and no table parts are drawn. The item loop passes the item list, the next
     * item, the widths and the running subtotal, so the bottom subtotal and the top carry-over
     * show the same amount and the column headings are repeated.
     */
    private void startNextPageIfNeeded(List<InvoiceItem> invoiceItemsList, InvoiceItem invoiceItem, int[] columnWidthsArray, BigDecimal subtotal) {
        float projectedY = cursorY;

        // The projected height uses the same name and description strings and the same wrap width
        // as the row drawing, so a row is moved whole rather than split across pages.
        if (invoiceItem != null) {
            String nameOfArticle;

            if (printArticleId) {
                nameOfArticle = invoiceItem.getArticleId() + " " + invoiceItem.getName();
            } else {
                nameOfArticle = invoiceItem.getName();
            }

            // Check whether there's a new page needed
            StaticLayout staticLayoutName = new StaticLayout("" + nameOfArticle,
                    textPaint, columnWidthsArray[1], Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            if (printArticleDesc) {
                String descriptionOfArticle = invoiceItem.getDescription();
                if(!descriptionOfArticle.isEmpty()) {
                    StaticLayout staticLayoutDescription = new StaticLayout("" + descriptionOfArticle,
                            textPaint, columnWidthsArray[1], Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                    projectedY += (lineSpacing + textSizeDeltaValue) * staticLayoutDescription.getLineCount();
                }
            }

            projectedY += (lineSpacing + textSizeDeltaValue) * staticLayoutName.getLineCount();
        }

        // With a page height of 11690 mils, 11690 * 72 / 1000 gives 841 pt, so the limit is 841 -
        // 155 = 686 pt.
        if (projectedY > pageHeight - bottomMarginValue) {
            // Page footer
            if (invoiceItemsList != null) {
                // Only table rows get a subtotal row before the footer; text lines break without
                // one.
                drawSubtotal(true, subtotal, columnWidthsArray);
            }

            drawFooter();

            // The finished page must be closed before startPage, since PdfDocument allows only one
            // open page.
            pdfDocument.finishPage(currentPage);
            // Start a new page
            currentPage = pdfDocument.startPage(pageInfo);
            // Raised before the header and continuation line are drawn, so $PAGE shows the new
            // number and $PREVIOUS_PAGE the page just finished.
            pageNumber++;

            // Draw content
            canvas = currentPage.getCanvas();
            canvas.drawLine(0, 0, 0, 0, textPaint);

            // Page header
            drawHeader();

            // drawHeader leaves the heading size set; body text resumes at bodyTextSize.
            textPaint.setTextSize(bodyTextSize);

            // Content block of the following pages
            cursorX = pdfDocument.getNextPageContentBlock().getX();
            cursorY = pdfDocument.getNextPageContentBlock().getY();

            blockWidth = pdfDocument.getNextPageContentBlock().getWidth();
            blockHeight = pdfDocument.getNextPageContentBlock().getHeight();

            // Border for debugging
            if (debugBorders) {
                canvas.drawRect(cursorX, cursorY, cursorX + blockWidth,
                        cursorY + blockHeight, linePaint);
            }

            cursorY += headerPadding + textSizeDeltaValue;

            String continuationLabel;
            // 0 means quote; every other documentType uses the invoice line.
            if (documentType == 0) {
                // Quote
                continuationLabel = continuationLabelQuote;
            } else {
                // Invoice
                continuationLabel = continuationLabelInvoice;
            }

            if (!continuationLabel.isEmpty()) {
                // Placeholders such as $PAGE, $PREVIOUS_PAGE and $TOTAL_PAGES are useful here
                // because pageNumber was already raised.
                String text = replacePlaceholders(continuationLabel);

                textPaint.setTextAlign(Paint.Align.LEFT);

                String lines[] = text.split("\\r?\\n");
                for (String line : lines) {
                    canvas.drawText(line, cursorX, cursorY, textPaint);

                    cursorY += (lineSpacing + textSizeDeltaValue);
                }

                // One extra step of space between the continuation text and the column headings.
                cursorY += (lineSpacing + textSizeDeltaValue);
            }

            // Table pages repeat the column headings and then print the carry-over row;
            // drawSubtotal leaves the cursor ready for the next item.
            if (invoiceItemsList != null) {
                // Page column content
                drawColumnHeadings(invoiceItemsList, columnWidthsArray);

                // Page subtotal
                drawSubtotal(false, subtotal, columnWidthsArray);
            }
        }
    }

    /**
     * Draws the optional logo and the heading lines into the header block and leaves the cursor
     * below the heading. It sets textPaint to the heading size and left alignment and does not
     * restore them, so callers reset the text size afterwards. Logo loading errors are logged and
     * shown as a toast, and the heading is drawn anyway.
     */
    private void drawHeader() {
        textPaint.setTextSize(headingTextSize);
        textPaint.setTextAlign(Paint.Align.LEFT);

        cursorX = pdfDocument.getHeaderBlock().getX();
        // cm to pt
        cursorY = pdfDocument.getHeaderBlock().getY() + headingPosition2 * 28.346457f;
        blockWidth = pdfDocument.getHeaderBlock().getWidth();
        blockHeight = pdfDocument.getHeaderBlock().getHeight();

        if (debugBorders) {
            canvas.drawRect(cursorX, cursorY, cursorX + blockWidth,
                    cursorY + blockHeight, linePaint);
        }

        cursorY += headerPadding + textSizeDeltaValue;

        // Only the metrics of this layout matter: its first baseline, at the heading size, is
        // subtracted from cursorY so a StaticLayout drawn from its top puts its baseline on
        // cursorY, as drawText would.
        StaticLayout staticLayout2 = new StaticLayout("Baselinetest",
                textPaint, (int) Math.ceil(blockWidth), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        int baseline2 = staticLayout2.getLineBaseline(0);

        // Logo
        if (!logoFileName.isEmpty()) {

            // Right edge of the info block, the anchor for right-aligned and centred logos.
            float infoBlockRight = pdfDocument.getInfoBlock().getX() + pdfDocument.getInfoBlock().getWidth();

            // logo.png in the private "images" directory is the user logo, loaded whenever the
            // preference is not the default name.
            File filesDir = appContext.getDir("images", Context.MODE_PRIVATE);
            File logoFile = new File(filesDir, "logo.png");
            Bitmap logoBitmap = null;

             // The app icon is decoded at extra-extra-extra-high density by temporarily changing
             // the Resources configuration, and the original configuration is restored right after
             // decoding.
             if (logoFileName.equals("invoice_en_route.png")) {
                 if (demoMode) {
                     try {
                         ApplicationInfo appInfo = appContext.getApplicationInfo();

                         final PackageManager pm = appContext.getPackageManager();
                         Resources res;
                         res = pm.getResourcesForApplication(appInfo);

                         final Configuration configuration = res.getConfiguration();
                         final Configuration orgConfiguration = new Configuration(configuration);
                         configuration.densityDpi = DisplayMetrics.DENSITY_XXXHIGH;
                         final DisplayMetrics displayMetrics = res.getDisplayMetrics();
                         res.updateConfiguration(configuration, displayMetrics);

                         logoBitmap = BitmapFactory.decodeResource(res, appInfo.icon);

                        // Restore the configuration
                        res.updateConfiguration(orgConfiguration, displayMetrics);
                    } catch (PackageManager.NameNotFoundException e) {
                         Log.e("PdfActivity", "NameNotFoundException");
                    }
                 }
            }

            // A default logo name outside demo mode draws nothing; in demo mode the icon decoded
            // above is drawn and the file is not read.
            if (!logoFileName.equals("invoice_en_route.png") || demoMode)
            {
                try {
                    if (logoBitmap == null) {
                        FileInputStream fileInputStream = null;
                        fileInputStream = new FileInputStream(logoFile);
                        logoBitmap = BitmapFactory.decodeStream(fileInputStream);
                        fileInputStream.close();
                    }


                    // The scaled width is used to right-align or centre the logo against the right
                    // edge of the info block.
                    int scaledWidth = (int) (logoBitmap.getWidth() * logoScale);

                    // This runs on the worker thread, so the toast is posted to the UI thread; a
                    // zero scale makes the drawn bitmap zero-sized.
                    if(logoScale == 0.0f) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(appContext, "Logo: Scale is 0.0 => logo invisible! Change in settings!",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    // Offsets are added to the computed anchor; a logoPosition other than left,
                    // center or right leaves the logo at just the offsets from the page origin.
                    float logoX = logoOffsetX, logoY = logoOffsetY;

                    // Left aligns with the header block start; center uses (infoBlockRight -
                    // scaledWidth) / 2, which centres the logo between x 0 and the info block's
                    // right edge; right ends it at that edge. A 300 pixel wide bitmap at scale 0.6
                    // is 180 wide, so a right logo starts at infoBlockRight - 180.
                    if (logoPosition.equals("left")) {
                        logoX += cursorX;
                        logoY += cursorY - baseline2;

                    } else if (logoPosition.equals("center")) {
                        logoX += (infoBlockRight - scaledWidth) / 2;
                        logoY += cursorY - baseline2;

                    } else if (logoPosition.equals("right")) {
                        logoX += infoBlockRight - scaledWidth;
                        logoY += cursorY - baseline2;
                    }

                    canvas.save();

                    // Translating before scaling keeps the offsets in page points while the
                    // bitmap's pixel size is scaled.
                    canvas.translate(logoX, logoY);
                    canvas.scale(logoScale, logoScale);
                    canvas.drawBitmap(logoBitmap, 0.0f, 0.0f, null);
                    canvas.restore();
                } catch (Exception e) {
                    // Any failure while loading or drawing, such as a missing file or an
                    // undecodable bitmap, lands here; the error is logged and shown on the UI
                    // thread, and the heading below is still drawn.
                    Log.e("PdfActivity", "Exception: e=" + e);
                    final Exception finalE = e;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(appContext, "Error: Exception: " + finalE,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }

        // Each heading line wraps at the header block width and advances the cursor by one line
        // step per wrapped line.
        String[] lines = heading.split("\\r?\\n");
        for (String line : lines) {
            canvas.save();
            canvas.translate(cursorX, cursorY - baseline2);
            StaticLayout staticLayout = new StaticLayout("" + line,
                    textPaint, (int) Math.ceil(blockWidth), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            staticLayout.draw(canvas);
            canvas.restore();

            cursorY += (lineSpacing + textSizeDeltaValue) * staticLayout.getLineCount();
        }

    }

    /**
     * Draws the footer lines centred in the footer block, one line step apart. It leaves textPaint
     * centred and the cursor inside the footer block, so callers set alignment and cursor again
     * before drawing more text.
     */
    private void drawFooter() {
        cursorX = pdfDocument.getFooterBlock().getX();
        cursorY = pdfDocument.getFooterBlock().getY();

        blockWidth = pdfDocument.getFooterBlock().getWidth();
        blockHeight = pdfDocument.getFooterBlock().getHeight();

        if (debugBorders) {
            canvas.drawRect(cursorX, cursorY, cursorX + blockWidth,
                    cursorY + blockHeight, linePaint);
        }

        cursorY += headerPadding + textSizeDeltaValue;

        textPaint.setTextAlign(Paint.Align.CENTER);
        // With centre alignment, drawText positions each line's middle at the block's midpoint.
        cursorX += blockWidth / 2;

        String lines[] = footer.split("\\r?\\n");
        for (String line : lines) {
            canvas.drawText(line, cursorX, cursorY, textPaint);

            cursorY += (lineSpacing + textSizeDeltaValue);
        }
    }

    /**
     * When atPageBottom is true, draws the rule and subtotal row at the page bottom. Otherwise it
     * draws the carry-over row at the top. Both print sum unrounded through decimalFormat, which
     * applies the configured fraction digits.
     */
    private void drawSubtotal(boolean atPageBottom, BigDecimal sum, int[] columnWidthsArray) {
        // Both cases end with the cursor one and a half steps below the amount and at the content
        // block's left edge, ready for the next row.
        String label;

        if (atPageBottom) {
            cursorX = pdfDocument.getContentBlock().getX();

            // The rule sits half a line above the cursor; with lineSpacing 12 and body size 10 a
            // cursor at 500 gives a rule at 494 and a subtotal baseline at 506.
            cursorY -= lineSpacing / 2;
            cursorY += textSizeDeltaValue;
            canvas.drawLine(cursorX, cursorY, lineEndX, cursorY, textPaint);

            cursorY += (lineSpacing + textSizeDeltaValue);

            label = subtotalLabel;
        } else {
            label = carryOverLabel;
        }

        String out = replacePlaceholders(label);
        // The label starts at the content block edge plus the cell padding, like the first
        // column's text.
        cursorX = pdfDocument.getContentBlock().getX();
        cursorX = cursorX + paddingLeftValue;

        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(out, cursorX, cursorY, textPaint);

        // Adjust the location and alignment
        advanceColumns(columnWidthsArray);

        // The running subtotal is unrounded; the formatter's fixed fraction digits decide how it
        // is shown.
        String decimalOut = decimalFormat.format(sum);

        // advanceColumns left cursorX on the total column's right edge, so right alignment ends
        // the amount there.
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(decimalOut, cursorX, cursorY, textPaint);

        cursorY += (lineSpacing + textSizeDeltaValue);

        cursorY += (lineSpacing + textSizeDeltaValue) / 2;
        cursorX = pdfDocument.getContentBlock().getX();
    }

    /**
     * Moves cursorX from a label start to the right edge of the total column by adding each
     * visible column's width plus padding, then removing the last padding. With no tax or position
     * column, description 230, quantity 40, unit 50, price 50 and total 50, a start at x0 + 5 ends
     * at x0 + 445, the same x where item rows put their totals and 5 pt left of lineEndX.
     */
    private void advanceColumns(int[] columnWidthsArray) {
        if(showTaxColumn) {
            cursorX += columnWidthsArray[2];
            cursorX = cursorX + paddingLeftValue;
        }

        if(showPosColumn) {
            cursorX += columnWidthsArray[0];
            cursorX = cursorX + paddingLeftValue;
        }

        cursorX += columnWidthsArray[1];
        cursorX = cursorX + paddingLeftValue;

        if(showQuantityColumn) {
            cursorX += columnWidthsArray[3];
            cursorX = cursorX + paddingLeftValue;
        }

        if(showUnitColumn) {
            cursorX += columnWidthsArray[4];
            cursorX = cursorX + paddingLeftValue;
        }

        if(showPriceColumn) {
            cursorX += columnWidthsArray[5];
            cursorX = cursorX + paddingLeftValue;
        }

        cursorX += columnWidthsArray[6];
        cursorX = cursorX + paddingLeftValue;

        cursorX = cursorX - paddingLeftValue;
    }

    /**
     * Builds an ACTION_SEND intent with read permission on the content URI, its MIME type from the
     * content resolver, and the address, subject, body and file as extras. If no activity can take
     * it, a dialog on the UI thread offers to open a store page instead.
     */
    private void sendPdf(Uri uri) {
        shareIntent = new Intent();
        if (uri != null) {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType(appContext.getContentResolver().getType(uri));
            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{customerEmail});
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, emailText);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        // hasActivityFor puts the action on shareIntent itself before querying the package
        // manager.
        if(hasActivityFor(appContext, Intent.ACTION_SEND, shareIntent)) {
            shareIntent.setAction(Intent.ACTION_SEND);
            appContext.startActivity(shareIntent);
        } else {
            // No receiver activity for this action found, offer to install one
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);

                    // Setting DialogHelp Title
                    alertDialog.setTitle("No receiver app for send found");

                    // Setting DialogHelp Message
                    alertDialog.setMessage(appContext.getString(R.string.download_from_google_play));

                    // Setting DialogHelp Button
                    alertDialog.setPositiveButton(appContext.getString(android.R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Start Google Play Store
                                    Intent upgradeIntent = new Intent(Intent.ACTION_VIEW);
                                    // market: URIs open an installed store app's details page for
                                    // the given package.
                                    upgradeIntent.setData(Uri.parse("market://details?id=com.adobe.reader"));

                                    try {
                                        appContext.startActivity(upgradeIntent);
                                    } catch (ActivityNotFoundException anfe) {
                                        Toast.makeText(appContext, "Google Play (Market) not found!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                    // Setting DialogHelp Button
                    alertDialog.setNegativeButton(appContext.getString(android.R.string.no), null);

                    // Showing Alert Message
                    alertDialog.create().show();
                }
            });
        }
    }

    /**
     * Builds an ACTION_VIEW intent with the content URI, its MIME type from the content resolver
     * and read permission; without a matching viewer, a dialog on the UI thread offers to open a
     * store page.
     */
    private void openPdf(Uri uri) {
        shareIntent = new Intent();
        if (uri != null) {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(uri, appContext.getContentResolver().getType(uri));
        }

        if(hasActivityFor(appContext, Intent.ACTION_VIEW, shareIntent)) {
            shareIntent.setAction(Intent.ACTION_VIEW);
            appContext.startActivity(shareIntent);
        } else {
            // No receiver activity for this action found, offer to install one
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);

                    // Setting DialogHelp Title
                    alertDialog.setTitle(appContext.getString(R.string.pdf_reader_not_found));

                    // Setting DialogHelp Message
                    alertDialog.setMessage(appContext.getString(R.string.download_from_google_play));

                    // Setting DialogHelp Button
                    alertDialog.setPositiveButton(appContext.getString(android.R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Start Google Play Store
                                    Intent upgradeIntent = new Intent(Intent.ACTION_VIEW);
                                    upgradeIntent.setData(Uri.parse("market://details?id=com.adobe.reader"));
                                    
                                    try {
                                        appContext.startActivity(upgradeIntent);
                                    } catch (ActivityNotFoundException anfe) {
                                        Toast.makeText(appContext, "Google Play (Market) not found!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                    // Setting DialogHelp Button
                    alertDialog.setNegativeButton(appContext.getString(android.R.string.no), null);

                    // Showing Alert Message
                    alertDialog.create().show();
                }
            });
        }
    }

    /**
     * Draws the visible column headings in the order position, description, tax, quantity, unit,
     * price, total, each at its column's left edge, then a rule below them. It also fixes
     * lineEndX, the right end used by every later rule. Text alignment is not set here, so it
     * depends on the left alignment drawHeader leaves. With no items nothing is drawn and the
     * cursor does not move.
     */
    private void drawColumnHeadings(List<InvoiceItem> invoiceItems, int[] columnWidthsArray) {
        String[] columns = new String[]{
                headingPositionLabel,
                headingDescriptionLabel,
                headingTaxLabel,
                headingQuantityLabel,
                headingUnitLabel,
                headingPriceLabel,
                totalColumnHeading
        };

        // Cursor x is expected at the content block's left edge on entry.
        if (invoiceItems.size() > 0) {
            // Positions
            cursorY += (lineSpacing + textSizeDeltaValue);
            cursorX += paddingLeftValue;

            if (showPosColumn) {
                canvas.drawText(columns[0], cursorX, cursorY, textPaint);

                cursorX += columnWidthsArray[0];
                cursorX = cursorX + paddingLeftValue;
            }

            canvas.drawText(columns[1], cursorX, cursorY, textPaint);

            cursorX += columnWidthsArray[1];
            cursorX = cursorX + paddingLeftValue;

            if (showTaxColumn) {
                canvas.drawText(columns[2], cursorX, cursorY, textPaint);

                cursorX += columnWidthsArray[2];
                cursorX = cursorX + paddingLeftValue;
            }

            if (showQuantityColumn) {
                canvas.drawText(columns[3], cursorX, cursorY, textPaint);

                cursorX += columnWidthsArray[3];
                cursorX = cursorX + paddingLeftValue;
            }

            if (showUnitColumn) {
                canvas.drawText(columns[4], cursorX, cursorY, textPaint);

                cursorX += columnWidthsArray[4];
                cursorX = cursorX + paddingLeftValue;
            }

            if (showPriceColumn) {
                canvas.drawText(columns[5], cursorX, cursorY, textPaint);

                cursorX += columnWidthsArray[5];
                cursorX = cursorX + paddingLeftValue;
            }

            canvas.drawText(columns[6], cursorX, cursorY, textPaint);

            cursorX += columnWidthsArray[6];
            cursorX = cursorX + paddingLeftValue;

            // Right end of all following rules: the total column's right edge plus one padding.
            lineEndX = cursorX;

            // Draws an horizontal line
            cursorX = pdfDocument.getContentBlock().getX();
            // Half a line step down to the rule, then a bare lineSpacing without the text size
            // delta; countPages adds the same amounts.
            cursorY += (lineSpacing + textSizeDeltaValue) / 2;
            canvas.drawLine(cursorX, cursorY, lineEndX, cursorY, textPaint);
            cursorY += (lineSpacing);

            cursorX = pdfDocument.getContentBlock().getX();
        }
    }

    /**
     * Sets action on the given intent as a side effect, then reports whether any activity matches
     * it with MATCH_DEFAULT_ONLY.
     */
    public boolean hasActivityFor(Context context, String action, Intent intent) {
        PackageManager packageManager = context.getPackageManager();

        intent.setAction(action);
        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfos.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Stores the arguments and does all reading, layout, drawing and writing on a new thread,
     * returning right away. When done, actionType 0 opens the file and any other value sends it.
     * An IOException while writing is rethrown as a RuntimeException on that worker thread, not to
     * the caller.
     */
    public void generatePdf(
        Context context,
        long invoiceId,
        int documentType,
        int actionType,
        String fileName) {

        appContext = context;
        this.invoiceId = invoiceId;
        this.documentType = documentType;
        // 0 - Open file
        // 1 - Send file
        this.actionType = actionType;
        this.fileName = fileName;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Switch to A4 layout ..
                PrintAttributes.MediaSize PDFMediaSize = PrintAttributes.MediaSize.ISO_A4;

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);

                // Any value other than Letter or Legal keeps A4.
                String pageSizeInPreferences = sharedPreferences.getString("prefs_mediasize", "A4");

                if (pageSizeInPreferences.equals("A4")) {
                    PDFMediaSize = PrintAttributes.MediaSize.ISO_A4;
                } else if (pageSizeInPreferences.equals("Letter")) {
                    PDFMediaSize = PrintAttributes.MediaSize.NA_LETTER;
                } else if (pageSizeInPreferences.equals("Legal")) {
                    PDFMediaSize = PrintAttributes.MediaSize.NA_LEGAL;
                }

                // Mils to points
                pageWidth = PDFMediaSize.getWidthMils() * 72 / 1000;
                pageHeight = PDFMediaSize.getHeightMils() * 72 / 1000;

                // PrintAttributes
                PrintAttributes printAttrs = new PrintAttributes.Builder()
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .setMediaSize(PDFMediaSize)
                        .setResolution(new PrintAttributes.Resolution("pdf", "print", resolutionX, resolutionY))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();

                // The template name is handed to InvoicePdfDocument, which later supplies every
                // block rectangle read through its getters.
                String template = sharedPreferences.getString("prefs_template", "DIN 5008 Form B");
                pdfDocument = new InvoicePdfDocument(appContext, printAttrs, template);

                // PageInfo
                pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
                currentPage = pdfDocument.startPage(pageInfo);
                // Counts started pages; this makes the first page 1.
                pageNumber++;

                String textFont = sharedPreferences.getString("prefs_font", "");
                String tmpReturnAddress = sharedPreferences.getString("prefs_category_return_address", "");
                heading = sharedPreferences.getString("prefs_category_heading", "");

                try {
                    // An unparsable value puts the heading at the top of the header block, not at
                    // the default 2 cm.
                    headingPosition2 = Float.parseFloat(sharedPreferences.getString("prefs_heading_pos", "2.0"));
                } catch(NumberFormatException nfe) {
                    headingPosition2 = 0.0f;
                }

                footer = sharedPreferences.getString("prefs_category_footer", "");
                String communicationZoneText = sharedPreferences.getString("prefs_category_communication_zone", "");

                try {
                    // Each numeric preference is stored as a string; an unparsable value falls
                    // back to the same number as the default.
                    lineSpacing = Float.parseFloat(sharedPreferences.getString("prefs_line_spacing", "12.0"));
                } catch(NumberFormatException nfe) {
                    lineSpacing = 12.0f;
                }

                try {
                    paragraphSpacing = Float.parseFloat(sharedPreferences.getString("prefs_paragraph_spacing", "18.0"));
                } catch(NumberFormatException nfe) {
                    paragraphSpacing = 18.0f;
                }

                try {
                    bodyTextSize = Float.parseFloat(sharedPreferences.getString("prefs_textsize", "10.0"));
                } catch(NumberFormatException nfe) {
                    bodyTextSize = 10.0f;
                }

                try {
                    headingTextSize = Float.parseFloat(sharedPreferences.getString("prefs_textsize_heading", "12.0"));
                } catch(NumberFormatException nfe) {
                    headingTextSize = 12.0f;
                }

                float returnAddressTextSize;
                try {
                    returnAddressTextSize = Float.parseFloat(sharedPreferences.getString("prefs_textsize_return_address", "8.0"));
                } catch(NumberFormatException nfe) {
                    returnAddressTextSize = 8.0f;
                }

                try {
                    returnAddressLineSpacing = Float.parseFloat(sharedPreferences.getString("prefs_line_spacing_return_address", "9.0"));
                } catch(NumberFormatException nfe) {
                    returnAddressLineSpacing = 9.0f;
                }

                // Baseline offset for body StaticLayouts: 19 minus the body size, so 10 pt text is
                // drawn 9 pt above cursorY to line up with drawText baselines.
                float referenceTextSize = 19;
                float bodyBaselineOffset = referenceTextSize - bodyTextSize;
                // Applying this delta to the lineSpacing
                textSizeDeltaValue = bodyTextSize - 10.0F;

                boolean showReturnAddressUnderline = sharedPreferences
                    .getBoolean("prefs_category_return_address_line", false);

                // Fraction digits for totals, row totals and unit prices; an unparsable value
                // silently keeps 2.
                int decimalsPrices = 2;
                try {
                    decimalsPrices = Integer.parseInt(sharedPreferences.getString("prefs_prices_decimals", "2"));
                } catch(NumberFormatException nfe) { }

                int decimalsSum = 2;
                try {
                    decimalsSum = Integer.parseInt(sharedPreferences.getString("prefs_prices_decimals_sum_item", "2"));
                } catch(NumberFormatException nfe) { }

                int decimalsSingle = 2;
                try {
                    decimalsSingle = Integer.parseInt(sharedPreferences.getString("prefs_single_price_decimals", "2"));
                } catch(NumberFormatException nfe) { }

                printArticleId = sharedPreferences.getBoolean("prefs_invoice_item_print_article_id", true);
                printArticleDesc = sharedPreferences.getBoolean("prefs_invoice_item_print_article_desc", true);


                // The default name selects the app icon in demo mode; see drawHeader.
                logoFileName = sharedPreferences.getString("prefs_logo", "invoice_en_route.png");

                // Accepts left, center, right
                logoPosition = sharedPreferences.getString("prefs_logo_position", "right");

                try {
                    logoOffsetX = Float.parseFloat(sharedPreferences.getString("prefs_logo_position_offset_x", "0.0"));
                } catch(NumberFormatException nfe) {
                    logoOffsetX = 0.0f;
                }

                try {
                    logoOffsetY = Float.parseFloat(sharedPreferences.getString("prefs_logo_position_offset_y", "0.0"));
                } catch(NumberFormatException nfe) {
                    logoOffsetY = 0.0f;
                }

                // Scaling of the logo with the factor logoScale
                try {
                    // A missing preference gives 0.6, but an unparsable one gives 1.0.
                    logoScale = Float.parseFloat(sharedPreferences.getString("prefs_logo_scale", "0.6"));
                } catch(NumberFormatException nfe) {
                    logoScale = 1.0f;
                }

                // Defaults to true when the preference was never set.
                demoMode = sharedPreferences
                        .getBoolean("prefs_demo", true);

                headingPositionLabel = sharedPreferences.getString("prefs_column_heading_position",
                        appContext.getString(R.string.invoiceItemPos));

                headingDescriptionLabel = sharedPreferences.getString("prefs_column_heading_description",
                    appContext.getString(R.string.invoiceItemName));

                headingTaxLabel = sharedPreferences.getString("prefs_column_heading_tax",
                    appContext.getString(R.string.invoiceItemTax));

                headingQuantityLabel = sharedPreferences.getString("prefs_column_heading_quantity",
                        appContext.getString(R.string.invoiceItemCount));

                headingUnitLabel = sharedPreferences.getString("prefs_column_heading_unit",
                    appContext.getString(R.string.invoiceItemUnit));

                headingPriceLabel = sharedPreferences.getString("prefs_column_heading_price",
                    appContext.getString(R.string.invoiceItemPrice));

                totalColumnHeading = sharedPreferences.getString("prefs_column_heading_total",
                    appContext.getString(R.string.invoiceItemTotal));

                // Currency.getInstance throws IllegalArgumentException for a locale whose country
                // has no currency, such as a language-only locale; EUR is then kept for both
                // symbol and code.
                String currencySymbol = "EUR";
                String currencyCode = "EUR";
                Locale currentLocale = Locale.getDefault();

                if (currentLocale != null) {
                    try {
                        Currency currency = Currency.getInstance(currentLocale);

                        if (currency != null) {
                            currencySymbol = currency.getSymbol();
                            currencyCode = currency.getCurrencyCode();
                        }
                    } catch (IllegalArgumentException e) { }
                }

                // Replaces the currency tokens in the price and total column headings.
                headingPriceLabel = headingPriceLabel.replace("$CURRENCY_SYMBOL", currencySymbol);
                totalColumnHeading = totalColumnHeading.replace("$CURRENCY_SYMBOL", currencySymbol);
                headingPriceLabel = headingPriceLabel.replace("$CURRENCY_CODE", currencyCode);
                totalColumnHeading = totalColumnHeading.replace("$CURRENCY_CODE", currencyCode);

                // Needed is shown if we have mixed taxes in invoice
                String printColumnTaxValue = sharedPreferences.getString("prefs_print_column_tax",
                        appContext.getString(R.string.needed));

                // Each column defaults to shown when its preference was never set.
                showPosColumn = sharedPreferences.getBoolean("prefs_print_column_pos", true);
                showUnitColumn = sharedPreferences.getBoolean("prefs_print_column_unit", true);
                showQuantityColumn = sharedPreferences.getBoolean("prefs_print_column_quantity", true);
                showPriceColumn = sharedPreferences.getBoolean("prefs_print_column_price", true);

                // "always" forces the tax column. With "needed", it is enabled later only if the
                // items have more than one value of getTaxRate().
                if (printColumnTaxValue.equals("always")) {
                    showTaxColumn = true;
                }

                // Default layout prints per-rate tax rows, but neither the all-tax row nor
                // per-rate net rows.
                separateTaxes = sharedPreferences.getBoolean("prefs_invoice_item_separate_taxes", true);

                sumUpAllTaxes = sharedPreferences.getBoolean("prefs_invoice_item_sum_up_all_taxes", false);

                sumUpNetEachTax = sharedPreferences.getBoolean("prefs_invoice_sum_up_net_each_tax", false);

                // Labels of the totals rows; sumNetPerTaxTextPdf and sumTaxTextPdfSeparate get
                // their $TAX token replaced per rate when drawn.
                String sumNetTextPdf = sharedPreferences.getString("prefs_row_heading_net",
                        appContext.getString(R.string.sumNetTextPdf));

                String sumTaxTextPdf = sharedPreferences.getString("prefs_row_heading_tax",
                        appContext.getString(R.string.sumTaxTextPdf));

                String sumTaxTextPdfSeparate = sharedPreferences.getString("prefs_row_heading_tax_separate",
                        appContext.getString(R.string.sumTaxTextPdfSeparate));

                String sumNetPerTaxTextPdf = sharedPreferences.getString("prefs_row_heading_sum_net_per_tax",
                        appContext.getString(R.string.sumNetPerTaxTextPdf));

                String sumGrossTextPdf = sharedPreferences.getString("prefs_row_heading_gross",
                        appContext.getString(R.string.sumGrossTextPdf));

                // Continuation and subtotal labels go through replacePlaceholders when drawn, so
                // they can hold page placeholders.
                continuationLabelInvoice = sharedPreferences.getString("prefs_continuation_line_invoice",
                    appContext.getString(R.string.prefs_continuation_line_invoice_default));

                continuationLabelQuote = sharedPreferences.getString("prefs_continuation_line_quote",
                    appContext.getString(R.string.prefs_continuation_line_quote_default));

                subtotalLabel = sharedPreferences.getString("prefs_subtotal",
                    appContext.getString(R.string.prefs_subtotal_default));

                carryOverLabel = sharedPreferences.getString("prefs_uebertrag",
                    appContext.getString(R.string.prefs_uebertrag_default));

                sumNetTextPdf = sumNetTextPdf.replace("$CURRENCY_SYMBOL", currencySymbol);
                sumTaxTextPdf = sumTaxTextPdf.replace("$CURRENCY_SYMBOL", currencySymbol);
                sumTaxTextPdfSeparate = sumTaxTextPdfSeparate.replace("$CURRENCY_SYMBOL", currencySymbol);
                sumGrossTextPdf = sumGrossTextPdf.replace("$CURRENCY_SYMBOL", currencySymbol);

                sumNetTextPdf = sumNetTextPdf.replace("$CURRENCY_CODE", currencyCode);
                sumTaxTextPdf = sumTaxTextPdf.replace("$CURRENCY_CODE", currencyCode);
                sumTaxTextPdfSeparate = sumTaxTextPdfSeparate.replace("$CURRENCY_CODE", currencyCode);
                sumGrossTextPdf = sumGrossTextPdf.replace("$CURRENCY_CODE", currencyCode);

                // Column widths in points; each unparsable value falls back to its default.
                try {
                    posColumnWidth = Integer.parseInt(sharedPreferences.getString("prefs_col_pos_width", "20"));
                } catch(NumberFormatException nfe) {
                    posColumnWidth = 20;
                }

                try {
                    descTaxPosWidth = Integer.parseInt(sharedPreferences.getString("prefs_col_desc_width_tax_pos", "180"));
                } catch(NumberFormatException nfe) {
                    descTaxPosWidth = 180;
                }

                try {
                    descTaxWidth = Integer.parseInt(sharedPreferences.getString("prefs_col_desc_width_tax", "200"));
                } catch(NumberFormatException nfe) {
                    descTaxWidth = 200;
                }

               try {
                   descPosWidth = Integer.parseInt(sharedPreferences.getString("prefs_col_desc_width_pos", "210"));
                } catch(NumberFormatException nfe) {
                    descPosWidth = 210;
                }

               try {
                    descWidth = Integer.parseInt(sharedPreferences.getString("prefs_col_desc_width", "230"));
                } catch(NumberFormatException nfe) {
                    descWidth = 230;
                }

                try {
                    taxColumnWidth = Integer.parseInt(sharedPreferences.getString("prefs_col_ust_width", "30"));
                } catch(NumberFormatException nfe) {
                    taxColumnWidth = 30;
                }

                try {
                    countColumnWidth = Integer.parseInt(sharedPreferences.getString("prefs_col_count_width", "40"));
                } catch(NumberFormatException nfe) {
                    countColumnWidth = 40;
                }

                try {
                    unitColumnWidth = Integer.parseInt(sharedPreferences.getString("prefs_col_unit_width", "50"));
                } catch(NumberFormatException nfe) {
                    unitColumnWidth = 50;
                }

                try {
                    priceColumnWidth = Integer.parseInt(sharedPreferences.getString("prefs_col_price_width", "50"));
                } catch(NumberFormatException nfe) {
                    priceColumnWidth = 50;
                }

                try {
                    sumColumnWidth = Integer.parseInt(sharedPreferences.getString("prefs_col_sum_width", "50"));
                } catch(NumberFormatException nfe) {
                    sumColumnWidth = 50;
                }

                // Customer
                final int CUSTOMER_LINES_MAX = 6;
                // Recipient lines; each customer branch below fills at most six entries, and
                // unused entries stay empty but still take a line when drawn.
                String customer[] = {
                    "", "", "", "", "", ""
                };

                // Locale number formats without grouping
                decimalFormat = DecimalFormat.getInstance();

                if (decimalFormat instanceof DecimalFormat) {
                    ((java.text.DecimalFormat) decimalFormat).setDecimalSeparatorAlwaysShown(true);
                    
                    ((java.text.DecimalFormat) decimalFormat).setMaximumFractionDigits(decimalsPrices);
                    ((java.text.DecimalFormat) decimalFormat).setMinimumFractionDigits(decimalsPrices);
                    
                    ((java.text.DecimalFormat) decimalFormat).setGroupingUsed(false);
                }

                // Quantity fraction digits are set per item from the quantity's scale during
                // drawing.
                quantityFormat = DecimalFormat.getInstance();

                if (quantityFormat instanceof DecimalFormat) {
                    ((java.text.DecimalFormat) quantityFormat).setDecimalSeparatorAlwaysShown(true);
                    
                    ((java.text.DecimalFormat) quantityFormat).setGroupingUsed(false);
                }

                unitPriceFormat = java.text.NumberFormat.getInstance();

                if (unitPriceFormat instanceof DecimalFormat) {
                    ((java.text.DecimalFormat) unitPriceFormat).setDecimalSeparatorAlwaysShown(true);
                    
                    ((java.text.DecimalFormat) unitPriceFormat).setMaximumFractionDigits(decimalsSingle);
                    ((java.text.DecimalFormat) unitPriceFormat).setMinimumFractionDigits(decimalsSingle);
                    
                    ((java.text.DecimalFormat) unitPriceFormat).setGroupingUsed(false);
                }

                totalFormat = java.text.NumberFormat.getInstance();

                if (totalFormat instanceof DecimalFormat) {
                    ((java.text.DecimalFormat) totalFormat).setDecimalSeparatorAlwaysShown(true);
                    
                    ((java.text.DecimalFormat) totalFormat).setMaximumFractionDigits(decimalsSum);
                    ((java.text.DecimalFormat) totalFormat).setMinimumFractionDigits(decimalsSum);
                    
                    ((java.text.DecimalFormat) totalFormat).setGroupingUsed(false);
                }

                // ----------------------------------------------
                // Get invoice / quote from database
                // ----------------------------------------------
                Document invoice = null;
                CustomerItem customerItem = null;

                List<InvoiceItem> invoiceItems = null;

                List<InvoiceTextBlock> invoiceTextBlockList = null;

                // Only quote (0) and invoice (1) documents load data, e-mail texts, dates and text
                // blocks.
                if (documentType <= 1) {
                    emailSubject = sharedPreferences.getString("prefs_category_invoice_email_subject", "");
                    emailText = sharedPreferences.getString("prefs_category_invoice_email_text", "");

                    String db_table_name = appContext.getString(R.string.db_invoice);

                    if (documentType == 0) {

                        db_table_name = appContext.getString(R.string.db_quote);
                        emailSubject = sharedPreferences.getString("prefs_category_quote_email_subject", "");
                        emailText = sharedPreferences.getString("prefs_category_quote_email_text", "");
                    }

                    InvoiceManager invoiceManager = InvoiceManager.getInstance(appContext, db_table_name);

                    invoice = invoiceManager.getInvoiceById(invoiceId);

                    // finish() does not end this thread; the null check further down returns from
                    // the run method.
                    if (invoice == null) {
                        finish();
                    }

                    AddressStore addressStore = null;

                    // Customer data
                    addressStore = AddressStore.getInstance(appContext);

                    if (addressStore != null) {
                        if (invoice != null) {
                            customerItem = addressStore.getById(invoice.getCustomerId());
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }

                    if (customerItem != null) {

                        boolean companyExists = false;

                        // A company counts only when it is non-null and non-empty; it decides
                        // which address layout is used.
                        if(customerItem.getCompany() != null) {
                            if (!customerItem.getCompany().isEmpty()) {
                                companyExists = true;
                            }
                        }

                        companyName = customerItem.getCompany();
                        additions = customerItem.getAddition();
                        salutation = customerItem.getSalutation();
                        title = customerItem.getTitle();
                        fullName = (customerItem.getFirstName().isEmpty() ? "" : customerItem.getFirstName() + " ");
                        fullName += customerItem.getLastName();
                        street = customerItem.getStreet();
                        addressLine = (customerItem.getPostalCode().isEmpty() ? "" : customerItem.getPostalCode() + " ") + customerItem.getCity() + (customerItem.getPostalCode2().isEmpty() ? "" : " " + customerItem.getPostalCode2());
                        customerEmail = customerItem.getEmail();
                        fax = customerItem.getFax();
                        phone = customerItem.getPhone();
                        firstName = customerItem.getFirstName();
                        lastName = customerItem.getLastName();
                        city = customerItem.getCity();
                        postcode = customerItem.getPostalCode();
                        extraPostcode = customerItem.getPostalCode2();
                        country = customerItem.getCountry();
                        customerId = customerItem.getCustomerId();
                        paymentTerm = customerItem.getPaymentDays();

                        // Next free entry in customer.
                        int startCountLines = 0;

                        // Company addresses list company, additions, then title with name; private
                        // addresses list title, name, additions. Both end with street, address
                        // line and country. Without a company, title "Dr.", name "Ann Lee" and no
                        // additions give "Dr.", "Ann Lee", street, address line, country and one
                        // empty line.
                        if(companyExists) {
                            customer[startCountLines] = companyName;
                            ++startCountLines;

                            if(!additions.isEmpty()) {
                                customer[startCountLines] = additions;
                                ++startCountLines;
                            }

                            if(!fullName.isEmpty()) {
                                if(!title.isEmpty()) {
                                    customer[startCountLines] = title + " " + fullName;
                                    ++startCountLines;
                                } else {
                                    customer[startCountLines] = fullName;
                                    ++startCountLines;
                                }
                            }

                        } else {
                            if(!title.isEmpty()) {
                                customer[startCountLines] = title;
                                ++startCountLines;
                            }

                            customer[startCountLines] = fullName;
                            ++startCountLines;

                            if(!additions.isEmpty()) {
                                customer[startCountLines] = additions;
                                ++startCountLines;
                            }
                        }

                        customer[startCountLines] = street;
                        ++startCountLines;
                        customer[startCountLines] = addressLine;
                        ++startCountLines;
                        customer[startCountLines] = country;
                        ++startCountLines;
                    } else {
                        // Without a customer only a notice line is printed, and the customer
                        // placeholders stay empty.
                        String selectCustomerFirst = appContext.getString(R.string.no_customer_selected);

                        customer[0] = selectCustomerFirst;
                        customer[1] = "";
                        customer[2] = "";
                        customer[3] = "";
                        customer[4] = "";
                        customer[5] = "";
                    }

                    // Stops the worker thread when no document was found, before any page content
                    // is drawn.
                    if (invoice == null) {
                        finish();
                        return;
                    }

                    invoiceNumber = invoice.getNumber();

                    // Document converts the stored ISO dates into display strings for the date
                    // placeholders.
                    invoiceDate = Document.isoToLocale(invoice.getDate(), appContext);
                    dueDate = Document.isoToLocale(invoice.getDueDate(), appContext);
                    supplyDate = Document.isoToLocale(invoice.getSupplyDate(), appContext);
                    supplyDateDay = Document.isoToDay(invoice.getSupplyDate(), appContext);
                    supplyDateMonth = Document.isoToMonthName(invoice.getSupplyDate(), appContext);
                    supplyDateYear = Document.isoToYear(invoice.getSupplyDate(), appContext);

                    // ---------------------------------------------------
                    // Header text Begin and Content
                    // ---------------------------------------------------
                    headerText = invoice.getHeaderText();
                    // ---------------------------------------------------

                    // ---------------------------------------------------
                    // Closing paragraph
                    // ---------------------------------------------------
                    closingText = invoice.getClosingText();

                    // ---------------------------------------------------
                    // Get invoice items
                    // ---------------------------------------------------
                    invoiceItems = invoice.getPositions();

                    // ---------------------------------------------------
                    // Get list of text blocks
                    // ---------------------------------------------------
                    invoiceTextBlockList = invoice.getTextBlocks();
                }

                // TextPaint
                textPaint = new TextPaint();

                // Elegant text height is available from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    textPaint.setElegantTextHeight(true);
                }

                // Linear and subpixel text keep glyph spacing unaffected by pixel rounding, suited
                // to a scalable PDF.
                textPaint.setLinearText(true);

                textPaint.setSubpixelText(true);
                textPaint.setAntiAlias(true);

                textPaint.setColor(Color.BLACK);
                textPaint.setStyle(Paint.Style.FILL);

                linePaint = new Paint();
                linePaint.setColor(Color.GRAY);
                linePaint.setStyle(Paint.Style.STROKE);

                // The font preference is either one of four built-in names, empty, or a file name
                // in the private "pdffonts" directory.
                File fontFileDir = appContext.getDir("pdffonts", Context.MODE_PRIVATE);
                File fontFileInfo = new File(fontFileDir, textFont);

                Typeface typeface;

                if (
                    fontFileInfo.getName().equals("Roboto Sans Serif Normal")
                    ||
                    textFont.isEmpty()
                    ||
                    textFont.equals("")
                ) {
                    // Empty or the sans serif name selects the system sans serif; other names are
                    // matched exactly.
                    typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
                } else if (fontFileInfo.getName().equals("Roboto Sans Serif Italic")) {
                    typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
                } else if (fontFileInfo.getName().equals("Roboto Serif Normal")) {
                    typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
                } else if (fontFileInfo.getName().equals("Roboto Serif Italic")) {
                    typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
                } else {
                    // Any other name is loaded as a font file from the "pdffonts" directory.
                    typeface = Typeface.createFromFile(fontFileInfo);
                }

                textPaint.setTypeface(typeface);

                // Draw content
                canvas = currentPage.getCanvas();
                canvas.drawLine(0, 0, 0, 0, textPaint);

                // Page header
                drawHeader();

                // Return address block
                cursorX = pdfDocument.getReturnAddressBlock().getX();
                cursorY = pdfDocument.getReturnAddressBlock().getY();

                blockWidth = pdfDocument.getReturnAddressBlock().getWidth();
                blockHeight = pdfDocument.getReturnAddressBlock().getHeight();

                // Border for debugging
                if (debugBorders) {
                    canvas.drawRect(cursorX, cursorY, cursorX + blockWidth,
                            cursorY + blockHeight, linePaint);
                }

                // No text size delta here, because the return address uses its own size and line
                // spacing.
                cursorY += headerPadding;

                textPaint.setTextSize(returnAddressTextSize);

                // Sender (optional)
                StaticLayout staticLayout2 = new StaticLayout("Baselinetest2",
                        textPaint, (int) Math.ceil(blockWidth), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                // Baseline of the first line at the return address size, used to shift each sender
                // line's layout up.
                int baseline2 = staticLayout2.getLineBaseline(0);

                // Splitting an empty string yields one empty element, so the array is never empty.
                String tmpReturnAddressLines[] = tmpReturnAddress.split("\\r?\\n");

                // Align the return address to the bottom of its block
                if(tmpReturnAddressLines.length > 0) {
                    // Adds one empty line step for each line short of five; three lines get two
                    // steps, 18 pt at the default 9 pt spacing. Five or more lines get none.
                    // Wrapped lines are not counted.
                    for(int i = 0; i < (5 - tmpReturnAddressLines.length); ++i) {
                        cursorY += returnAddressLineSpacing;
                    }
                }

                int lineIndex = 0;

                for (String tmpReturnAddressLine : tmpReturnAddressLines) {
                    canvas.save();
                    // Shift up by the baseline so the text starts at the cursor
                    canvas.translate(cursorX, cursorY - baseline2);
                    StaticLayout staticLayout5 = new StaticLayout("" + tmpReturnAddressLine,
                                                                        textPaint,
                                                                        (int) Math.ceil(blockWidth),
                                                                        Layout.Alignment.ALIGN_NORMAL,
                                                                        1.0f,
                                                                        0.0f,
                                                                        false
                                                                    );
                    staticLayout5.draw(canvas);
                    canvas.restore();

                    // Only the first sender line is underlined, 1 pt below its baseline and as
                    // wide as its first wrapped line.
                    if(showReturnAddressUnderline && lineIndex == 0) {
                        cursorX = pdfDocument.getReturnAddressBlock().getX();
                        float bottomLineWidth = staticLayout5.getLineWidth(0);
                        canvas.drawLine(cursorX, cursorY + 1, cursorX + bottomLineWidth, cursorY + 1, textPaint);
                    }

                    // Special smaller font
                    cursorY += returnAddressLineSpacing * staticLayout5.getLineCount();

                    ++lineIndex;
                }

                // Back to body size for the recipient, info block and content.
                textPaint.setTextSize(bodyTextSize);

                // Recipient address
                StaticLayout staticLayout3 = new StaticLayout("Baselinetest3",
                        textPaint, (int) Math.ceil(blockWidth), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                // Body-size baseline, shared by the recipient and info blocks.
                int baseline2Address = staticLayout3.getLineBaseline(0);

                // Customer (address)
                // Block 2
                cursorX = pdfDocument.getAddressBlock().getX();

                cursorY = pdfDocument.getAddressBlock().getY();
                blockWidth = pdfDocument.getAddressBlock().getWidth();
                blockHeight = pdfDocument.getAddressBlock().getHeight();

                // Border for debugging
                if (debugBorders) {
                    canvas.drawRect(cursorX, cursorY, cursorX + blockWidth,
                            cursorY + blockHeight, linePaint);
                }

                cursorY += headerPadding + textSizeDeltaValue;

                // The translation accumulates through the loop; the restore afterwards removes all
                // of it.
                canvas.save();

                // ---------------------------------

                // Recipient address
                canvas.translate(cursorX, cursorY - baseline2Address);

                // Always six lines, empty ones included, so the recipient block has a fixed
                // height.
                for(int i = 0; i < CUSTOMER_LINES_MAX; ++i) {
                    final String currentCustomerString = customer[i];

                    StaticLayout staticLayoutCustomer = new StaticLayout("" + currentCustomerString,
                            textPaint, (int) Math.ceil(blockWidth), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                    staticLayoutCustomer.draw(canvas);

                    canvas.translate(0, (lineSpacing + textSizeDeltaValue) *
                            staticLayoutCustomer.getLineCount());

                    cursorY += (lineSpacing + textSizeDeltaValue) * staticLayoutCustomer.getLineCount();
                }

                canvas.restore();

                // Index 0 position, 1 description, 2 tax, 3 quantity, 4 unit, 5 price, 6 total.
                int columnWidthsArray[] = new int[7];

                columnWidthsArray[0] = posColumnWidth;

                // The description width depends on which of tax and position is visible; for
                // example, no tax column with a position column gives 210.
                if(showTaxColumn) {
                    if(showPosColumn) {
                        columnWidthsArray[1] = descTaxPosWidth;
                    } else {
                        columnWidthsArray[1] = descTaxWidth;
                    }
                } else {
                    if(showPosColumn) {
                        columnWidthsArray[1] = descPosWidth;
                    } else {
                        columnWidthsArray[1] = descWidth;
                    }
                }

                // Hidden columns give their width to the description, so the table keeps its
                // width; with the unit column also hidden, the 210 above becomes 260.
                if(!showPriceColumn) {
                    columnWidthsArray[1] += priceColumnWidth;
                }

                if(!showUnitColumn ) {
                    columnWidthsArray[1] += unitColumnWidth;
                }

                if(!showQuantityColumn) {
                    columnWidthsArray[1] += countColumnWidth;
                }

                // Hidden columns keep their width here; the drawing code skips them by their show
                // flags.
                columnWidthsArray[2] = taxColumnWidth;
                columnWidthsArray[3] = countColumnWidth;
                columnWidthsArray[4] = unitColumnWidth;
                columnWidthsArray[5] = priceColumnWidth;
                columnWidthsArray[6] = sumColumnWidth;

                // Erster Mehrwertsteuersatz, um gemischte Sätze zu erkennen
                BigDecimal taxRateDefault = null;

                // The first value of getTaxRate() is the reference. When the tax setting is
                // "needed", the first differing value shows the tax column and widens the
                // description again using the tax widths.
                for(InvoiceItem tmpInvoiceItem : invoiceItems) {
                    // This runs before countPages, so the description width countPages measures
                    // with already reflects a tax column switched on by mixed rates.
                    if(taxRateDefault == null) {
                        taxRateDefault = tmpInvoiceItem.getTaxRate();
                    } else {
                        if(tmpInvoiceItem.getTaxRate().compareTo(taxRateDefault) != 0) {
                            if(printColumnTaxValue.equals("needed")) {
                                showTaxColumn = true;

                                if (showPosColumn) {
                                    columnWidthsArray[1] = descTaxPosWidth;
                                } else {
                                    columnWidthsArray[1] = descTaxWidth;
                                }

                                if (!showPriceColumn) {
                                    columnWidthsArray[1] += priceColumnWidth;
                                }

                                if (!showUnitColumn) {
                                    columnWidthsArray[1] += unitColumnWidth;
                                }

                                if (!showQuantityColumn) {
                                    columnWidthsArray[1] += countColumnWidth;
                                }

                                // One differing rate is enough; the widths are already final.
                                break;
                            }
                        }
                    }
                }

                // The text is wrapped at the content block's width, as when it is drawn.
                blockWidth = pdfDocument.getContentBlock().getWidth();

                // Counted before the info block and body are drawn, so every $TOTAL_PAGES
                // substitution, including the e-mail texts just below, sees the final count.
                totalPages = countPages(invoiceItems, columnWidthsArray, invoiceTextBlockList);

                // Replaced now, while pageNumber is 1, so page placeholders in the e-mail texts
                // refer to the first page.
                emailSubject = replacePlaceholders(emailSubject);
                emailText = replacePlaceholders(emailText);

                // Communication zone block
                cursorX = pdfDocument.getInfoBlock().getX();
                cursorY = pdfDocument.getInfoBlock().getY();
                blockWidth = pdfDocument.getInfoBlock().getWidth();
                blockHeight = pdfDocument.getInfoBlock().getHeight();

                // Border for debugging
                if (debugBorders) {
                    canvas.drawRect(cursorX, cursorY, cursorX + blockWidth,
                            cursorY + blockHeight, linePaint);
                }

                cursorY += headerPadding;

                String tmpCommunicationZone = replacePlaceholders(communicationZoneText);

                canvas.save();
                // Same body-size baseline shift as the recipient block; the translation again
                // accumulates per line.
                canvas.translate(cursorX, cursorY - baseline2Address);

                for (String line : tmpCommunicationZone.split("\\r?\\n")) {
                    StaticLayout staticLayout = new StaticLayout("" + line,
                            textPaint, (int) Math.ceil(blockWidth), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                    staticLayout.draw(canvas);

                    canvas.translate(0, (lineSpacing + textSizeDeltaValue) *
                            staticLayout.getLineCount());

                    cursorY += (lineSpacing + textSizeDeltaValue) *
                            staticLayout.getLineCount();
                }

                canvas.restore();

                // Content block
                cursorX = pdfDocument.getContentBlock().getX();
                // Content block of the first page: header text, item table, totals, text blocks
                // and closing text.
                cursorY = pdfDocument.getContentBlock().getY();
                blockWidth = pdfDocument.getContentBlock().getWidth();
                blockHeight = pdfDocument.getContentBlock().getHeight();

                if (debugBorders) {
                    canvas.drawRect(cursorX, cursorY, cursorX + blockWidth,
                            cursorY + blockHeight, linePaint);
                }

                cursorY += headerPadding;

                // InvoiceHeaderTextBlock
                headerText = replacePlaceholders(headerText);
                // Page placeholders in the header and closing text take the page number current at
                // this point.
                closingText = replacePlaceholders(closingText);

                String[] headerLines = headerText.split("\\r?\\n");
                for (String headerLine : headerLines) {
                    canvas.save();

                    // Body text is shifted up by bodyBaselineOffset rather than a measured
                    // baseline.
                    canvas.translate(cursorX, cursorY - bodyBaselineOffset);

                    StaticLayout staticLayout = new StaticLayout("" + headerLine,
                            textPaint, (int) Math.ceil(blockWidth), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    staticLayout.draw(canvas);

                    cursorY += (paragraphSpacing + textSizeDeltaValue) * staticLayout.getLineCount();

                    canvas.restore();

                    // Checked after each line is placed, matching the advance-then-check order in
                    // countPages.
                    startNextPageIfNeeded(null, null, null, null);
                }

                // Sum
                BigDecimal subtotal = new BigDecimal("0.00");

                BigDecimal taxTotal = new BigDecimal("0.00");
                BigDecimal total = new BigDecimal("0.00");

                // Alle Mehrwertsteuersätze der Position
                HashMap<BigDecimal, BigDecimal> allTaxesMap = new HashMap<BigDecimal, BigDecimal>();
                // Both maps are keyed by tax rate: allTaxesMap sums tax, netMap sums net amounts.
                HashMap<BigDecimal, BigDecimal> netMap = new HashMap<BigDecimal, BigDecimal>();

                // Page column content
                drawColumnHeadings(invoiceItems, columnWidthsArray);

                // One-based row number, printed in the position column and reused to find the next
                // item.
                int itemNumber = 0;

                for (InvoiceItem item : invoiceItems) {
                    ++itemNumber;

                    // First cell starts after one padding from the content block's edge.
                    cursorX += paddingLeftValue;

                    if(showPosColumn) {

                        // --------------------------------------------------
                        // Alle Zahlen RECHTSBÜNDIG ausrichten
                        textPaint.setTextAlign(Paint.Align.RIGHT);

                        // The position cell is drawn at its right edge, so the number ends where
                        // the column ends.
                        cursorX += columnWidthsArray[0];

                        canvas.save();
                        canvas.translate(cursorX, cursorY - bodyBaselineOffset);

                        StaticLayout staticLayout = new StaticLayout("" + String.valueOf(itemNumber),
                                textPaint, columnWidthsArray[0], Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                        staticLayout.draw(canvas);
                        canvas.restore();

                        cursorX = cursorX + paddingLeftValue;
                    }

                    // Name and description are left-aligned at the description column's left edge.
                    textPaint.setTextAlign(Paint.Align.LEFT);

                    canvas.save();
                    canvas.translate(cursorX, cursorY - bodyBaselineOffset);
                    String nameOfArticle;

                    if (printArticleId) {
                        nameOfArticle = item.getArticleId() + " " + item.getName();
                    } else {
                        nameOfArticle = item.getName();
                    }

                    StaticLayout staticLayoutName = new StaticLayout("" + nameOfArticle,
                            textPaint, columnWidthsArray[1], Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                    staticLayoutName.draw(canvas);
                    canvas.restore();

                    // Extra row height from the description, added when the cursor advances to the
                    // next row.
                    float currentYOffset = 0;

                    if (printArticleDesc) {
                        String descriptionOfArticle = item.getDescription();
                        if(!descriptionOfArticle.isEmpty()) {
                            // The description is drawn below the name's wrapped lines. cursorY
                            // is restored afterwards, and currentYOffset carries the extra height
                            // into the row advance.
                            float tmpY = cursorY;
                            cursorY += (lineSpacing + textSizeDeltaValue) * staticLayoutName.getLineCount();
                            canvas.save();
                            canvas.translate(cursorX, cursorY - bodyBaselineOffset);

                            StaticLayout staticLayoutDescription = new StaticLayout("" + descriptionOfArticle,
                                    textPaint, columnWidthsArray[1], Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                            staticLayoutDescription.draw(canvas);
                            canvas.restore();

                            cursorY = tmpY;

                            currentYOffset = (lineSpacing + textSizeDeltaValue) * staticLayoutDescription.getLineCount();
                        }
                    }

                    // Past the description column to the next column's left edge.
                    cursorX += columnWidthsArray[1];
                    cursorX = cursorX + paddingLeftValue;

                    // Right-aligned columns are drawn at their right edge
                    if(showTaxColumn) {
                        // Right-aligned cells are drawn at their right edge: the tax column's if
                        // shown, otherwise the quantity column's. After the tax cell, padding and
                        // the quantity width move on to the quantity's right edge.
                        cursorX += columnWidthsArray[2];
                    } else if(showQuantityColumn) {
                        cursorX += columnWidthsArray[3];
                    }

                    if(showTaxColumn) {
                        textPaint.setTextAlign(Paint.Align.RIGHT);
                        canvas.save();
                        canvas.translate(cursorX, cursorY - bodyBaselineOffset);
                        StaticLayout staticLayout = new StaticLayout("" + item.getTaxRate() + "%",
                                textPaint, columnWidthsArray[2], Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                        staticLayout.draw(canvas);
                        canvas.restore();

                        cursorX = cursorX + paddingLeftValue;

                        if(showQuantityColumn) {
                            cursorX += columnWidthsArray[3];
                        }
                    }

                    // Whatever comes before, cursorX is now at the quantity column's right edge.
                    if(showQuantityColumn) {
                        // Quantity (Anzahl)
                        BigDecimal displayQuantityDecimal = item.getQuantity();

                        // The quantity is shown with exactly its own scale. For
                        // example, 2.50 prints as "2.50" and 3 prints as "3".
                        int displayQuantityScale = displayQuantityDecimal.scale();
                        ((java.text.DecimalFormat) quantityFormat).setMinimumFractionDigits(displayQuantityScale);
                        ((java.text.DecimalFormat) quantityFormat).setMaximumFractionDigits(displayQuantityScale);

                        // With a scale of 2, 2.5 stored as 2.50 prints "2.50", or "2,50" in a
                        // comma locale.
                        String displayQuantity = quantityFormat.format(displayQuantityDecimal);

                        // Avoid a '.' or ',' for integer values without any fraction digits, since they do not have one
                        if (displayQuantityScale == 0) {
                            displayQuantity = item.getQuantity().toPlainString();
                        }

                        textPaint.setTextAlign(Paint.Align.RIGHT);
                        canvas.save();
                        canvas.translate(cursorX, cursorY - bodyBaselineOffset);
                        StaticLayout staticLayout = new StaticLayout("" + displayQuantity,
                                textPaint, columnWidthsArray[3], Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                        staticLayout.draw(canvas);
                        canvas.restore();

                        cursorX = cursorX + paddingLeftValue;
                    }

                    // The unit is left-aligned, so it is drawn at the left edge reached after the
                    // quantity's padding.
                    if(showUnitColumn) {
                        textPaint.setTextAlign(Paint.Align.LEFT);
                        canvas.save();
                        canvas.translate(cursorX, cursorY - bodyBaselineOffset);
                        StaticLayout staticLayout = new StaticLayout("" + item.getUnit(),
                                textPaint, columnWidthsArray[4], Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                        staticLayout.draw(canvas);
                        canvas.restore();

                        cursorX += columnWidthsArray[4];
                        cursorX = cursorX + paddingLeftValue;
                    }

                    // Unit price
                    BigDecimal unitPrice = item.getUnitPrice().setScale(decimalsSingle, BigDecimal.ROUND_HALF_UP);
                    String displayUnitPrice = unitPriceFormat.format(unitPrice);

                    // The price cell is also drawn at its right edge.
                    if(showPriceColumn) {
                        cursorX += columnWidthsArray[5];

                        textPaint.setTextAlign(Paint.Align.RIGHT);
                        canvas.save();
                        canvas.translate(cursorX, cursorY - bodyBaselineOffset);
                        StaticLayout staticLayout = new StaticLayout("" + displayUnitPrice,
                                textPaint, columnWidthsArray[5], Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                        staticLayout.draw(canvas);
                        canvas.restore();

                        cursorX = cursorX + paddingLeftValue;
                    }

                    // Netto-Betrag der Position
                    BigDecimal sum = item.getUnitPrice().multiply(item.getQuantity());
                    BigDecimal roundedSum = sum.setScale(decimalsSum, BigDecimal.ROUND_HALF_UP);
                    String displaySum = totalFormat.format(roundedSum);

                    // Auf die Gesamtsummer aufaddieren
                    subtotal = subtotal.add(sum);

                    // Besteuerung dieser Position
                    BigDecimal tax = sum.multiply(item.getTaxRate()).divide(new BigDecimal("100.0"));

                    // Merken
                    BigDecimal gefundeneMehrwertsteuer = null;
                    // Rates are matched with compareTo so 19 and 19.00 share an entry.
                    for(BigDecimal key : allTaxesMap.keySet()) {
                        if(item.getTaxRate().compareTo(key) == 0) {

                            // Der Eintrag für den aktuellen Satz
                            gefundeneMehrwertsteuer = key;
                            break;
                        }
                    }

                    if(gefundeneMehrwertsteuer == null) {
                        // Der erste Eintrag für den aktuellen Satz
                        allTaxesMap.put(item.getTaxRate(), tax);
                    } else {
                        allTaxesMap.put(gefundeneMehrwertsteuer, allTaxesMap.get(gefundeneMehrwertsteuer).add(tax));
                    }

                    // Same matching for the net amount per rate.
                    BigDecimal gefundeneNettoSumme = null;
                    for(BigDecimal key : netMap.keySet()) {
                        if(item.getTaxRate().compareTo(key) == 0) {

                            // Der Eintrag für den aktuellen Satz
                            gefundeneNettoSumme = key;
                            break;
                        }
                    }

                    // Merken
                    if(gefundeneNettoSumme == null) {
                        netMap.put(item.getTaxRate(), sum);
                    } else {
                        netMap.put(gefundeneNettoSumme, netMap.get(gefundeneNettoSumme).add(sum));
                    }

                    // Brutto-Betrag der Position
                    BigDecimal currentTotal = sum.add(tax);
                    // Steuern aufsummieren
                    taxTotal = taxTotal.add(tax);
                    // Brutto-Gesamtbetrag erhöhen
                    total = total.add(currentTotal);

                    // Right edge of the total column, where the row total ends.
                    cursorX += columnWidthsArray[6];

                    textPaint.setTextAlign(Paint.Align.RIGHT);

                    canvas.save();
                    canvas.translate(cursorX, cursorY - bodyBaselineOffset);
                    StaticLayout staticLayout = new StaticLayout("" + displaySum,
                            textPaint, columnWidthsArray[6], Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    staticLayout.draw(canvas);
                    canvas.restore();

                    cursorX = cursorX + paddingLeftValue;

                    // ---------------------------------------------
                    cursorX = pdfDocument.getContentBlock().getX();
                    // Next row starts below the name's wrapped lines plus the description height.
                    cursorY += (lineSpacing + textSizeDeltaValue) * staticLayoutName.getLineCount() + currentYOffset;
                    // ---------------------------------------------

                    InvoiceItem nextItem = null;

                    // itemNumber is already one-based, so it indexes the next item. It is null
                    // after the last item, and then only the cursor itself is checked.
                    if(invoiceItems.size() > itemNumber) {
                        // Because itemNumber is one-based, it is already the zero-based index of
                        // the next item.
                        nextItem = invoiceItems.get(itemNumber);
                    }

                    // Checks whether the next item fits before drawing it; after the last item
                    // only the cursor itself is checked, so the totals move to a new page only if
                    // the cursor already passed the limit.
                    startNextPageIfNeeded(invoiceItems, nextItem, columnWidthsArray, subtotal);
                }

                // ---------------------------------------------------
                // Content (sums). Only if there are items
                // ---------------------------------------------------
                if (invoiceItems.size() > 0) {
                    // Draws an horizontal line
                    cursorX = pdfDocument.getContentBlock().getX();
                    // Rule half a line above the cursor, followed by the totals rows.
                    cursorY -= lineSpacing / 2;
                    cursorY += textSizeDeltaValue;
                    canvas.drawLine(cursorX, cursorY, lineEndX, cursorY, textPaint);

                    // Netto-Summe je USt-Satz
                    if(sumUpNetEachTax) {
                        // Rates are listed in ascending order; a zero rate gets no net row.
                        ArrayList<BigDecimal> taxesList = new ArrayList<BigDecimal>(netMap.keySet());
                        Collections.sort(taxesList);

                        for (BigDecimal prozentsatz : taxesList) {
                            if (prozentsatz.compareTo(new BigDecimal("0")) != 0) {

                                cursorY += (lineSpacing + textSizeDeltaValue);

                                cursorX = pdfDocument.getContentBlock().getX();
                                cursorX = cursorX + paddingLeftValue;

                                textPaint.setTextAlign(Paint.Align.LEFT);

                                // $TAX becomes the rate's plain toString, so a stored 7.0 prints
                                // as "7.0".
                                String sumNetPerTaxTextPdfReplaced = sumNetPerTaxTextPdf.replace("$TAX", prozentsatz.toString());
                                canvas.drawText(sumNetPerTaxTextPdfReplaced, cursorX, cursorY, textPaint);

                                // Adjust the location and alignment
                                advanceColumns(columnWidthsArray);

                                // Rounded half up to the price digits only when printed.
                                BigDecimal netSum = netMap.get(prozentsatz).setScale(decimalsPrices, BigDecimal.ROUND_HALF_UP);
                                String netSumDisplay = decimalFormat.format(netSum);

                                textPaint.setTextAlign(Paint.Align.RIGHT);
                                canvas.drawText(netSumDisplay, cursorX, cursorY, textPaint);
                            }
                        }
                    }

                    // Nettosumme
                    cursorY += (lineSpacing + textSizeDeltaValue);

                    cursorX = pdfDocument.getContentBlock().getX();
                    cursorX = cursorX + paddingLeftValue;

                    textPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(sumNetTextPdf, cursorX, cursorY, textPaint);

                    // Adjust the location and alignment
                    advanceColumns(columnWidthsArray);

                    // Unrounded subtotal rounded half up once here, so rounding differences
                    // between rows do not add up.
                    String subtotalDisplay = decimalFormat.format(subtotal.setScale(decimalsPrices, BigDecimal.ROUND_HALF_UP));

                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(subtotalDisplay, cursorX, cursorY, textPaint);

                    // One tax row for each non-zero rate, in ascending order.
                    if(separateTaxes) {
                        // Steuerbetrag je USt-Satz
                        ArrayList<BigDecimal> taxesList = new ArrayList<BigDecimal>(allTaxesMap.keySet());
                        Collections.sort(taxesList);

                        for(BigDecimal prozentsatz : taxesList) {
                            if(prozentsatz.compareTo(new BigDecimal("0")) != 0) {

                                cursorY += (lineSpacing + textSizeDeltaValue);

                                cursorX = pdfDocument.getContentBlock().getX();
                                cursorX = cursorX + paddingLeftValue;

                                textPaint.setTextAlign(Paint.Align.LEFT);
                                String sumTaxTextPdfSeparateReplaced = sumTaxTextPdfSeparate.replace("$TAX", prozentsatz.toString());
                                canvas.drawText(sumTaxTextPdfSeparateReplaced, cursorX, cursorY, textPaint);

                                // Adjust the location and alignment
                                advanceColumns(columnWidthsArray);

                                BigDecimal taxSum = allTaxesMap.get(prozentsatz).setScale(decimalsPrices, BigDecimal.ROUND_HALF_UP);
                                String taxSumDisplay = decimalFormat.format(taxSum);

                                textPaint.setTextAlign(Paint.Align.RIGHT);
                                canvas.drawText(taxSumDisplay, cursorX, cursorY, textPaint);
                            }
                        }
                    }

                    if(sumUpAllTaxes) {
                        // The all-tax row is left out when the tax total is zero.
                        if(taxTotal.compareTo(new BigDecimal("0")) != 0) {

                            cursorY += (lineSpacing + textSizeDeltaValue);

                            // Label
                            cursorX = pdfDocument.getContentBlock().getX();
                            cursorX = cursorX + paddingLeftValue;

                            textPaint.setTextAlign(Paint.Align.LEFT);

                            canvas.drawText(sumTaxTextPdf, cursorX, cursorY, textPaint);

                            // Adjust the location and alignment
                            advanceColumns(columnWidthsArray);

                            String taxTotalDisplay = decimalFormat.format(taxTotal.setScale(decimalsPrices, BigDecimal.ROUND_HALF_UP));

                            textPaint.setTextAlign(Paint.Align.RIGHT);
                            canvas.drawText(taxTotalDisplay, cursorX, cursorY, textPaint);
                        }
                    }

                    // Draws an horizontal line
                    cursorX = pdfDocument.getContentBlock().getX();
                    // Rule between the tax rows and the gross total.
                    cursorY += (lineSpacing + textSizeDeltaValue) / 2;
                    canvas.drawLine(cursorX, cursorY, lineEndX, cursorY, textPaint);

                    // Total
                    cursorY += (lineSpacing + textSizeDeltaValue);

                    cursorX = pdfDocument.getContentBlock().getX();
                    cursorX = cursorX + paddingLeftValue;

                    textPaint.setTextAlign(Paint.Align.LEFT);

                    canvas.drawText(sumGrossTextPdf, cursorX, cursorY, textPaint);

                    advanceColumns(columnWidthsArray);

                    // Gross total as the unrounded sum of net and tax of all rows, rounded once.
                    String displayTotal = decimalFormat.format(total.setScale(decimalsPrices, BigDecimal.ROUND_HALF_UP));

                    textPaint.setTextAlign(Paint.Align.RIGHT);

                    canvas.drawText(displayTotal, cursorX, cursorY, textPaint);

                    // Double line below the total
                    cursorX = pdfDocument.getContentBlock().getX();
                    // Double rule under the total: half a step down, then a second line a quarter
                    // step lower.
                    cursorY += (lineSpacing + textSizeDeltaValue) / 2;
                    canvas.drawLine(cursorX, cursorY, lineEndX, cursorY, textPaint);

                    cursorY += (lineSpacing + textSizeDeltaValue) / 4;
                    canvas.drawLine(cursorX, cursorY, lineEndX, cursorY, textPaint);
                }
                // ---------------------------------------------------



                cursorX = pdfDocument.getContentBlock().getX();
                textPaint.setTextAlign(Paint.Align.LEFT);

                // countPages counts this gap the same way: one full step plus a bare lineSpacing.
                cursorY += (lineSpacing + textSizeDeltaValue);
                cursorY += lineSpacing;

                // Invoice text blocks
                for (InvoiceTextBlock currentTextBlock : invoiceTextBlockList) {
                    // Each text block line has placeholders replaced just before drawing, so page
                    // numbers reflect the page current before the break check that follows.
                    String blockLines[] = currentTextBlock.getDescription().split("\\r?\\n");

                    for (String blockLine : blockLines) {
                        String tmpBlockLine = replacePlaceholders(blockLine);

                        // Checked before each line, so a line never starts below the limit.
                        startNextPageIfNeeded(null, null, null, null);

                        canvas.save();
                        // Text block and closing lines are drawn with the layout's top at cursorY,
                        // without a baseline shift.
                        canvas.translate(cursorX, cursorY);

                        StaticLayout staticLayout = new StaticLayout("" + tmpBlockLine,
                                textPaint, (int) Math.ceil(blockWidth), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                        staticLayout.draw(canvas);

                        cursorY += (paragraphSpacing + textSizeDeltaValue) * staticLayout.getLineCount();

                        canvas.restore();
                    }
                }

                // Closing lines had their placeholders replaced before the content block was
                // drawn.
                String closingLines[] = closingText.split("\\r?\\n");
                for (String closingLine : closingLines) {
                    startNextPageIfNeeded(null, null, null, null);
                    canvas.save();
                    canvas.translate(cursorX, cursorY);

                    StaticLayout staticLayout = new StaticLayout("" + closingLine,
                            textPaint, (int) Math.ceil(blockWidth), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    staticLayout.draw(canvas);

                    cursorY += (paragraphSpacing + textSizeDeltaValue) * staticLayout.getLineCount();

                    canvas.restore();
                }

                // Footer of the last page; no subtotal is printed there.
                drawFooter();

                cursorX = pdfDocument.getFooterBlock().getX();
                textPaint.setTextAlign(Paint.Align.LEFT);

                // Finish the page
                pdfDocument.finishPage(currentPage);

                try {
                    // mkdirs does nothing if the folder exists.
                    File pdfDirectory = new File(appContext.getFilesDir(), "pdfs");
                    pdfDirectory.mkdirs();
                    File newFile = new File(pdfDirectory, PdfActivity.this.fileName);

                    // getUriForFile throws IllegalArgumentException if the file lies outside the
                    // provider's configured paths, which stops here before anything is written.
                    FileProvider.getUriForFile(appContext, "com.example.invoiceenroute.fileprovider", newFile);

                    // Opening the stream replaces any file of the same name.
                    pdfOutputStream = new FileOutputStream(newFile);

                    // The document is written and closed before the stream is closed, so the file
                    // is complete before its URI is handed on.
                    pdfDocument.writeTo(pdfOutputStream);

                    pdfDocument.close();
                    pdfOutputStream.close();

                    Uri desiredFilenameUri = FileProvider.getUriForFile(appContext, "com.example.invoiceenroute.fileprovider", newFile);

                    // 0 opens the file in a viewer; any other value sends it.
                    if (PdfActivity.this.actionType == 0) {
                        openPdf(desiredFilenameUri);
                    } else {
                        sendPdf(desiredFilenameUri);
                    }
                } catch (IOException e) {
                    // Rethrown on the worker thread, so the caller of generatePdf never sees it.
                    throw new RuntimeException("Error generating file", e);
                }
            }
        }).start();
    }

    /**
     * Replaces each $ token by the matching field, in a fixed order that matters: tokens sharing a
     * prefix are replaced longest first, so $POSTCODE2 and the $SUPPLY_DATE_ parts go before
     * $POSTCODE and $SUPPLY_DATE. Page tokens use pageNumber at call time, so $PREVIOUS_PAGE on
     * page 1 gives 0. Replaced values are not escaped, so a value containing a later token is
     * substituted too.
     */
    public String replacePlaceholders(String text) {
        return text.replace("$FIRSTNAME", firstName)
                .replace("$LASTNAME", lastName)
                .replace("$NAME", fullName)
                .replace("$COMPANY", companyName)
                .replace("$ADDITIONS", additions)
                .replace("$TITLE", title)
                .replace("$SALUTATION", salutation)
                .replace("$CUSTOMER_ID", customerId)
                .replace("$CITY", city)
                .replace("$POSTCODE2", extraPostcode)
                .replace("$POSTCODE", postcode)
                .replace("$PHONE", phone)
                .replace("$FAX", fax)
                .replace("$STREET", street)
                .replace("$ADDRESS", addressLine)
                .replace("$INVOICE_ID", invoiceNumber)
                .replace("$INVOICE_DATE", invoiceDate)
                .replace("$DUE_DATE", dueDate)
                .replace("$PAYMENT_TERM", String.valueOf(paymentTerm))
                .replace("$SUPPLY_DATE_DAY", supplyDateDay)
                .replace("$SUPPLY_DATE_MONTH", supplyDateMonth)
                .replace("$SUPPLY_DATE_YEAR", supplyDateYear)
                .replace("$SUPPLY_DATE", supplyDate)
                .replace("$PAGE", String.valueOf(pageNumber))
                .replace("$PREVIOUS_PAGE", String.valueOf(pageNumber - 1))
                .replace("$NEXT_PAGE", String.valueOf(pageNumber + 1))
                .replace("$TOTAL_PAGES", String.valueOf(totalPages));
    }

    /**
     * Opens or sends a file written earlier by generatePdf without drawing anything. It runs on
     * the caller's thread and only reloads the document and customer so the e-mail subject and
     * body get their placeholders. On an instance that has not generated a PDF, $PAGE and
     * $TOTAL_PAGES give 0.
     */
    public void openStoredPdf(Context context,
                              long invoiceId,
                              int documentType,
                              int actionType,
                              String fileName) {
        appContext = context;
        this.invoiceId = invoiceId;
        this.documentType = documentType;
        // 0 - Open file
        // 1 - Send file
        this.actionType = actionType;
        this.fileName = fileName;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // As in generatePdf, only types 0 and 1 load data; other types reach the file step with
        // empty e-mail texts.
        if (this.documentType <= 1) {
            emailSubject = sharedPreferences.getString("prefs_category_invoice_email_subject", "");
            emailText = sharedPreferences.getString("prefs_category_invoice_email_text", "");

            String db_table_name = appContext.getString(R.string.db_invoice);

            if (this.documentType == 0) {
                db_table_name = appContext.getString(R.string.db_quote);
                emailSubject = sharedPreferences.getString("prefs_category_quote_email_subject", "");
                emailText = sharedPreferences.getString("prefs_category_quote_email_text", "");
            }

            InvoiceManager invoiceManager = InvoiceManager.getInstance(appContext, db_table_name);

            Document invoice = invoiceManager.getInvoiceById(this.invoiceId);

            AddressStore addressStore = AddressStore.getInstance(appContext);

            // Customer lookup for the placeholder values; without a customer they stay as they
            // were.
            CustomerItem customerItem = addressStore.getById(invoice.getCustomerId());

            if (customerItem != null) {
                companyName = customerItem.getCompany();
                additions = customerItem.getAddition();
                salutation = customerItem.getSalutation();
                title = customerItem.getTitle();
                fullName = (customerItem.getFirstName().isEmpty() ? "" : customerItem.getFirstName() + " ");
                fullName += customerItem.getLastName();
                street = customerItem.getStreet();
                addressLine = (customerItem.getPostalCode().isEmpty() ? "" : customerItem.getPostalCode() + " ") + customerItem.getCity() + (customerItem.getPostalCode2().isEmpty() ? "" : " " + customerItem.getPostalCode2());
                customerEmail = customerItem.getEmail();
                fax = customerItem.getFax();
                phone = customerItem.getPhone();
                firstName = customerItem.getFirstName();
                lastName = customerItem.getLastName();
                city = customerItem.getCity();
                postcode = customerItem.getPostalCode();
                extraPostcode = customerItem.getPostalCode2();
                country = customerItem.getCountry();
                customerId = customerItem.getCustomerId();
                paymentTerm = customerItem.getPaymentDays();
            }

            invoiceNumber = invoice.getNumber();

            invoiceDate = Document.isoToLocale(invoice.getDate(), appContext);
            dueDate = Document.isoToLocale(invoice.getDueDate(), appContext);
            supplyDate = Document.isoToLocale(invoice.getSupplyDate(), appContext);
            supplyDateDay = Document.isoToDay(invoice.getSupplyDate(), appContext);
            supplyDateMonth = Document.isoToMonthName(invoice.getSupplyDate(), appContext);
            supplyDateYear = Document.isoToYear(invoice.getSupplyDate(), appContext);

            // Replaced after the customer and date fields are set, so their values are used.
            emailSubject = replacePlaceholders(emailSubject);
            emailText = replacePlaceholders(emailText);
        }

        // Same folder, name and provider authority as generatePdf, so the URI points at the file
        // it wrote.
        File pdfDirectory = new File(appContext.getFilesDir(), "pdfs");
        Uri fileUri = FileProvider.getUriForFile(appContext, "com.example.invoiceenroute.fileprovider", new File(pdfDirectory, this.fileName));

        // Same choice as after generation: 0 opens, any other value sends.
        if (this.actionType == 0) {
            openPdf(fileUri);
        } else {
            sendPdf(fileUri);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No content view is set; the work happens through the public methods.
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding menu items.
        return true;
    }
}
