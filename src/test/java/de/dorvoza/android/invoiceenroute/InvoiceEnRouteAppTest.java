/*
 * Checks that Robolectric runs the app's own application class and that it set up ACRA crash
 * reporting in dialog mode, with the mail address and comment prompt from resources. It also
 * checks that the crash dialog activity resolves, which means the manifest declares it.
 */
package de.dorvoza.android.invoiceenroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InvoiceEnRouteAppTest {

    @Test
    public void startsCrashReportingInDialogModeWithTheReportAddress() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof InvoiceEnRouteApp);
        assertEquals(ReportingInteractionMode.DIALOG, ACRA.getConfig().mode());
        assertEquals(app.getString(R.string.crash_mailto), ACRA.getConfig().mailTo());
        assertEquals(R.string.crash_dialog_comment_prompt, ACRA.getConfig().resDialogCommentPrompt());
        assertNotNull(new Intent(app, CrashReportDialog.class).resolveActivityInfo(app.getPackageManager(), 0));
    }
}
