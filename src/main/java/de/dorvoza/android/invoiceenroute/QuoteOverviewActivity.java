/*
 * Quote counterpart of the invoice overview screen. In single-pane layouts it shows the empty
 * quote form; in two-pane layouts it removes any leftover placeholder, clears the quote selection
 * and finishes at once.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

public class QuoteOverviewActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_two_panes)) {
            Fragment detailFragment = getFragmentManager().findFragmentByTag("EmptyDetailFragment");
            if (null != detailFragment) {
                getFragmentManager().beginTransaction().remove(detailFragment).commit();
            }
            // The selection is cleared on the manager for the quote database, not on the invoice
            // one.
            InvoiceManager.getInstance(this, getString(R.string.db_quote)).setSelected(null);
            this.finish();
            return;
        }
        setContentView(R.layout.activity_quote_overview);

        // A recreated activity keeps the placeholder restored with its saved state.
        if (savedInstanceState == null) {
            EmptyDetailFragment detailFragment = EmptyDetailFragment.newInstance(R.layout.empty_quote_form);
            // This tag is what the two-pane branch searches for, so both must stay equal.
            getFragmentManager().beginTransaction().add(R.id.quote_overview_fragment, detailFragment,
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
                // The up arrow acts as the back key.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
