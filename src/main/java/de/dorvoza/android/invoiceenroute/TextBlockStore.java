/*
 * Keeps text blocks in a SQLite table and mirrors them in a static list and an id-keyed cache,
 * running every database read, insert, update and delete in an AsyncTask off the main thread.
 * Callers get the shared store through getInstance, then call saveTextBlock, deleteTextBlocks,
 * loadTextBlock or reloadTextBlocks, and learn the outcome through static listeners invoked from
 * onPostExecute on the main thread. A successful delete triggers a full reload, which rebuilds the
 * list and cache for the current demo tag. Failures to open the database become toasts rather than
 * exceptions.
 */
package de.dorvoza.android.invoiceenroute;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TextBlockStore {

	/**
	 * Held statically; reset() drops it so the next getInstance builds a new store with the given
	 * context, while the static listeners and refreshPending stay as they were.
	 */
	static TextBlockStore instance = null;

	private InvoiceDatabase dbHelper;

	private Context context;
	
	/**
	 * The list and cache are static, so they outlive reset() and are shared by every instance. The
	 * save and delete tasks change the cache off the main thread, hence the concurrent map.
	 */
	private static List<TextBlock> textBlocks = new ArrayList<TextBlock>();
	private static Map< Long, TextBlock > textBlockCache = new ConcurrentHashMap<Long, TextBlock>();

    /**
     * These are static too, so a setter called on any instance applies to all of them and they
     * survive reset(). refreshPending decides whether a finished load calls loadCallback or
     * refreshCallback.
     */
    static DismissListener loadCallback = null;
    static InvoiceDeleteListener saveCallback = null;
    static InvoiceShareListener saveCompleteCallback = null;
    static TextBlocksLoadedCallback refreshCallback = null;
    static LoadedListener loadedListener = null;
    static boolean refreshPending = false;

	private TextBlockStore(Context context) {
		this.context = context;
		this.dbHelper = InvoiceDatabase.getInstance(context);
	}

	/**
	 * Creates the store on the first call; later calls ignore their context argument and return
	 * the existing instance until reset().
	 */
	public static TextBlockStore getInstance(Context context) {
		if (instance == null) {
			instance = new TextBlockStore(context);
		}
		return instance;
	}

	public static synchronized void reset() {
		instance = null;
	}


    public static interface LoadedListener {
        public void onTextBlocksLoaded();
    }

	/**
	 * Writes one block, inserting when its id is negative and otherwise updating the row whose _id
	 * equals the id. errorCode is set in the background and read in onPostExecute: -1 means the
	 * database is newer, -2 any other failure to open or save.
	 */
	private class SaveTask extends AsyncTask< TextBlock, Void, Long > {

		int errorCode = 0;

		@Override
		protected Long doInBackground(TextBlock... params) {

			final int ERROR_DGDB = -1;
			final int ERROR_NOT_SAVED = -2;
			final int REFLECT_CHANGE = -2;

			final long NOTHING_HAPPENED = -1l;

			SQLiteDatabase db = null;
			try {
				db = dbHelper.getWritableDatabase();
			} catch (android.database.sqlite.SQLiteException e) {
				// The downgrade failure leads to the "database is newer" toast, any other open
				// failure to the error toast.
				if (e.getMessage().startsWith("Can't downgrade database from version ")) {
					errorCode = ERROR_DGDB;
				} else {
					errorCode = ERROR_NOT_SAVED;
				}
				return NOTHING_HAPPENED;
			}

			TextBlock textBlock = params[0];

			ContentValues contentValues = new ContentValues();
			contentValues.put("textblock_id", textBlock.getNumber());
			contentValues.put("name", textBlock.getName());
			contentValues.put("blocktext", textBlock.getDescription());
	    	// The demo column tags rows with the demo language when demo mode is on, which is the
	    	// default when the preference is unset, and with an empty value otherwise.
	    	// reloadTextBlocks filters on the same tag, so a block saved in demo mode only appears
	    	// in a full reload while that mode and language are active.
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	boolean demoMode = prefs.getBoolean("prefs_demo", true);
	    	String demoLang = prefs.getString("prefs_demo_lang", Locale.getDefault().getLanguage());
            if (demoMode) {
				contentValues.put("demo", demoLang);
			} else {
				contentValues.put("demo", "");
			}
			long result = NOTHING_HAPPENED;
			// The block is cached under its current id before the insert, so a new block first
			// sits under its negative id. After the insert it is cached under the row id instead.
			textBlockCache.put(textBlock.getId(), textBlock);
			if (textBlock.getId() < 0) {
				// insert returns the new row id, or -1 on failure, which the check below turns
				// into ERROR_NOT_SAVED.
				result = db.insert("textblock", null, contentValues);
				textBlockCache.remove(textBlock.getId());
				textBlock.setId(result);
				textBlockCache.put(textBlock.getId(), textBlock);
			} else {
				// Any row count other than 1, such as 0 when the id no longer exists, leaves
				// result at -1, and the save is reported as failed.
				int rowCount = db.update("textblock", contentValues, "_id=" + textBlock.getId(), null);

				if (rowCount == 1) {
					result = REFLECT_CHANGE;
				}
			}
			if (result == NOTHING_HAPPENED) {
				errorCode = ERROR_NOT_SAVED;
			}

			// The callbacks get the new row id after an insert, or -2 after an update that
			// changed exactly one row.
			return result;
		}

		/**
		 * On error only a toast is shown and no listener is called. Otherwise both listeners get
		 * the same value, each inside its own try, so an exception in one neither escapes the task
		 * nor skips the other.
		 */
		protected void onPostExecute(Long newItemId) {
			if (errorCode < 0) {
				if (errorCode == -1) {
					String toast = context.getResources().getString(R.string.db_is_newer_than_app);
					Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
				} else if (errorCode == -2) {
					String toast = context.getResources().getString(R.string.error_while_saving_database);
					Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
				}
				return;
			}

			String toast = context.getResources().getString(R.string.textblock_saved);
			Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();

			if (saveCallback != null) {
				try {
					saveCallback.onSaved(newItemId);
				} catch (Exception e) {
				}
			}

			if (saveCompleteCallback != null) {
				try {
					saveCompleteCallback.onTextBlockSaved(newItemId);
				} catch (Exception e) {
				}
			}

		}
	}

	/**
	 * Deletes each given block by _id and drops it from the cache even when no row matched; the
	 * result counts only deletes that removed exactly one row. On an open failure it returns -1,
	 * but onPostExecute acts on errorCode instead.
	 */
	private class DeleteTask extends AsyncTask< List< TextBlock >, Void, Long > {

		int errorCode = 0;

		@Override
		protected Long doInBackground(List<TextBlock>... params) {

			final long ERROR_DGDB = -1;

			SQLiteDatabase db = null;
			try {
				db = dbHelper.getWritableDatabase();
			} catch (android.database.sqlite.SQLiteException e) {
				if (e.getMessage().startsWith("Can't downgrade database from version ")) {
					errorCode = -1;
				} else {
					errorCode = -2;
				}
				return ERROR_DGDB;
			}

			List< TextBlock > textBlocks = (List<TextBlock>) params[0];

			Long rcRows = 0l;
			for (TextBlock textBlock : textBlocks) {
				int rc = db.delete("textblock", "_id=" + textBlock.getId(),null);
				textBlockCache.remove(textBlock.getId());

				if (rc == 1) {
					rcRows++;
				}
			}

			return rcRows;
		}

		// This is called when doInBackground() is finished
		protected void onPostExecute(Long rcRows) {

			if (errorCode < 0) {
				if (errorCode == -1) {
					String toast = context.getResources().getString(R.string.db_is_newer_than_app);
					Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
				} else if (errorCode == -2) {
					String toast = context.getResources().getString(R.string.error_while_saving_database);
					Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
				}
				return;
			}

			// For example, three removed rows give "3 " followed by the plural string and one
			// gives "1 " with the singular; zero also takes the plural form.
			String toast = rcRows + " ";
			if (rcRows == 1) {
				toast += context.getResources().getString(R.string.textblock_deleted);
			} else {
				toast += context.getResources().getString(R.string.textblocks_deleted);
			}

			Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
			// A full reload rebuilds the list and cache from the database and then fires the load
			// listeners.
			TextBlockStore.this.reloadTextBlocks();
		}
	}

	public void deleteTextBlocks(List<TextBlock> textBlocks) {
		DeleteTask task = new DeleteTask();
		task.execute(textBlocks);
	}

	public void saveTextBlock(TextBlock textBlock) {
		SaveTask task = new SaveTask();
		task.execute(textBlock);
	}

	public TextBlock getTextBlock(long id) {
		return textBlockCache.get(id);
	}

    /**
     * Scans the cache linearly and returns the first block whose number equals the argument, or
     * null if none does. With duplicate numbers, which block is returned depends on the map's
     * iteration order.
     */
    public TextBlock getTextBlockByTextblockId(String textblockId) {
        for (TextBlock textBlock : textBlockCache.values()) {
            if (textBlock.getNumber().equals(textblockId)) return textBlock;
        }
        return null;
    }

	/**
	 * Returns the shared list itself, which a full reload clears and refills on the main thread.
	 */
	public List< TextBlock > getTextBlocks() {
		return textBlocks;
	}
	
	public void loadTextBlock(long textBlockId) {
		LoadTask loadTask = new LoadTask();
		loadTask.execute(textBlockId);
	}

	public void reloadTextBlocks() {
		LoadTask loadTask = new LoadTask();
		loadTask.execute(-1l);
	}

	/**
	 * An id of -1 loads all rows carrying the current demo tag, ordered by name; any other id
	 * loads that single row into the cache only.
	 */
	public class LoadTask extends AsyncTask< Long, Void, List< TextBlock > > {

		int errorCode = 0;
		long textBlockId;

		@Override
		protected List< TextBlock > doInBackground(Long... params) {

			final int ERROR_DGDB = -1;

			textBlockId = params[0];

	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	boolean demoMode = prefs.getBoolean("prefs_demo", true);
	    	String demoLang = prefs.getString("prefs_demo_lang", Locale.getDefault().getLanguage());
			String selection = "demo=?";
			String[] args = {""};
			if (textBlockId == -1l) {
				if (!demoMode) {
					args[0] = "";
				} else {
					args[0] = demoLang;
				}
			} else {
				// For a single-id load the selection switches to _id, so demo mode plays no part.
				selection = "_id = ?";
				args[0] = String.valueOf(textBlockId);
			}

			SQLiteDatabase db = null;
			try {
				db = dbHelper.getReadableDatabase();
			} catch (android.database.sqlite.SQLiteException e) {
				if (e.getMessage().startsWith("Can't downgrade database from version ")) {
					errorCode = ERROR_DGDB;
				} else {
					errorCode = -2;
				}
				return null;
			}

			List< TextBlock > loadedTextBlocks = new ArrayList< TextBlock >();
			Cursor cursor = db.query(	"textblock",
										new String[] {	"_id",
														"textblock_id",
														"name",
														"blocktext" },
										selection, 
										args, 
										null, 
										null, 
										"name" );

			while (cursor.moveToNext()) {
				TextBlock textBlock = new TextBlock();
				textBlock.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
				textBlock.setNumber(cursor.getString(cursor.getColumnIndexOrThrow("textblock_id")));
				textBlock.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
				textBlock.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("blocktext")));
				loadedTextBlocks.add(textBlock);
			}
			cursor.close();
			return loadedTextBlocks;
		}

		@Override
		protected void onPostExecute(List<TextBlock> newTextBlocks) {

			// A null result only comes with a negative errorCode, so returning here keeps the loop
			// below from reading it; only the downgrade case shows a toast.
			if (errorCode < 0) {
				if (errorCode == -1) {
					String toast = context.getResources().getString(R.string.db_is_newer_than_app);
					Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
				}
				return;
			}
			
			// A full reload replaces the list and empties the cache first, so rows deleted
			// elsewhere disappear from both. A single-id load just adds or overwrites one cache
			// entry and leaves the list alone.
			if (textBlockId == -1l) {
				textBlocks.clear();
				textBlocks.addAll(newTextBlocks);
				textBlockCache.clear();
			}
			for (TextBlock textBlock : newTextBlocks) {
				textBlockCache.put(textBlock.getId(), textBlock);
			}

			// loadedListener fires on every successful load, alongside whichever of the two
			// callbacks refreshPending selects.
			if (loadedListener != null) {
				loadedListener.onTextBlocksLoaded();
			}

			// refreshPending is one-shot. When it is set, the refresh callback runs instead of the
			// load callback, and the flag is then cleared.
			if (refreshPending) {
				if (refreshCallback != null) {
					refreshCallback.onTextBlocksLoaded();
				}
				refreshPending = false;
			} else {
				if (loadCallback != null) {
					loadCallback.onTextBlocksLoaded();
				}
			}
		}
	}

    public void setLoadCallback(DismissListener loadCallback) {
        TextBlockStore.loadCallback = loadCallback;
    }

	public void setRefreshCallback(TextBlocksLoadedCallback refreshCallback) {
        TextBlockStore.refreshCallback = refreshCallback;
    }

	public void setLoadedListener(LoadedListener loadedListener) {
		TextBlockStore.loadedListener = loadedListener;
	}

	/**
	 * Set this before a load so that the load ends with refreshCallback; onPostExecute clears it
	 * afterwards.
	 */
	public void setRefreshPending(boolean toggle) {
		refreshPending = toggle;
	}

	public void setSaveCallback(InvoiceDeleteListener saveCallback) {
        TextBlockStore.saveCallback = saveCallback;
    }

	public void setSaveCompleteCallback(InvoiceShareListener saveCompleteCallback) {
        TextBlockStore.saveCompleteCallback = saveCompleteCallback;
    }


}
