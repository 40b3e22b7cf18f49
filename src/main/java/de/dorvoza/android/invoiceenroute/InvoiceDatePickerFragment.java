/*
 * Shows a date picker dialog that starts at the date already in the invoice form. The chosen date
 * is kept in static fields shared by every instance, then passed to a static
 * DateSelectionListener. On API levels 16 to 20 the dialog is built without a date-set listener
 * and gets its own OK and Cancel buttons. OK reads the picker and reaches onDateSet through the
 * static dateSetListener, which onAttach sets and onDetach clears. setListener must be called
 * before a date is chosen, since onDateSet calls the listener directly.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class InvoiceDatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    /**
     * Static, so the one listener set through setListener serves every instance.
     */
    static DateSelectionListener listener;

    /**
     * Route used by the legacy OK button; set in onAttach, null after onDetach.
     */
    private static DatePickerDialog.OnDateSetListener dateSetListener;
    /**
     * Read once when the class loads; the selection holds this date until onDateSet replaces it.
     */
    final static Calendar today = Calendar.getInstance();
    private static int selectedYear = today.get(Calendar.YEAR);
    private static int selectedMonth = today.get(Calendar.MONTH);
    private static int selectedDay = today.get(Calendar.DAY_OF_MONTH);

    /** On legacy pickers the dialog gets no listener; its own buttons report the date instead. */
    private InvoiceDatePickerFragment dialogListenerOrNull() {
        if (isLegacyPicker()){
            return null;
        }
        return this;
    }

    /**
     * True for API levels 16 through 20, the releases that get the custom buttons in
     * onCreateDialog.
     */
    private static boolean isLegacyPicker() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Formats the last selected date, or the class-load date if none was chosen, in the device
     * locale's date format.
     */
    public String formatSelectedDate(Context context) {
        Calendar cal = new GregorianCalendar(selectedYear, selectedMonth, selectedDay);
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        return dateFormat.format(cal.getTime());
    }

    public void setListener(DateSelectionListener dateSelectionListener) {
        listener = dateSelectionListener;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        dateSetListener = this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Start from the date shown in the form, or from the current date

        String currentDateString = (String) ((TextView) this.getActivity().findViewById(R.id.setInvoiceDate)).getText();
        Calendar calendar = Calendar.getInstance();
        // If parsing fails, the stack trace is printed and the picker opens at today's date.
        if (currentDateString != null) {
            try {
                Date curDate = DateFormat.getDateFormat(getActivity()).parse(currentDateString);
                System.out.println(curDate);
                calendar.setTime(curDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it

        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), dialogListenerOrNull(), year, month, day);

        dialog.setTitle(R.string.setInvoiceDate);

        // The dialog has no listener here, so these buttons are the only way a chosen date reaches
        // onDateSet.
        if (isLegacyPicker()) {
            dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    DatePicker datePicker = dialog.getDatePicker();
                    dateSetListener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                }
            });
            dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog12, int which) {
                    // Nothing to do on cancel.
                }
            });
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Month arrives zero-based (March is 2) and is stored and forwarded unchanged.
        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;
        listener.onDateSelected(year, month, day);
    }

    @Override
    public void onDetach() {
        dateSetListener = null;
        super.onDetach();
    }
}
