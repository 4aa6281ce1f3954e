/*
 * Sits between a grid view and a selection-mode callback, forwarding each call to that callback
 * while keeping the view in step. Long-click is switched off once the callback accepts the new
 * mode and switched back on when the mode ends. Every method dereferences the callback without a
 * check, so setCallback must run before the action mode starts.
 */
package com.velrodex.sms;

import android.annotation.TargetApi;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class ChoiceModeWrapper implements ChoiceModeCallback {
 private ChoiceModeCallback callback;
 private EmojiGridView view;

 public ChoiceModeWrapper(EmojiGridView view) {
  this.view = view;
 }

 public void setCallback(ChoiceModeCallback callback) {
  this.callback = callback;
 }

 public boolean hasCallback() {
  return callback != null;
 }

 @TargetApi(11)
 @Override
 public boolean onCreateActionMode(ActionMode mode, Menu menu) {
  if (callback.onCreateActionMode(mode, menu)) {
   view.setLongClickable(false);
   return true;
  }
  return false;
 }

 @TargetApi(11)
 @Override
 public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
  return callback.onPrepareActionMode(mode, menu);
 }

 @TargetApi(11)
 @Override
 public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
  return callback.onActionItemClicked(mode, item);
 }

 @TargetApi(11)
 @Override
 public void onDestroyActionMode(ActionMode mode) {
  callback.onDestroyActionMode(mode);
  // Ending the mode drops the view's reference to it, clears every check, and forces a relayout
  // that starts from the remembered sync state.
  view.choiceActionMode = null;
  view.clearChoices();
  view.dataChanged = true;
  view.rememberSyncState();
  view.requestLayout();
  view.setLongClickable(true);
 }

 @TargetApi(11)
 @Override
 public void onItemCheckedStateChanged(ActionMode mode, int position,
   long id, boolean checked) {
  callback.onItemCheckedStateChanged(mode, position, id, checked);
  // Unchecking the last checked item finishes the mode on its own, so the mode never stays open
  // with nothing selected.
  if (view.getCheckedItemCount() == 0) {
   mode.finish();
  }
 }
}
