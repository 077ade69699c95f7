/*
 * Declares a LiveShareViewFragment subclass that adds no members of its own.
 */
package com.belrazo.binder.ui.meet;

public class LiveMeetPanelFragment extends LiveShareViewFragment {}
