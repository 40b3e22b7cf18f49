/*
 * Caches customer address rows from the "address" SQLite table and loads, saves and deletes them
 * on AsyncTasks that go through InvoiceDatabase. Each task does its database work in the
 * background. Its onPostExecute then reports the outcome with Toasts and notifies the listeners
 * held in static fields. The caches are static and shared by every instance. The list is filled
 * only by full loads, while the map by row id is updated by loads, saves and deletes alike. A
 * delete is followed by a full reload; a save is not, and instead hands the row id to the save
 * listeners.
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

public class AddressStore {
	/**
	 * Cleared by reset so that the next getInstance builds a store with a new Context; the static
	 * caches below are not cleared by a reset.
	 */
	static AddressStore instance = null;
	private Context context;
	private InvoiceDatabase database;
	/**
	 * Sorted by name as a full load returns it; it is replaced only when a full load completes, so
	 * single-row loads and saves do not appear here until the next loadAll.
	 */
	private static List<CustomerItem> addresses = new ArrayList<CustomerItem>();

	/**
	 * Keyed by SQLite row id. Holds every loaded row, including rows added by single-row loads and
	 * saves. The save and delete tasks change it off the main thread, hence the concurrent map.
	 */
	private static Map<Long, CustomerItem> addressesById = new ConcurrentHashMap<Long, CustomerItem>();

	/**
	 * Called after every successful load, full or single-row, before changeListener.
	 */
	static RefreshListener loadListener = null;

	/**
	 * Called after the next successful load only, then set back to null.
	 */
	static RefreshListener oneShotLoadListener = null;

	/**
	 * After a successful save, saveCallback receives onSaved and saveListener receives
	 * onCustomerSaved, both with the value SaveTask returned; exceptions thrown by either are
	 * swallowed.
	 */
	static InvoiceDeleteListener saveCallback = null;
	static InvoiceSelectListener saveListener = null;

	/**
	 * Called after each successful load, after loadListener and before the one-shot listener.
	 */
	static ChangeListener changeListener = null;

	public static RefreshListener getLoadListener() {
		return loadListener;
	}

	// Singleton
	private AddressStore(Context context) {
		this.context = context;
		this.database = InvoiceDatabase.getInstance(context);
	}

	public interface ChangeListener {
		public void onChanged();
	}

	public static synchronized void reset() {
		instance = null;
	}

	/**
	 * The context is used only when the store is first created; later calls return the existing
	 * store whatever context they pass.
	 */
	public static AddressStore getInstance(final Context context) {
		if (instance == null) {
			instance = new AddressStore(context);
		}
		return instance;
	}

	/**
	 * Scans every cached row and returns the first with an equal customer id, or null if no loaded
	 * or saved row matches.
	 */
	public CustomerItem getByCustomerId(String customerId) {
		for (CustomerItem cust : addressesById.values()) {
			if (cust.getCustomerId().equals(customerId)) {
				return cust;
			}
		}
		return null;
	}
	
	/**
	 * Null when no load or save has cached that row id.
	 */
	public CustomerItem getById(long id) {
		return addressesById.get(id);
	}

	public List<CustomerItem> getAddresses() {
		return addresses;
	}

	/**
	 * The id -1 tells LoadTask to select every row for the current demo setting instead of a
	 * single row.
	 */
	public void loadAll() {
		LoadTask task = new LoadTask();
		task.execute((long) -1);
	}

	public void load(long id) {
		LoadTask task = new LoadTask();
		task.execute(id);
	}

	/**
	 * Queries rows in the background and, on the main thread, merges them into the caches and
	 * fires the load listeners; a failure to open the database skips all of that.
	 */
	public class LoadTask extends AsyncTask<Long, Void, List<CustomerItem>> {
		/**
		 * The id passed to execute; -1 means a full load.
		 */
		long addressId;
		// 0 on success, -1 if the database is newer than the app, -2 if it cannot be opened
		int result = 0;

		@Override
		protected List<CustomerItem> doInBackground(Long... addressId) {

			this.addressId = addressId[0];

			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			String selection;
			// Demo mode counts as on when the preference has never been set.
			final boolean demo = prefs.getBoolean("prefs_demo", true);
			final String demo_lang = prefs.getString(
					"prefs_demo_lang", Locale.getDefault()
							.getLanguage());
			String selectionArgs[] = { "" };
			// A full load matches the demo column: outside demo mode, rows whose demo value is the
			// empty string; in demo mode, rows tagged with the demo language, e.g. "de". Real rows
			// and each language's demo rows therefore stay apart.
			if (this.addressId == -1) {
				if (!demo) {
					selectionArgs[0] = "";
				} else {
					selectionArgs[0] = demo_lang;
				}
				selection = "demo=?";
			} else {
				// A single-row load binds the row id as a string argument, e.g. 42 becomes "42".
				selectionArgs[0] = "" + this.addressId;
				selection = "_id = ?";
			}

			final SQLiteDatabase db;
			try {
				db = database.getReadableDatabase();
			} catch (SQLiteException e) {
				// A downgrade error sets result to -1; any other open failure returns null
				// silently with result -2.
				if (e.getMessage().startsWith(
						"Can't downgrade database from version ")) {
					result = -1;
				} else {
					result = -2;
				}
				return null;
			}

			// This local list hides the int status field; inside this method the status is only
			// reachable as this.result.
			final List<CustomerItem> result = new ArrayList<CustomerItem>();

			// Rows come back sorted by the name column, which holds the last name.
			Cursor cursor = db.query("address", // The table to query
					new String[] { "_id",
							"customer_id",
							"company",
							"addition",
							"salutation",
							"title",
							"name",
							"firstname",
							"street",
							"plz",
							"plz2",
							"city",
							"phone",
							"fax",
							"email",
							"country",
							"payment_term",
							"address_sync_label",
							"email_sync_label",
							"phone_sync_label",
							"uri",
							"fax_sync_label",
							"flags" }, // The columns to
										// return
					selection, // The columns for the WHERE clause
					selectionArgs, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					"name"); // The sort order
			while (cursor.moveToNext()) {
				CustomerItem addr = new CustomerItem();

				addr.setRowId(cursor.getLong(cursor
						.getColumnIndexOrThrow("_id")));
				addr.setCustomerId(cursor.getString(cursor
						.getColumnIndexOrThrow("customer_id")));
				addr.setCompany(cursor.getString(cursor
						.getColumnIndexOrThrow("company")));
				addr.setAddition(cursor.getString(cursor
						.getColumnIndexOrThrow("addition")));
				addr.setSalutation(cursor.getString(cursor
						.getColumnIndexOrThrow("salutation")));
				addr.setTitle(cursor.getString(cursor
						.getColumnIndexOrThrow("title")));
				addr.setLastName(cursor.getString(cursor
						.getColumnIndexOrThrow("name")));
				addr.setFirstName(cursor.getString(cursor
						.getColumnIndexOrThrow("firstname")));
				addr.setStreet(cursor.getString(cursor
						.getColumnIndexOrThrow("street")));
				addr.setPostalCode(cursor.getString(cursor
						.getColumnIndexOrThrow("plz")));
				addr.setPostalCode2(cursor.getString(cursor
						.getColumnIndexOrThrow("plz2")));
				addr.setCity(cursor.getString(cursor
						.getColumnIndexOrThrow("city")));
				addr.setCountry(cursor.getString(cursor
						.getColumnIndexOrThrow("country")));
				addr.setPhone(cursor.getString(cursor
						.getColumnIndexOrThrow("phone")));
				addr.setFax(cursor.getString(cursor
						.getColumnIndexOrThrow("fax")));
				addr.setEmail(cursor.getString(cursor
						.getColumnIndexOrThrow("email")));
				addr.setPaymentDays(cursor.getInt(cursor
						.getColumnIndexOrThrow("payment_term")));
				addr.setAddressSyncLabel(cursor.getString(cursor
						.getColumnIndexOrThrow("address_sync_label")));
				addr.setEmailSyncLabel(cursor.getString(cursor
						.getColumnIndexOrThrow("email_sync_label")));
				addr.setPhoneSyncLabel(cursor.getString(cursor
						.getColumnIndexOrThrow("phone_sync_label")));
				addr.setContactUri(cursor.getString(cursor
						.getColumnIndexOrThrow("uri")));
				addr.setFaxSyncLabel(cursor.getString(cursor
						.getColumnIndexOrThrow("fax_sync_label")));
				addr.setFlags(cursor.getLong(cursor
						.getColumnIndexOrThrow("flags")));

				result.add(addr);
			}

			cursor.close();

			return result;
		}

		@Override
		protected void onPostExecute(List<CustomerItem> result) {
			// On failure the caches and listeners are left untouched; only the downgrade case
			// shows a Toast, and other open failures end silently.
			if (this.result < 0) {
				switch (this.result) {
				case -1:
					Toast toast = Toast.makeText(
							AddressStore.this.context,
							AddressStore.this.context.getResources().getString(
									R.string.db_is_newer_than_app),
							Toast.LENGTH_LONG);
					toast.show();
					break;
				default:
				}
				return;
			}

			// Only a full load rebuilds the list and empties the map first, so rows that are no
			// longer selected drop out; a single-row load only adds or overwrites its own map
			// entry.
			if (addressId == -1) {
				addresses.clear();
				addresses.addAll(result);
				addressesById.clear();
			}
			for (CustomerItem cust : result) {
				addressesById.put(cust.getRowId(), cust);
			}
			if (loadListener != null) {
				loadListener.onRefresh();
			}
			if (changeListener != null) {
				changeListener.onChanged();
			}
			if (oneShotLoadListener != null) {
				oneShotLoadListener.onRefresh();
				// Cleared after it fires so that later loads do not call it again.
				oneShotLoadListener = null;
			}
		}
	}

	public void setLoadListener(RefreshListener loadListener) {
		AddressStore.loadListener = loadListener;
	}

	public void setOneShotLoadListener(RefreshListener oneShotLoadListener) {
		AddressStore.oneShotLoadListener = oneShotLoadListener;
	}

	public void setChangeListener(ChangeListener changeListener) {
		AddressStore.changeListener = changeListener;
	}

	public void setSaveListener(InvoiceSelectListener saveListener) {
		AddressStore.saveListener = saveListener;
	}

	public void setSaveCallback(InvoiceDeleteListener saveCallback) {
		AddressStore.saveCallback = saveCallback;
	}

	/**
	 * SaveTask inserts an address whose row id is negative and updates any other address by its
	 * row id.
	 */
	public void save(CustomerItem addr) {
		SaveTask task = new SaveTask();
		task.execute(addr);
	}
	
	/**
	 * Only a successful delete reloads all addresses afterwards; an error just shows a Toast.
	 */
	public void deleteAll(List<CustomerItem> toDelete) {
		DeleteTask task = new DeleteTask();
		task.execute(toDelete);
	}

	private class DeleteTask extends AsyncTask<List<CustomerItem>, Void, Long> {
		// 0 on success, -1 if the database is newer than the app, -2 if nothing could be written
		int result = 0;

		@Override
		protected Long doInBackground(List<CustomerItem>... toDeleteArray) {
			// Gets the data repository in write mode
			SQLiteDatabase db;
			try {
				db = database.getWritableDatabase();
			} catch (SQLiteException e) {
				if (e.getMessage().startsWith(
						"Can't downgrade database from version ")) {
					result = -1;
				} else {
					result = -2;
				}
				return (long)-1;
			}

			// Counts only rows the delete actually removed; each item still leaves the map. For
			// example, with three items of which one row no longer exists, the count is 2 and all
			// three leave the map.
			Long success = (long) 0;
			// Only the first list passed to execute is processed.
			for(CustomerItem cust: toDeleteArray[0]) {
				int select = db.delete(
						"address",
						"_id="
								+ cust.getRowId(), null);
				addressesById.remove(cust.getRowId());
				if (select == 1) success += 1;
			}

			return success;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (this.result < 0) {
				switch (this.result) {
				case -1:
					Toast toast = Toast.makeText(
							AddressStore.this.context,
							AddressStore.this.context.getResources().getString(
									R.string.db_is_newer_than_app),
							Toast.LENGTH_LONG);
					toast.show();
					break;
				case -2:
					Toast.makeText(AddressStore.this.context,
							AddressStore.this.context.getResources().getString(
									R.string.error_while_saving_database),
							Toast.LENGTH_LONG).show();
					break;
				default:
				}
				return;
			}
			
			// The count leads the message: 1 picks the singular string, while 0 or 2 pick the
			// plural.
			String text = result + " ";
			if (result == 1) {
				text += AddressStore.this.context.getResources().getString(
						R.string.customer_deleted);				
			} else {		
				text += AddressStore.this.context.getResources().getString(
						R.string.customers_deleted);
			}
			
			Toast toast = Toast.makeText(AddressStore.this.context, text,
					Toast.LENGTH_SHORT);
			toast.show();

			// The reload rebuilds the list and map and fires the load listeners, so views pick up
			// the removals.
			AddressStore.this.loadAll();
		}
	}

	/**
	 * Writes one address in the background and returns the new row id after an insert, -2 after an
	 * update, or -1 when nothing was written.
	 */
	private class SaveTask extends AsyncTask<CustomerItem, Void, Long> {
		// 0 on success, -1 if the database is newer than the app, -2 if nothing could be written
		int result = 0;

		@Override
		protected Long doInBackground(CustomerItem... addressIn) {
			// Gets the data repository in write mode
			SQLiteDatabase db;
			try {
				db = database.getWritableDatabase();
			} catch (SQLiteException e) {
				if (e.getMessage().startsWith(
						"Can't downgrade database from version ")) {
					result = -1;
				} else {
					result = -2;
				}
				return (long)-1;
			}

			// Only the first address passed to execute is saved.
			CustomerItem address = addressIn[0];

			// Create a new map of values, where column names are the keys
			ContentValues values = new ContentValues();
			values.put("customer_id", address.getCustomerId());
			values.put("company", address.getCompany());
			values.put("addition", address.getAddition());
			values.put("salutation", address.getSalutation());
			values.put("title", address.getTitle());
			values.put("name", address.getLastName());
			values.put("firstname", address.getFirstName());
			values.put("street", address.getStreet());
			values.put("plz", address.getPostalCode());
			values.put("plz2", address.getPostalCode2());
			values.put("city", address.getCity());
			values.put("country", address.getCountry());
			values.put("phone", address.getPhone());
			values.put("fax", address.getFax());
			values.put("email", address.getEmail());
			values.put("payment_term", address.getPaymentDays());
			values.put("address_sync_label", address.getAddressSyncLabel());
			values.put("email_sync_label", address.getEmailSyncLabel());
			values.put("phone_sync_label", address.getPhoneSyncLabel());
			values.put("uri", address.getContactUri());
			values.put("fax_sync_label", address.getFaxSyncLabel());
			values.put("flags", address.getFlags());
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			final boolean demo = prefs.getBoolean("prefs_demo", true);
			final String demo_lang = prefs.getString(
					"prefs_demo_lang", Locale.getDefault()
							.getLanguage());
			// Tags the row the same way LoadTask filters, with the demo language in demo mode or
			// "" otherwise, so the saved row shows up in the next full load of the same mode.
			if (demo) {
				values.put("demo", demo_lang);
			} else {
				values.put("demo", "");
			}
			
			// -1 if nothing was written, -2 after a successful update
			long newAddressRowId = -1;
			
			// Runs before the insert, so a new address is first put under its negative id; after
			// the insert it moves to its row id.
			addressesById.put(address.getRowId(), address);

			// A negative row id marks an address that is not yet in the table.
			if (address.getRowId() < 0) {
				// Insert the new row, returning the primary key value of the
				// new row
				long newRowId = db.insert("address", null,
						values);
				// The negative key must be removed before setRowId changes the id, or the old
				// entry would stay in the map. If the insert fails it returns -1, the address
				// takes id -1, and the -1 check below reports an error.
				addressesById.remove(address.getRowId());
				address.setRowId(newRowId);
				newAddressRowId = newRowId;
				addressesById.put(address.getRowId(), address);
			} else {
				// Which row to update, based on the ID
				String selection = "_id="
						+ address.getRowId();

				int select = db.update("address", // The
													// table to
													// query
						values, // The values the columns to update
						selection, // The columns for the WHERE clause
						null);
				// An update counts the rows it matched; anything other than one, such as 0 for a
				// row deleted meanwhile, leaves -1 and is reported as an error.
				if (select == 1) {
					newAddressRowId = -2;
				}
			}
			// -1 here means neither the insert nor the update wrote a row.
			if (newAddressRowId == -1) {
				result = -2;
			}

			return newAddressRowId;
		}

		@Override
		protected void onPostExecute(Long newCustomerRowId) {
			// After a failure neither save listener is called.
			if (this.result < 0) {
				switch (this.result) {
				case -1:
					Toast toast = Toast.makeText(
							AddressStore.this.context,
							AddressStore.this.context.getResources().getString(
									R.string.db_is_newer_than_app),
							Toast.LENGTH_LONG);
					toast.show();
					break;
				case -2:
					Toast.makeText(AddressStore.this.context,
							AddressStore.this.context.getResources().getString(
									R.string.error_while_saving_database),
							Toast.LENGTH_LONG).show();
					break;
				default:
				}
				return;
			}

			String text = AddressStore.this.context.getResources().getString(
					R.string.customer_saved);
			Toast toast = Toast.makeText(AddressStore.this.context, text,
					Toast.LENGTH_SHORT);
			toast.show();

			// The value passed is the new row id after an insert but -2 after an update, so
			// receivers must read -2 as "existing row updated".
			if (saveCallback != null) {
				try {
					saveCallback.onSaved(newCustomerRowId);
				} catch (Exception e) {
					// ignore
				}
			}
			if (saveListener != null) {
				try {
					saveListener.onCustomerSaved(newCustomerRowId);
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}
}
