/*
 * ArrayAdapter that draws every status row, both in the closed spinner and in its drop-down, from
 * a status_row layout holding a label and an icon. statusType picks the label array: 0 for quotes,
 * 1 for invoices, and any other value for the empty array. The row's position indexes that array
 * directly, so the adapter's item count must not exceed the array's length. Icons are chosen by
 * comparing each label with localized status strings, so in every locale the array entries must
 * match those strings exactly.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class StatusAdapter<T> extends ArrayAdapter<T> {
	private final Activity activity;
	private int statusType;

	/**
	 * Resource is passed to the ArrayAdapter constructor after the status_row layout; statusType
	 * is stored for getStatusView.
	 */
	public StatusAdapter(Activity activity, int Resource, int statusType) {
		super(activity, R.layout.status_row, Resource);
		this.activity = activity;
		this.statusType = statusType;
	}

	public enum InvoiceStatus {
		NEW, SENT, OVERDUE, CHANGES_REQUIRED, CALL, WRITE, EXAMINING, ABANDONED, DELETED, PAID, PAID_DISCOUNT, PARTLY_PAID, REMINDED1, REMINDED2, REMINDED3
	}

	public enum QuoteStatus {
		NEW, SENT, OVERDUE, CHANGES_REQUIRED, CALL, WRITE, EXAMINING, ABANDONED, REFUSED, ACCEPTED
	}

	/**
	 * Loads the label array afresh on every call and inflates a new row without reusing
	 * convertView.
	 */
	public View getStatusView(int position, View convertView, ViewGroup parent) {
		String[] status_array;
		if (statusType == 0) {
			status_array = activity.getResources().getStringArray(
					R.array.status_array_quote);
		} else if (statusType == 1) {
			status_array = activity.getResources().getStringArray(
					R.array.status_array_invoice);
		} else {
			status_array = activity.getResources().getStringArray(
					R.array.status_array_empty);
		}
		View row = activity.getLayoutInflater().inflate(
				R.layout.status_row, null);
		TextView statusTxt = (TextView) row.findViewById(R.id.status_text);
		statusTxt.setText(status_array[position]);
		ImageView statusImg = (ImageView) row.findViewById(R.id.status_icon);
		// The icon is matched by displayed text: for example, a label equal to
		// getString(R.string.paid) gets the paid icon, and accepted shares that icon, while
		// refused and deleted share the cancel icon.
		if (status_array[position].equals(activity.getString(R.string.neu))) {
			statusImg.setImageResource(R.drawable.ic_status_important);
		} else if (status_array[position].equals(activity
				.getString(R.string.sent))) {
			statusImg.setImageResource(R.drawable.ic_status_time);
		} else if (status_array[position].equals(activity
				.getString(R.string.paid))) {
			statusImg.setImageResource(R.drawable.ic_status_paid);
		} else if (status_array[position].equals(activity
				.getString(R.string.accepted))) {
			statusImg.setImageResource(R.drawable.ic_status_paid);
		} else if (status_array[position].equals(activity
				.getString(R.string.refused))) {
			statusImg.setImageResource(R.drawable.ic_status_cancel);
		} else if (status_array[position].equals(activity
				.getString(R.string.deleted))) {
			statusImg.setImageResource(R.drawable.ic_status_cancel);
		} else if (status_array[position].equals(activity
				.getString(R.string.changes_required))) {
			statusImg.setImageResource(R.drawable.ic_status_edit);
		} else if (status_array[position].equals(activity
				.getString(R.string.paid_discount))) {
			statusImg.setImageResource(R.drawable.ic_status_paid_sconto);
		} else if (status_array[position].equals(activity
				.getString(R.string.partly_paid))) {
			statusImg.setImageResource(R.drawable.ic_status_partly_paid);
		} else if (status_array[position].equals(activity
				.getString(R.string.overdue))) {
			statusImg.setImageResource(R.drawable.ic_status_warning);
		} else if (status_array[position].equals(activity
				.getString(R.string.reminded1))) {
			statusImg.setImageResource(R.drawable.ic_status_error_1);
		} else if (status_array[position].equals(activity
				.getString(R.string.reminded2))) {
			statusImg.setImageResource(R.drawable.ic_status_error_2);
		} else if (status_array[position].equals(activity
				.getString(R.string.reminded3))) {
			statusImg.setImageResource(R.drawable.ic_status_error_3);
		} else if (status_array[position].equals(activity
				.getString(R.string.abandoned))) {
			statusImg.setImageResource(R.drawable.ic_status_discard);
		} else if (status_array[position].equals(activity
				.getString(R.string.examining))) {
			statusImg.setImageResource(R.drawable.ic_status_help);
		} else if (status_array[position].equals(activity
				.getString(R.string.call))) {
			statusImg.setImageResource(R.drawable.ic_status_call);
		} else if (status_array[position].equals(activity
				.getString(R.string.write))) {
			statusImg.setImageResource(R.drawable.ic_status_email);
		} else {
			// Any label matching none of the strings above gets the generic help icon.
			statusImg.setImageResource(R.drawable.ic_action_help);
		}
		return row;
	}

	/**
	 * The drop-down and the closed spinner both use getStatusView, so the two look the same.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getStatusView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getStatusView(position, convertView, parent);
	}
}
