/*
 * Stand-in for the phone's contacts provider, which is the host's and does not answer under
 * Robolectric. It holds contacts and their data rows in a small in-memory SQLite database and
 * answers, on the contacts authority, what the app asks: contacts by a name pattern, and the data
 * rows (name, organisation, email, phone, postal address) of one contact addressed by its lookup
 * URI. Rows are added with insert, as the contacts app would. The tests and the start register it;
 * the app's manifest does not.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The rows are held from the first call on. */
    private synchronized SQLiteDatabase db() {
        if (db == null) {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, "
                    + "data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, "
                    + "data10 TEXT)");
        }
        return db;
    }

    /**
     * content://com.android.contacts/contacts lists the contacts; a contact's lookup URI
     * (…/contacts/lookup/KEY/ID) followed by /data lists that contact's data rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 1 && path.get(0).equals("contacts")) {
            return db().query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (path.size() == 5 && path.get(1).equals("lookup") && path.get(4).equals(ContactsContract.Contacts.Data.CONTENT_DIRECTORY)) {
            String where = "contact_id = (SELECT _id FROM contacts WHERE lookup = ?)"
                    + (selection == null ? "" : " AND (" + selection + ")");
            return db().query("data", projection, where, new String[]{path.get(2)}, null, null, sortOrder);
        }
        return null;
    }

    /**
     * Inserts into content://com.android.contacts/contacts (display_name, lookup) or
     * content://com.android.contacts/data (contact_id, mimetype, data1…data10).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getLastPathSegment();
        long id = db().insert(table, null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
