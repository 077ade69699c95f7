/*
 * Caches itself in KeyedCache under a null key with the name "MeetRingController" when built, and
 * exposes a callback that receives a CallHost for meet state.
 */
package app.meet;

import app.call.CallHost;
import app.core.KeyedCache;
import app.endpoint.Endpoint;
import app.events3.EventCallback;

public class RingController implements Endpoint {
    private EventCallback<CallHost> meetState;

    public RingController() {
        KeyedCache.getInstance().put(null, "MeetRingController", this);
    }

    public EventCallback<CallHost> getMeetState() {
        return meetState;
    }
}
