/*
 * Keeps an in-memory copy of the article table and runs each database read, insert, update and
 * delete in an AsyncTask: doInBackground does the SQLite work, and onPostExecute shows a toast and
 * calls the static listeners on the main thread. One instance is shared through getInstance; reset
 * only drops that instance, while the caches and listeners are static and remain. A full load
 * keeps only rows whose demo column equals the demo language when demo mode is on, or is empty
 * when it is off. Saves write the same tag, so each mode sees only its own articles.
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ArticleStore {

    private Context context;
    private InvoiceDatabase database;

    /**
     * Both caches are static and outlive reset(); articles holds the last full load, articlesById
     * may also hold single loads and saves. The save and delete tasks change articlesById off the
     * main thread, hence the concurrent map.
     */
    private static List<Article> articles = new ArrayList<>();
    private static Map<Long,Article> articlesById = new ConcurrentHashMap<>();
    static ArticleStore instance = null;
    static RefreshListener loadCompleteListener = null;
    static DocumentReadyListener reloadListener = null;
    static InvoiceDeleteListener saveListener = null;
    static IdCallback updateListener = null;
    /**
     * When set, the next completed load reports onArticlesLoaded instead of onRefresh, then clears
     * the flag.
     */
    static boolean reloadPending = false;
    static DataReadyListener dataReadyListener = null;


    private ArticleStore(Context context) {
        this.context = context;
        database = InvoiceDatabase.getInstance(context);
    }

    /**
     * Not synchronized; the context given on the first call after a reset is kept for every later
     * call, including toasts and preference reads.
     */
    public static ArticleStore getInstance(Context context) {
        if (instance==null) {
            instance = new ArticleStore(context);
        }
        return instance;
    }

    public static RefreshListener getLoadCompleteListener() {
        return loadCompleteListener;
    }

    public static DocumentReadyListener getReloadListener() {
        return reloadListener;
    }

    public static IdCallback getUpdateListener() {
        return updateListener;
    }

    /**
     * Only the instance is dropped; both caches and all listeners stay, so the next instance sees
     * the same articles and callbacks.
     */
    public static synchronized void reset() {
        instance = null;
    }

    /* Callbacks for GUI */
    public interface DataReadyListener {
        void onDataReady();
    }

    public void deleteArticles(List<Article> a) {
        DeleteArticlesTask sa = new DeleteArticlesTask();
        sa.execute(a);

    }

    /**
     * Scans the values of articlesById rather than the list, so articles cached by single loads or
     * saves are found too. With duplicate article ids the map's iteration order decides which one
     * is returned, and null comes back if none matches.
     */
    public Article findByArticleId(String aId) {
        Iterator<Article> it = articlesById.values().iterator();
        while (it.hasNext()) {
            Article a = it.next();
            if (a.getArticleId().equals(aId)) return a;
        }
        return null;
    }

    /**
     * Returns only cached articles; an id not yet loaded gives null rather than a database read,
     * so loadArticle or loadAllArticles must have finished first.
     */
    public Article getArticle(long id) {
        return articlesById.get(id);
    }

    /**
     * The returned list is the shared static one that each full load clears and refills in place,
     * so callers holding it see the new contents.
     */
    public List<Article> getArticles() {
        return articles;
    }

    /**
     * The id -1 tells LoadArticlesTask to load every article of the current demo mode and to
     * replace both caches.
     */
    public void loadAllArticles() {
        LoadArticlesTask tax = new LoadArticlesTask();
        tax.execute(-1L);
    }

    /**
     * A single load adds or replaces that one article in articlesById and leaves the articles list
     * unchanged; it is not filtered by demo mode.
     */
    public void loadArticle(long id) {
        LoadArticlesTask tax = new LoadArticlesTask();
        tax.execute(id);
    }

    public void setLoadCompleteListener(RefreshListener listener) {
        loadCompleteListener = listener;
    }


    public void setReloadListener(DocumentReadyListener listener) {
        reloadListener = listener;
    }

    public void setDataReadyListener(DataReadyListener listener){
        dataReadyListener = listener;
    }

    public void setReloadPending(boolean pending){
        reloadPending = pending;
    }

    public void setUpdateListener(IdCallback listener) {
        updateListener = listener;
    }

    public void setSaveListener(InvoiceDeleteListener listener) {
        saveListener = listener;
    }


    /**
     * An article with a negative id is inserted and gets its new row id; any other article is
     * updated in place.
     */
    public void saveArticle(Article customer) {
        SaveArticleTask task = new SaveArticleTask();
        task.execute(customer);
    }



    private class DeleteArticlesTask extends AsyncTask<List<Article>, Void, Long> {
        /**
         * Written in doInBackground and read in onPostExecute: 0 means success, -1 means the
         * database is newer than the app, and -2 means any other open failure.
         */
        int status = 0;

        protected Long doInBackground(List<Article>... v) {
            SQLiteDatabase db;
            try {
                db = database.getWritableDatabase();
            } catch (SQLiteException s) {
                // Only this message prefix marks the downgrade case; any other failure to open the
                // database counts as -2.
                if (s.getMessage().startsWith("Can't downgrade database from version ")) {
                    status = -1;
                } else {
                    status = -2;
                }
                return -1L;
            }
            long deletedItems = 0L;
            // Only the first list passed to execute is used.
            List<Article> tbd = v[0];
            for (Article item : tbd) {
                // Each article is deleted by its row id; an unsaved article with id -1 matches no
                // row.
                String where = "_id=" + item.getId();
                int result = db.delete("article", where, null);
                // Removed from the cache whether or not a row was deleted, but the articles list
                // still holds it until the reload below.
                articlesById.remove(item.getId());
                // Counts only rows actually removed: deleting three articles of which one is
                // already gone reports 2.
                if (result == 1) {
                    deletedItems++;
                }
            }
            return deletedItems;
        }

        protected void onPostExecute(Long count) {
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

                String msg = count + " ";
                // Exactly one uses the singular text; 0 and more than one use the plural, e.g. "0
                // " followed by articles_deleted.
                if (count == 1L) {
                    msg += context.getResources().getString(R.string.article_deleted);
                } else {
                    msg += context.getResources().getString(R.string.articles_deleted);
                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

                // The full load also refills the articles list and notifies the load listeners.
                loadAllArticles();  // Clean up copies in memory
            }
        }
    }

    public class LoadArticlesTask extends AsyncTask<Long, Void, List<Article>> {

        /**
         * Keeps the requested id for onPostExecute, which needs it to choose between replacing and
         * merging the caches; inside the cursor loop a local of the same name shadows it.
         */
        long articleId;
        int status = 0;

        protected List<Article> doInBackground(Long... v) {
            articleId = v[0];
            SQLiteDatabase db;
            // Load DemoMode Parameters
            SharedPreferences savedValues = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // Demo mode counts as on when the preference was never set, and the demo language
            // falls back to the device language.
            boolean demoMode = savedValues.getBoolean("prefs_demo", true);
            String demoContext = savedValues.getString("prefs_demo_lang",
                    Locale.getDefault().getLanguage());

            final String[] projection = {
                    "_id",
                    "article_id",
                    "name",
                    "unit",
                    "price",
                    "tax",
                    "description"
            };
            String selection = "";
            String[] selectionArgs = {""};

            // With id -1 the query is "demo=?" with the language or an empty string as argument;
            // otherwise it is "_id = ?", e.g. id 42 becomes the argument "42".
            if (articleId == -1) {
                if (demoMode == false) {
                    selectionArgs[0] = "";
                } else {
                    selectionArgs[0] = demoContext;
                }
                selection = "demo=?";
            } else {
                selectionArgs[0] = String.valueOf(articleId);
                selection = "_id = ?";
            }
            try {
                db = database.getReadableDatabase();
            } catch (SQLiteException e1) {
                if (e1.getMessage().startsWith("Can't downgrade database from version ")) {
                    status = -1; // "DB newer than App!";
                } else {
                    status = -2;
                }
                // onPostExecute reads the list only when status is 0, so this null is never used;
                // for -2 it shows nothing.
                return null;
            }
            List<Article> articles = new ArrayList<>();

            // Sorted by name, which sets the order of the articles list.
            Cursor cursor =
                    db.query("article",
                            projection,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            "name");
            while (cursor.moveToNext()) {
                Article article = new Article();

                long id =
                        cursor.getLong(
                                cursor.getColumnIndexOrThrow("_id")
                        );
                article.setId(id);

                String articleId =
                        cursor.getString(
                                cursor.getColumnIndexOrThrow("article_id")
                        );
                article.setArticleId(articleId);

                String name =
                        cursor.getString(
                                cursor.getColumnIndexOrThrow("name")
                        );
                article.setName(name);

                String unit =
                        cursor.getString(
                                cursor.getColumnIndexOrThrow("unit")
                        );
                article.setUnit(unit);

                // Price and tax are stored as text and parsed back into BigDecimal with their
                // scale kept: "19.90" comes back with two decimals, unlike "19.9".
                String stringPrice = cursor.getString(cursor.getColumnIndexOrThrow("price"));
                BigDecimal price = new BigDecimal(stringPrice);
                article.setPrice(price);

                String stringTax = cursor.getString(cursor.getColumnIndexOrThrow("tax"));
                BigDecimal tax = new BigDecimal(stringTax);
                article.setTax(tax);

                String description =
                        cursor.getString(
                                cursor.getColumnIndexOrThrow("description")
                        );
                article.setDescription(description);

                articles.add(article);
            }
            cursor.close();
            return articles;
        }


        protected void onPostExecute(List<Article> objects) {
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
                // Update the cached article collections
                if (articleId == -1) {
                    // A full load empties and refills the static list and map, so an article
                    // cached by an earlier single load is dropped unless this query returns it
                    // again.
                    ArticleStore.articles.clear();
                    ArticleStore.articles.addAll(objects);
                    ArticleStore.articlesById.clear();
                }
                // Each loaded article replaces any cached one with the same row id, so a single
                // load refreshes just that entry.
                for (Article a : objects) {
                    ArticleStore.articlesById.put(a.getId(), a);
                }
                // Called on every successful load, before either the reload listener or the
                // refresh listener.
                if (dataReadyListener != null) {
                    dataReadyListener.onDataReady();
                }
                if (reloadPending == true) {
                    if (reloadListener != null) {
                        reloadListener.onArticlesLoaded();
                    }
                    reloadPending = false;
                } else {
                    if (loadCompleteListener != null) {
                        loadCompleteListener.onRefresh();
                    }
                }
            }
        }
    }

    private class SaveArticleTask extends AsyncTask<Article, Void, Long> {
        int status = 0;

        protected Long doInBackground(Article... v) {
            SQLiteDatabase db;
            // Result values: the new row id after an insert, -2 after an update of exactly one
            // row, and -1 for failure, which also sets status to -2.
            long id = -1;
            try {
                db = database.getWritableDatabase();
            } catch (SQLiteException e1) {
                if (e1.getMessage().startsWith("Can't downgrade database from version ")) {
                    status = -1;
                } else {
                    status = -2;
                }
                return -1L;
            }

            Article article = v[0];

            ContentValues values = new ContentValues();
            values.put("article_id", article.getArticleId());
            values.put("name", article.getName());
            values.put("unit", article.getUnit());
            // Their toString text is what LoadArticlesTask parses back into BigDecimal.
            values.put("price", article.getPrice().toString());
            values.put("tax", article.getTax().toString());
            values.put("description", article.getDescription());

            // Load DemoMode Parameters
            SharedPreferences savedValues = PreferenceManager
                    .getDefaultSharedPreferences(context);
            boolean demoMode = savedValues.getBoolean("prefs_demo", true);
            String demoContext = savedValues.getString("prefs_demo_lang",
                    Locale.getDefault().getLanguage());
            // The demo tag written here is what a full load filters on, so an article saved in
            // demo mode is not listed once demo mode is off.
            if (demoMode==true) {
                values.put("demo", demoContext);
            } else {
                values.put("demo", "");
            }


            // Also cached under its prior id; a new article moves from its negative id to its row
            // id.
            articlesById.put(article.getId(), article);

            // When insert fails it returns -1, so the article is then cached and kept under id -1
            // and status becomes -2.
            if (article.getId()<0) {
                id = db.insert("article", null, values);
                articlesById.remove(article.getId());
                article.setId(id);
                articlesById.put(article.getId(), article);
            } else {
                // An update that matches no row, e.g. because the row was deleted, leaves id at -1
                // and is reported as a save error.
                int count = db.update("article",
                        values,
                        "_id="+article.getId(),
                        null);
                if (count==1) {
                    id = -2L;
                }
            }
            if (id == -1) {
                status = -2;
            }
            return id;
        }

        /**
         * arg is the new row id or -2, and the listeners are called only when status is 0.
         */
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
                String msg = context.getResources().getString(R.string.article_saved);
                Toast.makeText(context,
                        msg,
                        Toast.LENGTH_SHORT).show();
                if (saveListener!=null) {
                    try {
                        // Both listeners get the same value: new id or -2. Their exceptions are
                        // ignored so one cannot stop the other.
                        saveListener.onSaved(arg);
                    } catch (Exception e) {
                        // Ignore
                    }
                }
                if (updateListener!=null) {
                    try {
                        updateListener.onArticleSaved(arg);
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
        }

    }

}
