/*
 * A chat item describing one action: its id, action and button types, the acting peer, a workspace
 * id and a payload of type T. All six fields are fixed at construction.
 */
package app.chatdata;

import app.peer.Peer;

public class MepAction<T> implements ChatItem<T> {
    private final long id;
    private final MepActionType type;
    private final MepButtonType buttonType;
    private final Peer actor;
    private final String workspaceId;
    private final T data;

    public MepAction(long id, MepActionType type, MepButtonType buttonType, Peer actor, String workspaceId, T data) {
        this.id = id;
        this.type = type;
        this.buttonType = buttonType;
        this.actor = actor;
        this.workspaceId = workspaceId;
        this.data = data;
    }

    @Override
    public String toString() {
        // The label reads MEPAction, and buttonType and actor are printed after data, not in field
        // order.
        return "MEPAction{" +
                "id=" + id +
                ", type=" + type +
                ", workspaceId='" + workspaceId + '\'' +
                ", data=" + data +
                ", buttonType=" + buttonType +
                ", actor=" + actor +
                '}';
    }
}
