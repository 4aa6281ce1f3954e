/*
 * Keeps a process-wide contact list and a pending-item list, both guarded by the class lock, and
 * resolves phone numbers against the contacts to get display names and avatar bitmaps. The contact
 * list fills lazily. The first lookup on an empty list asks WebSmsClient to load local contacts,
 * but only if the per-user contact database file exists. A number that matches no contact resolves
 * to a placeholder whose name is the number itself.
 */
package com.velrodex.sms;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.velrodex.hcsmspad.HcSmsPadApp;

import java.util.ArrayList;
import java.util.Iterator;

public class ContactCache {

	private static final String SEPARATOR = ";";
	public static final String CONTACT_PKG = "com.hcsmspad.contact";

	private static ArrayList<PendingItem> pendingItems = new ArrayList<PendingItem>();
	private static ArrayList<Contact> contacts = new ArrayList<Contact>();

	/**
	 * The first contact in list order for which PhoneNumberUtils.compare succeeds wins, so
	 * differently formatted forms of one number can match. The result is never null, because a
	 * miss builds a new unstored Contact.
	 */
	public static synchronized Contact getContactByNumber(String number) {

		if (contacts.size() == 0) {

			String contactDb = AppUtils.getDatabaseDir(HcSmsPadApp.getContext()) + "/" + ContactDb.DB_NAME_PREFIX + "_" + AppPreferences.getUsername(HcSmsPadApp.getContext());
			if (FileUtil.fileExists(contactDb)) {
				WebSmsClient.loadLocalContacts(HcSmsPadApp.getContext());
			}
		}

		for (Iterator<Contact> iterator = contacts.iterator(); iterator.hasNext();) {
			Contact contact = iterator.next();
			if (PhoneNumberUtils.compare(contact.phoneNumber, number)) {

				return contact;

			}

		}

		Contact contact = new Contact();
		contact.phoneNumber = number;
		contact.name = number;
		return contact;
	}

	/**
	 * Returns the shared list itself, not a copy, so a holder sees later additions and clears.
	 */
	public static synchronized ArrayList<PendingItem> getPendingItems() {
		return pendingItems;
	}

	public static synchronized void addPendingItem(PendingItem item) {
		pendingItems.add(item);
	}

	public static synchronized void clearAll() {
		clearPendingItems();
		clearContacts();
	}

	/**
	 * Removing from the front keeps the same list object, so references handed out by
	 * getPendingItems stay valid.
	 */
	public static synchronized void clearPendingItems() {
		while (pendingItems.size() > 0) {
			pendingItems.remove(0);
		}
	}

	public static synchronized ArrayList<Contact> getContacts() {
		return contacts;
	}

	public static synchronized void addContact(Contact contact) {
		contacts.add(contact);
	}

	public static synchronized void clearContacts() {
		while (contacts.size() > 0) {
			contacts.remove(0);
		}
	}

	/**
	 * The input is a ";"-separated list, and each part is looked up on its own. For example,
	 * "5551;5552" gives "Alice;5552" when only 5551 is a known contact. If the joined result is
	 * empty, the input string is returned unchanged.
	 */
	public static CharSequence getDisplayNames(String numbers) {
		StringBuilder sb = new StringBuilder();
		Contact contact = getContactByNumber(numbers);
		if (contact == null) { // TODO 需要非null

		} else {

			String[] ns = numbers.split(SEPARATOR);

			for (int i = 0; i < ns.length; i++) {
				sb.append(getContactByNumber(ns[i]).name);
				if (i != ns.length - 1) {
					sb.append(SEPARATOR);
				}
			}
		}

		String name = sb.toString();
		if (TextUtils.isEmpty(name)) {
			return numbers;
		}

		return name;
	}

	/**
	 * A multi-number input always uses the thread's avatar drawable. A single number uses the
	 * contact's bitmap and falls back to the thread avatar when that bitmap is null. Both paths
	 * cast the drawable to BitmapDrawable.
	 */
	public static Bitmap getContactBitmap(String numbers, long threadId) {

		Bitmap bitmap = null;

		if (numbers.split(SEPARATOR).length > 1) {
			BitmapDrawable drawable = (BitmapDrawable) AppHelper.getDrawableById(AppHelper.getAvatarResId(threadId));
			bitmap = drawable.getBitmap();
		} else {
			Contact contact = getContactByNumber(numbers);

			bitmap = contact.getBitmap();

			if (bitmap == null) {
				bitmap = null;
			}
		}

		if (bitmap == null) {
			BitmapDrawable drawable = (BitmapDrawable) AppHelper.getDrawableById(AppHelper.getAvatarResId(threadId));
			bitmap = drawable.getBitmap();
		}

		return bitmap;

	}

}
