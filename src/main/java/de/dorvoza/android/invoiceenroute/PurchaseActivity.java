/*
 * Lists purchasable items passed in by the caller and returns the one the user taps. The caller
 * puts a serialized ArrayList of SkuDetails under "inventory". onCreate fills the adapter from it,
 * and onStart attaches the adapter to the list, with this activity as the click handler and single
 * choice. Tapping an item whose type is not "text" sends its sku back under "result" with
 * RESULT_OK and closes the screen.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import de.dorvoza.android.invoiceenroute.billing.SkuDetails;

public class PurchaseActivity extends Activity implements AdapterView.OnItemClickListener
{
    /**
     * Starts empty, so the adapter gets no items when the intent carries no extras.
     */
    ArrayList<SkuDetails> inventory = new ArrayList<>();
    PurchaseItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_list);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                inventory = (ArrayList<SkuDetails>)extras.getSerializable("inventory");
                boolean hasPremium = extras.getBoolean("hasPremium");
                boolean hasMonthly = extras.getBoolean("hasSubscriptionMonthly");
                boolean hasYearly = extras.getBoolean("hasSubscriptionYearly");
            }
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
        adapter = new PurchaseItemAdapter(this, R.layout.activity_purchase_item);
        adapter.addAll(inventory);
    }

    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        SkuDetails detail = this.adapter.getItem(pos);
        // Rows of type text only carry information; tapping them returns nothing and the screen
        // stays open.
        if (!detail.getType().equals("text")) {
            Intent intent = new Intent();
            intent.putExtra("result", detail.getSku());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onStart()
    {
        super.onStart();
        ListView skuList = (ListView) findViewById(R.id.skulist);
        skuList.setAdapter(this.adapter);
        skuList.setOnItemClickListener(this);
        skuList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    }

}
