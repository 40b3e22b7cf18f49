/*
 * Application subclass that starts ACRA crash reporting when the process starts. A crash is
 * reported through a dialog that asks the user for a comment, and the report address is then set
 * on the active configuration from a string resource.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Application;
import android.util.Log;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        mode = ReportingInteractionMode.DIALOG,
        resToastText = R.string.crash_toast_text,
        resDialogText = R.string.crash_toast_text,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        mailTo = "support@company.example")
public class InvoiceEnRouteApp extends Application
{

	public InvoiceEnRouteApp()
	{
	}

        @Override
        public void onCreate() {
            super.onCreate();
            Log.i("InvoiceEnRouteApp", "ACRA.init");
            ACRA.init(this);
            ACRA.getConfig().setMailTo(getString(R.string.crash_mailto));
        }

}
