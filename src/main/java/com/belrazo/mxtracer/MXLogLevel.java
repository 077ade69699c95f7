package com.belrazo.mxtracer;

/**
 * Levels of the native tracer, lowest first; the value is the level the native side uses.
 */
public enum MXLogLevel {
    Verbose(0),
    Debug(1),
    Info(2),
    Warn(3),
    Error(4);

    private final int value;

    MXLogLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The level with the given native value, or null when no level has it.
     */
    public static MXLogLevel valueOf(int value) {
        for (MXLogLevel level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        return null;
    }
}
