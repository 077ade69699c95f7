/*
 * Declares an empty final class with no members at all.
 */
package com.belrazo.binder.ui.meet.video.main;

public final class VideoMainConstants {}
