package app.core2;

public interface CodecHolder {
    RepeatEntityCodec getCodec();
}
