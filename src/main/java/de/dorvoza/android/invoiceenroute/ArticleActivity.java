/*
 * Hosts an ArticleFragment full-screen on single-pane devices and closes itself at once when the
 * two-pane layout is active. onCreate reads the article id and the calledFromInvoice flag from the
 * extras. That flag then decides, in onBackPressed and in the Up handler, whether to return to the
 * calling screen or to navigate up to the parent activity.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.app.NavUtils;

public class ArticleActivity extends Activity {

	/**
	 * Set in onCreate only when the extras carry calledFromInvoice == 1; true makes Back and Up
	 * return to the caller instead of the parent activity.
	 */
	boolean calledFromInvoice = false;

	@Override
	public void onBackPressed() {
		if (calledFromInvoice) {
			super.onBackPressed();
		} else {
			NavUtils.navigateUpFromSameTask(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 marks "no article". Bundle.getLong returns 0 for a missing key, so a missing or zero
		// id also becomes -1: extras {calledFromInvoice: 1} with no id give articleId -1 and
		// calledFromInvoice true.
		Long articleId = (long) -1;
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Check if an id was passed to this activity
				articleId = bundle.getLong("id");
				if (articleId == 0) {
					articleId = (long) -1;
				}
				if (bundle.getInt("calledFromInvoice") == 1) {
					calledFromInvoice = true;
				}
			}
		}
		if (getResources().getBoolean(R.bool.has_two_panes)) {
			/**
			 * If two panes get shown this activity does not have to do
			 * anything. Just close this activity (in onCreate as the first
			 * action) and return to the invoice.
			 */
			finish();
		} else {
			// After recreation the fragment manager has already restored the fragment into the
			// content view, so it is reused and not created a second time.
			ArticleFragment articleFragment = (ArticleFragment) getFragmentManager().findFragmentById(android.R.id.content);
			if (articleFragment == null) {
				// Create new fragment with selected articleID
				articleFragment = ArticleFragment.newInstance(articleId);
			}

			if (!articleFragment.isAdded()) {
				// Only add the fragment if not added before
				getFragmentManager().beginTransaction().add(android.R.id.content, articleFragment).commit();
			}
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.article_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// This ID represents the Home or Up button. In the case of this
				// activity, the Up button is shown. Use NavUtils to allow users
				// to navigate up one level in the application structure.
				if (calledFromInvoice) {
					onBackPressed();
				} else {
					NavUtils.navigateUpFromSameTask(this);
				}

				return true;
			case R.id.action_help:
				Intent intent = new Intent(ArticleActivity.this, HelpActivity.class);
				intent.putExtra("topic", "article");
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// show demo mode in actionbar subtitle
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true, so the demo subtitle shows until prefs_demo is stored as false; it is
		// checked again on every resume.
		if (prefs.getBoolean("prefs_demo", true)) {
			getActionBar().setSubtitle(getString(R.string.demo_mode));
		} else {
			getActionBar().setSubtitle(null);
		}
	}

}
