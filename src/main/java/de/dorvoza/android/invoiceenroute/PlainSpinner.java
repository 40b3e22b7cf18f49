/*
 * A Spinner made from a Context alone, with no attribute set.
 */
package de.dorvoza.android.invoiceenroute;

import android.content.Context;
import android.widget.Spinner;

public class PlainSpinner extends Spinner
{
    public PlainSpinner(Context context)
    {
        super(context, null);
    }

}
