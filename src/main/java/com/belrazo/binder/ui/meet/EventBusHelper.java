package com.belrazo.binder.ui.meet;

import app.model.SessionRoster;

/**
 * The meeting's event bus: the same greenrobot bus as app.events2.EventBus, plus the events that
 * LiveMeetManager posts while a meeting runs. Each event carries a type code; the code ranges tell
 * the kind: 0x100 session, 0x200 sharing, 0x400 roster, 0x500 recording, 0x700 audio/video,
 * 0x800 chat, 0x900 active speaker, 0x1000 connection.
 */
public class EventBusHelper extends app.events2.EventBus {

    protected EventBusHelper() {
    }

    public static void post(Object event) {
        if (event != null) {
            getDefault().post(event);
        }
    }

    public abstract static class TypedEvent {
        private final int type;

        protected TypedEvent(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{type=" + type + '}';
        }
    }

    /** Session events (257 ended, 259 joined, 263..266 reconnecting states, 267 host muted me). */
    public static class DualValueEvent extends TypedEvent {
        public Object first;
        public Object second;

        public DualValueEvent(int type) {
            super(type);
        }

        public DualValueEvent(int type, Object first, Object second) {
            super(type);
            this.first = first;
            this.second = second;
        }
    }

    /** Sharing events (screen share, file presenting, presenter and share view changes). */
    public static class QuadEvent extends TypedEvent {
        public Object first;
        public Object second;
        public Object third;
        public Object payload;

        public QuadEvent(int type) {
            super(type);
        }
    }

    /** Roster events: the participant concerned and, for some types, a value (lock, video...). */
    public static class UserValueEvent extends TypedEvent {
        public SessionRoster user;
        public Object value;

        public UserValueEvent(int type) {
            super(type);
        }

        public UserValueEvent(int type, SessionRoster user, Object value) {
            super(type);
            this.user = user;
            this.value = value;
        }
    }

    /** Recording status changes (1281): the value is the new MeetRecordingEvents.RecordingStatusEnum. */
    public static class RecordingEvent extends TypedEvent {
        private final Object value;

        public RecordingEvent(int type, Object value) {
            super(type);
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }

    /** Audio and video component events; the payload is an error or a state where the type needs one. */
    public static class ObjectEvent extends TypedEvent {
        public Object payload;

        public ObjectEvent(int type) {
            super(type);
        }

        public ObjectEvent(int type, Object payload) {
            super(type);
            this.payload = payload;
        }

        public Object getValue() {
            return payload;
        }
    }

    /** Meeting chat events; value3 holds the chat messages concerned. */
    public static class SingleValueEvent extends TypedEvent {
        public Object value3;

        public SingleValueEvent(int type) {
            super(type);
        }

        public SingleValueEvent(int type, Object value) {
            super(type);
            this.value3 = value;
        }
    }

    /** The active speaker changed (2306); the payload is the speaker. */
    public static class SpeakerEvent extends TypedEvent {
        public Object payload;

        public SpeakerEvent(int type, Object payload) {
            super(type);
            this.payload = payload;
        }
    }

    /** An event with no value: the participant menu's audio choice (4097 internet audio, 4098 dial in). */
    public static class PlainEvent extends TypedEvent {
        public PlainEvent(int type) {
            super(type);
        }
    }

    /** The meeting's connection (4097 lost, 4098 restored). */
    public static class ConnectionEvent extends TypedEvent {
        public ConnectionEvent(int type) {
            super(type);
        }
    }
}
