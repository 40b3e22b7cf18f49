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

/**
 * Date picker for the due date. The last picked date is kept in static fields, so it survives new
 * instances of this dialog.
 */
public class DueDateDialog extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	private static DatePickerDialog.OnDateSetListener dateSetListener;
	static final Calendar calendar = Calendar.getInstance();
	private static int year = calendar.get(Calendar.YEAR);
	private static int month = calendar.get(Calendar.MONTH);
	private static int day = calendar.get(Calendar.DAY_OF_MONTH);
	/**
	 * Receives the date picked in this dialog.
	 */
	static DueDateListener dueDateListener;

	/**
	 * Returns 'null' or 'this' depending on whether the dialog fragment is
	 * used as the picker's listener. On API 16 to 20 the dialog's own buttons
	 * deliver the date instead.
	 * 
	 * @return @null or @this depending on the API level
	 */
	private DueDateDialog dialogIfSupported() {
		return (isLegacyApi()) ? null : this;
	}

	/**
	 * True on API 16 to 20, where the custom OK button delivers the date.
	 */
	private static boolean isLegacyApi() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
	}

	/**
	 * Formats the last selected date, today by default, plus an offset in
	 * days.
	 * 
	 * @param ctx
	 *            context providing the user's date format
	 * @param offset
	 *            days to add
	 * @return The date in the user selected date format.
	 */
	public String formatDateOffset(Context ctx, int offset) {
		// Calendar months are zero-based, as the picker reports them. Example: day 30, offset 5
		// rolls over into the next month.
		Calendar mCalendar = new GregorianCalendar(year, month, day);
		mCalendar.add(Calendar.DAY_OF_MONTH, offset);
		final java.text.DateFormat dateFormat = DateFormat.getDateFormat(ctx);
		return dateFormat.format(mCalendar.getTime());
	}

	public void setDueDateListener(DueDateListener dueDateListener) {
		DueDateDialog.dueDateListener = dueDateListener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The static reference lets the legacy OK button reach the attached fragment.
		dateSetListener = this;
	}

	@Override
	public void onDetach() {
		dateSetListener = null;
		super.onDetach();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the date shown in the view, or today, as the default date in the picker
		TextView dd = (TextView) getActivity().findViewById(R.id.setDueDate);
		// The cast assumes the view holds a plain String; formatted text would throw.
		String dueDateText = (String) dd.getText();
		final DatePickerDialog datePickerDialog;
		Calendar cal = Calendar.getInstance();
		if (dueDateText != null) {
			java.text.DateFormat dateFormat = DateFormat
					.getDateFormat(getActivity());
			try {
				Date dueDate = dateFormat.parse(dueDateText);
				System.out.println(dueDate);
				cal.setTime(dueDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH);
		int d = cal.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		datePickerDialog = new DatePickerDialog(getActivity(),
				dialogIfSupported(), y, m, d);
		datePickerDialog.setTitle(R.string.setDueDate);
		if (isLegacyApi()) {
			datePickerDialog.setButton(Dialog.BUTTON_POSITIVE, getActivity()
					.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DatePicker date = datePickerDialog.getDatePicker();
							// Throws if the fragment was detached, because onDetach clears
							// dateSetListener.
							dateSetListener.onDateSet(date, date.getYear(),
									date.getMonth(), date.getDayOfMonth());
						}
					});
			datePickerDialog.setButton(Dialog.BUTTON_NEGATIVE, getActivity()
					.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
		return datePickerDialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		DueDateDialog.year = year;
		DueDateDialog.month = month;
		DueDateDialog.day = day;
		// Throws if no listener was set.
		dueDateListener.onDueDateSet(year, month, day);
	}
}
