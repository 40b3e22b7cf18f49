/*
 * Keeps one shared SQLiteOpenHelper for the invoice database, which getInstance builds on first
 * use. onCreate sets up a fresh database: it creates seven tables and their indexes, then runs the
 * seed rows from DatabaseScripts. onUpgrade brings an older database up to version 57 by replaying
 * only the steps between the stored version and 57. onOpen turns on foreign key checks each time a
 * connection opens. After that, invoiceitem and invoicetextblock rows must point to an existing
 * invoice _id.
 */
package de.dorvoza.android.invoiceenroute;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

public class InvoiceDatabase extends SQLiteOpenHelper {

    private static InvoiceDatabase instance;

    private InvoiceDatabase(Context context) {
        // Version 57 is the target of onUpgrade. New installs run onCreate and skip onUpgrade, so
        // any schema change needs the same edit in both places.
        super(context, "Invoice.db", null, 57);
    }

    /**
     * The context is used only when a new helper is built, so later calls get the existing
     * instance whatever context they pass.
     */
    public static synchronized InvoiceDatabase getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new InvoiceDatabase(context);
            } catch (SQLiteException e) {
                // If construction throws SQLiteException, instance stays null and null is
                // returned, so the next call tries again. The toast appears only when the message
                // reports a downgrade, meaning the stored database is newer than version 57.
                if (e.getMessage().startsWith("Can't downgrade database from version ")) {
                    Toast.makeText(context, context.getResources().getString(R.string.db_is_newer_than_app), Toast.LENGTH_LONG).show();
                }
            }
        }
        return instance;
    }

    public static synchronized void clearInstance() {
        instance = null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String createAddress = "CREATE TABLE address (_id INTEGER PRIMARY KEY,customer_id TEXT,company TEXT,addition TEXT,salutation TEXT,title TEXT,name TEXT,firstname TEXT,street TEXT,plz TEXT,plz2 TEXT,city TEXT,phone TEXT,fax TEXT,email TEXT,country TEXT,payment_term INTEGER,demo TEXT,address_sync_label TEXT,email_sync_label TEXT,phone_sync_label TEXT,uri TEXT,fax_sync_label TEXT,flags INTEGER )";
        db.execSQL(createAddress);

        String createInvoice = "CREATE TABLE invoice (_id INTEGER PRIMARY KEY,type TEXT,invoice_id TEXT,invoice_date TEXT,invoicetext TEXT,invoicetext2 TEXT,filename TEXT,status INTEGER,due_date TEXT,paid_date TEXT,supply_date TEXT,sum_net TEXT,sum_tax TEXT,sum_gross TEXT,paid TEXT,tax TEXT,customer_id TEXT,demo TEXT )";
        db.execSQL(createInvoice);

        String createInvoiceItem = "CREATE TABLE invoiceitem (_id INTEGER PRIMARY KEY,name TEXT,article_id TEXT,description TEXT,invoice_id INTEGER,count TEXT,price TEXT,tax TEXT,unit TEXT,demo TEXT,FOREIGN KEY (invoice_id) REFERENCES invoice (_id) )";
        db.execSQL(createInvoiceItem);

        String createArticle = "CREATE TABLE article (_id INTEGER PRIMARY KEY,article_id TEXT,name TEXT,unit TEXT,price TEXT,tax TEXT,demo TEXT,description TEXT )";
        db.execSQL(createArticle);

        String createTextBlock = "CREATE TABLE textblock (_id INTEGER PRIMARY KEY,textblock_id TEXT,name TEXT,demo TEXT,blocktext TEXT )";
        db.execSQL(createTextBlock);

        String createInvoiceTextBlock = "CREATE TABLE invoicetextblock (_id INTEGER PRIMARY KEY,invoice_id INTEGER,textblock_id TEXT,name TEXT,demo TEXT,blocktext TEXT,FOREIGN KEY (invoice_id) REFERENCES invoice (_id) )";
        db.execSQL(createInvoiceTextBlock);

        db.execSQL("CREATE TABLE timetracking (_id INTEGER PRIMARY KEY,project TEXT )");

        // These are the same seven indexes that the version 57 upgrade step adds, so new and
        // upgraded databases end up with the same set.
        db.execSQL("CREATE INDEX address_idx ON address (demo)");
        db.execSQL("CREATE INDEX article_idx ON article (demo)");
        db.execSQL("CREATE INDEX invoice_idx1 ON invoice (demo)");
        db.execSQL("CREATE INDEX invoice_idx2 ON invoice (type)");
        db.execSQL("CREATE INDEX textblock_idx ON textblock (demo)");

        db.execSQL("CREATE INDEX invoiceitem_idx ON invoiceitem (invoice_id)");
        db.execSQL("CREATE INDEX invoicetextblock_idx ON invoicetextblock (invoice_id)");

        // Seed rows run only once every table exists. The helper calls onOpen, which enables
        // foreign keys, after onCreate, so invoiceitem rows inserted before their invoice rows are
        // not rejected here.
        for (String row : DatabaseScripts.articleRows) {
            db.execSQL(row);
        }

        for (String row : DatabaseScripts.addressRows) {
            db.execSQL(row);
        }

        for (String row : DatabaseScripts.invoiceItemRows) {
            db.execSQL(row);
        }

        for (String row : DatabaseScripts.invoiceRows) {
            db.execSQL(row);
        }

        for (String row : DatabaseScripts.textBlockRows) {
            db.execSQL(row);
        }

        for (String row : DatabaseScripts.invoiceTextBlockRows) {
            db.execSQL(row);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // SQLite keeps this setting per connection, so it has to be set on every open.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Each block is one version step and runs when that step lies between oldVersion and
        // newVersion, in ascending order. For example, going from 53 to 57 skips this block and
        // runs the fax, text block and index blocks.
        if (oldVersion <= 52 && newVersion >= 53) {
            for (String stmt : DatabaseScripts.addressUpgrade) {
                db.execSQL(stmt);
            }
        }

        if (oldVersion <= 53 && newVersion >= 54) {
            for (String stmt : DatabaseScripts.addressFaxUpgrade) {
                db.execSQL(stmt);
            }
        }

        if (oldVersion <= 54 && newVersion >= 55) {
            String createTextBlock = "CREATE TABLE textblock (_id INTEGER PRIMARY KEY,textblock_id TEXT,name TEXT,demo TEXT,blocktext TEXT )";
            db.execSQL(createTextBlock);

            String createInvoiceTextBlock = "CREATE TABLE invoicetextblock (_id INTEGER PRIMARY KEY,invoice_id INTEGER,textblock_id TEXT,name TEXT,demo TEXT,blocktext TEXT,FOREIGN KEY (invoice_id) REFERENCES invoice (_id) )";
            db.execSQL(createInvoiceTextBlock);

            for (String stmt : DatabaseScripts.textBlockRows) {
                db.execSQL(stmt);
            }
            for (String stmt : DatabaseScripts.invoiceTextBlockRows) {
                db.execSQL(stmt);
            }

        }

        // No step exists between 55 and 56, so a database at 55 or 56 gets only these indexes
        // here.
        if (oldVersion <=56 && newVersion >=57) {
            db.execSQL("CREATE INDEX address_idx ON address (demo)");
            db.execSQL("CREATE INDEX article_idx ON article (demo)");
            db.execSQL("CREATE INDEX invoice_idx1 ON invoice (demo)");
            db.execSQL("CREATE INDEX invoice_idx2 ON invoice (type)");
            db.execSQL("CREATE INDEX textblock_idx ON textblock (demo)");

            db.execSQL("CREATE INDEX invoiceitem_idx ON invoiceitem (invoice_id)");
            db.execSQL("CREATE INDEX invoicetextblock_idx ON invoicetextblock (invoice_id)");
        }
    }
}
