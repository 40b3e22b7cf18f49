/*
 * Single-pane screen that shows the placeholder form used when no invoice is selected. On layouts
 * with two panes it undoes itself instead, because there the list and the detail share one screen.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

public class InvoiceOverviewActivity extends Activity
{

        @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

                // In two-pane mode this activity only removes the empty detail fragment,
		// clears the selection and finishes.
                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    Fragment detailFragment = getFragmentManager().findFragmentByTag("EmptyDetailFragment");
                    if (null != detailFragment) {
                        // commit only schedules the removal, and the activity finishes right after
                        // it.
                        getFragmentManager().beginTransaction().remove(detailFragment).commit();
                    }
                    // The selection of the invoice manager for the invoice database is reset to
                    // null.
                    InvoiceManager.getInstance(this, getString(R.string.db_invoice)).setSelected(null);
                    this.finish();
                    return;
                }

		setContentView(R.layout.activity_invoice_overview);

		// A recreated activity keeps the placeholder restored with its saved state.
		if (savedInstanceState == null) {
			EmptyDetailFragment detailFragment = EmptyDetailFragment.newInstance(R.layout.empty_invoice_form);
			// This tag must match the one looked up in the two-pane branch, so that a leftover
			// placeholder can be found and removed.
			getFragmentManager().beginTransaction().add(R.id.invoice_overview_fragment, detailFragment,
					"EmptyDetailFragment")
					.commit();
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

        @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
                        case android.R.id.home:
                                // The home arrow behaves like the back key instead of starting a
                                // parent activity.
                                onBackPressed();
				return true;
                        default:
                                return super.onOptionsItemSelected(item);
                }
	}
}
