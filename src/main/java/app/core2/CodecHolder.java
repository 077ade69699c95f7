package app.core2;

public interface CodecHolder {
    RepeatEntityCodec getCodec();

    /** A meet flow's detail handed to the host app (Navigator, when no meet view listener is set); none by default. */
    default void onNavigate(android.content.Context context, android.os.Bundle bundle) {
    }
}
