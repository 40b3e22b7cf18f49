/*
 * Hosts an InvoiceFragment for an invoice or a quote on single-pane devices and runs its
 * action-bar commands. onCreate reads the id, quoteId and type extras. It either reattaches a
 * fragment already held under the "InvoiceFragment" or "QuoteFragment" tag, or creates one that
 * loads an invoice, converts a quote or starts an empty document. The PDF menu handlers always
 * save the fragment's invoice first. They then either build a PDF under a file name made from the
 * title and number, or reuse the stored file under filesDir/pdfs, asking before regenerating a
 * missing one. The remaining public methods are layout click targets that open date pickers or
 * change the paid date.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.app.Activity;

import androidx.core.app.NavUtils;

import java.io.File;

import de.dorvoza.android.invoiceenroute.billing.BillingSecurity;

public class InvoiceActivity extends Activity {

	/**
	 * Kept from onCreateOptionsMenu so hideMenuItem and showMenuItem can change visibility later;
	 * both do nothing while it is still null.
	 */
	private Menu optionsMenu;

	public void hideMenuItem(int id) {
		if (optionsMenu != null) {
			MenuItem menuItem = optionsMenu.findItem(id);
			menuItem.setVisible(false);
		}
	}

	public void showMenuItem(int id) {
		if (optionsMenu != null) {
			MenuItem menuItem = optionsMenu.findItem(id);
			menuItem.setVisible(true);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		NavUtils.navigateUpFromSameTask(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String invoiceType = null;
		// -1 means "no invoice" and 0 means "no quote". getLong returns 0 for a missing key, so
		// only the invoice id needs remapping.
		Long invoiceId = (long) -1;
		Long quoteId = (long) 0;
		// Check if an id was passed to this activity
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Check if an id was passed to this activity
				invoiceId = bundle.getLong("id");
				quoteId = bundle.getLong("quoteId");
				if (invoiceId == 0) {
					invoiceId = (long) -1;
				}
				invoiceType = bundle.getString("type");
			}
		}
		getResources().getBoolean(R.bool.lollipopOrAbove);
		/**
		 * If two panes get shown this activity does not have to do anything.
		 * Just close this activity (in onCreate as the first action) and return
		 * to the invoice calling activity.
		 */
		if (getResources().getBoolean(R.bool.has_two_panes)) {
			finish();
		} else {
			// Type was received - create quote or invoice in this activity
			String tag;
			// Any type other than the quote type, including a missing one, is treated as an
			// invoice and gets the "InvoiceFragment" tag.
			if (invoiceType != null && invoiceType.equals(getString(R.string.db_quote))) {
				tag = "QuoteFragment";
			} else {
				tag = "InvoiceFragment";
			}
			// Creation order: an id of 0 or more loads that invoice; otherwise a non-zero quoteId
			// builds a new invoice from the quote; otherwise an empty document of the given type
			// is started. The extras sent by action_new_invoice_from_quote (type db_invoice,
			// quoteId 42, no id) give invoiceId -1 and so take the quote branch.
			InvoiceFragment invoiceFragment;
			// Check if there is already a fragment in memory with same tag. Then we don't need to create a new fragment.
			invoiceFragment = (InvoiceFragment) getFragmentManager().findFragmentByTag(tag);
			// A fragment restored under the same tag is only attached again, so recreation does
			// not stack a second fragment over the first.
			if (invoiceFragment != null) {
				// Attach the existing fragment
				getFragmentManager().beginTransaction().attach(invoiceFragment).commit();
			} else {
				// Create a new fragment
				if (invoiceId >= 0) {
					// Load the existing invoice
					invoiceFragment = InvoiceFragment.newInstanceWithId(invoiceId, invoiceType);
				} else if (quoteId != 0) {
					// Create a new invoice from the quote
					invoiceFragment = InvoiceFragment.newInstanceFromQuote(invoiceType, quoteId);
				} else {
					// Create a new invoice
					invoiceFragment = InvoiceFragment.newInstanceForType(invoiceType);
				}
				getFragmentManager().beginTransaction().add(android.R.id.content, invoiceFragment, tag).commit();
			}
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		// Inflate the action bar items
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.invoice_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle actionbar item clicks
		boolean accepted;

		// Looked up by container rather than by tag, so it finds the invoice fragment or the quote
		// fragment alike.
		InvoiceFragment invoiceFragment = (InvoiceFragment) getFragmentManager().findFragmentById(android.R.id.content);
		switch (item.getItemId()) {

			// Called when the quote should be saved as invoice
			case R.id.action_new_invoice_from_quote:
				if (invoiceFragment != null) {
					// Save quote (and bill records) before the quote can be read from db again and the quote id has to be known
					invoiceFragment.saveInvoice(false);
					// The save runs first so the quote has its database id, which is passed as
					// quoteId to a new InvoiceActivity.
					Document quote = invoiceFragment.getInvoice();
					// Call InvoiceActivity to start the invoice fragment, quoteId information will be transferred
					// Create an intent to start the invoice activity
					Intent invoiceIntent = new Intent(InvoiceActivity.this, InvoiceActivity.class);
					// Set the invoice type info for the invoice fragment
					invoiceIntent.putExtra("type", getString(R.string.db_invoice));
					// Set the quote id info so a quote can be saved with a new number
					invoiceIntent.putExtra("quoteId", quote.getId());
					startActivity(invoiceIntent);
				}
				accepted = true;
				break;
			case R.id.action_create_pdf:
				if (invoiceFragment != null) {
					// Save invoice (and bill records) before the shown invoice can be read from db again and the invoice id has to be known
					invoiceFragment.saveInvoice(false);

					// Get the current invoice values from invoice fragment
					Document invoice = invoiceFragment.getInvoice();
					// A final Invoice built from the current one, so the dialog listener below can
					// capture it.
					final Document invoiceCopy = new Document(invoice);

					// Used only through generatePdf and openStoredPdf. The third argument is 1 for
					// an invoice and 0 for a quote; the fourth is 0 here and 1 in the send branch.
					final PdfActivity pdfActivity = new PdfActivity();
					// A new file is built when getStatus equals the ordinal of CHANGES_REQUIRED
					// or NEW, or when no file name has been stored yet; otherwise the stored file
					// is reused.
					if (invoice.getStatus() == StatusAdapter.InvoiceStatus.CHANGES_REQUIRED.ordinal() || invoice.getStatus() == StatusAdapter.InvoiceStatus.NEW.ordinal() || (invoice.getFileName() == null) || (invoice.getFileName().isEmpty())) {
						// Pdf has to be newly calculated, so do not search for an existing file
						// Create a document number using the invoice title and the number of invoice
						String documentFileName;
						// Example: invoice number R/17 gives the invoice label followed by
						// "_R/17.pdf". The replace below turns this into "_R_17.pdf", because a
						// slash would be read as a directory separator inside pdfs.
						if (invoice.getType().equals(getString(R.string.db_invoice))) {
							documentFileName = getString(R.string.invoice) + "_" + invoice.getNumber() + ".pdf";
						} else {
							documentFileName = getString(R.string.quote) + "_" + invoice.getNumber() + ".pdf";
						}
						// Replace / in documentFileName by _
						documentFileName = documentFileName.replace('/', '_');
						// Store pdf file name in invoice - can be used to get this file again if not changed / recalculated
						invoice.setFileName(documentFileName);
						// The name is saved before generatePdf runs, so a later request finds the
						// reference and reopens the file instead of rebuilding it.
						invoiceFragment.setInvoice(invoice);
						invoiceFragment.saveInvoice(false);
						pdfActivity.generatePdf(InvoiceActivity.this, invoice.getId(), invoice.getType().equals(getString(R.string.db_invoice)) ? 1 : 0, 0, documentFileName);
					} else {
						// Invoice reference exists, so search for file and show pdf directly
						// Calculate file directory and filename string
						File dir = new File(this.getFilesDir(), "pdfs");
						// Resolved as filesDir/pdfs/<reference>; the dialog below appears only
						// when that file is missing.
						File file = new File(dir, invoice.getFileName());
						if (file.exists()) {
							pdfActivity.openStoredPdf(InvoiceActivity.this, invoice.getId(), invoice.getType().equals(getString(R.string.db_invoice)) ? 1 : 0, 0, invoice.getFileName());
						} else {
							// Create "no pdf found on device" alert dialog and ask user if new pdf should be recreated
							final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
							alertDialog.setTitle(R.string.pdf_not_found);
							alertDialog.setMessage(getString(R.string.create_new_pdf));
							alertDialog.setNegativeButton(getString(android.R.string.cancel), null);
							// OK rebuilds the PDF under the stored reference name; cancel just
							// closes the dialog.
							alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Toast.makeText(InvoiceActivity.this, getString(R.string.creating_new_pdf), Toast.LENGTH_LONG).show();
									// Create the pdf again and show it
									pdfActivity.generatePdf(InvoiceActivity.this, invoiceCopy.getId(), invoiceCopy.getType().equals(getString(R.string.db_invoice)) ? 1 : 0, 0, invoiceCopy.getFileName());
								}
							});
							alertDialog.create().show();
						}
					}
				}
				accepted = true;
				break;
			case R.id.action_send_pdf:
				if (invoiceFragment != null) {
					// Save invoice (and bill records) before the shown invoice can be read from db ( again) and the invoice id has to be known
					invoiceFragment.saveInvoice(false);

					// Get the current invoice values from invoice fragment
					Document invoice = invoiceFragment.getInvoice();
					final Document invoiceCopy = new Document(invoice);

					final PdfActivity pdfActivity = new PdfActivity();
					// Same rule as the create branch; the only difference is the fourth argument
					// to generatePdf or openStoredPdf, 1 instead of 0.
					if (invoice.getStatus() == StatusAdapter.InvoiceStatus.CHANGES_REQUIRED.ordinal() || invoice.getStatus() == StatusAdapter.InvoiceStatus.NEW.ordinal() || (invoice.getFileName() == null) || (invoice.getFileName().isEmpty())) {
						// Pdf has to be newly calculated, so do not search for an existing file
						String documentFileName;
						if (invoice.getType().equals(getString(R.string.db_invoice))) {
							documentFileName = getString(R.string.invoice) + "_" + invoice.getNumber() + ".pdf";
						} else {
							documentFileName = getString(R.string.quote) + "_" + invoice.getNumber() + ".pdf";
						}
						// Replace / in documentFileName by _
						documentFileName = documentFileName.replace('/', '_');
						// Store pdf file name in invoice - can be used to get this file again if not changed / recalculated
						invoice.setFileName(documentFileName);
						// Store invoice again (needed to save pdf filename and than the invoice again before creating the pdf)
						invoiceFragment.setInvoice(invoice);
						invoiceFragment.saveInvoice(false);
						pdfActivity.generatePdf(InvoiceActivity.this, invoice.getId(), invoice.getType().equals(getString(R.string.db_invoice)) ? 1 : 0, 1, documentFileName);
					} else {
						// Invoice reference exists, so search for file and send pdf directly
						// Calculate file directory and filename string
						File dir = new File(this.getFilesDir(), "pdfs");
						File file = new File(dir, invoice.getFileName());
						// Check if exist pdf that matches invoiceNumber
						if (file.exists()) {
							// Send the stored pdf
							pdfActivity.openStoredPdf(InvoiceActivity.this, invoice.getId(), invoice.getType().equals(getString(R.string.db_invoice)) ? 1 : 0, 1, invoice.getFileName());
						} else {
							// Create "no pdf found on device" alert dialog and ask user if new pdf should be recreated
							final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
							alertDialog.setTitle(R.string.pdf_not_found);
							alertDialog.setMessage(getString(R.string.create_new_pdf));
							alertDialog.setNegativeButton(getString(android.R.string.cancel), null);
							alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Toast.makeText(InvoiceActivity.this, getString(R.string.creating_new_pdf), Toast.LENGTH_LONG).show();
									// Create the pdf again and send it
									pdfActivity.generatePdf(InvoiceActivity.this, invoiceCopy.getId(), invoiceCopy.getType().equals(getString(R.string.db_invoice)) ? 1 : 0, 1, invoiceCopy.getFileName());
								}
							});
							alertDialog.create().show();
						}
					}
				}
				accepted = true;
				break;
			// Called when help item is selected
			case R.id.action_help:
				Intent intent = new Intent(InvoiceActivity.this, HelpActivity.class);
				// The help topic follows the document title: "invoice" for the invoice title and
				// "quote" for anything else.
				if (invoiceFragment.getInvoice().getType().equals(getString(R.string.db_invoice))) {
					intent.putExtra("topic", "invoice");
				} else {
					intent.putExtra("topic", "quote");
				}
				startActivity(intent);
				accepted = true;
				break;
			// Called when the home button is selected
			case android.R.id.home:
				// This ID represents the Home or Up button. In the case of this
				// activity, the Up button is shown. Use NavUtils to allow users
				// to navigate up one level in the application structure.
				NavUtils.navigateUpFromSameTask(this);
				accepted = true;
				break;
			default:
				accepted = super.onOptionsItemSelected(item);
				break;
		}
		return accepted;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// show demo mode in actionbar subtitle
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true, so the demo subtitle shows until prefs_demo is stored as false.
		if (prefs.getBoolean("prefs_demo", true)) {
			getActionBar().setSubtitle(getString(R.string.demo_mode));
		} else {
			getActionBar().setSubtitle(null);
		}
		// Runs the transactions committed in onCreate right away, so the fragment is in place by
		// the time the activity is resumed.
		getFragmentManager().executePendingTransactions();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void onTopLinearLayoutClick(View view) {
		// Only a toast is shown, and only while the shared BillingSecurity instance has
		// editingLocked set.
		if (BillingSecurity.getInstance().editingLocked) {
			Toast.makeText(this, R.string.for_editing_please_change_status, Toast.LENGTH_LONG).show();
		}
	}

	public void removePaidDate(View v) {
		// Get the invoice fragment
		InvoiceFragment invoiceFragment = (InvoiceFragment) getFragmentManager().findFragmentByTag("InvoiceFragment");
		if (invoiceFragment != null) {
			TextView paidDateView = (TextView) findViewById(R.id.setPaidDate);
			if (paidDateView != null) {
				paidDateView.setText(R.string.not_paid);
			}
		}
	}

	public void showDueDatePickerDialog(View v) {
		// Each picker is shown as a dialog fragment under its own tag in this activity's fragment
		// manager.
		DialogFragment newFragment = new DueDateDialog();
		newFragment.show(getFragmentManager(), "dueDatePicker");
	}

	public void showInvoiceDatePickerDialog(View v) {
		DialogFragment newFragment = new InvoiceDatePickerFragment();
		newFragment.show(getFragmentManager(), "invoiceDatePicker");
	}

	public void showPaidDatePickerDialog(View v) {
		DialogFragment newFragment = new DatePickerFragment();
		newFragment.show(getFragmentManager(), "paidDatePicker");
	}

	public void showSupplyDatePickerDialog(View v) {
		DialogFragment newFragment = new SupplyDateDialog();
		newFragment.show(getFragmentManager(), "supplyDatePicker");
	}

}
