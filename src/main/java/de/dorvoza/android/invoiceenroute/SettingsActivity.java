/*
 * The settings screen: a list of sections (texts, layout, logo, fonts, demo, backup and other),
 * each of which opens SettingsFragment with the section's name as its "settings" argument. A font
 * file handed over by FontActivity arrives as the intent data; importRequested tells
 * SettingsFragment to offer its import.
 */
package de.dorvoza.android.invoiceenroute;

import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.util.List;

public class SettingsActivity extends PreferenceActivity {

    boolean importRequested = false;
    Uri importUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        importUri = getIntent().getData();
        importRequested = importUri != null;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.settings_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return SettingsFragment.class.getName().equals(fragmentName);
    }
}
