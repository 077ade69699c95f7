/*
 * Builds notices only through static factories, since the constructor is private. Every factory
 * funnels into createFull, which fills the payload and type and then writes the public range and
 * extra fields.
 */
package app.events2;

/**
 * Carries a payload and type, with an optional start/end range and extra.
 */
public class Notice {

    private int type;
    private Object payload;
    /**
     * The range and extra stay public and writable after creation.
     */
    public int start;
    public int end;
    public Object extra;

    private Notice(Object payload, int type) {
        this.payload = payload;
        this.type = type;
    }

    /**
     * Gives a notice with a null extra and a 0..0 range, by way of createWithExtra.
     */
    public static Notice create(Object payload, int type) {
        return createWithExtra(payload, type, null);
    }

    public static Notice createWithExtra(Object payload, int type, Object extra) {
        return createFull(payload, type, 0, 0, extra);
    }

    /**
     * A range notice always gets a null extra.
     */
    public static Notice createWithRange(Object payload, int type, int start, int end) {
        return createFull(payload, type, start, end, null);
    }

    public static Notice createFull(Object payload, int type, int start, int end, Object extra) {
        Notice notice = new Notice(payload, type);
        notice.start = start;
        notice.end = end;
        notice.extra = extra;
        return notice;
    }

    public int getType() {
        return this.type;
    }

    public Object getPayload() {
        return payload;
    }
}
