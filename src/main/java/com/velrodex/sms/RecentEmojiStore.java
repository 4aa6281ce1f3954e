package com.velrodex.sms;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Keeps a most-recent-first list of emoji strings in one process-wide instance and persists it on
 * every add. Adding moves an existing equal entry to the front, trims the list, and saves it to
 * shared preferences as one comma-joined string after AppHelper encoding.
 */
public class RecentEmojiStore {
 private ArrayList<String> items = null;
 private static RecentEmojiStore sInstance;

 public static RecentEmojiStore getInstance() {
  if (sInstance == null) {
   sInstance = new RecentEmojiStore();
  }
  return sInstance;
 }

 /**
  * The trim loop removes indices from MAX_SIZE - 1 upward, so at most 32 entries survive.
  */
 private static final int MAX_SIZE = 33;

 public RecentEmojiStore() {
  items = new ArrayList<String>();
 }

 public void setItems(ArrayList<String> items) {
  this.items = items;
 }

 public String[] getItems() {
  if (items != null) {
   // Returns a new array, so callers cannot change the list through it; null comes back only after
   // setItems(null).
   String[] intArray = new String[items.size()];
   for (int i = 0; i < items.size(); i++) {
    intArray[i] = items.get(i);
   }
   return intArray;
  }
  return null;
 }

 public void add(String emojiValue, Context context) {
  for (int i = 0; i < items.size(); i++) {
   if (items.get(i).equals(emojiValue)) {
    items.remove(i);
    break;
   }
  }

  items.add(0, emojiValue);
  // Example: 33 entries after the insert lose index 32, leaving 32.
  for (int i = items.size() - 1; i >= MAX_SIZE - 1; i--) {
   items.remove(i);
  }

  SharedPreferences mPrefs = AppHelper.getPrefs(context.getApplicationContext());

  if (items != null && items.size() > 0) {
   StringBuffer emojiBuffer = new StringBuffer();
   for (int i = 0; i < items.size(); i++) {
    emojiBuffer.append(items.get(i) + ",");
   }
   // Drops the trailing comma left by the loop.
   String result = emojiBuffer.toString().substring(0, emojiBuffer.toString().length() - 1);

   String base64Result = AppHelper.encodeBase64Prefixed(result);
   SharedPreferences.Editor ed = mPrefs.edit();
   ed.putString(AppHelper.emojiRecentKey, base64Result);
   ed.commit();
  }
 }
}
