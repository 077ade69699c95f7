/*
 * Adds abstract tick and message callbacks, stamped with meeting time.
 */
package meet.config;

public abstract class BaseMeetEventListener implements MeetEventListener {
    public abstract void onTick(long meetTime);

    public abstract void onMessage(String msg, long meetTime);

}
