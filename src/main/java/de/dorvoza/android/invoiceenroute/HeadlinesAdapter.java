/*
 * Supplies list rows for documents, customers, articles or text blocks, each with a selection
 * checkbox, and reports a count-and-totals summary to an optional listener. setItems and the
 * filter's publishResults both replace the visible items and rebuild checkedItems with one false
 * flag per item. Both then call updateSummary followed by sortItems, and the order matters because
 * the summary pass sets the hasInvoices-style flags that pick the sort preference. The filter
 * reads an optional field prefix such as "cid:" or "due:<=" from the search text, then tests
 * lower-cased substrings or parsed dates against allItems while holding that list's lock, and
 * records which fields produced hits for the summary. getView binds a row by the item's type; for
 * a document whose status is SENT and whose due date lies before the current time, it switches the
 * status to OVERDUE and stores the change. The nested comparator classes back the sort choices,
 * most of them comparing string fields.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * List adapter shared by documents, customers (CustomerItem), articles and text blocks. allItems holds
 * the unfiltered set that filtering starts from, and checkedItems runs parallel to the visible
 * items, one flag per position, so the two must always be resized together.
 */
public class HeadlinesAdapter<T> extends ArrayAdapter<T> implements Filterable {
    /**
     * Used for resources and strings, the row inflater, the AddressStore and InvoiceManager
     * singletons and the locale date format. It is also cast to InvoiceEditListener when a row
     * promotes a document to OVERDUE, so the activity passed in must implement that interface
     * whenever such a row can be shown.
     */
    private final Activity activity;
    /**
     * Indexed by adapter position, not by item. Sorting reorders the items but leaves these flags
     * where they are, and setItems and publishResults both reset every flag to false before they
     * sort. getView, updateSummary and getCheckedItems read it by position, so it must hold at
     * least getCount() entries.
     */
    private final List<Boolean> checkedItems;
    /**
     * Source list for filtering. Its monitor guards the copy in setItems against the match loop in
     * performFiltering, which runs on the filter's worker thread. An empty constraint publishes
     * this same list object as the filter result.
     */
    private ArrayList<T> allItems;
    /**
     * Holds text of the form ", <found>: id, name", built by performFiltering from the fields that
     * produced hits and appended by updateSummary to the count line. It keeps its value after an
     * empty search until clearMatchedFields resets it.
     */
    private String matchedFields = "";
    /**
     * Last text built by updateSummary and passed to summaryListener. It is empty when the counted
     * rows include none of the four item kinds.
     */
    private String summary = "";
    /**
     * These five flags are recomputed by each updateSummary from the rows it counts, which are
     * only the checked ones in selection mode. sortItems reads them to choose which sort
     * preference and comparators to use, so updateSummary must run first for the current items.
     */
    boolean hasInvoices = false;
    boolean hasQuotes = false;
    boolean hasCustomers = false;
    boolean hasArticles = false;
    boolean hasTextBlocks = false;
    /**
     * Maps an InvoiceStatus ordinal to its rank for StatusOrderComparator, and lower ranks sort
     * first. OVERDUE has rank 0 and comes before SENT at rank 4, while DELETED at rank 14 comes
     * last. The constructor fills it.
     */
    HashMap<Long, Long> statusOrder = new HashMap<>();
    /**
     * Optional receiver of the summary text. While it is null, updateSummary only stores the text
     * in summary.
     */
    SummaryListener summaryListener = null;

    /**
     * Builds a new Filter on every call. Each one reads and writes the adapter's own fields, so
     * filters from separate calls share allItems, checkedItems and matchedFields.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // performFiltering runs on the Filter's worker thread, so it only builds the
                // result list and matchedFields here. The visible list changes later, in
                // publishResults on the UI thread.
                FilterResults results = new FilterResults();
                List<T> filteredItems = new ArrayList<T>();

                // One flag per searchable field. A recognised prefix turns on just its own field,
                // and text without a prefix turns them all on.
                boolean id = false;
                boolean status = false;
                boolean cid = false;
                boolean cname = false;
                boolean company = false;
                boolean date = false;
                boolean due = false;
                boolean city = false;
                boolean plz = false;
                boolean plz2 = false;
                boolean country = false;
                boolean email = false;
                boolean firstName = false;
                boolean name = false;
                boolean phone = false;
                boolean text = false;
                // Comparison operator taken from a date: or due: prefix. These stay false for
                // every other prefix and for a bare "date:" or "due:", which sends date searches
                // to plain substring matching.
                boolean ge = false;
                boolean gt = false;
                boolean le = false;
                boolean lt = false;
                boolean eq = false;


                // The synchronized block below locks on allItems and cannot lock on null, hence
                // this guard.
                if(allItems == null)
                    allItems = new ArrayList<>();

                // A null or empty constraint skips matching entirely and returns allItems
                // unchanged.
                if (constraint != null && constraint.length() != 0) {

                    // compose search
                    String searchStr = constraint.toString().toLowerCase();
                    // Prefixes are tested on the lower-cased text, so "ID:" works like "id:". The
                    // search term is whatever follows the first colon, so "cid:k-1" searches for
                    // "k-1" in customer ids. Each branch sets every field flag, leaving only its
                    // own one true.
                    if(searchStr.startsWith("id:")) {
                        searchStr = searchStr.substring(searchStr.indexOf(':') + 1);
                        id = true;
                        status = false;
                        cid = false;
                        cname = false;
                        company = false;
                        date = false;
                        due = false;
                        city = false;
                        plz = false;
                        plz2 = false;
                        country = false;
                        email = false;
                        firstName = false;
                        name = false;
                        phone = false;
                        text = false;
                    }
                    else if(searchStr.startsWith("cid:")) {
                        searchStr = searchStr.substring(searchStr.indexOf(':') + 1);
                        id = false;
                        status = false;
                        cid = true;
                        cname = false;
                        company = false;
                        date = false;
                        due = false;
                        city = false;
                        plz = false;
                        plz2 = false;
                        country = false;
                        email = false;
                        firstName = false;
                        name = false;
                        phone = false;
                        text = false;
                    }
                    else if(searchStr.startsWith("name:")) {
                        searchStr = searchStr.substring(searchStr.indexOf(':') + 1);
                        id = false;
                        status = false;
                        cid = false;
                        cname = false;
                        company = false;
                        date = false;
                        due = false;
                        city = false;
                        plz = false;
                        plz2 = false;
                        country = false;
                        email = false;
                        firstName = false;
                        name = true;
                        phone = false;
                        text = false;
                    }
                    else if(searchStr.startsWith("cname:")) {
                        searchStr = searchStr.substring(searchStr.indexOf(':') + 1);
                        id = false;
                        status = false;
                        cid = false;
                        cname = true;
                        company = false;
                        date = false;
                        due = false;
                        city = false;
                        plz = false;
                        plz2 = false;
                        country = false;
                        email = false;
                        firstName = false;
                        name = false;
                        phone = false;
                        text = false;
                    }
                    else if(searchStr.startsWith("company:")) {
                        searchStr = searchStr.substring(searchStr.indexOf(':') + 1);
                        id = false;
                        status = false;
                        cid = false;
                        cname = false;
                        company = true;
                        date = false;
                        due = false;
                        city = false;
                        plz = false;
                        plz2 = false;
                        country = false;
                        email = false;
                        firstName = false;
                        name = false;
                        phone = false;
                        text = false;
                    }
                    else if(searchStr.startsWith("status:")) {
                        searchStr = searchStr.substring(searchStr.indexOf(':') + 1);
                        id = false;
                        status = true;
                        cid = false;
                        cname = false;
                        company = false;
                        date = false;
                        due = false;
                        city = false;
                        plz = false;
                        plz2 = false;
                        country = false;
                        email = false;
                        firstName = false;
                        name = false;
                        phone = false;
                        text = false;
                    }
                    else if(searchStr.startsWith("firstname:")) {
                        searchStr = searchStr.substring(searchStr.indexOf(':') + 1);
                        id = false;
                        status = false;
                        cid = false;
                        cname = false;
                        company = false;
                        date = false;
                        due = false;
                        city = false;
                        plz = false;
                        plz2 = false;
                        country = false;
                        email = false;
                        firstName = true;
                        name = false;
                        phone = false;
                        text = false;
                    }
                    else if(searchStr.startsWith("date:")) {
                        // The two-character operators are tested before ">" and "<" because
                        // "date:>" is also a prefix of "date:>=". Testing the short form first
                        // would take the longer one and leave "=" in the term.
                        if(searchStr.startsWith("date:>=")) {
                            // indexOf(':') + 3 skips the colon and the two-character operator. For
                            // "date:>=1/2/20" the colon is at index 4, so the term starts at index
                            // 7 and is "1/2/20".
                            searchStr = searchStr.substring(searchStr.indexOf(':') + 3);
                            id = false;
                            status = false;
                            cid = false;
                            cname = false;
                            company = false;
                            date = true;
                            ge = true;
                            gt = false;
                            le = false;
                            lt = false;
                            eq = false;
                            due = false;
                            city = false;
                            plz = false;
                            plz2 = false;
                            country = false;
                            email = false;
                            firstName = false;
                            name = false;
                            phone = false;
                            text = false;
                        }
                        else if(searchStr.startsWith("date:<=")) {
                            searchStr = searchStr.substring(searchStr.indexOf(':') + 3);
                            id = false;
                            status = false;
                            cid = false;
                            cname = false;
                            company = false;
                            date = true;
                            ge = false;
                            gt = false;
                            le = true;
                            lt = false;
                            eq = false;
                            due = false;
                            city = false;
                            plz = false;
                            plz2 = false;
                            country = false;
                            email = false;
                            firstName = false;
                            name = false;
                            phone = false;
                            text = false;
                        }
                        else if(searchStr.startsWith("date:>")) {
                            // One-character operator, so + 2 skips the colon and the operator;
                            // "date:>x" leaves the term "x".
                            searchStr = searchStr.substring(searchStr.indexOf(':') + 2);
                            id = false;
                            status = false;
                            cid = false;
                            cname = false;
                            company = false;
                            date = true;
                            ge = false;
                            gt = true;
                            le = false;
                            lt = false;
                            eq = false;
                            due = false;
                            city = false;
                            plz = false;
                            plz2 = false;
                            country = false;
                            email = false;
                            firstName = false;
                            name = false;
                            phone = false;
                            text = false;
                        }
                        else if(searchStr.startsWith("date:<")) {
                            searchStr = searchStr.substring(searchStr.indexOf(':') + 2);
                            id = false;
                            status = false;
                            cid = false;
                            cname = false;
                            company = false;
                            date = true;
                            ge = false;
                            gt = false;
                            le = false;
                            lt = true;
                            eq = false;
                            due = false;
                            city = false;
                            plz = false;
                            plz2 = false;
                            country = false;
                            email = false;
                            firstName = false;
                            name = false;
                            phone = false;
                            text = false;
                        }
                        else if(searchStr.startsWith("date:=")) {
                            searchStr = searchStr.substring(searchStr.indexOf(':') + 2);
                            id = false;
                            status = false;
                            cid = false;
                            cname = false;
                            company = false;
                            date = true;
                            ge = false;
                            gt = false;
                            le = false;
                            lt = false;
                            eq = true;
                            due = false;
                            city = false;
                            plz = false;
                            plz2 = false;
                            country = false;
                            email = false;
                            firstName = false;
                            name = false;
                            phone = false;
                            text = false;
                        }
                        else {
                            // A bare "date:" leaves all operator flags false. The Document branch
                            // therefore skips the parsed comparison and matches the term as a
                            // substring of the locale-formatted date.
                            searchStr = searchStr.substring(searchStr.indexOf(':') + 1);
                            id = false;
                            status = false;
                            cid = false;
                            cname = false;
                            company = false;
                            date = true;
                            ge = false;
                            gt = false;
                            le = false;
                            lt = false;
                            eq = false;
                            due = false;
                            city = false;
                            plz = false;
                            plz2 = false;
                            country = false;
                            email = false;
                            firstName = false;
                            name = false;
                            phone = false;
                            text = false;
                        }
                    }
                    else if(searchStr.startsWith("due:")) {
                        // Same operator parsing as for date:, but it sets due instead of date, so
                        // the comparisons below use the document's due date.
                        if(searchStr.startsWith("due:>=")) {
                            searchStr = searchStr.substring(searchStr.indexOf(':') + 3);
                            id = false;
                            status = false;
                            cid = false;
                            cname = false;
                            company = false;
                            date = false;
                            ge = true;
                            gt = false;
                            le = false;
                            lt = false;
                            eq = false;
                            due = true;
                            city = false;
                            plz = false;
                            plz2 = false;
                            country = false;
                            email = false;
                            firstName = false;
                            name = false;
                            phone = false;
                            text = false;
                        }
                        else if(searchStr.startsWith("due:<=")) {
                            searchStr = searchStr.substring(searchStr.indexOf(':') + 3);
                            id = false;
                            status = false;
                            cid = false;
                            cname = false;
                            company = false;
                            date = false;
                            ge = false;
                            gt = false;
                            le = true;
                            lt = false;
                            eq = false;
                            due = true;
                            city = false;
                            plz = false;
                            plz2 = false;
                            country = false;
                            email = false;
                            firstName = false;
                            name = false;
                            phone = false;
                            text = false;
                        }
                        else if(searchStr.startsWith("due:>")) {
                            searchStr = searchStr.substring(searchStr.indexOf(':') + 2);
                            id = false;
                            status = false;
                            cid = false;
                            cname = false;
                            company = false;
                            date = false;
                            ge = false;
                            gt = true;
                            le = false;
                            lt = false;
                            eq = false;
                            due = true;
                            city = false;
                            plz = false;
                            plz2 = false;
                            country = false;
                            email = false;
                            firstName = false;
                            name = false;
                            phone = false;
                            text = false;
                        }
                        else if(searchStr.startsWith("due:<")) {
                            searchStr = searchStr.substring(searchStr.indexOf(':') + 2);
                            id = false;
                            status = false;
                            cid = false;
                            cname = false;
                            company = false;
                            date = false;
                            ge = false;
                            gt = false;
                            le = false;
                            lt = true;
                            eq = false;
                            due = true;
                            city = false;
                            plz = false;
                            plz2 = false;
                            country = false;
                            email = false;
                            firstName = false;
                            name = false;
                            phone = false;
                            text = false;
                        }
                        else if(searchStr.startsWith("due:=")) {
                            searchStr = searchStr.substring(searchStr.indexOf(':') + 2);
                            id = false;
                            status = false;
                            cid = false;
                            cname = false;
                            company = false;
                            date = false;
                            ge = false;
                            gt = false;
                            le = false;
                            lt = false;
                            eq = true;
                            due = true;
                            city = false;
                            plz = false;
                            plz2 = false;
                            country = false;
                            email = false;
                            firstName = false;
                            name = false;
                            phone = false;
                            text = false;
                        }
                        else {
                            searchStr = searchStr.substring(searchStr.indexOf(':') + 1);
                            id = false;
                            status = false;
                            cid = false;
                            cname = false;
                            company = false;
                            date = false;
                            ge = false;
                            gt = false;
                            le = false;
                            lt = false;
                            eq = false;
                            due = true;
                            city = false;
                            plz = false;
                            plz2 = false;
                            country = false;
                            email = false;
                            firstName = false;
                            name = false;
                            phone = false;
                            text = false;
                        }
                    }
                    else if(searchStr.startsWith("email:")) {
                        searchStr = searchStr.substring(searchStr.indexOf(':') + 1);
                        id = false;
                        status = false;
                        cid = false;
                        cname = false;
                        company = false;
                        date = false;
                        due = false;
                        city = false;
                        plz = false;
                        plz2 = false;
                        country = false;
                        email = true;
                        firstName = false;
                        name = false;
                        phone = false;
                        text = false;
                    }
                    else if(searchStr.startsWith("city:")) {
                        searchStr = searchStr.substring(searchStr.indexOf(':') + 1);
                        id = false;
                        status = false;
                        cid = false;
                        cname = false;
                        company = false;
                        date = false;
                        due = false;
                        city = true;
                        plz = false;
                        plz2 = false;
                        country = false;
                        email = false;
                        firstName = false;
                        name = false;
                        phone = false;
                        text = false;
                    }
                    else if(searchStr.startsWith("plz:")) {
                        searchStr = searchStr.substring(searchStr.indexOf(':') + 1);
                        id = false;
                        status = false;
                        cid = false;
                        cname = false;
                        company = false;
                        date = false;
                        due = false;
                        city = false;
                        plz = true;
                        plz2 = false;
                        country = false;
                        email = false;
                        firstName = false;
                        name = false;
                        phone = false;
                        text = false;
                    }
                    else if(searchStr.startsWith("plz2:")) {
                        searchStr = searchStr.substring(searchStr.indexOf(':') + 1);
                        id = false;
                        status = false;
                        cid = false;
                        cname = false;
                        company = false;
                        date = false;
                        due = false;
                        city = false;
                        plz = false;
                        plz2 = true;
                        country = false;
                        email = false;
                        firstName = false;
                        name = false;
                        phone = false;
                        text = false;
                    }
                    else if(searchStr.startsWith("phone:")) {
                        searchStr = searchStr.substring(searchStr.indexOf(':') + 1);
                        id = false;
                        status = false;
                        cid = false;
                        cname = false;
                        company = false;
                        date = false;
                        due = false;
                        city = false;
                        plz = false;
                        plz2 = false;
                        country = false;
                        email = false;
                        firstName = false;
                        name = false;
                        phone = true;
                        text = false;
                    }
                    else if(searchStr.startsWith("country:")) {
                        searchStr = searchStr.substring(searchStr.indexOf(':') + 1);
                        id = false;
                        status = false;
                        cid = false;
                        cname = false;
                        company = false;
                        date = false;
                        due = false;
                        city = false;
                        plz = false;
                        plz2 = false;
                        country = true;
                        email = false;
                        firstName = false;
                        name = false;
                        phone = false;
                        text = false;
                    }
                    else if(searchStr.startsWith("text:")) {
                        searchStr = searchStr.substring(searchStr.indexOf(':') + 1);
                        id = false;
                        status = false;
                        cid = false;
                        cname = false;
                        company = false;
                        date = false;
                        due = false;
                        city = false;
                        plz = false;
                        plz2 = false;
                        country = false;
                        email = false;
                        firstName = false;
                        name = false;
                        phone = false;
                        text = true;
                    }
                    else {
                        // Without a prefix every field is searched. The operator flags stay false,
                        // so dates are matched as text, and each item is credited to the first of
                        // its fields that hits, in the branch order below.
                        id = true;
                        status = true;
                        cid = true;
                        cname = true;
                        company = true;
                        date = true;
                        due = true;
                        city = true;
                        plz = true;
                        plz2 = true;
                        country = true;
                        email = true;
                        firstName = true;
                        name = true;
                        phone = true;
                        text = true;
                    }

                    // Status names are indexed by the document's getStatus value, in the array
                    // of the document's own type.
                    String invoice_status[] = activity.getResources().getStringArray(R.array.status_array_invoice);
                    String quote_status[] = activity.getResources().getStringArray(R.array.status_array_quote);


                    // compare with allItems
                    boolean idMatch = false;
                    boolean statusMatch = false;
                    boolean cidMatch = false;
                    boolean cnameMatch = false;
                    boolean companyMatch = false;
                    boolean dateMatch = false;
                    boolean dueMatch = false;
                    boolean cityMatch = false;
                    boolean plzMatch = false;
                    boolean plz2Match = false;
                    boolean countryMatch = false;
                    boolean emailMatch = false;
                    boolean firstnameMatch = false;
                    boolean nameMatch = false;
                    boolean phoneMatch = false;
                    boolean textMatch = false;

                    // Held while matching, so a reload through setItems cannot empty and refill
                    // the list under the loop.
                    synchronized (allItems) {
                    // Each item is added at most once, because the branches for its type form a
                    // single else-if chain. An unprefixed search for "12" on a document whose
                    // number and date both contain "12" therefore counts as an id hit only. Items
                    // of a type not tested below are left out.
                    for (int i = 0; i < allItems.size(); i++) {

                        if(allItems.get(i) instanceof Document) {
                            // Matches the document number. The status branch that follows casts
                            // getStatus() to int and looks up the status name in the invoice array
                            // when the type equals R.string.db_invoice, and in the quote array
                            // otherwise, then does the same substring test.
                            if(id && ((Document) allItems.get(i)).getNumber().toLowerCase().contains(searchStr)) {
                                filteredItems.add(allItems.get(i));
                                idMatch = true;
                            }
                            else if(status && (((Document) allItems.get(i)).getType().equals(activity.getString(R.string.db_invoice)) ? invoice_status : quote_status)
                                               [(int)((Document) allItems.get(i)).getStatus()].toLowerCase().contains(searchStr)) {
                                filteredItems.add(allItems.get(i));
                                statusMatch = true;
                            }
                            else if(date && (ge || gt || le || lt || eq)) { // date and operation given
                                SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                DateFormat localeDateFormat = android.text.format.DateFormat.getDateFormat(activity);
                                Date docDate;
                                try {
                                    // A ParseException from the document date or from either
                                    // search date drops this document through the empty catch
                                    // below, without matching it.
                                    docDate = isoDateFormat.parse(((Document) allItems.get(i)).getDate());
                                    Date sd = null, ed = null; // sd = search date, ed = end date in case of range search
                                    boolean dateGe = false; // dateGreaterEqual
                                    boolean dateGt = false; // dateGreaterThan
                                    boolean dateLe = false; // dateLessEqual
                                    boolean dateLt = false; // dateLessThan

                                    // The remainder may contain a second operator that makes a
                                    // range, as in "date:>=A<=B", where the remainder is "A<=B".
                                    // ">=" and "<=" are tested before ">" and "<" because each of
                                    // them contains the shorter operator.
                                    if (searchStr.contains(">=")) {
                                        String[] searchStrSplit = searchStr.split(">=");
                                        // A range needs exactly two parts. "A<=" splits into one
                                        // part, which leaves sd and ed null, so no document
                                        // matches.
                                        if (searchStrSplit.length == 2) {
                                            sd = localeDateFormat.parse(searchStrSplit[0]);
                                            ed = localeDateFormat.parse(searchStrSplit[1]);
                                            dateGe = true;
                                        }
                                    }
                                    else if(searchStr.contains("<=")) {
                                        String[] searchStrSplit = searchStr.split("<=");
                                        if (searchStrSplit.length == 2) {
                                            sd = localeDateFormat.parse(searchStrSplit[0]);
                                            ed = localeDateFormat.parse(searchStrSplit[1]);
                                            dateLe = true;
                                        }
                                    }
                                    else if(searchStr.contains(">")) {
                                        String[] searchStrSplit = searchStr.split(">");
                                        if (searchStrSplit.length == 2) {
                                            sd = localeDateFormat.parse(searchStrSplit[0]);
                                            ed = localeDateFormat.parse(searchStrSplit[1]);
                                            dateGt = true;
                                        }
                                    }
                                    else if(searchStr.contains("<")) {
                                        String[] searchStrSplit = searchStr.split("<");
                                        if (searchStrSplit.length == 2) {
                                            sd = localeDateFormat.parse(searchStrSplit[0]);
                                            ed = localeDateFormat.parse(searchStrSplit[1]);
                                            dateLt = true;
                                        }
                                    }
                                    else {
                                        // With no second operator, the whole remainder is the
                                        // search date and only the prefix operator is tested.
                                        sd = localeDateFormat.parse(searchStr);
                                        ed = null;
                                    }
                                    // the prefix operation applies to the search date, the operation in the range to the end date
                                    if((sd != null && (ge && docDate.compareTo(sd) >= 0 || gt && docDate.compareTo(sd) > 0 || le && docDate.compareTo(sd) <= 0 || lt && docDate.compareTo(sd) < 0 || eq && docDate.compareTo(sd) == 0))) {
                                        // Example: prefix ">=" with remainder "A<=B" keeps a
                                        // document dated on or after A (through ge) and on or
                                        // before B (through dateLe). Without a range, passing the
                                        // prefix test alone adds the document.
                                        if (ed != null) {
                                            if(dateGe && docDate.compareTo(ed) >= 0 || dateGt && docDate.compareTo(ed) > 0 || dateLe && docDate.compareTo(ed) <= 0 || dateLt && docDate.compareTo(ed) < 0) {
                                                filteredItems.add(allItems.get(i));
                                                dateMatch = true;
                                            }
                                        }
                                        else {
                                            filteredItems.add(allItems.get(i));
                                            dateMatch = true;
                                        }
                                    }
                                }
                                catch (ParseException e) {
                                }
                            }
                            else if(due && (ge || gt || le || lt || eq)) { // due date and operation given
                                // Same parsing and range handling as the date branch above,
                                // applied to the due date. A parse failure leaves the document
                                // out.
                                DateFormat localeDateFormat = android.text.format.DateFormat.getDateFormat(activity);
                                SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                Date docDueDate;
                                try {
                                    docDueDate = isoDateFormat.parse(((Document) allItems.get(i)).getDueDate());
                                    Date sd = null, ed = null; // sd = search date, ed = end date in case of range search
                                    boolean dateDueGe = false; // dateDueGreaterEqual
                                    boolean dateDueGt = false; // DateDueGreaterThan
                                    boolean dateDueLe = false; // DateDueLessEqual
                                    boolean dateDueLt = false; // DateDueLessThan

                                    if (searchStr.contains(">=")) {
                                        String[] searchStrSplit = searchStr.split(">=");
                                        if (searchStrSplit.length == 2) {
                                            sd = localeDateFormat.parse(searchStrSplit[0]);
                                            ed = localeDateFormat.parse(searchStrSplit[1]);
                                            dateDueGe = true;
                                        }
                                    }
                                    else if(searchStr.contains("<=")) {
                                        String[] searchStrSplit = searchStr.split("<=");
                                        if (searchStrSplit.length == 2) {
                                            sd = localeDateFormat.parse(searchStrSplit[0]);
                                            ed = localeDateFormat.parse(searchStrSplit[1]);
                                            dateDueLe = true;
                                        }
                                    }
                                    else if(searchStr.contains(">")) {
                                        String[] searchStrSplit = searchStr.split(">");
                                        if (searchStrSplit.length == 2) {
                                            sd = localeDateFormat.parse(searchStrSplit[0]);
                                            ed = localeDateFormat.parse(searchStrSplit[1]);
                                            dateDueGt = true;
                                        }
                                    }
                                    else if(searchStr.contains("<")) {
                                        String[] searchStrSplit = searchStr.split("<");
                                        if (searchStrSplit.length == 2) {
                                            sd = localeDateFormat.parse(searchStrSplit[0]);
                                            ed = localeDateFormat.parse(searchStrSplit[1]);
                                            dateDueLt = true;
                                        }
                                    }
                                    else {
                                        sd = localeDateFormat.parse(searchStr);
                                        ed = null;
                                    }
                                    // As with date:, the prefix operator tests the first date and
                                    // the range operator tests the second. "due:<A>B" sets lt and
                                    // dateDueGt, so it keeps due dates strictly after B and
                                    // strictly before A.
                                    if((sd != null && (ge && docDueDate.compareTo(sd) >= 0 || gt && docDueDate.compareTo(sd) > 0 || le && docDueDate.compareTo(sd) <= 0 || lt && docDueDate.compareTo(sd) < 0 || eq && docDueDate.compareTo(sd) == 0))) {
                                        if (ed != null) {
                                            if(dateDueGe && docDueDate.compareTo(ed) >= 0 || dateDueGt && docDueDate.compareTo(ed) > 0 || dateDueLe && docDueDate.compareTo(ed) <= 0 || dateDueLt && docDueDate.compareTo(ed) < 0) {
                                                filteredItems.add(allItems.get(i));
                                                dueMatch = true;
                                            }
                                        }
                                        else {
                                            filteredItems.add(allItems.get(i));
                                            dueMatch = true;
                                        }
                                    }
                                }
                                catch (ParseException e) {
                                }
                            }
                            else if(date && Document.isoToLocale(((Document) allItems.get(i)).getDate(), activity).toLowerCase().contains(searchStr)) {
                                filteredItems.add(allItems.get(i));
                                dateMatch = true;
                            }
                            else if(due && Document.isoToLocale(((Document) allItems.get(i)).getDueDate(), activity).toLowerCase().contains(searchStr)) { // date is dueDate
                                filteredItems.add(allItems.get(i));
                                dueMatch = true;
                            }
                            else if(text && (((Document) allItems.get(i)).getHeaderText().toLowerCase().contains(searchStr) || ((Document) allItems.get(i)).getClosingText().toLowerCase().contains(searchStr))) {
                                filteredItems.add(allItems.get(i));
                                textMatch = true;
                            }
                            else if(cid || cname || company) {
                                CustomerItem customer = AddressStore.getInstance(activity).getById(((Document) allItems.get(i)).getCustomerId());
                                if (customer != null) {
                                    if (cid && customer.getCustomerId().toLowerCase().contains(searchStr)) {
                                        filteredItems.add(allItems.get(i));
                                        cidMatch = true;
                                    }
                                    else if (cname && customer.getLastName().toLowerCase().contains(searchStr)) {
                                        filteredItems.add(allItems.get(i));
                                        cnameMatch = true;
                                    }
                                    else if (company && customer.getCompany().toLowerCase().contains(searchStr)) {
                                        filteredItems.add(allItems.get(i));
                                        companyMatch = true;
                                    }
                                }
                            }
                        }
                        else if(allItems.get(i) instanceof CustomerItem) {
                            // Customer records are tested field by field in this order: id, email,
                            // last name, company, first name, city, postal code, second postal
                            // code, phone, country. The first hit credits its field and ends the
                            // chain for this customer.
                            if (id && (((CustomerItem) allItems.get(i)).getCustomerId()).toLowerCase().contains(searchStr)) {
                                filteredItems.add(allItems.get(i));
                                idMatch = true;
                            }
                            else if (email && (((CustomerItem) allItems.get(i)).getEmail()).toLowerCase().contains(searchStr)) {
                                filteredItems.add(allItems.get(i));
                                emailMatch = true;
                            }
                            else if (name && (((CustomerItem) allItems.get(i)).getLastName()).toLowerCase().contains(searchStr)) {
                                filteredItems.add(allItems.get(i));
                                nameMatch = true;
                            }
                            else if (company && (((CustomerItem) allItems.get(i)).getCompany()).toLowerCase().contains(searchStr)) {
                                filteredItems.add(allItems.get(i));
                                companyMatch = true;
                            }
                            else if (firstName && (((CustomerItem) allItems.get(i)).getFirstName()).toLowerCase().contains(searchStr)) {
                                filteredItems.add(allItems.get(i));
                                firstnameMatch = true;
                            }
                            else if (city && (((CustomerItem) allItems.get(i)).getCity()).toLowerCase().contains(searchStr)) {
                                filteredItems.add(allItems.get(i));
                                cityMatch = true;
                            }
                            else if (plz&& (((CustomerItem) allItems.get(i)).getPostalCode()).toLowerCase().contains(searchStr)) {
                                filteredItems.add(allItems.get(i));
                                plzMatch = true;
                            }
                            else if (plz2 && (((CustomerItem) allItems.get(i)).getPostalCode2()).toLowerCase().contains(searchStr)) {
                                filteredItems.add(allItems.get(i));
                                plz2Match = true;
                            }
                            else if (phone && (((CustomerItem) allItems.get(i)).getPhone()).toLowerCase().contains(searchStr)) {
                                filteredItems.add(allItems.get(i));
                                phoneMatch = true;
                            }
                            else if (country && (((CustomerItem) allItems.get(i)).getCountry()).toLowerCase().contains(searchStr)) {
                                filteredItems.add(allItems.get(i));
                                countryMatch = true;
                            }
                        }
                        else if(allItems.get(i) instanceof Article) {
                            // Articles can match only on article id (id:) or name (name:), so
                            // every other prefix leaves them out.
                            if(id && (((Article) allItems.get(i)).getArticleId().toLowerCase().contains(searchStr))) {
                                filteredItems.add(allItems.get(i));
                                idMatch = true;
                            }
                            else if(name && (((Article) allItems.get(i)).getName().toLowerCase().contains(searchStr))) {
                                filteredItems.add(allItems.get(i));
                                nameMatch = true;
                            }
                        }
                        else if(allItems.get(i) instanceof TextBlock) {
                            // Text blocks match on number (id:), name (name:) or description
                            // (text:).
                            if(id && (((TextBlock) allItems.get(i)).getNumber().toLowerCase().contains(searchStr))) {
                                filteredItems.add(allItems.get(i));
                                idMatch = true;
                            }
                            else if(name && (((TextBlock) allItems.get(i)).getName().toLowerCase().contains(searchStr))) {
                                filteredItems.add(allItems.get(i));
                                nameMatch = true;
                            }
                            else if(text && (((TextBlock) allItems.get(i)).getDescription().toLowerCase().contains(searchStr))) {
                                filteredItems.add(allItems.get(i));
                                textMatch = true;
                            }
                        }
                    }
                    }

                    // Lists the fields that hit in a fixed order, joined by ", ". Hits through
                    // name and id give "id, name" whatever order the items were found in.
                    matchedFields = "";
                    if(idMatch)
                        matchedFields += "id";
                    if(statusMatch) {
                        if(!matchedFields.isEmpty()) matchedFields += ", ";
                        matchedFields += "status";
                    }
                    if(cidMatch) {
                        if(!matchedFields.isEmpty()) matchedFields += ", ";
                        matchedFields += "cid";
                    }
                    if(cnameMatch) {
                        if(!matchedFields.isEmpty()) matchedFields += ", ";
                        matchedFields += "cname";
                    }
                    if(companyMatch) {
                        if(!matchedFields.isEmpty()) matchedFields += ", ";
                        matchedFields += "company";
                    }
                    if(dateMatch) {
                        if(!matchedFields.isEmpty()) matchedFields += ", ";
                        matchedFields += "date";
                    }
                    if(dueMatch) {
                        if(!matchedFields.isEmpty()) matchedFields += ", ";
                        matchedFields += "due";
                    }
                    if(cityMatch) {
                        if(!matchedFields.isEmpty()) matchedFields += ", ";
                        matchedFields += "city";
                    }
                    if(plzMatch) {
                        if(!matchedFields.isEmpty()) matchedFields += ", ";
                        matchedFields += "plz";
                    }
                    if(plz2Match) {
                        if(!matchedFields.isEmpty()) matchedFields += ", ";
                        matchedFields += "plz2";
                    }
                    if(countryMatch) {
                        if(!matchedFields.isEmpty()) matchedFields += ", ";
                        matchedFields += "country";
                    }
                    if(emailMatch) {
                        if(!matchedFields.isEmpty()) matchedFields += ", ";
                        matchedFields += "email";
                    }
                    if(firstnameMatch) {
                        if(!matchedFields.isEmpty()) matchedFields += ", ";
                        matchedFields += "firstname";
                    }
                    if(nameMatch) {
                        if(!matchedFields.isEmpty()) matchedFields += ", ";
                        matchedFields += "name";
                    }
                    if(phoneMatch) {
                        if(!matchedFields.isEmpty()) matchedFields += ", ";
                        matchedFields += "phone";
                    }
                    if(textMatch) {
                        if(!matchedFields.isEmpty()) matchedFields += ", ";
                        matchedFields += "text";
                    }

                    // Adds the leading separator and the R.string.found label so that
                    // updateSummary can append this directly after the count. When nothing hit,
                    // matchedFields stays empty and nothing is appended.
                    if(!matchedFields.isEmpty()) {
                        matchedFields = ", " + activity.getString(R.string.found) + ": " + matchedFields;
                    }

                    // For a non-empty search, values is a new list; in the empty-constraint branch
                    // below it is allItems itself.
                    results.count = filteredItems.size();
                    results.values = filteredItems;
                } else {
                    // matchedFields is not touched here, so the hit text from a previous search
                    // stays in the summary until clearMatchedFields is called.
                    results.count = allItems.size();
                    results.values = allItems;
                }
                return results;

            }

            /*
             *  publish results
             */
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. The visible items are replaced by the result, and
                // checkedItems is rebuilt at the same size, so any selection is lost on each
                // filter pass.
                clear();
                checkedItems.clear();

                // A null result leaves the adapter empty with no flags, and updateSummary then
                // counts nothing.
                if(results != null && results.values != null) {
                    addAll((List<T>)results.values);
                    for(int i = 0; i < ((List<T>) results.values).size(); i++)
                        checkedItems.add(false);
                }
                // updateSummary must come first because it sets the hasX flags that sortItems uses
                // to choose a comparator. The sort happens while every flag is false, so positions
                // and flags still line up afterwards.
                updateSummary();
                notifyDataSetChanged();
                sortItems();
            }
        };
    }

    /**
     * Keeps the activity for resources, row inflation and the edit listener. allItems and
     * checkedItems start empty until setItems or a filter fills them.
     */
    public HeadlinesAdapter(Activity context, int resource) {
        // ArrayAdapter takes the arguments as (context, layout, text view id), so resource is the
        // id of a text view inside headline_item_with_checkbox. getView still inflates that layout
        // itself.
        super(context, R.layout.headline_item_with_checkbox, resource);
        this.activity = context;

        checkedItems = new ArrayList<>();
        allItems = new ArrayList<>();

        // Ranks the fifteen invoice states for the status sort. Overdue and the three reminder
        // levels come first, then SENT through NEW, then the paid, abandoned and deleted states.
        statusOrder.clear();
        statusOrder.put((long) StatusAdapter.InvoiceStatus.OVERDUE.ordinal(), 0L);
        statusOrder.put((long) StatusAdapter.InvoiceStatus.REMINDED1.ordinal(), 1L);
        statusOrder.put((long) StatusAdapter.InvoiceStatus.REMINDED2.ordinal(), 2L);
        statusOrder.put((long) StatusAdapter.InvoiceStatus.REMINDED3.ordinal(), 3L);
        statusOrder.put((long) StatusAdapter.InvoiceStatus.SENT.ordinal(), 4L);
        statusOrder.put((long) StatusAdapter.InvoiceStatus.CHANGES_REQUIRED.ordinal(), 5L);
        statusOrder.put((long) StatusAdapter.InvoiceStatus.CALL.ordinal(), 6L);
        statusOrder.put((long) StatusAdapter.InvoiceStatus.WRITE.ordinal(), 7L);
        statusOrder.put((long) StatusAdapter.InvoiceStatus.PARTLY_PAID.ordinal(), 8L);
        statusOrder.put((long) StatusAdapter.InvoiceStatus.EXAMINING.ordinal(), 9L);
        statusOrder.put((long) StatusAdapter.InvoiceStatus.NEW.ordinal(), 10L);
        statusOrder.put((long) StatusAdapter.InvoiceStatus.PAID.ordinal(), 11L);
        statusOrder.put((long) StatusAdapter.InvoiceStatus.PAID_DISCOUNT.ordinal(), 12L);
        statusOrder.put((long) StatusAdapter.InvoiceStatus.ABANDONED.ordinal(), 13L);
        statusOrder.put((long) StatusAdapter.InvoiceStatus.DELETED.ordinal(), 14L);
    }

    // replace all items and reset the selection
    @SuppressWarnings("unchecked")
    public void setItems(Collection<? extends T> items) {
        // Removes the visible items before the new ones are added. After clearChecked and
        // checkedItems.clear() there are no flags left, and the loop below rebuilds one per item.
        this.clear();
        clearChecked();
        checkedItems.clear();
        this.addAll(items);

        // Copies into the same allItems object rather than replacing it, so the lock a running
        // performFiltering holds is on this list. The copy waits until that match loop has
        // finished.
        synchronized (allItems) {
            allItems.clear();
            allItems.addAll(items);
        }

        // init checkedItems
        List<T> tmpItems = new ArrayList<>(items);
        // Adds one false flag per new item, keeping checkedItems the same length as the visible
        // list.
        for(int i = 0; i < tmpItems.size(); i++)
            checkedItems.add(false);

        // updateSummary sets the hasX flags from the new items, and sortItems then reads them to
        // choose the order.
        updateSummary();
        sortItems();
    }

    /**
     * Holds the row's views, found once when the row is inflated and stored as the row's tag, so a
     * recycled row skips findViewById.
     */
    static class ViewHolder {
        protected ImageView statusIcon;
        protected TextView label;
        protected TextView invoiceDate;
        protected TextView dueDate;
        protected TextView customer;
        protected TextView sum;
        protected CheckBox checkBox;
        protected ImageView errorIcon;
    }

    /**
     * Reuses convertView when it is given and otherwise inflates a row and caches its views in a
     * ViewHolder. It then fills the row by item type and reapplies the check state and visibility,
     * since a recycled row still shows the previous item's values. For a document it may also
     * change the status to OVERDUE and store it.
     */
    @SuppressWarnings("unchecked")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.headline_item_with_checkbox, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.statusIcon = (ImageView) rowView.findViewById(R.id.img);
            viewHolder.label = (TextView) rowView.findViewById(R.id.label);
            viewHolder.customer = (TextView) rowView.findViewById(R.id.customer);
            viewHolder.invoiceDate = (TextView) rowView.findViewById(R.id.invoiceDate);
            viewHolder.dueDate = (TextView) rowView.findViewById(R.id.dueDate);
            viewHolder.sum = (TextView) rowView.findViewById(R.id.sum);
            viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.check);
            viewHolder.errorIcon = (ImageView) rowView.findViewById(R.id.errorIcon);
            rowView.setTag(viewHolder); // we have a new row

            // Stores the position's flag as the checkbox tag. Within the adapter, only this line
            // and the recycled-row branch set that tag.
            viewHolder.checkBox.setTag(checkedItems.get(position));

            if (HeadlineListFragment.selectionMode)
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            else
                viewHolder.checkBox.setVisibility(View.INVISIBLE);
        }
        else { // we already have this row in cache
            ((HeadlinesAdapter.ViewHolder)rowView.getTag()).checkBox.setTag(checkedItems.get(position));
        }

        // fill data
        HeadlinesAdapter.ViewHolder holder = (HeadlinesAdapter.ViewHolder) rowView.getTag();
        // A new listener is attached on every bind because it captures this position. Keeping an
        // old listener would make a recycled row update the flag of the item it showed before.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a click arriving after the list has shrunk, when the captured
                // position may no longer have a flag.
                if (position >= checkedItems.size())
                    return;

                checkedItems.set(position, ((CheckBox) v).isChecked());
                // In selection mode the summary counts and sums only checked rows, so each click
                // refreshes it.
                updateSummary();
            }
        });

        // The label shows the item's toString(), whatever its type.
        String s = getItem(position).toString();
        holder.label.setText(s);
        // Clears any error icon left from a previous item in a recycled row. Only invoices with
        // warnings set it again below.
        holder.errorIcon.setImageBitmap(null);

        // Chooses the icon by comparing getStatus() with enum ordinals, in this order.
        // InvoiceStatus and QuoteStatus values are both compared as plain ordinals, so the first
        // branch whose ordinal is equal wins, and a status equal to none of them gets the help
        // icon. Each branch also calls setLabelFor with the document id cast to int.
        if (getItem(position) instanceof Document) {
            if (((Document) getItem(position)).getStatus() == StatusAdapter.InvoiceStatus.NEW.ordinal()) {
                holder.statusIcon.setImageResource(R.drawable.ic_status_important);
                holder.statusIcon.setLabelFor((int)((Document) getItem(position)).getId());
            }
            else if (((Document) getItem(position)).getStatus() == StatusAdapter.InvoiceStatus.SENT.ordinal()) {
                holder.statusIcon.setImageResource(R.drawable.ic_status_time);
                holder.statusIcon.setLabelFor((int)((Document) getItem(position)).getId());
            }
            else if (((Document) getItem(position)).getStatus() == StatusAdapter.InvoiceStatus.PAID.ordinal()) {
                holder.statusIcon.setImageResource(R.drawable.ic_status_paid);
                holder.statusIcon.setLabelFor((int)((Document) getItem(position)).getId());
            }
            else if (((Document) getItem(position)).getStatus() == StatusAdapter.QuoteStatus.ACCEPTED.ordinal()) {
                holder.statusIcon.setImageResource(R.drawable.ic_status_paid);
                holder.statusIcon.setLabelFor((int)((Document) getItem(position)).getId());
            }
            else if (((Document) getItem(position)).getStatus() == StatusAdapter.QuoteStatus.REFUSED.ordinal()) {
                holder.statusIcon.setImageResource(R.drawable.ic_status_cancel);
                holder.statusIcon.setLabelFor((int)((Document) getItem(position)).getId());
            }
            else if (((Document) getItem(position)).getStatus() == StatusAdapter.InvoiceStatus.DELETED.ordinal()) {
                holder.statusIcon.setImageResource(R.drawable.ic_status_cancel);
                holder.statusIcon.setLabelFor((int)((Document) getItem(position)).getId());
            }
            else if (((Document) getItem(position)).getStatus() == StatusAdapter.InvoiceStatus.CHANGES_REQUIRED.ordinal()) {
                holder.statusIcon.setImageResource(R.drawable.ic_status_edit);
                holder.statusIcon.setLabelFor((int)((Document) getItem(position)).getId());
            }
            else if (((Document) getItem(position)).getStatus() == StatusAdapter.InvoiceStatus.PAID_DISCOUNT.ordinal()) {
                holder.statusIcon.setImageResource(R.drawable.ic_status_paid_sconto);
                holder.statusIcon.setLabelFor((int)((Document) getItem(position)).getId());
            }
            else if (((Document) getItem(position)).getStatus() == StatusAdapter.InvoiceStatus.PARTLY_PAID.ordinal()) {
                holder.statusIcon.setImageResource(R.drawable.ic_status_partly_paid);
                holder.statusIcon.setLabelFor((int)((Document) getItem(position)).getId());
            }
            else if (((Document) getItem(position)).getStatus() == StatusAdapter.InvoiceStatus.OVERDUE.ordinal()) {
                holder.statusIcon.setImageResource(R.drawable.ic_status_warning);
                holder.statusIcon.setLabelFor((int)((Document) getItem(position)).getId());
            } else if (((Document) getItem(position)).getStatus() == StatusAdapter.InvoiceStatus.REMINDED1.ordinal()) {
                holder.statusIcon.setImageResource(R.drawable.ic_status_error_1);
                holder.statusIcon.setLabelFor((int) ((Document) getItem(position)).getId());
            } else if (((Document) getItem(position)).getStatus() == StatusAdapter.InvoiceStatus.REMINDED2.ordinal()) {
                holder.statusIcon.setImageResource(R.drawable.ic_status_error_2);
                holder.statusIcon.setLabelFor((int) ((Document) getItem(position)).getId());
            } else if (((Document) getItem(position)).getStatus() == StatusAdapter.InvoiceStatus.REMINDED3.ordinal()) {
                holder.statusIcon.setImageResource(R.drawable.ic_status_error_3);
                holder.statusIcon.setLabelFor((int) ((Document) getItem(position)).getId());
            } else if (((Document) getItem(position)).getStatus() == StatusAdapter.InvoiceStatus.ABANDONED.ordinal()) {
                holder.statusIcon.setImageResource(R.drawable.ic_status_discard);
                holder.statusIcon.setLabelFor((int) ((Document) getItem(position)).getId());
            } else if (((Document) getItem(position)).getStatus() == StatusAdapter.InvoiceStatus.EXAMINING.ordinal()) {
                holder.statusIcon.setImageResource(R.drawable.ic_status_help);
                holder.statusIcon.setLabelFor((int) ((Document) getItem(position)).getId());
            } else if (((Document) getItem(position)).getStatus() == StatusAdapter.InvoiceStatus.CALL.ordinal()) {
                holder.statusIcon.setImageResource(R.drawable.ic_status_call);
                holder.statusIcon.setLabelFor((int) ((Document) getItem(position)).getId());
            } else if (((Document) getItem(position)).getStatus() == StatusAdapter.InvoiceStatus.WRITE.ordinal()) {
                holder.statusIcon.setImageResource(R.drawable.ic_status_email);
                holder.statusIcon.setLabelFor((int) ((Document) getItem(position)).getId());
            }
            else {
                holder.statusIcon.setImageResource(R.drawable.ic_action_help);
                holder.statusIcon.setLabelFor((int)((Document) getItem(position)).getId());
            }

            // Binding a SENT invoice whose due date has passed promotes it to OVERDUE and persists
            // that change. The activity must implement InvoiceEditListener or the cast throws.
            // Displaying a row can therefore write to storage and show a toast.
            if (((Document) getItem(position)).getStatus() == StatusAdapter.InvoiceStatus.SENT.ordinal()) {
                // check if the due date is exceeded and set the state to OVERDUE if needed
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date today = new Date();
                Date dueDate = null;
                try {
                    // An unparseable due date leaves dueDate null, and the OVERDUE check below is
                    // skipped.
                    dueDate = dateFormat.parse(((Document) getItem(position)).getDueDate());
                }
                catch (ParseException e) {
                }

                if (dueDate != null) {
                    // Compares with the current time. A due date earlier than now sets OVERDUE on
                    // this document object, stores the header and shows a toast. After that the
                    // status is no longer SENT, so later binds of the same object skip this block.
                    if (dueDate.compareTo(today) < 0) {
                        Document document = (Document) getItem(position);
                        document.setStatus(StatusAdapter.InvoiceStatus.OVERDUE.ordinal());
                        // Registers the activity as the edit listener on the manager for this
                        // document's type before asking that manager to store the changed header.
                        InvoiceManager.getInstance(activity, document.getType()).setInvoiceEditListener((InvoiceEditListener) activity);
                        InvoiceManager.getInstance(activity, document.getType()).updateInvoiceHeader(document);
                        Toast toast = Toast.makeText(activity, activity.getString(R.string.set_to_overdue), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }

            // invoices with errors get an error icon
            if (((Document) getItem(position)).getType().equals(activity.getResources().getString(R.string.db_invoice))) {
                List<?> errors = InvoiceManager.getWarnings(activity, (Document) getItem(position));
                if (errors.size() > 0)
                    holder.errorIcon.setImageResource(R.drawable.ic_status_error);
            }
            // Both dates are stored as yyyy-MM-dd and shown in the format returned by
            // Document.isoToLocale.
            holder.invoiceDate.setText(Document.isoToLocale(((Document) getItem(position)).getDate(), activity));
            holder.dueDate.setText(Document.isoToLocale(((Document) getItem(position)).getDueDate(), activity));

            // The customer line shows a fixed string when the document's customer id is not found
            // in AddressStore.
            CustomerItem customer = AddressStore.getInstance(activity).getById(((Document) getItem(position)).getCustomerId());
            if (customer != null)
                holder.customer.setText(customer.toString());
            else
                holder.customer.setText(R.string.no_customer_selected);

            // The number of decimals comes from a string preference. A missing key gives "2", and
            // a non-numeric value keeps the default of 2.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            int decimals = 2;
            try {
                decimals = Integer.parseInt(prefs.getString("prefs_prices_decimals", "2"));
            } catch (NumberFormatException e) { /* nop */
            }
            // df is the same object as nf, so the settings below change what nf.format prints.
            NumberFormat nf = NumberFormat.getInstance();
            final DecimalFormat df = (DecimalFormat) nf;
            // With decimals at 2 and grouping off, 1234.5 prints as "1234.50" with the locale's
            // decimal separator. Because the separator is always shown, a decimals value of 0
            // still prints it after the integer part.
            df.setDecimalSeparatorAlwaysShown(true);
            df.setMaximumFractionDigits(decimals);
            df.setMinimumFractionDigits(decimals);
            df.setGroupingUsed(false);
            // Rounds half up before formatting, so with 2 decimals a gross total of 10.005 becomes
            // 10.01.
            BigDecimal grossSum = ((Document) getItem(position)).getGrossTotal().setScale(decimals, BigDecimal.ROUND_HALF_UP);
            holder.sum.setText(nf.format(grossSum));
        }
        else if (getItem(position) instanceof CustomerItem) {
            // An empty contact URI picks the grey group icon, and a non-empty one picks the
            // blue icon.
            if(((CustomerItem)getItem(position)).getContactUri().isEmpty())
                holder.statusIcon.setImageResource(R.drawable.ic_action_group);
            else
                holder.statusIcon.setImageResource(R.drawable.ic_action_group_blue);
            // Clears any label link left from a document row in a recycled view. The dates and the
            // sum are blanked for the same reason.
            holder.statusIcon.setLabelFor(View.NO_ID);
            holder.invoiceDate.setText("");
            holder.dueDate.setText("");
            holder.sum.setText("");
            // Builds "postal code, city, second postal code", skipping empty parts together with
            // their spaces. Code "12345", city "Town" and an empty second code give "12345 Town".
            holder.customer.setText((((CustomerItem)getItem(position)).getPostalCode().isEmpty() ? "" : ((CustomerItem)getItem(position)).getPostalCode()  + " ") +
                                    (((CustomerItem)getItem(position)).getCity().isEmpty() ? "" : ((CustomerItem)getItem(position)).getCity()) +
                                    (((CustomerItem)getItem(position)).getPostalCode2().isEmpty() ? "" : " " + ((CustomerItem)getItem(position)).getPostalCode2()));
        }
        else if (getItem(position) instanceof Article) {
            // Uses the same decimals preference as documents, but applies it only when the
            // locale's NumberFormat is a DecimalFormat. Otherwise the price is printed with that
            // format's own defaults.
            NumberFormat nf = NumberFormat.getInstance();
            if(nf instanceof DecimalFormat) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                int decimals = 2;
                try {
                    decimals = Integer.parseInt(prefs.getString("prefs_prices_decimals", "2"));
                } catch (NumberFormatException e) { /* nop */
                }
                final DecimalFormat df = (DecimalFormat) nf;
                df.setDecimalSeparatorAlwaysShown(true);
                df.setMaximumFractionDigits(decimals);
                df.setMinimumFractionDigits(decimals);
                df.setGroupingUsed(false);
            }

            // The price goes in the sum column and the article's unit on the customer line.
            String price = nf.format(((Article) getItem(position)).getPrice());
            holder.statusIcon.setImageResource(R.drawable.ic_action_labels);
            holder.statusIcon.setLabelFor(View.NO_ID);
            holder.invoiceDate.setText("");
            holder.dueDate.setText("");
            holder.sum.setText(price);
            holder.customer.setText(((Article)getItem(position)).getUnit());
        }
        else if (getItem(position) instanceof TextBlock) {
            // Text blocks show their description on the customer line, with the dates and the sum
            // blanked.
            holder.statusIcon.setImageResource(R.drawable.ic_action_view_as_list);
            holder.statusIcon.setLabelFor(View.NO_ID);
            holder.invoiceDate.setText("");
            holder.dueDate.setText("");
            holder.sum.setText("");
            holder.customer.setText((((TextBlock)getItem(position)).getDescription()));
        }
        else {
            // Fallback for items of any other type: a generic icon and empty detail fields.
            holder.statusIcon.setImageResource(R.drawable.ic_action_flash_on);
            holder.invoiceDate.setText("");
            holder.dueDate.setText("");
            holder.customer.setText("");
            holder.sum.setText("");
        }

        // The check state and visibility are set on every bind because the row may be recycled
        // from another position. Visibility follows HeadlineListFragment.selectionMode.
        holder.checkBox.setChecked(checkedItems.get(position));
        if(HeadlineListFragment.selectionMode)
            holder.checkBox.setVisibility(View.VISIBLE);
        else
            holder.checkBox.setVisibility(View.INVISIBLE);

        return rowView;
    }

    /**
     * Sets every flag to false but keeps the list's size, so positions stay aligned with the
     * current items.
     */
    public void clearChecked() {
        for(int i = 0; i < checkedItems.size(); i++)
            checkedItems.set(i, false);
    }


    /**
     * Resets the hit text appended to the summary. performFiltering rewrites it only for non-empty
     * searches, and the summary shows the old text until updateSummary runs again.
     */
    public void clearMatchedFields() {
        matchedFields = "";
    }

    /**
     * Collects the items at checked positions through getItem(i), so the result is right only
     * while checkedItems lines up with the current item order. It returns an empty list when
     * nothing is checked.
     */
    @SuppressWarnings("unchecked")
    public List<T> getCheckedItems() {
        List<T> list = new ArrayList<T>();

        for(int i = 0; i < checkedItems.size(); i++) {
            if(checkedItems.get(i))
                list.add(getItem(i));
        }
        return list;
    }

    /**
     * Recomputes the row count, the hasX flags and, for documents, the net, tax and gross sums. It
     * then builds the summary text and hands it to summaryListener. In selection mode only checked
     * rows are counted; otherwise every visible row is.
     */
    public void updateSummary() {
        NumberFormat nf = NumberFormat.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        int decimals = 2;
        try {
            decimals = Integer.parseInt(prefs.getString("prefs_prices_decimals", "2"));
        } catch (NumberFormatException e) { /* nop */
        }
        // The decimals setting is applied to the formatter only when the locale's NumberFormat is
        // a DecimalFormat.
        if(nf instanceof DecimalFormat) {
            final DecimalFormat df = (DecimalFormat) nf;
            df.setDecimalSeparatorAlwaysShown(true);
            df.setMaximumFractionDigits(decimals);
            df.setMinimumFractionDigits(decimals);
            df.setGroupingUsed(false);
        }
        BigDecimal nettoSum = new BigDecimal("0.00", MathContext.UNLIMITED);
        BigDecimal taxSum = new BigDecimal("0.00", MathContext.UNLIMITED);
        BigDecimal bruttoSum = new BigDecimal("0.00", MathContext.UNLIMITED);
        int count = 0;
        // The flags are reset before counting so that values from an earlier list cannot survive
        // into sortItems.
        hasInvoices = false;
        hasQuotes = false;
        hasCustomers = false;
        hasArticles = false;
        hasTextBlocks = false;
        for(int i = 0; i < getCount(); i++) {
            // Outside selection mode every row counts; inside it, only rows whose flag is true.
            if(!checkedItems.get(i) && HeadlineListFragment.selectionMode)
                continue;

            count++;

            if(getItem(i) instanceof Document) {
                // A document counts as an invoice when its type equals R.string.db_invoice, and as
                // a quote otherwise.
                if(((Document) getItem(i)).getType().equals(activity.getString(R.string.db_invoice))) {
                    hasInvoices = true;
                }
                else {
                    hasQuotes = true;
                }

                // Each amount is rounded to the chosen decimals before it is added, so a total is
                // the sum of rounded values. Two net amounts of 0.005 at 2 decimals round to 0.01
                // each and add up to 0.02.
                nettoSum = nettoSum.add(((Document) getItem(i)).getNetTotal().setScale(decimals, BigDecimal.ROUND_HALF_UP));
                taxSum = taxSum.add(((Document) getItem(i)).getTaxTotal().setScale(decimals, BigDecimal.ROUND_HALF_UP));
                bruttoSum = bruttoSum.add(((Document) getItem(i)).getGrossTotal().setScale(decimals, BigDecimal.ROUND_HALF_UP));
            }
            else if(getItem(i) instanceof CustomerItem) {
                hasCustomers = true;
            }
            else if(getItem(i) instanceof Article) {
                hasArticles = true;
            }
            else if(getItem(i) instanceof TextBlock) {
                hasTextBlocks = true;
            }
        }

        // Only the first kind present decides the text, checked in the order documents, customers,
        // articles, text blocks. When invoices and quotes are mixed, the count is labelled as
        // invoices.
        summary = "";
        if(hasInvoices || hasQuotes) {
            String netto = nf.format(nettoSum.setScale(decimals, BigDecimal.ROUND_HALF_UP));
            String tax = nf.format(taxSum.setScale(decimals, BigDecimal.ROUND_HALF_UP));
            String brutto = nf.format(bruttoSum.setScale(decimals, BigDecimal.ROUND_HALF_UP));

            // The first line holds the count label, the R.string.selected text in selection mode,
            // the kind with its count, then matchedFields. The second line holds the net, tax and
            // gross sums.
            summary += activity.getString(R.string.count) + (HeadlineListFragment.selectionMode ? " " + activity.getString(R.string.selected) : "") + " " + (hasInvoices ? activity.getString(R.string.invoices) + ": " + count  : activity.getString(R.string.quotes) + ": " + count ) + matchedFields + "\n";
            summary +=  activity.getString(R.string.sums) + " " + activity.getString(R.string.netto) + ": " + netto + "  " + activity.getString(R.string.tax) + ": " + tax + "  " + activity.getString(R.string.brutto) + ": " + brutto;
        }
        else if(hasCustomers) {
            summary += activity.getString(R.string.count) + (HeadlineListFragment.selectionMode ? " " + activity.getString(R.string.selected) : "") + " " + activity.getString(R.string.customers) + ": " + count  + matchedFields;
        }
        else if(hasArticles) {
            summary += activity.getString(R.string.count) + (HeadlineListFragment.selectionMode ? " " + activity.getString(R.string.selected) : "") + " " + activity.getString(R.string.articles) + ": " + count  + matchedFields;
        }
        else if(hasTextBlocks) {
            summary += activity.getString(R.string.count) + (HeadlineListFragment.selectionMode ? " " + activity.getString(R.string.selected) : "") + " " + activity.getString(R.string.textBlocks) + ": " + count  + matchedFields;
        }

        // The listener also receives the empty summary built when no row is counted.
        if (summaryListener != null)
            summaryListener.onSummaryChanged(summary);
    }

    /**
     * Sets one flag without refreshing the summary, since updateSummary is not called here. The
     * position must be below checkedItems.size().
     */
    public void setChecked(int position, boolean b) {
        checkedItems.set(position, b);
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setSummaryListener(SummaryListener summaryListener) {
        this.summaryListener = summaryListener;
    }

    /**
     * Sorts the visible items with the comparator chosen by the integer preference for the list's
     * kind. A value without a matching branch leaves the order unchanged, and checkedItems is not
     * reordered along with the items.
     */
    public void sortItems() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The hasX flags come from the last updateSummary. Quotes are tested before invoices, so a
        // list holding both uses prefs_sort_quotes.
        if(hasQuotes) {
            // The default of 1 sorts by number descending when no preference is stored.
            // prefs.getInt expects the value to have been saved as an int.
            int sort = prefs.getInt("prefs_sort_quotes", 1);
            if (sort == 0) { // CustomerItem Number ASC
                sort(new InvoiceNumberAscComparator());
            }
            if (sort == 1) { // CustomerItem Number DESC
                sort(new InvoiceNumberDescComparator());
            }
            if (sort == 2) { // Date ASC
                sort(new InvoiceDateAscComparator());
            }
            if (sort == 3) { // Date DESC
                sort(new InvoiceDateDescComparator());
            }
            if (sort == 4) { // Due Date ASC
                sort(new DueDateAscComparator());
            }
            if (sort == 5) { // Due Date DESC
                sort(new DueDateDescComparator());
            }
            if (sort == 6) { // Amount ASC
                sort(new AmountAscComparator());
            }
            if (sort == 7) { // Amount DESC
                sort(new AmountDescComparator());
            }
            if (sort == 8) { // Customer ASC
                sort(new CustomerAscComparator());
            }
            if (sort == 9) { // Customer DESC
                sort(new CustomerDescComparator());
            }
            if (sort == 10) {
                sort(new StatusOrderComparator()); // Sort By Status
            }
        }
        else if(hasInvoices) {
            int sort = prefs.getInt("prefs_sort_invoices", 1);
            if (sort == 0) { // CustomerItem Number ASC
                sort(new InvoiceNumberAscComparator());
            }
            if (sort == 1) { // CustomerItem Number DESC
                sort(new InvoiceNumberDescComparator());
            }
            if (sort == 2) { // Date ASC
                sort(new InvoiceDateAscComparator());
            }
            if (sort == 3) { // Date DESC
                sort(new InvoiceDateDescComparator());
            }
            if (sort == 4) { // Due Date ASC
                sort(new DueDateAscComparator());
            }
            if (sort == 5) { // Due Date DESC
                sort(new DueDateDescComparator());
            }
            if (sort == 6) { // Amount ASC
                sort(new AmountAscComparator());
            }
            if (sort == 7) { // Amount DESC
                sort(new AmountDescComparator());
            }
            if (sort == 8) { // Customer ASC
                sort(new CustomerAscComparator());
            }
            if (sort == 9) { // Customer DESC
                sort(new CustomerDescComparator());
            }
            if (sort == 10) {
                sort(new StatusOrderComparator()); // Sort By Status
            }
        }
        else if(hasCustomers) {
            // Customers default to 0, which is id ascending.
            int sort = prefs.getInt("prefs_sort_customers", 0);
            if (sort == 0) { // Id ASC
                sort(new CustomerIdAscComparator());
            }
            if (sort == 1) { // Id DESC
                sort(new CustomerIdDescComparator());
            }
            if (sort == 2) { // Name ASC
                sort(new CustomerDisplayNameAscComparator());
            }
            if (sort == 3) { // Name DESC
                sort(new CustomerDisplayNameDescComparator());
            }
        }
        else if(hasArticles) {
            // Articles default to 0, which is article id ascending.
            int sort = prefs.getInt("prefs_sort_articles", 0);
            if (sort == 0) { // Article Id ASC
                sort(new ArticleIdAscComparator());
            }
            if (sort == 1) { // Article Id DESC
                sort(new ArticleIdDescComparator());
            }
            if (sort == 2) { // Name ASC
                sort(new ArticleNameAscComparator());
            }
            if (sort == 3) { // Name DESC
                sort(new ArticleNameDescComparator());
            }
        }
        else if(hasTextBlocks) {
            // Text blocks default to 0, which is number ascending; values 4 and 5 sort by
            // description.
            int sort = prefs.getInt("prefs_sort_textblocks", 0);
            if (sort == 0) { // Text block Id ASC
                sort(new TextBlockIdAscComparator());
            }
            if (sort == 1) { // Text block Id DESC
                sort(new TextBlockIdDescComparator());
            }
            if (sort == 2) { // Name ASC
                sort(new TextBlockNameAscComparator());
            }
            if (sort == 3) { // Name DESC
                sort(new TextBlockNameDescComparator());
            }
            if (sort == 4) { // Text ASC
                sort(new TextBlockTextAscComparator());
            }
            if (sort == 5) { // Text DESC
                sort(new TextBlockTextDescComparator());
            }
        }
    }

    /**
     * Receives the text from updateSummary on every run, including an empty string.
     */
    public interface SummaryListener {
        void onSummaryChanged(String text);
    }

    /**
     * Non-static, like the other comparators here; CustomerAscComparator and StatusOrderComparator
     * reach the adapter's activity and statusOrder through that link. Numbers are compared as
     * strings, character by character, so "10" sorts before "9". Pairs that are not both documents
     * compare as equal.
     */
    public class InvoiceNumberAscComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof Document && rhs instanceof Document) {
                Document d1 = (Document) lhs;
                Document d2 = (Document) rhs;
                return d1.getNumber().compareTo(d2.getNumber());
            }
            return 0;
        }
    }

    /**
     * Swaps the operands of the ascending comparison to give descending order.
     */
    public class InvoiceNumberDescComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof Document && rhs instanceof Document) {
                Document d1 = (Document) lhs;
                Document d2 = (Document) rhs;
                return d2.getNumber().compareTo(d1.getNumber());
            }
            return 0;
        }
    }

    /**
     * Compares the stored yyyy-MM-dd strings. Year, month and day are fixed-width and appear in
     * that order, so string order matches date order.
     */
    public class InvoiceDateAscComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof Document && rhs instanceof Document) {
                Document d1 = (Document) lhs;
                Document d2 = (Document) rhs;
                return d1.getDate().compareTo(d2.getDate());
            }
            return 0;
        }
    }

    public class InvoiceDateDescComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof Document && rhs instanceof Document) {
                Document d1 = (Document) lhs;
                Document d2 = (Document) rhs;
                return d2.getDate().compareTo(d1.getDate());
            }
            return 0;
        }
    }

    /**
     * Same string comparison, applied to the due date.
     */
    public class DueDateAscComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof Document && rhs instanceof Document) {
                Document d1 = (Document) lhs;
                Document d2 = (Document) rhs;
                return d1.getDueDate().compareTo(d2.getDueDate());
            }
            return 0;
        }
    }

    public class DueDateDescComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof Document && rhs instanceof Document) {
                Document d1 = (Document) lhs;
                Document d2 = (Document) rhs;
                return d2.getDueDate().compareTo(d1.getDueDate());
            }
            return 0;
        }
    }

    /**
     * BigDecimal.compareTo ignores scale, so gross totals of 1.0 and 1.00 compare as equal.
     */
    public class AmountAscComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof Document && rhs instanceof Document) {
                Document d1 = (Document) lhs;
                Document d2 = (Document) rhs;
                return d1.getGrossTotal().compareTo(d2.getGrossTotal());
            }
            return 0;
        }
    }

    public class AmountDescComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof Document && rhs instanceof Document) {
                Document d1 = (Document) lhs;
                Document d2 = (Document) rhs;
                return d2.getGrossTotal().compareTo(d1.getGrossTotal());
            }
            return 0;
        }
    }
    
    /**
     * Sorts by each customer's toString(), looking both customers up in AddressStore on every
     * comparison. If either customer is missing, the pair compares as equal.
     */
    public class CustomerAscComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof Document && rhs instanceof Document) {
                Document d1 = (Document) lhs;
                Document d2 = (Document) rhs;
                CustomerItem c1 = AddressStore.getInstance(activity).getById(d1.getCustomerId());
                CustomerItem c2 = AddressStore.getInstance(activity).getById(d2.getCustomerId());
                if(c1 != null && c2 != null)
                    return c1.toString().compareTo(c2.toString());
            }
            return 0;
        }
    }
    
    public class CustomerDescComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof Document && rhs instanceof Document) {
                Document d1 = (Document) lhs;
                Document d2 = (Document) rhs;
                CustomerItem c1 = AddressStore.getInstance(activity).getById(d1.getCustomerId());
                CustomerItem c2 = AddressStore.getInstance(activity).getById(d2.getCustomerId());
                if(c1 != null && c2 != null)
                    return c2.toString().compareTo(c1.toString());
            }
            return 0;
        }
    }
    
    /**
     * The ranks come from statusOrder, so this sort puts OVERDUE first and DELETED last. The Long
     * rank values are compared, not the status ordinals.
     */
    public class StatusOrderComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof Document && rhs instanceof Document) {
                Document d1 = (Document) lhs;
                Document d2 = (Document) rhs;
                // This throws NullPointerException if either status has no entry in
                // statusOrder.
                return statusOrder.get(d1.getStatus()).compareTo(statusOrder.get(d2.getStatus()));
            }
            return 0;
        }
    }

    /**
     * Customer ids are compared as strings with String.compareTo.
     */
    public class CustomerIdAscComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof CustomerItem && rhs instanceof CustomerItem) {
                CustomerItem c1 = (CustomerItem) lhs;
                CustomerItem c2 = (CustomerItem) rhs;
                return c1.getCustomerId().compareTo(c2.getCustomerId());
            }
            return 0;
        }
    }

    public class CustomerIdDescComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof CustomerItem && rhs instanceof CustomerItem) {
                CustomerItem c1 = (CustomerItem) lhs;
                CustomerItem c2 = (CustomerItem) rhs;
                return c2.getCustomerId().compareTo(c1.getCustomerId());
            }
            return 0;
        }
    }

    /**
     * The display name is the company when it is set, else "last first". An empty company with
     * last name "Doe" and first name "Jane" gives "Doe Jane", which then sorts among company names
     * by plain string order.
     */
    public class CustomerDisplayNameAscComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof CustomerItem && rhs instanceof CustomerItem) {
                CustomerItem c1 = (CustomerItem) lhs;
                CustomerItem c2 = (CustomerItem) rhs;
                String name1 = (c1.getCompany().isEmpty()) ? c1.getLastName() + " " + c1.getFirstName() : c1.getCompany();
                String name2 = (c2.getCompany().isEmpty()) ? c2.getLastName() + " " + c2.getFirstName() : c2.getCompany();
                return name1.compareTo(name2);
            }
            return 0;
        }
    }

    /**
     * Uses the same display name with the operands swapped.
     */
    public class CustomerDisplayNameDescComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof CustomerItem && rhs instanceof CustomerItem) {
                CustomerItem c1 = (CustomerItem) lhs;
                CustomerItem c2 = (CustomerItem) rhs;
                String name1 = (c1.getCompany().isEmpty()) ? c1.getLastName() + " " + c1.getFirstName() : c1.getCompany();
                String name2 = (c2.getCompany().isEmpty()) ? c2.getLastName() + " " + c2.getFirstName() : c2.getCompany();
                return name2.compareTo(name1);
            }
            return 0;
        }
    }

    //------------------------------------- Article list sort comparators ---------------------------------------------------

    public class ArticleIdAscComparator implements Comparator {
        /**
         * Article ids are compared as strings; pairs that are not both articles compare as equal.
         */
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof Article && rhs instanceof Article) {
                Article a1 = (Article) lhs;
                Article a2 = (Article) rhs;
                return a1.getArticleId().compareTo(a2.getArticleId());
            }
            return 0;
        }
    }

    public class ArticleIdDescComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof Article && rhs instanceof Article) {
                Article a1 = (Article) lhs;
                Article a2 = (Article) rhs;
                return a2.getArticleId().compareTo(a1.getArticleId());
            }
            return 0;
        }
    }

    /**
     * Names are ordered with case-sensitive String.compareTo, so capitals sort before lower case
     * and "Zinc" comes before "apple".
     */
    public class ArticleNameAscComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof Article && rhs instanceof Article) {
                Article a1 = (Article) lhs;
                Article a2 = (Article) rhs;
                return a1.getName().compareTo(a2.getName());
            }
            return 0;
        }
    }

    public class ArticleNameDescComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof Article && rhs instanceof Article) {
                Article a1 = (Article) lhs;
                Article a2 = (Article) rhs;
                return a2.getName().compareTo(a1.getName());
            }
            return 0;
        }
    }

    //------------------------------------ Text block list sort comparators -------------------------------------------------

    public class TextBlockIdAscComparator implements Comparator {
        /**
         * Text block numbers are compared as strings; other pairs compare as equal.
         */
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof TextBlock && rhs instanceof TextBlock) {
                TextBlock t1 = (TextBlock) lhs;
                TextBlock t2 = (TextBlock) rhs;
                return t1.getNumber().compareTo(t2.getNumber());
            }
            return 0;
        }
    }

    public class TextBlockIdDescComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof TextBlock && rhs instanceof TextBlock) {
                TextBlock t1 = (TextBlock) lhs;
                TextBlock t2 = (TextBlock) rhs;
                return t2.getNumber().compareTo(t1.getNumber());
            }
            return 0;
        }
    }

    public class TextBlockNameAscComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof TextBlock && rhs instanceof TextBlock) {
                TextBlock t1 = (TextBlock) lhs;
                TextBlock t2 = (TextBlock) rhs;
                return t1.getName().compareTo(t2.getName());
            }
            return 0;
        }
    }

    public class TextBlockNameDescComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof TextBlock && rhs instanceof TextBlock) {
                TextBlock t1 = (TextBlock) lhs;
                TextBlock t2 = (TextBlock) rhs;
                return t2.getName().compareTo(t1.getName());
            }
            return 0;
        }
    }

    /**
     * Sorts by the full description text with String.compareTo.
     */
    public class TextBlockTextAscComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof TextBlock && rhs instanceof TextBlock) {
                TextBlock t1 = (TextBlock) lhs;
                TextBlock t2 = (TextBlock) rhs;
                return t1.getDescription().compareTo(t2.getDescription());
            }
            return 0;
        }
    }

    public class TextBlockTextDescComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if(lhs instanceof TextBlock && rhs instanceof TextBlock) {
                TextBlock t1 = (TextBlock) lhs;
                TextBlock t2 = (TextBlock) rhs;
                return t2.getDescription().compareTo(t1.getDescription());
            }
            return 0;
        }
    }
}
