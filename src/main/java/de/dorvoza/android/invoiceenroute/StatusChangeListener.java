/*
 * Reacts to a pick in the status list dialog by storing the chosen position on the invoice, and
 * for invoices put into a paid state it then chains a date picker and a paid-sum dialog. Each step
 * fetches the invoice again from InvoiceManager by the id held in labelView's labelFor, changes
 * it, notifies the context as an InvoiceEditListener and saves it, so the context must implement
 * InvoiceEditListener. The order is fixed: the status is saved first, then the paid date, and last the
 * amount entered in two fields goes into the paid amount.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.GregorianCalendar;

/**
 * One instance serves one status dialog and holds everything the nested callbacks need, because
 * those callbacks run later on the UI thread, after onClick has returned.
 */
class StatusChangeListener implements DialogInterface.OnClickListener
{
    final InvoiceEnRoute activity;
    final StatusAdapter adapter;
    final Context context;
    final String documentType;
    /**
     * Its labelFor value is the key passed to InvoiceManager.getInvoiceById at every step, so it must
     * keep pointing at the same invoice while the dialogs are open.
     */
    final View labelView;
    /**
     * The single character shown between the whole-number field and the decimals field of the
     * paid-sum dialog.
     */
    final char currency;

    StatusChangeListener(InvoiceEnRoute activity, StatusAdapter adapter, Context ctx, String documentType, View v,
            char currency)
    {
        this.activity = activity;
        this.adapter = adapter;
        this.context = ctx;
        this.documentType = documentType;
        this.labelView = v;
        this.currency = currency;
    }

    /**
     * pos is the index of the tapped row and is compared directly with InvoiceStatus.Status
     * ordinals, so the order of the list must match the order of the enum.
     */
    @Override
    public void onClick(DialogInterface dialog, final int pos)
    {
        final Context ctx = this.context;
        Document invoice = InvoiceManager.getInstance(ctx, this.documentType).getInvoiceById(labelView.getLabelFor());
        // The status index itself is handed to setStatus before the invoice is saved.
        invoice.setStatus(pos);
        InvoiceManager.getInstance(ctx, this.documentType).setInvoiceEditListener((InvoiceEditListener) ctx);
        InvoiceManager.getInstance(ctx, this.documentType).updateInvoiceHeader(invoice);
        // Only documents whose title equals the invoice database string go on to the payment
        // steps, and only for the PAID, PARTLY_PAID and PAID_DISCOUNT ordinals. Quotes and other
        // statuses stop after the save above.
        if ((invoice.getType().equals(activity.getString(R.string.db_invoice))) && (
            (pos == StatusAdapter.InvoiceStatus.PAID.ordinal()) || (pos == StatusAdapter.InvoiceStatus.PARTLY_PAID.ordinal()) || (pos == StatusAdapter.InvoiceStatus.PAID_DISCOUNT.ordinal())))
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The date callback is set up here, before the activity is asked to show the
                    // picker below.
                    new DatePickerFragment().setListener(new DateSetCallback()
                    {
                        @Override
                        public void onDateChosen(int year, int month, int day)
                        {
                            // GregorianCalendar counts months from zero, so month 0 is January and
                            // the picker must deliver the month in that form.
                            GregorianCalendar chosenDate = new GregorianCalendar(year, month, day);
                            // The date is formatted with the device's short date pattern and then
                            // passed through Document.localeToIso with the same context before it
                            // is stored.
                            String date = DateFormat.getDateFormat(ctx).format(chosenDate.getTime());
                            // The picker is looked up by its tag and dismissed with state loss
                            // allowed, so closing it does not fail if the activity state has
                            // already been saved.
                            Fragment frag = activity.getFragmentManager().findFragmentByTag("paidDatePicker");
                            if (null != frag)
                            {
                                ((DatePickerFragment) frag).dismissAllowingStateLoss();
                            }
                            activity.getFragmentManager().enableDebugLogging(true);
                            Document invoice = InvoiceManager.getInstance(ctx, documentType)
                                    .getInvoiceById(labelView.getLabelFor());
                            // The paid date is written into the freshly fetched invoice.
                            invoice.setPaidDate(Document.localeToIso(date, ctx));
                            InvoiceManager.getInstance(ctx, documentType).setInvoiceEditListener((InvoiceEditListener) ctx);
                            InvoiceManager.getInstance(ctx, documentType).updateInvoiceHeader(invoice);
                            // The amount dialog is built only after the date has been saved, so
                            // both earlier changes are already stored before the sum is asked for.
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    android.app.AlertDialog.Builder subAlert = new AlertDialog.Builder(ctx);
                                    subAlert.setTitle(activity.getString(R.string.paid_sum));
                                    // Widths are converted from dp by InvoiceEnRoute.dpToPx: 120
                                    // for the whole-number field and 70 for the decimals field.
                                    LayoutParams layoutParams = new LayoutParams(InvoiceEnRoute.dpToPx(120),
                                            LayoutParams.WRAP_CONTENT);
                                    final EditText input = new EditText(ctx);
                                    input.setHint(R.string.hint_amount);
                                    input.setSingleLine();
                                    input.setGravity(Gravity.RIGHT);
                                    input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                                    // The number class without a decimal flag accepts digits only,
                                    // which is why the amount is split into a whole part and a
                                    // decimal part around the currency sign.
                                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    input.setLayoutParams(layoutParams);
                                    TextView currencyText = new TextView(ctx);
                                    currencyText.setText(String.valueOf(currency));
                                    layoutParams = new LayoutParams(InvoiceEnRoute.dpToPx(70),
                                            LayoutParams.WRAP_CONTENT);
                                    final EditText tail = new EditText(ctx);
                                    tail.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    tail.setHint(R.string.hint_decimal);
                                    tail.setSingleLine();
                                    tail.setGravity(Gravity.LEFT);
                                    tail.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                    tail.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    tail.setLayoutParams(layoutParams);
                                    LinearLayout horizontalContainer = new LinearLayout(ctx);
                                    horizontalContainer.setOrientation(LinearLayout.HORIZONTAL);
                                    horizontalContainer.addView(input);
                                    horizontalContainer.addView(currencyText);
                                    horizontalContainer.addView(tail);
                                    subAlert.setView(horizontalContainer);
                                    // The invoice is fetched again so the prefill uses the gross
                                    // total of the invoice as it was saved above.
                                    Document inv = InvoiceManager.getInstance(ctx, documentType)
                                            .getInvoiceById(labelView.getLabelFor());
                                    String prec = PreferenceManager.getDefaultSharedPreferences(ctx)
                                            .getString("prefs_prices_decimals", "2");
                                    // The decimals preference is stored as a string and defaults
                                    // to "2"; a value that is not a number makes parseInt throw
                                    // here.
                                    int precInt = Integer.parseInt(prec);
                                    // A gross total of 123.456 with 2 decimals becomes 123.46.
                                    BigDecimal num = inv.getGrossTotal().setScale(precInt, BigDecimal.ROUND_HALF_UP);
                                    // intValue drops the fraction, so for 123.46 the whole-number
                                    // field shows 123.
                                    input.setText(String.valueOf(num.intValue()));
                                    NumberFormat formatter = NumberFormat.getInstance();
                                    // Only a DecimalFormat can be told to show exactly precInt
                                    // fraction digits, with the separator always shown and no
                                    // grouping; any other formatter keeps the locale defaults.
                                    if (formatter instanceof DecimalFormat)
                                    {
                                        DecimalFormat df = (DecimalFormat) formatter;
                                        df.setDecimalSeparatorAlwaysShown(true);
                                        df.setMaximumFractionDigits(precInt);
                                        df.setMinimumFractionDigits(precInt);
                                        df.setGroupingUsed(false);
                                    }
                                    // The remainder by one keeps only the fraction, which is 0.46
                                    // for 123.46.
                                    BigDecimal decimals = num.remainder(BigDecimal.ONE);
                                    String formatted = formatter.format(decimals.setScale(precInt, BigDecimal.ROUND_HALF_UP));
                                    // Cutting off two characters removes the leading zero and the
                                    // locale's separator, so "0.46" or "0,46" becomes "46". With 0
                                    // decimals the text "0." becomes empty.
                                    if (formatted.length() >= 2)
                                        formatted = formatted.substring(2);
                                    else if (formatted.equals("0"))
                                        formatted = "";
                                    tail.setText(formatted);
                                    // The positive button stores the entered sum. The negative
                                    // button below has no listener and only closes the dialog,
                                    // leaving the invoice unchanged.
                                    subAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            Document inv = InvoiceManager.getInstance(ctx, documentType)
                                                    .getInvoiceById(labelView.getLabelFor());
                                            // Empty fields fall back to 0 and 00, so leaving both
                                            // fields empty stores 0.00.
                                            String head = input.getText().toString();
                                            if (head.isEmpty())
                                                head = "0";
                                            String fract = tail.getText().toString();
                                            if (fract.isEmpty())
                                                fract = "00";
                                            // The parts are joined with a dot because BigDecimal's
                                            // string constructor expects a dot whatever the
                                            // locale: 123 and 46 give 123.46. A tail of 5 gives
                                            // 123.5, because the digits are read as written.
                                            BigDecimal paidAmount = new BigDecimal(head + "." + fract);
                                            // The paid sum is stored through setPaidAmount; then
                                            // listeners are notified and the invoice is saved, as
                                            // in the earlier steps.
                                            inv.setPaidAmount(paidAmount);
                                            InvoiceManager.getInstance(ctx, documentType).setInvoiceEditListener((InvoiceEditListener) ctx);
                                            InvoiceManager.getInstance(ctx, documentType).updateInvoiceHeader(inv);
                                        }
                                    });
                                    subAlert.setNegativeButton(android.R.string.no, null);
                                    AlertDialog subDialog = subAlert.create();
                                    subDialog.show();
                                }
                            });
                        }
                    });
                    activity.showPaidDatePickerDialog(null);
                }
            });
        }
    }
}
