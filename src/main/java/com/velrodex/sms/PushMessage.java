/*
 * Carries one push message (to, cc, mode, content, id, cid) as an Android Parcelable.
 * writeToParcel writes the six fields as strings, and the Parcel constructor reads them back in
 * the same order, so the two must change together. mode starts as PushType.none, and id and cid
 * start as empty strings.
 */
package com.velrodex.sms;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrodex.xmpp.extension.sms.HcSmsPush;

public class PushMessage implements Parcelable {

	public String to;
	public String cc;
	public HcSmsPush.PushType mode = HcSmsPush.PushType.none;
	public String content;
	public String id = "";
	public String cid = "";

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public HcSmsPush.PushType getMode() {
		return mode;
	}

	public void setMode(String mode) {

		try {
			// A name that is unknown or null throws inside valueOf and is swallowed, so the
			// previous mode is kept.
			this.mode = HcSmsPush.PushType.valueOf(mode);
		} catch (Exception e) {

		}
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public PushMessage() {
	};

	public PushMessage(Parcel in) {
		setTo(in.readString());
		setCc(in.readString());
		// This valueOf has no guard, unlike setMode, so an unknown name in the parcel throws from
		// createFromParcel.
		this.mode = HcSmsPush.PushType.valueOf(in.readString());
		setContent(in.readString());
		setId(in.readString());
		setCid(in.readString());
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(to);
		dest.writeString(cc);
		// Written by name so the constructor can rebuild it with valueOf. setMode never assigns
		// null.
		dest.writeString(mode.name());
		dest.writeString(content);
		dest.writeString(id);
		dest.writeString(cid);
	}

	public static final Parcelable.Creator<PushMessage> CREATOR = new Parcelable.Creator<PushMessage>() {
		@Override
		public PushMessage createFromParcel(Parcel in) {
			return new PushMessage(in);
		}

		@Override
		public PushMessage[] newArray(int size) {
			return new PushMessage[size];
		}

	};
}
