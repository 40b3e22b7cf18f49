/*
 * Edits one customer record in a form and can keep chosen fields in step with an entry in the
 * device's contacts. The customer comes from AddressStore, either at once or through a change
 * callback. populateFields copies it into views looked up through the activity, and saveCustomer
 * reads those views back into a fresh item and stores it. A contact is linked by storing its
 * lookup URI in the item's contactUri property. reloadContacts then runs five cursor loaders, and
 * onLoadFinished either merges their rows into the item or offers them in chained chooser dialogs,
 * while a bit mask in the flags property records which fields are typed by hand.
 */
package de.dorvoza.android.invoiceenroute;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.dorvoza.android.invoiceenroute.billing.BillingSecurity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment is its own loader callback and its own AddressStore change listener. All of its
 * state lives in the fields below and is shared by lifecycle callbacks, loader results and dialog
 * click handlers, all of which the framework delivers on the main thread.
 */
public class CustomerFragment extends Fragment implements AddressStore.ChangeListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The record being edited. It is null until onCreate finds it or onChanged delivers it, and
     * saveCustomer replaces it with the stored copy. Many methods dereference it without a check,
     * so they must not run before it is set.
     */
    CustomerItem customer = null;
    /**
     * False when the has_two_panes resource is true. onCreateView uses it to decide whether the
     * form replaces the activity layout or is inflated into the container.
     */
    boolean singlePane=true;
    /**
     * Holds the result of the last comparison in saveCustomer between the form and the current
     * record, and is reset to false once the record is written.
     */
    boolean customerDirty = false;
    /**
     * Set when all five contact data loaders have finished. It makes the next saveCustomer write
     * even when the form equals the record, and saveCustomer clears it again.
     */
    boolean contactsLoaded = false;
    /**
     * Set in onCreate for id -1. populateFields then sees no customer, generates the next free
     * customer id once, and creates an empty item.
     */
    boolean newCustomerPending = false;
    /**
     * Also set for id -1. It makes onActivityCreated wire up the contact search box, and makes
     * onPrepareOptionsMenu start in sync mode while no contact is linked.
     */
    boolean searchMode = false;
    /**
     * One-shot flag that onPause consumes to skip its automatic save.
     */
    boolean skipPauseSave = false;
    /**
     * Text matched by the contact search loader as a LIKE substring, set by startContactSearch.
     */
    private String searchQuery = "";
    /**
     * Captured in onCreateOptionsMenu. hideMenuItem and showMenuItem do nothing before it is set.
     */
    private Menu optionsMenu;
    /**
     * These counters are zeroed by reloadContacts and startContactSearch and raised in
     * onCreateLoader and onLoadFinished. The contact-sync finish step runs only when both equal
     * five, which is the number of data loaders reloadContacts starts.
     */
    int loaderStarts = 0;
    int loaderFinishes = 0;
    /**
     * Lookup URI set aside when sync is switched off, so that switching sync on again relinks the
     * same contact without a new search.
     */
    String savedLookupUri = "";
    /**
     * Contact URI from an activity result that arrived while the customer was still loading.
     * onChanged applies it and then clears it.
     */
    String pendingUri = "";
    /**
     * True from startContactSearch until the search loader's first result is handled. Later
     * deliveries of that cursor, for example after the contacts change, do not reopen the picker.
     */
    boolean pickingContact = false;
    long pendingId = -3l; // -3 means no load is pending
    /**
     * Last known state of the contacts permission. While it is true, onPrepareOptionsMenu skips
     * reloadContacts, so a menu refresh does not request the permission again.
     */
    boolean permissionDenied = false;

    /**
     * One list per data kind that offered several candidates and had no label chosen earlier. Each
     * list becomes a chooser dialog once all loaders have finished, and reloadContacts replaces
     * the whole collection with an empty one before the loaders start.
     */
    ArrayList<ArrayList<ContactEntry>> contactSections;

    /**
     * Returns true only when READ_CONTACTS is already granted. Otherwise it requests the
     * permission, first showing an explanation dialog when the platform says one is due, and
     * returns false. Callers then must not start their loaders; the matching case in
     * onRequestPermissionsResult, keyed by the same requestCode, starts them once the user grants.
     */
    private boolean ensureContactPermission(final int requestCode) {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_CONTACTS)) {
                // The explanation dialog requests the permission both from its button and from its
                // cancel listener, so the request is made once whichever way the user leaves the
                // dialog.
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                dlgAlert.setMessage(getString(R.string.need_contact_permission));
                dlgAlert.setCancelable(true);
                dlgAlert.setNeutralButton(getString(R.string.cont), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.READ_CONTACTS},
                                requestCode);
                        dialog.dismiss();
                    }
                });
                dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface diag) {

                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.READ_CONTACTS},
                                requestCode);
                        diag.cancel();
                    }
                });

                dlgAlert.create().show();
                // The permission counts as denied until a grant comes back, so menu refreshes do
                // not call reloadContacts again in the meantime.
                permissionDenied = true;
                return false;

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_CONTACTS},
                        requestCode);
                permissionDenied = true;

                // The suppressToast flag on the BillingSecurity singleton silences exactly one
                // toast. It is cleared here so that the next denial shows the toast again.
                if (BillingSecurity.getInstance().suppressToast) {
                    BillingSecurity.getInstance().suppressToast = false;
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_contact_permission_granted), Toast.LENGTH_LONG).show();
                }
                return false;
            }
        } else {
            // A grant found here clears any earlier denial, so later menu refreshes go back to
            // reloading the contact.
            permissionDenied = false;
            return true;
        }

    }

    /**
     * Factory that stores the row id under the key "id", which onCreate reads. An id of -1 opens a
     * new customer in search mode.
     */
    public static CustomerFragment newInstance(long id) {
        Bundle b = new Bundle();
        b.putLong("id", id);
        CustomerFragment f = new CustomerFragment();
        f.setArguments(b);
        return f;
    }

    /**
     * Called by AddressStore when the asynchronous load started in onCreate completes. The
     * listener is removed first so that later changes do not run this again.
     */
    @Override
    public void onChanged() {
        AddressStore store = AddressStore.getInstance(getActivity());
        store.setChangeListener(null);
        // The record is fetched by the id parked in pendingId. A contact URI that arrived before
        // the record existed is applied afterwards, so it wins over the stored link.
        customer = store.getById(pendingId);
        if (!pendingUri.isEmpty()) {
            customer.setContactUri(pendingUri);
            pendingUri = "";
        }
        // Resetting the marker tells onActivityCreated that no load is outstanding; populateFields
        // then fills the form here.
        pendingId = -3l;
        populateFields();
    }

    /**
     * Lets the host skip the save in the very next onPause, and in that one only.
     */
    public void markSkipPauseSave() {
        skipPauseSave = true;
    }

    /**
     * Locks or unlocks the thirteen fields that can be synced from a contact. Customer id,
     * salutation and payment term are not touched and stay editable in both modes.
     */
    public void setFieldsEnabled(boolean enabled) {
        ((EditText) getActivity().findViewById(R.id.company)).setEnabled(enabled);
        ((EditText) getActivity().findViewById(R.id.addition)).setEnabled(enabled);
        ((EditText) getActivity().findViewById(R.id.title)).setEnabled(enabled);
        ((EditText) getActivity().findViewById(R.id.name)).setEnabled(enabled);
        ((EditText) getActivity().findViewById(R.id.firstName)).setEnabled(enabled);
        ((EditText) getActivity().findViewById(R.id.street)).setEnabled(enabled);
        ((EditText) getActivity().findViewById(R.id.plz)).setEnabled(enabled);
        ((EditText) getActivity().findViewById(R.id.city)).setEnabled(enabled);
        ((EditText) getActivity().findViewById(R.id.plz2)).setEnabled(enabled);
        ((EditText) getActivity().findViewById(R.id.country)).setEnabled(enabled);
        ((EditText) getActivity().findViewById(R.id.phone)).setEnabled(enabled);
        ((EditText) getActivity().findViewById(R.id.fax)).setEnabled(enabled);
        ((EditText) getActivity().findViewById(R.id.email)).setEnabled(enabled);
    }

    public CustomerItem getCustomer() {
        return customer;
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu.
     */
    public void hideMenuItem(int id) {
        if (optionsMenu != null)
            optionsMenu.findItem(id).setVisible(false);
    }

    /**
     * Returns the id with its trailing number raised by one and zero-padded to at least the old
     * digit count. If the number cannot be raised, it returns the input unchanged, and
     * populateFields treats an unchanged result as the signal to stop. Example: group 1 "K" and
     * group 2 "0099" give the format %04d and the result "K0100"; "999" gives "1000", because the
     * width is only a minimum.
     */
    String incrementCustomerId(String sCustomerId, Matcher matcher) {
        String sResult = sCustomerId;
        try {
            // Long.valueOf throws NumberFormatException for digit runs beyond the long range, such
            // as twenty nines. That case lands in the catch below, which shows the same toast.
            long c = Long.valueOf(matcher.group(2));
            // Long.MAX_VALUE itself cannot be raised without overflowing to a negative number, so
            // it is refused here.
            if (c < Long.MAX_VALUE) {
                // Padding with the old digit count keeps leading zeros, so "007" becomes "008" and
                // not "8".
                String fmtString = "%0" + matcher.group(2).length() + "d";
                sResult = matcher.group(1) + String.format(fmtString, c + 1);
            } else {
                // On refusal the id is returned unchanged; the toast is the only feedback the user
                // gets.
                Toast.makeText(getActivity(), R.string.number_too_large, Toast.LENGTH_LONG).show();
            }
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), R.string.number_too_large, Toast.LENGTH_LONG).show();
        }
        return sResult;
    }

    /**
     * With a customer present, copies it into the form, enabling and hinting each syncable field
     * only when its bit in the flags mask is set, which means the field is typed by hand. Each
     * field's sync checkbox shows the inverse of that bit. Without a customer, and only while a
     * new customer is pending, it creates the customer with the next free customer id.
     */
    void populateFields() {
        if (customer != null) {
            if (getActivity() != null) {
                EditText editText = (EditText) getActivity().findViewById(R.id.customer_id);
                editText.setText(customer.getCustomerId());
                editText = (EditText) getActivity().findViewById(R.id.company);
                editText.setText(customer.getCompany());
                // With bit 0x01 set, the company is typed by hand. With the bit clear, the company
                // comes from the linked contact, so the view is read-only and shows no hint.
                editText.setEnabled((customer.getFlags() & 0x01) == 0x01);
                editText.setHint((customer.getFlags() & 0x01) == 0x01 ? getString(R.string.company) : "");
                editText = (EditText) getActivity().findViewById(R.id.addition);
                editText.setText(customer.getAddition());
                editText.setEnabled((customer.getFlags() & 0x1000) == 0x1000);
                editText.setHint((customer.getFlags() & 0x1000) == 0x1000 ? getString(R.string.addition) : "");
                // Salutation has no sync bit and is never disabled here.
                editText = (EditText) getActivity().findViewById(R.id.salutation);
                editText.setText(customer.getSalutation());
                editText = (EditText) getActivity().findViewById(R.id.title);
                editText.setText(customer.getTitle());
                editText.setEnabled((customer.getFlags() & 0x02) == 0x02);
                editText.setHint((customer.getFlags() & 0x02) == 0x02 ? getString(R.string.title) : "");
                editText = (EditText) getActivity().findViewById(R.id.name);
                editText.setText(customer.getLastName());
                editText.setEnabled((customer.getFlags() & 0x04) == 0x04);
                editText.setHint((customer.getFlags() & 0x04) == 0x04 ? getString(R.string.name) : "");
                editText = (EditText) getActivity().findViewById(R.id.firstName);
                editText.setText(customer.getFirstName());
                editText.setEnabled((customer.getFlags() & 0x08) == 0x08);
                editText.setHint((customer.getFlags() & 0x08) == 0x08 ? getString(R.string.firstName) : "");
                editText = (EditText) getActivity().findViewById(R.id.street);
                editText.setText(customer.getStreet());
                editText.setEnabled((customer.getFlags() & 0x10) == 0x10);
                editText.setHint((customer.getFlags() & 0x10) == 0x10 ? getString(R.string.street_addr) : "");
                editText = (EditText) getActivity().findViewById(R.id.plz);
                editText.setText(customer.getPostalCode());
                editText.setEnabled((customer.getFlags() & 0x20) == 0x20);
                editText.setHint((customer.getFlags() & 0x20) == 0x20 ? getString(R.string.postcode) : "");
                editText = (EditText) getActivity().findViewById(R.id.city);
                editText.setText(customer.getCity());
                editText.setEnabled((customer.getFlags() & 0x40) == 0x40);
                editText.setHint((customer.getFlags() & 0x40) == 0x40 ? getString(R.string.city) : "");
                editText = (EditText) getActivity().findViewById(R.id.plz2);
                editText.setText(customer.getPostalCode2());
                editText.setEnabled((customer.getFlags() & 0x80) == 0x80);
                editText.setHint((customer.getFlags() & 0x80) == 0x80 ? getString(R.string.postcode2) : "");
                editText = (EditText) getActivity().findViewById(R.id.country);
                editText.setText(customer.getCountry());
                editText.setEnabled((customer.getFlags() & 0x100) == 0x100);
                editText.setHint((customer.getFlags() & 0x100) == 0x100 ? getString(R.string.country) : "");
                editText = (EditText) getActivity().findViewById(R.id.phone);
                editText.setText(customer.getPhone());
                editText.setEnabled((customer.getFlags() & 0x200) == 0x200);
                editText.setHint((customer.getFlags() & 0x200) == 0x200 ? getString(R.string.phone) : "");
                editText = (EditText) getActivity().findViewById(R.id.fax);
                editText.setText(customer.getFax());
                editText.setEnabled((customer.getFlags() & 0x400) == 0x400);
                editText.setHint((customer.getFlags() & 0x400) == 0x400 ? getString(R.string.fax) : "");
                editText = (EditText) getActivity().findViewById(R.id.email);
                editText.setText(customer.getEmail());
                editText.setEnabled((customer.getFlags() & 0x0800) == 0x0800);
                editText.setHint((customer.getFlags() & 0x0800) == 0x0800 ? getString(R.string.email) : "");
                editText = (EditText) getActivity().findViewById(R.id.payment_term);
                // Concatenating with an empty string turns the int into text; saveCustomer parses
                // it back.
                editText.setText("" + customer.getPaymentDays());

                // A checked box means the field is synced, the inverse of its bit. With a mask of
                // 0x01, for example, the company is manual and cbtextViewCompany is unchecked,
                // while every other box is checked.
                CheckBox checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextViewCompany);
                checkBox.setChecked((customer.getFlags() & 0x01) != 0x01);
                checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextViewAddition);
                checkBox.setChecked((customer.getFlags() & 0x1000) != 0x1000);
                checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextViewTitle);
                checkBox.setChecked((customer.getFlags() & 0x02) != 0x02);
                checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView2);
                checkBox.setChecked((customer.getFlags() & 0x04) != 0x04);
                checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView3);
                checkBox.setChecked((customer.getFlags() & 0x08) != 0x08);
                // The address button shows which contact address was chosen. That address label is
                // kept in the addressSyncLabel property and appended in upper case, so a label
                // "Home" gives the address caption followed by ": HOME".
                Button button = (Button) getActivity().findViewById(R.id.addressButton);
                if (!customer.getAddressSyncLabel().isEmpty())
                    button.setText(getString(R.string.address) + ": " + customer.getAddressSyncLabel().toUpperCase());
                checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView4);
                checkBox.setChecked((customer.getFlags() & 0x10) != 0x10);
                // Each synced address part shows the chosen address label after its caption.
                // bindCheckBoxes restores the plain caption when the box is unchecked.
                if (checkBox.isChecked() && !customer.getAddressSyncLabel().isEmpty())
                    checkBox.setText(getString(R.string.street_addr) + ": " + customer.getAddressSyncLabel().toUpperCase());
                CheckBox cbSplitStreet = (CheckBox) getActivity().findViewById(R.id.cbSplitStreet);
                // Bit 0x2000 has the opposite sense to the others: when set, the contact's street
                // field is split into street, postcode and city, and country.
                cbSplitStreet.setChecked((customer.getFlags() & 0x2000) == 0x2000);

                checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView5);
                checkBox.setChecked((customer.getFlags() & 0x20) != 0x20);
                if (checkBox.isChecked() && !customer.getAddressSyncLabel().isEmpty())
                    checkBox.setText(getString(R.string.postcode) + ": " + customer.getAddressSyncLabel().toUpperCase());
                checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView6);
                checkBox.setChecked((customer.getFlags() & 0x40) != 0x40);
                if (checkBox.isChecked() && !customer.getAddressSyncLabel().isEmpty())
                    checkBox.setText(getString(R.string.city) + ": " + customer.getAddressSyncLabel().toUpperCase());
                checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView52);
                checkBox.setChecked((customer.getFlags() & 0x80) != 0x80);
                if (checkBox.isChecked() && !customer.getAddressSyncLabel().isEmpty())
                    checkBox.setText(getString(R.string.postcode2) + ": " + customer.getAddressSyncLabel().toUpperCase());
                checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView62);
                checkBox.setChecked((customer.getFlags() & 0x100) != 0x100);
                if (checkBox.isChecked() && !customer.getAddressSyncLabel().isEmpty())
                    checkBox.setText(getString(R.string.country) + ": " + customer.getAddressSyncLabel().toUpperCase());
                checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView7);
                checkBox.setChecked((customer.getFlags() & 0x200) != 0x200);
                // Phone, fax and email captions use their own chosen labels.
                if (checkBox.isChecked() && !customer.getPhoneSyncLabel().isEmpty())
                    checkBox.setText(getString(R.string.phone) + ": " + customer.getPhoneSyncLabel().toUpperCase());
                checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView72);
                checkBox.setChecked((customer.getFlags() & 0x400) != 0x400);
                if (checkBox.isChecked() && !customer.getFaxSyncLabel().isEmpty())
                    checkBox.setText(getString(R.string.fax) + ": " + customer.getFaxSyncLabel().toUpperCase());
                checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView8);
                checkBox.setChecked((customer.getFlags() & 0x0800) != 0x0800);
                if (checkBox.isChecked() && !customer.getEmailSyncLabel().isEmpty())
                    checkBox.setText(getString(R.string.email) + ": " + customer.getEmailSyncLabel().toUpperCase());
            }
        } else {
            // New customer: start from the last saved customer id, treating the default "-1" or an
            // empty id as "000", and increment until AddressStore has no customer with that id.
            // Example: with a last id of "000" and "001" already taken, the loop tries "001", then
            // settles on "002".
            if (newCustomerPending) {
                SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_ids), Context.MODE_PRIVATE);
                // saveCustomer writes this preference on every save, so numbering continues from
                // the most recently saved id.
                String sCustomerId = sharedPref.getString(getString(R.string.pref_customer_id), "-1");
                if (sCustomerId.equals("-1") || sCustomerId.isEmpty())
                    sCustomerId = "000";
                // A lazy prefix followed by the trailing digits. An id that does not end in digits
                // does not match.
                Pattern p = Pattern.compile("(.*?)(\\d+)$");
                boolean exhausted = false;
                CustomerItem cItem = null;
                do {
                    Matcher m = p.matcher(sCustomerId);
                    if (m.find()) {
                        // m.group(1) = prefix before the trailing digits
                        // m.group(2) = the trailing digits

                        String sNewCustomerId = incrementCustomerId(sCustomerId, m);
                        // An unchanged result means the increment failed, so the loop stops and
                        // keeps the current id.
                        if (!sNewCustomerId.equals(sCustomerId)) {
                            cItem = AddressStore.getInstance(getActivity()).getByCustomerId(sNewCustomerId);
                            sCustomerId = sNewCustomerId;
                        } else {
                            cItem = null;
                            break;
                        }
                    } else {
                        // No trailing digits: give up, and fall back to "000" below.
                        exhausted = true;
                    }
                } while (cItem != null && !exhausted);
                // Example: a last id of "ABC" has no trailing digits, so the new customer gets
                // "000".
                if (exhausted) {
                    sCustomerId = "000";
                }
                EditText editText = (EditText) getActivity().findViewById(R.id.customer_id);
                editText.setText(sCustomerId);
                // The new item carries only its id. Every other property keeps CustomerItem's
                // defaults until the user or a contact fills it.
                customer = new CustomerItem();
                customer.setCustomerId(sCustomerId);
                newCustomerPending = false;
            }
        }
    }

    /**
     * Receives each contact cursor. Loaders 2 to 6 read the data rows of the linked contact. When
     * a kind has exactly one row, or has a row whose type label equals the label chosen earlier,
     * that row's values go straight into the synced properties; any other rows become entries of a
     * chooser section. Loader 7 lists search hits in a picker. Once five starts and five finishes
     * have been counted, the form switches to sync mode and the chooser dialogs are chained.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The finish is counted even for a null cursor, so the completion check below can still be
        // reached.
        loaderFinishes++;
        if (cursor != null) {
            // rows counts every row, including those skipped below, so a single unlabeled custom
            // row still counts as one.
            int rows = cursor.getCount();
            switch (loader.getId()) {
                case 2: // postal addresses
                    if (cursor.moveToFirst()) {
                        ArrayList<ContactEntry> addressSection = new ArrayList<>();
                        boolean selectedFound = false;
                        // The checkboxes decide which parts of an address may overwrite the
                        // customer; parts with unchecked boxes keep what was typed.
                        CheckBox cbSplitStreet = (CheckBox) getActivity().findViewById(R.id.cbSplitStreet);
                        CheckBox cbStreet = (CheckBox) getActivity().findViewById(R.id.cbtextView4);
                        CheckBox cbPostCode = (CheckBox) getActivity().findViewById(R.id.cbtextView5);
                        CheckBox cbCity = (CheckBox) getActivity().findViewById(R.id.cbtextView6);
                        CheckBox cbPostCode2 = (CheckBox) getActivity().findViewById(R.id.cbtextView52);
                        CheckBox cbCountry = (CheckBox) getActivity().findViewById(R.id.cbtextView62);
                        do {

                            // Indices 7 and 8 are data2 and data3, which in the structured postal
                            // layout hold the address type and its custom label.
                            int type = cursor.getInt(7);
                            String label = cursor.getString(8);
                            // A custom type without a label has nothing to show or match, so the
                            // row is skipped. A continue inside a do-while still evaluates
                            // moveToNext, so the loop advances.
                            if (type == StructuredPostal.TYPE_CUSTOM && label == null)
                                continue;
                            // Standard types yield localized names such as Home. The comparisons
                            // below match this text against the label stored when the user chose
                            // before.
                            CharSequence title = StructuredPostal.getTypeLabel(getResources(), type, label);
                            // Columns 1 to 4 are street, postcode, city and country (data4, data9,
                            // data7 and data10).
                            String sStreet = cursor.getString(1);
                            String sZip = cursor.getString(2);
                            String sCity = cursor.getString(3);
                            String sCountry = cursor.getString(4);
                            // Split mode parses a free-form street of up to three lines: the
                            // street lines, then a postcode-and-city line, then the country.
                            // Example: "A\nB\n12345 Town\nLand" has four lines, so the first two
                            // merge. The result is street "A\nB", zip "12345" (when the first
                            // postcode box is synced), city "Town" and country "Land".
                            if (cbSplitStreet.isChecked()) {
                                String[] streetLines = sStreet != null ? sStreet.split("\\r?\\n") : new String[]{};
                                int arrSize=streetLines.length;
                                if (streetLines.length>3) {
                                    // merge all leading lines into the first one, keep the last two
                                    String[] newArr=new String[3];
                                    int newArrInd=0;
                                    String firstLine="";
                                    // Indices 0 to arrSize-3 cover all lines except the last two;
                                    // for four lines that is indices 0 and 1.
                                    for (int i=0; i<=arrSize-3; i++) {
                                        if (firstLine.isEmpty())
                                            firstLine+=streetLines[i];
                                        else
                                            firstLine+="__NEWLINE__"+streetLines[i];
                                    }
                                    // The result always has three entries: the merged street, the
                                    // postcode line and the country line.
                                    newArr[newArrInd]=firstLine;
                                    newArrInd++;
                                    newArr[newArrInd]=streetLines[streetLines.length-2];
                                    newArrInd++;
                                    newArr[newArrInd]=streetLines[streetLines.length-1];
                                    streetLines=newArr;
                                }
                                // A single-line street keeps the provider's own zip, city and
                                // country.
                                if (streetLines.length > 1) {
                                    if (streetLines.length >= 2 && streetLines.length <= 3) {
                                        sStreet = streetLines[0].replace("__NEWLINE__","\n");
                                        String[] zipCityWords = streetLines[1].split(" ");
                                        if (zipCityWords.length >= 2) {
                                            // Which end of the second line is the postcode depends
                                            // on which postcode box is synced. With cbtextView5
                                            // checked, the first word is the zip and the rest is
                                            // the city. Otherwise the last word is the zip, so
                                            // "Town 12345" gives zip "12345" and city "Town".
                                            if (cbPostCode.isChecked()) {
                                                sZip = zipCityWords[0];
                                                sCity = "";
                                                for (int i = 1; i < zipCityWords.length; i++) {
                                                    sCity += (sCity.isEmpty() ? "" : " ") + zipCityWords[i];
                                                }
                                            } else {
                                                sZip = zipCityWords[zipCityWords.length - 1];
                                                sCity = "";
                                                for (int i = 0; i < zipCityWords.length - 1; i++) {
                                                    sCity += (sCity.isEmpty() ? "" : " ") + zipCityWords[i];
                                                }
                                            }
                                        } else {
                                            // A one-word second line is taken as the city only,
                                            // and the zip keeps the provider's value.
                                            sCity = streetLines[1];
                                        }
                                        // Only a third line overrides the provider's country.
                                        if (streetLines.length == 3) {
                                            sCountry = streetLines[2];
                                        }
                                    }
                                }
                            }
                            // section of contact data from customer is on top of list

                            if (rows == 1 || title.equals(customer.getAddressSyncLabel())) {
                                // Reached for a contact with one postal row, or for the row
                                // matching the address label chosen earlier. Checked parts
                                // overwrite the customer, and the postcode goes to the first or
                                // second postcode depending on which postcode box is synced.
                                if (cbStreet.isChecked())
                                    customer.setStreet(sStreet == null ? "" : sStreet);
                                if (cbPostCode.isChecked())
                                    customer.setPostalCode(sZip == null ? "" : sZip);
                                if (cbPostCode2.isChecked())
                                    customer.setPostalCode2(sZip == null ? "" : sZip);
                                if (cbCity.isChecked())
                                    customer.setCity(sCity == null ? "" : sCity);
                                if (cbCountry.isChecked())
                                    customer.setCountry(sCountry == null ? "" : sCountry);
                            } else {
                                // Any other row becomes a choice, with line1 to line4 holding
                                // street, zip, city and country for the dialog's click handler.
                                ContactEntry ce = new ContactEntry();
                                ce.kind = AddressSection;
                                ce.label = title.toString();
                                ce.line1 = sStreet;
                                ce.line2 = sZip;
                                ce.line3 = sCity;
                                ce.line4 = sCountry;
                                addressSection.add(ce);
                            }

                            // Once the chosen label is seen, the whole section is dropped, because
                            // that choice was already applied above. This includes rows added
                            // before the match.
                            if (title.equals(customer.getAddressSyncLabel())) {
                                selectedFound = true;
                            }
                        } while (cursor.moveToNext());
                        // A kind with candidates and no earlier choice is offered as a dialog
                        // after all loaders finish.
                        if (!selectedFound && addressSection.size() > 0)
                            contactSections.add(addressSection);
                    }
                    break;
                case 3: // email addresses
                    if (cursor.moveToFirst()) {
                        ArrayList<ContactEntry> emailSection = new ArrayList<>();
                        boolean selectedFound = false;
                        // Columns follow EmailProjection: 1 address, 2 type, 3 label.
                        CheckBox cbEmail = (CheckBox) getActivity().findViewById(R.id.cbtextView8);
                        do {
                            int type = cursor.getInt(2);
                            String label = cursor.getString(3);
                            if (type == Email.TYPE_CUSTOM && label == null)
                                continue;
                            CharSequence title = Email.getTypeLabel(getResources(), type, label);
                            if (rows == 1 || title.equals(customer.getEmailSyncLabel())) {
                                if (cbEmail.isChecked())
                                    customer.setEmail(cursor.getString(1) == null ? "" : cursor.getString(1));
                            } else {
                                ContactEntry ce = new ContactEntry();
                                ce.kind = EmailSection;
                                ce.label = title.toString();
                                ce.email = cursor.getString(1);
                                emailSection.add(ce);
                            }

                            if (title.equals(customer.getEmailSyncLabel())) {
                                selectedFound = true;
                            }
                        } while (cursor.moveToNext());
                        // As with addresses, a section whose earlier choice was found is not
                        // offered again.
                        if (!selectedFound && emailSection.size() > 0)
                            contactSections.add(emailSection);
                    }
                    break;
                case 4: // phone and fax numbers
                    if (cursor.moveToFirst()) {
                        ArrayList<ContactEntry> phoneSection = new ArrayList<>();
                        ArrayList<ContactEntry> faxSection = new ArrayList<>();
                        boolean phoneSelectedFound = false;
                        boolean faxSelectedFound = false;
                        CheckBox cbPhone = (CheckBox) getActivity().findViewById(R.id.cbtextView7);
                        CheckBox cbFax = (CheckBox) getActivity().findViewById(R.id.cbtextView72);
                        do {
                            // Columns follow PhoneProjection: 1 number, 2 type, 3 label.
                            int type = cursor.getInt(2);
                            String label = cursor.getString(3);
                            if (type == Phone.TYPE_CUSTOM && label == null)
                                continue;
                            CharSequence title = Phone.getTypeLabel(getResources(), type, label);
                            // Rows are split by their label text: any label containing FAX in any
                            // case, such as a work fax, goes to the fax section, and the rest are
                            // phones.
                            if (title.toString().toUpperCase().contains("FAX")) {
                                if (rows == 1 || title.equals(customer.getFaxSyncLabel())) {
                                    if (cbFax.isChecked())
                                        customer.setFax(cursor.getString(1) == null ? "" : cursor.getString(1));
                                } else {
                                    ContactEntry ce = new ContactEntry();
                                    ce.kind = PhoneSection;
                                    ce.label = title.toString();
                                    ce.fax = cursor.getString(1);
                                    ce.isFax = true;
                                    faxSection.add(ce);
                                }
                                if (title.equals(customer.getFaxSyncLabel())) {
                                    faxSelectedFound = true;
                                }
                            } else {
                                if (rows == 1 || title.equals(customer.getPhoneSyncLabel())) {
                                    // Only a synced phone field takes the number. The rows == 1
                                    // test counts fax rows as well, so a contact with one phone
                                    // and one fax offers both as choices.
                                    if (cbPhone.isChecked())
                                        customer.setPhone(cursor.getString(1) == null ? "" : cursor.getString(1));
                                } else {
                                    ContactEntry ce = new ContactEntry();
                                    ce.kind = PhoneSection;
                                    ce.label = title.toString();
                                    ce.phone = cursor.getString(1);
                                    ce.isFax = false;
                                    phoneSection.add(ce);
                                }

                                if (title.equals(customer.getPhoneSyncLabel())) {
                                    phoneSelectedFound = true;
                                }
                            }
                        } while (cursor.moveToNext());

                        // Phone and fax sections are added separately, so each gets its own
                        // dialog.
                        if (!phoneSelectedFound && phoneSection.size() > 0)
                            contactSections.add(phoneSection);
                        if (!faxSelectedFound && faxSection.size() > 0)
                            contactSections.add(faxSection);
                    }
                    break;
                case 5: // structured name
                    if (cursor.moveToFirst()) {
                        // Name columns: 1 family name, 2 given name, 3 middle name, 4 prefix, 5
                        // suffix. The family name with its suffix, such as "Doe, Jr.", goes to the
                        // last name. Given and middle name, such as "Ann Marie", go to the first
                        // name.
                        CheckBox cbTitle = (CheckBox) getActivity().findViewById(R.id.cbtextViewTitle);
                        CheckBox cbLastName = (CheckBox) getActivity().findViewById(R.id.cbtextView2);
                        CheckBox cbFirstName = (CheckBox) getActivity().findViewById(R.id.cbtextView3);
                        do {
                            // Each name row overwrites the previous one, so with several name rows
                            // the last one wins.
                            if (cbLastName.isChecked()) {
                                String sFamilyName = cursor.getString(1) == null ? "" : cursor.getString(1);
                                String sSuffix = cursor.getString(5) == null ? "" : cursor.getString(5);
                                if (sSuffix == null || sSuffix.isEmpty()) {
                                    customer.setLastName(sFamilyName);
                                } else {
                                    customer.setLastName(sFamilyName + ", " + sSuffix);
                                }
                            }
                            if (cbFirstName.isChecked()) {
                                String sGivenName = cursor.getString(2) == null ? "" : cursor.getString(2);
                                String sMiddleName = cursor.getString(3);
                                if (sMiddleName == null || sMiddleName.isEmpty()) {
                                    customer.setFirstName(sGivenName);
                                } else {
                                    customer.setFirstName(sGivenName + " " + sMiddleName);
                                }
                            }

                            // The name prefix goes to the title.
                            if (cbTitle.isChecked())
                                customer.setTitle(cursor.getString(4) == null ? "" : cursor.getString(4));
                        } while (cursor.moveToNext());
                    }
                    break;
                case 6: // organization (company and department)
                    if (cursor.moveToFirst()) {
                        CheckBox cbCompany = (CheckBox) getActivity().findViewById(R.id.cbtextViewCompany);
                        CheckBox cbAddition = (CheckBox) getActivity().findViewById(R.id.cbtextViewAddition);
                        do {
                            // The company (data1) goes to the company and the department (data5)
                            // to the addition. With several organization rows, the last one wins.
                            if (cbCompany.isChecked())
                                customer.setCompany(cursor.getString(1) == null ? "" : cursor.getString(1));

                            if (cbAddition.isChecked())
                                customer.setAddition(cursor.getString(2) == null ? "" : cursor.getString(2));
                        } while (cursor.moveToNext());
                    }
                    break;
                case 7: // contact search
                    // Only the first delivery after startContactSearch opens the picker, and the
                    // flag is cleared before anything else.
                    if (!pickingContact)
                        break;
                    pickingContact = false;

                    // An empty result opens no picker, and the customer stays unlinked.
                    if (cursor.moveToFirst()) {
                        final List<ContactItem> contacts = new ArrayList<ContactItem>();
                        do {
                            ContactItem contact = new ContactItem();
                            // Columns follow ContactsProjection: 0 id, 1 display name, 2 lookup
                            // key.
                            contact.id = (cursor.getInt(0));
                            contact.lookupKey = cursor.getString(2);
                            contact.displayName = cursor.getString(1);
                            contacts.add(contact);
                        } while (cursor.moveToNext());
                        // The adapter shows each item through ContactItem.toString, which returns
                        // the display name.
                        ArrayAdapter<ContactItem> adapter =
                                new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                                        contacts);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.title_contact_list);

                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                int id = contacts.get(which).id;
                                String lookupKey = contacts.get(which).lookupKey;
                                // A lookup URI combines the id and the lookup key, so it keeps
                                // finding the contact even if its row id changes. It is stored in
                                // the contactUri property, which onCreateLoader parses.
                                Uri uri = ContactsContract.Contacts.getLookupUri(id, lookupKey);
                                customer.setContactUri(uri.toString());

                                // Restarts the five data loaders for the newly linked contact;
                                // their results fill the form.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        reloadContacts();
                                    }
                                });


                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();

                    }

                    break;

            }
        }
        // Only the five data loaders started by reloadContacts can get here, because a search on
        // its own counts just one start and one finish.
        if ((loaderStarts == 5) && (loaderFinishes == 5)) {

            // Makes the next saveCustomer write even when nothing else changed.
            contactsLoaded = true;
            View searchControl = getActivity().findViewById(R.id.searchContacts);
            if (searchControl != null) {
                searchControl.setVisibility(View.GONE);
            }
            searchControl = getActivity().findViewById(R.id.search_contacts_button);
            if (searchControl != null) {
                searchControl.setVisibility(View.GONE);
            }
            searchControl = getActivity().findViewById(R.id.new_contacts_button);
            if (searchControl != null) {
                searchControl.setVisibility(View.GONE);
            }
            // With a contact linked, the form shows the sync layout: read-only fields, no hints,
            // and checkboxes in place of the labels.
            showMenuItem(R.id.action_edit_contact);
            setFieldsEnabled(false);
            setHints(false);
            bindCheckBoxes(View.VISIBLE);
            setLabelsVisibility(View.GONE);
            // All chooser dialogs share one chain so that only one is visible at a time. The first
            // one built is shown at once, and each dismissal shows the next undismissed dialog in
            // the order address, email, phone, fax, skipping itself.
            final DialogChain dChain = new DialogChain();
            for (ArrayList<ContactEntry> list : contactSections) {
                if (list.size() > 0) {

                    // Every entry in a section has the same kind, so the first entry selects the
                    // dialog type.
                    switch (list.get(0).kind) {
                        case AddressSection:
                            ArrayAdapter<ContactEntry> adapter =
                                    new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                                            list);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.address);
                            // Picking an address copies only the synced parts. It stores the
                            // address label in the addressSyncLabel property, so the next reload
                            // applies that address directly, and then refreshes the form.
                            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    CheckBox cbStreet = (CheckBox) getActivity().findViewById(R.id.cbtextView4);
                                    CheckBox cbPostCode = (CheckBox) getActivity().findViewById(R.id.cbtextView5);
                                    CheckBox cbCity = (CheckBox) getActivity().findViewById(R.id.cbtextView6);
                                    CheckBox cbPostCode2 = (CheckBox) getActivity().findViewById(R.id.cbtextView52);
                                    CheckBox cbCountry = (CheckBox) getActivity().findViewById(R.id.cbtextView62);
                                    if (cbStreet.isChecked())
                                        customer.setStreet(list.get(which).line1 == null ? "" : list.get(which).line1);
                                    if (cbPostCode.isChecked())
                                        customer.setPostalCode(list.get(which).line2 == null ? "" : list.get(which).line2);
                                    if (cbPostCode2.isChecked())
                                        customer.setPostalCode2(list.get(which).line2 == null ? "" : list.get(which).line2);
                                    if (cbCity.isChecked())
                                        customer.setCity(list.get(which).line3 == null ? "" : list.get(which).line3);
                                    if (cbCountry.isChecked())
                                        customer.setCountry(list.get(which).line4 == null ? "" : list.get(which).line4);
                                    customer.setAddressSyncLabel(list.get(which).label);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            populateFields();
                                        }
                                    });

                                }
                            });
                            // Any dismissal, including the one that follows a pick, marks this
                            // dialog as done and shows the next waiting one.
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dChain.addressDismissed=true;
                                    if (dChain.emailDialog != null && !dChain.emailDismissed)
                                        dChain.emailDialog.show();
                                    else
                                    if (dChain.phoneDialog != null && !dChain.phoneDismissed)
                                            dChain.phoneDialog.show();
                                    else
                                        if (dChain.faxDialog != null && !dChain.faxDismissed)
                                            dChain.faxDialog.show();

                                }
                            });
                            dChain.addressDialog = builder.create();
                            // dialogStarted lets only the first dialog built be shown here; the
                            // others wait for a dismissal.
                            if (dChain.addressDialog != null && !dChain.dialogStarted) {
                                dChain.dialogStarted = true;
                                dChain.addressDialog.show();
                            }
                            break;
                        case EmailSection:
                            adapter =
                                    new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                                            list);
                            builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.email);
                            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                // The pick is kept only while email is synced. Its label goes to
                                // the emailSyncLabel property, so the next reload applies it
                                // directly.
                                public void onClick(DialogInterface dialog, int which) {
                                    CheckBox cbEmail = (CheckBox) getActivity().findViewById(R.id.cbtextView8);
                                    if (cbEmail.isChecked()) {
                                        customer.setEmail(list.get(which).email == null ? "" : list.get(which).email);
                                        customer.setEmailSyncLabel(list.get(which).label);
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            populateFields();
                                        }
                                    });
                                }
                            });
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dChain.emailDismissed=true;
                                    if (dChain.addressDialog != null && !dChain.addressDismissed)
                                        dChain.addressDialog.show();
                                    else
                                    if (dChain.phoneDialog != null && !dChain.phoneDismissed)
                                        dChain.phoneDialog.show();
                                    else
                                        if (dChain.faxDialog != null && !dChain.faxDismissed)
                                            dChain.faxDialog.show();
                                }
                            });
                            dChain.emailDialog = builder.create();
                            if (dChain.emailDialog != null && !dChain.dialogStarted) {
                                dChain.dialogStarted = true;
                                dChain.emailDialog.show();
                            }

                            break;
                        case PhoneSection:
                            adapter =
                                    new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                                            list);
                            // A section holds either phones or faxes, never both, so the first
                            // entry's flag picks the title and the target properties.
                            boolean isFax = false;
                            isFax = list.get(0).isFax;
                            if (!isFax) {
                                builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.phone);
                                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        CheckBox cb = (CheckBox) getActivity().findViewById(R.id.cbtextView7);
                                        if (cb.isChecked()) {
                                            customer.setPhone(list.get(which).phone == null ? "" : list.get(which).phone);
                                            customer.setPhoneSyncLabel(list.get(which).label);
                                        }
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                populateFields();
                                            }
                                        });
                                    }
                                });
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        dChain.phoneDismissed=true;
                                        if (dChain.addressDialog != null && !dChain.addressDismissed)
                                            dChain.addressDialog.show();
                                        else
                                        if (dChain.emailDialog != null && !dChain.emailDismissed)
                                            dChain.emailDialog.show();
                                        else
                                            if (dChain.faxDialog != null && !dChain.faxDismissed)
                                                dChain.faxDialog.show();
                                    }
                                });
                                dChain.phoneDialog = builder.create();
                                if (dChain.phoneDialog != null && !dChain.dialogStarted) {
                                    dChain.dialogStarted = true;
                                    dChain.phoneDialog.show();
                                }
                            } else {
                                builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.fax);
                                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        CheckBox cbFax = (CheckBox) getActivity().findViewById(R.id.cbtextView72);
                                        if (cbFax.isChecked()) {
                                            customer.setFax(list.get(which).fax == null ? "" : list.get(which).fax);
                                            customer.setFaxSyncLabel(list.get(which).label);
                                        }
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                populateFields();
                                            }
                                        });
                                    }
                                });
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        dChain.faxDismissed=true;
                                        if (dChain.addressDialog != null && !dChain.addressDismissed)
                                            dChain.addressDialog.show();
                                        else
                                        if (dChain.emailDialog != null && !dChain.emailDismissed)
                                            dChain.emailDialog.show();
                                        else
                                            if (dChain.phoneDialog != null && !dChain.phoneDismissed)
                                                dChain.phoneDialog.show();
                                    }
                                });
                                dChain.faxDialog = builder.create();
                                if (dChain.faxDialog != null && !dChain.dialogStarted) {
                                    dChain.dialogStarted = true;
                                    dChain.faxDialog.show();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // The form is refreshed here with what was applied directly, also when the dialogs are
            // left without a pick; a pick in a dialog refreshes it again.
            populateFields();
        }

    }


    /**
     * Builds a new item from the form, taking the chosen labels and the contact URI from the
     * current record. It stores the item only if it differs from that record, or if contacts were
     * just loaded. Returns true when a save happened. The saved customer id becomes the base from
     * which populateFields numbers the next new customer.
     */
    public synchronized boolean saveCustomer() {
        CustomerItem cItem = new CustomerItem();
        if (customer != null) {
            cItem.setRowId(customer.getRowId());
            cItem.setAddressSyncLabel(customer.getAddressSyncLabel());
            cItem.setEmailSyncLabel(customer.getEmailSyncLabel());
            cItem.setPhoneSyncLabel(customer.getPhoneSyncLabel());
            cItem.setFaxSyncLabel(customer.getFaxSyncLabel());
            cItem.setContactUri(customer.getContactUri());

            EditText editText = (EditText) getActivity().findViewById(R.id.customer_id);
            // Without the form in the activity, nothing is saved and the method returns false.
            if (editText == null)
                return false;
            String sCustomerId = editText.getText().toString();
            cItem.setCustomerId(sCustomerId);
            editText = (EditText) getActivity().findViewById(R.id.company);
            cItem.setCompany(editText.getText().toString());
            editText = (EditText) getActivity().findViewById(R.id.addition);
            cItem.setAddition(editText.getText().toString());
            editText = (EditText) getActivity().findViewById(R.id.salutation);
            cItem.setSalutation(editText.getText().toString());
            editText = (EditText) getActivity().findViewById(R.id.title);
            cItem.setTitle(editText.getText().toString());
            editText = (EditText) getActivity().findViewById(R.id.name);
            cItem.setLastName(editText.getText().toString());
            editText = (EditText) getActivity().findViewById(R.id.firstName);
            cItem.setFirstName(editText.getText().toString());
            editText = (EditText) getActivity().findViewById(R.id.street);
            cItem.setStreet(editText.getText().toString());
            editText = (EditText) getActivity().findViewById(R.id.plz);
            cItem.setPostalCode(editText.getText().toString());
            editText = (EditText) getActivity().findViewById(R.id.plz2);
            cItem.setPostalCode2(editText.getText().toString());
            editText = (EditText) getActivity().findViewById(R.id.city);
            cItem.setCity(editText.getText().toString());
            editText = (EditText) getActivity().findViewById(R.id.country);
            cItem.setCountry(editText.getText().toString());
            editText = (EditText) getActivity().findViewById(R.id.phone);
            cItem.setPhone(editText.getText().toString());
            editText = (EditText) getActivity().findViewById(R.id.fax);
            cItem.setFax(editText.getText().toString());
            editText = (EditText) getActivity().findViewById(R.id.email);
            cItem.setEmail(editText.getText().toString());
            editText = (EditText) getActivity().findViewById(R.id.payment_term);
            String sDays = editText.getText().toString();
            // The mask is rebuilt from the checkboxes rather than copied from the customer: each
            // unchecked box sets its bit. For example, a form with only company and email typed by
            // hand gives 0x01 | 0x0800 = 0x0801.
            long timestamp=0;
            CheckBox checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextViewCompany);
            if (!checkBox.isChecked())
                timestamp=timestamp|0x01;
            checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextViewAddition);
            if (!checkBox.isChecked())
                timestamp=timestamp|0x1000;
            checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextViewTitle);
            if (!checkBox.isChecked())
                timestamp=timestamp|0x02;
            checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView2);
            if (!checkBox.isChecked())
                timestamp=timestamp|0x04;
            checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView3);
            if (!checkBox.isChecked())
                timestamp=timestamp|0x08;
            checkBox = (CheckBox) getActivity().findViewById(R.id.cbSplitStreet);
            // The split-street bit is set when its box is checked, the reverse of the other bits.
            if (checkBox.isChecked())
                timestamp=timestamp|0x2000;
            checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView4);
            if (!checkBox.isChecked())
                timestamp=timestamp|0x10;
            checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView5);
            if (!checkBox.isChecked())
                timestamp=timestamp|0x20;
            checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView6);
            if (!checkBox.isChecked())
                timestamp=timestamp|0x40;
            checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView52);
            if (!checkBox.isChecked())
                timestamp=timestamp|0x80;
            checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView62);
            if (!checkBox.isChecked())
                timestamp=timestamp|0x100;
            checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView7);
            if (!checkBox.isChecked())
                timestamp=timestamp|0x200;
            checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView72);
            if (!checkBox.isChecked())
                timestamp=timestamp|0x400;
            checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView8);
            if (!checkBox.isChecked())
                timestamp=timestamp|0x0800;
            cItem.setFlags(timestamp);
            // A payment term that is not a whole number shows the parser's message and leaves the
            // new item's payment days unset, but the save still goes ahead.
            try {
                int iDays = Integer.parseInt(sDays);
                cItem.setPaymentDays(iDays);
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
            // Relies on CustomerItem.equals to compare the stored content. Unchanged data with no
            // fresh contact load means nothing is written.
            customerDirty = !cItem.equals(customer);
            if (!customerDirty && !contactsLoaded)
                return false;
            else
                contactsLoaded = false;
            // The id is stored before the record, so the next new customer continues from it.
            SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_ids), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putString(getString(R.string.pref_customer_id), sCustomerId);
            edit.apply();
            customerDirty = false;
            // The saved item becomes the current one, so a second call with an untouched form
            // finds no difference.
            customer = cItem;
            AddressStore store = AddressStore.getInstance(getActivity());

            // AddressStore.save is given the same instance that the fragment now holds as its
            // customer.
            store.save(cItem);
            return true;
        } else {
            // Reached when save is attempted before a record exists, for example in an onPause
            // that comes before the load finishes.
            Toast.makeText(getActivity(), "Something went wrong: mCustomer == null!", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Shows or hides the sync checkboxes and the address button, and installs their listeners.
     * Checking a box makes its field read-only, clears its bit and reloads contacts so the value
     * is pulled in. Unchecking a box reopens the field for typing and sets the bit. The listeners
     * stay installed, so a setChecked elsewhere that changes a box, such as in populateFields,
     * runs them too.
     */
    public void bindCheckBoxes(int visibility) {
        // The fields are captured as finals so the listeners can reach them; the listeners read
        // customer only when they run.
        final EditText companyField = (EditText) getActivity().findViewById(R.id.company);
        final EditText additionField = (EditText) getActivity().findViewById(R.id.addition);
        final EditText titleField = (EditText) getActivity().findViewById(R.id.title);
        final EditText nameField = (EditText) getActivity().findViewById(R.id.name);
        final EditText firstNameField = (EditText) getActivity().findViewById(R.id.firstName);
        final EditText streetField = (EditText) getActivity().findViewById(R.id.street);
        final EditText plzField = (EditText) getActivity().findViewById(R.id.plz);
        final EditText cityField = (EditText) getActivity().findViewById(R.id.city);
        final EditText plz2Field = (EditText) getActivity().findViewById(R.id.plz2);
        final EditText countryField = (EditText) getActivity().findViewById(R.id.country);
        final EditText phoneField = (EditText) getActivity().findViewById(R.id.phone);
        final EditText faxField = (EditText) getActivity().findViewById(R.id.fax);
        final EditText emailField = (EditText) getActivity().findViewById(R.id.email);
        CheckBox cb = (CheckBox) getActivity().findViewById(R.id.cbtextViewCompany);
        cb.setVisibility(visibility);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                companyField.setEnabled(!isChecked);
                if (!isChecked) {
                    customer.setFlags(customer.getFlags() | 0x01);
                } else {
                    customer.setFlags(customer.getFlags() & ~0x01);

                }
                if (isChecked) {
                    reloadContacts();
                }
            }
        });
        cb = (CheckBox) getActivity().findViewById(R.id.cbtextViewAddition);
        cb.setVisibility(visibility);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                additionField.setEnabled(!isChecked);
                if (!isChecked) {
                    customer.setFlags(customer.getFlags() | 0x1000);
                } else {
                    customer.setFlags(customer.getFlags() & ~0x1000);

                }
                if (isChecked) {
                    reloadContacts();
                }
            }
        });
        cb = (CheckBox) getActivity().findViewById(R.id.cbtextViewTitle);
        cb.setVisibility(visibility);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                titleField.setEnabled(!isChecked);
                if (!isChecked) {
                    customer.setFlags(customer.getFlags() | 0x02);
                } else {
                    customer.setFlags(customer.getFlags() & ~0x02);

                }
                if (isChecked) {
                    reloadContacts();
                }
            }
        });
        cb = (CheckBox) getActivity().findViewById(R.id.cbtextView2);
        cb.setVisibility(visibility);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                nameField.setEnabled(!isChecked);
                if (!isChecked) {
                    customer.setFlags(customer.getFlags() | 0x04);
                } else {
                    customer.setFlags(customer.getFlags() & ~0x04);

                }
                if (isChecked) {
                    reloadContacts();
                }
            }
        });
        cb = (CheckBox) getActivity().findViewById(R.id.cbtextView3);
        cb.setVisibility(visibility);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                firstNameField.setEnabled(!isChecked);
                if (!isChecked) {
                    customer.setFlags(customer.getFlags() | 0x08);
                } else {
                    customer.setFlags(customer.getFlags() & ~0x08);

                }
                if (isChecked) {
                    reloadContacts();
                }
            }
        });
        final Button button = (Button) getActivity().findViewById(R.id.addressButton);
        button.setVisibility(visibility);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forgetting the chosen address label makes the next reload offer the address
                // dialog again.
                customer.setAddressSyncLabel("");
                button.setText(R.string.address);
                reloadContacts();
            }
        });
        cb = (CheckBox) getActivity().findViewById(R.id.cbtextView4);
        cb.setVisibility(visibility);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                streetField.setEnabled(!isChecked);
                if (!isChecked) {
                    customer.setFlags(customer.getFlags() | 0x10);
                    // An unchecked box drops the label suffix that populateFields added to its
                    // caption.
                    buttonView.setText(getString(R.string.street_addr));
                } else {
                    customer.setFlags(customer.getFlags() & ~0x10);

                }
                if (isChecked) {
                    reloadContacts();
                }
            }
        });
        cb = (CheckBox) getActivity().findViewById(R.id.cbSplitStreet);
        cb.setVisibility(visibility);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    customer.setFlags(customer.getFlags() | 0x2000);
                } else {
                    customer.setFlags(customer.getFlags() & ~0x2000);

                }
                // Toggling split mode always reloads, because the parsed address parts change
                // either way.
                reloadContacts();
            }
        });
        cb = (CheckBox) getActivity().findViewById(R.id.cbtextView5);
        cb.setVisibility(visibility);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                plzField.setEnabled(!isChecked);
                if (!isChecked) {
                    customer.setFlags(customer.getFlags() | 0x20);
                    buttonView.setText(getString(R.string.postcode));
                } else {
                    customer.setFlags(customer.getFlags() & ~0x20);

                }
                if (isChecked) {
                    reloadContacts();
                }
            }
        });
        cb = (CheckBox) getActivity().findViewById(R.id.cbtextView6);
        cb.setVisibility(visibility);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cityField.setEnabled(!isChecked);
                if (!isChecked) {
                    customer.setFlags(customer.getFlags() | 0x40);
                    buttonView.setText(getString(R.string.city));
                } else {
                    customer.setFlags(customer.getFlags() & ~0x40);

                }
                if (isChecked) {
                    reloadContacts();
                }
            }
        });
        cb = (CheckBox) getActivity().findViewById(R.id.cbtextView52);
        cb.setVisibility(visibility);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                plz2Field.setEnabled(!isChecked);
                if (!isChecked) {
                    customer.setFlags(customer.getFlags() | 0x80);
                    buttonView.setText(getString(R.string.postcode2));
                } else {
                    customer.setFlags(customer.getFlags() & ~0x80);
                }
                if (isChecked) {
                    reloadContacts();
                }
            }
        });
        cb = (CheckBox) getActivity().findViewById(R.id.cbtextView62);
        cb.setVisibility(visibility);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                countryField.setEnabled(!isChecked);
                if (!isChecked) {
                    customer.setFlags(customer.getFlags() | 0x100);
                    buttonView.setText(getString(R.string.country));
                } else {
                    customer.setFlags(customer.getFlags() & ~0x100);
                }
                if (isChecked) {
                    reloadContacts();
                }
            }
        });
        cb = (CheckBox) getActivity().findViewById(R.id.cbtextView7);
        cb.setVisibility(visibility);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                phoneField.setEnabled(!isChecked);
                if (!isChecked) {
                    customer.setFlags(customer.getFlags() | 0x200);
                    // Leaving phone sync forgets the chosen phone label, so a later sync asks
                    // again; fax and email below do the same.
                    customer.setPhoneSyncLabel("");
                    buttonView.setText(getString(R.string.phone));
                } else {
                    customer.setFlags(customer.getFlags() & ~0x200);
                }
                if (isChecked) {
                    reloadContacts();
                }
            }
        });
        cb = (CheckBox) getActivity().findViewById(R.id.cbtextView72);
        cb.setVisibility(visibility);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                faxField.setEnabled(!isChecked);
                if (!isChecked) {
                    customer.setFlags(customer.getFlags() | 0x400);
                    customer.setFaxSyncLabel("");
                    buttonView.setText(getString(R.string.fax));
                } else {
                    customer.setFlags(customer.getFlags() & ~0x400);
                }
                if (isChecked) {
                    reloadContacts();
                }
            }
        });
        cb = (CheckBox) getActivity().findViewById(R.id.cbtextView8);
        cb.setVisibility(visibility);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                emailField.setEnabled(!isChecked);
                if (!isChecked) {
                    customer.setFlags(customer.getFlags() | 0x0800);
                    customer.setEmailSyncLabel("");
                    buttonView.setText(getString(R.string.email));
                } else {
                    customer.setFlags(customer.getFlags() & ~0x0800);
                }
                if (isChecked) {
                    reloadContacts();
                }
            }
        });
    }

    /**
     * Hints are shown in manual mode only; in sync mode an empty field stays blank.
     */
    public void setHints(boolean visible) {
        EditText text = (EditText) getActivity().findViewById(R.id.company);
        text.setHint(visible ? getString(R.string.company) : "");
        text = (EditText) getActivity().findViewById(R.id.addition);
        text.setHint(visible ? getString(R.string.addition) : "");
        text = (EditText) getActivity().findViewById(R.id.title);
        text.setHint(visible ? getString(R.string.title) : "");
        text = (EditText) getActivity().findViewById(R.id.name);
        text.setHint(visible ? getString(R.string.lastName) : "");
        text = (EditText) getActivity().findViewById(R.id.firstName);
        text.setHint(visible ? getString(R.string.firstName) : "");
        text = (EditText) getActivity().findViewById(R.id.street);
        text.setHint(visible ? getString(R.string.street_addr) : "");
        text = (EditText) getActivity().findViewById(R.id.plz);
        text.setHint(visible ? getString(R.string.postcode) : "");
        text = (EditText) getActivity().findViewById(R.id.city);
        text.setHint(visible ? getString(R.string.city) : "");
        text = (EditText) getActivity().findViewById(R.id.plz2);
        text.setHint(visible ? getString(R.string.postcode2) : "");
        text = (EditText) getActivity().findViewById(R.id.country);
        text.setHint(visible ? getString(R.string.country) : "");
        text = (EditText) getActivity().findViewById(R.id.phone);
        text.setHint(visible ? getString(R.string.phone) : "");
        text = (EditText) getActivity().findViewById(R.id.fax);
        text.setHint(visible ? getString(R.string.fax) : "");
        text = (EditText) getActivity().findViewById(R.id.email);
        text.setHint(visible ? getString(R.string.email) : "");
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu.
     */
    public void showMenuItem(int id) {
        if (optionsMenu != null)
            optionsMenu.findItem(id).setVisible(true);
    }

    /**
     * The static labels are hidden in sync mode, where bindCheckBoxes shows the checkboxes with
     * their own captions instead.
     */
    public void setLabelsVisibility(int visiblity) {
        TextView label = (TextView) getActivity().findViewById(R.id.textViewCompany);
        label.setVisibility(visiblity);
        label = (TextView) getActivity().findViewById(R.id.textViewAddition);
        label.setVisibility(visiblity);
        label = (TextView) getActivity().findViewById(R.id.textViewTitle);
        label.setVisibility(visiblity);
        label = (TextView) getActivity().findViewById(R.id.textView2);
        label.setVisibility(visiblity);
        label = (TextView) getActivity().findViewById(R.id.textView3);
        label.setVisibility(visiblity);
        label = (TextView) getActivity().findViewById(R.id.textView4);
        label.setVisibility(visiblity);
        label = (TextView) getActivity().findViewById(R.id.textView5);
        label.setVisibility(visiblity);
        label = (TextView) getActivity().findViewById(R.id.textView6);
        label.setVisibility(visiblity);
        label = (TextView) getActivity().findViewById(R.id.textView52);
        label.setVisibility(visiblity);
        label = (TextView) getActivity().findViewById(R.id.textView62);
        label.setVisibility(visiblity);
        label = (TextView) getActivity().findViewById(R.id.textView7);
        label.setVisibility(visiblity);
        label = (TextView) getActivity().findViewById(R.id.textView72);
        label.setVisibility(visiblity);
        label = (TextView) getActivity().findViewById(R.id.textView8);
        label.setVisibility(visiblity);
    }

    /**
     * Runs once the activity's layout, which holds the form, exists. The country view doubles as a
     * check that the form is present; without it nothing is set up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        AutoCompleteTextView textView = (AutoCompleteTextView) getActivity().findViewById(R.id.country);
        if (textView == null) return;
        textView.setSingleLine();
        // Country suggestions appear after the first typed character.
        textView.setThreshold(1);
        textView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(R.array.country_array)));
        // While a load is outstanding, onChanged fills the form instead.
        if (pendingId == -3l)
            populateFields();
        if (searchMode) {
            hideMenuItem(R.id.action_edit_contact);
            final ImageButton ibAccept = (ImageButton) getActivity().findViewById(R.id.new_contacts_button);
            final EditText etSearch = (EditText) getActivity().findViewById(R.id.searchContacts);
            // The new-contact button is enabled only while the search box is empty or blank;
            // typing "a" disables it.
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (etSearch.getText().toString().trim().isEmpty()) {
                        ibAccept.setEnabled(true);
                    } else {
                        ibAccept.setEnabled(false);
                    }
                }
            });
        } else {
            ((ImageButton) getActivity().findViewById(R.id.new_contacts_button)).setVisibility(View.GONE);
            ((EditText) getActivity().findViewById(R.id.searchContacts)).setVisibility(View.GONE);
            ((ImageButton) getActivity().findViewById(R.id.search_contacts_button)).setVisibility(View.GONE);
        }
    }


    /**
     * Both request codes deliver a contact URI; 30206 is used by the edit action below. If the
     * customer has not loaded yet, the URI waits in pendingUri and the method returns without
     * calling super, and onChanged applies it later.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 30205:
                if (resultCode == Activity.RESULT_OK) {
                    // The URI replaces any link the customer had. The form's mode follows on the
                    // next menu refresh.
                    Uri contactUri = data.getData();
                    if (customer == null) {
                        pendingUri = contactUri.toString();
                        return;
                    } else
                        customer.setContactUri(contactUri.toString());
                }
                break;
            case 30206:
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactUri = data.getData();
                    if (customer == null) {
                        pendingUri = contactUri.toString();
                        return;
                    } else
                        customer.setContactUri(contactUri.toString());
                }
                break;
            default:
                break;
        }

        // Unmatched codes, and results that are not OK, go to the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The layout mode is decided here from the has_two_panes boolean resource, before onCreateView
     * reads it.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // Check to see if we have a frame in which to embed the details
        // fragment directly in the containing UI.
        if (getResources().getBoolean(R.bool.has_two_panes)) {
            singlePane=false;
        } else {
            singlePane = true;
        }
        // Keeps the soft keyboard closed when the form appears.
        Window window = activity.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Reads the row id from saved state, falling back to the arguments; with neither present the
     * id stays -1. Id -1 starts a new customer in search mode. Any other id is looked up in
     * AddressStore, and if the record is not loaded yet, a load is started with this fragment
     * as change listener and the id parked in pendingId.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Determine mode from savedInstanceState or arguments
        long invoiceId = -1;
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            // Bundle.getLong returns 0 when the key is absent, so only a missing bundle yields -1.
            invoiceId = savedInstanceState.getLong("id");
        }
        if (invoiceId == -1) {
            newCustomerPending = true;
            searchMode=true;
        } else if ((customer = AddressStore.getInstance(getActivity()).getById(invoiceId)) == null) {
            pendingId = invoiceId;

            // Clearing the other listeners first leaves onChanged as the only callback for this
            // load.
            AddressStore store = AddressStore.getInstance(getActivity());
            store.setOneShotLoadListener(null);
            store.setLoadListener(null);
            store.setChangeListener(this);
            store.load(invoiceId);
        }
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
        // fragment.
        setHasOptionsMenu(true);

    }

    /**
     * Builds one cursor loader per id and counts it as started. The data loaders query the data
     * directory under the linked contact's lookup URI, filtered by MIME type, so customer must be
     * set and carry a URI. Loader 7 instead searches all contacts by a name substring, sorted by
     * display name; the query "ann" matches "Joanna", for example. An unknown id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri = Uri.parse(customer.getContactUri());
        CursorLoader cursorLoader = null;
        // Appending the data directory to a contact's lookup URI addresses that contact's data
        // rows.
        Uri dataUri = Uri.withAppendedPath(baseUri, Contacts.Data.CONTENT_DIRECTORY);
        switch (id) {
            case 7: // contact search
                loaderStarts++;
                String searchSelection = "display_name LIKE ?";
                // The query goes in as a bound argument, and the wildcards on both sides make it a
                // substring match.
                String[] searchArgs = new String[]{"%" + searchQuery + "%"};
                String sortOrder = ContactsContract.Contacts.DISPLAY_NAME;
                cursorLoader = new CursorLoader(getActivity(), Contacts.CONTENT_URI, ContactsProjection.columns, searchSelection, searchArgs, sortOrder);
                break;
            case 5: // structured name
                loaderStarts++;
                // The MIME types are library constants concatenated into the selection, so no
                // argument binding is needed.
                String selection = Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'";
                cursorLoader = new CursorLoader(getActivity(), dataUri, NameProjection.columns, selection, null, null);
                break;
            case 6: // organization
                loaderStarts++;
                selection = Data.MIMETYPE + "='" + Organization.CONTENT_ITEM_TYPE + "'";
                cursorLoader = new CursorLoader(getActivity(), dataUri, OrganizationProjection.columns, selection, null, null);
                break;
            case 3: // email addresses
                loaderStarts++;
                selection = Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'";
                cursorLoader = new CursorLoader(getActivity(), dataUri, EmailProjection.columns, selection, null, null);
                break;
            case 4: // phone numbers
                loaderStarts++;
                selection = Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'";
                cursorLoader = new CursorLoader(getActivity(), dataUri, PhoneProjection.columns, selection, null, null);
                break;
            case 2: // postal addresses
                loaderStarts++;
                selection = Data.MIMETYPE + "='" + StructuredPostal.CONTENT_ITEM_TYPE + "'";
                cursorLoader = new CursorLoader(getActivity(), dataUri, PostalProjection.columns, selection, null, null);
                break;
        }
        return cursorLoader;
    }

    /**
     * Keeps the menu for later show and hide calls, then adds the fragment's items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        optionsMenu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.customer_fragment_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Single pane in CustomerActivity: the form becomes the activity's content. The fragment has
     * no view of its own yet, so getView returns null and all lookups go through the activity.
     * Single pane in InvoiceEnRoute: there is no form at all. Dual pane: the form is inflated into
     * the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = null;
        if (singlePane) {
            if (getActivity() instanceof CustomerActivity) {
                getActivity().setContentView(R.layout.customer_form);
            } else if (getActivity() instanceof InvoiceEnRoute) {
                return null;
            }
            view = getView();
        } else {
            // In dual-pane you have to manually inflate the view for every fragment
            view = inflater.inflate(R.layout.customer_form, container, false);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Sync on shows the search controls and either relinks the contact set aside earlier or opens
     * a search over all contacts, and the fields become read-only. Sync off hides the search
     * controls, parks the lookup URI in savedLookupUri and clears it, so onPrepareOptionsMenu
     * treats the customer as unlinked and the fields become editable. Edit contact opens the
     * contacts editor for the linked contact.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_contact_sync:
                View searchControl = getActivity().findViewById(R.id.searchContacts);
                if (searchControl != null) {
                    searchControl.setVisibility(View.VISIBLE);
                }
                searchControl = getActivity().findViewById(R.id.search_contacts_button);
                if (searchControl != null) {
                    searchControl.setVisibility(View.VISIBLE);
                }
                searchControl = getActivity().findViewById(R.id.new_contacts_button);
                if (searchControl != null) {
                    searchControl.setVisibility(View.VISIBLE);
                }
                showMenuItem(R.id.action_edit_contact);
                // Restoring the saved URI relinks the contact; the next menu refresh then reloads
                // it.
                if (!savedLookupUri.isEmpty()) {
                    customer.setContactUri(savedLookupUri);
                } else {
                    // An empty filter matches every contact with a display name.
                    startContactSearch("");
                }
                setFieldsEnabled(false);
                bindCheckBoxes(View.VISIBLE);
                setLabelsVisibility(View.GONE);
                setHints(false);
                showMenuItem(R.id.action_contact_no_sync);
                hideMenuItem(R.id.action_contact_sync);
                return true;
            case R.id.action_contact_no_sync:
                searchControl = getActivity().findViewById(R.id.searchContacts);
                if (searchControl != null) {
                    searchControl.setVisibility(View.GONE);
                }
                searchControl = getActivity().findViewById(R.id.search_contacts_button);
                if (searchControl != null) {
                    searchControl.setVisibility(View.GONE);
                }
                searchControl = getActivity().findViewById(R.id.new_contacts_button);
                if (searchControl != null) {
                    searchControl.setVisibility(View.GONE);
                }
                hideMenuItem(R.id.action_edit_contact);
                if (customer != null) {
                    // The URI is parked, not discarded, so sync can be switched back on later
                    // without a new search.
                    savedLookupUri = customer.getContactUri();
                    customer.setContactUri("");
                }
                setFieldsEnabled(true);
                bindCheckBoxes(View.GONE);
                setLabelsVisibility(View.VISIBLE);
                setHints(true);

                hideMenuItem(R.id.action_contact_no_sync);
                showMenuItem(R.id.action_contact_sync);
                return true;
            case R.id.action_edit_contact:
                // The edit action needs a linked contact; without one, the item is consumed
                // silently.
                if (customer != null && customer.getContactUri() != null && !customer.getContactUri().isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setDataAndType(Uri.parse(customer.getContactUri()), ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    // This extra asks the contacts editor to close after saving, so control
                    // returns here and the result arrives under request code 30206.
                    intent.putExtra("finishActivityOnSaveCompleted", true);
                    startActivityForResult(intent, 30206);
                }
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every pause saves the form unless markSkipPauseSave asked to skip this one.
     */
    @Override
    public void onPause() {

        super.onPause();
        if (!skipPauseSave) {
            saveCustomer();
        } else
            skipPauseSave = false;
    }

    /**
     * Runs on each menu refresh, including the invalidateOptionsMenu in onResume, and sets the
     * form's mode from whether a contact is linked. With no contact linked, a new customer starts
     * in sync mode and an existing one in manual mode. With a contact linked, the contact is
     * reloaded unless permission was denied, and the fields are locked.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        AutoCompleteTextView textView = (AutoCompleteTextView) getActivity().findViewById(R.id.country);
        // With no form in the activity, the menu is left untouched.
        if (textView == null) return;
        if (!singlePane) {

            // In dual pane, the accept and cancel actions are shown only once the menu contains
            // them.
            if (optionsMenu == null || optionsMenu.findItem(R.id.action_cancel) == null)
                return;
            showMenuItem(R.id.action_cancel);
            showMenuItem(R.id.action_accept);
            hideMenuItem(R.id.action_search);
        }
        // An empty contactUri property means no contact is linked.
        if (customer == null || customer.getContactUri().isEmpty()) {

            if (searchMode) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String prefSyncPostCodePosition = sharedPref.getString("prefs_sync_postcode_position", "left");
                if (customer != null) {
                    // With "left", the default, the second postcode field is unsynced and the
                    // first takes the contact's postcode; any other value does the reverse.
                    // Setting the bit and unchecking the box together keep the mask and the
                    // checkbox in step.
                    if (prefSyncPostCodePosition.equals("left")) {
                        customer.setFlags(customer.getFlags() | 0x80);
                        CheckBox cb = (CheckBox) getActivity().findViewById(R.id.cbtextView52);
                        cb.setChecked(false);
                    } else {
                        customer.setFlags(customer.getFlags() | 0x20);
                        CheckBox cb = (CheckBox) getActivity().findViewById(R.id.cbtextView5);
                        cb.setChecked(false);
                    }
                }
                hideMenuItem(R.id.action_contact_sync);
                showMenuItem(R.id.action_contact_no_sync);
                hideMenuItem(R.id.action_edit_contact);
                setFieldsEnabled(false);
                bindCheckBoxes(View.VISIBLE);
                setLabelsVisibility(View.GONE);
                setHints(false);
                // In search mode, the way back to manual editing is shown in the action bar if
                // there is room.
                optionsMenu.findItem(R.id.action_contact_no_sync).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {

                // Manual mode for an existing, unlinked customer: fields editable, checkboxes
                // hidden, labels and hints shown.
                hideMenuItem(R.id.action_contact_no_sync);
                showMenuItem(R.id.action_contact_sync);
                hideMenuItem(R.id.action_edit_contact);
                setFieldsEnabled(true);
                bindCheckBoxes(View.GONE);
                setLabelsVisibility(View.VISIBLE);
                setHints(true);
                optionsMenu.findItem(R.id.action_contact_no_sync).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } else {
            // Reloading here means every resume re-reads the contact, so edits made in the
            // contacts app show up.
            if (!permissionDenied)
                reloadContacts();
            hideMenuItem(R.id.action_contact_sync);
            showMenuItem(R.id.action_contact_no_sync);
            showMenuItem(R.id.action_edit_contact);
            setFieldsEnabled(false);
            setHints(false);
            bindCheckBoxes(View.VISIBLE);
            setLabelsVisibility(View.GONE);
            optionsMenu.findItem(R.id.action_contact_no_sync).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Clears the contact link and all chosen labels, resets the loader counters, and starts loader
     * 7 if the permission is held; its results open the contact picker in onLoadFinished. Without
     * the permission, the search is started from onRequestPermissionsResult under code 30202.
     * Needs customer to be set.
     */
    public void startContactSearch(String textFilter) {
        searchQuery = textFilter;
        loaderStarts = 0;
        loaderFinishes = 0;
        pickingContact = true;
        // Old labels would otherwise be matched against the new contact's rows and skip its
        // choosers.
        customer.setAddressSyncLabel("");
        customer.setEmailSyncLabel("");
        customer.setPhoneSyncLabel("");
        customer.setFaxSyncLabel("");
        customer.setContactUri("");
        if (ensureContactPermission(30202)) {
            getLoaderManager().restartLoader(7, null, CustomerFragment.this);
        }
    }

    /**
     * Clears every synced property first, so a kind the contact lacks leaves its field empty
     * instead of stale, then restarts the five data loaders. The counters are zeroed so that
     * onLoadFinished runs its finish step after these five. Fields with unchecked boxes keep their
     * typed values. Needs customer to be set.
     */
    public void reloadContacts() {
        loaderStarts = 0;
        loaderFinishes = 0;
        // The new collection is filled by this round's loaders only, so dialogs from an earlier
        // round are not offered again.
        contactSections = new ArrayList<>();
        CheckBox checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextViewCompany);
        if (checkBox != null && checkBox.isChecked())
            customer.setCompany("");
        checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextViewAddition);
        if (checkBox != null && checkBox.isChecked())
            customer.setAddition("");
        checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextViewTitle);
        if (checkBox != null && checkBox.isChecked())
            customer.setTitle("");
        checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView2);
        if (checkBox != null && checkBox.isChecked())
            customer.setLastName("");
        checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView3);
        if (checkBox != null && checkBox.isChecked())
            customer.setFirstName("");
        checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView4);
        if (checkBox != null && checkBox.isChecked())
            customer.setStreet("");
        checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView5);
        if (checkBox != null && checkBox.isChecked())
            customer.setPostalCode("");
        checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView6);
        if (checkBox != null && checkBox.isChecked())
            customer.setCity("");
        checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView52);
        if (checkBox != null && checkBox.isChecked())
            customer.setPostalCode2("");
        checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView62);
        if (checkBox != null && checkBox.isChecked())
            customer.setCountry("");
        checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView7);
        if (checkBox != null && checkBox.isChecked())
            customer.setPhone("");
        checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView72);
        if (checkBox != null && checkBox.isChecked())
            customer.setFax("");
        checkBox = (CheckBox) getActivity().findViewById(R.id.cbtextView8);
        if (checkBox != null && checkBox.isChecked())
            customer.setEmail("");

        // Without the permission, the loaders are started from onRequestPermissionsResult under
        // code 30203.
        if (ensureContactPermission(30203)) {
            getLoaderManager().restartLoader(2, null, CustomerFragment.this);
            getLoaderManager().restartLoader(3, null, CustomerFragment.this);
            getLoaderManager().restartLoader(4, null, CustomerFragment.this);
            getLoaderManager().restartLoader(5, null, CustomerFragment.this);
            getLoaderManager().restartLoader(6, null, CustomerFragment.this);
        }
    }

    /**
     * Code 30202 resumes a contact search and 30203 a contact reload. A denial, or a cancelled
     * request, which arrives with empty arrays, sets permissionDenied and shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 30202: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionDenied = false;
                    // startContactSearch has already reset the counters and set pickingContact, so
                    // the picker opens when this loader finishes.
                    getLoaderManager().restartLoader(7, null, CustomerFragment.this);
                } else {
                    permissionDenied = true;
                    Toast.makeText(getActivity(), getString(R.string.no_contact_permission_granted), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 30203: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionDenied = false;
                    // reloadContacts reset the counters before asking for the permission, so these
                    // five starts complete the count.
                    getLoaderManager().restartLoader(2, null, CustomerFragment.this);
                    getLoaderManager().restartLoader(3, null, CustomerFragment.this);
                    getLoaderManager().restartLoader(4, null, CustomerFragment.this);
                    getLoaderManager().restartLoader(5, null, CustomerFragment.this);
                    getLoaderManager().restartLoader(6, null, CustomerFragment.this);
                } else {
                    permissionDenied = true;
                    Toast.makeText(getActivity(), getString(R.string.no_contact_permission_granted), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Triggers onPrepareOptionsMenu, which sets the form's mode and may reload the contact.
        getActivity().invalidateOptionsMenu();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key onCreate reads, so a recreated fragment reloads this record instead
        // of starting a new one.
        if (customer != null)
            outState.putLong("id", customer.getRowId());
    }

    /**
     * Nothing to release: cursors are read only inside onLoadFinished, and the adapters hold
     * lists, not cursors.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * State shared by the chooser dialogs built after a contact load: the dialog for each kind,
     * whether it was dismissed, and whether one is already on screen.
     */
    private class DialogChain {
        public AlertDialog addressDialog=null;
        public AlertDialog emailDialog=null;
        public AlertDialog phoneDialog=null;
        public AlertDialog faxDialog=null;
        boolean addressDismissed=false;
        boolean emailDismissed=false;
        boolean phoneDismissed=false;
        boolean faxDismissed=false;
        /**
         * Set by the first dialog shown, so the dialogs built after it wait for the dismiss chain.
         */
        boolean dialogStarted = false;
    }

    /**
     * One contact search hit. toString supplies the display name that the picker shows.
     */
    private class ContactItem {
        public int id;
        public String lookupKey;
        public String displayName;

        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * One candidate value for a chooser dialog. kind holds a section constant, and only the fields
     * for that kind are filled. toString gives the row text; an address labelled "Home" reads
     * "HOME: B, 12345 Town, Land".
     */
    private class ContactEntry {
        public int kind;
        public String label;
        public String line1;
        public String line2;
        public String line3;
        public String line4;
        public String email;
        public String phone;
        public String fax;
        boolean isFax=false;

        @Override
        public String toString() {
            switch (kind) {
                case AddressSection:
                    // A null country is left out together with its comma, and the other null parts
                    // become empty strings.
                    return (label != null ? label.toUpperCase() : "") + ": " +
                            (line1 == null ? "" : line1) + ", " +
                            (line2 == null ? "" : line2) + " " +
                            (line3 == null ? "" : line3) +
                            (line4 == null ? "" : ", " + line4);
                case EmailSection:
                    return (label != null ? label.toUpperCase() : "") + ": " + email;
                case PhoneSection:
                    if (isFax)
                        return (label != null ? label.toUpperCase() : "") + ": " + fax;
                    else
                        return (label != null ? label.toUpperCase() : "") + ": " + phone;
                default:
                    return "Error: wrong type!";
            }
        }
    }

    /**
     * Contacts table columns for the search, read by index in onLoadFinished: id, display name,
     * lookup key.
     */
    public interface ContactsProjection {
        String[] columns = {"_id", "display_name", "lookup"};
    }

    /**
     * Data-row columns; onLoadFinished reads index 1 as the company and index 2 as the department.
     */
    public interface OrganizationProjection {
        String[] columns = {"_id", "data1", "data5", "data6", "data9", "data4", "data7"};
    }

    /**
     * Indices 1 to 5 are family name, given name, middle name, prefix and suffix, as
     * onLoadFinished reads them.
     */
    public interface NameProjection {
        String[] columns = {"_id", "data3", "data2", "data5", "data4", "data6", "data1"};
    }

    /**
     * Index 1 is the number, 2 the type and 3 the custom label.
     */
    public interface PhoneProjection {
        String[] columns = {"_id", "data1", "data2", "data3"};
    }

    /**
     * Index 1 is the address, 2 the type and 3 the custom label.
     */
    public interface EmailProjection {
        String[] columns = {"_id", "data1", "data2", "data3"};
    }

    /**
     * Index 1 is the street, 2 the postcode, 3 the city, 4 the country, 7 the type and 8 the
     * custom label.
     */
    public interface PostalProjection {
        String[] columns = {"_id", "data4", "data9", "data7", "data10", "data8", "data5", "data2", "data3"};
    }

    /**
     * Equal to the loader ids of their data kinds. ContactEntry.kind uses them to pick the dialog
     * and the row format.
     */
    private static final int AddressSection = 2;
    private static final int EmailSection = 3;
    private static final int PhoneSection = 4;
}
