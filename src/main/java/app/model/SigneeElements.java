package app.model;

import java.util.List;

/**
 * One signee's part of a signature file as sent to change the signees: the signee (its id, or the
 * user or team that becomes it), its order number and the ids of the page elements it signs.
 */
public class SigneeElements {
    private String signeeId;
    private String userId;
    private String teamId;
    private String orderNumber;
    private List<String> elements;

    public String getSigneeId() {
        return signeeId;
    }

    public void setSigneeId(String signeeId) {
        this.signeeId = signeeId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public List<String> getElements() {
        return elements;
    }

    public void setElements(List<String> elements) {
        this.elements = elements;
    }
}
