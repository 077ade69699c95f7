package com.belrazo.binder.ui.files;

import android.os.Bundle;

/**
 * Saves and restores FilesFragment state in a Bundle; keys are prefixed by the helper's class-name
 * string.
 */
public class FilesFragment$$Icepick<T extends FilesFragment> extends e.b_2.b_3<T> {
  private static final e.b_2.a helper
      = new e.b_2.a("com.belrazo.binder.ui.files.FilesFragment$$Icepick.");

  /**
   * A null state means there is nothing to restore and the fields keep their defaults.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.mLastViewMode = helper.a(state, "mLastViewMode");
    target.mParcelable = helper.b(state, "mParcelable");
    // Enum fields are stored as serializables and cast back on restore, so the key strings must
    // match save exactly.
    target.mSortType = (FileSortOptions.SortType) helper.c(state, "mSortType");
    target.mOrdering = (FileSortOptions.Ordering) helper.c(state, "mOrdering");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    helper.e(state, "mLastViewMode", target.mLastViewMode);
    helper.f(state, "mParcelable", target.mParcelable);
    helper.g(state, "mSortType", target.mSortType);
    helper.g(state, "mOrdering", target.mOrdering);
  }
}
