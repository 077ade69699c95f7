package app.core2;

import com.belrazo.binder.ui.vo.RepeatEntity;

public interface RepeatEntityCodec {
    RepeatEntity decode(String repeat);
    String encode(RepeatEntity entity);
}
