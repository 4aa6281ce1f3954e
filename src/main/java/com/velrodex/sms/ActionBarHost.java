package com.velrodex.sms;

/**
 * The activity hosting the conversation list, as the list's adapter sees it.
 */
public interface ActionBarHost {

	String getString(int resId);
}
