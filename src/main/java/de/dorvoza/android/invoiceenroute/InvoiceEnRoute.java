/*
 * The main screen and the parent of every other screen. It shows one category at a time (quotes,
 * invoices, customers, articles or text blocks) in HeadlineListFragment, with the summary line the
 * adapter reports, the prefixed search, the sort orders and the multi-delete of the list. A row's
 * status icon opens the status list of that document; a tap on a row or "new" opens the
 * category's editor, on a tablet in the detail pane beside the list, whose form's click targets
 * and contact results are then handled here. The options menu starts the screens that hang off
 * the main screen, the purchase screen among them, whose choice goes to the app store.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormatSymbols;
import java.util.List;

import de.dorvoza.android.invoiceenroute.billing.BillingSecurity;
import standin.AppStoreBilling;

public class InvoiceEnRoute extends Activity implements InvoiceEditListener,
        HeadlineListFragment.ItemSelectedListener, HeadlinesAdapter.SummaryListener,
        SearchView.OnQueryTextListener {

    /**
     * Sort preference of each category, in category order, with its default.
     */
    private static final String[] SORT_KEYS = {"prefs_sort_quotes", "prefs_sort_invoices",
            "prefs_sort_customers", "prefs_sort_articles", "prefs_sort_textblocks"};
    private static final int REQUEST_PURCHASE = 30300;
    private static final int[] SORT_DEFAULTS = {1, 1, 0, 0, 0};
    private static final int[] SORT_ARRAYS = {R.array.sort_documents_array, R.array.sort_documents_array,
            R.array.sort_customers_array, R.array.sort_articles_array, R.array.sort_textblocks_array};

    HeadlineListFragment headlinesFragment;
    private Menu optionsMenu;
    private Object selectedObject;
    // 0 = quotes, 1 = invoices, 2 = customers, 3 = articles, 4 = text blocks
    private int category;

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public Object getSelectedObject() {
        return selectedObject;
    }

    public void setSelectedObject(Object selectedObject) {
        this.selectedObject = selectedObject;
    }

    public void hideMenuItem(int id) {
        if (optionsMenu != null) {
            optionsMenu.findItem(id).setVisible(false);
        }
    }

    public void showMenuItem(int id) {
        if (optionsMenu != null) {
            optionsMenu.findItem(id).setVisible(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        headlinesFragment = (HeadlineListFragment) getFragmentManager().findFragmentById(R.id.headlines);
        headlinesFragment.setAdapterListener(this);
        headlinesFragment.setItemClickListener(this);

        category = PreferenceManager.getDefaultSharedPreferences(this).getInt("prefs_selected_category", 0);
        Spinner categories = (Spinner) findViewById(R.id.category);
        categories.setSelection(category);
        categories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                category = position;
                selectedObject = null;
                PreferenceManager.getDefaultSharedPreferences(InvoiceEnRoute.this).edit()
                        .putInt("prefs_selected_category", position).apply();
                headlinesFragment.adapter.clearMatchedFields();
                headlinesFragment.setCategory(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment detail = getFragmentManager().findFragmentById(R.id.detail);
        switch (item.getItemId()) {
            case R.id.action_new:
                selectedObject = null;
                openEditor(null);
                return true;
            case R.id.action_cancel:
                ((CustomerFragment) detail).markSkipPauseSave();
                // fall through: the pane closes without saving
            case R.id.action_accept:
                // The editor saves itself when it pauses as the pane closes; the list then loads
                // anew after that save.
                closeDetailPane();
                headlinesFragment.setCategory(category);
                hideMenuItem(R.id.action_accept);
                hideMenuItem(R.id.action_cancel);
                showMenuItem(R.id.action_search);
                return true;
            case R.id.action_new_invoice_from_quote:
                InvoiceFragment quoteFragment = (InvoiceFragment) detail;
                quoteFragment.saveInvoice(false);
                showInDetailPane(InvoiceFragment.newInstanceFromQuote(
                        getString(R.string.db_invoice), quoteFragment.getInvoice().getId()), "InvoiceFragment");
                return true;
            case R.id.action_sort:
                showSortDialog();
                return true;
            case R.id.action_overview_invoices:
                showInPaneOrScreen(EmptyDetailFragment.newInstance(R.layout.empty_invoice_form),
                        "EmptyDetailFragment", InvoiceOverviewActivity.class);
                return true;
            case R.id.action_overview_quotes:
                showInPaneOrScreen(EmptyDetailFragment.newInstance(R.layout.empty_quote_form),
                        "EmptyDetailFragment", QuoteOverviewActivity.class);
                return true;
            case R.id.action_time_tracking:
                showInPaneOrScreen(new TimeEntryFragment(), "TimeEntryFragment", TimeTrackingActivity.class);
                return true;
            case R.id.action_purchase:
                List<String> owned = AppStoreBilling.ownedProducts();
                startActivityForResult(new Intent(this, PurchaseActivity.class)
                        .putExtra("inventory", AppStoreBilling.products())
                        .putExtra("hasPremium", owned.contains("premium"))
                        .putExtra("hasSubscriptionMonthly", owned.contains("subscription_monthly"))
                        .putExtra("hasSubscriptionYearly", owned.contains("subscription_yearly")), REQUEST_PURCHASE);
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_help:
                showHelp("intro");
                return true;
            case R.id.action_whatsnew:
                showHelp("whatsnew");
                return true;
            case R.id.action_privacy:
                showHelp("privacy");
                return true;
            case R.id.action_about:
                showAboutDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText.isEmpty()) {
            headlinesFragment.adapter.clearMatchedFields();
        }
        headlinesFragment.adapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public void onSummaryChanged(String text) {
        ((TextView) findViewById(R.id.summary)).setText(text);
    }

    @Override
    public void onItemSelected(Object data) {
        selectedObject = data;
        openEditor(data);
    }

    /**
     * Opens the category's editor on the given record, or on a new one when it is null: in the
     * detail pane on a tablet, else as a screen of its own.
     */
    private void openEditor(Object record) {
        long id = -1L;
        Intent intent;
        Fragment fragment;
        String tag;
        if (category == 0 || category == 1) {
            String type = getString(category == 0 ? R.string.db_quote : R.string.db_invoice);
            if (record != null) {
                id = ((Document) record).getId();
            }
            intent = new Intent(this, InvoiceActivity.class).putExtra("type", type);
            fragment = record == null ? InvoiceFragment.newInstanceForType(type) : InvoiceFragment.newInstanceWithId(id, type);
            tag = "InvoiceFragment";
        } else if (category == 2) {
            if (record != null) {
                id = ((CustomerItem) record).getRowId();
            }
            intent = new Intent(this, CustomerActivity.class);
            fragment = CustomerFragment.newInstance(id);
            tag = "CustomerFragment";
        } else if (category == 3) {
            if (record != null) {
                id = ((Article) record).getId();
            }
            intent = new Intent(this, ArticleActivity.class);
            fragment = ArticleFragment.newInstance(id);
            tag = "ArticleFragment";
        } else {
            if (record != null) {
                id = ((TextBlock) record).getId();
            }
            intent = new Intent(this, TextBlockActivity.class);
            fragment = TextBlockFragment.newInstance(id);
            tag = "TextBlockFragment";
        }
        if (getResources().getBoolean(R.bool.has_two_panes)) {
            showInDetailPane(fragment, tag);
        } else {
            if (id >= 0L) {
                intent.putExtra("id", id);
            }
            startActivity(intent);
        }
    }

    /**
     * Puts the form into the detail pane. The open form leaves first, so that it saves its own
     * fields into its own record before the next form, whose fields share their ids, comes up.
     */
    private void showInDetailPane(Fragment fragment, String tag) {
        closeDetailPane();
        getFragmentManager().beginTransaction().add(R.id.detail, fragment, tag).commit();
    }

    /**
     * The overviews and time tracking go into the detail pane, as their screens finish at once
     * where there are two panes; elsewhere their screens start.
     */
    private void showInPaneOrScreen(Fragment fragment, String tag, Class<?> screen) {
        if (getResources().getBoolean(R.bool.has_two_panes)) {
            showInDetailPane(fragment, tag);
        } else {
            startActivity(new Intent(this, screen));
        }
    }

    private void closeDetailPane() {
        Fragment detail = getFragmentManager().findFragmentById(R.id.detail);
        if (detail != null) {
            getFragmentManager().beginTransaction().remove(detail).commit();
            getFragmentManager().executePendingTransactions();
        }
    }

    /**
     * A document was saved from the list or the detail pane: the list shows it anew.
     */
    @Override
    public void onInvoiceEdited(long rowId) {
        headlinesFragment.onRefresh();
    }

    /**
     * Click target of a list row's status icon, whose labelFor holds the document id. Only
     * quotes and invoices have a status.
     */
    public void onStatusIconClick(View v) {
        if (category == 0 || category == 1) {
            StatusAdapter<String> statusAdapter = new StatusAdapter<String>(this, R.layout.status_row, category);
            statusAdapter.addAll(getResources().getStringArray(
                    category == 0 ? R.array.status_array_quote : R.array.status_array_invoice));
            String type = getString(category == 0 ? R.string.db_quote : R.string.db_invoice);
            char currency = DecimalFormatSymbols.getInstance().getCurrencySymbol().charAt(0);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.status)
                    .setAdapter(statusAdapter, new StatusChangeListener(this, statusAdapter, this, type, v, currency))
                    .show();
        }
    }

    /**
     * The pane's form asks with one of its views and gets the date; a list row's status change
     * asks with none, having pointed the picker at that row's invoice.
     */
    public void showPaidDatePickerDialog(View v) {
        DatePickerFragment picker = new DatePickerFragment();
        if (v != null) {
            picker.setListener((InvoiceFragment) getFragmentManager().findFragmentById(R.id.detail));
        }
        picker.show(getFragmentManager(), "paidDatePicker");
    }

    // Click targets of the forms in the detail pane, as their own screens have them.

    public void showInvoiceDatePickerDialog(View v) {
        new InvoiceDatePickerFragment().show(getFragmentManager(), "invoiceDatePicker");
    }

    public void showDueDatePickerDialog(View v) {
        new DueDateDialog().show(getFragmentManager(), "dueDatePicker");
    }

    public void showSupplyDatePickerDialog(View v) {
        new SupplyDateDialog().show(getFragmentManager(), "supplyDatePicker");
    }

    public void removePaidDate(View v) {
        ((TextView) findViewById(R.id.setPaidDate)).setText(R.string.not_paid);
    }

    public void onTopLinearLayoutClick(View view) {
        if (BillingSecurity.getInstance().editingLocked) {
            Toast.makeText(this, R.string.for_editing_please_change_status, Toast.LENGTH_LONG).show();
        }
    }

    public void onNewContactClick(View v) {
        Intent newContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
        newContactIntent.putExtra("finishActivityOnSaveCompleted", true);
        startActivityForResult(newContactIntent, 30205);
    }

    public void onSearchContactsClick(View v) {
        String searchString = ((EditText) findViewById(R.id.searchContacts)).getText().toString();
        ((CustomerFragment) getFragmentManager().findFragmentByTag("CustomerFragment")).startContactSearch(searchString);
    }

    /**
     * The product chosen on the purchase screen goes to the app store, whose answer is shown. The
     * contact made by "new contact" in the detail pane is linked to the customer there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_PURCHASE && resultCode == RESULT_OK) {
            Toast.makeText(this, AppStoreBilling.purchase(intent.getStringExtra("result")).getMessage(),
                    Toast.LENGTH_LONG).show();
        }
        CustomerFragment customerFragment = (CustomerFragment) getFragmentManager().findFragmentByTag("CustomerFragment");
        if (requestCode == 30205 && resultCode == RESULT_OK && customerFragment != null) {
            customerFragment.getCustomer().setContactUri(intent.getData().toString());
            customerFragment.reloadContacts();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The contacts permission is asked for the customer form in the detail pane, whose answer it
     * handles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CustomerFragment customerFragment = (CustomerFragment) getFragmentManager().findFragmentByTag("CustomerFragment");
        if (customerFragment != null) {
            customerFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showSortDialog() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String key = SORT_KEYS[category];
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_sort)
                .setSingleChoiceItems(SORT_ARRAYS[category], prefs.getInt(key, SORT_DEFAULTS[category]),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().putInt(key, which).apply();
                                headlinesFragment.adapter.sortItems();
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    private void showHelp(String topic) {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("topic", topic);
        startActivity(intent);
    }

    private void showAboutDialog() {
        View about = getLayoutInflater().inflate(R.layout.about, null, false);
        try {
            ((TextView) about.findViewById(R.id.versionName)).setText(
                    "Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Without the package info the dialog opens without a version line.
        }
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.app_name)
                .setView(about)
                .show();
    }
}
