package app.meet.client;

import androidx.databinding.ObservableField;

/**
 * Run-time switches of the client: whether a meeting is live (the screens that show a live-meeting
 * banner observe it), and the bit masks of the primary and secondary feature flags
 * (MEPClientInternal.hasPrimaryFlag / hasSecondaryFlag).
 */
final class ClientFlags {
    static final ObservableField<Boolean> meetLive = new ObservableField<>(Boolean.FALSE);

    private static final int PRIMARY_MASK = 0x1;
    private static final int SECONDARY_MASK = 0x2;

    private ClientFlags() {
    }

    static int primaryMask() {
        return PRIMARY_MASK;
    }

    static int secondaryMask() {
        return SECONDARY_MASK;
    }
}
