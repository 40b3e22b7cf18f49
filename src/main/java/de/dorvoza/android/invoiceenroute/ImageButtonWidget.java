/*
 * ImageButton subclass that can be built from code with only a Context.
 */
package de.dorvoza.android.invoiceenroute;

import android.content.Context;
import android.widget.ImageButton;

public class ImageButtonWidget extends ImageButton {
    public ImageButtonWidget(Context context) {
        super(context);
    }
}
