package app.common;

/**
 * The state of the biometric sign-in prompt, as FingerprintHelper reports it: 0 none yet,
 * 1 prompt shown, 2 succeeded, 5 cancelled.
 */
public final class StateHolder {

    private static final StateHolder INSTANCE = new StateHolder();

    private volatile int state;

    private StateHolder() {
    }

    public static StateHolder getInstance() {
        return INSTANCE;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
