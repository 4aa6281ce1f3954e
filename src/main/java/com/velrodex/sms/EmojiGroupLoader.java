/*
 * Builds the pages of emoji items for seven fixed groups, for either a vertical or a horizontal
 * panel. buildGroups turns each integer array from EmojiData into items with their variant lists,
 * then slices each group into pages of spanCount items. A parallel list records which group every
 * page belongs to. buildGroups must run before getGroupIndex or findFirstPageOfGroup, because both
 * read lists it creates.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.WindowManager;

import com.velrodex.app.hcsmspad.R;

import java.util.ArrayList;
import java.util.List;

public class EmojiGroupLoader {

 private ArrayList<EmojiPage> groups;
 /**
  * Parallel to groups: entry i is the group index of page i.
  */
 private ArrayList<Integer> groupIndexes;


 private int spanCount;

 private static final int VERTICAL = 0;
 private static final int HORIZONTAL = 1;
 /**
  * Static, so each constructor call changes the mode for every loader.
  */
 private static int sLayoutMode = VERTICAL;
 private static Context sAppContext;

 public EmojiGroupLoader(int layoutMode) {
  sLayoutMode = layoutMode;
 }

 public ArrayList<EmojiPage> buildGroups(Context context) {
  sAppContext = context;
  groups = new ArrayList<EmojiPage>();
  groupIndexes = new ArrayList<Integer>();
  AppHelper.defaultLangTag=AppHelper.getLanguageCode(sAppContext);
  if (sLayoutMode == HORIZONTAL) {
   int itemSize = AppHelper.dpToPx(sAppContext, 40.0f);
   // Example: a display height of 1280 px with itemSize 120 px gives 1280 / 138 = 9 cells, so
   // spanCount is 18.
   int cells = ((WindowManager) sAppContext
     .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
     .getHeight()
     / (itemSize + 18);
   spanCount = cells * 2;
  } else if (sLayoutMode == VERTICAL) {
   spanCount = 40;
  }

  // Initialized before any of its emoji arrays are read.
  EmojiData.init();
  addPages(sAppContext.getResources().getString(R.string.emoji_group_people),
    createItems(EmojiData.peopleEmojis, 0), 0);
  addPages(sAppContext.getResources()
    .getString(R.string.emoji_group_nature),
    createItems(EmojiData.natureEmojis, 1), 1);
  addPages(sAppContext.getResources().getString(R.string.emoji_group_food),
    createItems(EmojiData.foodEmojis, 2), 2);
  addPages(sAppContext.getResources().getString(R.string.emoji_group_celebrate),
    createItems(EmojiData.celebrateEmojis, 3), 3);
  addPages(sAppContext.getResources()
    .getString(R.string.emoji_group_activity),
    createItems(EmojiData.activityEmojis, 4), 4);
  addPages(sAppContext.getResources().getString(R.string.emoji_group_place),
    createItems(EmojiData.placeEmojis, 5), 5);
  addPages(sAppContext.getResources().getString(R.string.emoji_group_symbol),
    createItems(EmojiData.symbolEmojis, 6), 6);
  return groups;
 }

 private ArrayList<EmojiItem> createItems(int[] emojs, int lev) {
  ArrayList<EmojiItem> results = new ArrayList<EmojiItem>();
  EmojiItem item;
  Drawable drawabl;
  for (int i = 0; i < emojs.length; i++) {
   item = new EmojiItem();
   drawabl = AppHelper.getAppDrawable(emojs[i]);
   item.setName("" + emojs[i]);
   item.setDrawable(drawabl);
   item.setBasic(true);
   addVariants(item, emojs, emojs[i]);
   results.add(item);
  }

  if (sLayoutMode == VERTICAL) {
   // empty placeholder items at fixed positions in the vertical layout
   if (lev == 0) {
    // add(index, …) shifts later items right and throws IndexOutOfBoundsException unless the list
    // already holds at least that many items.
    results.add(147, new EmojiItem());
   } else if (lev == 2) {
    results.add(55, new EmojiItem());
   } else if (lev == 4) {
    results.add(51, new EmojiItem());
   }
  }

  return results;
 }

 private void addVariants(EmojiItem basicItem, int[] emojs, int id) {
  ArrayList<EmojiItem> variantsList = new ArrayList<EmojiItem>();
  // The basic item always sits first in its own variants list, followed by any alternatives.
  variantsList.add(basicItem);

  int[] vars = EmojiData.getVariants(id);
  EmojiItem itemVar;
  Drawable drawabl;
  if (vars != null && vars.length > 0) {
   for (int i = 0; i < vars.length; i++) {
    itemVar = new EmojiItem();
    drawabl = AppHelper.getAppDrawable(vars[i]);
    itemVar.setName("" + vars[i]);
    itemVar.setDrawable(drawabl);
    itemVar.setBasic(false);
    variantsList.add(itemVar);
   }
  }

//  one item has variants list.
  basicItem.setVariants(variantsList);
 }


 private void addPages(String groupName, ArrayList<EmojiItem> items,
   int groupIndex) {
  EmojiPage page;
  List<EmojiItem> paginated = null;
  int rest = items.size();
  // Ceiling division. Example: 150 items with spanCount 40 give 3 full pages plus 1 partial page,
  // 4 in all, and the last page covers items 120 to 150.
  int totalPages = rest / spanCount
    + ((rest % spanCount == 0) ? 0 : 1);
  for (int i = 0; i < totalPages; i++) {
   page = new EmojiPage();
   page.setGroupName(groupName);
   paginated = pageSublist(spanCount,
     i, rest, items);
   page.setItems(paginated);
   groups.add(page);
   groupIndexes.add(groupIndex);
  }
 }

 private List<EmojiItem> pageSublist(int spanCount, int currentPage,
   int totalCount, ArrayList<EmojiItem> items) {
  int from = spanCount * currentPage;
  int to = spanCount * (currentPage + 1);
  if (to > totalCount) {
   to = totalCount;
  }

  // subList returns a view backed by items, so each page shares storage with the full group list.
  List<EmojiItem> aPage = items.subList(from, to);
  return aPage;
 }

 public int getGroupIndex(int pageIndex) {
  return groupIndexes.get(pageIndex);
 }

 /**
  * Returns the first page whose group matches, or 0 when no page does.
  */
 public int findFirstPageOfGroup(int groupIndex) {
  for (int i = 0; i < groupIndexes.size(); i++) {
   if (groupIndexes.get(i) == groupIndex) {
    return i;
   }
  }

  return 0;
 }

}
