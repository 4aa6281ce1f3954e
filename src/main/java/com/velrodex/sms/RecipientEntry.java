package com.velrodex.sms;

/**
 * One recipient shown by RecipientAdapter2: the name to display and the address (destination) it
 * stands for.
 */
public class RecipientEntry {
	private final String displayName;
	private final String destination;

	public RecipientEntry(String displayName, String destination) {
		this.displayName = displayName;
		this.destination = destination;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDestination() {
		return destination;
	}
}
