/*
 * Mutable bean with four numeric settings and a no-argument constructor, each exposed by a getter
 * and setter. SmsConfigHolder supplies defaults when nothing has been set.
 */
package com.velrodex.sms;

import com.velrodex.annotation.KM;

@KM
public class SmsConfig {

	private int mdl;
	private int chmot;
	private int chcot;
	/**
	 * Held as a long; the holder's default is -1.
	 */
	private long now;

	public SmsConfig() {

	}

	public int getMdl() {
		return mdl;
	}

	public void setMdl(int mdl) {
		this.mdl = mdl;
	}

	public int getChmot() {
		return chmot;
	}

	public void setChmot(int chmot) {
		this.chmot = chmot;
	}

	public int getChcot() {
		return chcot;
	}

	public void setChcot(int chcot) {
		this.chcot = chcot;
	}

	public long getNow() {
		return now;
	}

	public void setNow(long now) {
		this.now = now;
	}
}
