/*
 * Plain holder for one contact's id, text fields and photo, filled through setters. The photo is
 * decoded into a Bitmap as soon as its bytes are set, so getPhoto returns either the decoded image
 * or null.
 */
package com.velrodex.sms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PendingItem {

	private long contactId;
	private String name;
	private String company;
	private String email;
	private String note;
	private String address;
	private Bitmap photo = null;

	public long getContactId() {
		return contactId;

	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	/**
	 * Null bytes leave any earlier photo in place; bytes that BitmapFactory cannot decode replace
	 * it with null.
	 */
	public void setPhotoBytes(byte[] photoBytes) {
		if (photoBytes != null)
			this.photo = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
	}
}
