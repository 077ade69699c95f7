/*
 * Saves and restores AbsMeetFragment's mPanelId and mMeetLink to and from a Bundle through
 * Icepick's Injector.Helper, whose keys are prefixed with this class's full name. restore returns
 * early on a null bundle and calls super after setting fields; save calls super first. The field
 * keys must match between save and restore.
 */
package com.belrazo.binder.ui.meet.common;

import android.os.Bundle;

import icepick.Injector;

public class AbsMeetFragment$$Icepick<T extends AbsMeetFragment> extends Injector.Object<T> {
    private static final Injector.Helper bundleHelper = new Injector.Helper("com.belrazo.binder.ui.meet.common.AbsMeetFragment$$Icepick.");

    @Override public void restore(T target, Bundle state) {
        if (state == null) return;
        target.mPanelId = bundleHelper.getInt(state, "mPanelId");
        target.mMeetLink = bundleHelper.getString(state, "mMeetLink");
        super.restore(target, state);
    }

    @Override public void save(T target, Bundle state) {
        super.save(target, state);
        bundleHelper.putInt(state, "mPanelId", target.mPanelId);
        bundleHelper.putString(state, "mMeetLink", target.mMeetLink);
    }
}
