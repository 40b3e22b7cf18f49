/*
 * Edits one invoice or quote: a working Document (mInvoice) holds the header fields, item
 * positions and text blocks, and every shown row is built at runtime to match one entry of those
 * lists. onCreate decides between a new document, one made from a quote and a stored one, which
 * may be loaded asynchronously. populateFields then starts a callback chain (customers, text
 * blocks, articles, items) that ends in the row builders. Each row gets one generated view id per
 * field, kept in maps from field index (row × stride + field ordinal) to view id and back, which
 * must shift together when a row is removed. mLoadedInvoice is the snapshot that saveInvoice
 * compares against to decide whether anything is written.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.dorvoza.android.invoiceenroute.StatusAdapter.InvoiceStatus;
import de.dorvoza.android.invoiceenroute.StatusAdapter.QuoteStatus;
import de.dorvoza.android.invoiceenroute.billing.BillingSecurity;

/*
 * Shows and edits a single invoice or quote, together with its item rows
 * and its text block rows. The rows are created at runtime; their view ids
 * are allocated per row and kept in maps from field index to view id and back.
 */
public class InvoiceFragment extends Fragment implements DateSetCallback,
        InvoiceDeleteListener, RefreshListener, DocumentReadyListener,
        ReadyListener, InvoiceShareListener, DueDateListener, InvoiceManager.OnItemsChangedListener,
        TextBlocksLoadedCallback, InvoiceManager.OnInvoiceLoadedListener, InvoiceSelectListener,
        AdapterView.OnItemSelectedListener, View.OnClickListener, SupplyDateListener, ActionListener,
        DateSelectionListener, IdCallback {
    private static final String TAG = "InvoiceFragment";

    /**
     * Marks that no asynchronous load is pending. The value differs from -1 (start a new document)
     * and -2 (start from a quote), the two ids onCreate gives a special meaning, so a pending
     * request can never be confused with them. onInvoiceLoaded and onItemsChanged log and ignore
     * callbacks while mIdRequested holds it, and onActivityCreated fills the form directly only
     * when it holds it.
     */
    private static final long NO_INVOICE_REQUEST_PENDING = -3L;

    /**
     * Whether the fragment runs in single-pane mode.
     */
    boolean mSinglePane = true;
    /**
     * The id of the selected customer
     */
    long mCustomerId = -1L;
    /**
     * Payment term in days used for the due date of a new document. showCustomerAddress replaces
     * it with the selected customer's term and initNewInvoiceDates reads it, so the default of 30
     * applies only until a customer has been shown.
     */
    int mPaymentDays = 30;

    /**
     * Formats the three invoice totals with the number of decimals from the prefs_prices_decimals
     * preference. It is set in onActivityCreated, so updateTotals and the paid-sum dialog must not
     * run before that.
     */
    NumberFormat mTotalFormat;
    /**
     * Formats the net and gross of a single item row with the decimals from
     * prefs_prices_decimals_sum_item. addArticleRow and updateArticleRow both use it, so item rows
     * can only be built after onActivityCreated has created it.
     */
    NumberFormat mMonetaryFormat;

    /*
     * Don't save if nothing has changed
     */
    boolean mInvoiceChanged = false;

    /**
     * True from startNewInvoice or startFromQuote until initNewInvoiceDates has written the
     * default dates. populateFields uses it to prefill texts and propose a number; clearing it
     * afterwards makes those defaults apply once per document.
     */
    boolean isNewInvoice = false;
    /**
     * Set only by startFromQuote. onCreate then skips loading a stored document,
     * initNewInvoiceDates gives the snapshot no customer, id, positions or text blocks, and
     * saveInvoice copies the totals into the snapshot so only the content copied from the quote
     * counts as a change.
     */
    boolean copyFromQuote = false;
    /**
     * Set by onArticleSaved. The next onArticlesLoaded then only refreshes the catalog list and
     * shows a toast instead of reloading the items and rebuilding the rows, and resets the flag.
     */
    boolean notifyArticleChanged = false;
    /**
     * Set by onTextBlockSaved; the next onTextBlocksLoaded only refreshes the catalog list, shows
     * a toast and resets it, without reloading the document's text blocks.
     */
    boolean notifyTextBlockChanged = false;

    // pending status setting. If >= 0, it is applied by setupStatusSpinner, otherwise ignored
    long pendingStatus = -1L;

    /**
     * The status spinner, looked up by setupStatusSpinner. onItemsLoaded and showCustomerAddress
     * read its selected id, so setupStatusSpinner must have set this field before those callbacks
     * arrive.
     */
    Spinner mStatusSpinner;

    /**
     * Type string compared against the db_invoice and db_quote resources. It picks labels, the
     * status list, the prefill preferences and the number sequence. onCreate and the start methods
     * set it, and onActivityCreated takes it from a restored state if there is one.
     */
    String mDocumentType;

    /**
     * One-shot flag set by skipNextSave: the next onPause skips its background save and clears the
     * flag, so later pauses save again.
     */
    boolean mSkipSave = false;

    /**
     * Type of the document whose loading was requested
     */
    String mTypeRequested = "";
    // id of the document whose loading was requested
    long mIdRequested = NO_INVOICE_REQUEST_PENDING;

    /**
     * Snapshot of the document as last loaded or saved. saveInvoice compares it with mInvoice to
     * decide whether anything changed, and its id tells whether the document is already stored (id
     * above -1) or still has to be handed to the manager as new.
     */
    Document mLoadedInvoice = new Document();


    /**
     * Clear the views, copy the invoice items and text blocks to the layout
     */
    @Override
    public void onItemsLoaded() {
        // Loading callbacks arrive asynchronously, so the fragment may already be detached; every
        // view lookup below goes through the activity and would fail without it.
        if (null == getActivity() || isDetached()) {
            return;
        }

        /*
         * Return if the callback arrives at the fragment of the other layout.
         */
        if (mSinglePane) {
            if (getActivity() instanceof InvoiceEnRoute) {
                return;
            }
        } else {
            if (getActivity() instanceof InvoiceActivity) {
                return;
            }
        }

        /*
         * don't show "create invoice" action on invoices and on abandoned or refused quotes
         */
        if (mInvoice.getType().equals(getString(R.string.db_invoice)) ||
                mStatusSpinner.getSelectedItemId() == InvoiceStatus.ABANDONED.ordinal() ||
                mStatusSpinner.getSelectedItemId() == QuoteStatus.REFUSED.ordinal()) {
            // The two host activities are different classes, each with its own hideMenuItem, so
            // the cast follows the pane mode decided in onAttach.
            if (mSinglePane) {
                ((InvoiceActivity) getActivity()).hideMenuItem(R.id.action_new_invoice_from_quote);
            } else {
                ((InvoiceEnRoute) getActivity()).hideMenuItem(R.id.action_new_invoice_from_quote);
            }
        }

        // add article lines
        mLoadedInvoice = InvoiceManager.getInstance(getActivity(), mLoadedInvoice.getType()).getInvoiceById(mLoadedInvoice.getId());
        // Replaces the working copy with a fresh copy of the stored document, so the rows are
        // built from stored data. When the lookup returns null, the previous working copy stays in
        // place.
        if (mLoadedInvoice != null) {
            mInvoice = new Document(mLoadedInvoice);
        }
        List<InvoiceItem> articles = mInvoice.getPositions();
        // The rows are rebuilt from index 0, so the shown rows, their spinner positions and both
        // id maps must be empty first.
        ((ViewGroup) getActivity().findViewById(R.id.linearLayoutInvoiceItems)).removeAllViews();
        mArticleSpinnerPos.clear();
        mItemIdOffset = 0;
        mArticleIds.clear();
        mArticleIdxByViewId.clear();
        // allocateArticleIds must run before addArticleRow: the row reads every view id and layout
        // rule from mArticleIds at mItemIdOffset, then advances mItemIdOffset by one stride at its
        // end. Stored items are passed in, so no placeholder positions are appended and row i
        // stays matched to position i.
        for (InvoiceItem article : articles) {
            allocateArticleIds(mItemIdOffset);
            addArticleRow(article);
        }

        // add textBlock lines
        List<InvoiceTextBlock> textBlocks = mInvoice.getTextBlocks();
        ((ViewGroup) getActivity().findViewById(R.id.linearLayoutTextBlocks)).removeAllViews();
        // The same reset for text block rows. Each text block row uses four field indexes, so row
        // n starts at field index 4 × n.
        mTextBlockSpinnerPos.clear();
        mTextBlockIdOffset = 0;
        mTextBlockIds.clear();
        mTextBlockIdxByViewId.clear();
        for (InvoiceTextBlock textBlock : textBlocks) {
            allocateTextBlockIds(mTextBlockIdOffset);
            addTextBlockRow(textBlock);
        }

        // Only NEW and CHANGES_REQUIRED documents are editable. This runs after both kinds of rows
        // exist, because setFieldsEnabled reaches the rows through mItemIdOffset and
        // mTextBlockIdOffset and would miss rows built later.
        if (mStatusSpinner.getSelectedItemId() == InvoiceStatus.NEW.ordinal() || mStatusSpinner.getSelectedItemId() == InvoiceStatus.CHANGES_REQUIRED.ordinal()) {
            setFieldsEnabled(true);
        } else {
            setFieldsEnabled(false);
        }

        // Totals are recomputed from mInvoice's positions rather than from the views; positions
        // marked as empty are skipped.
        updateTotals();
    }

    /**
     * Called when the customers have been loaded
     */
    @Override
    public void onRefresh() {
        if (null == getActivity() || isDetached()) {
            return;
        }

        // The spinner list starts with a placeholder entry named with the 'select customer' text,
        // followed by all stored addresses, so the customer at store index i sits at spinner
        // position i + 1.
        ArrayList<CustomerItem> customers = new ArrayList<>();
        CustomerItem dummy = new CustomerItem();
        dummy.setLastName(getString(R.string.select_customer));
        customers.add(dummy);
        AddressStore addrStore = AddressStore.getInstance(getActivity());
        customers.addAll(addrStore.getAddresses());
        ArrayAdapter<CustomerItem> dataAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, customers);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (getActivity() != null) {
            addressSpinner = (Spinner) getActivity().findViewById(R.id.address_spinner);
        }
        // Without the spinner in the activity, e.g. before the form exists, the adapter is not set
        // and no customer is selected.
        if (addressSpinner == null) {
            return;
        }
        addressSpinner.setAdapter(dataAdapter);
        // Selects the entry whose row id equals mCustomerId, without animation, and shows its
        // address. If no entry matches, nothing is selected here and no address is shown.
        for (int i = 0; i < customers.size(); i++) {
            if (customers.get(i).getRowId() == mCustomerId) {
                addressSpinner.setSelection(i, false);
                showCustomerAddress(customers.get(i));
                break;
            }
        }
        // The listener is attached only after the initial selection has been made and its address
        // shown directly.
        addressSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Called when the articles have been loaded
     */
    @Override
    public void onArticlesLoaded() {
        if (null == getActivity() || isDetached()) {
            return;
        }

        // Replaces the list that every item spinner built afterwards uses. Position 0 holds a
        // placeholder named with the 'select article' text, which positionOf falls back to when no
        // article text matches.
        articles = new ArrayList<>();
        Article dummy = new Article();
        dummy.setName(getString(R.string.select_article));
        articles.add(dummy);
        articles.addAll(ArticleStore.getInstance(getActivity()).getArticles());
        // Three cases: after an article was edited, only the list is refreshed; for a stored
        // document its items are loaded next and onItemsLoaded builds both kinds of rows;
        // otherwise, for a new document, the item rows are built here from mInvoice, which already
        // holds the quote's positions when the document was made from a quote.
        if (notifyArticleChanged) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.changed_article_applies_to_new_only),
                    Toast.LENGTH_LONG).show();
            notifyArticleChanged = false;
        } else if (mLoadedInvoice != null && mLoadedInvoice.getId() > -1L) {
            InvoiceManager.getInstance(getActivity(), mLoadedInvoice.getType()).setItemsLoadedListener(this);
            InvoiceManager.getInstance(getActivity(), mLoadedInvoice.getType()).loadItems(mLoadedInvoice.getId());
        } else {
            // The field index space restarts at zero, so the first row built here uses field
            // indexes 0 to 20.
            mItemIdOffset = 0;
            mArticleIds.clear();
            mArticleIdxByViewId.clear();
            for (InvoiceItem article : mInvoice.getPositions()) {
                allocateArticleIds(mItemIdOffset);
                addArticleRow(article);
            }
            updateTotals();
        }
    }

    /**
     * Called when the text blocks have been loaded
     */
    @Override
    public void onTextBlocksLoaded() {
        if (null == getActivity() || isDetached()) {
            return;
        }

        // Replaces the list the text block spinners are built from; position 0 holds a placeholder
        // whose number is the 'select text block' text.
        textBlocks = new ArrayList<>();
        TextBlock dummy = new TextBlock();
        dummy.setNumber(getString(R.string.select_textBlock));
        textBlocks.add(dummy);
        textBlocks.addAll(TextBlockStore.getInstance(getActivity()).getTextBlocks());
        if (notifyTextBlockChanged) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.changed_textBlocks_applies_to_new_only),
                    Toast.LENGTH_LONG).show();
            notifyTextBlockChanged = false;
        } else if (mLoadedInvoice != null && mLoadedInvoice.getId() > -1L) {
            InvoiceManager.getInstance(getActivity(), mLoadedInvoice.getType()).setTextBlocksLoadedListener(this);
            InvoiceManager.getInstance(getActivity(), mLoadedInvoice.getType()).loadTextBlocks(mLoadedInvoice.getId());
        } else {
            mTextBlockIdOffset = 0;
            mTextBlockIds.clear();
            mTextBlockIdxByViewId.clear();
            for (InvoiceTextBlock textBlock : mInvoice.getTextBlocks()) {
                allocateTextBlockIds(mTextBlockIdOffset);
                addTextBlockRow(textBlock);
            }
            loadArticles();
        }
    }

    /**
     * Called when the single document requested in onCreate has been loaded
     */
    @Override
    public void onInvoiceLoaded() {
        // Only the load started by onCreate is handled. After onItemsChanged has reset the request
        // fields, further calls are logged and ignored.
        if (mTypeRequested.isEmpty()) {
            Log.e(TAG, "readSingleInvoiceCallback: mTypeRequested isEmpty!");
            return;
        }
        if (mIdRequested == NO_INVOICE_REQUEST_PENDING) {
            Log.e(TAG, "readSingleInvoiceCallback: mIdRequested == NO_INVOICE_REQUEST_PENDING!");
            return;
        }
        if (getActivity() == null) {
            return;
        }
        // Takes the loaded document from the manager and makes a separate working copy of it, so
        // edits do not alter the snapshot.
        mLoadedInvoice = InvoiceManager.getInstance(getActivity(), mTypeRequested).getInvoiceById(mIdRequested);
        mInvoice = new Document(mLoadedInvoice);
        // Item rows built after this load start again at field index 0.
        mItemIdOffset = 0;
        mDocumentType = mInvoice.getType();
        // Only the items-changed listener stays registered, so the completion of this items load
        // is handled by onItemsChanged, which ends the request; the items-loaded listener is
        // cleared first.
        InvoiceManager.getInstance(getActivity(), mLoadedInvoice.getType()).setItemsLoadedListener(null);
        InvoiceManager.getInstance(getActivity(), mLoadedInvoice.getType()).setItemsChangedListener(this);
        InvoiceManager.getInstance(getActivity(), mLoadedInvoice.getType()).loadItems(mLoadedInvoice.getId());
    }

    /**
     * Called when the items of the single requested document have been loaded
     */
    @Override
    public void onItemsChanged() {
        if (mTypeRequested.isEmpty()) {
            Log.e(TAG, "readSingleInvoiceItemsCallback: mTypeRequested isEmpty!");
            return;
        }
        if (mIdRequested == NO_INVOICE_REQUEST_PENDING) {
            Log.e(TAG, "readSingleInvoiceItemsCallback: mIdRequested == NO_INVOICE_REQUEST_PENDING!");
            return;
        }
        if (getActivity() == null) {
            return;
        }
        // The listener and the request fields are cleared before populating, so a repeated
        // callback finds no pending request. populateFields then fills the header and starts the
        // customer, text block and article chain.
        InvoiceManager.getInstance(getActivity(), mLoadedInvoice.getType()).setItemsChangedListener(null);
        mIdRequested = NO_INVOICE_REQUEST_PENDING;
        mTypeRequested = "";
        populateFields();
    }

    @Override
    public void onTextBlockSaved(long id) {
        // Called after a text block edited from a row was saved. The reload refreshes the catalog
        // list used by spinners built later and, with the flag set, shows a toast instead of
        // rebuilding the rows.
        if (isDetached()) {
            return;
        }
        notifyTextBlockChanged = true;
        loadTextBlocks();
    }

    @Override
    public void onCustomerSaved(long id) {
        // Reloading customers runs onRefresh again, which reselects mCustomerId and shows the
        // possibly changed address.
        if (isDetached()) {
            return;
        }
        loadCustomers();
    }

    @Override
    public void onArticleSaved(long id) {
        // Called after an article edited from a row was saved; only the catalog list is refreshed,
        // and the toast tells that existing rows keep their values.
        if (isDetached()) {
            return;
        }
        notifyArticleChanged = true;
        loadArticles();
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Dispatches on the spinner's id: the status and address spinners come from the layout,
        // while item and text block spinners carry generated ids and are told apart by their
        // classes in the default branch.
        switch (parent.getId()) {

            case R.id.status_spinner:
                // Editable statuses clear the document's file name and unlock the fields; any
                // other status locks them.
                if (pos == InvoiceStatus.NEW.ordinal() || pos == InvoiceStatus.CHANGES_REQUIRED.ordinal()) {
                    getInvoice().setFileName("");
                    setFieldsEnabled(true);
                } else {
                    setFieldsEnabled(false);
                }

                if (getInvoice().getType().equals(getString(R.string.db_invoice))) {
                    // The paid date dialog opens only when the status actually changes to a paid
                    // status. The stored status holds the previous status ordinal.
                    if ((pos == InvoiceStatus.PAID.ordinal()
                            || pos == InvoiceStatus.PARTLY_PAID.ordinal()
                            || pos == InvoiceStatus.PAID_DISCOUNT.ordinal())
                            && pos != getInvoice().getStatus()) {

                        // show paid date dialog
                        Runnable mRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() instanceof InvoiceActivity) {
                                    ((InvoiceActivity) getActivity()).showPaidDatePickerDialog(getView());
                                } else if (getActivity() instanceof InvoiceEnRoute) {
                                    ((InvoiceEnRoute) getActivity()).showPaidDatePickerDialog(getView());
                                }
                            }
                        };

                        // The dialog is posted to the UI thread and opened by whichever host
                        // activity is present; the chosen date arrives in onDateChosen.
                        getActivity().runOnUiThread(mRunnable);
                    }
                }

                // For quotes the create-invoice action is hidden for the abandoned and refused
                // statuses and shown for any other, the same rule onPrepareOptionsMenu applies
                // when the menu is built.
                if (mInvoice.getType().equals(getString(R.string.db_quote))) {
                    if (pos == InvoiceStatus.ABANDONED.ordinal() || pos == QuoteStatus.REFUSED.ordinal()) {
                        if (mSinglePane) {
                            ((InvoiceActivity) getActivity()).hideMenuItem(R.id.action_new_invoice_from_quote);
                        } else {
                            ((InvoiceEnRoute) getActivity()).hideMenuItem(R.id.action_new_invoice_from_quote);
                        }
                    } else {
                        if (mSinglePane) {
                            ((InvoiceActivity) getActivity()).showMenuItem(R.id.action_new_invoice_from_quote);
                        } else {
                            ((InvoiceEnRoute) getActivity()).showMenuItem(R.id.action_new_invoice_from_quote);
                        }
                    }
                }

                // The new status is written into mInvoice only now, after the paid-status
                // comparison above has read the previous one; copying earlier would make that
                // comparison always equal and the paid date dialog would never open. Warnings are
                // then rebuilt from the updated document.
                copyFieldsToInvoice();
                showWarnings(mInvoice);
                break;

            case R.id.address_spinner:
                // The address is shown before mCustomerId is updated, because showCustomerAddress
                // compares the two ids to decide whether the due date must be recomputed.
                CustomerItem customer = (CustomerItem) parent.getItemAtPosition(pos);
                showCustomerAddress(customer);
                mCustomerId = customer.getRowId();
                break;

            default:
                /*
                 * Article or textBlock
                 */
                if (parent instanceof PlainSpinner) {
                    // Item spinners are PlainSpinner instances. The generated view id maps back to
                    // a field index, and dividing by the stride of 21 gives the row. Example:
                    // field index 42 is row 2, column 0, the spinner.
                    int fieldsPerArticle = mItemFieldOrdinals.get("GROSS") + 1;
                    int parentId = mArticleIdxByViewId.get(parent.getId());
                    int rowIndex = parentId / fieldsPerArticle;
                    int colIndex = parentId % fieldsPerArticle;

                    Article itemSelected = (Article) parent.getItemAtPosition(pos);
                    // A selection with a non-negative id fills the row with the article's price,
                    // unit and tax and a count of 1; a negative id hides the row's fields and
                    // marks its position as empty.
                    if (itemSelected.getId() >= 0L) {
                        /*
                         * update the spinner row only if the user selected another item.
                         */
                        if (mArticleSpinnerPos.get(rowIndex) == pos) {
                            break;
                        }
                        /*
                         * make the row visible
                         */
                        mSuppressChanged = true;
                        setArticleRowVisibility(parentId, View.VISIBLE);
                        // mSuppressChanged is true while updateArticleRow writes the new values
                        // into the fields, so the TextWatchers of those fields do not call
                        // updateArticleRow again for every write. updateSpinner true writes the
                        // values into the views; newRow false updates the existing position at the
                        // row index.
                        updateArticleRow(
                                mArticleIdxByViewId.get(parent.getId()),
                                new BigDecimal("1"),
                                itemSelected.getPrice(),
                                itemSelected.getUnit(),
                                itemSelected.getTax(),
                                true,
                                false);
                        mSuppressChanged = false;
                    } else {
                        // The row keeps its views and its position in mInvoice, so row and
                        // position indexes stay aligned; only the article id becomes the empty
                        // marker, which updateTotals skips.
                        setArticleRowVisibility(parentId, View.GONE);
                        List<InvoiceItem> articles = mInvoice.getPositions();
                        InvoiceItem newArticle = articles.get(rowIndex);
                        newArticle.setArticleId("__EMPTY__");
                        articles.set(rowIndex, newArticle);
                        mInvoice.setPositions(articles);
                        updateTotals();
                    }
                    // Records the new position so that a repeated callback for the same position
                    // is ignored by the check above. The size check skips rows that have no
                    // recorded position.
                    if (mArticleSpinnerPos.size() > rowIndex) {
                        mArticleSpinnerPos.set(rowIndex, pos);
                    }
                } else if (parent instanceof SpinnerWidget) {
                    // Text block spinners are SpinnerWidget instances with a stride of 4. Example:
                    // field index 8 is row 2, column 0, the spinner.
                    int textFieldsPerTextBlock = mTextBlockFieldOrdinals.get("TEXT") + 1;
                    int parentId = mTextBlockIdxByViewId.get(parent.getId());
                    int rowIndex = parentId / textFieldsPerTextBlock;
                    int colIndex = parentId % textFieldsPerTextBlock;

                    TextBlock itemSelected = (TextBlock) parent.getItemAtPosition(pos);
                    long selectedId = itemSelected.getId();
                    String selectedText = itemSelected.getDescription();

                    // A selection with a non-negative id copies its description into the row's
                    // text field; otherwise the field is hidden and the entry's number becomes the
                    // empty marker.
                    if (selectedId >= 0L) {
                        /*
                         * update the spinner row only if the user selected another item.
                         */
                        if (mTextBlockSpinnerPos.get(rowIndex) == pos) {
                            break;
                        }
                        /*
                         * make the row visible
                         */
                        mSuppressTextBlockChanged = true;
                        setTextBlockRowVisibility(parentId, View.VISIBLE);

                        // mSuppressTextBlockChanged keeps the text field's watcher from calling
                        // updateTextBlockRow a second time while the description is written into
                        // the field.
                        updateTextBlockRow(
                                mTextBlockIdxByViewId.get(parent.getId()),
                                selectedText,
                                true,
                                false);

                        mSuppressTextBlockChanged = false;
                    } else {
                        setTextBlockRowVisibility(parentId, View.GONE);
                        List<InvoiceTextBlock> textBlocks = mInvoice.getTextBlocks();
                        InvoiceTextBlock newTextBlock = textBlocks.get(rowIndex);
                        newTextBlock.setNumber("__EMPTY__");
                        textBlocks.set(rowIndex, newTextBlock);
                        mInvoice.setTextBlocks(textBlocks);
                    }
                    if (mTextBlockSpinnerPos.size() > rowIndex) {
                        mTextBlockSpinnerPos.set(rowIndex, pos);
                    }
                }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        // Clears the shown address whichever spinner reported that nothing is selected.
        TextView addrView = (TextView) getActivity()
                .findViewById(R.id.invoice_customer_address);
        addrView.setText("");
    }

    /**
     * Called when the user clicks one of the item control buttons.
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageButtonAddInvoiceItem:
                // A new row takes ids at the current offset; addArticleRow with null then appends
                // an empty-marked position to mInvoice and advances the offset by 21.
                allocateArticleIds(mItemIdOffset);
                final View newRow = addArticleRow(null);
                final ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.scrollView1);
                // Posting the scroll lets the layout pass place the new row first, so the tops
                // summed by scrollOffsetOf are final.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, scrollOffsetOf(newRow));
                    }
                });
                break;
            case R.id.imageButtonAddTextBlock:
                // The same steps for a text block row, which advances the text block offset by 4.
                allocateTextBlockIds(mTextBlockIdOffset);
                final View newTextBlockRow = addTextBlockRow(null);
                final ScrollView scrollView1 = (ScrollView) getActivity().findViewById(R.id.scrollView1);
                scrollView1.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView1.smoothScrollTo(0, scrollOffsetOf(newTextBlockRow));
                    }
                });

                break;
            // ACTION_DIAL opens the dialer with the trimmed number filled in; it does not place
            // the call itself.
            case R.id.imageButtonCallCustomer: {
                CustomerItem customer = (CustomerItem) addressSpinner.getSelectedItem();
                String tel = customer.getPhone().trim();
                String uri = "tel:" + tel;
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(uri));
                startActivity(intent);
                break;
            }
            case R.id.imageButtonWriteCustomer: {
                CustomerItem customer = (CustomerItem) addressSpinner.getSelectedItem();
                String email = customer.getEmail().trim();
                String uri = "mailto";
                // ACTION_SENDTO with a mailto URI addresses only apps that handle mail; the
                // chooser lets the user pick one of them.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(uri, email, null));
                startActivity(Intent.createChooser(intent, "Send mail..."));
                break;
            }
            case R.id.imageButtonEditCustomer:
                // In single-pane mode the customer editor is a separate activity, and registering
                // as the address store's save listener makes onCustomerSaved reload the customers
                // afterwards. In two-pane mode the editor replaces the detail pane, and the back
                // stack entry lets Back return to this document.
                if (mSinglePane) {
                    Intent intent = new Intent(getActivity(), CustomerActivity.class);
                    intent.putExtra("id", mCustomerId);
                    AddressStore store = AddressStore.getInstance(getActivity());
                    store.setSaveListener(this);
                    intent.putExtra("calledFromInvoice", 1);
                    startActivity(intent);
                } else {
                    CustomerFragment customerFragment = CustomerFragment.newInstance(mCustomerId);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                    // Replace whatever is in the detail view with this fragment
                    transaction.replace(R.id.detail, customerFragment, "CustomerFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
                break;
            default:
                // item row manipulation
                // check if the given view is a textBlock button
                if (v instanceof ImageButtonWidget) {
                    int textFieldsPerTextBlock = mTextBlockFieldOrdinals.get("TEXT") + 1;
                    // Column 1 is BUTTON_EDIT and column 2 BUTTON_CANCEL in every field enum.
                    // Example: the cancel button of text block row 1 has field index 1 × 4 + 2 =
                    // 6, giving row 1, column 2.
                    int textBlockId = mTextBlockIdxByViewId.get(v.getId());
                    int rowIndex = textBlockId / textFieldsPerTextBlock;
                    int colIndex = textBlockId % textFieldsPerTextBlock;
                    int textBlockSpinnerId = mTextBlockIds.get(rowIndex * textFieldsPerTextBlock
                            + mTextBlockFieldOrdinals.get("SPINNER"));
                    // a textBlock item edit button has been clicked
                    if (colIndex == 1) {
                        // The row's spinner, found through its generated id, tells which stored
                        // text block the editor opens; the store's save callback later reaches
                        // onTextBlockSaved.
                        Spinner spinnerSelected = (Spinner) getActivity().findViewById(textBlockSpinnerId);
                        TextBlock textBlockSelected = (TextBlock) spinnerSelected.getSelectedItem();
                        long selectedId = textBlockSelected.getId();
                        // edit the selected textBlock
                        if (mSinglePane) {
                            Intent intent = new Intent(getActivity(), TextBlockActivity.class);
                            intent.putExtra("id", selectedId);
                            intent.putExtra("calledFromInvoice", 1);
                            TextBlockStore store = TextBlockStore.getInstance(getActivity());
                            store.setSaveCompleteCallback(this);
                            startActivity(intent);
                        } else {
                            TextBlockFragment textBlockFragment = TextBlockFragment.newInstance(selectedId);
                            FragmentTransaction transaction = getFragmentManager()
                                    .beginTransaction();

                            // Replace whatever is in the detail view with this fragment
                            transaction.replace(R.id.detail, textBlockFragment, "TextBlockFragment");
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                        break;
                    }
                    // a textBlock item cancel (X) button has been clicked
                    if (colIndex == 2) {
                        // remove textBlock row views
                        RelativeLayout row = (RelativeLayout) (v.getParent());
                        // The row's views leave the screen first. The bookkeeping below must then
                        // drop the same row from the offset, the spinner positions (removed by
                        // index), mInvoice and both id maps, so row i still matches entry i.
                        row.removeAllViews();

                        ViewGroup parent = (ViewGroup) row.getParent();
                        parent.removeView(row);
                        mTextBlockIdOffset -= (mTextBlockFieldOrdinals.get("TEXT") + 1);
                        mTextBlockSpinnerPos.remove(rowIndex);

                        // remove textBlock from invoice
                        List<InvoiceTextBlock> textBlocks = mInvoice.getTextBlocks();
                        if (textBlocks.size() > rowIndex) {
                            textBlocks.remove(rowIndex);
                            mInvoice.setTextBlocks(textBlocks);
                        }

                        // textBlockId - colIndex is the row's first field index;
                        // removeTextBlockIds moves the ids of every later row down by one row.
                        removeTextBlockIds(textBlockId - colIndex);
                    }
                    break;
                }

                // Not a text block button, so the view is an item row button whose id is in
                // mArticleIdxByViewId.
                int fieldsPerArticle = mItemFieldOrdinals.get("GROSS") + 1;
                int articleId = mArticleIdxByViewId.get(v.getId());
                int rowIndex = articleId / fieldsPerArticle;
                int colIndex = articleId % fieldsPerArticle;
                int articleSpinnerId = mArticleIds.get(rowIndex * fieldsPerArticle
                        + mItemFieldOrdinals.get("SPINNER"));
                // a product item edit button has been clicked
                if (colIndex == 1) {
                    // The article selected in the row's spinner decides which catalog article the
                    // editor opens; in single-pane mode the store's update callback later reaches
                    // onArticleSaved.
                    Spinner spinnerSelected = (Spinner) getActivity().findViewById(articleSpinnerId);
                    Article articleSelected = (Article) spinnerSelected.getSelectedItem();
                    long selectedId = articleSelected.getId();
                    // edit the selected item
                    if (mSinglePane) {
                        Intent intent = new Intent(getActivity(), ArticleActivity.class);
                        intent.putExtra("id", selectedId);
                        intent.putExtra("calledFromInvoice", 1);
                        ArticleStore store = ArticleStore.getInstance(getActivity());
                        store.setUpdateListener(this);
                        startActivity(intent);
                    } else {
                        ArticleFragment articleFragment = ArticleFragment.newInstance(selectedId);
                        FragmentTransaction transaction = getFragmentManager()
                                .beginTransaction();

                        // Replace whatever is in the detail view with this fragment
                        transaction.replace(R.id.detail, articleFragment, "ArticleFragment");
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                    break;
                }
                // a product item cancel (X) button has been clicked
                if (colIndex == 2) {

                    // remove article row views
                    RelativeLayout row = (RelativeLayout) (v.getParent());
                    // Removes the whole row from the list; the offset, the spinner positions,
                    // mInvoice's positions and the id maps then shift together. Example: with
                    // three rows, cancelling row 0 leaves the offset at 42, and the former rows 1
                    // and 2 become rows 0 and 1.
                    row.removeAllViews();

                    ViewGroup parent = (ViewGroup) row.getParent();
                    parent.removeView(row);
                    mItemIdOffset -= (mItemFieldOrdinals.get("GROSS") + 1);
                    mArticleSpinnerPos.remove(rowIndex);

                    // remove article from invoice
                    List<InvoiceItem> articles = mInvoice.getPositions();
                    if (articles.size() > rowIndex) {
                        articles.remove(rowIndex);
                        mInvoice.setPositions(articles);
                    }

                    // Called with the row's first field index, e.g. 21 for row 1; totals follow
                    // because the removed position no longer counts.
                    removeArticleIds(articleId - colIndex);


                    // update total price and tax
                    updateTotals();
                }
                break;
        }

    }

    /**
     * Callback when saving is completed
     *
     * @param id id of the invoice that has been saved
     */
    @Override
    public void onSaved(long id) {
        // Save results can arrive after the fragment has left its activity; the headline update
        // below needs it.
        if (null == getActivity()) {
            return;
        }
        // A negative id leaves everything as it is. Otherwise the id is stored and the snapshot is
        // refreshed, so the next saveInvoice sees no change until the user edits again.
        if (id >= 0L) {
            mInvoice.setId(id);
            mLoadedInvoice = new Document(mInvoice);
            // copy item data for headline update
            if (!mSinglePane) {
                ((InvoiceEnRoute) getActivity()).setSelectedObject(mInvoice);
                ((InvoiceEnRoute) getActivity()).headlinesFragment.onRefresh();
            }
        }
    }

    @Override
    public void onInvoiceTextBlocksLoaded() {
        if (getActivity() == null || isDetached()) {
            return;
        }

        // The same pane check as in onItemsLoaded: only the fragment hosted by the activity that
        // matches the pane mode continues.
        if (mSinglePane) {
            if (getActivity() instanceof InvoiceEnRoute) {
                return;
            }
        } else {
            if (getActivity() instanceof InvoiceActivity) {
                return;
            }
        }

        // Continues the load chain of a stored document: articles next, then its items, and
        // onItemsLoaded builds all rows.
        loadArticles();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The has_two_panes resource decides the pane mode, which steers every cast of the host
        // activity in this class.
        if (getResources().getBoolean(R.bool.has_two_panes)) {
            mSinglePane = false;
        } else {
            mSinglePane = true;
        }

        // Keeps the soft keyboard closed when the form appears.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onPrepareOptionsMenu set the host's menu for this document.
        setHasOptionsMenu(true);

        long invoiceId;
        long quoteId;
        String type = getString(R.string.db_quote);

        // Without a saved state the arguments are read instead; a saved state written by
        // onSaveInstanceState holds only type and id.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            // Bundle.getLong returns 0 for a missing key, so arguments without quoteId yield 0.
            invoiceId = savedInstanceState.getLong("id");
            quoteId = savedInstanceState.getLong("quoteId");
            type = savedInstanceState.getString("type");
        } else {
            invoiceId = -1L;
            quoteId = -1L;
        }

        if (type == null || type.isEmpty()) {
            Log.e(TAG, "onCreate: type == null || type.isEmpty!!!");
            return;
        }

        // Id -1 starts a new document, id -2 a new document built from the quote with quoteId, and
        // any other id a stored document looked up through the manager.
        if (invoiceId == -1L) {
            startNewInvoice(type);
        } else if (invoiceId == -2L) {
            startFromQuote(type, InvoiceManager.getInstance(getActivity(), type).getInvoiceById(quoteId));
        } else {
            mLoadedInvoice = InvoiceManager.getInstance(getActivity(), type).getInvoiceById(invoiceId);
        }

        setRetainInstance(false);

        // From a quote, startFromQuote has already filled mInvoice. Otherwise a document that was
        // found becomes the working copy, and when none was found but the id is valid the load is
        // requested asynchronously.
        if (!copyFromQuote) {
            if (mLoadedInvoice != null) {
                mInvoice = new Document(mLoadedInvoice);
                mItemIdOffset = 0;
                mTextBlockIdOffset = 0;
                mDocumentType = mInvoice.getType();
            } else {
                mLoadedInvoice = new Document();
                /*
                 * if arguments do not contain a valid invoice id, there is nothing to load.
                 */
                if (invoiceId < 0L) {
                    return;
                }
                // Loading is asynchronous. onInvoiceLoaded and onItemsChanged match against
                // these request fields and reset them when done.
                mTypeRequested = type;
                mDocumentType = type;
                mIdRequested = invoiceId;
                // Clearing the items-changed listener first keeps a leftover registration from
                // reacting before onInvoiceLoaded registers this fragment for it.
                InvoiceManager repo = InvoiceManager.getInstance(getActivity(), type);
                repo.setItemsChangedListener(null);
                repo.setInvoiceLoadedListener(this);
                repo.loadInvoice(invoiceId);
            }
        }

    }

    /**
     * Offers "create invoice from quote" on a quote that is not abandoned or refused, from the
     * moment the editor opens; never on an invoice.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem fromQuote = menu.findItem(R.id.action_new_invoice_from_quote);
        if (fromQuote != null) {
            fromQuote.setVisible(getString(R.string.db_quote).equals(mInvoice.getType())
                    && mInvoice.getStatus() != InvoiceStatus.ABANDONED.ordinal()
                    && mInvoice.getStatus() != QuoteStatus.REFUSED.ordinal());
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v;
        // Under InvoiceActivity in single-pane mode the whole form becomes the activity's content;
        // getView() has no view yet at this point, so none is returned and every lookup goes
        // through getActivity().findViewById. Under InvoiceEnRoute in single-pane mode the
        // fragment shows nothing. In two-pane mode the form is inflated into the container.
        if (mSinglePane) {
            if (getActivity() instanceof InvoiceActivity) {
                getActivity().setContentView(R.layout.invoice_form);
            } else if (getActivity() instanceof InvoiceEnRoute) {
                return null;
            }
            v = getView();
        } else {
            v = inflater.inflate(R.layout.invoice_form, container, false);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mDocumentType comes from onCreate; without it neither labels nor lists can be chosen, so
        // nothing is set up.
        if (mDocumentType == null || mDocumentType.isEmpty()) {
            Log.e(TAG, "onActivityCreated: mType == null || mType.isEmpty!!!");
            return;
        }

        mItemIdOffset = 0;
        mTextBlockIdOffset = 0;

        // prepare decimal formatter
        int numDecimalSum = 2;
        int numDecimalItem = 2;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        try {
            // Preferences store the decimals as strings; a value that is not a number falls back
            // to 2. Example: "3" makes a total of 12.5 show as 12.500.
            numDecimalSum = Integer.parseInt(prefs.getString("prefs_prices_decimals", "2"));
        } catch (NumberFormatException e) {
            Log.e(TAG, "onActivityCreated NumberFormatException=" + e);
            numDecimalSum = 2;
        }
        try {
            numDecimalItem = Integer.parseInt(prefs.getString("prefs_prices_decimals_sum_item", "2"));
        } catch (NumberFormatException e) {
            Log.e(TAG, "onActivityCreated NumberFormatException=" + e);
        }

        // Fixed fraction digits, the separator always shown and no grouping: with 2 decimals,
        // 1234.5 becomes 1234.50 with the locale's separator and no grouping separators. The
        // paid-sum dialog relies on this when it cuts the formatted remainder after two
        // characters.
        mTotalFormat = NumberFormat.getInstance();
        if (mTotalFormat instanceof DecimalFormat) {
            ((DecimalFormat) mTotalFormat).setDecimalSeparatorAlwaysShown(true);
            ((DecimalFormat) mTotalFormat).setMaximumFractionDigits(numDecimalSum);
            ((DecimalFormat) mTotalFormat).setMinimumFractionDigits(numDecimalSum);
            ((DecimalFormat) mTotalFormat).setGroupingUsed(false);
        }
        mMonetaryFormat = NumberFormat.getInstance();
        if (mMonetaryFormat instanceof DecimalFormat) {
            ((DecimalFormat) mMonetaryFormat).setDecimalSeparatorAlwaysShown(true);
            ((DecimalFormat) mMonetaryFormat).setMaximumFractionDigits(numDecimalItem);
            ((DecimalFormat) mMonetaryFormat).setMinimumFractionDigits(numDecimalItem);
            ((DecimalFormat) mMonetaryFormat).setGroupingUsed(false);
        }

        // A restored state overrides the type taken in onCreate.
        if (savedInstanceState != null) {
            mDocumentType = savedInstanceState.getString("type");
        }

        ImageButton buttonAddItem = (ImageButton) getActivity().findViewById(
                R.id.imageButtonAddInvoiceItem);
        if (buttonAddItem != null) {
            buttonAddItem.setOnClickListener(this);
        }
        ImageButton buttonAddTextBlock = (ImageButton) getActivity().findViewById(
                R.id.imageButtonAddTextBlock);
        if (buttonAddTextBlock != null) {
            buttonAddTextBlock.setOnClickListener(this);
        }

        // The is_narrow resource picks the field enum. Both have the same 21 names with GROSS
        // last, so the stride is 21 either way; only the ordinals inside a row differ, e.g.
        // TEXT_TAX is 6 in the wide order and 13 in the narrow one.
        if (!getResources().getBoolean(R.bool.is_narrow)) {
            for (ItemFieldWide field : ItemFieldWide.values()) {
                mItemFieldOrdinals.put(field.name(), field.ordinal());
            }
        } else {
            for (ItemFieldNarrow field : ItemFieldNarrow.values()) {
                mItemFieldOrdinals.put(field.name(), field.ordinal());
            }
        }
        // Text block rows have four fields, so their stride is 4.
        for (TextBlockField field : TextBlockField.values()) {
            mTextBlockFieldOrdinals.put(field.name(), field.ordinal());
        }

        TextView v1Title = (TextView) getActivity().findViewById(R.id.textView1InvTitle);
        TextView v3Id = (TextView) getActivity().findViewById(R.id.textView3InvId);
        TextView et3Id = (TextView) getActivity().findViewById(R.id.invoiceId);
        TextView v4Text = (TextView) getActivity().findViewById(R.id.textView4InvText);
        EditText et4Text = (EditText) getActivity().findViewById(R.id.invoiceText);
        TextView v7Text2 = (TextView) getActivity().findViewById(R.id.textView7InvText);
        EditText et7Text2 = (EditText) getActivity().findViewById(R.id.invoiceText2);
        TextView v6ItemText = (TextView) getActivity().findViewById(R.id.textView6InvItems);
        TextView v10InvoiceDate = (TextView) getActivity().findViewById(R.id.textViewSetInvoiceDate);
        TextView tvSetInvoiceDate = (TextView) getActivity().findViewById(R.id.setInvoiceDate);
        TextView v11Date = (TextView) getActivity().findViewById(R.id.textViewSetPaidDate);
        TextView tvSetPaidDate = (TextView) getActivity().findViewById(R.id.setPaidDate);
        View vDocumentThatCouldNotBePaid = getActivity().findViewById(R.id.linePaid);
        EditText etPaidSum = (EditText) getActivity().findViewById(R.id.paid);
        TextView v2PaidDecimal = (TextView) getActivity().findViewById(R.id.textViewPaidDecSep);
        EditText etPaidSum2 = (EditText) getActivity().findViewById(R.id.paidDec);
        ImageButton removePaidDate = (ImageButton) getActivity().findViewById(R.id.imageButtonRemovePaidDate);
        TextView hack = (TextView) getActivity().findViewById(R.id.textViewPaid);


        // Without the form in the activity, e.g. under InvoiceEnRoute in single-pane mode, nothing
        // further is set up.
        if (v1Title == null) {
            return;
        }

        // distinguish between invoice and quote
        if (mDocumentType.equals(getString(R.string.db_invoice))) {
            // Invoice labels. Quotes get their own labels and hide all paid-date and paid-sum
            // views, which is why populateFields checks their visibility before using them.
            v1Title.setText(getString(R.string.invoice));
            v3Id.setText(getString(R.string.invoice_id));
            et3Id.setHint(getString(R.string.invoice_id));
            v4Text.setText(getString(R.string.invoice_text));
            et4Text.setText(getString(R.string.invoice_text));
            et4Text.setHint(getString(R.string.invoice_text));
            v7Text2.setText(getString(R.string.invoice_text2));
            et7Text2.setText(getString(R.string.invoice_text2));
            et7Text2.setHint(getString(R.string.invoice_text2));
            v6ItemText.setText(getString(R.string.invoice_item_text));
            v10InvoiceDate.setText(getString(R.string.invoiceDate));
            tvSetInvoiceDate.setText(getString(R.string.setInvoiceDate));
        } else {
            v1Title.setText(getString(R.string.quote));
            v3Id.setText(getString(R.string.quote_id));
            et3Id.setHint(getString(R.string.quote_id));
            v4Text.setText(getString(R.string.quote_text));
            et4Text.setText(getString(R.string.quote_text));
            et4Text.setHint(getString(R.string.quote_text));
            v7Text2.setText(getString(R.string.quote_text2));
            et7Text2.setText(getString(R.string.quote_text2));
            et7Text2.setHint(getString(R.string.quote_text2));
            v6ItemText.setText(getString(R.string.quote_item_text));
            v10InvoiceDate.setText(getString(R.string.quoteDate));
            tvSetInvoiceDate.setText(getString(R.string.setQuoteDate));

            v11Date.setVisibility(View.GONE);
            tvSetPaidDate.setVisibility(View.GONE);
            vDocumentThatCouldNotBePaid.setVisibility(View.GONE);
            etPaidSum.setVisibility(View.GONE);
            v2PaidDecimal.setVisibility(View.GONE);
            etPaidSum2.setVisibility(View.GONE);
            removePaidDate.setVisibility(View.GONE);
            hack.setVisibility(View.GONE);
        }

        // While a load is pending, populateFields runs from onItemsChanged instead.
        if (mIdRequested == NO_INVOICE_REQUEST_PENDING) {
            populateFields();
        }


    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // prompt for invoice status change if necessary
        SharedPreferences prefSend = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The sent prompt is on by default. In the two-pane host it is offered only while a
        // document is selected; in InvoiceActivity whenever the preference allows it, and
        // promptMarkSent adds its own checks.
        boolean sentQuestionEnabled = prefSend.getBoolean("prefs_status_sent_question", true);

        if (getActivity() != null && getActivity() instanceof InvoiceEnRoute) {
            if (sentQuestionEnabled && ((InvoiceEnRoute) getActivity()).getSelectedObject() != null) {
                promptMarkSent();
            }
        } else if (getActivity() != null && getActivity() instanceof InvoiceActivity &&
                sentQuestionEnabled) {
            promptMarkSent();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        /*
         * sync invoice
         */
        if (mLoadedInvoice != null && !mLoadedInvoice.getDate().isEmpty()) {
            // Only a snapshot that carries a date is saved, which initNewInvoiceDates provides for
            // new documents. saveInvoice(true) writes through the manager only when something
            // changed.
            if (!mSkipSave) {
                // background-save the invoice
                saveInvoice(true);
            } else {
                mSkipSave = false;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Each store keeps a single listener. Only registrations still pointing at this fragment
        // are removed, so another fragment that has registered since keeps its callbacks.
        AddressStore addrStore = AddressStore.getInstance(getActivity());
        if (AddressStore.getLoadListener() == this) {
            addrStore.setLoadListener(null);
        }
        ArticleStore artStore = ArticleStore.getInstance(getActivity());
        if (ArticleStore.getReloadListener() == this) {
            artStore.setReloadListener(null);
        }
        if (ArticleStore.getUpdateListener() == this) {
            artStore.setUpdateListener(null);
        }
        if (TextBlockStore.refreshCallback == this) {
            TextBlockStore.getInstance(getActivity()).setRefreshCallback(null);
        }

        if (mInvoice != null) {
            InvoiceManager repo = InvoiceManager.getInstance(getActivity(), mInvoice.getType());
            if (InvoiceManager.getInvoiceSavedListener() == this) {
                repo.setInvoiceSavedListener(null);
            }
            if (InvoiceManager.getItemsChangedListener() == this) {
                repo.setItemsChangedListener(null);
            }
            if (InvoiceManager.getItemsLoadedListener() == this) {
                repo.setItemsLoadedListener(null);
            }
        }
    }

    // Date picker callbacks FROM HERE
    @Override
    public void onDateChosen(int year, int month, int day) {
        // GregorianCalendar months are zero-based, as date pickers report them, so month 0 is
        // January. The date is shown in the device's date format; copyFieldsToInvoice converts it
        // back to ISO.
        Calendar c = new GregorianCalendar(year, month, day);
        DateFormat dateFormat = android.text.format.DateFormat
                .getDateFormat(getActivity());
        TextView tv = ((TextView) getActivity().findViewById(
                R.id.setPaidDate));
        tv.setText(dateFormat.format(c.getTime()));
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // save invoice id for recreation
        if (mInvoice == null) {
            return;
        }
        // Only type and id are kept; onCreate reads them in place of the arguments, so a recreated
        // fragment finds the document by its id.
        out.putString("type", mDocumentType);
        out.putLong("id", mInvoice.getId());

    }

    public void setInvoice(Document invoice) {
        // Replaces the working copy without touching the views or the snapshot.
        mInvoice = invoice;
    }

    public Document getInvoice() {
        return mInvoice;
    }

    public void skipNextSave() {
        // Affects only the next onPause, which clears the flag again.
        mSkipSave = true;
    }

    public void promptMarkSent() {

        long invoiceStatus = 0L;
        // The dialog is offered only while the status is NEW.
        if (mInvoice.getStatus() > -1L) {
            invoiceStatus = mInvoice.getStatus();
        } else if (mLoadedInvoice.getId() > -1L) {
            invoiceStatus = mLoadedInvoice.getStatus();
        }
        if (invoiceStatus != InvoiceStatus.NEW.ordinal()) {
            return;
        }
        // No prompt while the loaded document's file name is an empty string; a null file name
        // does not stop it.
        if (mLoadedInvoice != null && mLoadedInvoice.getFileName() != null && mLoadedInvoice.getFileName().isEmpty()) {
            return;
        }

        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
                alt_bld.setTitle(getActivity().getString(R.string.document_sent));
                alt_bld.setMessage(getActivity().getString(R.string.set_to_sent));

                alt_bld.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // set status 'sent'
                        pendingStatus = InvoiceStatus.SENT.ordinal();
                        setupStatusSpinner();

                    }
                });

                alt_bld.setNegativeButton(android.R.string.no, null);

                alt_bld.create().show();
            }
        };

        getActivity().runOnUiThread(mRunnable);
    }

    /**
     * Creates the editor for a stored document; onCreate looks it up by id through the manager of
     * the type.
     */
    public static InvoiceFragment newInstanceWithId(long id, String type) {
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putLong("id", id);
        InvoiceFragment fragment = new InvoiceFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static InvoiceFragment newInstanceForType(String type) {
        Bundle args = new Bundle();
        args.putString("type", type);
        // Id -1 tells onCreate to start a new, empty document of the type.
        args.putLong("id", -1L);
        InvoiceFragment fragment = new InvoiceFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static InvoiceFragment newInstanceFromQuote(String type, long quoteId) {
        Bundle args = new Bundle();
        args.putString("type", type);
        // Id -2 tells onCreate to build a new document of the type from the quote with quoteId.
        args.putLong("id", -2L);
        args.putLong("quoteId", quoteId);
        InvoiceFragment fragment = new InvoiceFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDueDateSet(int year, int month, int day) {
        // Shows the chosen due date in the device's date format; month is zero-based.
        Calendar c = new GregorianCalendar(year, month, day);
        DateFormat dateFormat = android.text.format.DateFormat
                .getDateFormat(getActivity());
        TextView tv = ((TextView) getActivity().findViewById(
                R.id.setDueDate));
        tv.setText(dateFormat.format(c.getTime()));
    }

    @Override
    public void onSupplyDateSet(int year, int month, int day) {
        // Shows the chosen supply date in the device's date format; month is zero-based.
        Calendar c = new GregorianCalendar(year, month, day);
        DateFormat dateFormat = android.text.format.DateFormat
                .getDateFormat(getActivity());
        TextView tv = ((TextView) getActivity().findViewById(
                R.id.setSupplyDate));
        tv.setText(dateFormat.format(c.getTime()));
    }

    @Override
    public void onDateSelected(int year, int month, int day) {
        // Shows the chosen document date in the device's date format; month is zero-based.
        Calendar c = new GregorianCalendar(year, month, day);
        DateFormat dateFormat = android.text.format.DateFormat
                .getDateFormat(getActivity());
        TextView tv = ((TextView) getActivity().findViewById(
                R.id.setInvoiceDate));
        tv.setText(dateFormat.format(c.getTime()));
    }

    // TO HERE

    Document mInvoice = new Document();

    /**
     * The customer spinner, looked up in onRefresh; onClick reads its selected customer for the
     * call and mail buttons.
     */
    Spinner addressSpinner;

    /**
     * Catalog lists behind the row spinners, placeholder first. onArticlesLoaded and
     * onTextBlocksLoaded replace them; rows built afterwards get the new list.
     */
    List<Article> articles;
    List<TextBlock> textBlocks;

    // Field ordinals by field name, and the allocated view ids of the item rows
    Map<String, Integer> mItemFieldOrdinals = new HashMap<String, Integer>();
    /**
     * Field index (rowIndex * stride + ordinal) to generated view id. mArticleIdxByViewId holds the
     * reverse, view id to field index. Both must change together, as allocateArticleIds and
     * removeArticleIds do.
     */
    Map<Integer, Integer> mArticleIds = new HashMap<Integer, Integer>();
    Map<Integer, Integer> mArticleIdxByViewId = new HashMap<Integer, Integer>();
    // Position of the selected article spinner item. Used to detect changes on the spinner.
    ArrayList<Integer> mArticleSpinnerPos = new ArrayList<Integer>();
    /**
     * Next free field index for an item row, equal to 21 times the row count. addArticleRow raises
     * it by 21, the cancel button lowers it by 21, and setFieldsEnabled loops up to it.
     */
    int mItemIdOffset = 0;
    /**
     * True while code writes into item fields, so their TextWatchers skip updateArticleRow; the
     * paid date watcher also checks it.
     */
    boolean mSuppressChanged = false;

    /**
     * Text block field name to ordinal, filled from TextBlockField in onActivityCreated.
     */
    Map<String, Integer> mTextBlockFieldOrdinals = new HashMap<String, Integer>();
    /**
     * Text block field index to generated view id; mTextBlockIdxByViewId holds the reverse, and
     * both change together in allocateTextBlockIds and removeTextBlockIds.
     */
    Map<Integer, Integer> mTextBlockIds = new HashMap<Integer, Integer>();
    Map<Integer, Integer> mTextBlockIdxByViewId = new HashMap<Integer, Integer>();
    // Position of the selected textBlock spinner item. Used to detect changes on the spinner.
    ArrayList<Integer> mTextBlockSpinnerPos = new ArrayList<Integer>();
    /**
     * Next free field index for a text block row, 4 times the row count.
     */
    int mTextBlockIdOffset = 0;
    /**
     * True while updateTextBlockRow is called for a spinner selection, so the text field's watcher
     * does not update the row again.
     */
    boolean mSuppressTextBlockChanged = false;

    /**
     * Converts a dp value to pixels using the system display density.
     */
    public static int dpToPx(int dp)
    {
        // The cast truncates: 45 dp at a density of 1.5 gives 67 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);

    }

    private void loadCustomers() {
        if (getActivity() == null) {
            return;
        }

        AddressStore store = AddressStore.getInstance(getActivity());
        // The store calls onRefresh on this fragment when the addresses are loaded.
        store.setLoadListener(this);
        store.loadAll();
    }

    private void loadArticles() {
        if (getActivity() == null) {
            return;
        }

        // tell the article store where to deliver the callback when articles have been loaded
        ArticleStore store = ArticleStore.getInstance(getActivity());
        // Registers for both the reload and the update callbacks; onArticlesLoaded runs when the
        // list is ready.
        store.setReloadListener(this);
        store.setUpdateListener(this);
        store.setReloadPending(true);
        store.loadAllArticles();
    }

    private void loadTextBlocks() {
        if (getActivity() == null) {
            return;
        }

        // tell the textBlock store where to deliver the callback when text blocks have been loaded
        TextBlockStore store = TextBlockStore.getInstance(getActivity());
        // The store calls onTextBlocksLoaded on this fragment when the text blocks are loaded.
        store.setRefreshCallback(this);
        store.setRefreshPending(true);
        store.reloadTextBlocks();
    }



    private void setArticleRowVisibility(int parentId, int state) {
        int articleId = parentId;
        // Every field id of the row is the row's first field index plus the field's ordinal. The
        // spinner and its two buttons are not touched, so a hidden row still offers article
        // selection.
        int fieldsPerArticle = mItemFieldOrdinals.get("GROSS") + 1;
        int rowIndex = articleId / fieldsPerArticle;
        int colIndex = articleId % fieldsPerArticle;

        int editTextCountId = mArticleIds.get(mItemFieldOrdinals.get("TEXT_COUNT") + rowIndex * fieldsPerArticle);
        int editTextUnitId = mArticleIds.get(mItemFieldOrdinals.get("TEXT_UNIT") + rowIndex * fieldsPerArticle);
        int editTextPriceId = mArticleIds.get(mItemFieldOrdinals.get("TEXT_PRICE") + rowIndex * fieldsPerArticle);
        int editTextTaxRateId = mArticleIds.get(mItemFieldOrdinals.get("TEXT_TAX") + rowIndex * fieldsPerArticle);
        int editTextNetSumId = mArticleIds.get(mItemFieldOrdinals.get("TEXT_NET") + rowIndex * fieldsPerArticle);
        int editTextSumId = mArticleIds.get(mItemFieldOrdinals.get("TEXT_GROSS") + rowIndex * fieldsPerArticle);
        int editTextPriceIntId = mArticleIds.get(mItemFieldOrdinals.get("PRICE") + rowIndex * fieldsPerArticle);
        int editTextPriceDecSepId = mArticleIds.get(mItemFieldOrdinals.get("PRICE_DEC_SEP") + rowIndex * fieldsPerArticle);
        int editTextPriceDecId = mArticleIds.get(mItemFieldOrdinals.get("PRICE_DEC") + rowIndex * fieldsPerArticle);
        int editTextNetIntId = mArticleIds.get(mItemFieldOrdinals.get("NET") + rowIndex * fieldsPerArticle);
        int editTextGrossIntId = mArticleIds.get(mItemFieldOrdinals.get("GROSS") + rowIndex * fieldsPerArticle);
        int editTextUnitIntId = mArticleIds.get(mItemFieldOrdinals.get("UNIT") + rowIndex * fieldsPerArticle);
        int editTextCountIntId = mArticleIds.get(mItemFieldOrdinals.get("COUNT") + rowIndex * fieldsPerArticle);
        int editTextCountDecSepId = mArticleIds.get(mItemFieldOrdinals.get("COUNT_DEC_SEP") + rowIndex * fieldsPerArticle);
        int editTextCountDecId = mArticleIds.get(mItemFieldOrdinals.get("COUNT_DEC") + rowIndex * fieldsPerArticle);
        int editTextTaxIntId = mArticleIds.get(mItemFieldOrdinals.get("TAX") + rowIndex * fieldsPerArticle);
        int editTextTaxDecSepId = mArticleIds.get(mItemFieldOrdinals.get("TAX_DEC_SEP") + rowIndex * fieldsPerArticle);
        int editTextTaxDecId = mArticleIds.get(mItemFieldOrdinals.get("TAX_DEC") + rowIndex * fieldsPerArticle);

        if (getActivity() == null) {
            return;
        }

        TextView editTextCount = (TextView) getActivity().findViewById(editTextCountId);
        TextView editTextUnit = (TextView) getActivity().findViewById(editTextUnitId);
        TextView editTextPrice = (TextView) getActivity().findViewById(editTextPriceId);
        TextView editTextTaxRate = (TextView) getActivity().findViewById(editTextTaxRateId);
        TextView editTextNetSum = (TextView) getActivity().findViewById(editTextNetSumId);
        TextView editTextGrossSum = (TextView) getActivity().findViewById(editTextSumId);
        EditText editTextPriceInt = (EditText) getActivity().findViewById(editTextPriceIntId);
        TextView editTextPriceDecSep = (TextView) getActivity().findViewById(editTextPriceDecSepId);
        EditText editTextPriceDec = (EditText) getActivity().findViewById(editTextPriceDecId);
        EditText editTextCountInt = (EditText) getActivity().findViewById(editTextCountIntId);
        TextView editTextCountDecSep = (TextView) getActivity().findViewById(editTextCountDecSepId);
        EditText editTextCountDec = (EditText) getActivity().findViewById(editTextCountDecId);
        TextView editNetInt = (TextView) getActivity().findViewById(editTextNetIntId);
        TextView editTextGrossInt = (TextView) getActivity().findViewById(editTextGrossIntId);
        AutoCompleteTextView editTextUnitInt = (AutoCompleteTextView) getActivity().findViewById(editTextUnitIntId);
        AutoCompleteTextView editTextTaxRateInt = (AutoCompleteTextView) getActivity().findViewById(editTextTaxIntId);
        TextView editTextTaxRateDecSep = (TextView) getActivity().findViewById(editTextTaxDecSepId);
        EditText editTextTaxRateDec = (EditText) getActivity().findViewById(editTextTaxDecId);
        // show or hide the item fields
        editTextCount.setVisibility(state);
        editTextUnit.setVisibility(state);
        editTextPrice.setVisibility(state);
        editTextTaxRate.setVisibility(state);
        editTextNetSum.setVisibility(state);
        editTextGrossSum.setVisibility(state);
        editTextCountInt.setVisibility(state);
        editTextCountDecSep.setVisibility(state);
        editTextCountDec.setVisibility(state);
        editTextUnitInt.setVisibility(state);
        editTextPriceInt.setVisibility(state);
        editTextPriceDecSep.setVisibility(state);
        editTextPriceDec.setVisibility(state);
        editTextTaxRateInt.setVisibility(state);
        editTextTaxRateDecSep.setVisibility(state);
        editTextTaxRateDec.setVisibility(state);
        editNetInt.setVisibility(state);
        editTextGrossInt.setVisibility(state);
    }

    private void setTextBlockRowVisibility(int parentId, int state) {
        int textBlockId = parentId;
        int fieldsPerTextBlock = mTextBlockFieldOrdinals.get("TEXT") + 1;
        int rowIndex = textBlockId / fieldsPerTextBlock;
        int colIndex = textBlockId % fieldsPerTextBlock;

        // Only the text field is shown or hidden; spinner and buttons stay.
        int editTextId = mTextBlockIds.get(rowIndex * fieldsPerTextBlock + mTextBlockFieldOrdinals.get("TEXT"));

        if (getActivity() == null) {
            return;
        }

        EditText editText = (EditText) getActivity().findViewById(editTextId);

        // show or hide the field
        editText.setVisibility(state);
    }

    /**
     * Creates an article line on the view
     * If article is not null, content is copied from the article
     *
     * @param article
     * @return the spinner of the new row
     */
    private View addArticleRow(InvoiceItem article) {
        // The item decimals are read again here for the initial net and gross of the row.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int numberOfDecimal = 2;      // number of decimal point to show
        try {
            numberOfDecimal = Integer.parseInt(prefs.getString("prefs_prices_decimals_sum_item", "2"));
        } catch (NumberFormatException e) {
        }


        // PlainSpinner marks the spinner as an item spinner for onItemSelected.
        Spinner spinner = new PlainSpinner(getActivity());
        // The adapter shows the current articles list, so onArticlesLoaded must have run before
        // any row is built.
        ArrayAdapter<Article> artAdapter = new ArrayAdapter<Article>(getActivity(),
                android.R.layout.simple_spinner_item,
                articles);
        artAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(artAdapter);
        // mItemIdOffset is this row's first field index, so each view id is the mArticleIds entry
        // at offset plus the field ordinal; allocateArticleIds must have filled them.
        spinner.setId(mArticleIds.get(mItemFieldOrdinals.get("SPINNER") + mItemIdOffset));
        // A null article builds a hidden empty row and appends an empty-marked position to
        // mInvoice, keeping rows and positions the same length. A given article is already a
        // position and is selected in the spinner by its text.
        if (article == null || article.getName().equals(null)) {
            // set spinner selection to "- select -"
            mArticleSpinnerPos.add(0);
            // article id "empty" is intentionally invalid
            InvoiceItem newArticle = new InvoiceItem();
            newArticle.setArticleId("__EMPTY__");
            mInvoice.addPosition(newArticle);
        } else {
            spinner.setSelection(positionOf(spinner, article.toString()), false);
            mArticleSpinnerPos.add(spinner.getSelectedItemPosition());
        }

        ViewGroup layout = (ViewGroup) getActivity()
                .findViewById(R.id.linearLayoutInvoiceItems);


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // RelativeLayout rules may name siblings not created yet, because all ids of the row were
        // allocated up front; the spinner fills the space left of the edit button.
        params.addRule(RelativeLayout.START_OF, mArticleIds.get(mItemFieldOrdinals.get("BUTTON_EDIT") + mItemIdOffset));
        spinner.setLayoutParams(params);

        // 36 dp converted to pixels for the square edit and cancel buttons.
        int editButtonSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics()));
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                editButtonSize,
                editButtonSize);
        params2.addRule(RelativeLayout.START_OF, mArticleIds.get(mItemFieldOrdinals.get("BUTTON_CANCEL") + mItemIdOffset));
        ImageButton buttonEdit = new ImageButton(getActivity());
        buttonEdit.setImageResource(R.drawable.ic_action_edit);
        buttonEdit.setId(mArticleIds.get(mItemFieldOrdinals.get("BUTTON_EDIT") + mItemIdOffset));
        buttonEdit.setLayoutParams(params2);
        buttonEdit.setClickable(true);
        buttonEdit.setOnClickListener(this);

        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                editButtonSize,
                editButtonSize);
        params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        ImageButton buttonCancel = new ImageButton(getActivity());
        buttonCancel.setImageResource(R.drawable.ic_action_cancel);
        buttonCancel.setId(mArticleIds.get(mItemFieldOrdinals.get("BUTTON_CANCEL") + mItemIdOffset));
        buttonCancel.setLayoutParams(params3);
        buttonCancel.setClickable(true);
        buttonCancel.setOnClickListener(this);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // The labels form a line below the spinner, each aligned to the start of its field.
        textParams.addRule(RelativeLayout.BELOW, mArticleIds.get(mItemFieldOrdinals.get("SPINNER") + mItemIdOffset));
        TextView textCount = new TextView(getActivity());
        textCount.setId(mArticleIds.get(mItemFieldOrdinals.get("TEXT_COUNT") + mItemIdOffset));
        textCount.setText(getString(R.string.hint_amount));
        textCount.setLayoutParams(textParams);

        // the fields of an empty row stay hidden until an article is selected
        if (article == null) {
            textCount.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams textParamsUnit = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParamsUnit.addRule(RelativeLayout.ALIGN_START, mArticleIds.get(mItemFieldOrdinals.get("UNIT") + mItemIdOffset));
        textParamsUnit.addRule(RelativeLayout.BELOW, mArticleIds.get(mItemFieldOrdinals.get("SPINNER") + mItemIdOffset));

        TextView textUnit = new TextView(getActivity());
        textUnit.setId(mArticleIds.get(mItemFieldOrdinals.get("TEXT_UNIT") + mItemIdOffset));
        textUnit.setText(getString(R.string.hint_unit));
        textUnit.setLayoutParams(textParamsUnit);

        if (article == null) {
            textUnit.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams textParams2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams2.addRule(RelativeLayout.ALIGN_START, mArticleIds.get(mItemFieldOrdinals.get("PRICE") + mItemIdOffset));
        textParams2.addRule(RelativeLayout.BELOW, mArticleIds.get(mItemFieldOrdinals.get("SPINNER") + mItemIdOffset));

        TextView textPrice = new TextView(getActivity());
        textPrice.setId(mArticleIds.get(mItemFieldOrdinals.get("TEXT_PRICE") + mItemIdOffset));
        textPrice.setText(getString(R.string.hint_price));
        textPrice.setLayoutParams(textParams2);

        if (article == null) {
            textPrice.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams textParams3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // In wide layouts the tax label stays on the label line; in narrow ones the tax, net and
        // gross labels start a second line below the count, unit and price fields.
        if (!getResources().getBoolean(R.bool.is_narrow)) {
            textParams3.addRule(RelativeLayout.ALIGN_START, mArticleIds.get(mItemFieldOrdinals.get("TAX") + mItemIdOffset));
            textParams3.addRule(RelativeLayout.BELOW, mArticleIds.get(mItemFieldOrdinals.get("SPINNER") + mItemIdOffset));
        } else {
            textParams3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            textParams3.addRule(RelativeLayout.BELOW, mArticleIds.get(mItemFieldOrdinals.get("COUNT") + mItemIdOffset));
        }
        TextView textTax = new TextView(getActivity());
        textTax.setId(mArticleIds.get(mItemFieldOrdinals.get("TEXT_TAX") + mItemIdOffset));
        textTax.setText(getString(R.string.tax_rate));
        textTax.setLayoutParams(textParams3);

        if (article == null) {
            textTax.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams textParams4 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams4.addRule(RelativeLayout.ALIGN_START, mArticleIds.get(mItemFieldOrdinals.get("NET") + mItemIdOffset));
        if (!getResources().getBoolean(R.bool.is_narrow)) {
            textParams4.addRule(RelativeLayout.BELOW, mArticleIds.get(mItemFieldOrdinals.get("SPINNER") + mItemIdOffset));
        } else {
            textParams4.addRule(RelativeLayout.BELOW, mArticleIds.get(mItemFieldOrdinals.get("UNIT") + mItemIdOffset));

        }

        TextView textNet = new TextView(getActivity());
        textNet.setId(mArticleIds.get(mItemFieldOrdinals.get("TEXT_NET") + mItemIdOffset));
        textNet.setText(getString(R.string.hint_sum_net));
        textNet.setLayoutParams(textParams4);

        if (article == null) {
            textNet.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams textParams5 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams5.addRule(RelativeLayout.ALIGN_START, mArticleIds.get(mItemFieldOrdinals.get("GROSS") + mItemIdOffset));
        if (!getResources().getBoolean(R.bool.is_narrow)) {
            textParams5.addRule(RelativeLayout.BELOW, mArticleIds.get(mItemFieldOrdinals.get("SPINNER") + mItemIdOffset));
        } else {
            textParams5.addRule(RelativeLayout.BELOW, mArticleIds.get(mItemFieldOrdinals.get("PRICE") + mItemIdOffset));

        }

        TextView textSum = new TextView(getActivity());
        textSum.setId(mArticleIds.get(mItemFieldOrdinals.get("TEXT_GROSS") + mItemIdOffset));
        textSum.setText(getString(R.string.hint_sum_gross));
        textSum.setLayoutParams(textParams5);

        if (article == null) {
            textSum.setVisibility(View.GONE);
        }

        // The separator views between integer and decimal fields show the locale's decimal
        // separator, or a dot if the format gives none.
        NumberFormat numberFormat = NumberFormat.getInstance();
        char decimalFormatSymbols = '.';
        if (numberFormat instanceof DecimalFormat) {
            decimalFormatSymbols = ((DecimalFormat) numberFormat).getDecimalFormatSymbols().getDecimalSeparator();
        }

        // Field widths in dp converted to pixels for the count's integer, separator and decimal
        // parts.
        int countIntWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics()));
        int countDecSepWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        int countDecWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43, getResources().getDisplayMetrics()));

        RelativeLayout.LayoutParams paramsCountInt = new RelativeLayout.LayoutParams(
                countIntWidth,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsCountInt.addRule(RelativeLayout.BELOW, mArticleIds.get(mItemFieldOrdinals.get("TEXT_COUNT") + mItemIdOffset));
        paramsCountInt.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        RelativeLayout.LayoutParams paramsCountDecSep = new RelativeLayout.LayoutParams(
                countDecSepWidth,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsCountDecSep.addRule(RelativeLayout.BELOW, mArticleIds.get(mItemFieldOrdinals.get("TEXT_COUNT") + mItemIdOffset));
        paramsCountDecSep.addRule(RelativeLayout.END_OF, mArticleIds.get(mItemFieldOrdinals.get("COUNT") + mItemIdOffset));
        paramsCountDecSep.addRule(RelativeLayout.ALIGN_BASELINE, mArticleIds.get(mItemFieldOrdinals.get("COUNT") + mItemIdOffset));

        RelativeLayout.LayoutParams paramsCountDec = new RelativeLayout.LayoutParams(
                countDecWidth,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsCountDec.addRule(RelativeLayout.BELOW, mArticleIds.get(mItemFieldOrdinals.get("TEXT_COUNT") + mItemIdOffset));
        paramsCountDec.addRule(RelativeLayout.END_OF, mArticleIds.get(mItemFieldOrdinals.get("COUNT_DEC_SEP") + mItemIdOffset));

        final EditText editCountInt = new EditText(getActivity());
        TextView editCountDecSep = new TextView(getActivity());
        final EditText editCountDec = new EditText(getActivity());

        final int editCountIntId = mArticleIds.get(mItemFieldOrdinals.get("COUNT") + mItemIdOffset);
        final int editCountDecSepId = mArticleIds.get(mItemFieldOrdinals.get("COUNT_DEC_SEP") + mItemIdOffset);
        final int editCountDecId = mArticleIds.get(mItemFieldOrdinals.get("COUNT_DEC") + mItemIdOffset);

        editCountInt.setId(editCountIntId);
        editCountInt.setHint(R.string.hint_amount);
        editCountInt.setSingleLine();
        editCountInt.setGravity(Gravity.RIGHT);
        editCountInt.setInputType(InputType.TYPE_CLASS_NUMBER);
        editCountInt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editCountInt.setLayoutParams(paramsCountInt);

        editCountDecSep.setId(editCountDecSepId);
        editCountDecSep.setLayoutParams(paramsCountDecSep);
        editCountDecSep.setText(String.valueOf(decimalFormatSymbols));

        editCountDec.setId(editCountDecId);
        editCountDec.setHint(R.string.hint_decimal);
        editCountDec.setSingleLine();
        editCountDec.setGravity(Gravity.LEFT);
        editCountDec.setInputType(InputType.TYPE_CLASS_NUMBER);
        editCountDec.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editCountDec.setLayoutParams(paramsCountDec);

        String strCountD = "";
        // The quantity is split into an integer field and a decimal field. Example: 2.50 gives "2"
        // and, from the remainder "0.50", "50"; a whole 3 gives "3" and an empty decimal field.
        if (article != null && article.getQuantity() != null) {
            editCountInt.setText(String.valueOf(article.getQuantity().intValue()));
            strCountD = article.getQuantity().remainder(BigDecimal.ONE).toString();
            if (strCountD.length() >= 2) {
                strCountD = strCountD.substring(2);
            } else if (strCountD.equals("0")) {
                strCountD = "";
            }
            editCountDec.setText(strCountD);
        }

        editCountInt.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Unless suppressed, each edit rebuilds the count from both fields and updates the
                // row: an empty decimal field gives "3." which BigDecimal reads as 3, and an empty
                // integer field counts as 0. The row is found through the view id every time,
                // because removing earlier rows shifts the field indexes.
                if (mSuppressChanged == false) {
                    String countInt = editCountInt.getText().toString().trim();
                    String sCount = countInt.isEmpty() ? "0" : countInt;
                    String countDec = editCountDec.getText().toString().trim();
                    sCount += "." + countDec;
                    BigDecimal count;
                    try {
                        count = new BigDecimal(sCount);
                        updateArticleRow(mArticleIdxByViewId.get(editCountIntId),
                                count,
                                null,
                                null,
                                null,
                                false,
                                false);
                    } catch (NumberFormatException e) {
                        editCountInt.setError(getString(R.string.number_format_error));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        editCountDec.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // The same parsing as the integer field; a parse error is shown on the integer
                // field.
                if (mSuppressChanged == false) {
                    String countInt = editCountInt.getText().toString().trim();
                    String countDec = editCountDec.getText().toString().trim();
                    String sCount = countInt.isEmpty() ? "0" : countInt;
                    sCount += "." + countDec;
                    BigDecimal count;
                    try {
                        count = new BigDecimal(sCount);
                        updateArticleRow(mArticleIdxByViewId.get(editCountIntId),
                                count,
                                null,
                                null,
                                null,
                                false,
                                false);
                    } catch (NumberFormatException e) {
                        editCountInt.setError(getString(R.string.number_format_error));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        if (article == null) {
            editCountInt.setVisibility(View.GONE);
            editCountDecSep.setVisibility(View.GONE);
            editCountDec.setVisibility(View.GONE);
        }

        // 120 dp for the unit field.
        int unitWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics()));

        // *************************************************************************
        // unit
        RelativeLayout.LayoutParams paramsUnit = new RelativeLayout.LayoutParams(
                unitWidth,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsUnit.addRule(RelativeLayout.END_OF, mArticleIds.get(mItemFieldOrdinals.get("COUNT_DEC") + mItemIdOffset));
        paramsUnit.addRule(RelativeLayout.BELOW, mArticleIds.get(mItemFieldOrdinals.get("TEXT_UNIT") + mItemIdOffset));

        final AutoCompleteTextView editUnitInt = new AutoCompleteTextView(getActivity());

        final int editUnitIntId = mArticleIds.get(mItemFieldOrdinals.get("UNIT") + mItemIdOffset);

        editUnitInt.setId(editUnitIntId);
        editUnitInt.setHint(R.string.hint_unit);
        editUnitInt.setThreshold(1); //will start working from first character
        editUnitInt.setSingleLine();
        editUnitInt.setInputType(InputType.TYPE_CLASS_TEXT);
        editUnitInt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editUnitInt.setLayoutParams(paramsUnit);
        // the unit suggestions shown while typing
        ArrayAdapter<String> adapterUnit = new ArrayAdapter<String>
                (getActivity(), android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(R.array.units_array));

        editUnitInt.setAdapter(adapterUnit);

        if (article != null && article.getUnit() != null) {
            editUnitInt.setText(article.getUnit());
        }

        editUnitInt.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // A unit edit passes only the unit; updateArticleRow reads count, price and tax
                // from their fields.
                if (mSuppressChanged == false) {
                    String unit = editUnitInt.getText().toString().trim();
                    updateArticleRow(mArticleIdxByViewId.get(editCountIntId),
                            null,
                            null,
                            unit,
                            null,
                            false,
                            false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        if (article == null) {
            editUnitInt.setVisibility(View.GONE);
        }

        // *************************************************************************

        int priceWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics()));
        int priceDecSepWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        int priceDecWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43, getResources().getDisplayMetrics()));

        RelativeLayout.LayoutParams paramsPriceInt = new RelativeLayout.LayoutParams(
                priceWidth,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsPriceInt.addRule(RelativeLayout.END_OF, mArticleIds.get(mItemFieldOrdinals.get("UNIT") + mItemIdOffset));
        paramsPriceInt.addRule(RelativeLayout.BELOW, mArticleIds.get(mItemFieldOrdinals.get("TEXT_PRICE") + mItemIdOffset));

        RelativeLayout.LayoutParams paramsPriceDecSep = new RelativeLayout.LayoutParams(
                priceDecSepWidth,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsPriceDecSep.addRule(RelativeLayout.END_OF, mArticleIds.get(mItemFieldOrdinals.get("PRICE") + mItemIdOffset));
        paramsPriceDecSep.addRule(RelativeLayout.BELOW, mArticleIds.get(mItemFieldOrdinals.get("TEXT_PRICE") + mItemIdOffset));
        paramsPriceDecSep.addRule(RelativeLayout.ALIGN_BASELINE, mArticleIds.get(mItemFieldOrdinals.get("PRICE") + mItemIdOffset));

        RelativeLayout.LayoutParams paramsPriceDec = new RelativeLayout.LayoutParams(
                priceDecWidth,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsPriceDec.addRule(RelativeLayout.END_OF, mArticleIds.get(mItemFieldOrdinals.get("PRICE_DEC_SEP") + mItemIdOffset));
        paramsPriceDec.addRule(RelativeLayout.BELOW, mArticleIds.get(mItemFieldOrdinals.get("TEXT_PRICE") + mItemIdOffset));

        final EditText editPriceInt = new EditText(getActivity());
        TextView editPriceDecSep = new TextView(getActivity());
        final EditText editPriceDec = new EditText(getActivity());

        editPriceInt.setId(mArticleIds.get(mItemFieldOrdinals.get("PRICE") + mItemIdOffset));
        editPriceInt.setHint(R.string.hint_price);
        editPriceInt.setSingleLine();
        editPriceInt.setGravity(Gravity.RIGHT);
        // The integer price field also accepts a sign; the decimal field takes digits only.
        editPriceInt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editPriceInt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editPriceInt.setLayoutParams(paramsPriceInt);

        editPriceDecSep.setId(mArticleIds.get(mItemFieldOrdinals.get("PRICE_DEC_SEP") + mItemIdOffset));
        editPriceDecSep.setLayoutParams(paramsPriceDecSep);
        editPriceDecSep.setText(String.valueOf(decimalFormatSymbols));

        editPriceDec.setId(mArticleIds.get(mItemFieldOrdinals.get("PRICE_DEC") + mItemIdOffset));
        editPriceDec.setHint(R.string.hint_decimal);
        editPriceDec.setSingleLine();
        editPriceDec.setGravity(Gravity.LEFT);
        editPriceDec.setInputType(InputType.TYPE_CLASS_NUMBER);
        editPriceDec.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editPriceDec.setLayoutParams(paramsPriceDec);

        String strPriceD = "";
        // The price is split as the count is; of the two setText calls, the integer part written
        // second is what the field shows.
        if (article != null && article.getUnitPrice() != null) {
            editPriceInt.setText(article.getUnitPrice().toString());
            editPriceInt.setText(String.valueOf(article.getUnitPrice().intValue()));
            strPriceD = article.getUnitPrice().remainder(BigDecimal.ONE).toString();
            if (strPriceD.length() >= 2) {
                strPriceD = strPriceD.substring(2);
            } else if (strPriceD.equals("0")) {
                strPriceD = "";
            }
            editPriceDec.setText(strPriceD);
        }

        editPriceInt.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                if (mSuppressChanged == false) {
                    String priceInt = editPriceInt.getText().toString().trim();
                    String sPrice = priceInt.isEmpty() ? "0" : priceInt;
                    String priceDec = editPriceDec.getText().toString().trim();
                    // An empty decimal part becomes "00": fields "12" and "" give 12.00.
                    sPrice += "." + (priceDec.isEmpty() ? "00" : priceDec);
                    BigDecimal price;
                    try {
                        price = new BigDecimal(sPrice);
                        updateArticleRow(mArticleIdxByViewId.get(editCountIntId),
                                null,
                                price,
                                null,
                                null,
                                false,
                                false);
                    } catch (NumberFormatException e) {
                        editPriceInt.setError(getString(R.string.number_format_error));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        editPriceDec.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                if (mSuppressChanged == false) {
                    String priceInt = editPriceInt.getText().toString().trim();
                    String sPrice = priceInt.isEmpty() ? "0" : priceInt;
                    String priceDec = editPriceDec.getText().toString().trim();
                    sPrice += "." + (priceDec.isEmpty() ? "00" : priceDec);
                    BigDecimal price;
                    try {
                        price = new BigDecimal(sPrice);
                        updateArticleRow(mArticleIdxByViewId.get(editCountIntId),
                                null,
                                price,
                                null,
                                null,
                                false,
                                false);
                    } catch (NumberFormatException e) {
                        editPriceInt.setError(getString(R.string.number_format_error));
                    }
                }
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        if (article == null) {
            editPriceInt.setVisibility(View.GONE);
            editPriceDecSep.setVisibility(View.GONE);
            editPriceDec.setVisibility(View.GONE);
        }

        // Field widths for the tax rate's integer, separator and decimal parts.
        int taxWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics()));
        int taxDecSepWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        int taxDecWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43, getResources().getDisplayMetrics()));

        RelativeLayout.LayoutParams paramsTaxInt = new RelativeLayout.LayoutParams(
                taxWidth,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Narrow layouts start the tax field at the left edge of the second line.
        if (!getResources().getBoolean(R.bool.is_narrow)) {
            paramsTaxInt.addRule(RelativeLayout.END_OF, mArticleIds.get(mItemFieldOrdinals.get("PRICE_DEC") + mItemIdOffset));
        } else {
            paramsTaxInt.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        }
        paramsTaxInt.addRule(RelativeLayout.BELOW, mArticleIds.get(mItemFieldOrdinals.get("TEXT_TAX") + mItemIdOffset));

        RelativeLayout.LayoutParams paramsTaxDecSep = new RelativeLayout.LayoutParams(
                taxDecSepWidth,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsTaxDecSep.addRule(RelativeLayout.END_OF, mArticleIds.get(mItemFieldOrdinals.get("TAX") + mItemIdOffset));
        paramsTaxDecSep.addRule(RelativeLayout.BELOW, mArticleIds.get(mItemFieldOrdinals.get("TEXT_TAX") + mItemIdOffset));
        paramsTaxDecSep.addRule(RelativeLayout.ALIGN_BASELINE, mArticleIds.get(mItemFieldOrdinals.get("TAX") + mItemIdOffset));

        RelativeLayout.LayoutParams paramsTaxDec = new RelativeLayout.LayoutParams(
                taxDecWidth,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsTaxDec.addRule(RelativeLayout.END_OF, mArticleIds.get(mItemFieldOrdinals.get("TAX_DEC_SEP") + mItemIdOffset));
        paramsTaxDec.addRule(RelativeLayout.BELOW, mArticleIds.get(mItemFieldOrdinals.get("TEXT_TAX") + mItemIdOffset));

        final AutoCompleteTextView editTaxInt = new AutoCompleteTextView(getActivity());
        TextView editTaxDecSep = new TextView(getActivity());
        final EditText editTaxDec = new EditText(getActivity());

        editTaxInt.setId(mArticleIds.get(mItemFieldOrdinals.get("TAX") + mItemIdOffset));
        editTaxInt.setHint(R.string.hint_tax_rate);
        editTaxInt.setSingleLine();
        editTaxInt.setThreshold(1); //will start working from first character
        editTaxInt.setGravity(Gravity.RIGHT);
        editTaxInt.setInputType(InputType.TYPE_CLASS_NUMBER);
        editTaxInt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editTaxInt.setLayoutParams(paramsTaxInt);

        editTaxDecSep.setId(mArticleIds.get(mItemFieldOrdinals.get("TAX_DEC_SEP") + mItemIdOffset));
        editTaxDecSep.setLayoutParams(paramsTaxDecSep);
        editTaxDecSep.setText(String.valueOf(decimalFormatSymbols));

        editTaxDec.setId(mArticleIds.get(mItemFieldOrdinals.get("TAX_DEC") + mItemIdOffset));
        editTaxDec.setHint(R.string.hint_decimal);
        editTaxDec.setSingleLine();
        editTaxDec.setGravity(Gravity.LEFT);
        editTaxDec.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The tax decimal field is the last input of the row, so its keyboard action is Done.
        editTaxDec.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editTaxDec.setLayoutParams(paramsTaxDec);

        // the tax rate suggestions shown while typing
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (getActivity(), android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(R.array.taxes_array));

        editTaxInt.setAdapter(adapter);

        String strTaxD = "";
        // The tax rate is split as the count is: 7.5 gives "7" and "5".
        if (article != null && article.getTaxRate() != null) {
            editTaxInt.setText(article.getTaxRate().toString());
            editTaxInt.setText(String.valueOf(article.getTaxRate().intValue()));
            strTaxD = article.getTaxRate().remainder(BigDecimal.ONE).toString();
            if (strTaxD.length() >= 2) {
                strTaxD = strTaxD.substring(2);
            } else if (strTaxD.equals("0")) {
                strTaxD = "";
            }
            editTaxDec.setText(strTaxD);
        }

        editTaxInt.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // An empty decimal field gives e.g. "19." which parses as 19.
                if (mSuppressChanged == false) {
                    String taxInt = editTaxInt.getText().toString().trim();
                    String taxDec = editTaxDec.getText().toString().trim();
                    String sTax = taxInt.isEmpty() ? "0" : taxInt;
                    sTax += "." + taxDec;
                    BigDecimal taxRate;
                    try {
                        taxRate = new BigDecimal(sTax);
                        updateArticleRow(mArticleIdxByViewId.get(editCountIntId),
                                null,
                                null,
                                null,
                                taxRate,
                                false,
                                false);
                    } catch (NumberFormatException e) {
                        editTaxInt.setError(getString(R.string.number_format_error));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        editTaxDec.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                if (mSuppressChanged == false) {
                    String taxInt = editTaxInt.getText().toString().trim();
                    String taxDec = editTaxDec.getText().toString().trim();
                    String sTax = taxInt.isEmpty() ? "0" : taxInt;
                    sTax += "." + taxDec;
                    BigDecimal taxRate;
                    try {
                        taxRate = new BigDecimal(sTax);
                        updateArticleRow(mArticleIdxByViewId.get(editCountIntId),
                                null,
                                null,
                                null,
                                taxRate,
                                false,
                                false);
                    } catch (NumberFormatException e) {
                        editTaxInt.setError(getString(R.string.number_format_error));
                    }
                }
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        if (article == null) {
            editTaxInt.setVisibility(View.GONE);
            editTaxDecSep.setVisibility(View.GONE);
            editTaxDec.setVisibility(View.GONE);
        }

        int netWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics()));

        RelativeLayout.LayoutParams paramsPriceNet = new RelativeLayout.LayoutParams(
                netWidth,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsPriceNet.addRule(RelativeLayout.END_OF, mArticleIds.get(mItemFieldOrdinals.get("TAX_DEC") + mItemIdOffset));
        paramsPriceNet.addRule(RelativeLayout.ALIGN_BASELINE, mArticleIds.get(mItemFieldOrdinals.get("TAX_DEC") + mItemIdOffset));

        TextView editPriceNet = new TextView(getActivity());

        editPriceNet.setId(mArticleIds.get(mItemFieldOrdinals.get("NET") + mItemIdOffset));

        // Initial net and gross are rounded half-up to the item decimals. Example: 3 × 12.5 =
        // 37.5, shown as 37.50; gross 37.5 + 37.5 × 19 / 100 = 44.625, shown as 44.63. Dividing by
        // 100.0 always terminates, so BigDecimal.divide needs no rounding mode.
        BigDecimal net = new BigDecimal("0.00");
        BigDecimal netFormated = new BigDecimal("0.00");
        if (article != null) {
            // A given article must carry quantity, unit price and tax rate for these calculations.
            net = article.getQuantity().multiply(article.getUnitPrice());
            netFormated = net.setScale(numberOfDecimal, BigDecimal.ROUND_HALF_UP);
        }
        editPriceNet.setText(mMonetaryFormat.format(netFormated));
        editPriceNet.setTextSize(20);
        editPriceNet.setSingleLine();
        editPriceNet.setGravity(Gravity.RIGHT);
        editPriceNet.setLayoutParams(paramsPriceNet);

        if (article == null) {
            editPriceNet.setVisibility(View.GONE);
        }

        // *************************************************************************

        int grossWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics()));

        RelativeLayout.LayoutParams paramsPriceGross = new RelativeLayout.LayoutParams(
                grossWidth,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsPriceGross.addRule(RelativeLayout.END_OF, mArticleIds.get(mItemFieldOrdinals.get("NET") + mItemIdOffset));
        paramsPriceGross.addRule(RelativeLayout.ALIGN_BASELINE, mArticleIds.get(mItemFieldOrdinals.get("NET") + mItemIdOffset));

        TextView editPriceGross = new TextView(getActivity());

        editPriceGross.setId(mArticleIds.get(mItemFieldOrdinals.get("GROSS") + mItemIdOffset));
        BigDecimal price = new BigDecimal("0.00");
        BigDecimal priceFormated = (article != null
                ? net.add(net.multiply(article.getTaxRate()).divide(new BigDecimal("100.0")))
                : price).setScale(numberOfDecimal, BigDecimal.ROUND_HALF_UP);
        editPriceGross.setText(mMonetaryFormat.format(priceFormated));

        editPriceGross.setSingleLine();
        editPriceGross.setGravity(Gravity.RIGHT);
        editPriceGross.setTextSize(20);
        editPriceGross.setLayoutParams(paramsPriceGross);

        if (article == null) {
            editPriceGross.setVisibility(View.GONE);
        }

        // *************************************************************************


        RelativeLayout layoutSpacer = new RelativeLayout(getActivity());
        // Each row is one RelativeLayout holding all its views; it is the parent the cancel button
        // removes.
        layoutSpacer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The offset is 21 times the row index, which is even exactly for even rows, so the
        // background alternates row by row.
        if (mItemIdOffset % 2 == 0) {
            layoutSpacer.setBackgroundColor(Color.parseColor("#99cc00"));
        } else {
            layoutSpacer.setBackgroundColor(Color.parseColor("#ffbb33"));
        }

        layoutSpacer.addView(textCount);
        layoutSpacer.addView(textUnit);
        layoutSpacer.addView(textPrice);
        layoutSpacer.addView(textTax);
        layoutSpacer.addView(textNet);
        layoutSpacer.addView(textSum);
        layoutSpacer.addView(editCountInt);
        layoutSpacer.addView(editCountDecSep);
        layoutSpacer.addView(editCountDec);
        layoutSpacer.addView(editUnitInt);
        layoutSpacer.addView(editPriceInt);
        layoutSpacer.addView(editPriceDecSep);
        layoutSpacer.addView(editPriceDec);
        layoutSpacer.addView(editTaxInt);
        layoutSpacer.addView(editTaxDecSep);
        layoutSpacer.addView(editTaxDec);
        layoutSpacer.addView(editPriceNet);
        layoutSpacer.addView(editPriceGross);
        layoutSpacer.addView(spinner);
        layoutSpacer.addView(buttonEdit);
        layoutSpacer.addView(buttonCancel);

        // add everything to the screen
        if (layout != null) {
            layout.addView(layoutSpacer);
        } else {
            Log.e(TAG, "addInvoiceItemToFragment, layout == null!!");
        }
        // Advances to the next row's first field index; all views of this row were given ids at
        // the old offset.
        mItemIdOffset += mItemFieldOrdinals.get("GROSS") + 1;

        // The listener is set after the initial selection; onItemSelected still compares with
        // mArticleSpinnerPos and ignores unchanged positions.
        spinner.setOnItemSelectedListener(this);
        return spinner;
    }

    /**
     * Creates an textBlock row on the view
     * If textBlock is not null, content is copied from the textBlock
     *
     * @param textBlock
     * @return the spinner of the new row
     */
    private View addTextBlockRow(InvoiceTextBlock textBlock) {
        PreferenceManager.getDefaultSharedPreferences(getActivity());

        // SpinnerWidget marks text block spinners for onItemSelected.
        Spinner spinner = new SpinnerWidget(getActivity());
        ArrayAdapter<TextBlock> textBlockAdapter = new ArrayAdapter<TextBlock>(getActivity(),
                android.R.layout.simple_spinner_item,
                textBlocks);
        textBlockAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(textBlockAdapter);
        spinner.setId(mTextBlockIds.get(mTextBlockFieldOrdinals.get("SPINNER") + mTextBlockIdOffset));
        // A null text block builds a hidden empty row and appends an empty-marked entry to
        // mInvoice's text blocks, so row i matches entry i.
        if (textBlock == null || textBlock.getName().equals(null)) {
            // set spinner selection to "- select -"
            mTextBlockSpinnerPos.add(0);
            // textBlock name "empty" is intentionally invalid
            InvoiceTextBlock newTextBlock = new InvoiceTextBlock();
            newTextBlock.setNumber("__EMPTY__");
            mInvoice.addTextBlock(newTextBlock);
        } else {
            spinner.setSelection(positionOf(spinner, textBlock.toString()), false);
            mTextBlockSpinnerPos.add(spinner.getSelectedItemPosition());
        }
        spinner.setOnItemSelectedListener(this);

        ViewGroup layout = (ViewGroup) getActivity()
                .findViewById(R.id.linearLayoutTextBlocks);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.START_OF, mTextBlockIds.get(mTextBlockFieldOrdinals.get("BUTTON_EDIT") + mTextBlockIdOffset));

        spinner.setLayoutParams(params);

        int editButtonSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics()));
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                editButtonSize,
                editButtonSize);
        params2.addRule(RelativeLayout.START_OF, mTextBlockIds.get(mTextBlockFieldOrdinals.get("BUTTON_CANCEL") + mTextBlockIdOffset));
        // ImageButtonWidget marks these buttons for onClick as text block buttons.
        ImageButton buttonEdit = new ImageButtonWidget(getActivity());
        buttonEdit.setImageResource(R.drawable.ic_action_edit);
        buttonEdit.setId(mTextBlockIds.get(mTextBlockFieldOrdinals.get("BUTTON_EDIT") + mTextBlockIdOffset));
        buttonEdit.setLayoutParams(params2);
        buttonEdit.setClickable(true);
        buttonEdit.setOnClickListener(this);

        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                editButtonSize,
                editButtonSize);
        params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        ImageButton buttonCancel = new ImageButtonWidget(getActivity());
        buttonCancel.setImageResource(R.drawable.ic_action_cancel);
        buttonCancel.setId(mTextBlockIds.get(mTextBlockFieldOrdinals.get("BUTTON_CANCEL") + mTextBlockIdOffset));
        buttonCancel.setLayoutParams(params3);
        buttonCancel.setClickable(true);
        buttonCancel.setOnClickListener(this);

        // *************************************************************************

        RelativeLayout.LayoutParams textBlockParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The text field spans the row below the spinner.
        textBlockParams.addRule(RelativeLayout.BELOW, mTextBlockIds.get(mTextBlockFieldOrdinals.get("SPINNER") + mTextBlockIdOffset));
        textBlockParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        final EditText editTextBlockInt = new EditText(getActivity());

        final int editTextBlockIntId = mTextBlockIds.get(mTextBlockFieldOrdinals.get("TEXT") + mTextBlockIdOffset);

        editTextBlockInt.setId(editTextBlockIntId);
        editTextBlockInt.setHint(R.string.text);
        editTextBlockInt.setGravity(Gravity.LEFT);
        editTextBlockInt.setInputType(InputType.TYPE_CLASS_TEXT);
        editTextBlockInt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editTextBlockInt.setLayoutParams(textBlockParams);

        if (textBlock != null && textBlock.getDescription() != null) {
            editTextBlockInt.setText(String.valueOf(textBlock.getDescription()));
        }

        editTextBlockInt.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Edits update the entry of the row found through the field's view id, which stays
                // correct after earlier rows are removed.
                if (mSuppressTextBlockChanged == false) {
                    updateTextBlockRow(mTextBlockIdxByViewId.get(editTextBlockIntId),
                            editTextBlockInt.getText().toString(),
                            false,
                            false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        if (textBlock == null) {
            editTextBlockInt.setVisibility(View.GONE);
        }

        // *************************************************************************

        RelativeLayout layoutSpacer = new RelativeLayout(getActivity());
        layoutSpacer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The offset is 4 times the row index, a multiple of 8 exactly for even rows, so the
        // background alternates row by row.
        if (mTextBlockIdOffset % (2 * 4) == 0) {
            layoutSpacer.setBackgroundColor(Color.parseColor("#33B5E5"));
        } else {
            layoutSpacer.setBackgroundColor(Color.parseColor("#FF8800"));
        }

        layoutSpacer.addView(editTextBlockInt);
        layoutSpacer.addView(spinner);
        layoutSpacer.addView(buttonEdit);
        layoutSpacer.addView(buttonCancel);

        // add everything to the screen
        if (layout != null) {
            layout.addView(layoutSpacer);
        } else {
            Log.e(TAG, "addInvoiceTextBlockToFragment, layout == null!!");
        }
        // Advances by the stride of 4.
        mTextBlockIdOffset += (mTextBlockFieldOrdinals.get("TEXT") + 1);


        return spinner;
    }

    private void removeArticleIds(int id) {
        // Moves the view ids of every row after the removed one down by one row, then drops the
        // last row's entries. Each call handles one row: index i takes the id from i + 21 if that
        // index exists, otherwise it is removed. Example with three rows (63 entries), removing
        // row 0: row 1's ids move to 0–20, the next call moves row 2's to 21–41, and the third
        // removes 42–62.
        int fieldsPerArticle = mItemFieldOrdinals.get("GROSS") + 1;

        int articleMapSize = mArticleIds.size();
        for (int i = id; i < id + fieldsPerArticle; i++) {
            if (i + fieldsPerArticle < articleMapSize) {
                mArticleIds.put(i, mArticleIds.get(i + fieldsPerArticle));
            } else {
                mArticleIds.remove(i);
            }
        }
        // now recursively check if there are entries to remove left
        if (id + fieldsPerArticle + 1 < mArticleIds.size()) {
            removeArticleIds(id + fieldsPerArticle);
        } else {
            // After shifting, the reverse map is rebuilt from scratch, so each view id maps to its
            // new field index; the TextWatchers rely on it.
            mArticleIdxByViewId.clear();
            for (int key : mArticleIds.keySet()) {
                mArticleIdxByViewId.put(mArticleIds.get(key), key);
            }
        }
    }

    private void removeTextBlockIds(int id) {
        // The same shifting with a stride of 4. Example: removing row 0 of two rows moves the ids
        // at 4–7 to 0–3, then removes 4–7.
        int fieldsPerTextBlock = mTextBlockFieldOrdinals.get("TEXT") + 1;

        int textBlockMapSize = mTextBlockIds.size();
        for (int i = id; i < id + fieldsPerTextBlock; i++) {
            if (i + fieldsPerTextBlock < textBlockMapSize) {
                mTextBlockIds.put(i, mTextBlockIds.get(i + fieldsPerTextBlock));
            } else {
                mTextBlockIds.remove(i);
            }
        }
        // now recursively check if there are entries to remove left
        if (id + fieldsPerTextBlock + 1 < mTextBlockIds.size()) {
            removeTextBlockIds(id + fieldsPerTextBlock);
        } else {
            mTextBlockIdxByViewId.clear();
            for (int key : mTextBlockIds.keySet()) {
                mTextBlockIdxByViewId.put(mTextBlockIds.get(key), key);
            }
        }
    }

    /**
     * Allocate a new view id for every field of an item row starting at offset
     */
    private void allocateArticleIds(int offset) {
        // View.generateViewId gives ids that do not clash with ids from resources; both maps get
        // each new pair. Called with the first field index of the row about to be built.
        for (int id : mItemFieldOrdinals.values()) {
            mArticleIds.put(id + offset, View.generateViewId());
            mArticleIdxByViewId.put(mArticleIds.get(id + offset), id + offset);
        }
    }

    /**
     * Allocate a new view id for every field of a textBlock row starting at offset
     */
    private void allocateTextBlockIds(int offset) {
        // The same for a text block row, four ids per row.
        for (int id : mTextBlockFieldOrdinals.values()) {
            mTextBlockIds.put(id + offset, View.generateViewId());
            mTextBlockIdxByViewId.put(mTextBlockIds.get(id + offset), id + offset);
        }
    }

    private int scrollOffsetOf(View v) {
        ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.scrollView1);
        // sum offsets up to scrollView
        int offset = 0;
        // Starts at the row container, the spinner's parent, and adds the top of each ancestor up
        // to the scroll view. Example: a row at 480 inside a list at 200 gives 680, then 670 after
        // the 10 px margin.
        View vChild = (View) v.getParent();
        while (!vChild.equals(scrollView)) {
            offset += vChild.getTop();
            vChild = (View) vChild.getParent();
        }
        // up a bit, such that the new row is completely visible
        offset = offset > 10 ? offset - 10 : offset;
        return offset;

    }

    private int positionOf(Spinner spinner, String str) {
        // Returns the first position whose text equals str, or 0, the placeholder, when none does.
        int pos = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(str)) {
                pos = i;
                break; // terminate loop
            }
        }
        return pos;
    }

    /**
     * Reads every header field back into mInvoice. It returns early when the form is not inflated.
     */
    private void copyFieldsToInvoice() {
        EditText editText = (EditText) getActivity().findViewById(R.id.invoiceId);
        if (editText == null) {
            Log.e(TAG, "saveInvoice: editText == null!");
            return;
        }

        String id = editText.getText().toString();
        mInvoice.setNumber(id);
        editText = (EditText) getActivity().findViewById(R.id.invoiceText);
        String invoiceText = editText.getText().toString();
        mInvoice.setHeaderText(invoiceText);
        editText = (EditText) getActivity().findViewById(R.id.invoiceText2);
        String invoiceText2 = editText.getText().toString();
        mInvoice.setClosingText(invoiceText2);
        TextView view = (TextView) getActivity().findViewById(
                R.id.setInvoiceDate);
        // Dates are shown in the locale format and stored in ISO form through
        // Document.localeToIso.
        final String invDateLocale = view.getText().toString();
        String invDateIso = Document.localeToIso(invDateLocale, getActivity());
        mInvoice.setDate(invDateIso);
        view = (TextView) getActivity().findViewById(R.id.setSupplyDate);
        final String supDateLocale = view.getText().toString();
        String supDateIso = Document.localeToIso(supDateLocale, getActivity());
        mInvoice.setSupplyDate(supDateIso);
        view = (TextView) getActivity().findViewById(R.id.setDueDate);
        final String dueDateLocale = view.getText().toString();
        String dueDateIso = Document.localeToIso(dueDateLocale, getActivity());
        mInvoice.setDueDate(dueDateIso);
        view = (TextView) getActivity().findViewById(R.id.setPaidDate);
        final String paidDateLocale = view.getText().toString();
        String paidDateIso = Document.localeToIso(paidDateLocale, getActivity());
        mInvoice.setPaidDate(paidDateIso);

        // The paid sum is put together from its two fields: "12" and "" give 12.00; "" and "5"
        // give 0.5.
        editText = (EditText) getActivity().findViewById(R.id.paid);
        String strPaidSumInt = editText.getText().toString();
        strPaidSumInt = strPaidSumInt.isEmpty() ? "0" : strPaidSumInt;
        EditText editTextD = (EditText) getActivity().findViewById(R.id.paidDec);
        String strPaidSumDec = editTextD.getText().toString();
        strPaidSumDec = strPaidSumDec.isEmpty() ? "00" : strPaidSumDec;
        String paidSum = strPaidSumInt + "." + strPaidSumDec;
        mInvoice.setPaidAmount(new BigDecimal(paidSum));

        mInvoice.setCustomerId(mCustomerId);

        // The selected item id of the status spinner becomes the document status.
        Spinner spinner = ((Spinner) getActivity().findViewById(R.id.status_spinner));
        long statusId = spinner.getSelectedItemId();

        mInvoice.setStatus(statusId);
    }

    /**
     * Shows the address of the given customer and enables its contact buttons
     */
    private void showCustomerAddress(CustomerItem customer) {
        TextView addrView = (TextView) getActivity().findViewById(
                R.id.invoice_customer_address);
        // Example: street S, postal code P and city C show "S, P C"; an empty street drops its
        // part and the comma.
        addrView.setText((customer.getStreet().isEmpty() ? "" : customer.getStreet() + ", ") +
                customer.getPostalCode() + " " +
                customer.getCity());
        ImageButton buttonEditAddr = (ImageButton) getActivity().findViewById(R.id.imageButtonEditCustomer);
        buttonEditAddr.setEnabled(true);
        buttonEditAddr.setOnClickListener(this);

        ImageButton buttonWrite = (ImageButton) getActivity().findViewById(R.id.imageButtonWriteCustomer);
        // The mail and call buttons are disabled when the customer has no address or number; a
        // listener is attached only when enabled.
        if (customer.getEmail().isEmpty()) {
            buttonWrite.setEnabled(false);
        } else {
            buttonWrite.setEnabled(true);
            buttonWrite.setOnClickListener(this);
        }

        ImageButton buttonCall = (ImageButton) getActivity().findViewById(R.id.imageButtonCallCustomer);
        if (customer.getPhone().isEmpty()) {
            buttonCall.setEnabled(false);
        } else {
            buttonCall.setEnabled(true);
            buttonCall.setOnClickListener(this);
        }

        // get the payment term from the customer
        mPaymentDays = customer.getPaymentDays();
        // The due date is recomputed only when another customer is chosen for an editable
        // document. mCustomerId still holds the previous customer here, since onItemSelected
        // updates it afterwards; onRefresh passes the customer that matches mCustomerId, so
        // selecting on load keeps the stored due date.
        if (mCustomerId != customer.getRowId() &&
                (mStatusSpinner.getSelectedItemId() == InvoiceStatus.NEW.ordinal() || mStatusSpinner.getSelectedItemId() == InvoiceStatus.CHANGES_REQUIRED.ordinal())) {
            DueDateDialog dueDateDialog = new DueDateDialog();
            dueDateDialog.setDueDateListener(this);
            final TextView dueDateView = (TextView) getActivity().findViewById(R.id.setDueDate);
            dueDateView.setText(dueDateDialog.formatDateOffset(getActivity(), mPaymentDays));
        }

    }

    /**
     * Set/reset values in the article row specified by id and copy them into the invoice.
     *
     * @param id             field index within the article rows
     * @param count
     * @param price
     * @param unit
     * @param tax
     * @param updateSpinner: if true, the given values are also written into the row fields
     * @param newRow:        if true, a new item is added to the invoice
     */
    synchronized private void updateArticleRow(int id, BigDecimal count, BigDecimal price, String unit, BigDecimal tax, boolean updateSpinner, boolean newRow) {
        // id is any field index in the row, usually that of the count field passed by the
        // TextWatchers; only its row is used.
        int fieldsPerArticle = mItemFieldOrdinals.get("GROSS") + 1;
        int articleId = id;
        int rowIndex = id / fieldsPerArticle;
        int colIndex = id % fieldsPerArticle;

        int spinnerId = mArticleIds.get(mItemFieldOrdinals.get("SPINNER") + rowIndex * fieldsPerArticle);
        int editPriceIntId = mArticleIds.get(mItemFieldOrdinals.get("PRICE") + rowIndex * fieldsPerArticle);
        int editPriceDecId = mArticleIds.get(mItemFieldOrdinals.get("PRICE_DEC") + rowIndex * fieldsPerArticle);
        int editNetDecId = mArticleIds.get(mItemFieldOrdinals.get("NET") + rowIndex * fieldsPerArticle);
        int editGrossDecId = mArticleIds.get(mItemFieldOrdinals.get("GROSS") + rowIndex * fieldsPerArticle);
        int editUnitIntId = mArticleIds.get(mItemFieldOrdinals.get("UNIT") + rowIndex * fieldsPerArticle);
        int editCountIntId = mArticleIds.get(mItemFieldOrdinals.get("COUNT") + rowIndex * fieldsPerArticle);
        int editCountDecId = mArticleIds.get(mItemFieldOrdinals.get("COUNT_DEC") + rowIndex * fieldsPerArticle);
        int editTaxIntId = mArticleIds.get(mItemFieldOrdinals.get("TAX") + rowIndex * fieldsPerArticle);
        int editTaxDecId = mArticleIds.get(rowIndex * fieldsPerArticle + mItemFieldOrdinals.get("TAX_DEC"));

        // retrieve the selected article
        Article selectedArticle = (Article) ((PlainSpinner) getActivity().findViewById(spinnerId)).getSelectedItem();
        // Name, catalog article id and description come from the article selected in the row's
        // spinner.
        String strName = selectedArticle.getName();
        String strError = selectedArticle.getArticleId();
        String strDescription = selectedArticle.getDescription();

        EditText editTextPriceInt = (EditText) getActivity().findViewById(editPriceIntId);
        EditText editTextPriceDec = (EditText) getActivity().findViewById(editPriceDecId);
        String strPrice = "";

        // A null argument means the value is read from the row's fields; a given one is written
        // into the fields only when updateSpinner is true. Example: fields "12" and "5" give a
        // price of 12.5.
        if (price == null) {
            strPrice = editTextPriceInt.getText().toString().trim();
            strPrice = strPrice.isEmpty() ? "0" : strPrice;
            String strPriceDec = editTextPriceDec.getText().toString().trim();
            strPrice += "." + (strPriceDec.isEmpty() ? "00" : strPriceDec);
            price = new BigDecimal(strPrice);
        } else if (updateSpinner == true) {
            editTextPriceInt.setText(String.valueOf(price.intValue()));
            strPrice = price.remainder(BigDecimal.ONE).toString();
            if (strPrice.length() >= 2) {
                strPrice = strPrice.substring(2);
            } else if (strPrice.equals("0")) {
                strPrice = "";
            }
            editTextPriceDec.setText(strPrice);
        }

        EditText editTextCountInt = (EditText) getActivity().findViewById(editCountIntId);
        EditText editTextCountDec = (EditText) getActivity().findViewById(editCountDecId);
        String strCount = "";
        if (count == null) {
            strCount = editTextCountInt.getText().toString().trim();
            strCount = strCount.isEmpty() ? "0" : strCount;
            strCount += "." + editTextCountDec.getText().toString().trim();
            count = new BigDecimal(strCount);
        } else if (updateSpinner == true) {
            editTextCountInt.setText(String.valueOf(count.intValue()));
            strCount = count.remainder(BigDecimal.ONE).toString();
            if (strCount.length() >= 2) {
                strCount = strCount.substring(2);
            } else if (strCount.equals("0")) {
                strCount = "";
            }
            editTextCountDec.setText(strCount);
        }

        TextView editTextNet = (TextView) getActivity().findViewById(editNetDecId);
        TextView editTextGross = (TextView) getActivity().findViewById(editGrossDecId);
        // Retrieve the number of decimal point to show from shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        int numberOfDecimal = 2;      // number of decimal point to show
        try {
            numberOfDecimal = Integer.parseInt(prefs.getString("prefs_prices_decimals_sum_item", "2"));
        } catch (NumberFormatException e) {

        }
        // Net is price × count, shown rounded half-up to the item decimals: 12.5 × 3 = 37.50.
        BigDecimal net = price.multiply(count);
        BigDecimal netFormated = net.setScale(numberOfDecimal, BigDecimal.ROUND_HALF_UP);
        editTextNet.setText(mMonetaryFormat.format(netFormated));

        // unit
        AutoCompleteTextView editTextUnit = (AutoCompleteTextView) getActivity().findViewById(editUnitIntId);
        String strUnit = unit;
        // A given unit is written into the field only with updateSpinner; a null unit is read from
        // the field.
        if (unit != null) {
            if (updateSpinner == true) {
                editTextUnit.setText(unit);
            }
        } else {
            strUnit = editTextUnit.getText().toString();
        }

        // tax
        AutoCompleteTextView editTextTaxInt = (AutoCompleteTextView) getActivity().findViewById(editTaxIntId);
        EditText editTextTaxDec = (EditText) getActivity().findViewById(editTaxDecId);
        String strTax = "";
        // The tax rate follows the same rule as price and count; fields "19" and "" give 19.
        if (tax == null) {
            strTax = editTextTaxInt.getText().toString().trim();
            strTax = strTax.isEmpty() ? "0" : strTax;
            strTax += "." + editTextTaxDec.getText().toString().trim();
            tax = new BigDecimal(strTax);
        } else if (updateSpinner == true) {
            editTextTaxInt.setText(String.valueOf(tax.intValue()));
            strTax = tax.remainder(BigDecimal.ONE).toString();
            if (strTax.length() >= 2) {
                strTax = strTax.substring(2);
            } else if (strTax.equals("0")) {
                strTax = "";
            }
            editTextTaxDec.setText(strTax);
        }

        // Gross adds the tax percentage of the unrounded net: 37.5 + 37.5 × 19 / 100 = 44.625,
        // shown as 44.63. The division by 100.0 always terminates.
        BigDecimal sum = net.add(net.multiply(tax).divide(new BigDecimal("100.0")));
        BigDecimal sumFormated = sum.setScale(numberOfDecimal, BigDecimal.ROUND_HALF_UP);
        editTextGross.setText(mMonetaryFormat.format(sumFormated));

        // newRow appends a new position; otherwise the position at the row index is updated, which
        // relies on row i matching position i.
        if (newRow) {
            // add new item to the invoice
            InvoiceItem newArticle = new InvoiceItem();
            newArticle.setName(strName);
            newArticle.setArticleId(strError);
            newArticle.setDescription(strDescription);
            newArticle.setQuantity(count);
            newArticle.setInvoiceId(mInvoice.getId());
            newArticle.setUnitPrice(price);
            newArticle.setTaxRate(tax);
            newArticle.setUnit(strUnit);
            mInvoice.addPosition(newArticle);
        } else {
            List<InvoiceItem> articles = mInvoice.getPositions();
            InvoiceItem newArticle = articles.get(rowIndex);
            newArticle.setName(strName);
            newArticle.setArticleId(strError);
            newArticle.setDescription(strDescription);
            newArticle.setQuantity(count);
            newArticle.setUnitPrice(price);
            newArticle.setTaxRate(tax);
            newArticle.setUnit(strUnit);
            articles.set(rowIndex, newArticle);
            mInvoice.setPositions(articles);
        }

        // update total price and tax
        updateTotals();

    }

    /**
     * @param id            field index within the textBlock rows
     * @param textBlock     the text, or null to read it from the row
     * @param updateSpinner if true, the given text is also written into the row field
     * @param newRow:       if true, a new row is added
     */
    synchronized private void updateTextBlockRow(int id, String textBlock, boolean updateSpinner, boolean newRow) {
        int fieldsPerTextBlock = mTextBlockFieldOrdinals.get("TEXT") + 1;
        int textBlockId = id;
        int rowIndex = id / fieldsPerTextBlock;
        int colIndex = id % fieldsPerTextBlock;

        // Spinner and text field of the row are found from the row's first field index.
        int textBlockSpinnerId = mTextBlockIds.get(mTextBlockFieldOrdinals.get("SPINNER") + rowIndex * fieldsPerTextBlock);
        int textBlockTextId = mTextBlockIds.get(rowIndex * fieldsPerTextBlock + mTextBlockFieldOrdinals.get("TEXT"));

        // retrieve the selected textBlock
        TextBlock selectedTextBlock = (TextBlock) ((SpinnerWidget) getActivity().findViewById(textBlockSpinnerId)).getSelectedItem();
        String strNumber = selectedTextBlock.getNumber();
        String strName = selectedTextBlock.getName();

        EditText editTextText = (EditText) getActivity().findViewById(textBlockTextId);

        String strText;
        // A null text is read from the row's field; a given one is written there only with
        // updateSpinner.
        if (textBlock == null) {
            strText = editTextText.getText().toString();
        } else {
            if (updateSpinner == true) {
                editTextText.setText(textBlock);
            }
            strText = textBlock;
        }

        // newRow appends a new entry; otherwise the entry at the row index takes the selected
        // block's name and number and the text.
        if (newRow) {
            // add new item to the invoice
            InvoiceTextBlock newTextBlock = new InvoiceTextBlock();
            newTextBlock.setName(strName);
            newTextBlock.setDescription(strText);
            newTextBlock.setNumber(strNumber);
            newTextBlock.setInvoiceId(mInvoice.getId());
            mInvoice.addTextBlock(newTextBlock);
        } else {
            List<InvoiceTextBlock> textBlocks = mInvoice.getTextBlocks();
            InvoiceTextBlock newTextBlock = textBlocks.get(rowIndex);
            newTextBlock.setName(strName);
            newTextBlock.setNumber(strNumber);
            newTextBlock.setDescription(strText);
            textBlocks.set(rowIndex, newTextBlock);
            mInvoice.setTextBlocks(textBlocks);
        }
    }

    /**
     * Recomputes the net, tax and gross totals of all items, shows them and stores them in the invoice
     */
    private void updateTotals() {
        // Retrieve the number of decimal point to show from shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        int numberOfDecimal = 2;      // number of decimal point to show
        try {
            numberOfDecimal = Integer.parseInt(prefs.getString("prefs_prices_decimals", "2"));
        } catch (NumberFormatException e) {

        }
        // Sums start at zero; a taxRate of -1.0 means no rate has been seen yet.
        BigDecimal netSum = new BigDecimal("0.00");
        BigDecimal taxSum = new BigDecimal("0.00");
        BigDecimal grossSum = new BigDecimal("0.00");
        boolean differentTax = false;
        BigDecimal taxRate = new BigDecimal("-1.0");

        // update net sum field
        TextView sumNet = (TextView) getActivity().findViewById(R.id.sumNet);
        // Without the totals views nothing is computed or stored in mInvoice.
        if (sumNet == null) {
            return;
        }
        TextView sumTax = (TextView) getActivity().findViewById(R.id.sumTax);
        TextView sum2 = (TextView) getActivity().findViewById(R.id.sumGross);

        // iterate over invoice items
        for (InvoiceItem item : mInvoice.getPositions()) {
            // Empty-marked positions belong to rows without a selected article and count nothing.
            if (item.getArticleId().equals("__EMPTY__")) {
                continue;
            }
            // update total sum
            BigDecimal netSumForArticle = item.getQuantity().multiply(item.getUnitPrice());
            netSum = netSum.add(netSumForArticle);
            // update tax
            BigDecimal taxx = netSumForArticle.multiply(item.getTaxRate()).divide(new BigDecimal("100.0"));
            BigDecimal grossSumForArticle = netSumForArticle.add(taxx);
            taxSum = taxSum.add(taxx);
            grossSum = grossSum.add(grossSumForArticle);

            // Tracks a common rate with compareTo, so 19 and 19.00 are equal. Example: rates 19,
            // 19, 7 leave 19, 19 and then -1; once differentTax is set, each later item resets the
            // rate to -1 again.
            if (taxRate.compareTo(new BigDecimal("-1.0")) != 0 && taxRate.compareTo(item.getTaxRate()) != 0) {
                differentTax = true;
            } else if (taxRate.compareTo(new BigDecimal("-1.0")) == 0) {
                taxRate = item.getTaxRate();
            }

            if (differentTax) {
                taxRate = new BigDecimal("-1.0");
            }
        }

        // Shown totals are rounded half-up to prefs_prices_decimals; mInvoice keeps the unrounded
        // sums.
        BigDecimal totalNetForFigure = netSum.setScale(numberOfDecimal, BigDecimal.ROUND_HALF_UP);
        sumNet.setText(mTotalFormat.format(totalNetForFigure));

        BigDecimal totalTaxForFigure = taxSum.setScale(numberOfDecimal, BigDecimal.ROUND_HALF_UP);
        sumTax.setText(mTotalFormat.format(totalTaxForFigure));

        BigDecimal totalGrossForFigure = grossSum.setScale(numberOfDecimal, BigDecimal.ROUND_HALF_UP);
        sum2.setText(mTotalFormat.format(totalGrossForFigure));

        mInvoice.setNetTotal(netSum);
        mInvoice.setTaxTotal(taxSum);
        mInvoice.setGrossTotal(grossSum);
        mInvoice.setTaxRate(taxRate);       // common tax rate of all items, -1 if the rates differ

    }

    /**
     * Populate warnings from field contents.
     *
     * @param invoice
     */
    private void showWarnings(Document invoice) {
        // Quotes get no warnings; a null document is passed on to the manager.
        if (invoice != null && invoice.getType().equals(getActivity().getString(R.string.db_quote))) {
            // no warnings for quotes
            return;
        }

        // The container is cleared first, so repeated calls replace the old warnings rather than
        // add to them.
        ViewGroup warningsLayout = (ViewGroup) getActivity().findViewById(R.id.linearLayoutWarnings);
        if (warningsLayout != null) {
            warningsLayout.removeAllViews();
            ArrayList<String> warnings = InvoiceManager.getWarnings(
                    getActivity(), invoice);
            // Warnings are framed by an empty line above and below.
            if (warnings.size() > 0) {

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                TextView textSpacer = new TextView(getActivity());
                textSpacer.setText("");
                textSpacer.setLayoutParams(params);
                warningsLayout.addView(textSpacer);

                for (String warning : warnings) {
                    TextView textWarning = new TextView(getActivity());
                    textWarning.setText(warning);
                    textWarning.setLayoutParams(params);
                    textWarning.setTextColor(getActivity().getResources().getColor(android.R.color.holo_red_light));
                    warningsLayout.addView(textWarning);
                }

                TextView textSpacer2 = new TextView(getActivity());
                textSpacer2.setText("");
                textSpacer2.setLayoutParams(params);
                warningsLayout.addView(textSpacer2);
            }
        }
    }

    /**
     * Makes the invoice fields display-only or editable
     *
     * @param state
     */
    public void setFieldsEnabled(boolean state) {
        if (null == getActivity()) {
            return;
        }
        // Returns when the form is not in the activity.
        EditText editId = (EditText) getActivity().findViewById(R.id.invoiceId);
        if (editId == null) {
            return;
        }

        // Also sets the editing lock of BillingSecurity, tied to whether the document is
        // editable.
        BillingSecurity.getInstance().editingLocked = !state;
        editId.setEnabled(state);
        Spinner buttonEditAddr = (Spinner) getActivity().findViewById(R.id.address_spinner);
        buttonEditAddr.setClickable(state);
        buttonEditAddr.setEnabled(state);
        EditText editExtId = (EditText) getActivity().findViewById(R.id.invoiceText);
        editExtId.setClickable(state);
        editExtId.setEnabled(state);
        EditText editExt2Id = (EditText) getActivity().findViewById(R.id.invoiceText2);
        editExt2Id.setClickable(state);
        editExt2Id.setEnabled(state);
        TextView viewInvDate = (TextView) getActivity().findViewById(R.id.setInvoiceDate);
        viewInvDate.setClickable(state);
        viewInvDate.setEnabled(state);
        TextView viewInvDateText = (TextView) getActivity().findViewById(R.id.textViewSetInvoiceDate);
        viewInvDateText.setClickable(state);
        TextView viewSupDate = (TextView) getActivity().findViewById(R.id.setSupplyDate);
        viewSupDate.setClickable(state);
        viewSupDate.setEnabled(state);
        TextView viewSupDateText = (TextView) getActivity().findViewById(R.id.textViewSetSupplyDate);
        viewSupDateText.setClickable(state);
        TextView viewDueDate = (TextView) getActivity().findViewById(R.id.setDueDate);
        viewDueDate.setClickable(state);
        viewDueDate.setEnabled(state);
        TextView viewDueDateText = (TextView) getActivity().findViewById(R.id.textViewSetDueDate);
        viewDueDateText.setClickable(state);
        TextView viewPaidDate = (TextView) getActivity().findViewById(R.id.setPaidDate);
        viewPaidDate.setClickable(true);        // the paid date stays editable in every status
        viewPaidDate.setEnabled(true);
        TextView viewPaidDateText = (TextView) getActivity().findViewById(R.id.textViewSetPaidDate);
        viewPaidDateText.setClickable(true);

        // The add and edit buttons only lose clickability and stay visible.
        ImageButton imageButtonAddItem = (ImageButton) getActivity().findViewById(R.id.imageButtonAddInvoiceItem);
        imageButtonAddItem.setClickable(state);
        ImageButton imageButtonEditAddr = (ImageButton) getActivity().findViewById(R.id.imageButtonEditCustomer);
        imageButtonEditAddr.setClickable(state);
        ImageButton imageButtonAddTextBlock = (ImageButton) getActivity().findViewById(R.id.imageButtonAddTextBlock);
        imageButtonAddTextBlock.setClickable(state);

        // invoice articles
        int fieldsPerArticle = mItemFieldOrdinals.get("GROSS") + 1;
        // Steps through the rows by the stride of 21 up to mItemIdOffset, so only rows built so
        // far are reached.
        for (int articleId = 0; articleId < mItemIdOffset; articleId += fieldsPerArticle) {
            int items = articleId / fieldsPerArticle;

            int spinnerId = mArticleIds.get(mItemFieldOrdinals.get("SPINNER") + items * fieldsPerArticle);
            int editPriceIntId = mArticleIds.get(mItemFieldOrdinals.get("PRICE") + items * fieldsPerArticle);
            int editPriceDecId = mArticleIds.get(mItemFieldOrdinals.get("PRICE_DEC") + items * fieldsPerArticle);
            int editNetDecId = mArticleIds.get(mItemFieldOrdinals.get("NET") + items * fieldsPerArticle);
            int editGrossDecId = mArticleIds.get(mItemFieldOrdinals.get("GROSS") + items * fieldsPerArticle);
            int editUnitIntId = mArticleIds.get(mItemFieldOrdinals.get("UNIT") + items * fieldsPerArticle);
            int editCountIntId = mArticleIds.get(mItemFieldOrdinals.get("COUNT") + items * fieldsPerArticle);
            int editCountDecId = mArticleIds.get(mItemFieldOrdinals.get("COUNT_DEC") + items * fieldsPerArticle);
            int editTaxIntId = mArticleIds.get(mItemFieldOrdinals.get("TAX") + items * fieldsPerArticle);
            int editTaxDecId = mArticleIds.get(mItemFieldOrdinals.get("TAX_DEC") + items * fieldsPerArticle);
            int buttonEditId = mArticleIds.get(mItemFieldOrdinals.get("BUTTON_EDIT") + items * fieldsPerArticle);
            int buttonCancelId = mArticleIds.get(items * fieldsPerArticle + mItemFieldOrdinals.get("BUTTON_CANCEL"));

            Spinner spinner = (Spinner) getActivity().findViewById(spinnerId);
            EditText editTextPriceInt = (EditText) getActivity().findViewById(editPriceIntId);
            EditText editTextPriceDec = (EditText) getActivity().findViewById(editPriceDecId);
            EditText editTextCountInt = (EditText) getActivity().findViewById(editCountIntId);
            EditText editTextCountDec = (EditText) getActivity().findViewById(editCountDecId);
            TextView editNetDec = (TextView) getActivity().findViewById(editNetDecId);
            TextView editGrossDec = (TextView) getActivity().findViewById(editGrossDecId);
            AutoCompleteTextView editTextUnitInt = (AutoCompleteTextView) getActivity().findViewById(editUnitIntId);
            AutoCompleteTextView editTextTaxInt = (AutoCompleteTextView) getActivity().findViewById(editTaxIntId);
            EditText editTextTaxDec = (EditText) getActivity().findViewById(editTaxDecId);
            ImageButton buttonEdit = (ImageButton) getActivity().findViewById(buttonEditId);
            ImageButton buttonCancel = (ImageButton) getActivity().findViewById(buttonCancelId);

            spinner.setEnabled(state);
            editTextCountInt.setEnabled(state);
            editTextCountDec.setEnabled(state);
            editTextUnitInt.setEnabled(state);
            editTextPriceInt.setEnabled(state);
            editTextPriceDec.setEnabled(state);
            editTextTaxInt.setEnabled(state);
            editTextTaxDec.setEnabled(state);
            editNetDec.setEnabled(state);
            editGrossDec.setEnabled(state);
            buttonEdit.setClickable(state);
            buttonCancel.setClickable(state);

            if (state == true) {
                editTextCountInt.setTextColor(getResources().getColor(android.R.color.black));
                editTextCountDec.setTextColor(getResources().getColor(android.R.color.black));
                editTextUnitInt.setTextColor(getResources().getColor(android.R.color.black));
                editTextPriceInt.setTextColor(getResources().getColor(android.R.color.black));
                editTextPriceDec.setTextColor(getResources().getColor(android.R.color.black));
                editTextTaxInt.setTextColor(getResources().getColor(android.R.color.black));
                editTextTaxDec.setTextColor(getResources().getColor(android.R.color.black));
                editNetDec.setTextColor(getResources().getColor(android.R.color.black));
                editGrossDec.setTextColor(getResources().getColor(android.R.color.black));
            } else {
                editTextCountInt.setTextColor(getResources().getColor(android.R.color.black));
                editTextCountDec.setTextColor(getResources().getColor(android.R.color.black));
                editTextUnitInt.setTextColor(getResources().getColor(android.R.color.black));
                editTextPriceInt.setTextColor(getResources().getColor(android.R.color.black));
                editTextPriceDec.setTextColor(getResources().getColor(android.R.color.black));
                editTextTaxInt.setTextColor(getResources().getColor(android.R.color.black));
                editTextTaxDec.setTextColor(getResources().getColor(android.R.color.black));
                editNetDec.setTextColor(getResources().getColor(android.R.color.black));
                editGrossDec.setTextColor(getResources().getColor(android.R.color.black));
            }
        }

        // invoice textBlocks
        int fieldsPerTextBlock = mTextBlockFieldOrdinals.get("TEXT") + 1;
        // The same for text block rows, stepping by 4.
        for (int textBlockId = 0; textBlockId < mTextBlockIdOffset; textBlockId += fieldsPerTextBlock) {
            int items = textBlockId / fieldsPerTextBlock;

            int spinnerId = mTextBlockIds.get(mTextBlockFieldOrdinals.get("SPINNER") + items * fieldsPerTextBlock);
            int editTextId = mTextBlockIds.get(mTextBlockFieldOrdinals.get("TEXT") + items * fieldsPerTextBlock);
            int buttonEditId = mTextBlockIds.get(mTextBlockFieldOrdinals.get("BUTTON_EDIT") + items * fieldsPerTextBlock);
            int buttonCancelId = mTextBlockIds.get(items * fieldsPerTextBlock + mTextBlockFieldOrdinals.get("BUTTON_CANCEL"));

            Spinner spinner = (Spinner) getActivity().findViewById(spinnerId);
            EditText editTextText = (EditText) getActivity().findViewById(editTextId);
            ImageButton buttonEdit = (ImageButton) getActivity().findViewById(buttonEditId);
            ImageButton buttonCancel = (ImageButton) getActivity().findViewById(buttonCancelId);

            spinner.setEnabled(state);
            editTextText.setEnabled(state);
            buttonEdit.setClickable(state);
            buttonCancel.setClickable(state);

            if (state == true) {
                editTextText.setTextColor(getResources().getColor(android.R.color.black));
            } else {
                editTextText.setTextColor(getResources().getColor(android.R.color.black));
            }
        }

    }

    void populateFields() {
        // newId stays "0" when no number can be proposed.
        String newId = "0";
        String paidDecimals = "";

        // display loaded invoice
        if (mLoadedInvoice != null && mLoadedInvoice.getId() > -1L) {
            // populate fields with invoice data
            mCustomerId = mLoadedInvoice.getCustomerId();
            EditText editText;
            // The loaded customer id is taken first so onRefresh can select it. Header fields show
            // the stored number and texts, and dates are converted from ISO to the locale format.
            if (getActivity() != null) {
                editText = (EditText) getActivity().findViewById(R.id.invoiceId);
                editText.setText(mLoadedInvoice.getNumber());
                editText = (EditText) getActivity().findViewById(R.id.invoiceText);
                editText.setText(mLoadedInvoice.getHeaderText());
                editText = (EditText) getActivity().findViewById(R.id.invoiceText2);
                editText.setText(mLoadedInvoice.getClosingText());

                final TextView invDateView = (TextView) getActivity().findViewById(R.id.setInvoiceDate);
                invDateView.setText(Document.isoToLocale(mLoadedInvoice.getDate(), getActivity()));
                final TextView supDateView = (TextView) getActivity().findViewById(R.id.setSupplyDate);
                supDateView.setText(Document.isoToLocale(mLoadedInvoice.getSupplyDate(), getActivity()));
                final TextView dueDateView = (TextView) getActivity().findViewById(R.id.setDueDate);
                dueDateView.setText(Document.isoToLocale(mLoadedInvoice.getDueDate(), getActivity()));

                final TextView paidDateView = (TextView) getActivity().findViewById(R.id.setPaidDate);
                // The paid views are visible only for invoices, so quotes skip this part; an empty
                // paid date shows the not-paid text.
                if (paidDateView != null && paidDateView.getVisibility() == View.VISIBLE) {
                    String date;
                    if (mLoadedInvoice.getPaidDate().isEmpty()) {
                        date = getString(R.string.not_paid);
                    } else {
                        date = Document.isoToLocale(mLoadedInvoice.getPaidDate(), getActivity());
                    }
                    paidDateView.setText(date);
                }

                // the paid date can only be removed on invoices
                if (mLoadedInvoice.getType().equals(getString(R.string.db_invoice))) {
                    final ImageButton removePaidDateImageButton = (ImageButton) getActivity().findViewById(R.id.imageButtonRemovePaidDate);
                    if (removePaidDateImageButton != null) {
                        // The remove button is hidden while the view shows the not-paid text.
                        if (paidDateView.getText().equals(getString(R.string.not_paid))) {
                            removePaidDateImageButton.setVisibility(View.GONE);
                        } else {
                            removePaidDateImageButton.setVisibility(View.VISIBLE);
                        }
                    }
                }

                final EditText etPaidSum = (EditText) getActivity().findViewById(R.id.paid);
                final EditText etPaidSum2 = (EditText) getActivity().findViewById(R.id.paidDec);
                // The paid sum is split into integer and decimal fields; edits of either copy all
                // fields into mInvoice and refresh the warnings.
                if (etPaidSum != null && etPaidSum.getVisibility() == View.VISIBLE
                        && etPaidSum2 != null && etPaidSum2.getVisibility() == View.VISIBLE) {

                    String paidSum = String.valueOf(mLoadedInvoice.getPaidAmount().intValue());
                    etPaidSum.setText(paidSum);
                    String remainder = mLoadedInvoice.getPaidAmount().remainder(BigDecimal.ONE).toString();
                    // For a paid amount of 12.5, the remainder prints "0.5", which becomes "5". A
                    // value of "0" leaves the field empty.
                    if (remainder.length() >= 2) {
                        paidDecimals = remainder.substring(2);
                    } else if (!remainder.equals("0")) {
                        paidDecimals = remainder;
                    }
                    etPaidSum2.setText(paidDecimals);

                    etPaidSum.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void afterTextChanged(Editable s) {
                            copyFieldsToInvoice();
                            showWarnings(mInvoice);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });

                    etPaidSum2.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void afterTextChanged(Editable s) {
                            copyFieldsToInvoice();
                            showWarnings(mInvoice);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });

                }

                // decimal separator of the current locale
                NumberFormat numberFormat = NumberFormat.getInstance();
                // The locale's decimal separator for the paid-sum dialog, or a dot if the format
                // gives none.
                char decimalFormatSymbols = numberFormat instanceof DecimalFormat
                        ? ((DecimalFormat) numberFormat).getDecimalFormatSymbols().getDecimalSeparator() : '.';

                /*
                 * register a TextWatcher on the paid date
                 */
                if (paidDateView != null && etPaidSum != null && paidDateView.getVisibility() == View.VISIBLE
                        && etPaidSum.getVisibility() == View.VISIBLE && etPaidSum2 != null && etPaidSum2.getVisibility() == View.VISIBLE) {

                    final char decimalFormatSymbol = decimalFormatSymbols;

                    paidDateView.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void afterTextChanged(Editable s) {
                            // When the paid date text changes while the paid sum is zero, a dialog
                            // proposes the gross total as paid sum; otherwise the fields are only
                            // copied into mInvoice.
                            if (mSuppressChanged == false) {
                                String strPaidSum = etPaidSum.getText().toString();
                                strPaidSum = strPaidSum.isEmpty() ? "0" : strPaidSum;
                                String strSetupCost = etPaidSum2.getText().toString();
                                strSetupCost = strSetupCost.isEmpty() ? "00" : strSetupCost;
                                strSetupCost = strPaidSum + "." + strSetupCost;
                                // Example: fields "0" and "" give 0.00, which equals zero by
                                // compareTo and opens the dialog.
                                BigDecimal paid = new BigDecimal(strSetupCost);

                                if (paid.compareTo(BigDecimal.ZERO) == 0) {
                                    // ask for the paid sum
                                    Runnable mRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
                                            alt_bld.setTitle(getActivity().getString(R.string.paid_sum));
                                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                    dpToPx(120),
                                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                                            final EditText editPriceInt = new EditText(getActivity());
                                            editPriceInt.setHint(R.string.hint_amount);
                                            editPriceInt.setSingleLine();
                                            editPriceInt.setGravity(Gravity.RIGHT);
                                            editPriceInt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                                            editPriceInt.setInputType(InputType.TYPE_CLASS_NUMBER);
                                            editPriceInt.setLayoutParams(params);

                                            final TextView editPriceDecSep = new TextView(getActivity());
                                            editPriceDecSep.setText(String.valueOf(decimalFormatSymbol));

                                            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                                                    dpToPx(70),
                                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                                            final EditText editPriceDec = new EditText(getActivity());
                                            editPriceDec.setInputType(InputType.TYPE_CLASS_NUMBER);
                                            editPriceDec.setHint(R.string.hint_decimal);
                                            editPriceDec.setSingleLine();
                                            editPriceDec.setGravity(Gravity.LEFT);
                                            editPriceDec.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                            editPriceDec.setInputType(InputType.TYPE_CLASS_NUMBER);
                                            editPriceDec.setLayoutParams(params2);

                                            LinearLayout layoutHorizontal = new LinearLayout(getActivity());
                                            layoutHorizontal.setOrientation(LinearLayout.HORIZONTAL);
                                            layoutHorizontal.addView(editPriceInt);
                                            layoutHorizontal.addView(editPriceDecSep);
                                            layoutHorizontal.addView(editPriceDec);

                                            alt_bld.setView(layoutHorizontal);

                                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                            int numberOfDecimal = 2;      // number of decimal point to show
                                            try {
                                                numberOfDecimal = Integer.parseInt(prefs.getString("prefs_prices_decimals", "2"));
                                            } catch (NumberFormatException e) {
                                            }

                                            // propose the gross total as paid sum
                                            BigDecimal invoiceTotal = getInvoice().getGrossTotal();
                                            // The gross total is rounded to the total decimals and
                                            // split: 44.625 with 2 decimals becomes 44.63, so the
                                            // fields get "44" and, from the formatted remainder
                                            // "0.63", "63".
                                            BigDecimal totalNetForFigure = invoiceTotal.setScale(numberOfDecimal, BigDecimal.ROUND_HALF_UP);

                                            editPriceInt.setText(String.valueOf(totalNetForFigure.intValue()));
                                            totalNetForFigure = totalNetForFigure.remainder(BigDecimal.ONE);
                                            totalNetForFigure = totalNetForFigure.setScale(numberOfDecimal, BigDecimal.ROUND_HALF_UP);
                                            String strPrice2D = mTotalFormat.format(totalNetForFigure);
                                            if (strPrice2D.length() >= 2) {
                                                strPrice2D = strPrice2D.substring(2);
                                            } else if (strPrice2D.equals("0")) {
                                                strPrice2D = "";
                                            }
                                            editPriceDec.setText(strPrice2D);

                                            alt_bld.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Accepting writes the proposal into the paid
                                                    // fields; the copy afterwards keeps mInvoice and the
                                                    // warnings current.
                                                    etPaidSum.setText(editPriceInt.getText().toString());
                                                    etPaidSum2.setText(editPriceDec.getText().toString());

                                                    copyFieldsToInvoice();
                                                    showWarnings(mInvoice);
                                                }
                                            });

                                            alt_bld.setNegativeButton(android.R.string.no, null);

                                            AlertDialog alert = alt_bld.create();
                                            // show the dialog
                                            alert.show();
                                        }
                                    };

                                    getActivity().runOnUiThread(mRunnable);

                                } else {
                                    copyFieldsToInvoice();
                                    showWarnings(mInvoice);
                                }
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });
                }

                // show warnings
                showWarnings(mLoadedInvoice);

            }

        } else if (isNewInvoice) {
            // prefill a new document
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());

            String text;
            String text2;
            // New documents get header and closing texts from the preferences of their type.
            if (mDocumentType.equals(getString(R.string.db_invoice))) {
                text = prefs.getString("prefs_category_invoice_text", "");
                text2 = prefs.getString("prefs_category_invoice_text2", "");
            } else {
                text = prefs.getString("prefs_category_quote_text", "");
                text2 = prefs.getString("prefs_category_quote_text2", "");
            }
            EditText editText = (EditText) getActivity().findViewById(R.id.invoiceText);
            editText.setText(text);
            editText = (EditText) getActivity().findViewById(R.id.invoiceText2);
            editText.setText(text2);

            EditText etPaidSum = (EditText) getActivity().findViewById(R.id.paid);
            if (etPaidSum != null) {
                etPaidSum.setText("0");
            }

            // propose the number following the last used one that is not taken yet
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            // The last used number is kept per type in a private preferences file. The default is
            // the current year followed by "-00", so the first proposal ends in "-01".
            String lastNewId;
            SharedPreferences id_prefs = getActivity().getSharedPreferences(
                    getString(R.string.preference_file_ids),
                    Context.MODE_PRIVATE);
            if (mInvoice.getType().equals(getString(R.string.db_invoice))) {
                lastNewId = id_prefs.getString(getString(R.string.pref_invoice_id), currentYear + "-00");
            } else {
                lastNewId = id_prefs.getString(getString(R.string.pref_quote_id), currentYear + "-00");
            }
            // An empty stored number counts as "0", so the proposal becomes "1".
            if (lastNewId.isEmpty()) {
                lastNewId = "0";
            }
            // Splits a number into any prefix and its trailing digits; the lazy prefix leaves all
            // trailing digits to the second group. Example: "R-0099" gives "R-" and "0099".
            final String intPartPattern = "(.*?)(\\d+)$";

            boolean noNumber = false;
            Pattern invHistoryPattern = Pattern.compile(intPartPattern);
            Document doc = null;

            // Increments the trailing digits, keeping their width, until no stored document of
            // this type has that number. Example: "R-0099" becomes "R-0100", and "R-0101" if that
            // exists; "99" becomes "100". A number without trailing digits ends the loop and
            // leaves newId at "0".
            do {
                Matcher invHistoryMatcher = invHistoryPattern.matcher(lastNewId);
                if (invHistoryMatcher.find()) {
                    String newNumber;
                    // check overflow
                    try {
                        // More digits than a long holds throw NumberFormatException, and
                        // Long.MAX_VALUE cannot be incremented; both show a toast and keep the
                        // number, which ends the loop because doc becomes null.
                        long value = Long.valueOf(invHistoryMatcher.group(2));
                        if (value < Long.MAX_VALUE) {
                            String fmt = "%0" + invHistoryMatcher.group(2).length() + "d";
                            newNumber = invHistoryMatcher.group(1) + String.format(fmt, value + 1L);
                        } else {
                            Toast.makeText(getActivity(), R.string.number_too_large, Toast.LENGTH_LONG).show();
                            newNumber = lastNewId;
                        }
                    } catch (NumberFormatException numberException) {
                        Toast.makeText(getActivity(), R.string.number_too_large, Toast.LENGTH_LONG).show();
                        newNumber = lastNewId;
                    }

                    if (!newNumber.equals(lastNewId)) {
                        doc = InvoiceManager.getInstance(getActivity(), mDocumentType).getInvoiceByNumber(newNumber);
                    } else {
                        doc = null;
                    }
                    lastNewId = newNumber;
                } else {
                    noNumber = true;
                }
            } while (doc != null && !noNumber);

            if (!noNumber) {
                newId = lastNewId;
            }

            // populate the fields
            EditText editId = (EditText) getActivity().findViewById(R.id.invoiceId);
            editId.setText(newId);

            // New documents start with status NEW and hold the prefilled texts and number in
            // mInvoice too.
            mInvoice.setStatus(InvoiceStatus.NEW.ordinal());
            mInvoice.setHeaderText(text);
            mInvoice.setClosingText(text2);
            mInvoice.setNumber(newId);
        }

        // load the customer/address list
        loadCustomers();
        // load text blocks
        loadTextBlocks();

        // init date containers with "today"
        initNewInvoiceDates();

        // populate the status spinner content
        setupStatusSpinner();

    }

    public void startNewInvoice(String invoiceType) {
        // Called from onCreate before any view exists; marks the document as new so populateFields
        // and initNewInvoiceDates prefill it. The snapshot gets the type and a paid amount of
        // zero.
        mItemIdOffset = 0;
        mDocumentType = invoiceType;
        isNewInvoice = true;
        mInvoice.setType(invoiceType);
        mLoadedInvoice.setType(invoiceType);
        mLoadedInvoice.setPaidAmount(new BigDecimal("0.00"));
    }

    public void startFromQuote(String invoiceType, Document quote) {
        // The new document takes the quote's customer, positions and text blocks; its rows are
        // built from them once text blocks and articles have loaded. The quote must not be null.
        mItemIdOffset = 0;
        mDocumentType = invoiceType;
        isNewInvoice = true;
        copyFromQuote = true;
        mInvoice.setType(invoiceType);
        mInvoice.setCustomerId(quote.getCustomerId());
        mCustomerId = quote.getCustomerId();
        mInvoice.setPositions(quote.getPositions());
        mInvoice.setTextBlocks(quote.getTextBlocks());
    }

    /**
     * save the current invoice.
     */
    synchronized public boolean saveInvoice(boolean asyncTask) {
        // skip if mLoadedInvoice hasn't been set
        if (mLoadedInvoice == null) {
            // Reports the state as a toast and returns false without saving.
            Toast.makeText(getActivity(), "Something went wrong: mLoadedInvoice == null!", Toast.LENGTH_LONG).show();
            return false;
        }
        if (mInvoice == null) {
            Toast.makeText(getActivity(), "Something went wrong: mInvoice == null!", Toast.LENGTH_LONG).show();
            return false;
        }

        // copy all fields into the mInvoice
        copyFieldsToInvoice();

        // Read after copyFieldsToInvoice, so it is the number currently in the id field.
        String id = mInvoice.getNumber();

        // For a document made from a quote the totals are copied into the snapshot, so they are
        // not what makes it count as changed.
        if (copyFromQuote) {
            mLoadedInvoice.setPaidAmount(mInvoice.getPaidAmount());
            mLoadedInvoice.setGrossTotal(mInvoice.getGrossTotal());
            mLoadedInvoice.setNetTotal(mInvoice.getNetTotal());
            mLoadedInvoice.setTaxTotal(mInvoice.getTaxTotal());
        }

        // Document.equals against the snapshot decides whether anything changed.
        mInvoiceChanged = !mLoadedInvoice.equals(mInvoice);

        // A document without a stored id (-1 or lower) is handed to the manager's cacheInvoice; a
        // stored one passes its id to the working copy.
        if (mLoadedInvoice == null || mLoadedInvoice.getId() <= -1L) {
            // database save
            InvoiceManager invoiceDataSource = InvoiceManager.getInstance(getActivity(), mInvoice.getType());
            if (invoiceDataSource == null) {
                Toast.makeText(getActivity(), "Something went wrong: invoiceDataSource == null!", Toast.LENGTH_LONG).show();
                return false;
            }
            invoiceDataSource.cacheInvoice(mInvoice);
        } else {
            // copy the id
            mInvoice.setId(mLoadedInvoice.getId());
        }

        // Only a changed document records its number as the last one used, where populateFields
        // starts its next proposal; an unchanged document returns false without saving.
        if (mInvoiceChanged) {
            // remember the last used number
            SharedPreferences id_prefs = getActivity().getSharedPreferences(
                    getString(R.string.preference_file_ids),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = id_prefs.edit();

            if (mInvoice.getType().equals(getString(R.string.db_invoice))) {
                editor.putString(getString(R.string.pref_invoice_id), id);
            } else {
                editor.putString(getString(R.string.pref_quote_id), id);
            }
            editor.apply();

        } else {
            return false;
        }

        // A synchronous call caches the document again and returns false; the snapshot stays as it
        // was, so a later save still sees the change.
        if (asyncTask == false) {
            // database save
            InvoiceManager.getInstance(getActivity(), mInvoice.getType()).cacheInvoice(mInvoice);
            return false;
        }

        // The snapshot is taken before the asynchronous save, so the next pause finds no change;
        // onSaved later stores the id. Only this path returns true.
        mLoadedInvoice = new Document(mInvoice);
        mInvoiceChanged = false;

        InvoiceManager.getInstance(getActivity(), mInvoice.getType()).setInvoiceSavedListener(this);
        InvoiceManager.getInstance(getActivity(), mInvoice.getType()).saveInvoice(mInvoice);


        return true;
    }

    public void setupStatusSpinner() {

        String[] textStatus;
        // Invoices and quotes have their own status lists; any other type gets the empty list.
        if (mDocumentType.equals(getString(R.string.db_invoice))) {
            textStatus = getActivity().getResources().getStringArray(R.array.status_array_invoice);
        } else if (mDocumentType.equals(getString(R.string.db_quote))) {
            textStatus = getActivity().getResources().getStringArray(R.array.status_array_quote);
        } else {
            textStatus = getActivity().getResources().getStringArray(R.array.status_array_empty);
        }

        List<String> listStatus = new ArrayList<String>(Arrays.asList(textStatus));
        // The last adapter argument is 1 for invoices and 0 otherwise.
        StatusAdapter<String> dataAdapter = new StatusAdapter<String>(getActivity(),
                R.layout.status_row, mDocumentType.equals(getString(R.string.db_invoice)) ? 1 : 0);
        dataAdapter.addAll(listStatus);


        // Setup spinner
        if (getActivity() != null) {
            mStatusSpinner = (Spinner) getActivity().findViewById(R.id.status_spinner);
        }
        if (mStatusSpinner == null) {
            return;
        }


        // get the current document status
        long docStatus = -1L;

        // Order of precedence: a pending status from promptMarkSent, consumed once and written
        // into mInvoice; then the stored status of a loaded document; then the working copy's
        // status. -1 means none was found.
        if (pendingStatus > -1L) {
            // consume pending status
            docStatus = pendingStatus;
            pendingStatus = -1L;
            mInvoice.setStatus(docStatus);
        } else if (mLoadedInvoice != null && mLoadedInvoice.getId() > -1L) {
            docStatus = mLoadedInvoice.getStatus();
        } else if (mInvoice.getStatus() > -1L) {
            docStatus = mInvoice.getStatus();
        }

        // decide if fields are locked or not
        if (docStatus == InvoiceStatus.NEW.ordinal() || docStatus == InvoiceStatus.CHANGES_REQUIRED.ordinal()) {
            setFieldsEnabled(true);
        } else {
            setFieldsEnabled(false);
        }

        // attach the adapter to the spinner
        mStatusSpinner.setAdapter(dataAdapter);
        // Selects the position equal to the status without animation; with -1 nothing is selected
        // here. The listener is set afterwards.
        for (int i = 0; i < listStatus.size(); i++) {
            if (i == docStatus) {
                mStatusSpinner.setSelection(i, false);
                break;
            }
        }
        mStatusSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Sets up the date dialogs and, for a new document, fills the date fields with their defaults
     */
    private void initNewInvoiceDates() {
        // Hands this fragment to each date dialog as its listener; the callbacks write the chosen
        // dates into their views.
        DueDateDialog dueDateDialog = new DueDateDialog();
        dueDateDialog.setDueDateListener(this);

        new DatePickerFragment().setListener(this);

        InvoiceDatePickerFragment dateDialog = new InvoiceDatePickerFragment();
        dateDialog.setListener(this);

        SupplyDateDialog supplyDateDialog = new SupplyDateDialog();
        supplyDateDialog.setSupplyDateListener(this);

        // set the dates into the view
        if (isNewInvoice) {
            // For a new document the paid date shows the not-paid text, and due, document and
            // supply dates get defaults from their dialogs, the due date derived from
            // mPaymentDays.
            final TextView paidDateView = (TextView) getActivity().findViewById(R.id.setPaidDate);
            if (paidDateView != null) {
                paidDateView.setText(R.string.not_paid);
            }
            final TextView dueDateView = (TextView) getActivity().findViewById(R.id.setDueDate);
            dueDateView.setText(dueDateDialog.formatDateOffset(getActivity(), mPaymentDays));
            final TextView invoiceDateView = (TextView) getActivity().findViewById(R.id.setInvoiceDate);
            invoiceDateView.setText(dateDialog.formatSelectedDate(getActivity()));
            final TextView supplyDateView = (TextView) getActivity().findViewById(R.id.setSupplyDate);
            supplyDateView.setText(supplyDateDialog.formatDate(getActivity()));

            // The defaults are copied into mInvoice in ISO form before the snapshot is taken, so
            // they alone do not count as a change.
            mInvoice.setPaidDate(Document.localeToIso((String) paidDateView.getText(), getActivity()));
            mInvoice.setDueDate(Document.localeToIso((String) dueDateView.getText(), getActivity()));
            mInvoice.setDate(Document.localeToIso((String) invoiceDateView.getText(), getActivity()));
            mInvoice.setSupplyDate(Document.localeToIso((String) supplyDateView.getText(), getActivity()));

            // A new empty document's snapshot equals the working copy. From a quote the snapshot
            // loses customer, id, positions and text blocks, so the copied content differs and the
            // first save writes the new document.
            if (!copyFromQuote) {
                mLoadedInvoice = new Document(mInvoice);
            } else {
                mLoadedInvoice = new Document(mInvoice);
                mLoadedInvoice.setCustomerId(-1L);
                mLoadedInvoice.setId(-1L);

                ArrayList<InvoiceItem> articles = new ArrayList<>();
                mLoadedInvoice.setPositions(articles);
                ArrayList<InvoiceTextBlock> textBlocks = new ArrayList<>();
                mLoadedInvoice.setTextBlocks(textBlocks);
            }
            // Cleared so the defaults are applied only once.
            isNewInvoice = false;
        }
    }

    /**
     * Fields of a text block row; the ordinal is the offset inside the row, TEXT is last, giving a
     * stride of 4, and columns 1 and 2 are the buttons onClick checks.
     */
    private enum TextBlockField {
        SPINNER, BUTTON_EDIT, BUTTON_CANCEL, TEXT
    }

    /**
     * Fields of an item row in wide layouts; the ordinal is the offset inside the row and GROSS is
     * last, giving a stride of 21. Columns 1 and 2 are the edit and cancel buttons onClick checks.
     */
    private enum ItemFieldWide {
        SPINNER, BUTTON_EDIT, BUTTON_CANCEL, TEXT_COUNT, TEXT_UNIT, TEXT_PRICE, TEXT_TAX, TEXT_NET, TEXT_GROSS, COUNT, COUNT_DEC_SEP, COUNT_DEC, UNIT, PRICE, PRICE_DEC_SEP, PRICE_DEC, TAX, TAX_DEC_SEP, TAX_DEC, NET, GROSS
    }

    /**
     * The same fields as ItemFieldWide, ordered for narrow layouts
     */
    private enum ItemFieldNarrow {
        /**
         * GROSS stays last and the buttons stay at 1 and 2, so stride and button columns match the
         * wide order; only the label and field positions inside a row move.
         */
        SPINNER, BUTTON_EDIT, BUTTON_CANCEL, TEXT_COUNT, TEXT_UNIT, TEXT_PRICE, COUNT, COUNT_DEC_SEP, COUNT_DEC, UNIT, PRICE, PRICE_DEC_SEP, PRICE_DEC, TEXT_TAX, TEXT_NET, TEXT_GROSS, TAX, TAX_DEC_SEP, TAX_DEC, NET, GROSS
    }

}
