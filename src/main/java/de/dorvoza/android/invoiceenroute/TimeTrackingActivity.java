/*
 * Single-pane host for TimeEntryFragment that finishes at once in two-pane layouts. After
 * adding the fragment it either loads the entry whose id came in the "id" extra or, when no id was
 * given, calls onEntrySaved.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TimeTrackingActivity extends Activity
{
        @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
                Long id = -1L;
                Intent intent = getIntent();
                if (null != intent) {
                    Bundle extras = intent.getExtras();
                    if (null != extras) {
                        Long xtid = extras.getLong("id");
                        // getLong returns 0 for a missing key, so 0 means no id and -1 is kept.
                        if (!xtid.equals(0L)) {
                            id = xtid;
                        }
                    }
                }
                // This activity should finish in two-pane mode.
                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    finish();
                    return;
                }
		TimeEntryFragment timeEntryFragment = new TimeEntryFragment();
                // A recreated activity keeps the fragment restored with its saved state.
                if (savedInstanceState == null) {
                    getFragmentManager().beginTransaction()
                        .add(android.R.id.content, timeEntryFragment, "added by TimeTrackingActivity")
                        .commit();
                }
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// These calls happen right after the add is committed, on a fragment that is created fresh
		// each time; after a recreation that one is not added, as the restored one has its entry.
		if (id >= 0L) {
                    timeEntryFragment.loadEntry(id);
                } else {
                    timeEntryFragment.onEntrySaved();
                }
	}
}
