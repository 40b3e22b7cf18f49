/*
 * Spinner subclass built from code, passing a null attribute set to Spinner.
 */
package de.dorvoza.android.invoiceenroute;

import android.content.Context;
import android.widget.Spinner;

public class SpinnerWidget extends Spinner {
    public SpinnerWidget(Context context) {
        super(context, null);
    }
}
