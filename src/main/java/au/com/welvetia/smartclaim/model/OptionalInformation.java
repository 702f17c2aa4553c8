/*
 * Holds the optional accident details and bank account details, with a flag for each saying
 * whether that section applies. hasIncompleteAccident and hasIncompleteBank only report a section
 * as incomplete when its flag is on. This lets ValidationError reject a half-filled section that
 * is switched on while ignoring one that is switched off. String setters store their values
 * through StringHelper.trimmed.
 */
package au.com.welvetia.smartclaim.model;

import au.com.welvetia.smartclaim.util.StringHelper;

import java.util.Locale;

public final class OptionalInformation {
	@SuppressWarnings("unused")
	private int AccidentDay;

	@SuppressWarnings("unused")
	private int AccidentMonth;

	@SuppressWarnings("unused")
	private String AccidentType;

	@SuppressWarnings("unused")
	private int AccidentYear;

	@SuppressWarnings("unused")
	private String AccountName;

	@SuppressWarnings("unused")
	private String AccountNumber;

	@SuppressWarnings("unused")
	private String BSB;

	@SuppressWarnings("unused")
	private boolean IsAccident;

	/**
	 * Starts true, so a new object counts as missing bank details until they are filled in or
	 * NeedBank is switched off.
	 */
	private boolean NeedBank = true;

	public boolean doesNeedBank() {
		return NeedBank;
	}

	public void setNeedBank(boolean needBank) {
		NeedBank = needBank;
	}

	public String getAccountName() {
		return AccountName;
	}

	public void setAccountName(String accountName) {
		AccountName = StringHelper.trimmed(accountName);
	}

	public String getBSB() {
		return BSB;
	}

	public void setBSB(String BSB) {
		this.BSB = StringHelper.trimmed(BSB);
	}

	public String getAccountNumber() {
		return AccountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		AccountNumber = StringHelper.trimmed(accountNumber);
	}

	public boolean isAccident() {
		return IsAccident;
	}

	public void setIsAccident(boolean isAccident) {
		this.IsAccident = isAccident;
	}

	public String getAccidentType() {
		return AccidentType;
	}

	public void setAccidentType(String accidentType) {
		AccidentType = StringHelper.trimmed(accidentType);
	}

	public int getAccidentDay() {
		return AccidentDay;
	}

	public void setAccidentDay(int accidentDay) {
		this.AccidentDay = accidentDay;
	}

	public int getAccidentMonth() {
		return AccidentMonth;
	}

	public void setAccidentMonth(int accidentMonth) {
		this.AccidentMonth = accidentMonth;
	}

	public int getAccidentYear() {
		return AccidentYear;
	}

	public void setAccidentYear(int accidentYear) {
		this.AccidentYear = accidentYear;
	}

	/**
	 * Stores the values exactly as given, and getDateString prints them unchanged. Because hasDate
	 * needs every part above zero, a month of 0 counts as no date.
	 */
	public void setAccidentDate(int year, int month, int day) {
		AccidentYear = year;
		AccidentMonth = month;
		AccidentDay = day;
	}

	public boolean hasIncompleteBank() {
		return NeedBank && (AccountName == null || BSB == null || AccountNumber == null);
	}

	public boolean hasIncompleteAccident() {
		return IsAccident && (AccidentType == null || !hasDate());
	}

	public boolean hasDate() {
		// A zero in any part means no date, which is the state clear() leaves behind.
		return AccidentDay > 0 && AccidentMonth > 0 && AccidentYear > 0;
	}

	/**
	 * Formats the date as day/month/year with no zero padding, for example "5/3/" followed by the
	 * year. Returns null when hasDate is false.
	 */
	public String getDateString() {
		return hasDate() ? String.format(Locale.ENGLISH, "%d/%d/%d", AccidentDay, AccidentMonth, AccidentYear) : null;
	}

	public void clear() {
		// Unlike the field default, clearing switches NeedBank off, so after a reset bank details
		// are not required until the flag is turned on again.
		NeedBank = false;

		AccountName = null;
		AccountNumber = null;
		BSB = null;

		IsAccident = false;
		AccidentType = null;
		AccidentDay = AccidentMonth = AccidentYear = 0;
	}
}
