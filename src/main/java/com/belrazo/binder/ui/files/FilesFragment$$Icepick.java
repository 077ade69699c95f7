/*
 * Saves four FilesFragment fields into a Bundle and restores them from it, with each key prefixed
 * by the helper's class-name string, and chains to the parent injector.
 */
package com.belrazo.binder.ui.files;

import android.os.Bundle;

import icepick.Injector;

public class FilesFragment$$Icepick<T extends FilesFragment> extends Injector.Object<T> {
  private static final Injector.Helper helper
      = new Injector.Helper("com.belrazo.binder.ui.files.FilesFragment$$Icepick.");

  @Override public void restore(T target, Bundle state) {
    // A null bundle leaves the fields unchanged and also skips the parent's restore.
    if (state == null) return;
    target.mLastViewMode = helper.getInt(state, "mLastViewMode");
    target.mParcelable = helper.getParcelable(state, "mParcelable");
    // The enum values are stored as Serializable and cast back, so their keys must match the ones
    // used in save.
    target.mSortType = (FileSortOptions.SortType) helper.getSerializable(state, "mSortType");
    target.mOrdering = (FileSortOptions.Ordering) helper.getSerializable(state, "mOrdering");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    helper.putInt(state, "mLastViewMode", target.mLastViewMode);
    helper.putParcelable(state, "mParcelable", target.mParcelable);
    helper.putSerializable(state, "mSortType", target.mSortType);
    helper.putSerializable(state, "mOrdering", target.mOrdering);
  }
}
