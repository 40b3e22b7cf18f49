/*
 * Drives the article and text block editors through the main screen under Robolectric, then checks
 * what they show and what they store. Each test writes the selected main-screen category to the
 * default preferences and builds the main screen. It then taps the first row or clicks the
 * new-item menu entry, and builds the editor from the intent the main screen started. Pausing and
 * stopping an editor is what stores its form, so rows are read only after that step. The
 * preference files supply the number a new entry starts from and its default tax.
 */
package de.dorvoza.android.invoiceenroute;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The article and text block editors, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueEditorTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // With freshApp(false), the queries below read only rows whose demo column is empty, and
        // numbering starts at 001.
        TestSupport.freshApp(false);
    }

    private InvoiceEnRoute mainScreen(int category) {
        // The category decides which list the main screen shows: 1 for invoices, 3 for articles
        // and 4 for text blocks in these tests. commit writes the value before the activity reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("prefs_selected_category", category).commit();
        InvoiceEnRoute main = Robolectric.buildActivity(InvoiceEnRoute.class).setup().get();
        TestSupport.idle();
        return main;
    }

    /**
     * When existing is true, row 0 is tapped so the editor opens on the first listed entry;
     * otherwise the new-item menu action opens it blank. Building the editor from the intent the
     * main screen fired hands it the same extras.
     */
    private <A extends Activity> ActivityController<A> editor(Class<A> screen, int category, boolean existing) {
        InvoiceEnRoute main = mainScreen(category);
        if (existing) {
            TestSupport.tapRow(main, 0);
        } else {
            shadowOf(main).clickMenuItem(R.id.action_new);
        }
        ActivityController<A> controller = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup();
        TestSupport.idle();
        return controller;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void save(ActivityController<?> controller) {
        // Pausing and stopping the activity is what stores the form; no save button is pressed
        // anywhere in these tests.
        controller.pause().stop();
        TestSupport.idle();
    }

    /** The entries of the first item or text block spinner of a new invoice. */
    private String pickable(int addButton, int rows, int spinner) {
        ActivityController<InvoiceActivity> invoice = editor(InvoiceActivity.class, 1, false);
        invoice.get().findViewById(addButton).performClick();
        TestSupport.idle();
        // Child 0 of the rows container is the row the add button just created. The spinner
        // argument is the child index of the spinner inside that row: 18 for an item row and 1 for
        // a text block row.
        Spinner choice = (Spinner) ((ViewGroup) ((ViewGroup) invoice.get().findViewById(rows)).getChildAt(0)).getChildAt(spinner);
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < choice.getCount(); i++) {
            // Each entry is followed by '|', so a placeholder plus one article gives
            // "placeholder|001 Advice|".
            entries.append(choice.getItemAtPosition(i)).append('|');
        }
        return entries.toString();
    }

    @Test
    public void articleIsCreatedReopenedEditedAndPickedInTheInvoiceEditor() {
        ActivityController<ArticleActivity> controller = editor(ArticleActivity.class, 3, false);
        ArticleActivity a = controller.get();
        // The first new article is numbered 001.
        assertEquals("001", text(a, R.id.articleId));
        type(a, R.id.name, "Consulting");
        type(a, R.id.description, "Per hour");
        type(a, R.id.unit, "hours");
        type(a, R.id.price, "95");
        type(a, R.id.priceDec, "50");
        type(a, R.id.tax, "7");
        // At 7 %, a net price of 95.50 is 102.185 gross, and the gross field shows 102.
        assertEquals("102", text(a, R.id.priceGross));
        save(controller);
        // The whole-unit and cents fields are stored together as one price, 95.50.
        assertEquals("001|Consulting|Per hour|hours|95.50|7", String.join("|",
                TestSupport.row("SELECT article_id,name,description,unit,price,tax FROM article WHERE demo=''")));

        controller = editor(ArticleActivity.class, 3, true);
        a = controller.get();
        assertEquals("Consulting", text(a, R.id.name));
        assertEquals("Per hour", text(a, R.id.description));
        assertEquals("hours", text(a, R.id.unit));
        // On reopening, the stored 95.50 is split back into 95 and 50.
        assertEquals("95", text(a, R.id.price));
        assertEquals("50", text(a, R.id.priceDec));
        type(a, R.id.name, "Advice");
        save(controller);
        // A freshly built main screen lists the article as id and name, so the rename was stored.
        assertEquals("001 Advice", mainScreen(3).headlinesFragment.getListView().getAdapter().getItem(0).toString());
        // In an item row, the article spinner starts with a placeholder entry led by a space,
        // followed by each article.
        assertEquals(" " + context.getString(R.string.select_article) + "|001 Advice|",
                pickable(R.id.imageButtonAddInvoiceItem, R.id.linearLayoutInvoiceItems, 18));
    }

    @Test
    public void textBlockIsCreatedReopenedEditedAndPickedInTheInvoiceEditor() {
        ActivityController<TextBlockActivity> controller = editor(TextBlockActivity.class, 4, false);
        TextBlockActivity t = controller.get();
        assertEquals("001", text(t, R.id.textBlockId));
        type(t, R.id.name, "Thanks");
        type(t, R.id.text, "Thank you for your order.");
        save(controller);

        controller = editor(TextBlockActivity.class, 4, true);
        t = controller.get();
        assertEquals("Thanks", text(t, R.id.name));
        assertEquals("Thank you for your order.", text(t, R.id.text));
        type(t, R.id.text, "Many thanks.");
        save(controller);
        // The row holds the text from the second save, so reopening and saving updated the entry.
        assertEquals("001|Thanks|Many thanks.",
                String.join("|", TestSupport.row("SELECT textblock_id,name,blocktext FROM textblock WHERE demo=''")));
        // For text blocks, the placeholder is followed by a space rather than led by one.
        assertEquals(context.getString(R.string.select_textBlock) + " |001 Thanks|",
                pickable(R.id.imageButtonAddTextBlock, R.id.linearLayoutTextBlocks, 1));
    }

    @Test
    public void newNumbersAndTaxFollowTheSettingsAndTakenNumbersAreSkipped() {
        // A-010 is already taken and the stored last number is A-009. The next number, A-010, is
        // skipped and the editor offers A-011.
        MainScreenTest.article("A-010", "Taken");
        context.getSharedPreferences(context.getString(R.string.preference_file_ids), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pref_article_id), "A-009").commit();
        // The default tax for new articles is read as a string from the default preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefs_article_standard_tax", "7").commit();
        ArticleActivity a = editor(ArticleActivity.class, 3, false).get();
        assertEquals("A-011", text(a, R.id.articleId));
        assertEquals("7", text(a, R.id.tax));
    }

    @Test
    public void whatTheEditorsRefuseIsRefusedWithItsMessage() {
        ActivityController<ArticleActivity> article = editor(ArticleActivity.class, 3, false);
        ArticleActivity a = article.get();
        // The price field holds the whole-unit part, so "1.2" is flagged at once with the
        // number-format error on the field itself.
        type(a, R.id.price, "1.2");
        assertEquals(context.getString(R.string.number_format_error), ((EditText) a.findViewById(R.id.price)).getError().toString());
        // Leaving the form with the price not a number stores nothing and says why.
        save(article);
        assertEquals(context.getString(R.string.number_format_error), ShadowToast.getTextOfLatestToast());
        assertEquals("0", TestSupport.row("SELECT count(*) FROM article WHERE demo=''")[0]);

        // The stored last text block number has 20 digits, more than a long can hold. The editor
        // opens, shows the too-large message and leaves that number in the id field.
        context.getSharedPreferences(context.getString(R.string.preference_file_ids), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pref_textblock_id), "T-99999999999999999999").commit();
        TextBlockActivity t = editor(TextBlockActivity.class, 4, false).get();
        assertEquals(context.getString(R.string.number_too_large), ShadowToast.getTextOfLatestToast());
        assertEquals("T-99999999999999999999", text(t, R.id.textBlockId));
    }
}
