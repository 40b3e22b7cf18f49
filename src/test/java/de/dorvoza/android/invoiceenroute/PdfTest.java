/*
 * Robolectric tests with native graphics that write invoice and quote PDFs, read them back with
 * PDFBox, and check their text, page size, line positions, page totals and the intents that view
 * or send them; the rest drive PdfViewerActivity. setUp saves one customer with street, postal
 * code and email, and sets the communication zone to "No. $INVOICE_ID", so each PDF carries a line
 * naming its number. document() adds two positions. pdfAction() opens the category's first row in
 * InvoiceActivity, runs a menu action, waits for the intent it starts and returns it. pdf() points
 * at the files under the app's "pdfs" directory.
 */
package de.dorvoza.android.invoiceenroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** PDF output from the invoice editor, and the built-in PDF viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfTest {

    private Context context;
    private CustomerItem customer;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestSupport.freshApp(false);
        customer = MainScreenTest.customer("001", "ACME", "Berlin");
        customer.setStreet("Main St 1");
        customer.setPostalCode("12345");
        customer.setEmail("jane@acme.example");
        AddressStore.getInstance(context).save(customer);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prefs_category_communication_zone", "No. $INVOICE_ID").commit();
        TestSupport.idle();
    }

    /**
     * 2 × 100.00 plus 100 × 0.50 gives the 250.00 net, and the create test also looks for 47.50
     * tax and 297.50 gross.
     */
    private void document(int type, String number, StatusAdapter.InvoiceStatus status) {
        TestSupport.document(type, number, status, customer.getRowId(), null,
                new String[]{"A-1", "Consulting", "2", "100.00"}, new String[]{"A-2", "Travel", "100", "0.50"});
    }

    /** Opens the first document of the category in its editor, runs a PDF action there and leaves. */
    private Intent pdfAction(int category, int action) throws InterruptedException {
        // The main screen lists the stored category, so row 0 is the document saved for that
        // category.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("prefs_selected_category", category).commit();
        InvoiceEnRoute main = Robolectric.buildActivity(InvoiceEnRoute.class).setup().get();
        TestSupport.idle();
        TestSupport.tapRow(main, 0);
        ActivityController<InvoiceActivity> controller =
                Robolectric.buildActivity(InvoiceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        InvoiceActivity editor = controller.get();
        TestSupport.idle();
        shadowOf(editor).clickMenuItem(action);
        // Waits with peekNextStartedActivity, which leaves the intent queued so the last line can
        // still take it once the editor has been paused and stopped.
        TestSupport.idleUntil(() -> shadowOf(editor).peekNextStartedActivity() != null);
        controller.pause().stop();
        TestSupport.idle();
        return shadowOf(editor).getNextStartedActivity();
    }

    private File pdf(String name) {
        return new File(new File(context.getFilesDir(), "pdfs"), name);
    }

    private static String text(File file) throws IOException {
        try (PDDocument document = Loader.loadPDF(file)) {
            return new PDFTextStripper().getText(document);
        }
    }

    /** The height on the page, in points from its top, of each line of text. */
    private static Map<String, Float> lineTops(File file) throws IOException {
        Map<String, Float> tops = new HashMap<>();
        try (PDDocument document = Loader.loadPDF(file)) {
            new PDFTextStripper() {
                @Override
                protected void writeString(String line, List<TextPosition> positions) {
                    // PDFBox calls this for each run of text, and getYDirAdj measures from the
                    // page top. Keys are the line text, so a repeated line keeps the position of
                    // its last occurrence.
                    tops.put(line, positions.get(0).getYDirAdj());
                }
            }.getText(document);
        }
        return tops;
    }

    /**
     * Writes the PDF of a new invoice straight through PdfActivity, as the editor does, with the
     * given header and closing text and that many positions of the given name, the second one at
     * the other tax rate, and checks that the total of pages that page 1 names is the number drawn.
     */
    private void assertTotalPagesAreDrawn(String number, String header, String closing, int positions, String name,
            String otherRate) throws InterruptedException, IOException {
        // Page 1 then shows "N pages", where N is the total the generator computed.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prefs_category_communication_zone", "$TOTAL_PAGES pages").commit();
        Document d = new Document();
        d.setType(context.getString(R.string.db_invoice));
        d.setNumber(number);
        d.setDate("2026-12-01");
        d.setDueDate("2099-01-01");
        d.setStatus(StatusAdapter.InvoiceStatus.NEW.ordinal());
        d.setCustomerId(customer.getRowId());
        d.setHeaderText(header);
        d.setClosingText(closing);
        // Each position is 1 × 1.00. Only position 1 takes otherRate, so a count of 0 or 1 gives a
        // single rate.
        for (int i = 0; i < positions; i++) {
            InvoiceItem position = new InvoiceItem();
            position.setArticleId("A-" + i);
            position.setName(name);
            position.setQuantity(BigDecimal.ONE);
            position.setUnitPrice(new BigDecimal("1.00"));
            position.setTaxRate(new BigDecimal(i == 1 ? otherRate : "19"));
            d.addPosition(position);
        }
        d.setNetTotal(new BigDecimal("0.00"));
        d.setTaxTotal(new BigDecimal("0.00"));
        d.setGrossTotal(new BigDecimal("0.00"));
        d.setPaidAmount(new BigDecimal("0.00"));
        InvoiceManager.getInstance(context, d.getType()).saveInvoice(d);
        TestSupport.idle();
        // A bare Activity is passed as the caller, and an intent started on it marks the end of
        // generation.
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        long id = InvoiceManager.getInstance(context, d.getType()).getInvoiceByNumber(number).getId();
        new PdfActivity().generatePdf(editor, id, 1, 0, number + ".pdf");
        // Polls up to 3000 times at 10 ms, about 30 seconds, idling the main looper between
        // checks.
        for (int i = 0; i < 3000 && shadowOf(editor).getNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            TestSupport.idle();
        }
        try (PDDocument document = Loader.loadPDF(pdf(number + ".pdf"))) {
            String firstPage = text(document, 1);
            java.util.regex.Matcher total = java.util.regex.Pattern.compile("(\\d+) pages").matcher(firstPage);
            assertTrue(firstPage, total.find());
            // The number of pages in the file must equal the total printed on page 1, and the
            // invoice number labels the failure.
            assertEquals(number + " pages", document.getNumberOfPages(), Integer.parseInt(total.group(1)));
        }
    }

    /**
     * Extracts the text of one page; PDFBox numbers pages from 1.
     */
    private static String text(PDDocument document, int page) throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        return stripper.getText(document);
    }

    @Test
    public void createWritesTheInvoicePdfAndViewsIt() throws Exception {
        document(R.string.db_invoice, "R-1", StatusAdapter.InvoiceStatus.NEW);
        Intent view = pdfAction(1, R.id.action_create_pdf);
        String text = text(pdf("Invoice_R-1.pdf"));
        for (String shown : new String[]{"No. R-1", "ACME", "Main St 1", "12345 Berlin", "A-1 Consulting",
                "A-2 Travel", "250.00", "47.50", "297.50"}) {
            // Each value is checked on its own, and a failure prints the full extracted text.
            assertTrue(shown + " in:\n" + text, text.contains(shown));
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent carries the file's FileProvider content URI under pdfs, not a file path.
        assertEquals("content://com.example.invoiceenroute.fileprovider/pdfs/Invoice_R-1.pdf", view.getData().toString());
    }

    @Test
    public void sendHandsThePdfAndTheCustomersEmailToTheMailApp() throws Exception {
        // A compose activity that accepts ACTION_SEND with application/pdf gives the send action
        // an app to resolve to.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(mail, filter);
        document(R.string.db_invoice, "R-1", StatusAdapter.InvoiceStatus.NEW);

        Intent send = pdfAction(1, R.id.action_send_pdf);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.example.invoiceenroute.fileprovider/pdfs/Invoice_R-1.pdf"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The customer's email is the first recipient.
        assertEquals("jane@acme.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void aSentInvoiceReusesItsStoredPdf() throws Exception {
        document(R.string.db_invoice, "R-1", StatusAdapter.InvoiceStatus.NEW);
        pdfAction(1, R.id.action_create_pdf);
        File stored = pdf("Invoice_R-1.pdf");
        // A last-modified time of 1000 marks the first file, so later runs show whether it was
        // written again.
        assertTrue(stored.setLastModified(1000L));
        // The status is changed directly in the database, so the editor reads SENT when it opens
        // again.
        InvoiceDatabase.getInstance(context).getWritableDatabase().execSQL(
                "UPDATE invoice SET status=? WHERE invoice_id='R-1'", new Object[]{StatusAdapter.InvoiceStatus.SENT.ordinal()});

        Intent view = pdfAction(1, R.id.action_create_pdf);
        // For a SENT invoice the stored file is left as it is and is still viewed.
        assertEquals(1000L, stored.lastModified());
        assertEquals(Intent.ACTION_VIEW, view.getAction());

        InvoiceDatabase.getInstance(context).getWritableDatabase().execSQL(
                "UPDATE invoice SET status=? WHERE invoice_id='R-1'", new Object[]{StatusAdapter.InvoiceStatus.NEW.ordinal()});
        // Back at NEW, creating writes the file again and its time changes.
        pdfAction(1, R.id.action_create_pdf);
        assertNotEquals(1000L, stored.lastModified());
    }

    @Test
    public void aQuoteIsWrittenAsQuotePdf() throws Exception {
        document(R.string.db_quote, "Q-1", StatusAdapter.InvoiceStatus.NEW);
        // Category 0 lists quotes, and their files take the Quote_ prefix.
        pdfAction(0, R.id.action_create_pdf);
        assertTrue(text(pdf("Quote_Q-1.pdf")).contains("No. Q-1"));
    }

    @Test
    public void paperFormatAndDinFormMoveThePageAreas() throws Exception {
        document(R.string.db_invoice, "R-1", StatusAdapter.InvoiceStatus.NEW);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefs_mediasize", "Letter")
                .putString("prefs_template", "DIN 5008 Form A (Letter)").commit();
        pdfAction(1, R.id.action_create_pdf);
        File formA = pdf("Invoice_R-1.pdf");
        try (PDDocument document = Loader.loadPDF(formA)) {
            // US Letter is 612 × 792 points, with half a point of tolerance.
            assertEquals(612f, document.getPage(0).getMediaBox().getWidth(), 0.5f);
            assertEquals(792f, document.getPage(0).getMediaBox().getHeight(), 0.5f);
        }
        Map<String, Float> a = lineTops(formA);

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prefs_template", "DIN 5008 Form B (Letter)").commit();
        pdfAction(1, R.id.action_create_pdf);
        Map<String, Float> b = lineTops(pdf("Invoice_R-1.pdf"));
        // 72 / 2.54 = 28.346457 points per cm, so 1.8 cm is about 51.02 points.
        float formBLower = 1.8f * 28.346457f; // both the address and the info block start 1.8 cm lower
        assertEquals(formBLower, b.get("ACME") - a.get("ACME"), 0.5f);
        assertEquals(formBLower, b.get("No. R-1") - a.get("No. R-1"), 0.5f);
    }

    @Test
    public void theTotalOfPagesIsThePagesDrawn() throws Exception {
        // Header lines that wrap in the narrow address block, but not across the page
        assertTotalPagesAreDrawn("R-2", "Hello" + "\nThis header line is long enough to wrap in a narrow address block".repeat(10),
                "Bye", 1, "Thing", "19");
        // Names that wrap only in the narrower description column of mixed tax rates
        assertTotalPagesAreDrawn("R-3", "Hello", "Bye", 12, "Word" + " Word".repeat(6), "7");
        // Positions that go on over a second and a third page
        assertTotalPagesAreDrawn("R-4", "Hello", "Bye", 62, "Thing", "19");
        // Positions that just reach a second page below the column headings, or a third one
        assertTotalPagesAreDrawn("R-7", "Hello", "Bye", 24, "Thing", "19");
        assertTotalPagesAreDrawn("R-8", "Hello", "Bye", 59, "Thing", "19");
        // A closing text whose last line ends below the bottom margin, on the page it starts on
        assertTotalPagesAreDrawn("R-9", "Hello", "Bye" + "\nClosing line".repeat(19), 0, "Thing", "19");
    }

    @Test
    public void aMissingInvoiceStopsThePdfThreadWithoutACrash() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected instead of reported, and the previous
        // handler comes back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Threads running before the call are recorded, so only threads started by generatePdf
            // are joined, each for up to 10 seconds.
            Set<Thread> running = new HashSet<>(Thread.getAllStackTraces().keySet());
            // No invoice with id 4711 exists here, and the test passes only if no thread crashed
            // on that.
            new PdfActivity().generatePdf(Robolectric.buildActivity(Activity.class).setup().get(), 4711L, 1, 0, "R-9.pdf");
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!running.contains(thread)) {
                    thread.join(10000);
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void theViewerOpensAPdfFromAViewIntentAndPagesThroughIt() throws Exception {
        File file = new File(context.getCacheDir(), "two-pages.pdf");
        // Two blank A4 pages written to the cache give the viewer something to page through.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(PDRectangle.A4));
            document.addPage(new PDPage(PDRectangle.A4));
            document.save(file);
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf");
        // The app's own viewer must be what an ACTION_VIEW intent for application/pdf resolves to.
        assertEquals(PdfViewerActivity.class.getName(),
                context.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, view).setup().get();
        TestSupport.idle();
        Bitmap page = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.image)).getDrawable()).getBitmap();
        // A blank page renders white, so the pixel at (10, 10) shows that page 1 was drawn into
        // the ImageView.
        assertEquals(Color.WHITE, page.getPixel(10, 10));
        // On the first page only next is enabled, and after one click, on the last of two pages,
        // only previous is enabled.
        assertFalse(viewer.findViewById(R.id.previous).isEnabled());
        viewer.findViewById(R.id.next).performClick();
        assertTrue(viewer.findViewById(R.id.previous).isEnabled());
        assertFalse(viewer.findViewById(R.id.next).isEnabled());
    }

    @Test
    public void theViewerWithoutAFileSaysItCannotReadIt() {
        // With the read permission granted, the missing data URI is the only cause of the failure,
        // and the viewer finishes after the toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        assertTrue(viewer.isFinishing());
        assertEquals(context.getString(R.string.cannot_read_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStoragePermissionIsAskedForOnceWhenTheUserContinues() {
        List<String[]> requests = new ArrayList<>();
        // The delegate records each request and returns false, so the normal request path still
        // runs. It is static, so finally clears it.
        ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
            @Override
            public boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
                requests.add(permissions);
                return false;
            }

            @Override
            public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                return false;
            }
        });
        try {
            Intent view = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(new File(context.getCacheDir(), "elsewhere.pdf")), "application/pdf");
            Robolectric.buildActivity(PdfViewerActivity.class, view).setup();
            // Pressing the dialog's neutral button is the user choosing to continue, which must
            // lead to exactly one permission request.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            TestSupport.idle();
            assertEquals(1, requests.size());
        } finally {
            ActivityCompat.setPermissionCompatDelegate(null);
        }
    }
}
