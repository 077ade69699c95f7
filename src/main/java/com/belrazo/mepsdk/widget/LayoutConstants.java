/*
 * An empty final class that declares no fields, methods or constructors.
 */
package com.belrazo.mepsdk.widget;

public final class LayoutConstants {}
