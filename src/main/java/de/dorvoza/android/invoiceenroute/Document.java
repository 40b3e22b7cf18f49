/*
 * Holds one invoice or quote as a mutable bean: identifying strings, dates kept as strings, a
 * customer id, a status, BigDecimal totals and tax rate, and the lists of item positions and text
 * blocks. Callers fill it through setters or addPosition/addTextBlock. equals compares content,
 * and the copy constructor gives the copy its own item and text-block objects. Package-level
 * static helpers turn date strings from the device's short locale format into yyyy-MM-dd and back,
 * or extract day, year-month, month name or year from a yyyy-MM-dd string.
 */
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
	 * Starts at -1 until setId is called; equals ignores the id, so two documents that differ only
	 * by id compare equal.
	 */
	private long id = -1L;
	/**
	 * The string fields start empty rather than null because equals calls equals on them directly;
	 * a null passed to one of these setters makes equals throw NullPointerException.
	 */
	private String number = "";
	private String type = "";
	private String date = "";
	private String headerText = "";
	private String closingText = "";
	private long customerId = -1L;
	private String fileName = "";
	private long status = 0L;
	private String dueDate = "";
	private String paidDate = "";
	private String supplyDate = "";

	/**
	 * These start as null; equals compares paidAmount null-safely.
	 */
	private BigDecimal netTotal, taxTotal, grossTotal, paidAmount;

	/**
	 * getPositions returns this list itself and addPosition appends to it, so changes made through
	 * either are visible to every holder of the reference.
	 */
	private List<InvoiceItem> positions = new ArrayList<InvoiceItem>();
	private List<InvoiceTextBlock> textBlocks = new ArrayList<InvoiceTextBlock>();
	/**
	 * -1.0 is the initial value until setTaxRate is called.
	 */
	private BigDecimal taxRate = new BigDecimal("-1.0");

	public Document() {
	}

	public void setCustomerId(long id) {
		this.customerId = id;
	}

	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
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
	 * Keeps the caller's list, not a copy, so later changes to that list show up here; a null list
	 * makes addPosition, equals and the copy constructor throw NullPointerException.
	 */
	public void setPositions(List<InvoiceItem> positions) {
		this.positions = positions;
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	public void setClosingText(String closingText) {
		this.closingText = closingText;
	}

	/**
	 * Same sharing rule as setPositions: the given list is stored as is and later mutated by
	 * addTextBlock.
	 */
	public void setTextBlocks(List<InvoiceTextBlock> textBlocks) {
		this.textBlocks = textBlocks;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setPaidAmount(BigDecimal paidAmount) {
		this.paidAmount = paidAmount;
	}

	public void setPaidDate(String paidDate) {
		this.paidDate = paidDate;
	}

	public void setStatus(long status) {
		this.status = status;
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

	public void setSupplyDate(String supplyDate) {
		this.supplyDate = supplyDate;
	}

	public void setTaxRate(BigDecimal taxRate) {
		this.taxRate = taxRate;
	}

	public void addPosition(InvoiceItem position) {
		positions.add(position);
	}

	public void addTextBlock(InvoiceTextBlock textBlock) {
		textBlocks.add(textBlock);
	}

	public long getCustomerId() {
		return customerId;
	}

	public String getDueDate() {
		return dueDate;
	}

	public String getFileName() {
		return fileName;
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

	public String getHeaderText() {
		return headerText;
	}

	public String getClosingText() {
		return closingText;
	}

	public List<InvoiceTextBlock> getTextBlocks() {
		return textBlocks;
	}

	public String getType() {
		return type;
	}

	public BigDecimal getPaidAmount() {
		return paidAmount;
	}

	public String getPaidDate() {
		return paidDate;
	}

	public long getStatus() {
		return status;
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
		// The list fragment's delete confirmation builds its item names from toString, so the
		// document number is what appears there.
		return number;
	}

	public String getSupplyDate() {
		return supplyDate;
	}

	public BigDecimal getTaxRate() {
		return taxRate;
	}

	/**
	 * Compares every field except the id and the net, tax and gross totals. taxRate uses compareTo
	 * so that 1.0 and 1.00 count as equal, while paidAmount uses equals, which is sensitive to scale.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// Requires the exact class, so an instance of a subclass never equals a Document, even
		// with identical fields.
		if (!obj.getClass().equals(Document.class)) {
			return false;
		}
		Document comp = (Document) obj;
		// List equality compares positions and text blocks pairwise and in order, so the same
		// items in a different order make two documents unequal.
		return ((number.equals(comp.number))
				&& (date.equals(comp.date))
				&& (headerText.equals(comp.headerText))
				&& (closingText.equals(comp.closingText))
				&& (type.equals(comp.type))
				&& (customerId == comp.customerId)
				&& (fileName.equals(comp.fileName))
				&& (status == comp.status)
				&& (supplyDate.equals(comp.supplyDate))
				&& (dueDate.equals(comp.dueDate))
				&& (paidDate.equals(comp.paidDate))
				&& (Objects.equals(paidAmount, comp.paidAmount))
				&& (taxRate.compareTo(comp.taxRate) == 0)
				&& (getPositions().equals(comp.getPositions())) 
				&& (getTextBlocks().equals(comp.getTextBlocks())));
	}

	/**
	 * Copy constructor: positions and text blocks are copied element by element, but the BigDecimal
	 * and String fields are shared, which is fine because both types are immutable.
	 */
	public Document(Document invoice) {
		this.id = invoice.id;
		this.number = invoice.number;
		this.type = invoice.type;
		this.date = invoice.date;
		this.headerText = invoice.headerText;
		this.closingText = invoice.closingText;
		this.customerId = invoice.customerId;
		this.fileName = invoice.fileName;
		this.status = invoice.status;
		this.dueDate = invoice.dueDate;
		this.paidDate = invoice.paidDate;
		this.supplyDate = invoice.supplyDate;
		this.netTotal = invoice.netTotal;
		this.taxTotal = invoice.taxTotal;
		this.grossTotal = invoice.grossTotal;
		this.taxRate = invoice.taxRate;
		this.paidAmount = invoice.paidAmount;
		// A new list, so adding to or removing from the copy's positions leaves the source
		// document's list untouched.
		this.positions = new ArrayList<InvoiceItem>();
		for (InvoiceItem item : invoice.getPositions()) {
			this.positions.add(new InvoiceItem(item));
		}
		this.textBlocks = new ArrayList<InvoiceTextBlock>();
		for (InvoiceTextBlock textBlock : invoice.getTextBlocks()) {
			this.textBlocks.add(new InvoiceTextBlock(textBlock));
		}
	}
	
	/**
	 * Parses with the device's short date format for this context, then writes the result as
	 * yyyy-MM-dd; a ParseException leaves the result empty, so unparseable input returns an empty
	 * string instead of an error, while a null input is not caught.
	 */
	static String localeToIso(String date, Context context){
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
		// failing; a month of 13, for example, becomes January of the following year.
		SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
		String result = "";
		try {
			result = isoFormat.format(dateFormat.parse(date));
		} catch (ParseException pe) {
		}
		return result;
	}

	/**
	 * Inverse of localeToIso: reads yyyy-MM-dd and formats it in the device's short date format,
	 * returning an empty string if parsing fails.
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
	 * Returns the day of month as two digits, so a yyyy-MM-dd string ending in -07 gives 07;
	 * unparseable input gives an empty string.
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
	 * Parses and re-formats rather than cutting the string, so a lenient rollover in the input is
	 * carried into the returned yyyy-MM.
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
	
	static String isoToMonthName(String date, Context context){
		SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
		// No locale is passed, so the full month name is spelled in the JVM default locale.
		SimpleDateFormat monthNameFormat = new SimpleDateFormat("MMMM");
		String result = "";
		try {
			result = monthNameFormat.format(isoFormat.parse(date));
		} catch (ParseException pe) {
		}
		return result;
	}

	/**
	 * Returns the four-digit year of a yyyy-MM-dd string, or an empty string when it cannot be
	 * parsed.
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
