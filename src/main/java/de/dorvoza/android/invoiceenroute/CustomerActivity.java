/*
 * Shows a CustomerFragment on single-pane devices and links its customer to a phone contact
 * through the system contacts app. onCreate reads the customer id and the calledFromInvoice flag,
 * then adds the fragment under the tag "CustomerFragment", which every other method uses to find
 * it again. onNewContactClick and onSearchContactsClick hand user actions to the contacts app or
 * to the fragment. onActivityResult stores the returned contact URI on the fragment's customer and
 * hides the search and create controls. The options menu is kept once created so that showMenuItem
 * can reveal the edit-contact action later.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.app.NavUtils;

public class CustomerActivity extends Activity {

	/**
	 * Null until onCreateOptionsMenu runs; showMenuItem does nothing before then.
	 */
	private Menu optionsMenu;
	boolean calledFromInvoice = false;
	// Tracks if the search contacts button has been shown or not
	boolean searchContactsShown;

	/**
	 * Makes an existing menu entry visible; a call made before the menu exists is silently
	 * ignored.
	 */
	public void showMenuItem(int id) {
		if (optionsMenu != null) {
			MenuItem menuItem = optionsMenu.findItem(id);
			menuItem.setVisible(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		// 30205 is the request code used in onNewContactClick, so this branch handles a contact
		// just saved in the contacts editor. Any result other than RESULT_OK, such as a cancel,
		// leaves the customer unchanged.
		if (requestCode == 30205) {
			if (resultCode == Activity.RESULT_OK) {
				final CustomerFragment customerFragment = (CustomerFragment) getFragmentManager().findFragmentByTag("CustomerFragment");
				if (customerFragment != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Uri uri = intent.getData();
							// The URI is set on the customer first, so showContact runs with the
							// new link already in place.
							customerFragment.getCustomer().setContactUri(uri.toString());
							customerFragment.reloadContacts();
							showMenuItem(R.id.action_edit_contact);
							{
								// Hide create contacts button
								final ImageButton newContactsButton = (ImageButton) findViewById(R.id.new_contacts_button);
								newContactsButton.setVisibility(View.GONE);
								// Hide contacts search field
								final EditText searchContactsField = (EditText) findViewById(R.id.searchContacts);
								searchContactsField.setVisibility(View.GONE);
								// Hide search contacts button
								final ImageButton searchContactsButton = (ImageButton) findViewById(R.id.search_contacts_button);
								searchContactsButton.setVisibility(View.GONE);
								// Set the contacts search button invisible
								searchContactsShown = false;
							}
						}
					});
				}
			}
		} else if (requestCode == 30206) {
			// Same handling for request code 30206, but it runs directly instead of through
			// runOnUiThread and leaves searchContactsShown as it was.
			if (resultCode == Activity.RESULT_OK) {
				final CustomerFragment customerFragment = (CustomerFragment) getFragmentManager().findFragmentByTag("CustomerFragment");
				if (customerFragment != null) {
					Uri uri = intent.getData();
					customerFragment.getCustomer().setContactUri(uri.toString());
					customerFragment.reloadContacts();
					showMenuItem(R.id.action_edit_contact);
					{
						// Hide create contacts button
						final ImageButton newContactsButton = (ImageButton) findViewById(R.id.new_contacts_button);
						newContactsButton.setVisibility(View.GONE);
						// Hide contacts search field
						final EditText searchContactsField = (EditText) findViewById(R.id.searchContacts);
						searchContactsField.setVisibility(View.GONE);
						// Hide search contacts button
						final ImageButton searchContactsButton = (ImageButton) findViewById(R.id.search_contacts_button);
						searchContactsButton.setVisibility(View.GONE);
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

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

		CustomerFragment customerFragment;
		// -1 means "no customer". A missing id reads as 0 from getLong and is mapped to -1, so
		// CustomerFragment.newInstance receives either a stored id or -1.
		Long customerId = (long) -1;
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Check if an id was passed to this activity
				customerId = bundle.getLong("id");
				if (customerId == 0) {
					customerId = (long) -1;
				}
				if (bundle.getInt("calledFromInvoice") == 1) {
					calledFromInvoice = true;
				}
			}
		}
		/**
		 * If two panes get shown this activity does not have to do anything.
		 * Just close this activity (in onCreate as the first action) and return
		 * to the invoice.
		 */
		if (getResources().getBoolean(R.bool.has_two_panes)) {
			finish();
		} else {
			// Looked up by the same tag the add transaction below uses, so after a configuration
			// change the restored fragment is reused and no duplicate is added.
			customerFragment = (CustomerFragment) getFragmentManager().findFragmentByTag("CustomerFragment");
			if (customerFragment == null) {
				// Create new fragment with selected customerID
				customerFragment = CustomerFragment.newInstance(customerId);
			}

			if (!customerFragment.isAdded()) {
				// Only add the fragment if not added before
				getFragmentManager().beginTransaction().add(android.R.id.content, customerFragment, "CustomerFragment").commit();
			}
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.optionsMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.customer_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Opens the system editor for a new contact. The finishActivityOnSaveCompleted extra makes the
	 * editor close after saving, so control comes back through onActivityResult with request code
	 * 30205. Nothing happens when no CustomerFragment is present, because there is no customer to
	 * link.
	 */
	public void onNewContactClick(View v) {
		final CustomerFragment customerFragment = (CustomerFragment) getFragmentManager().findFragmentByTag("CustomerFragment");
		if (customerFragment != null) {
			Intent newContactIntent = new Intent(android.provider.ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
			newContactIntent.putExtra("finishActivityOnSaveCompleted", true);
			startActivityForResult(newContactIntent, 30205);
		}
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
				Intent intent = new Intent(CustomerActivity.this, HelpActivity.class);
				intent.putExtra("topic", "customer");
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The contacts permission is asked for the fragment, whose answer it handles.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		CustomerFragment customerFragment = (CustomerFragment) getFragmentManager().findFragmentByTag("CustomerFragment");
		if (customerFragment != null) {
			customerFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// show demo mode in actionbar subtitle
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true: the demo subtitle shows until prefs_demo is stored as false, and it is
		// checked again on every resume.
		if (prefs.getBoolean("prefs_demo", true)) {
			getActionBar().setSubtitle(getString(R.string.demo_mode));
		} else {
			getActionBar().setSubtitle(null);
		}
	}

	/**
	 * Reads the text of the searchContacts field, which shares a parent view with the clicked
	 * button. The text is passed to the fragment's startContactSearch unchanged, even when it is
	 * empty.
	 */
	public void onSearchContactsClick(View v) {
		View view = (View) v.getParent();
		EditText searchContactsField = (EditText) view.findViewById(R.id.searchContacts);
		String searchString = searchContactsField.getText().toString();
		CustomerFragment customerFragment = (CustomerFragment) getFragmentManager().findFragmentByTag("CustomerFragment");
		customerFragment.startContactSearch(searchString);
	}

}
