/*
 * Orders channel entities by ascending sequence number; the shared comparator delegates to
 * compareByChannelId, which returns 1, 0 or -1 by comparison rather than by subtracting longs.
 */
package app.sr.create;

import app.model.BinderEntity;

import java.util.Comparator;

public final class ChannelComparators {
    static final Comparator<BinderEntity> comparator = (left
                                                        , right) -> compareByChannelId(left, right);

    public static int compareByChannelId(BinderEntity channel1, BinderEntity channel2) {
        long sequence1 = channel1.getSequence();
        long sequence2 = channel2.getSequence();
        if (sequence1 > sequence2) {
            return 1;
        }
        return sequence1 == sequence2 ? 0 : -1;
    }
}
