/*
 * Describes one requested action by its kind, a string key and a UserBinder, all fixed at
 * construction. A title, subtitle and Folder result can be filled in later through setters.
 * Nothing here ties those later fields to the kind.
 */
package app.events2;

import app.model.Folder;
import app.model.UserBinder;

public class ActionRequest {

    private ActionType kind;
    private String title;
    private String subtitle;
    private String key;
    private Folder result;
    private UserBinder item;

    public UserBinder getItem() {
        return item;
    }

    public enum ActionType {
        FEED_CREATED,
        VOICE_MEET_NOW,
        VIDEO_MEET_NOW,
        MEET_SCHEDULED,
        CREATE_FOLDER,
        CREATE_WHITEBOARD,
        CREATE_ACTION_OBJ,
        NAVIGATE_TO_CALL_NOW,
        TRIGGER_AI_ASSISTANT
    }


    /**
     * Title, subtitle and result are not set here, so they read as null until their setters run.
     */
    public ActionRequest(ActionType at, String id, UserBinder item) {
        this.kind = at;
        this.key = id;
        this.item = item;
    }


    public Folder getResult() {
        return this.result;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getKey() {
        return this.key;
    }

    public ActionType getKind() {
        return this.kind;
    }

    public void setResult(Folder folder) {
        this.result = folder;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String sub) {
        this.subtitle = sub;
    }
}
