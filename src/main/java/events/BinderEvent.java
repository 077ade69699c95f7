package events;

/**
 * Posted on the event bus (EventDispatcher) about one binder; code 204 = a folder of the binder was
 * opened from the Files tab.
 */
public class BinderEvent {

    private final int code;
    private String binderId;

    public BinderEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getBinderId() {
        return binderId;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }
}
