/*
 * Host callbacks for collapsing the search action view and for reacting when the picked contacts
 * change.
 */
package app.invite2;

public interface ContactListListener {
    void collapseActionView();

    void onDataChanged();
}
