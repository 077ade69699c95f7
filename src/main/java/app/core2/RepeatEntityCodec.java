package app.core2;

import com.belrazo.binder.ui.vo.RepeatEntity;

public interface RepeatEntityCodec {
    RepeatEntity decode(String repeat);
    String encode(RepeatEntity entity);

    // The names the meeting editors call: a repeat rule (RRULE) to its entity and back.

    default RepeatEntity parseRule(String rrule) {
        return decode(rrule);
    }

    default String formatRule(RepeatEntity entity) {
        return encode(entity);
    }

    default String toRRule(RepeatEntity entity) {
        return encode(entity);
    }
}
