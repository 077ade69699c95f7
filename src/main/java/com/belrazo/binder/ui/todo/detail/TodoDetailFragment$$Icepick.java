/*
 * Saves and restores the fragment's three id strings in a Bundle through a helper built with this
 * class's name; restore ignores a null bundle and assigns the fields before calling the parent,
 * while save calls the parent first.
 */
package com.belrazo.binder.ui.todo.detail;

import android.os.Bundle;

import icepick.Injector;

public class TodoDetailFragment$$Icepick<T extends com.belrazo.binder.ui.todo.detail.TodoDetailFragment> extends Injector.Object<T> {
  private static final Injector.Helper helper = new Injector.Helper("com.belrazo.binder.ui.todo.detail.TodoDetailFragment$$Icepick.");

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mTodoId = helper.getString(state, "mTodoId");
    target.mTodoObjectId = helper.getString(state, "mTodoObjectId");
    target.mBinderId = helper.getString(state, "mBinderId");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    helper.putString(state, "mTodoId", target.mTodoId);
    helper.putString(state, "mTodoObjectId", target.mTodoObjectId);
    helper.putString(state, "mBinderId", target.mBinderId);
  }
}
