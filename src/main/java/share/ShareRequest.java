package share;

/**
 * What the Files tab hands to the chat controller's share action when the host app takes over
 * sharing: the filter condition and the sort order of the files the user is sharing from.
 */
public class ShareRequest {
    private final String filterCondition;
    private final String orderBy;

    public ShareRequest(String filterCondition, String orderBy) {
        this.filterCondition = filterCondition;
        this.orderBy = orderBy;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
