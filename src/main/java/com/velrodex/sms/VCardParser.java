/*
 * The constructor cuts out the first vCard, and parse walks its unfolded lines, splitting each at
 * the first colon into the property with its parameters and the value. PHOTO values are
 * base64-decoded; every other value is decoded from quoted-printable or from 3.0 escapes. FN, N,
 * ORG and TITLE are collected as the lines are read, while TEL, EMAIL and ADR each add an item at
 * once. After the loop the name is inserted at the front and the organisation is appended at the
 * end.
 */
package com.velrodex.sms;

import android.content.ContentValues;
import android.content.Context;
import android.provider.Contacts;
import android.util.Base64;

import com.velrodex.nextsms.views.hcautz;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the first vCard (BEGIN:VCARD ... END:VCARD, versions 2.1 and 3.0) of a text: the name,
 * phones, e-mails, addresses, organisation and photo, as the items VCardManagerFragment lists.
 * Each item is a HashMap with the item type under the type key and a ContentValues under the data
 * key; the keys and type names are the ones VCardManagerFragment reads.
 */
public class VCardParser {

	static final String KEY_TYPE = hcautz.getInstance().a1("AE5F06F75705008C");
	static final String KEY_DATA = hcautz.getInstance().a1("C2A8D86C4D864141");
	static final String TYPE_NAME = hcautz.getInstance().a1("53DF6581F236E3AE");
	static final String TYPE_PHOTO = hcautz.getInstance().a1("19C536F516A05288");
	static final String TYPE_CONTACT_METHOD = hcautz.getInstance().a1("54D582B49C9993BD41257B4042993E52");
	static final String TYPE_PHONE = hcautz.getInstance().a1("C83B43E032093207");
	static final String TYPE_ORGANIZATION = hcautz.getInstance().a1("998B9412CCF1648C");

	private String data;
	private String name;
	private final ArrayList<Object> items = new ArrayList<Object>();

	/**
	 * Text without a complete vCard leaves getData() null.
	 */
	public VCardParser(Context context, String text) {
		// Null text leaves data and name null and adds no items.
		if (text == null) {
			return;
		}
		int begin = text.indexOf("BEGIN:VCARD");
		// Searching for the end from begin skips an END:VCARD that comes before the first BEGIN.
		int end = text.indexOf("END:VCARD", begin);
		if (begin < 0 || end < 0) {
			return;
		}
		data = text.substring(begin, end + "END:VCARD".length());
		parse(data);
	}

	/**
	 * The vCard text itself, from BEGIN:VCARD to END:VCARD.
	 */
	public String getData() {
		return data;
	}

	public String getName() {
		return name;
	}

	/**
	 * The items of the card in the order of its lines, the name first. The same items serve every
	 * type of the manager.
	 */
	public ArrayList<Object> getItems(int type) {
		return items;
	}

	private void parse(String card) {
		String fullName = null;
		String structuredName = null;
		String company = null;
		String title = null;
		for (String line : unfold(card)) {
			int colon = line.indexOf(':');
			// Lines with no colon, or starting with one, carry no property and are skipped.
			if (colon <= 0) {
				continue;
			}
			String[] params = line.substring(0, colon).split(";");
			String property = params[0].toUpperCase(Locale.US);
			int dot = property.indexOf('.');
			if (dot >= 0) {
				// grouped properties such as "item1.TEL"
				property = property.substring(dot + 1);
			}
			String rawValue = line.substring(colon + 1);
			// The photo is decoded from the raw value and skips the text decoding below; a photo
			// that is not base64 adds no item.
			if ("PHOTO".equals(property)) {
				byte[] photo = decodePhoto(params, rawValue);
				if (photo != null) {
					ContentValues values = new ContentValues();
					values.put(KEY_DATA, photo);
					addItem(TYPE_PHOTO, values);
				}
				continue;
			}
			String value = decodeValue(params, rawValue);
			if ("FN".equals(property)) {
				fullName = value.trim();
			} else if ("N".equals(property)) {
				structuredName = joinName(value);
			} else if ("TEL".equals(property)) {
				ContentValues values = new ContentValues();
				values.put("type", phoneType(params));
				values.put("number", value.trim());
				addItem(TYPE_PHONE, values);
			} else if ("EMAIL".equals(property) || "ADR".equals(property)) {
				boolean email = "EMAIL".equals(property);
				ContentValues values = new ContentValues();
				values.put("kind", email ? Contacts.KIND_EMAIL : Contacts.KIND_POSTAL);
				values.put("type", methodType(params));
				values.put("data", email ? value.trim() : joinAddress(value));
				addItem(TYPE_CONTACT_METHOD, values);
			} else if ("ORG".equals(property)) {
				// Components are joined with spaces, e.g. "Acme;Sales" becomes "Acme Sales".
				company = value.replace(';', ' ').trim();
			} else if ("TITLE".equals(property)) {
				title = value.trim();
			}
		}
		// FN wins unless it is empty; otherwise the name built from N is used, and that may be
		// null.
		name = fullName != null && fullName.length() > 0 ? fullName : structuredName;
		if (name != null) {
			ContentValues values = new ContentValues();
			values.put("name", name);
			// Inserted at index 0 so the name leads the list, whatever line FN or N stood on.
			items.add(0, newItem(TYPE_NAME, values));
		}
		// Added after every phone, e-mail and address; a missing company or title is stored as an
		// empty string.
		if (company != null || title != null) {
			ContentValues values = new ContentValues();
			values.put("type", Contacts.Organizations.TYPE_WORK);
			values.put("company", company != null ? company : "");
			values.put("title", title != null ? title : "");
			addItem(TYPE_ORGANIZATION, values);
		}
	}

	private void addItem(String type, ContentValues values) {
		items.add(newItem(type, values));
	}

	private HashMap<String, Object> newItem(String type, ContentValues values) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(KEY_TYPE, type);
		item.put(KEY_DATA, values);
		return item;
	}

	/**
	 * Joins folded lines (a line starting with a space or tab continues the one before) and 2.1
	 * quoted-printable lines ending with a soft break '='.
	 */
	private static ArrayList<String> unfold(String card) {
		ArrayList<String> lines = new ArrayList<String>();
		StringBuilder current = null;
		for (String line : card.split("\r\n|\r|\n")) {
			// A continuation line loses only its first space or tab; this test comes before the
			// soft-break test.
			if (current != null && line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
				current.append(line.substring(1));
				continue;
			}
			// e.g. a QUOTED-PRINTABLE line ending "=41=" followed by the line "=42" becomes one
			// line ending "=41=42".
			if (current != null && current.length() > 0 && current.charAt(current.length() - 1) == '='
					&& current.toString().toUpperCase(Locale.US).contains("QUOTED-PRINTABLE")) {
				current.setLength(current.length() - 1);
				current.append(line);
				continue;
			}
			if (current != null) {
				lines.add(current.toString());
			}
			current = new StringBuilder(line);
		}
		// Flushes the last line, which no following line would store.
		if (current != null) {
			lines.add(current.toString());
		}
		return lines;
	}

	private static String paramValue(String[] params, String key) {
		// Index 0 is the property name, so the search starts at 1; the first parameter whose key
		// matches, ignoring case, wins.
		for (int i = 1; i < params.length; i++) {
			String p = params[i];
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).equalsIgnoreCase(key)) {
				return p.substring(eq + 1);
			}
		}
		return null;
	}

	/**
	 * All type names of a property: "TYPE=HOME,VOICE" (3.0) and bare "HOME;VOICE" (2.1).
	 */
	private static String types(String[] params) {
		StringBuilder builder = new StringBuilder();
		for (int i = 1; i < params.length; i++) {
			String p = params[i];
			int eq = p.indexOf('=');
			if (eq < 0) {
				builder.append(p).append(',');
			} else if (p.substring(0, eq).equalsIgnoreCase("TYPE")) {
				builder.append(p.substring(eq + 1)).append(',');
			}
		}
		// Each name is followed by a comma and the whole starts with one, so callers can match
		// ",NAME," as a whole name; e.g. TYPE=HOME,VOICE gives ",HOME,VOICE,". Parameters with any
		// other key, such as CHARSET, are left out.
		return "," + builder.toString().toUpperCase(Locale.US);
	}

	private static int phoneType(String[] params) {
		String t = types(params);
		boolean fax = t.contains(",FAX,");
		// Checked in this order, so "WORK,CELL" is mobile; FAX without WORK or HOME falls through
		// to other.
		if (t.contains(",CELL,")) {
			return Contacts.Phones.TYPE_MOBILE;
		} else if (t.contains(",PAGER,")) {
			return Contacts.Phones.TYPE_PAGER;
		} else if (t.contains(",WORK,")) {
			return fax ? Contacts.Phones.TYPE_FAX_WORK : Contacts.Phones.TYPE_WORK;
		} else if (t.contains(",HOME,")) {
			return fax ? Contacts.Phones.TYPE_FAX_HOME : Contacts.Phones.TYPE_HOME;
		}
		return Contacts.Phones.TYPE_OTHER;
	}

	private static int methodType(String[] params) {
		String t = types(params);
		if (t.contains(",HOME,")) {
			return Contacts.ContactMethods.TYPE_HOME;
		} else if (t.contains(",WORK,")) {
			return Contacts.ContactMethods.TYPE_WORK;
		}
		return Contacts.ContactMethods.TYPE_OTHER;
	}

	/**
	 * "Family;Given;Middle;Prefix;Suffix" read as "Prefix Given Middle Family Suffix".
	 */
	private static String joinName(String value) {
		// The -1 limit keeps trailing empty parts; e.g. "Doe;John;;Dr.;" gives "Dr. John Doe", and
		// all-empty parts give null.
		String[] parts = value.split(";", -1);
		int[] order = { 3, 1, 2, 0, 4 };
		StringBuilder builder = new StringBuilder();
		for (int index : order) {
			if (index < parts.length && parts[index].trim().length() > 0) {
				if (builder.length() > 0) {
					builder.append(' ');
				}
				builder.append(parts[index].trim());
			}
		}
		return builder.length() > 0 ? builder.toString() : null;
	}

	private static String joinAddress(String value) {
		StringBuilder builder = new StringBuilder();
		// Empty parts are dropped, e.g. ";;1 Main St;Springfield;;12345" gives "1 Main St
		// Springfield 12345".
		for (String part : value.split(";")) {
			if (part.trim().length() > 0) {
				if (builder.length() > 0) {
					builder.append(' ');
				}
				builder.append(part.trim());
			}
		}
		return builder.toString();
	}

	private static String decodeValue(String[] params, String value) {
		String encoding = paramValue(params, "ENCODING");
		// Quoted-printable is recognised both as ENCODING=QUOTED-PRINTABLE and as the bare 2.1
		// parameter.
		boolean qp = "QUOTED-PRINTABLE".equalsIgnoreCase(encoding);
		for (int i = 1; i < params.length && !qp; i++) {
			qp = "QUOTED-PRINTABLE".equalsIgnoreCase(params[i]);
		}
		String charset = paramValue(params, "CHARSET");
		if (charset == null) {
			// Without a CHARSET parameter the decoded bytes are read as UTF-8.
			charset = "UTF-8";
		}
		if (qp) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				// An "=" followed by two hex digits becomes one byte, e.g. "=41" gives 0x41;
				// otherwise the "=" is kept as it is.
				if (c == '=' && i + 2 < value.length()) {
					try {
						out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
						i += 2;
						continue;
					} catch (NumberFormatException e) {
					}
				}
				out.write(c);
			}
			try {
				return new String(out.toByteArray(), charset);
			} catch (UnsupportedEncodingException e) {
				// An unknown charset falls back to the platform default.
				return new String(out.toByteArray());
			}
		}
		// 3.0 escapes
		return value.replace("\\n", "\n").replace("\\N", "\n").replace("\\,", ",");
	}

	private static byte[] decodePhoto(String[] params, String value) {
		String encoding = paramValue(params, "ENCODING");
		// Base64 is recognised as ENCODING=BASE64, as ENCODING=B, or as a bare BASE64 parameter.
		boolean base64 = encoding != null
				&& ("BASE64".equalsIgnoreCase(encoding) || "B".equalsIgnoreCase(encoding));
		for (int i = 1; i < params.length && !base64; i++) {
			base64 = "BASE64".equalsIgnoreCase(params[i]);
		}
		if (!base64) {
			return null;
		}
		try {
			// Surrounding whitespace is trimmed first; text that is not valid base64 yields null,
			// so no photo item is added.
			return Base64.decode(value.trim(), Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
