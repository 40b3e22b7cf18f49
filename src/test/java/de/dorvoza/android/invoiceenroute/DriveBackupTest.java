/*
 * Runs backup and restore end to end under Robolectric, from the main screen's settings menu to
 * the Drive screen. Each test opens the backup header of the settings and taps the backup or
 * restore entry, then takes the first item of the chooser. It builds the Drive activity from the
 * intent that settings started. Backups land in this test's temporary folder, so the tests read
 * that folder directly and compare bytes with the app's database file. setUp starts a fresh app
 * and saves invoice R-1, the data the restore tests expect back.
 */
package de.dorvoza.android.invoiceenroute;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Backup and restore of the database from the backup settings, through the Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {

    /**
     * JUnit creates this folder fresh for each test, so backup() can demand that exactly one file
     * is present.
     */
    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    private Context context;
    /**
     * Kept so a test can run the Drive activity's lifecycle after drive() has returned.
     */
    private ActivityController<GoogleDriveActivity> screen;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestSupport.freshApp(false);
        // Set before any Drive screen is built, so the backups it writes land in this test's
        // folder, where backup() looks.
        System.setProperty("standin.drive.dir", drive.getRoot().getPath());
        de.dorvoza.android.invoiceenroute.billing.BillingSecurity.getInstance().password = "";
        MainScreenTest.document(R.string.db_invoice, "R-1", "100.00", "2099-01-01");
    }

    /** Settings, backup section, its backup or restore entry, and the Drive screen it starts. */
    private GoogleDriveActivity drive(String entry, boolean encrypted) {
        // commit() writes the encryption switch synchronously, before the activities below are
        // built.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefs_backup_encryption", encrypted).commit();
        InvoiceEnRoute main = Robolectric.buildActivity(InvoiceEnRoute.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Header position 5 is the backup section. A change in the header order would open another
        // fragment here.
        settings.onHeaderClick((PreferenceActivity.Header) settings.getListAdapter().getItem(5), 5);
        TestSupport.idle();
        // Expects the backup fragment to be the only fragment, once the idle has run the header
        // click's transaction.
        SettingsFragment backup = (SettingsFragment) settings.getFragmentManager().getFragments().get(0);
        android.preference.Preference pref = backup.findPreference(entry);
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);  // Google Drive
        // Built from the intent the settings screen started, so the Drive screen gets whatever the
        // tapped entry put into it.
        screen = Robolectric.buildActivity(GoogleDriveActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        TestSupport.idle();
        return screen.get();
    }

    /**
     * Types the same text into both fields, so only the length rule can reject it, then confirms
     * the latest dialog. The idle lets the backup or its toast finish.
     */
    private static void enterPassword(GoogleDriveActivity screen, String password) {
        screen.passwordInput.setText(password);
        screen.confirmInput.setText(password);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private File database() {
        return context.getDatabasePath("Invoice.db");
    }

    private File backup() {
        File[] files = drive.getRoot().listFiles();
        // Also proves that no second copy, plain or encrypted, was uploaded.
        assertEquals(1, files.length);
        return files[0];
    }

    /** Taps the backup in the restore list and answers the question, with a password if asked. */
    private void restore(String password) {
        // The encryption switch is off here, yet an encrypted backup still asks for its password,
        // which is typed only when one is passed.
        GoogleDriveActivity screen = drive("prefs_restore", false);
        ListView list = (ListView) screen.findViewById(R.id.listViewResults);
        // Lays out the list rows, so getChildAt(0) returns the first backup.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestSupport.idle();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        if (password != null) {
            screen.passwordInput.setText(password);
        }
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    @Test
    public void aPlainBackupIsTheDatabaseAsItIs() throws Exception {
        drive("prefs_backup", false);
        File saved = backup();
        // Year, month and day, then six digits, then the .db extension.
        assertTrue(saved.getName(), saved.getName().matches("Invoice_en_Route_\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.db"));
        assertArrayEquals(Files.readAllBytes(database().toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals(context.getString(R.string.successfully_saved_db), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEncryptedBackupTakesAPasswordOfSixCharacters() throws Exception {
        GoogleDriveActivity screen = drive("prefs_backup", true);
        // Three characters are refused with a toast and nothing is uploaded. The same screen then
        // accepts a seven-character password.
        enterPassword(screen, "abc");
        assertEquals(context.getString(R.string.password_must_be_at_least_6_characters_long), ShadowToast.getTextOfLatestToast());
        assertEquals(0, drive.getRoot().listFiles().length);

        enterPassword(screen, "secret1");
        File saved = backup();
        assertTrue(saved.getName().endsWith(".db_encrypted"));
        assertFalse(java.util.Arrays.equals(Files.readAllBytes(database().toPath()), Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void anEncryptedBackupWithoutRoomForItsCopyUploadsNoPlainDatabase() throws Exception {
        // The cache directory is emptied so it can be deleted and replaced by a plain file.
        File cache = context.getCacheDir();
        for (File file : cache.listFiles()) {
            file.delete();
        }
        assertTrue(cache.delete() && cache.createNewFile());  // no temporary file can be made there
        enterPassword(drive("prefs_backup", true), "secret1");
        assertEquals(context.getString(R.string.error_while_saving_database), ShadowToast.getTextOfLatestToast());
        // One file is still uploaded, but its bytes differ from the database, so the failed
        // encryption never sends the plain database.
        assertFalse(java.util.Arrays.equals(Files.readAllBytes(database().toPath()), Files.readAllBytes(backup().toPath())));
    }

    @Test
    public void aScreenLeftAfterItsBackupAndOpenedAgainListsTheBackupAndSavesNoOther() {
        GoogleDriveActivity activity = drive("prefs_backup", false);
        int toasts = ShadowToast.shownToastCount();
        // A full leave-and-return cycle. An unchanged toast count shows that resuming ran no
        // second backup, and the list shows the one file.
        screen.pause().stop().restart().start().resume();
        TestSupport.idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(1, ((ListView) activity.findViewById(R.id.listViewResults)).getAdapter().getCount());
        backup();
    }

    @Test
    public void restoreBringsTheBackedUpDataBackAndKeepsTheReplacedDatabase() {
        drive("prefs_backup", false);
        MainScreenTest.document(R.string.db_invoice, "R-2", "50.00", "2099-01-01");
        assertNotNull(TestSupport.row("SELECT * FROM invoice WHERE invoice_id='R-2'"));

        restore(null);
        assertEquals(context.getString(R.string.successfully_restored_db), ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.row("SELECT * FROM invoice WHERE invoice_id='R-2'"));
        assertNotNull(TestSupport.row("SELECT * FROM invoice WHERE invoice_id='R-1'"));
        // The replaced database stays beside the original under an _bak suffix.
        assertTrue(new File(database().getPath() + "_bak").exists());
    }

    @Test
    public void anEncryptedBackupIsRestoredWithItsPasswordOnly() {
        enterPassword(drive("prefs_backup", true), "secret1");
        MainScreenTest.document(R.string.db_invoice, "R-2", "50.00", "2099-01-01");

        // A wrong password ends in the read-error toast and keeps the current data, R-2 included.
        restore("wrong-password");
        assertEquals(context.getString(R.string.error_while_reading_from_the_file), ShadowToast.getTextOfLatestToast());
        assertNotNull(TestSupport.row("SELECT * FROM invoice WHERE invoice_id='R-2'"));

        restore("secret1");
        assertEquals(context.getString(R.string.successfully_restored_db), ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.row("SELECT * FROM invoice WHERE invoice_id='R-2'"));
    }
}
