package meet.config;

import android.view.View;

import app.model.Board;
import app.model.Folder;

/**
 * Process-wide holder of meeting UI state, created lazily on first access by any static accessor;
 * reset() clears what a screen left in it.
 */
public class MeetConfigState {
    private static MeetConfigState instance;
    private CallbackPair callbacks;
    private MeetEventListener listener;
    private boolean active;
    private boolean ready;
    private MeetPolicy policy;
    private ScreenSize screenSize = ScreenSize.SYSTEM;
    private View.OnClickListener clickListener = null;
    private boolean paused = false;
    private boolean enabled = true;

    /**
     * Protected so callers go through getInstance() and share the single instance.
     */
    protected MeetConfigState() {}

    /**
     * Caches the MeetPolicy singleton in this holder on first call, so later calls return that
     * same object.
     */
    public static MeetPolicy getPolicy() {
        if (MeetConfigState.getInstance().policy == null) {
            MeetConfigState.getInstance().policy = MeetPolicy.getInstance();
        }
        return MeetConfigState.getInstance().policy;
    }

    /**
     * Lazy creation with no locking, so the first call decides which instance every later caller
     * sees.
     */
    public static MeetConfigState getInstance() {
        if (instance == null) {
            instance = new MeetConfigState();
        }
        return instance;
    }

    // The integrator hooks of the meeting SDK: none is installed in this app, so each answers null.
    public static Object getSessionHelper() {
        MeetConfigState.getInstance();
        return null;
    }

    public static Object getMeetingHelper() {
        MeetConfigState.getInstance();
        return null;
    }

    public static Object getVoiceHelper() {
        MeetConfigState.getInstance();
        return null;
    }

    public static Object getVideoHelper() {
        MeetConfigState.getInstance();
        return null;
    }

    public static Object getShareHelper() {
        MeetConfigState.getInstance();
        return null;
    }

    public static Object getChatHelper() {
        MeetConfigState.getInstance();
        return null;
    }

    public static Object getRecordHelper() {
        MeetConfigState.getInstance();
        return null;
    }

    public static Object getMuteHelper() {
        MeetConfigState.getInstance();
        return null;
    }

    public static MeetEventListener getListener() {
        return MeetConfigState.getInstance().listener;
    }

    public static Object getUserHelper() {
        MeetConfigState.getInstance();
        return null;
    }

    /**
     * Reads the field named active, not policy; the two hold unrelated values.
     */
    public static boolean isActive() {
        return MeetConfigState.getInstance().active;
    }

    public static boolean isReady() {
        return MeetConfigState.getInstance().ready;
    }

    /**
     * Each call replaces both listeners together with a new pair, so passing one of them as null
     * clears it.
     */
    public static void setCallbacks(Board statusListener, Folder progressListener) {
        MeetConfigState.getInstance().callbacks = new CallbackPair(statusListener,
                progressListener);
    }

    public static void setListener(MeetEventListener listener) {
        MeetConfigState.getInstance().listener = listener;
    }

    /**
     * Clears the state a screen left behind (its callbacks, click listener and paused flag), so
     * the next screen starts from the defaults; the instance itself stays.
     */
    public static void reset() {
        MeetConfigState state = MeetConfigState.getInstance();
        state.callbacks = null;
        state.clickListener = null;
        state.paused = false;
    }

    /**
     * Drops the cached MeetPolicy, so the next getPolicy() reads the meet config again.
     */
    public static void refresh() {
        MeetConfigState.getInstance().policy = null;
    }

    /** A tablet layout is forced when the screen size is set to a large one instead of SYSTEM. */
    public static boolean isTabletModeForced() {
        ScreenSize size = MeetConfigState.getInstance().screenSize;
        return size == ScreenSize.LARGE || size == ScreenSize.EXTRALARGE;
    }

    /**
     * SYSTEM is the initial value of screenSize.
     */
    public enum ScreenSize {
        SMALL,
        NORMAL,
        LARGE,
        EXTRALARGE,
        SYSTEM
    }

    /**
     * Holds both listeners so they are always replaced together.
     */
    public static class CallbackPair {
        Board statusListener;
        Folder progressListener;

        public CallbackPair(Board statusListener, Folder progressListener) {
            this.statusListener = statusListener;
            this.progressListener = progressListener;
        }
    }
}
