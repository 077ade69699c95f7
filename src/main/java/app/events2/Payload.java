/*
 * Mutable event container whose type is fixed at construction. Its data, target and a Bundle of
 * extras can be replaced afterwards through setters.
 */
package app.events2;

import android.os.Bundle;

public class Payload {

    private Object data;
    private Object target;
    private Bundle extras;
    private int type;

    /**
     * The event starts with no data. getData returns null until setPayload is called, and extras
     * and target stay null until set.
     */
    public Payload(int type) {
        this(null, type);
    }


    public Payload(Object data, int type) {
        this.data = data;
        this.type = type;
    }

    public Bundle getExtras() {
        return extras;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    /** Replaces the event's data (null clears it). */
    public void setPayload(Object data) {
        this.data = data;
    }

    public Object getTarget() {
        return target;
    }

    public void setExtras(Bundle bundle) {
        this.extras = bundle;
    }

    public void setTarget(Object target) {
        this.target = target;
    }
}
