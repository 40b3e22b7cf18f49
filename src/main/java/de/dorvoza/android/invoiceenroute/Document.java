package de.dorvoza.android.invoiceenroute;

import android.content.Context;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 
 * A document such as an invoice or a quote.
 * 
 */
public class Document {

	/**
	 * -1 marks a document with no stored id; -1 also marks a missing customer id.
	 */
	private long id = -1L;
	private String number = "";
	private String title = "";
	private String date = "";
	private String customer = "";
	private String note = "";
	private long customerId = -1L;
	private String reference = "";
	private long timestamp = 0L;
	private String currency = "";
	private String paymentTerms = "";
	private String comment = "";

	/**
	 * These start as null; equals compares discount null-safely.
	 */
	private BigDecimal netTotal, taxTotal, grossTotal, discount;

	private List<InvoiceItem> positions = new ArrayList<InvoiceItem>();
	private List<InvoiceTextBlock> payments = new ArrayList<InvoiceTextBlock>();
	/**
	 * -1.0 is the initial value until setPaid is called.
	 */
	private BigDecimal paid = new BigDecimal("-1.0");

	public Document() {
	}

	public void setCustomerId(long id) {
		this.customerId = id;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * Stores the given list itself, so later changes by the caller show up in this document.
	 */
	public void setPositions(List<InvoiceItem> positions) {
		this.positions = positions;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setPayments(List<InvoiceTextBlock> remarks) {
		payments = remarks;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDiscount(BigDecimal discount) {
		this.discount = discount;
	}

	public void setPaymentTerms(String terms) {
		paymentTerms = terms;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setGrossTotal(BigDecimal grossTotal) {
		this.grossTotal = grossTotal;
	}

	public void setNetTotal(BigDecimal netTotal) {
		this.netTotal = netTotal;
	}

	public void setTaxTotal(BigDecimal taxTotal) {
		this.taxTotal = taxTotal;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setPaid(BigDecimal paid) {
		this.paid = paid;
	}

	public void addPosition(InvoiceItem position) {
		positions.add(position);
	}

	public void addPayment(InvoiceTextBlock payment) {
		payments.add(payment);
	}

	public long getCustomerId() {
		return customerId;
	}

	public String getCurrency() {
		return currency;
	}

	public String getReference() {
		return reference;
	}

	public long getId() {
		return id;
	}

	public String getDate() {
		return date;
	}

	public String getNumber() {
		return number;
	}

	public List<InvoiceItem> getPositions() {
		return positions;
	}

	public String getCustomer() {
		return customer;
	}

	public String getNote() {
		return note;
	}

	public List<InvoiceTextBlock> getPayments() {
		return payments;
	}

	public String getTitle() {
		return title;
	}

	public BigDecimal getDiscount() {
		return discount;
	}

	public String getPaymentTerms() {
		return paymentTerms;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public BigDecimal getGrossTotal() {
		return grossTotal;
	}

	public BigDecimal getNetTotal() {
		return netTotal;
	}

	public BigDecimal getTaxTotal() {
		return taxTotal;
	}

	@Override
	public String toString() {
		return number;
	}

	public String getComment() {
		return comment;
	}

	public BigDecimal getPaid() {
		return paid;
	}

	/**
	 * Compares every field except the id and the net, tax and gross totals. paid uses compareTo so
	 * that 1.0 and 1.00 count as equal, while discount uses equals, which is sensitive to scale.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!obj.getClass().equals(Document.class)) {
			return false;
		}
		Document comp = (Document) obj;
		return ((number.equals(comp.number))
				&& (date.equals(comp.date))
				&& (customer.equals(comp.customer))
				&& (note.equals(comp.note))
				&& (title.equals(comp.title))
				&& (customerId == comp.customerId)
				&& (reference.equals(comp.reference))
				&& (timestamp == comp.timestamp)
				&& (comment.equals(comp.comment))
				&& (currency.equals(comp.currency))
				&& (paymentTerms.equals(comp.paymentTerms))
				&& (Objects.equals(discount, comp.discount))
				&& (paid.compareTo(comp.paid) == 0)
				&& (getPositions().equals(comp.getPositions())) 
				&& (getPayments().equals(comp.getPayments())));
	}

	/**
	 * Copy constructor: positions and payments are copied element by element, but the BigDecimal
	 * and String fields are shared, which is fine because both types are immutable.
	 */
	public Document(Document invoice) {
		this.id = invoice.id;
		this.number = invoice.number;
		this.title = invoice.title;
		this.date = invoice.date;
		this.customer = invoice.customer;
		this.note = invoice.note;
		this.customerId = invoice.customerId;
		this.reference = invoice.reference;
		this.timestamp = invoice.timestamp;
		this.currency = invoice.currency;
		this.paymentTerms = invoice.paymentTerms;
		this.comment = invoice.comment;
		this.netTotal = invoice.netTotal;
		this.taxTotal = invoice.taxTotal;
		this.grossTotal = invoice.grossTotal;
		this.paid = invoice.paid;
		this.discount = invoice.discount;
		this.positions = new ArrayList<InvoiceItem>();
		for (InvoiceItem item : invoice.getPositions()) {
			this.positions.add(new InvoiceItem(item));
		}
		this.payments = new ArrayList<InvoiceTextBlock>();
		for (InvoiceTextBlock remark : invoice.getPayments()) {
			this.payments.add(new InvoiceTextBlock(remark));
		}
	}
	
	/**
	 * Turns a date in the device's short date format into yyyy-MM-dd. If parsing fails, the result
	 * is an empty string.
	 */
	static String localeToIso(String date, Context context){
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
		String result = "";
		try {
			result = isoFormat.format(dateFormat.parse(date));
		} catch (ParseException pe) {
		}
		return result;
	}

	/**
	 * Reverse of localeToIso; an unparsable ISO date gives an empty string.
	 */
	static String isoToLocale(String date, Context context){
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
		String result = "";
		try {
			result = dateFormat.format(isoFormat.parse(date));
		} catch (ParseException pe) {
		}
		return result;
	}

	/**
	 * For "2023-04-07" this returns "07". The context parameter is not used in this method or in
	 * the ISO helpers below.
	 */
	static String isoToDay(String date, Context context){
		SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
		String result = "";
		try {
			result = dayFormat.format(isoFormat.parse(date));
		} catch (ParseException pe) {
		}
		return result;
	}

	/**
	 * For "2023-04-07" this returns "2023-04".
	 */
	static String isoToYearMonth(String date, Context context){
		SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat yearMonthFormat = new SimpleDateFormat("yyyy-MM");
		String result = "";
		try {
			result = yearMonthFormat.format(isoFormat.parse(date));
		} catch (ParseException pe) {
		}
		return result;
	}
	
	/**
	 * The month name is written in the default locale, for example "April" in English.
	 */
	static String isoToMonthName(String date, Context context){
		SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat monthNameFormat = new SimpleDateFormat("MMMM");
		String result = "";
		try {
			result = monthNameFormat.format(isoFormat.parse(date));
		} catch (ParseException pe) {
		}
		return result;
	}

	/**
	 * For "2023-04-07" this returns "2023"; an unparsable input gives an empty string.
	 */
	static String isoToYear(String date, Context context){
		SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat NameFormat = new SimpleDateFormat("yyyy");
		String result = "";
		try {
			result = NameFormat.format(isoFormat.parse(date));
		} catch (ParseException pe) {
		}
		return result;
	}
	
}
