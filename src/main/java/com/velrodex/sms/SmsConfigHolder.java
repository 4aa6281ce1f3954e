/*
 * Process-wide SmsConfig, created lazily with mdl 7, chcot 5, chmot 10 and now -1 until setConfig
 * replaces it.
 */
package com.velrodex.sms;

public class SmsConfigHolder {

	private static SmsConfig config;

	public synchronized static SmsConfig getConfig() {
		if (config == null) {
			config = new SmsConfig();
			config.setMdl(7);
			config.setChcot(5);
			config.setChmot(10);
			config.setNow(-1);
		}
		return config;
	}

	/**
	 * Not synchronized, unlike getConfig. Passing null makes the next getConfig build the defaults
	 * again.
	 */
	public static void setConfig(SmsConfig config) {
		SmsConfigHolder.config = config;
	}

}
