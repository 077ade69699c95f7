package com.belrazo.binder.ui.todo.detail;

import android.os.Bundle;

/**
 * Writes and reads the three id fields of the fragment to and from a bundle, under their field
 * names.
 */
public class TodoDetailFragment$$Icepick<T extends com.belrazo.binder.ui.todo.detail.TodoDetailFragment> extends e.b_2.b_3<T> {
  private static final e.b_2.a helper = new e.b_2.a("com.belrazo.binder.ui.todo.detail.TodoDetailFragment$$Icepick.");

  /**
   * A null bundle restores nothing, so the ids keep their current values.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mTodoId = helper.d(state, "mTodoId");
    target.mTodoObjectId = helper.d(state, "mTodoObjectId");
    target.mBinderId = helper.d(state, "mBinderId");
    super.restore(target, state);
  }

  /**
   * Keys must match those read in restore, or the ids come back null.
   */
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    helper.h(state, "mTodoId", target.mTodoId);
    helper.h(state, "mTodoObjectId", target.mTodoObjectId);
    helper.h(state, "mBinderId", target.mBinderId);
  }
}
