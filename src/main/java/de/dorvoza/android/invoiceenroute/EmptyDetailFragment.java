/*
 * Fills a fragment with a summary of either invoices or quotes, chosen by a layout resource id
 * passed in the "form" argument. onAttach decides between single-pane and two-pane display,
 * onCreate restores the layout id, onCreateView shows that layout, and onActivityCreated registers
 * the fragment as InvoiceManager's loaded listener before asking it to load the matching database.
 * When loading completes, onComplete calls updateSummary, which uses formType to pick the invoice
 * or quote method. That method walks every document, adds up BigDecimal amounts and writes them
 * into TextViews looked up on the activity. The layout id survives recreation through the saved
 * state under the same "form" key.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements Callback so the invoice manager can report a finished load. Both fields are set in
 * lifecycle callbacks: onAttach runs before onCreate, and both run before onCreateView reads the
 * fields.
 */
public class EmptyDetailFragment extends Fragment implements Callback {

	/**
	 * Set in onAttach from the has_two_panes boolean resource. It decides whether onCreateView
	 * replaces the activity's whole content or inflates into the given container.
	 */
	boolean singlePane = true;
	/**
	 * Layout resource id of the form to show. The value -1 means not yet set and is turned into
	 * the quote form in onCreate. The rest of the class tests it with "> 0" because resource ids
	 * are positive.
	 */
	int formType = -1;
	
	/**
	 * Stores the layout id under "form". onCreate reads that key back, and onSaveInstanceState
	 * writes it again so the choice outlives recreation.
	 */
	public static EmptyDetailFragment newInstance(int formType) {
		Bundle args = new Bundle();
		args.putInt("form", formType);
		
		EmptyDetailFragment fragment = new EmptyDetailFragment();
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * Recomputes every figure from the manager's current list on each call. Nothing is cached
	 * between calls, so repeated notifications just redraw the same summary.
	 */
	@Override
	public void onComplete()
	{
		updateSummary();	
	}
	
	/**
	 * Makes a single pass over all invoices and fills four groups of totals. Open and overdue
	 * amounts come from the status. Issued net, tax and gross per period go by invoice date. Paid
	 * net, tax and gross per period go by paid date. Each invoice can land in several groups at
	 * once. After the loop, every total is formatted and written to its view, and a view missing
	 * from the current layout is simply skipped.
	 */
	public void updateInvoiceSummary()
	{
		// Reads the list held by the manager for the invoice database. The list is filled by the
		// load started in onActivityCreated.
		List<Document> entries = InvoiceManager.getInstance(getActivity(),
				EmptyDetailFragment.this.getString(R.string.db_invoice))
				.getInvoices();

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// The decimals preference is stored as a string. "3" gives 3, and a non-numeric value such
		// as "abc" falls back to 2.
		String decimalString = sharedPref.getString("prefs_prices_decimals",
				"2");
		int decimals = 2;
		try {
			decimals = Integer.parseInt(decimalString);
		} catch (NumberFormatException e) {
			decimals = 2;
		}

		// Uses the default locale's number format. When it is a DecimalFormat, it is fixed to
		// exactly the chosen number of fraction digits with no grouping. With 2 decimals and an
		// English locale, 1234.5 prints as "1234.50". Because the separator is always shown, 0
		// decimals prints 12 as "12.".
		NumberFormat nf = NumberFormat.getInstance();
		if (nf instanceof DecimalFormat) {
			((DecimalFormat) nf).setDecimalSeparatorAlwaysShown(true);
			((DecimalFormat) nf).setMaximumFractionDigits(decimals);
			((DecimalFormat) nf).setMinimumFractionDigits(decimals);
			((DecimalFormat) nf).setGroupingUsed(false);
		}

		// Counters for the open and overdue lines. They are shown next to the amount totals.
		int openInvoices = 0;
		int overdueInvoices = 0;

		// Every accumulator starts at zero with scale 2. BigDecimal.add keeps the larger scale, so
		// with 3 decimals the sums end up at scale 3.
		BigDecimal grossOpen = new BigDecimal("0.00");
		BigDecimal grossOverdue = new BigDecimal("0.00");

		BigDecimal netThisMonth = new BigDecimal("0.00");
		BigDecimal taxThisMonth = new BigDecimal("0.00");
		BigDecimal grossThisMonth = new BigDecimal("0.00");
		
		BigDecimal netLastMonth = new BigDecimal("0.00");
		BigDecimal taxLastMonth = new BigDecimal("0.00");
		BigDecimal grossLastMonth = new BigDecimal("0.00");
	
		BigDecimal netThisYear = new BigDecimal("0.00");
		BigDecimal taxThisYear = new BigDecimal("0.00");
		BigDecimal grossThisYear = new BigDecimal("0.00");
		
		BigDecimal netLastYear = new BigDecimal("0.00");
		BigDecimal taxLastYear = new BigDecimal("0.00");
		BigDecimal grossLastYear = new BigDecimal("0.00");

		BigDecimal netThisMonthPaid = new BigDecimal("0.00");
		BigDecimal taxThisMonthPaid = new BigDecimal("0.00");
		BigDecimal grossThisMonthPaid = new BigDecimal("0.00");
		
		BigDecimal netLastMonthPaid = new BigDecimal("0.00");
		BigDecimal taxLastMonthPaid = new BigDecimal("0.00");
		BigDecimal grossLastMonthPaid = new BigDecimal("0.00");
	
		BigDecimal netThisYearPaid = new BigDecimal("0.00");
		BigDecimal taxThisYearPaid = new BigDecimal("0.00");
		BigDecimal grossThisYearPaid = new BigDecimal("0.00");
		
		BigDecimal netLastYearPaid = new BigDecimal("0.00");
		BigDecimal taxLastYearPaid = new BigDecimal("0.00");
		BigDecimal grossLastYearPaid = new BigDecimal("0.00");

		// Three calendars: now, one month back and one year back. In January, calLast falls in
		// December of the previous year, so its "yyyy-MM" key carries the earlier year as well.
		Calendar calThis = Calendar.getInstance();
		Calendar calLast = Calendar.getInstance();
		Calendar calLastY = Calendar.getInstance();
		calLast.add(Calendar.MONTH, -1);
		calLastY.add(Calendar.YEAR, -1);
		
		// Month names in the default locale. They are only used for the period labels, not for
		// matching.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM");
		String thisMonthName = sdf.format(calThis.getTime());
		String lastMonthName = sdf.format(calLast.getTime());
		
		// These keys are compared as strings with the output of Document.isoToYearMonth and
		// Document.isoToYear. A date only counts for a period when those helpers return the same
		// "yyyy-MM" and "yyyy" shapes.
		sdf = new SimpleDateFormat("yyyy-MM");
		String thisMonth = sdf.format(calThis.getTime());				
		String lastMonth = sdf.format(calLast.getTime());
		
		sdf = new SimpleDateFormat("yyyy");
		String thisYear = sdf.format(calThis.getTime());				
		String lastYear = sdf.format(calLastY.getTime());

		// Each entry pairs the invoice number with a localized message. The same invoice can
		// collect the ambiguous-tax message more than once, for example when its paid date matches
		// both this month and this year.
		ArrayList<String> warnings = new ArrayList<String>();

		// Each of the checks below is independent. One invoice can add to open, overdue, several
		// issued periods and several paid periods in the same pass.
		for (Document entry : entries) {

			// Status is compared as the enum ordinal returned by getStatus. Reordering the
			// Status enum changes which invoices count as open.
			if (entry.getStatus() == StatusAdapter.InvoiceStatus.SENT.ordinal()
					|| entry.getStatus() == StatusAdapter.InvoiceStatus.EXAMINING.ordinal()
					|| entry.getStatus() == StatusAdapter.InvoiceStatus.PARTLY_PAID.ordinal()
					|| entry.getStatus() == StatusAdapter.InvoiceStatus.WRITE.ordinal()
					|| entry.getStatus() == StatusAdapter.InvoiceStatus.CALL.ordinal()
					|| entry.getStatus() == StatusAdapter.InvoiceStatus.OVERDUE.ordinal()
					|| entry.getStatus() == StatusAdapter.InvoiceStatus.REMINDED1.ordinal()
					|| entry.getStatus() == StatusAdapter.InvoiceStatus.REMINDED2.ordinal()
					|| entry.getStatus() == StatusAdapter.InvoiceStatus.REMINDED3.ordinal()) {
				// Each amount is rounded half up to the preference before it is summed. With 2
				// decimals, 10.005 becomes 10.01.
				BigDecimal val = entry.getGrossTotal().setScale(decimals,
						BigDecimal.ROUND_HALF_UP);

				// For partly paid invoices, the paid amount is taken off so only
				// the remainder counts as open. For example, gross 119.00 with 50.00 paid gives
				// 69.00 open.
				if (entry.getStatus() == StatusAdapter.InvoiceStatus.PARTLY_PAID.ordinal()) {
					BigDecimal paidAmount = entry.getPaidAmount().setScale(
							decimals, BigDecimal.ROUND_HALF_UP);
					val = val.subtract(paidAmount);
				}

				// Only the remainder after any partial payment goes into the open total. The count
				// still goes up by one per invoice.
				grossOpen = grossOpen.add(val);
				openInvoices++;
			}

			// OVERDUE is also in the open set, so an overdue invoice counts in both lines. Here
			// the full gross is used and nothing paid is subtracted.
			if (entry.getStatus() == StatusAdapter.InvoiceStatus.OVERDUE.ordinal()) {
				grossOverdue = grossOverdue
						.add(entry.getGrossTotal().setScale(decimals,
								BigDecimal.ROUND_HALF_UP));
				overdueInvoices++;
			}
			
			// Issued totals go by invoice date and skip only NEW and DELETED. Paid invoices still
			// count here. The month and year tests do not exclude each other, so an invoice dated
			// in the current month adds to both this month and this year.
			if (entry.getStatus() != StatusAdapter.InvoiceStatus.DELETED.ordinal() &&
				entry.getStatus() != StatusAdapter.InvoiceStatus.NEW.ordinal())
			{
				// Net, tax and gross are rounded separately. Their sum can therefore differ from
				// the rounded gross by a unit in the last place.
				BigDecimal vNet = entry.getNetTotal().setScale(decimals,
						BigDecimal.ROUND_HALF_UP);
				BigDecimal vTax = entry.getTaxTotal().setScale(decimals,
						BigDecimal.ROUND_HALF_UP);
				BigDecimal vGross = entry.getGrossTotal().setScale(decimals,
						BigDecimal.ROUND_HALF_UP);					

				if (Document.isoToYearMonth(entry.getDate(), getActivity()).equals(thisMonth))
				{
					netThisMonth = netThisMonth.add(vNet);
					taxThisMonth = taxThisMonth.add(vTax);
					grossThisMonth = grossThisMonth.add(vGross);
				}
				
				if (Document.isoToYearMonth(entry.getDate(), getActivity()).equals(lastMonth))
				{
					netLastMonth = netLastMonth.add(vNet);
					taxLastMonth = taxLastMonth.add(vTax);
					grossLastMonth = grossLastMonth.add(vGross);
				}
				
				if (Document.isoToYear(entry.getDate(), getActivity()).equals(thisYear))
				{
					netThisYear = netThisYear.add(vNet);
					taxThisYear = taxThisYear.add(vTax);
					grossThisYear = grossThisYear.add(vGross);
				}
				
				if (Document.isoToYear(entry.getDate(), getActivity()).equals(lastYear))
				{
					netLastYear = netLastYear.add(vNet);
					taxLastYear = taxLastYear.add(vTax);
					grossLastYear = grossLastYear.add(vGross);
				}				
			}

			// check invoice data for errors
			if (entry.getPaidAmount().compareTo(new BigDecimal("0.00")) != 0) {
				// Flags a nonzero paid amount on an invoice whose status is not paid, paid with
				// discount or partly paid. compareTo ignores scale, so 0, 0.0 and 0.000 all count
				// as zero.
				if (entry.getStatus() != StatusAdapter.InvoiceStatus.PAID.ordinal()
						&& entry.getStatus() != StatusAdapter.InvoiceStatus.PAID_DISCOUNT
								.ordinal()
						&& entry.getStatus() != StatusAdapter.InvoiceStatus.PARTLY_PAID.ordinal()) {
					warnings.add(entry.getNumber() + ": "
							+ EmptyDetailFragment.this.getString(R.string.paid_wrong_status));
				}
			}

			// The string from getPaidDate is the payment date. Having one while not
			// in a paid-like status is reported as a warning.
			if (!entry.getPaidDate().isEmpty()) {
				// Same status test as the paid-amount check. A non-empty paid date alone is enough
				// to trigger it.
				if (entry.getStatus() != StatusAdapter.InvoiceStatus.PAID.ordinal()
						&& entry.getStatus() != StatusAdapter.InvoiceStatus.PAID_DISCOUNT
								.ordinal()
						&& entry.getStatus() != StatusAdapter.InvoiceStatus.PARTLY_PAID
								.ordinal()) {
					warnings.add(entry.getNumber()
							+ ": "
							+ EmptyDetailFragment.this
									.getString(R.string.paid_date_wrong_status));
				}
			}

			// Paid totals go by paid date, not invoice date, and only the three paid-like statuses
			// enter this block.
			if (entry.getStatus() == StatusAdapter.InvoiceStatus.PAID.ordinal()
					|| entry.getStatus() == StatusAdapter.InvoiceStatus.PAID_DISCOUNT.ordinal()
					|| entry.getStatus() == StatusAdapter.InvoiceStatus.PARTLY_PAID.ordinal()) {
				// get values
				BigDecimal gross = entry.getGrossTotal().setScale(decimals,
						BigDecimal.ROUND_HALF_UP);
				// Both amounts are rounded to the same scale before comparing. After that, 119 and
				// 119.00 compare equal.
				BigDecimal paidAmount = entry.getPaidAmount().setScale(decimals,
						BigDecimal.ROUND_HALF_UP);
				// Divisor that turns a percentage rate into a fraction when the net is worked back
				// from a partial payment.
				BigDecimal hundred = new BigDecimal("100");
				boolean fullPayment = false;

				// Full payment means the rounded paid amount equals the rounded gross exactly. Any
				// difference, up or down, sends the block to the back-calculation.
				if (gross.compareTo(paidAmount) == 0) {
					fullPayment = true;
				}

				// Only PAID with a mismatch is flagged. A PAID_DISCOUNT or PARTLY_PAID invoice
				// whose payment is below the gross passes silently.
				if (entry.getStatus() == StatusAdapter.InvoiceStatus.PAID.ordinal()
						&& !fullPayment) {
					warnings.add(entry.getNumber()
							+ ": "
							+ EmptyDetailFragment.this.getString(R.string.paid_differs_from_gross));
				}

				// Each period block reassigns all of these before using them. A value from one
				// period never leaks into the next.
				BigDecimal taxRate = null;
				BigDecimal netPaid = null;
				BigDecimal grossPaid = null;
				BigDecimal taxPaid = null;
				
				// calculate this months payments
				if (Document.isoToYearMonth(entry.getPaidDate(), getActivity()).equals(thisMonth))
				{
					// The tax rate is in percent. The value -1.0 marks a rate that
					// cannot be determined, for example when an invoice mixes several rates.
					taxRate = entry.getTaxRate();

					// A full payment reuses the invoice's stored net and tax. The paid figures
					// then match the issued ones exactly, with no rounding from back-calculation.
					if (fullPayment) {
						netPaid = entry.getNetTotal().setScale(decimals,
								BigDecimal.ROUND_HALF_UP);
						taxPaid = entry.getTaxTotal().setScale(decimals,
								BigDecimal.ROUND_HALF_UP);
						grossPaid = gross;
					} else {
						// compareTo matches -1 at any scale, so -1, -1.0 and -1.00 are all treated
						// as the marker.
						if (taxRate.compareTo(new BigDecimal("-1.0")) != 0) {
							// Back-calculates net from the paid gross amount. With taxRate = 19 and
							// 119.00 paid, grossFactor = 1.19, net = 100.00 and tax = 19.00.
							BigDecimal grossFactor = taxRate
									.divide(hundred, 2,
											RoundingMode.HALF_UP).add(
											BigDecimal.ONE);
							// The tax is taken as the remainder, so net plus tax always equals the
							// paid amount. With rate 7 and 50.00 paid, the factor is 1.07, the net
							// is 46.73 and the tax is 3.27.
							netPaid = paidAmount.divide(grossFactor, decimals,
									RoundingMode.HALF_UP);
							taxPaid = paidAmount.subtract(netPaid);
							grossPaid = paidAmount;
						} else {
							// When the rate is unknown, only the gross paid is counted and net and
							// tax are left out. The gross paid total of that period can then
							// exceed net plus tax.
							warnings.add(entry.getNumber()
									+ ": "
									+ EmptyDetailFragment.this
											.getString(R.string.ambiguous_tax));
							netPaid = null;
							taxPaid = null;
							grossPaid = paidAmount;
						}
					}

					// Guards the unknown-rate case, where netPaid and taxPaid stay null.
					if (netPaid != null) {
						netThisMonthPaid = netThisMonthPaid.add(netPaid);
					}

					if (taxPaid != null) {
						taxThisMonthPaid = taxThisMonthPaid.add(taxPaid);
					}

					// Every branch above sets grossPaid, so this add always has a value.
					grossThisMonthPaid = grossThisMonthPaid.add(grossPaid);
				}
				
				// calculate last month payments
				if (Document.isoToYearMonth(entry.getPaidDate(), getActivity()).equals(lastMonth))
				{
					taxRate = entry.getTaxRate();

					// Same three-way choice as the current-month block, applied to payments dated
					// one calendar month back.
					if (fullPayment) {
						netPaid = entry.getNetTotal().setScale(decimals,
								BigDecimal.ROUND_HALF_UP);
						taxPaid = entry.getTaxTotal().setScale(decimals,
								BigDecimal.ROUND_HALF_UP);
						grossPaid = gross;
					} else {
						if (taxRate.compareTo(new BigDecimal("-1.0")) != 0) {
							// As for this month, the rate is kept at a scale of 2 and the net at
							// the decimals preference.
							BigDecimal grossFactor = taxRate
									.divide(hundred, 2, RoundingMode.HALF_UP)
									.add(BigDecimal.ONE);
							netPaid = paidAmount.divide(grossFactor, decimals, RoundingMode.HALF_UP);
							taxPaid = paidAmount.subtract(netPaid);
							grossPaid = paidAmount;
						} else {
							// This warning is added again for each period the paid date matches.
							warnings.add(entry.getNumber()
									+ ": "
									+ EmptyDetailFragment.this
											.getString(R.string.ambiguous_tax));
							netPaid = null;
							taxPaid = null;
							grossPaid = paidAmount;
						}
					}

					if (netPaid != null) {
						netLastMonthPaid = netLastMonthPaid.add(netPaid);
					}

					if (taxPaid != null) {
						taxLastMonthPaid = taxLastMonthPaid.add(taxPaid);
					}

					grossLastMonthPaid = grossLastMonthPaid.add(grossPaid);
				}
				
				// calculate this years payments
				if (Document.isoToYear(entry.getPaidDate(), getActivity()).equals(thisYear))
				{
					// Month and year blocks are tested separately. A payment in the current month
					// is therefore counted a second time in this year's paid totals.
					taxRate = entry.getTaxRate();

					if (fullPayment) {
						netPaid = entry.getNetTotal().setScale(decimals,
								BigDecimal.ROUND_HALF_UP);
						taxPaid = entry.getTaxTotal().setScale(decimals,
								BigDecimal.ROUND_HALF_UP);
						grossPaid = gross;
					} else {
						if (taxRate.compareTo(new BigDecimal("-1.0")) != 0) {
							BigDecimal grossFactor = taxRate
									.divide(hundred, 2, RoundingMode.HALF_UP)
									.add(BigDecimal.ONE);
							netPaid = paidAmount.divide(grossFactor, decimals, RoundingMode.HALF_UP);
							taxPaid = paidAmount.subtract(netPaid);
							grossPaid = paidAmount;
						} else {
							warnings.add(entry.getNumber()
									+ ": "
									+ EmptyDetailFragment.this
											.getString(R.string.ambiguous_tax));
							netPaid = null;
							taxPaid = null;
							grossPaid = paidAmount;
						}
					}

					if (netPaid != null) {
						netThisYearPaid = netThisYearPaid.add(netPaid);
					}

					if (taxPaid != null) {
						taxThisYearPaid = taxThisYearPaid.add(taxPaid);
					}

					grossThisYearPaid = grossThisYearPaid.add(grossPaid);
				}
				
				// calculate last years payments
				if (Document.isoToYear(entry.getPaidDate(), getActivity()).equals(lastYear))
				{
					// Last year means the calendar year before the current one by paid-date year.
					// It does not mean the twelve months before today.
					taxRate = entry.getTaxRate();

					if (fullPayment) {
						netPaid = entry.getNetTotal().setScale(decimals,
								BigDecimal.ROUND_HALF_UP);
						taxPaid = entry.getTaxTotal().setScale(decimals,
								BigDecimal.ROUND_HALF_UP);
						grossPaid = gross;
					} else {
						if (taxRate.compareTo(new BigDecimal("-1.0")) != 0) {
							BigDecimal grossFactor = taxRate
									.divide(hundred, 2, RoundingMode.HALF_UP)
									.add(BigDecimal.ONE);
							netPaid = paidAmount.divide(grossFactor, decimals, RoundingMode.HALF_UP);
							taxPaid = paidAmount.subtract(netPaid);
							grossPaid = paidAmount;
						} else {
							warnings.add(entry.getNumber()
									+ ": "
									+ EmptyDetailFragment.this
											.getString(R.string.ambiguous_tax));
							netPaid = null;
							taxPaid = null;
							grossPaid = paidAmount;
						}
					}

					if (netPaid != null) {
						netLastYearPaid = netLastYearPaid.add(netPaid);
					}

					if (taxPaid != null) {
						taxLastYearPaid = taxLastYearPaid.add(taxPaid);
					}

					grossLastYearPaid = grossLastYearPaid.add(grossPaid);
				}
			}
		}

		// update open invoices view:
		TextView openValue = (TextView) getActivity().findViewById(
				R.id.sumOpen);
		// Every view is looked up on the activity and skipped when absent, so one method serves
		// layouts that show only some of the figures. Nonzero open amounts turn orange and zero is
		// black; comparing with 0.0 ignores scale.
		if (openValue != null) {
			openValue.setText(nf.format(grossOpen));

			if (grossOpen.compareTo(new BigDecimal("0.0")) != 0) {
				openValue.setTextColor(getResources().getColor(
						android.R.color.holo_orange_light));
			} else {
				openValue.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		}

		// The count uses the same orange or black rule, based on the integer counter.
		TextView openNumber = (TextView) getActivity()
				.findViewById(R.id.sumOpenInvoices);
		if (openNumber != null) {
			openNumber.setText(String.valueOf(openInvoices));

			if (openInvoices > 0) {
				openNumber.setTextColor(getResources().getColor(
						android.R.color.holo_orange_light));
			} else {
				openNumber.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		}

		// update overdue invoices view:
		TextView overdueValue = (TextView) getActivity().findViewById(
				R.id.sumOverdue);
		// Overdue amounts use red instead of orange.
		if (overdueValue != null) {
			overdueValue.setText(nf.format(grossOverdue));

			if (grossOverdue.compareTo(new BigDecimal("0.0")) != 0) {
				overdueValue.setTextColor(getResources().getColor(
						android.R.color.holo_red_light));
			} else {
				overdueValue.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		}

		TextView overdueNumber = (TextView) getActivity().findViewById(
				R.id.sumOverdueInvoices);
		if (overdueNumber != null) {
			overdueNumber.setText(String.valueOf(overdueInvoices));

			if (overdueInvoices > 0) {
				overdueNumber.setTextColor(getResources().getColor(
						android.R.color.holo_red_light));
			} else {
				overdueNumber.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		}
		
		// update this month view:
		TextView thisMonthNumber = (TextView) getActivity().findViewById(
				R.id.textViewThisMonth);
		// Each period label gets the localized month name or the four-digit year in brackets.
		if (thisMonthNumber != null) {
			thisMonthNumber.setText(getActivity().getString(R.string.this_month) + " ("+thisMonthName + ")");
		}
		
		TextView lastMonthNumber = (TextView) getActivity().findViewById(
				R.id.textViewLastMonth);
		if (lastMonthNumber != null) {
			lastMonthNumber.setText(getActivity().getString(R.string.last_month) + " ("+lastMonthName + ")");
		}

		TextView thisYearNumber = (TextView) getActivity().findViewById(
				R.id.textViewThisYear);
		if (thisYearNumber != null) {
			thisYearNumber.setText(getActivity().getString(R.string.this_year) + " ("+thisYear + ")");
		}
		
		TextView lastYearNumber = (TextView) getActivity().findViewById(
				R.id.textViewLastYear);
		if (lastYearNumber != null) {
			lastYearNumber.setText(getActivity().getString(R.string.last_year) + " ("+lastYear + ")");
		}
		
		// Issued totals are written without any colour change.
		TextView netThisMonthNumber = (TextView) getActivity().findViewById(R.id.sumNetThisMonth);
		if (netThisMonthNumber != null) {
			netThisMonthNumber.setText(nf.format(netThisMonth));
		}
		
		TextView taxThisMonthNumber = (TextView) getActivity().findViewById(R.id.sumTaxThisMonth);
		if (taxThisMonthNumber != null) {
			taxThisMonthNumber.setText(nf.format(taxThisMonth));
		}
		
		TextView grossThisMonthNumber = (TextView) getActivity().findViewById(R.id.sumGrossThisMonth);
		if (grossThisMonthNumber != null) {
			grossThisMonthNumber.setText(nf.format(grossThisMonth));
		}
		
		// Paid totals turn green when nonzero and black at zero. The same rule repeats for each
		// paid view below.
		TextView netThisMonthPaidNumber = (TextView) getActivity().findViewById(R.id.sumNetThisMonthPaid);
		if (netThisMonthPaidNumber != null) {
			netThisMonthPaidNumber.setText(nf.format(netThisMonthPaid));
			if (netThisMonthPaid.compareTo(new BigDecimal("0.0")) != 0) {
				netThisMonthPaidNumber.setTextColor(getResources().getColor(
						android.R.color.holo_green_light));
			} else {
				netThisMonthPaidNumber.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		}
	
		TextView taxThisMonthPaidNumber = (TextView) getActivity().findViewById(R.id.sumTaxThisMonthPaid);
		if (taxThisMonthPaidNumber != null) {
			taxThisMonthPaidNumber.setText(nf.format(taxThisMonthPaid));
			if (taxThisMonthPaid.compareTo(new BigDecimal("0.0")) != 0) {
				taxThisMonthPaidNumber.setTextColor(getResources().getColor(
						android.R.color.holo_green_light));
			} else {
				taxThisMonthPaidNumber.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		}
		
		TextView grossThisMonthPaidNumber = (TextView) getActivity().findViewById(R.id.sumGrossThisMonthPaid);
		if (grossThisMonthPaidNumber != null) {
			grossThisMonthPaidNumber.setText(nf.format(grossThisMonthPaid));
			if (grossThisMonthPaid.compareTo(new BigDecimal("0.0")) != 0) {
				grossThisMonthPaidNumber.setTextColor(getResources().getColor(
						android.R.color.holo_green_light));
			} else {
				grossThisMonthPaidNumber.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		}
		
		// Last-month issued totals follow the same uncoloured pattern as this month.
		TextView netLastMonthNumber = (TextView) getActivity().findViewById(R.id.sumNetLastMonth);
		if (netLastMonthNumber != null) {
			netLastMonthNumber.setText(nf.format(netLastMonth));
		}
		
		TextView taxLastMonthNumber = (TextView) getActivity().findViewById(R.id.sumTaxLastMonth);
		if (taxLastMonthNumber != null) {
			taxLastMonthNumber.setText(nf.format(taxLastMonth));
		}
		
		TextView grossLastMonthNumber = (TextView) getActivity().findViewById(R.id.sumGrossLastMonth);
		if (grossLastMonthNumber != null) {
			grossLastMonthNumber.setText(nf.format(grossLastMonth));
		}
		
		TextView netLastMonthPaidNumber = (TextView) getActivity().findViewById(R.id.sumNetLastMonthPaid);
		if (netLastMonthPaidNumber != null) {
			netLastMonthPaidNumber.setText(nf.format(netLastMonthPaid));
			if (netLastMonthPaid.compareTo(new BigDecimal("0.0")) != 0) {
				netLastMonthPaidNumber.setTextColor(getResources().getColor(
						android.R.color.holo_green_light));
			} else {
				netLastMonthPaidNumber.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		}
	
		TextView taxLastMonthPaidNumber = (TextView) getActivity().findViewById(R.id.sumTaxLastMonthPaid);
		if (taxLastMonthPaidNumber != null) {
			taxLastMonthPaidNumber.setText(nf.format(taxLastMonthPaid));
			if (taxLastMonthPaid.compareTo(new BigDecimal("0.0")) != 0) {
				taxLastMonthPaidNumber.setTextColor(getResources().getColor(
						android.R.color.holo_green_light));
			} else {
				taxLastMonthPaidNumber.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		}
		
		TextView grossLastMonthPaidNumber = (TextView) getActivity().findViewById(R.id.sumGrossLastMonthPaid);
		if (grossLastMonthPaidNumber != null) {
			grossLastMonthPaidNumber.setText(nf.format(grossLastMonthPaid));
			if (grossLastMonthPaid.compareTo(new BigDecimal("0.0")) != 0) {
				grossLastMonthPaidNumber.setTextColor(getResources().getColor(
						android.R.color.holo_green_light));
			} else {
				grossLastMonthPaidNumber.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		}
		
		// This-year issued totals include every invoice already counted for the current month.
		TextView netThisYearNumber = (TextView) getActivity().findViewById(R.id.sumNetThisYear);
		if (netThisYearNumber != null) {
			netThisYearNumber.setText(nf.format(netThisYear));
		}
		
		TextView taxThisYearNumber = (TextView) getActivity().findViewById(R.id.sumTaxThisYear);
		if (taxThisYearNumber != null) {
			taxThisYearNumber.setText(nf.format(taxThisYear));
		}
		
		TextView grossThisYearNumber = (TextView) getActivity().findViewById(R.id.sumGrossThisYear);
		if (grossThisYearNumber != null) {
			grossThisYearNumber.setText(nf.format(grossThisYear));
		}
		
		TextView netThisYearPaidNumber = (TextView) getActivity().findViewById(R.id.sumNetThisYearPaid);
		if (netThisYearPaidNumber != null) {
			netThisYearPaidNumber.setText(nf.format(netThisYearPaid));
			if (netThisYearPaid.compareTo(new BigDecimal("0.0")) != 0) {
				netThisYearPaidNumber.setTextColor(getResources().getColor(
						android.R.color.holo_green_light));
			} else {
				netThisYearPaidNumber.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		}
	
		TextView taxThisYearPaidNumber = (TextView) getActivity().findViewById(R.id.sumTaxThisYearPaid);
		if (taxThisYearPaidNumber != null) {
			taxThisYearPaidNumber.setText(nf.format(taxThisYearPaid));
			if (taxThisYearPaid.compareTo(new BigDecimal("0.0")) != 0) {
				taxThisYearPaidNumber.setTextColor(getResources().getColor(
						android.R.color.holo_green_light));
			} else {
				taxThisYearPaidNumber.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		}
		
		TextView grossThisYearPaidNumber = (TextView) getActivity().findViewById(R.id.sumGrossThisYearPaid);
		if (grossThisYearPaidNumber != null) {
			grossThisYearPaidNumber.setText(nf.format(grossThisYearPaid));
			if (grossThisYearPaid.compareTo(new BigDecimal("0.0")) != 0) {
				grossThisYearPaidNumber.setTextColor(getResources().getColor(
						android.R.color.holo_green_light));
			} else {
				grossThisYearPaidNumber.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		}
		
		// Last-year issued totals use the year key from calLastY.
		TextView netLastYearNumber = (TextView) getActivity().findViewById(R.id.sumNetLastYear);
		if (netLastYearNumber != null) {
			netLastYearNumber.setText(nf.format(netLastYear));
		}
		
		TextView taxLastYearNumber = (TextView) getActivity().findViewById(R.id.sumTaxLastYear);
		if (taxLastYearNumber != null) {
			taxLastYearNumber.setText(nf.format(taxLastYear));
		}
		
		TextView grossLastYearNumber = (TextView) getActivity().findViewById(R.id.sumGrossLastYear);
		if (grossLastYearNumber != null) {
			grossLastYearNumber.setText(nf.format(grossLastYear));
		}
		
		TextView netLastYearPaidNumber = (TextView) getActivity().findViewById(R.id.sumNetLastYearPaid);
		if (netLastYearPaidNumber != null) {
			netLastYearPaidNumber.setText(nf.format(netLastYearPaid));
			if (netLastYearPaid.compareTo(new BigDecimal("0.0")) != 0) {
				netLastYearPaidNumber.setTextColor(getResources().getColor(
						android.R.color.holo_green_light));
			} else {
				netLastYearPaidNumber.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		}
	
		TextView taxLastYearPaidNumber = (TextView) getActivity().findViewById(R.id.sumTaxLastYearPaid);
		if (taxLastYearPaidNumber != null) {
			taxLastYearPaidNumber.setText(nf.format(taxLastYearPaid));
			if (taxLastYearPaid.compareTo(new BigDecimal("0.0")) != 0) {
				taxLastYearPaidNumber.setTextColor(getResources().getColor(
						android.R.color.holo_green_light));
			} else {
				taxLastYearPaidNumber.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		}
		
		// Last view of the invoice summary; the collected warnings are not read after this point.
		TextView grossLastYearPaidNumber = (TextView) getActivity().findViewById(R.id.sumGrossLastYearPaid);
		if (grossLastYearPaidNumber != null) {
			grossLastYearPaidNumber.setText(nf.format(grossLastYearPaid));
			if (grossLastYearPaid.compareTo(new BigDecimal("0.0")) != 0) {
				grossLastYearPaidNumber.setTextColor(getResources().getColor(
						android.R.color.holo_green_light));
			} else {
				grossLastYearPaidNumber.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		} 	
	}
	
	/**
	 * Simpler variant for quotes that only fills the open and overdue lines. Gross totals are
	 * summed unrounded, and rounding happens only when the number format prints them. For
	 * DecimalFormat the default rounding is half even, so 10.005 shows as 10.00 here, while the
	 * invoice path rounds it to 10.01 before summing.
	 */
	public void updateQuoteSummary()
	{
		// Same manager lookup as for invoices, keyed by the quote database name.
		List<Document> entries = InvoiceManager.getInstance(getActivity(),
				EmptyDetailFragment.this.getString(R.string.db_quote))
				.getInvoices();

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		String decimalString = sharedPref.getString("prefs_prices_decimals",
				"2");
		int decimals = 2;
		try {
			decimals = Integer.parseInt(decimalString);
		} catch (NumberFormatException e) {
			decimals = 2;
		}

		NumberFormat nf = NumberFormat.getInstance();
		if (nf instanceof DecimalFormat) {
			((DecimalFormat) nf).setDecimalSeparatorAlwaysShown(true);
			((DecimalFormat) nf).setMaximumFractionDigits(decimals);
			((DecimalFormat) nf).setMinimumFractionDigits(decimals);
			((DecimalFormat) nf).setGroupingUsed(false);
		}

		// Counters shown next to the quote totals.
		int openQuotes = 0;
		int overdueQuotes = 0;

		BigDecimal grossOpen = new BigDecimal("0.00");
		BigDecimal grossOverdue = new BigDecimal("0.00");
		
		for (Document entry : entries) {

			// Quotes have no partly paid or reminder states, so fewer statuses count as open. No
			// paid amount is subtracted.
			if (entry.getStatus() == StatusAdapter.InvoiceStatus.SENT.ordinal()
					|| entry.getStatus() == StatusAdapter.InvoiceStatus.EXAMINING.ordinal()
					|| entry.getStatus() == StatusAdapter.InvoiceStatus.WRITE.ordinal()
					|| entry.getStatus() == StatusAdapter.InvoiceStatus.CALL.ordinal()
					|| entry.getStatus() == StatusAdapter.InvoiceStatus.OVERDUE.ordinal()) {
				// No setScale here, so the sum keeps the largest scale among the quote amounts.
				BigDecimal val = entry.getGrossTotal();

				grossOpen = grossOpen.add(val);
				openQuotes++;
			}

			// As with invoices, an overdue quote is counted in both the open and the overdue
			// lines.
			if (entry.getStatus() == StatusAdapter.InvoiceStatus.OVERDUE.ordinal()) {
				grossOverdue = grossOverdue
						.add(entry.getGrossTotal());
				overdueQuotes++;
			}			
		}
		
		// update open quotes view:
		TextView openValue = (TextView) getActivity().findViewById(
				R.id.sumOpen);
		if (openValue != null) {
			openValue.setText(nf.format(grossOpen));

			if (grossOpen.compareTo(new BigDecimal("0.0")) != 0) {
				openValue.setTextColor(getResources().getColor(
						android.R.color.holo_orange_light));
			} else {
				openValue.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		}

		// Uses the quote-specific count ids. The amount ids sumOpen and sumOverdue are shared with
		// the invoice layout.
		TextView openNumber = (TextView) getActivity()
				.findViewById(R.id.sumOpenQuotes);
		if (openNumber != null) {
			openNumber.setText(String.valueOf(openQuotes));

			if (openQuotes > 0) {
				openNumber.setTextColor(getResources().getColor(
						android.R.color.holo_orange_light));
			} else {
				openNumber.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		}

		// update overdue quotes view:
		TextView overdueValue = (TextView) getActivity().findViewById(
				R.id.sumOverdue);
		if (overdueValue != null) {
			overdueValue.setText(nf.format(grossOverdue));

			if (grossOverdue.compareTo(new BigDecimal("0.0")) != 0) {
				overdueValue.setTextColor(getResources().getColor(
						android.R.color.holo_red_light));
			} else {
				overdueValue.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		}

		TextView overdueNumber = (TextView) getActivity().findViewById(
				R.id.sumOverdueQuotes);
		if (overdueNumber != null) {
			overdueNumber.setText(String.valueOf(overdueQuotes));

			if (overdueQuotes > 0) {
				overdueNumber.setTextColor(getResources().getColor(
						android.R.color.holo_red_light));
			} else {
				overdueNumber.setTextColor(getResources().getColor(
						android.R.color.black));
			}
		} 	
	}	
	
	/**
	 * Any formType other than the two known layouts leaves the views untouched.
	 */
	public void updateSummary() {
		
		if (formType == R.layout.empty_invoice_form) {
			updateInvoiceSummary();
		} else if (formType == R.layout.empty_quote_form) {
			updateQuoteSummary();
		}
	}

	/**
	 * The listener is set before the load starts, so a completion reaches this fragment. Nothing
	 * is loaded unless formType is one of the two known layouts.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (formType > 0) {
			if (formType == R.layout.empty_invoice_form) {
				InvoiceManager.getInstance(getActivity(),
						getString(R.string.db_invoice)).setInvoicesLoadedListener(this);
				InvoiceManager.getInstance(getActivity(),
						getString(R.string.db_invoice)).loadInvoices(getString(R.string.db_invoice));
			} else if (formType == R.layout.empty_quote_form) {
				InvoiceManager.getInstance(getActivity(),
						getString(R.string.db_quote)).setInvoicesLoadedListener(this);
				InvoiceManager.getInstance(getActivity(),
						getString(R.string.db_quote)).loadInvoices(getString(R.string.db_quote));			
			}
		}		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The boolean resource resolves for the current configuration, so a tablet or landscape
		// resource set can switch the fragment to two-pane mode.
		if (getResources().getBoolean(R.bool.has_two_panes)) {
			singlePane = false;
		} else {
			singlePane = true;
		}
	}

	/**
	 * Only delegates to the base class; no figures are recomputed on a configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Saved state wins over the construction arguments. If neither holds "form", Bundle.getInt
	 * returns 0 rather than -1. The quote default then does not apply, and the "> 0" checks later
	 * skip both the view and the load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}

		if (savedInstanceState != null) {
			formType = savedInstanceState.getInt("form");
		}

		if (formType == -1) {
			formType = R.layout.empty_quote_form;
		}
		// The fragment is rebuilt with its activity, so formType comes back only through the saved
		// state written in onSaveInstanceState.
		setRetainInstance(false);
	}

	/**
	 * In single-pane mode the form replaces the activity's whole content view. getView is still
	 * null during onCreateView, so the fragment itself has no view. That is why the summary
	 * methods find their TextViews through getActivity().findViewById.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;

		if (formType > 0) {
			if (singlePane) {
				getActivity().setContentView(formType);
				v = getView();
			} else {
				// In two-pane mode the form is inflated into the container without attaching it;
				// the framework attaches the returned view.
				v = inflater.inflate(formType, container, false);				
			}
		}

		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the static listener only while it still points at this fragment, so a
		// registration made by a newer fragment is kept. The reset goes through the manager for
		// the invoice database.
		if (InvoiceManager.getInvoicesLoadedListener() == this) {
			InvoiceManager.getInstance(getActivity(),
					getString(R.string.db_invoice)).setInvoicesLoadedListener(null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the same key that newInstance set and onCreate reads first.
		outState.putInt("form", formType);
	}

}
