/*
 * Hosts TextBlockFragment for one text block in single-pane layouts and finishes at once in
 * two-pane layouts. The intent may carry the block's id and a calledFromInvoice flag. The flag
 * decides whether back and up return to the calling screen or go up to this activity's parent, and
 * onResume marks demo mode in the action bar subtitle.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.NavUtils;

public class TextBlockActivity extends Activity
{
    /**
     * Set in onCreate from the calledFromInvoice extra and read by both the back and the up
     * handling.
     */
    boolean calledFromInvoice = false;

    @Override
    public void onBackPressed()
    {
        if (this.calledFromInvoice) {
            super.onBackPressed();
        } else {
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // -1 is used when no id is passed.
        Long id = -1L;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // getLong yields 0 for a missing key, so 0 counts as no id and -1 is kept; an id
                // of 5 is passed on as 5.
                Long xtid = extras.getLong("id");
                if (!xtid.equals(Long.valueOf(0L))) {
                    id = xtid;
                }
                // Only the value 1 sets the flag, and a missing key reads as 0.
                int cfi = extras.getInt("calledFromInvoice");
                if (cfi == 1) {
                    this.calledFromInvoice = true;
                }
            }
        }
        // This activity should finish in two-pane mode.
        if (getResources().getBoolean(R.bool.has_two_panes)) {
            finish();
            return;
        }
        // After recreation the fragment manager has already restored the fragment in the content
        // view, so it is reused instead of adding a second one for the intent id.
        TextBlockFragment textBlockFragment =
                (TextBlockFragment) getFragmentManager().findFragmentById(android.R.id.content);
        if (null == textBlockFragment) {
            textBlockFragment = TextBlockFragment.newInstance(id);
        }

        if (!textBlockFragment.isAdded()) {
            getFragmentManager().beginTransaction().add(android.R.id.content, textBlockFragment).commit();
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.textblock_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case android.R.id.home:
                // This follows the same rule as onBackPressed, so up and back behave alike.
                if (this.calledFromInvoice) {
                    this.onBackPressed();
                } else {
                    NavUtils.navigateUpFromSameTask(this);
                }
                return true;
            case R.id.action_help:
                Intent helpActivity = new Intent(this, HelpActivity.class);
                helpActivity.putExtra("topic", "textblock");
                startActivity(helpActivity);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Demo mode counts as on until the preference is stored as false.
        if (prefs.getBoolean("prefs_demo", true))
        {
            getActionBar().setSubtitle(getString(R.string.demo_mode));
        }
        else
        {
            getActionBar().setSubtitle(null);
        }
    }
}
