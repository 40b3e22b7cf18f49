/*
 * Checks the pages behind the main screen's settings and help: text and layout settings reaching a
 * new invoice and its PDF, resetting to defaults, choosing and dropping a logo, importing and
 * deleting a font, switching demo mode, and the help pages with their link handling. Each test
 * starts the app fresh, and most open a section through the header list by its position.
 * Background work is posted back to the main looper, so every helper idles it, or polls with
 * idleUntil until a file or started activity shows up.
 */
package de.dorvoza.android.invoiceenroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;

/** The settings, font import, logo, demo mode and help pages, reached from the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * The order must match the headers of the settings list, because section() uses a name's index
     * here as the header position.
     */
    private static final String[] SECTIONS = {"texts", "layout", "logo", "fonts", "demo", "backup", "other"};

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestSupport.freshApp(false);
        // Read after freshApp, which has just written the demo and language defaults to the same
        // file.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private InvoiceEnRoute mainScreen() {
        InvoiceEnRoute main = Robolectric.buildActivity(InvoiceEnRoute.class).setup().get();
        // Runs the results that the stores post back after loading, so the list is filled before a
        // test looks at it.
        TestSupport.idle();
        return main;
    }

    /** Opens the settings from the main screen's menu and then the named section. */
    private SettingsFragment section(String name) {
        InvoiceEnRoute main = mainScreen();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        int index = Arrays.asList(SECTIONS).indexOf(name);
        // Clicking a header shows its fragment. That fragment is then the only one in the manager,
        // so get(0) returns it.
        settings.onHeaderClick((PreferenceActivity.Header) settings.getListAdapter().getItem(index), index);
        TestSupport.idle();
        return (SettingsFragment) settings.getFragmentManager().getFragments().get(0);
    }

    private static void confirm() {
        // Presses OK on the newest dialog, then runs whatever that answer posts back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static void click(Preference preference) {
        // Calls the listener directly rather than performing a tap, then idles for any posted
        // work.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        TestSupport.idle();
    }

    /** A new invoice in the editor, its PDF made, and the PDF's text and width. */
    private String[] newInvoicePdf() throws Exception {
        // Picks category 1 before the main screen is built, so the New menu opens the editor for
        // that category.
        prefs.edit().putInt("prefs_selected_category", 1).commit();
        InvoiceEnRoute main = mainScreen();
        shadowOf(main).clickMenuItem(R.id.action_new);
        InvoiceActivity editor = Robolectric.buildActivity(InvoiceActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        String closingText = ((android.widget.EditText) editor.findViewById(R.id.invoiceText2)).getText().toString();
        shadowOf(editor).clickMenuItem(R.id.action_create_pdf);
        // Creating the PDF ends by starting another activity. This polls for at most 200 rounds of
        // 10 ms until it has started.
        TestSupport.idleUntil(() -> shadowOf(editor).peekNextStartedActivity() != null);
        // A fresh database gives the first number of the current year, so the file is expected as
        // Invoice_<year>-01.pdf.
        File pdf = new File(new File(context.getFilesDir(), "pdfs"), "Invoice_" + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + "-01.pdf");
        try (PDDocument document = Loader.loadPDF(pdf)) {
            // The width is returned as text. Letter is 8.5 inches of 72 points, so it reads
            // "612.0".
            return new String[]{closingText, new PDFTextStripper().getText(document),
                    "" + document.getPage(0).getMediaBox().getWidth()};
        }
    }

    @Test
    public void aTextAndALayoutSettingReachTheNextEditorAndPdf() throws Exception {
        ((EditTextPreference) section("texts").findPreference("prefs_category_invoice_text2")).setText("See you soon.");
        Preference mediasize = section("layout").findPreference("prefs_mediasize");
        // Calling the listener does not store the value, so setValue follows it. The listener's
        // side effect can be seen in the template it sets.
        assertTrue(mediasize.getOnPreferenceChangeListener().onPreferenceChange(mediasize, "Letter"));
        ((ListPreference) mediasize).setValue("Letter");
        assertEquals("DIN 5008 Form B (Letter)", prefs.getString("prefs_template", ""));

        String[] invoice = newInvoicePdf();
        // The closing text in the editor is the one saved in the texts section.
        assertEquals("See you soon.", invoice[0]);
        assertTrue(invoice[1], invoice[1].contains("See you soon."));
        assertEquals("612.0", invoice[2]);
    }

    @Test
    public void resetPutsTheSettingsBackToTheirDefaults() {
        // Non-default values, so the reset has something to undo.
        prefs.edit().putString("prefs_category_invoice_text2", "See you soon.").putString("prefs_mediasize", "Legal").commit();
        click(section("demo").findPreference("prefs_demo_reset_settings"));
        confirm();
        assertEquals("", prefs.getString("prefs_category_invoice_text2", null));
        assertEquals("A4", prefs.getString("prefs_mediasize", null));
        // After a reset, demo mode is on.
        assertTrue(prefs.getBoolean("prefs_demo", false));
    }

    @Test
    public void aChosenLogoIsCopiedToTheImagesFolderAndDropped() throws Exception {
        // A small blue PNG in the cache, standing for a picture the user picks.
        File picked = new File(context.getCacheDir(), "company.png");
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SettingsFragment logo = section("logo");
        click(logo.findPreference("prefs_logo"));
        Activity settings = logo.getActivity();
        // Tapping the logo preference starts a chooser for a result, which this test answers with
        // the picked file's URI.
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File copied = new File(context.getDir("images", Context.MODE_PRIVATE), "logo.png");
        // The copy is written off the main thread, so this waits until the file appears.
        TestSupport.idleUntil(copied::exists);
        // The preference keeps the picked file's name, while the copy is always stored as
        // logo.png.
        assertEquals("company.png", prefs.getString("prefs_logo", null));
        assertTrue(copied.length() > 0);

        click(logo.findPreference("prefs_logo_remove"));
        // Removing the logo sets the preference to the empty string.
        assertEquals("", prefs.getString("prefs_logo", null));
    }

    @Test
    public void aFontOpenedFromElsewhereIsImportedOfferedAndDeleted() throws Exception {
        File font = new File(context.getCacheDir(), "MyFont.ttf");
        try (FileOutputStream out = new FileOutputStream(font)) {
            out.write(new byte[]{0, 1, 0, 0});
        }
        // Opening a font file from outside starts FontActivity. It starts the settings, which ask
        // whether to import the file.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(font));
        FontActivity opener = Robolectric.buildActivity(FontActivity.class, view).setup().get();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(opener).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        assertEquals("Import font MyFont.ttf?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        File imported = new File(context.getDir("pdffonts", Context.MODE_PRIVATE), "MyFont.ttf");
        assertTrue(imported.exists());
        SettingsFragment fonts = (SettingsFragment) settings.getFragmentManager().getFragments().get(0);
        ListPreference choice = (ListPreference) fonts.findPreference("prefs_font");
        assertTrue(Arrays.asList(choice.getEntryValues()).contains("MyFont.ttf"));
        // Once the settings have taken over, the opening activity has finished.
        assertTrue(opener.isFinishing());
        // The font is chosen first, so deleting it must also move the choice elsewhere.
        choice.setValue("MyFont.ttf");

        ListPreference delete = (ListPreference) fonts.findPreference("prefs_font_delete");
        delete.getOnPreferenceChangeListener().onPreferenceChange(delete, "MyFont.ttf");
        confirm();
        assertFalse(imported.exists());
        assertFalse(Arrays.asList(choice.getEntryValues()).contains("MyFont.ttf"));
        // Deleting the chosen font sets the choice back to the default font.
        assertEquals("Roboto Sans Serif Normal", prefs.getString("prefs_font", null));
    }

    private int customersListed() {
        // Category 2 lists customers. A new main screen is built so the count reflects the current
        // mode.
        prefs.edit().putInt("prefs_selected_category", 2).commit();
        return mainScreen().headlinesFragment.getListView().getCount();
    }

    private SharedPreferences ids() {
        // A separate preferences file holds the stored customer and text block ids.
        return context.getSharedPreferences(context.getString(R.string.preference_file_ids), Context.MODE_PRIVATE);
    }

    @Test
    public void demoModeIsSwitchedInTheSettingsAndOnTheHelpPage() {
        prefs.edit().putBoolean("prefs_demo", true).commit();
        MainScreenTest.customer("D-1", "Demo Customer", "Berlin");  // saved in demo mode, so demo data
        assertEquals(3, customersListed());  // with the two English sample customers
        ids().edit().putString(context.getString(R.string.pref_customer_id), "007")
                .putString(context.getString(R.string.pref_textblock_id), "004").commit();

        CheckBoxPreference demo = (CheckBoxPreference) section("demo").findPreference("prefs_demo");
        demo.setChecked(false);  // a tap checks or unchecks the box, then calls its listener
        // Turning demo mode off clears both stored ids and lists none of the three demo customers.
        click(demo);
        assertNull(ids().getString(context.getString(R.string.pref_customer_id), null));
        assertNull(ids().getString(context.getString(R.string.pref_textblock_id), null));
        assertEquals(0, customersListed());

        // The ids are set again so the help page's switch can be shown to clear them too.
        ids().edit().putString(context.getString(R.string.pref_customer_id), "007")
                .putString(context.getString(R.string.pref_textblock_id), "004").commit();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent().putExtra("topic", "intro")).setup().get();
        // The help page exposes its bridge to JavaScript under the name "Android".
        DemoModeBridge bridge = (DemoModeBridge) shadowOf((WebView) help.findViewById(R.id.webView)).getJavascriptInterface("Android");
        assertFalse(bridge.isDemoModeEnabled());
        bridge.toggleDemoMode();
        assertTrue(bridge.isDemoModeEnabled());
        assertNull(ids().getString(context.getString(R.string.pref_customer_id), null));
        assertNull(ids().getString(context.getString(R.string.pref_textblock_id), null));
        // Back in demo mode, the same three customers are listed again.
        assertEquals(3, customersListed());
    }

    @Test
    public void eachHelpTopicOpensItsPageInTheLanguageMailtoBecomesSendAndWebLinksOpenOutside() throws Exception {
        InvoiceEnRoute main = mainScreen();
        shadowOf(main).clickMenuItem(R.id.action_help);
        // The help menu always opens the intro topic.
        assertEquals("intro", shadowOf(main).getNextStartedActivity().getStringExtra("topic"));
        // The default locale is restored in finally, so later tests never run under a language set
        // here.
        Locale before = Locale.getDefault();
        try {
            // Each row gives a language, a topic and the asset to expect. Italian gets the English
            // page, while German gets its own intro page.
            String[][] pages = {{"de", "intro", "intro_de.html"}, {"it", "invoice", "invoice_en.html"},
                    {"en", "customer", "customer_en.html"}, {"en", "article", "article_en.html"},
                    {"en", "textblock", "textblock_en.html"}, {"en", "quote", "quote_en.html"},
                    {"en", "whatsnew", "whatsnew_en.html"}, {"en", "privacy", "privacy_en.html"}};
            for (String[] page : pages) {
                Locale.setDefault(new Locale(page[0]));
                HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                        new Intent().putExtra("topic", page[1])).setup().get();
                WebView web = (WebView) help.findViewById(R.id.webView);
                assertEquals("file:///android_asset/" + page[2], shadowOf(web).getLastLoadedUrl());
                // Opening the asset proves the file exists, because open throws if it does not.
                help.getAssets().open(page[2]).close();
            }
        } finally {
            Locale.setDefault(before);
        }
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent().putExtra("topic", "intro")).setup().get();
        WebView web = (WebView) help.findViewById(R.id.webView);
        // A mailto link is not loaded. It becomes an ACTION_SEND with the address and the subject
        // taken from the link.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:support@company.example?subject=Hello");
        Intent send = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("support@company.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // A web link is handed to another app through ACTION_VIEW, and true tells the web view not
        // to load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/"));
        Intent view = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/", view.getDataString());
        // A link to the app's own assets is loaded in the same web view, and no activity is
        // started for it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/customer_en.html");
        assertEquals("file:///android_asset/customer_en.html", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(help).getNextStartedActivity());
    }
}
