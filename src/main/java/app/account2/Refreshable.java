/*
 * Declares a single no-argument refresh callback for implementers to provide.
 */
package app.account2;

public interface Refreshable {

    void refresh();
}
