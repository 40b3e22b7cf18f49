/*
 * Adapts a list of SkuDetails to rows showing an icon, title, price and description. getView
 * inflates a row only when no recycled view is given, caches the row's child views in a ViewHolder
 * stored as its tag, and then fills them from the item at that position.
 */
package de.dorvoza.android.invoiceenroute;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.dorvoza.android.invoiceenroute.billing.SkuDetails;

public class PurchaseItemAdapter extends ArrayAdapter<SkuDetails> {
    public PurchaseItemAdapter(Context context, int textViewId) {
        super(context, textViewId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        // A recycled row already carries its ViewHolder tag, so findViewById runs only once per
        // inflated row.
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.activity_purchase_item, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView
                    .findViewById(R.id.image);
            viewHolder.titleView = (TextView) convertView
                    .findViewById(R.id.title);
            viewHolder.priceView = (TextView) convertView
                    .findViewById(R.id.price);
            viewHolder.descriptionView = (TextView) convertView
                    .findViewById(R.id.description);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        SkuDetails item = getItem(position);

        if(item != null) {
            // Items with an empty title show only the description: the icon, title and price are
            // hidden, and the icon is cleared so a recycled row keeps no old image.
            if(!item.getTitle().isEmpty()) {
                viewHolder.imageView.setImageResource(android.R.drawable.btn_star_big_on);
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.titleView.setVisibility(View.VISIBLE);
                viewHolder.priceView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imageView.setImageBitmap(null);
                viewHolder.imageView.setVisibility(View.GONE);
                viewHolder.titleView.setVisibility(View.GONE);
                viewHolder.priceView.setVisibility(View.GONE);
            }
            // The texts are set even for hidden views, so a recycled row never shows an earlier
            // item's title or price once it is visible again.
            viewHolder.titleView.setText(item.getTitle());
            viewHolder.priceView.setText(item.getPrice());
            viewHolder.descriptionView.setText(item.getDescription());
        }

        return convertView;
    }

    /**
     * A static nested class, so the holders keep no reference to the adapter.
     */
    static class ViewHolder {
        protected ImageView imageView;
        protected TextView titleView;
        protected TextView priceView;
        protected TextView descriptionView;
    }
}
