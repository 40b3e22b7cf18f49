/*
 * Shows a date picker dialog prefilled from the activity's paid-date text and passes the chosen
 * date to the static DateSetCallback. On SDK 16 to 20 the dialog gets no date listener; its own OK
 * button reads the picker and calls onDateSet on the attached fragment instead, and Cancel drops
 * the choice. The listener is shared by all instances and must be set before a date is chosen.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment
               implements DatePickerDialog.OnDateSetListener {


    static DateSetCallback listener;
    /**
     * Set in onAttach and cleared in onDetach; the legacy OK button reaches onDateSet through it.
     */
    private static DatePickerDialog.OnDateSetListener attachedFragment ;
    private DatePickerFragment getDialogIfNeeded() {
        return isLegacyPlatform() ? null : this;
    }

    /** Is this platform with legacy date picker? (handcrafted OK/Cancel buttons instead integrated) */
    private static boolean isLegacyPlatform(){
        int aVersion = Build.VERSION.SDK_INT;
        return aVersion>=Build.VERSION_CODES.JELLY_BEAN && aVersion <Build.VERSION_CODES.LOLLIPOP;
    }

    static DatePickerFragment newInstance() {
        return new DatePickerFragment();
    }

    public void setListener(DateSetCallback listener) {
        DatePickerFragment.listener= listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity ==null) return;
        DatePickerFragment.attachedFragment = (DatePickerFragment)this;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TextView paidDateView = (TextView)getActivity().findViewById(R.id.setPaidDate);
            // Start with the shown paid date, else the current date
        setRetainInstance(true);
        // A missing view yields an empty string, which fails to parse, so the calendar keeps the
        // current date.
        String dateString = paidDateView!=null? String.valueOf(paidDateView.getText()) :"";
        Calendar c = Calendar.getInstance();
        if (dateString!=null) {
            Date initialDate;
            try {
                // Parsed with the activity's locale date format; text in any other format leaves
                // the current date.
                initialDate = DateFormat.getDateFormat(getActivity()).parse(dateString);
                System.out.println(initialDate);
                c.setTime(initialDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        int year = c.get(Calendar.YEAR);
        // Calendar months start at 0, so January is 0, which is also what the dialog expects.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);


        // Create a new instance of DatePickerDialog and return it
        final DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                getDialogIfNeeded(),
                year, month, day);
        dialog.setTitle(R.string.setPaidDate);
        if (isLegacyPlatform()) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE
                    , getActivity().getString(android.R.string.ok)
                    , new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    DatePicker datePicker = dialog.getDatePicker();
                    attachedFragment.onDateSet(
                            datePicker
                            , datePicker.getYear()
                            , datePicker.getMonth()
                            , datePicker.getDayOfMonth()
                    );
                }
            });

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE
                    , getActivity().getString(android.R.string.cancel)
                    , new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Nothing. Just discard date
                }
            });
        }
        return dialog;
    }


    /**
     * The month arrives zero-based from the picker and is passed on unchanged.
     */
    public void onDateSet(DatePicker view, int year, int month, int day) {
        listener.onDateChosen(year, month, day);
    }

    @Override
    public void onDetach() {
        DatePickerFragment.attachedFragment = null;
        super.onDetach();
    }

}
