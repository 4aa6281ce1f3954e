package com.velrodex.sms;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The recipients of a message being composed, read from an address string in which entries are
 * separated by ';' or ','. Entries that are not valid addresses are kept apart, so the compose
 * screen can name them and send to the valid ones only.
 */
public class RecipientList {

	private static final String SEPARATORS = "[;,]";
	private static final String INVALID_SEPARATOR = ",";

	private final List<String> entries = new ArrayList<String>();
	private final List<String> validNumbers = new ArrayList<String>();
	private final List<String> invalidNumbers = new ArrayList<String>();

	/**
	 * A null or empty address gives an empty list.
	 */
	public static RecipientList from(String address, Context context) {
		RecipientList list = new RecipientList();
		if (!TextUtils.isEmpty(address)) {
			for (String entry : address.split(SEPARATORS)) {
				String number = entry.trim();
				if (number.length() > 0) {
					list.entries.add(number);
				}
			}
		}
		list.checkRecipients();
		return list;
	}

	public int size() {
		return entries.size();
	}

	/**
	 * Sorts the entries into valid and invalid ones again; true when none is invalid.
	 */
	public boolean checkRecipients() {
		validNumbers.clear();
		invalidNumbers.clear();
		for (String entry : entries) {
			if (RecipientUtils.isValidAddress(entry)) {
				validNumbers.add(entry);
			} else {
				invalidNumbers.add(entry);
			}
		}
		return invalidNumbers.isEmpty();
	}

	/**
	 * The valid numbers, in the order they were entered.
	 */
	public String[] getNumbers() {
		return validNumbers.toArray(new String[validNumbers.size()]);
	}

	public boolean hasValidRecipient() {
		return !validNumbers.isEmpty();
	}

	public boolean hasInvalidRecipient() {
		return !invalidNumbers.isEmpty();
	}

	/**
	 * The invalid entries joined by commas, e.g. "abc,12a".
	 */
	public String getInvalidRecipientString() {
		return TextUtils.join(INVALID_SEPARATOR, invalidNumbers);
	}

	public static class RecipientUtils {

		/**
		 * A phone number an SMS can go to: dialable characters with at least one digit.
		 */
		public static boolean isValidAddress(String address) {
			if (address == null) {
				return false;
			}
			String number = address.trim();
			return number.length() > 0 && PhoneNumberUtils.isWellFormedSmsAddress(number);
		}
	}
}
