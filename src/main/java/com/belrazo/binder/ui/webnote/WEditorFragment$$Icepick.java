/*
 * Saves and restores the fragment's mEditorType in a state Bundle, so the editor type chosen in
 * the More menu survives recreation.
 */
package com.belrazo.binder.ui.webnote;

import android.os.Bundle;

import icepick.Injector;

public class WEditorFragment$$Icepick<T extends WEditorFragment> extends Injector.Object<T> {
  private static final Injector.Helper bundleHelper = new Injector.Helper("com.belrazo.binder.ui.webnote.WEditorFragment$$Icepick.");

  @Override public void restore(T target, Bundle state) {
    // A null bundle means a fresh start, so the field keeps its default and the superclass restore
    // is skipped as well.
    if (state == null) return;
    target.mEditorType = bundleHelper.getInt(state, "mEditorType");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    bundleHelper.putInt(state, "mEditorType", target.mEditorType);
  }
}
