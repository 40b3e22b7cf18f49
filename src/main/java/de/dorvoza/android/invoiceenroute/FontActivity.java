/*
 * Receives a font file opened from elsewhere and forwards it to the settings screen. When the
 * intent carries a non-empty data URI, SettingsActivity is started with that same URI.
 * EXTRA_SHOW_FRAGMENT names SettingsFragment, so the preference screen opens directly on that
 * fragment with the font URI as its intent data. An intent without data starts nothing.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;


/**
 * Handles incoming font files by passing their uri on to the settings.
 */
public class FontActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Get the URI from the Intent */
		Intent intent = getIntent();
		if (intent != null) {
			String fontUri = intent.getDataString();
			if ((fontUri != null) && !fontUri.isEmpty()) {
				// Pass the font uri on to the settings
				Intent showSettingsIntent = new Intent(FontActivity.this, SettingsActivity.class);
				showSettingsIntent.setData(intent.getData());
				showSettingsIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "de.dorvoza.android.invoiceenroute.SettingsFragment");
				showSettingsIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, R.string.settings_fonts);
				startActivity(showSettingsIntent);
			}
		}
		// The settings take over the import; this screen has nothing to show.
		finish();
	}

}
