package de.dorvoza.android.invoiceenroute;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.HashMap;

public class TimeEntryStore {

    private Context context;
    private InvoiceDatabase database;

    /**
     * Cache shared by all instances and kept across reset(); saving puts entries here, getEntry
     * only reads it.
     */
    private static HashMap<Long,TimeEntry> entryCache =new HashMap<>();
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


    public TimeEntry getEntry(long id) {
        return entryCache.get(id);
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
                // Only the downgrade failure gets a user message; any other open failure returns
                // -1 with status left at 0, so onPostExecute still shows the saved toast.
                if (e1.getMessage().startsWith("Can't downgrade database from version ")) {
                    status = -1;
                }
                return -1L;
            }

            TimeEntry entry = v[0];

            ContentValues values = new ContentValues();
            values.put("project", entry.getProject());
            // Cached under the old id before the write; a new entry therefore also stays under its
            // negative id after insert.
            entryCache.put(entry.getId(), entry);

            // A negative id marks an entry never stored; insert returns the new row id, or -1 if
            // it fails.
            if (entry.getId()<0) {
                id = db.insert("timetracking", null, values);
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
                        // Receives the row id from insert, -2 after an update, or -1; callback
                        // exceptions are swallowed so the toast path finishes.
                        saveCallback.onInvoiceDeleted(arg);
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
        }

    }

}
