/*
 * Shows one of five categories (quotes, invoices, customers, articles, text blocks) in a single
 * HeadlinesAdapter and lets the user pick an item or delete several. setCategory, run on every
 * onStart, registers this fragment with the matching store singleton and starts a load; onRefresh
 * then copies the store's current contents into the per-category list and hands it to the adapter.
 * Quotes and invoices take two rounds: the first refresh loads customer addresses and starts the
 * document load, and the second fills the list. A long press opens a contextual action bar whose
 * delete action confirms, calls the store and closes the bar. The category survives recreation
 * through saved state, falling back to a preference.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class HeadlineListFragment extends ListFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, RefreshListener, DismissListener {

	/**
	 * The argument is the adapter item itself, so its type follows the category: a Document,
	 * CustomerItem, Article or TextBlock.
	 */
	public interface ItemSelectedListener {
		void onItemSelected(Object data);
	}

	/**
	 * Static, so one flag is shared by every instance of this fragment; it is true while the
	 * contextual action bar is open and cleared on every path that closes it.
	 */
	public static boolean selectionMode = false;
	/**
	 * Non-null while the contextual action bar is open, which blocks a second long press;
	 * onDestroyActionMode resets it.
	 */
	ActionMode actionMode;
	List<Article> articles = new ArrayList<Article>();;
	List<CustomerItem> customers = new ArrayList<CustomerItem>();
	List<Document> documents = new ArrayList<Document>();
	List<TextBlock> textBlocks = new ArrayList<TextBlock>();

	/**
	 * Created in onCreate; every lifecycle method after that relies on it, so code running before
	 * onCreate would throw NullPointerException.
	 */
	HeadlinesAdapter<Object> adapter;
	ItemSelectedListener itemClickListener = null;
	/**
	 * Must be set before onActivityCreated, which hands it to the adapter; a later call has no
	 * effect on the adapter.
	 */
	HeadlinesAdapter.SummaryListener adapterListener = null;

	// 0 = quotes, 1 = invoices, 2 = customers, 3 = articles, 4 = text blocks
	int category = 0;
	/**
	 * False means quotes or invoices still need the customer list; setCategory resets it so the
	 * next refresh runs the first round again.
	 */
	boolean customersLoaded = false;

	public void loadArticles() {
		ArticleStore store = ArticleStore.getInstance(getActivity());
		store.setLoadCompleteListener(this);
		store.setReloadPending(false);
		store.loadAllArticles();
	}

	@Override
	public void onRefresh() {
		// A load can finish after the fragment is detached; without an activity the stores and
		// string resources cannot be reached, so the refresh is dropped.
		if (getActivity() == null) return;
		switch (category) {
		case 0: // quotes
			// First round: customers are copied before the documents are loaded, and loadQuotes
			// registers this fragment with the quote manager so its completion comes back here for
			// the second round.
			if (customersLoaded == false) {
				customers.clear();
				customers.addAll(AddressStore.getInstance(getActivity()).getAddresses());
				customersLoaded = true;
				loadQuotes();
			} else {
				// Second round: the quote manager now holds the loaded documents, which replace
				// the list contents.
				InvoiceManager quotes = InvoiceManager.getInstance(getActivity(), getActivity().getString(R.string.db_quote));
				documents.clear();
				documents.addAll(quotes.getInvoices());
				// Clearing first keeps the previous category's items out of the adapter before the
				// new list is set.
				adapter.clear();
				adapter.setItems(documents);
			}
			break;
		case 1: // invoices
			if (customersLoaded == false) {
				customers.clear();
				customers.addAll(AddressStore.getInstance(getActivity()).getAddresses());
				customersLoaded = true;
				loadInvoices();
			} else {
				InvoiceManager invoices = InvoiceManager.getInstance(getActivity(), getActivity().getString(R.string.db_invoice));
				documents.clear();
				documents.addAll(invoices.getInvoices());
				adapter.clear();
				adapter.setItems(documents);
			}
			break;
		case 2: // customers
			// Customers need only one round, since the address load started by setCategory is the
			// data shown.
			customers.clear();
			customers.addAll(AddressStore.getInstance(getActivity()).getAddresses());
			adapter.clear();
			adapter.setItems(customers);
			break;
		case 3: // articles
			articles.clear();
			articles.addAll(ArticleStore.getInstance(getActivity()).getArticles());
			adapter.clear();
			adapter.setItems(articles);
			break;
		case 4: // text blocks
			textBlocks.clear();
			textBlocks.addAll(TextBlockStore.getInstance(getActivity()).getTextBlocks());
			adapter.clear();
			adapter.setItems(textBlocks);
			break;
		default:
			break;
		}
		// Runs even for an unknown category, merely redrawing whatever the adapter already holds.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTextBlocksLoaded() {
		// Text-block load completion goes through the same refresh as every other category.
		this.onRefresh();
	}

	/**
	 * Starts the asynchronous load for the chosen category; the list is filled later in
	 * onRefresh. Unknown values load nothing.
	 */
	public void setCategory(int category) {
		this.category = category;
		switch (category) {
		case 3: // articles
			loadArticles();
			break;
		case 2: // customers
			loadCustomers();
			break;
		case 0: // quotes
			// Forces the two-round path in onRefresh, so returning to quotes after another
			// category reloads customers before the documents.
			customersLoaded = false;
			loadCustomers();
			break;
		case 1: // invoices
			customersLoaded = false;
			loadCustomers();
			break;
		case 4: // text blocks
			loadTextBlocks();
			break;
		default:
			break;
		}
	}

	public void loadCustomers() {
		AddressStore repository = AddressStore.getInstance(getActivity());
		// Registering before loadAll ensures the completion reaches this fragment rather than an
		// earlier listener.
		repository.setLoadListener(this);
		repository.loadAll();
	};

	public void loadInvoices() {
		// The same db_invoice string selects the manager instance and is passed again to the load;
		// loadQuotes follows the same pattern with db_quote.
		InvoiceManager invoices = InvoiceManager.getInstance(getActivity(), getString(R.string.db_invoice));
		invoices.setInvoicesChangedListener(this);
		invoices.loadInvoices(getString(R.string.db_invoice));
	}

	public void loadQuotes() {
		InvoiceManager quotes = InvoiceManager.getInstance(getActivity(), getString(R.string.db_quote));
		quotes.setInvoicesChangedListener(this);
		quotes.loadInvoices(getString(R.string.db_quote));
	}

	public void loadTextBlocks() {
		TextBlockStore store = TextBlockStore.getInstance(getActivity());
		store.setLoadCallback(this);
		store.setRefreshPending(false);
		store.reloadTextBlocks();
	}

	public void setAdapterListener(HeadlinesAdapter.SummaryListener listener) {
		adapterListener = listener;
	}

	public void setItemClickListener(ItemSelectedListener listener) {
		itemClickListener = listener;
	}

	/**
	 * Single-choice mode with a gray selector shows the picked row; none mode with a transparent
	 * selector hides any highlight.
	 */
	public void setSelectable(boolean selectable) {
		if (selectable) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			getListView().setSelector(android.R.color.darker_gray);
		} else {
			getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
			getListView().setSelector(android.R.color.transparent);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// -1 means no saved state, which falls through to the stored preference; this repeats the
		// lookup from onCreate and gives the same result.
		category = (savedInstanceState == null) ? -1 : savedInstanceState
				.getInt("catIndex", -1);
		if (category == -1) {
			// Restore selected category from preferences
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			// Defaults to 0, which is quotes; this class reads the key but does not write it.
			category = prefs.getInt("prefs_selected_category", 0);
		}
		adapter.setSummaryListener(adapterListener);
	}

	@Override
	public void onStart() {
		super.onStart();
		setListAdapter(adapter);
		getListView().setOnItemClickListener(this);
		getListView().setLongClickable(true);
		getListView().setOnItemLongClickListener(this);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Keeps this instance, its lists and its adapter across configuration changes instead of
		// building new ones.
		setRetainInstance(true);
		// Called on every start, so coming back to the fragment always reloads the current
		// category from its store.
		setCategory(category);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		category = (savedInstanceState == null) ? -1 : savedInstanceState
				.getInt("catIndex", -1);
		if (category == -1) {
			// Restore selected category from preferences
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			category = prefs.getInt("prefs_selected_category", 0);
		}
		// Building the adapter here, before onActivityCreated and onStart, lets those methods set
		// its listener and attach it to the list.
		adapter = new HeadlinesAdapter<Object>(getActivity(),
				R.layout.headline_item_with_checkbox);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (itemClickListener != null) {
			// Without a registered listener a click does nothing.
			itemClickListener.onItemSelected(adapter.getItem(position));
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning false leaves a second long press unconsumed and starts no new action mode
		// while one is open.
		if (actionMode != null) {
			return false;
		}
		// Start the contextual action bar using actionModeCallback
		actionMode = getActivity().startActionMode(actionModeCallback);
		view.setSelected(true);
		selectionMode = true;
		// The long-pressed row becomes the first checked item; redrawing shows the checkboxes, and
		// updateSummary refreshes the summary for the new selection.
		adapter.setChecked(position, true);
		adapter.notifyDataSetChanged();
		adapter.updateSummary();
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate and onActivityCreated under the same key.
		outState.putInt("catIndex", category);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode() was
		// called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.headline_context_actions, menu);
			return true;
		}

		// Called each time the action mode is shown. Always called after
		// onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu is fully set up in onCreateActionMode, so nothing changes here and false
			// reports no update.
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.action_delete:
				AlertDialog.Builder builder = new AlertDialog.Builder(HeadlineListFragment.this.getActivity());
				// Final so the dialog's button listener can use the same list when the user
				// confirms.
				final List checked = adapter.getCheckedItems();
				// Builds the count and a singular or plural label, e.g. two checked invoices give
				// "2 " plus the invoices string.
				String itemType = "" + checked.size() + " ";
				if (category == 1){
					if (checked.size() > 1) itemType += getActivity().getText(R.string.invoices);
					else itemType += getActivity().getText(R.string.invoice);
				}
				if (category == 0) {
					if (checked.size() > 1) itemType += getActivity().getText(R.string.quotes);
					else itemType += getActivity().getText(R.string.quote);
				}
				if (category == 2){ 
					if (checked.size() > 1) itemType += getActivity().getText(R.string.customers);
					else itemType += getActivity().getText(R.string.customer);
				}
				if (category == 3){
					if (checked.size() > 1) itemType += getActivity().getText(R.string.articles);
					else itemType += getActivity().getText(R.string.article);						
				}
				if (category == 4){
					if (checked.size() > 1) itemType += getActivity().getText(R.string.textBlocks);
					else itemType += getActivity().getText(R.string.textBlock);	
				}
				String message = itemType + ": ";
				// Lists names separated by commas, stopping after the seventh when more follow:
				// with 10 checked, i = 6 appends the seventh name, then ", ..." and breaks; with
				// exactly 7, the seventh is last and no ellipsis is added.
				for (int i = 0; i < checked.size(); i++){
					Object item_ = checked.get(i);
					message += item_.toString();
					if (i < checked.size() - 1){
						message += ", ";
						if (i > 5) {
							message += "...";
							break;
						}
					}
				}
				message += "?";
				builder.setMessage(message);
				builder.setTitle(R.string.action_delete);
				// Each store is registered with this fragment first so that onRefresh reloads the
				// list once the delete completes.
				builder.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// category is read when the button is pressed, not when the dialog was
						// built.
						switch (category) {
						case 0:
							InvoiceManager quotes = InvoiceManager.getInstance(HeadlineListFragment.this.getActivity(), HeadlineListFragment.this.getActivity().getString(R.string.db_quote));
							quotes.setInvoicesChangedListener(HeadlineListFragment.this);
							quotes.deleteInvoices(HeadlineListFragment.this.getString(R.string.db_quote), checked);
							break;
						case 1:
							InvoiceManager invoices = InvoiceManager.getInstance(HeadlineListFragment.this.getActivity(), HeadlineListFragment.this.getActivity().getString(R.string.db_invoice));
							invoices.setInvoicesChangedListener(HeadlineListFragment.this);
							invoices.deleteInvoices(HeadlineListFragment.this.getString(R.string.db_invoice), checked);
							break;
						case 2:
							AddressStore addressStore = AddressStore.getInstance(HeadlineListFragment.this.getActivity());
							addressStore.setLoadListener(HeadlineListFragment.this);
							addressStore.deleteAll(checked);
							break;
						case 3:
							ArticleStore articleStore = ArticleStore.getInstance(HeadlineListFragment.this.getActivity());
							articleStore.setLoadCompleteListener(HeadlineListFragment.this);
							articleStore.setReloadPending(false);
							articleStore.deleteArticles(checked);
							break;
						case 4:
							TextBlockStore textBlockStore = TextBlockStore.getInstance(HeadlineListFragment.this.getActivity());
							textBlockStore.setLoadCallback(HeadlineListFragment.this);
							textBlockStore.setRefreshPending(false);
							textBlockStore.deleteTextBlocks(checked);
							break;
						default:
						}
						// finish triggers onDestroyActionMode, which clears the checks and resets
						// actionMode.
						mode.finish(); // Action picked, so close the CAB
						selectionMode = false;
						adapter.notifyDataSetChanged();
					}
				});
				// Cancelling deletes nothing and only closes the bar.
				builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						mode.finish();
						selectionMode = false;
						adapter.notifyDataSetChanged();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			default:
				// Unknown actions leave the bar open but clear the flag and report the click as
				// unhandled.
				selectionMode = false;
				adapter.notifyDataSetChanged();
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			selectionMode = false;
			// Checks are cleared before the redraw so no checkbox stays ticked once the bar
			// closes, and nulling actionMode re-enables long presses.
			adapter.clearChecked();
			adapter.notifyDataSetChanged();
			actionMode = null;
			adapter.updateSummary();
		}
	};
}
