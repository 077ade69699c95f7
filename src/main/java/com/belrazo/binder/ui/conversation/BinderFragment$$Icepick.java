/*
 * Copies BinderFragment's mSelectedTab and mCurrentFragmentTag into a Bundle on save and back on
 * restore, under keys read and written through the helper H, which is built with this class's
 * name.
 */
package com.belrazo.binder.ui.conversation;

import android.os.Bundle;

import icepick.Injector;

public class BinderFragment$$Icepick<T extends com.belrazo.binder.ui.conversation.BinderFragment> extends Injector.Object<T> {
  private static final Injector.Helper H = new Injector.Helper("com.belrazo.binder.ui.conversation.BinderFragment$$Icepick.");

  @Override public void restore(T target, Bundle bundle) {
    // No saved state: both fields keep their defaults, for example tab 0.
    if (bundle == null) return;
    target.mSelectedTab = H.getInt(bundle, "mSelectedTab");
    target.mCurrentFragmentTag = H.getString(bundle, "mCurrentFragmentTag");
    super.restore(target, bundle);
  }

  @Override public void save(T target, Bundle bundle) {
    super.save(target, bundle);
    H.putInt(bundle, "mSelectedTab", target.mSelectedTab);
    H.putString(bundle, "mCurrentFragmentTag", target.mCurrentFragmentTag);
  }
}
