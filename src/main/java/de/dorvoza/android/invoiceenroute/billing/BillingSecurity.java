package de.dorvoza.android.invoiceenroute.billing;

/**
 * App-wide state shared between screens: the backup password, whether the backup screens hold
 * back their toasts, and whether the open document is locked for editing by its status.
 */
public class BillingSecurity {

    private static BillingSecurity instance;

    /**
     * The password of an encrypted backup; never null.
     */
    public String password = "";
    public boolean suppressToast;
    /**
     * Set while the open document's status allows no editing (anything but NEW or
     * CHANGES_REQUIRED).
     */
    public boolean editingLocked;

    public static synchronized BillingSecurity getInstance() {
        if (instance == null) {
            instance = new BillingSecurity();
        }
        return instance;
    }
}
