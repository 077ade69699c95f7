/*
 * Declares a final class with no fields, methods or declared constructors.
 */
package com.belrazo.binder.ui.action;

public final class ActionTypes {

}
