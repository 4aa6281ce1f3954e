/*
 * Keeps the look of conversation bubbles in static fields, so every reader shares one set of
 * values, and these change only when load runs. Each call to load overwrites all of the fields
 * from one conversation's settings. The bubble style is read partway through load, and the text
 * and gradient colours after it take their defaults from that style.
 */
package com.velrodex.sms;

import android.content.Context;
import android.text.TextUtils;

/**
 * The conversation bubble settings every message row reads: loaded from the preferences of one
 * conversation (its key suffix), falling back to the global ones and to the skin. Sent bubbles are
 * the left ones, received the right ones (ShapedLinearLayout).
 */
public class BubbleSettings {
	/**
	 * Before the first load this holds the default bubble value, while the other fields keep Java
	 * defaults; bubbleStyle stays null until then.
	 */
	public static String viewStyle = AppPreferences.bubbleValue;
	public static boolean emojiEnabled;
	public static boolean alwaysShowDate;
	public static int textColor;
	public static String avatarSize;
	public static int sentLinkColor;
	public static int receivedLinkColor;
	public static boolean reverseSides;
	public static int listTextColor;
	public static int sentBubbleColor;
	public static int receivedBubbleColor;
	public static int listSentBubbleColor;
	public static int listReceivedBubbleColor;
	public static int sentTextColor;
	public static int receivedTextColor;
	public static int listSentTextColor;
	public static int listReceivedTextColor;
	public static String receivedText;
	public static String sentText;
	public static String dateText;
	public static BubbleStyleLoader.BubbleStyle bubbleStyle;
	public static boolean leftShapeColor;
	public static int leftStartColor;
	public static int leftEndColor;
	public static boolean rightShapeColor;
	public static int rightStartColor;
	public static int rightEndColor;
	public static int statusIconStyle;

	/**
	 * The suffix picks which conversation's keys are read. Call this before rows read the fields,
	 * and again on switching conversation, since the values are global.
	 */
	public static void load(Context context, String suffix) {
		viewStyle = AppPreferences.getThemeStyle(context, suffix);
		// An empty or null stored style falls back to the default, so an unset conversation still
		// gets a usable view style.
		if (TextUtils.isEmpty(viewStyle)) {
			viewStyle = AppPreferences.bubbleValue;
		}
		emojiEnabled = AppPreferences.isSmileyEnabled(context, suffix);
		alwaysShowDate = AppPreferences.isBubbleShowDate(context, suffix);
		textColor = AppPreferences.getDatetimeFontColor(context, suffix);
		avatarSize = AppPreferences.getDispPicForConv(context, suffix);
		sentLinkColor = AppPreferences.getOutgoingTextLinkColor(context, suffix);
		receivedLinkColor = AppPreferences.getIncomingTextLinkColor(context, suffix);
		// This is the only setting read without the suffix, so swapping sides applies to every
		// conversation alike.
		reverseSides = AppPreferences.isBubbleTransposition(context);
		listTextColor = AppPreferences.getAndroidDatetimeFontColor(context, suffix);
		sentBubbleColor = AppPreferences.getSendBubbleColor(context, suffix);
		receivedBubbleColor = AppPreferences.getRecBubbleColor(context, suffix);
		listSentBubbleColor = AppPreferences.getAndroidSendBackgroundColor(context, suffix);
		listReceivedBubbleColor = AppPreferences.getAndroidRecBackgroundColor(context, suffix);
		listSentTextColor = AppPreferences.getAndroidSendFontColor(context, suffix);
		listReceivedTextColor = AppPreferences.getAndroidRecFontColor(context, suffix);
		receivedText = AppPreferences.getIncomingFont(context, suffix);
		sentText = AppPreferences.getOutgoingFont(context, suffix);
		dateText = AppPreferences.getConversationDateFont(context, suffix);
		// This must run before the next lines, which pass this style's send and receive colours as
		// defaults for when the conversation has none stored.
		bubbleStyle = BubbleStyleLoader.loadBubbleStyle(context, suffix);
		sentTextColor = AppPreferences.getSendFontColor(context, suffix, bubbleStyle.sendFontColor);
		receivedTextColor = AppPreferences.getRecFontColor(context, suffix, bubbleStyle.recFontColor);
		// Both sides take the same gradient flag from the style; only their start and end colours
		// are read separately.
		leftShapeColor = bubbleStyle.isGradient();
		leftStartColor = AppPreferences.getSendStartColor(context, suffix, bubbleStyle.sendStartColor);
		leftEndColor = AppPreferences.getSendEndColor(context, suffix, bubbleStyle.sendEndColor);
		rightShapeColor = bubbleStyle.isGradient();
		rightStartColor = AppPreferences.getRecStartColor(context, suffix, bubbleStyle.recStartColor);
		rightEndColor = AppPreferences.getRecEndColor(context, suffix, bubbleStyle.recEndColor);
		statusIconStyle = AppPreferences.getProgressIconIndex(context, suffix);
	}
}
