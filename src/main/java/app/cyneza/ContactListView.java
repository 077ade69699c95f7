/*
 * Single-callback contract for a view that shows a list of contact entries; BinderView extends it.
 */
package app.cyneza;

import app.actionitem.AppEntry;

import java.util.List;

public interface ContactListView {
    void showContacts(List<AppEntry> contacts);
}
