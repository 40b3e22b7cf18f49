/*
 * Exercises the customer editor, reached through the main screen's customer list, and checks the
 * rows it leaves in the address table. Each test builds the main screen with category 2 selected,
 * opens the editor on a new customer or on the first row, and stores the form by pausing and
 * stopping it. A customer can be linked to a contact through a lookup URI kept in the uri column;
 * a linked customer's form is filled from that contact. Menu entries drop the link or open the
 * contact for editing, and buttons start a contact search or the contacts app's insert screen.
 * Contacts are written through the content resolver with raw column names, and READ_CONTACTS is
 * granted in setUp and withdrawn once in the search test.
 */
package de.dorvoza.android.invoiceenroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomerEditorTest {

    // The form's fields and what each one holds.
    private static final int[] FIELDS = {R.id.customer_id, R.id.company, R.id.name, R.id.firstName, R.id.street,
            R.id.plz, R.id.city, R.id.country, R.id.email, R.id.phone, R.id.payment_term};
    /**
     * VALUES[i] is typed into FIELDS[i] and read back from the i-th name in COLUMNS, so all three
     * must keep the same order and length.
     */
    private static final String[] VALUES = {"C-7", "ACME", "Doe", "Jane", "Main St 1", "12345", "Springfield",
            "USA", "jane@acme.example", "555-1", "14"};
    private static final String COLUMNS = "customer_id,company,name,firstname,street,plz,city,country,email,phone,payment_term";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestSupport.freshApp(false);
        // READ_CONTACTS is granted up front so that contact reads in the editor go ahead without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** The customer screen the main screen opens: on a new customer, or on the first row. */
    private ActivityController<CustomerActivity> editor(boolean existing) {
        // Category 2 makes the main screen list customers.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("prefs_selected_category", 2).commit();
        InvoiceEnRoute main = Robolectric.buildActivity(InvoiceEnRoute.class).setup().get();
        TestSupport.idle();
        if (existing) {
            TestSupport.tapRow(main, 0);
        } else {
            shadowOf(main).clickMenuItem(R.id.action_new);
        }
        ActivityController<CustomerActivity> controller =
                Robolectric.buildActivity(CustomerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        TestSupport.idle();
        return controller;
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void save(ActivityController<CustomerActivity> controller) {
        controller.pause().stop();
        TestSupport.idle();
    }

    private String stored() {
        String[] row = TestSupport.row("SELECT " + COLUMNS + " FROM address WHERE demo=''");
        // Yields null when no row with an empty demo column exists; the empty-customer test relies
        // on this.
        return row == null ? null : String.join("|", row);
    }

    /** A contact in the stand-in contacts provider: name, organisation, email, phone and address. */
    private Uri contact(String given, String family, String company, String email, String phone, String street) {
        ContentResolver resolver = context.getContentResolver();
        Uri contacts = Uri.parse("content://" + ContactsContract.AUTHORITY + "/contacts");
        // data1 to data10 are the generic data columns, whose meaning depends on the mimetype. For
        // a structured name, data3 is the family name and data2 the given name; for a postal
        // address, data4 is the street, data9 the postcode, data7 the city and data10 the country.
        Uri data = Uri.parse("content://" + ContactsContract.AUTHORITY + "/data");
        ContentValues values = new ContentValues();
        values.put("display_name", given + " " + family);
        // The lookup key is built from the family name and reused for the returned URI, so
        // contacts within one test need distinct family names.
        values.put("lookup", "key-" + family);
        long id = ContentUris.parseId(resolver.insert(contacts, values));
        String[][] rows = {
                {CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data3", family, "data2", given},
                {CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "data1", company},
                {CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", email, "data2", "" + CommonDataKinds.Email.TYPE_WORK},
                {CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", phone, "data2", "" + CommonDataKinds.Phone.TYPE_WORK},
                {CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data4", street, "data9", "12345", "data7",
                        "Springfield", "data10", "USA", "data2", "" + CommonDataKinds.StructuredPostal.TYPE_WORK}};
        for (String[] row : rows) {
            values = new ContentValues();
            values.put("contact_id", id);
            values.put("mimetype", row[0]);
            // Index 0 holds the mimetype and the rest alternate between column and value, so each
            // row must have an odd length.
            for (int i = 1; i < row.length; i += 2) {
                values.put(row[i], row[i + 1]);
            }
            resolver.insert(data, values);
        }
        // The result is a lookup URI, the same form the customer stores in its uri column.
        return ContactsContract.Contacts.getLookupUri(id, "key-" + family);
    }

    @Test
    public void customerIsTypedInSavedAndReopenedWithEveryField() {
        ActivityController<CustomerActivity> controller = editor(false);
        CustomerActivity a = controller.get();
        // The no-sync entry is used first, so the form is filled by hand with no contact link.
        shadowOf(a).clickMenuItem(R.id.action_contact_no_sync);
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) a.findViewById(FIELDS[i])).setText(VALUES[i]);
        }
        save(controller);
        // The stored row matches every typed value, including the payment term of 14.
        assertEquals(String.join("|", VALUES), stored());

        CustomerActivity reopened = editor(true).get();
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals(VALUES[i], text(reopened, FIELDS[i]));
        }
    }

    @Test
    public void anEditIsStored() {
        // This is the only customer in the store, so it is the first row the editor opens on.
        CustomerItem c = MainScreenTest.customer("001", "ACME", "Berlin");
        ActivityController<CustomerActivity> controller = editor(true);
        ((EditText) controller.get().findViewById(R.id.city)).setText("Hamburg");
        save(controller);
        assertEquals("Hamburg", TestSupport.row("SELECT city FROM address WHERE _id=?", "" + c.getRowId())[0]);
    }

    @Test
    public void anEmptyNewCustomerIsNotStored() {
        // Leaving a new form with nothing typed writes no row.
        save(editor(false));
        assertNull(stored());
    }

    @Test
    public void aContactFoundByNameFillsTheCustomerAndStaysLinked() {
        Uri jane = contact("Jane", "Doe", "ACME", "jane@acme.example", "555-1", "Main St 1");
        contact("John", "Smith", "Other", "john@other.example", "555-2", "Side St 2");
        ActivityController<CustomerActivity> controller = editor(false);
        CustomerActivity a = controller.get();
        ((EditText) a.findViewById(R.id.searchContacts)).setText("jane");
        // The permission is withdrawn just before the click, so the search has to ask for it
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        a.findViewById(R.id.search_contacts_button).performClick();
        TestSupport.idle();
        // The user grants the permission that the search asked for: the search goes on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The result is replayed with the request code the editor used, and the search it had put
        // off then carries on.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.idle();
        assertEquals("Doe", text(a, R.id.name));
        assertEquals("Main St 1", text(a, R.id.street));

        save(controller);
        // Nothing was typed in the payment term field, so 30 is the value the new form held; 001
        // is the first generated customer number.
        assertEquals("001|ACME|Doe|Jane|Main St 1|12345|Springfield|USA|jane@acme.example|555-1|30", stored());
        assertEquals(jane.toString(), TestSupport.row("SELECT uri FROM address WHERE demo=''")[0]);

        // A company typed by hand, its box unticked, stays when the contact is loaded again.
        controller = editor(true);
        ((CheckBox) controller.get().findViewById(R.id.cbtextViewCompany)).setChecked(false);
        // Unticking the company box detaches that field from the contact, so the company typed
        // next survives the save and the reload of the contact.
        TestSupport.idle();
        ((EditText) controller.get().findViewById(R.id.company)).setText("My Own Co");
        save(controller);
        // Reopening loads the linked contact again, and the company still shows the typed value.
        assertEquals("My Own Co", text(editor(true).get(), R.id.company));
    }

    @Test
    public void aLinkedCustomerIsUnlinked() {
        CustomerItem c = MainScreenTest.customer("001", "ACME", "Berlin");
        // The contact URI is saved through AddressStore, so the customer is already linked when
        // the editor opens.
        c.setContactUri(contact("Jane", "Doe", "ACME", "jane@acme.example", "555-1", "Main St 1").toString());
        AddressStore.getInstance(context).save(c);
        TestSupport.idle();
        ActivityController<CustomerActivity> controller = editor(true);
        // The no-sync entry drops the link: fields become editable, and the uri column is then
        // stored as an empty string.
        shadowOf(controller.get()).clickMenuItem(R.id.action_contact_no_sync);
        assertTrue(controller.get().findViewById(R.id.company).isEnabled());
        save(controller);
        assertEquals("", TestSupport.row("SELECT uri FROM address WHERE _id=?", "" + c.getRowId())[0]);
    }

    @Test
    public void aContactWithTwoAddressesFillsTheFormWhenTheChooserIsLeftWithoutAPick() {
        CustomerItem c = MainScreenTest.customer("001", "ACME", "Berlin");
        Uri jane = contact("Jane", "Doe", "ACME", "jane@acme.example", "555-1", "Main St 1");
        ContentValues home = new ContentValues();
        // The last path segment of the lookup URI is the contact id that contact() inserted.
        home.put("contact_id", Long.parseLong(jane.getLastPathSegment()));
        home.put("mimetype", CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        home.put("data4", "Home St 2");
        // A second postal address, of type home, gives the contact two addresses, and the editor
        // then asks which one to use.
        home.put("data2", "" + CommonDataKinds.StructuredPostal.TYPE_HOME);
        context.getContentResolver().insert(Uri.parse("content://" + ContactsContract.AUTHORITY + "/data"), home);
        c.setContactUri(jane.toString());
        AddressStore.getInstance(context).save(c);
        TestSupport.idle();
        // The chooser of the two addresses is left without a pick: the synced name shows and stays.
        ActivityController<CustomerActivity> controller = editor(true);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        TestSupport.idle();
        assertEquals("Doe", text(controller.get(), R.id.name));
        save(controller);
        assertEquals("Doe", TestSupport.row("SELECT name FROM address WHERE _id=?", "" + c.getRowId())[0]);
    }

    @Test
    public void newAndEditContactAskTheContactsAppAndTakeItsResultBack() {
        ActivityController<CustomerActivity> controller = editor(false);
        CustomerActivity a = controller.get();
        a.findViewById(R.id.new_contacts_button).performClick();
        ShadowActivity.IntentForResult insert = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.intent.getAction());
        // The insert request carries code 30205, which the editor uses to match the result below.
        assertEquals(30205, insert.requestCode);
        Uri jane = contact("Jane", "Doe", "ACME", "jane@acme.example", "555-1", "Main St 1");
        // The contacts app's answer is simulated by returning the new contact's URI as the result
        // data; the editor fills the company from it.
        shadowOf(a).receiveResult(insert.intent, Activity.RESULT_OK, new Intent().setData(jane));
        TestSupport.idle();
        assertEquals("ACME", text(a, R.id.company));

        shadowOf(a).clickMenuItem(R.id.action_edit_contact);
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
        assertEquals(jane, edit.intent.getData());
        Uri john = contact("John", "Smith", "Other", "john@other.example", "555-2", "Side St 2");
        // The edit result arrives while the editor is stopped. After restart and resume, the form
        // shows the company of the contact that came back.
        controller.pause().stop();
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().setData(john));
        controller.restart().resume();
        TestSupport.idle();
        assertEquals("Other", text(a, R.id.company));
    }
}
