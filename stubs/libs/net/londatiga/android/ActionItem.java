// Stand-in for the QuickAction code drop's ActionItem (net.londatiga.android; no artifact exists):
// one item of an action menu, its id and its title (a string resource).
package net.londatiga.android;

public class ActionItem {
    private final int actionId;
    private final int title;

    public ActionItem(int actionId, int title) {
        this.actionId = actionId;
        this.title = title;
    }

    public int getActionId() {
        return actionId;
    }

    /** The string resource of the title. */
    public int getTitle() {
        return title;
    }
}
