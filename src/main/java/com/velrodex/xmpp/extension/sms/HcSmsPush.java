/*
 * Wraps one PushMessage and an optional hash as an s element in the velrodex:iq:push namespace,
 * holding a single item child with an optional body. toXML writes the item fields as attributes,
 * and the nested Provider walks such an element back into a PushMessage. The Parcelable methods
 * let an instance be written to and read from an Android Parcel.
 */
package com.velrodex.xmpp.extension.sms;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velrodex.sms.PushMessage;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HcSmsPush implements PacketExtension, Parcelable {
	public enum PushType {
		sms, mms, none, call
	}

	public static final String XMLNS = "velrodex:iq:push";

	public static final String ELEMENT = "s";

	private PushMessage item;

	private String hash;

	public HcSmsPush() {
	}

	/**
	 * Returns a new empty PushMessage without attaching it. The provider fills it in and attaches
	 * it with setItem when the item element ends.
	 */
	public PushMessage newItem() {
		return new PushMessage();
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public PushMessage getItem() {
		return item;
	}

	public void setItem(PushMessage item) {
		this.item = item;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return XMLNS;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName()).append(" xmlns=\"")
				.append(getNamespace()).append("\"");

		// A null or empty hash leaves the hash attribute out. A parsed element without the
		// attribute leaves hash null, since getAttributeValue returns null for a missing
		// attribute.
		if (!TextUtils.isEmpty(hash)) {
			buf.append(" hash=\"").append(escapeXml(hash)).append("\"");
		}
		buf.append(">");
		// item must be set before this call, because its fields are read here with no null check.
		buf.append("<item to=\"").append(StringUtils.escapeForXML(item.to)).append("\"")
				.append(" mode=\"").append(item.mode.name()).append("\"");
		// The sendtime attribute is written from item.content, and the provider reads sendtime
		// back into content, so the two stay paired.
		if (!TextUtils.isEmpty(item.content)) {
			buf.append(" sendtime=\"").append(escapeXml(item.content)).append("\"");
		}
		buf.append(" id=\"").append(escapeXml(item.id)).append("\"").append(" cid=\"")
				.append(escapeXml(item.cid)).append("\"").append(">");
		if (item.cc != null) {
			buf.append("<body>").append(escapeXml(item.cc)).append("</body>");
		}
		buf.append("</item>");
		buf.append("</").append(getElementName()).append(">");
		return buf.toString();
	}

	private static String escapeXml(Object value) {
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// The Parcel constructor reads hash and then item, so this write order must match that
		// read order.
		out.writeString(hash);
		out.writeParcelable(item, 0);

	}

	public static final Parcelable.Creator<HcSmsPush> CREATOR = new Parcelable.Creator<HcSmsPush>() {
		@Override
		public HcSmsPush createFromParcel(Parcel in) {
			return new HcSmsPush(in);
		}

		@Override
		public HcSmsPush[] newArray(int size) {
			return new HcSmsPush[size];
		}
	};

	public HcSmsPush(Parcel in) {
		hash = in.readString();
		item = in.readParcelable(PushMessage.class.getClassLoader());
	}

	public static class Provider implements PacketExtensionProvider {

		public Provider() {
			super();
		}

		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws IOException, XmlPullParserException {
			HcSmsPush hcSmsPush = new HcSmsPush();
			hcSmsPush.setHash(parser.getAttributeValue("", "hash"));

			boolean done = false; // Done with parsing.
			PushMessage item = null;
			// Loops over parser events until the closing s tag. Body text goes into the item
			// opened most recently, and that item is stored only when its item element closes, so
			// with several items the last one wins.
			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG
						&& "item".equals(parser.getName())) {
					item = hcSmsPush.newItem();
					item.setId(parser.getAttributeValue("", "id"));
					item.setCid(parser.getAttributeValue("", "cid"));
					item.setTo(parser.getAttributeValue("", "to"));
					item.setMode(parser.getAttributeValue("", "mode"));
					item.setContent(parser.getAttributeValue("", "sendtime"));
				} else if (eventType == XmlPullParser.START_TAG
						&& "body".equals(parser.getName())) {
					item.setCc(parser.nextText());
				}

				else if (eventType == XmlPullParser.END_TAG
						&& "item".equals(parser.getName())) {
					hcSmsPush.setItem(item);
				} else if (eventType == XmlPullParser.END_TAG
						&& "s".equals(parser.getName())) {
					done = true;
				}
			}

			return hcSmsPush;

		}
	}

}
