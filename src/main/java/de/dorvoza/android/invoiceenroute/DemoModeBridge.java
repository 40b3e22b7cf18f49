/*
 * Lets JavaScript in a WebView read and flip the demo mode flag. The flag is the prefs_demo
 * boolean in the default shared preferences and counts as on when unset.
 */
package de.dorvoza.android.invoiceenroute;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

public class DemoModeBridge {

    Context context;

    DemoModeBridge(Context c) {
        this.context = c;
    }

    @JavascriptInterface
    public boolean isDemoModeEnabled() {
        SharedPreferences savedValues = PreferenceManager
                .getDefaultSharedPreferences(context);
        return savedValues.getBoolean("prefs_demo", true);
    }


    @JavascriptInterface
    public void toggleDemoMode() {
        SharedPreferences savedValues = PreferenceManager
                .getDefaultSharedPreferences(context);
        boolean demoMode = savedValues.getBoolean("prefs_demo", true);
        SharedPreferences.Editor editor = savedValues.edit();
        // Writes the inverse; apply saves asynchronously.
        editor.putBoolean("prefs_demo", !demoMode);
        editor.apply();

        // Also removes the stored article, customer, invoice, quote and text block id entries from
        // the separate id preference file.
        editor = context.getSharedPreferences(
                context.getString(R.string.preference_file_ids),
                Context.MODE_PRIVATE).edit();
        editor.remove(context.getString(R.string.pref_article_id));
        editor.remove(context.getString(R.string.pref_customer_id));
        editor.remove(context.getString(R.string.pref_invoice_id));
        editor.remove(context.getString(R.string.pref_quote_id));
        editor.remove(context.getString(R.string.pref_textblock_id));
        editor.apply();
    }
}
