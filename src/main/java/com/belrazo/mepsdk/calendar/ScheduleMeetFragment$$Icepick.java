/*
 * Saves mMeetInfo into the fragment's state Bundle as a Parcelable under HELPER's key prefix, and
 * reads it back on restore before deferring to the superclass; a null Bundle restores nothing.
 */
package com.belrazo.mepsdk.calendar;

import android.os.Bundle;

import app.feed.model.MeetInfo;

import icepick.Injector;

public class ScheduleMeetFragment$$Icepick<T extends ScheduleMeetFragment> extends Injector.Object<T> {
  private static final Injector.Helper HELPER = new Injector.Helper("com.belrazo.mepsdk.calendar.ScheduleMeetFragment$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.mMeetInfo = (MeetInfo) HELPER.getParcelable(state, "mMeetInfo");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putParcelable(state, "mMeetInfo", target.mMeetInfo);
  }
}
