package com.belrazo.binder.ui.webnote;

import android.os.Bundle;

/**
 * Saves and restores mEditorType in the instance-state bundle under a key prefixed with this
 * class's name.
 */
public class WEditorFragment$$Icepick<T extends WEditorFragment> extends e.b_2.b_3<T> {
  private static final e.b_2.a bundleHelper = new e.b_2.a("com.belrazo.binder.ui.webnote.WEditorFragment$$Icepick.");

  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    // If the state is null, nothing is restored and the default 0 is kept.
    target.mEditorType = bundleHelper.a(state, "mEditorType");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    bundleHelper.e(state, "mEditorType", target.mEditorType);
  }
}
