package logging;

/**
 * Log levels an app can hand to {@code MEPClient.setLogLevel}: lines below the level are dropped
 * by {@code com.belrazo.util.Log}.
 */
public enum LogLevelConfig {
    VERBOSE(100),
    DEBUG(200),
    INFO(300),
    WARN(400),
    ERROR(500);

    private final int level;

    LogLevelConfig(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
