package de.dorvoza.android.invoiceenroute;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeEntryStore {

    private Context context;
    private InvoiceDatabase database;

    /**
     * Cache shared by all instances and kept across reset(); saving puts entries here off the main
     * thread, hence the concurrent map, and getEntry adds the rows it reads.
     */
    private static Map<Long,TimeEntry> entryCache =new ConcurrentHashMap<>();
    static TimeEntryStore instance = null;
    static InvoiceDeleteListener saveCallback = null;

    private TimeEntryStore(Context context) {
        this.context = context;
        database = InvoiceDatabase.getInstance(context);
    }

    /**
     * Not synchronized, unlike reset(); the first caller's context is kept for toasts and database
     * access.
     */
    public static TimeEntryStore getInstance(Context context) {
        if (instance==null) {
            instance = new TimeEntryStore(context);
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }


    /**
     * An entry not saved in this process is read from the database, so that saving it updates its
     * row; null if there is none or the database cannot be opened.
     */
    public TimeEntry getEntry(long id) {
        TimeEntry entry = entryCache.get(id);
        if (entry == null) {
            try {
                Cursor cursor = database.getReadableDatabase().query("timetracking",
                        new String[] {"project"}, "_id = ?", new String[] {String.valueOf(id)},
                        null, null, null);
                if (cursor.moveToFirst()) {
                    entry = new TimeEntry();
                    entry.setId(id);
                    entry.setProject(cursor.getString(0));
                    entryCache.put(id, entry);
                }
                cursor.close();
            } catch (SQLiteException e) {
                // The save then reports the failure.
            }
        }
        return entry;
    }

    /**
     * Runs asynchronously, so the cache and database are updated after this method returns.
     */
    public void saveEntry(TimeEntry entry) {
        SaveTask task = new SaveTask();
        task.execute(entry);
    }

    private class SaveTask extends AsyncTask<TimeEntry, Void, Long> {
        int status = 0;

        @Override
        protected Long doInBackground(TimeEntry... v) {
            SQLiteDatabase db;
            long id = -1;
            try {
                db = database.getWritableDatabase();
            } catch (SQLiteException e1) {
                // The downgrade failure gets its own message; any other open failure sets status
                // -2, so onPostExecute shows the error instead of the saved toast.
                if (e1.getMessage().startsWith("Can't downgrade database from version ")) {
                    status = -1;
                } else {
                    status = -2;
                }
                return -1L;
            }

            TimeEntry entry = v[0];

            ContentValues values = new ContentValues();
            values.put("project", entry.getProject());
            // Cached under the old id before the write; a new entry moves from its negative id to
            // its row id after insert.
            entryCache.put(entry.getId(), entry);

            // A negative id marks an entry never stored; insert returns the new row id, or -1 if
            // it fails.
            if (entry.getId()<0) {
                id = db.insert("timetracking", null, values);
                entryCache.remove(entry.getId());
                entry.setId(id);
                entryCache.put(entry.getId(), entry);
            } else {
                int count = db.update("timetracking",
                        values,
                        "_id="+entry.getId(),
                        null);
                if (count==1) {
                    // -2 signals a successful update; an update touching no row returns -1.
                    id = -2L;
                }
            }
            if (id == -1) {
                status = -2;
            }
            return id;
        }

        protected void onPostExecute(Long arg) {
            if (status <0)  {
                int result = status;
                switch (result) {
                    case -1:
                        Toast.makeText(context,
                                context.getResources().getString(R.string.db_is_newer_than_app),
                                Toast.LENGTH_LONG).show();
                        break;
                    case -2:
                        Toast.makeText(context,
                                context.getResources().getString(R.string.error_while_saving_database),
                                Toast.LENGTH_LONG).show();
                        break;
                    default: // Unknown error, ignore it
                        break;
                  }
            } else {
                String msg = context.getResources().getString(R.string.timetracking_saved);
                Toast.makeText(context,
                        msg,
                        Toast.LENGTH_SHORT).show();
                if (saveCallback!=null) {
                    try {
                        // Receives the row id from insert or -2 after an update; callback
                        // exceptions are swallowed so the toast path finishes.
                        saveCallback.onSaved(arg);
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
        }

    }

}
