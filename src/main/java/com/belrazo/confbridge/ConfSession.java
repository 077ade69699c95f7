package com.belrazo.confbridge;

import android.content.Context;
import android.webkit.WebView;

import com.belrazo.mxtp.NetworkProxy;

public abstract class ConfSession {
    /**
     * This is a process-wide singleton. It is not synchronized, so create and destroy are expected
     * on one thread.
     */
    private static ConfSession instance = null;

    public enum AnnotationTool {
        NONE(0), PEN(1), ARROW(2), ERASER(3);
        private int value;

        private AnnotationTool(int val) {
            value = val;
        }

        /**
         * Unknown values map to NONE instead of throwing.
         */
        public static AnnotationTool fromValue(int val) {
            for (AnnotationTool tool : AnnotationTool.values()) {
                if (tool.getValue() == val) {
                    return tool;
                }
            }
            return NONE;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ErrorCode {
        PENDING_CALL(-2),
        INVALID_PARAM(-1),
        NO_ERROR(0),

        TIMEOUT_JOINSERVER(1),
        INVALID_STATE(2),
        NETWORK_PROXY_FAILED(9),
        NETWORK_PROXY_PASSWD(13),

        // 200- 300
        START_CB_DENIED(206),
        STOP_CB_DENIED(207),
        INVALID_DSID(208),

        // 500
        INTERNAL_SERVER(500),

        // other random error
        UNKOWN_ERROR(1000);

        private int code;

        private ErrorCode(int code) {
            this.code = code;
        }

        /**
         * Any code not listed here, including 1000 itself, maps to UNKOWN_ERROR.
         */
        public static ErrorCode fromCode(int code) {
            for (ErrorCode error : ErrorCode.values()) {
                if (error.getCode() == code) {
                    return error;
                }
            }
            return UNKOWN_ERROR;
        }

        public int getCode() {
            return code;
        }
    }

    public enum JoinState {
        None(0), JOINING(1), JOINED(2), LEAVING(3);

        private int value;

        private JoinState(int val) {
            value = val;
        }

        /**
         * Unknown values fall back to None.
         */
        public static JoinState fromValue(int val) {
            for (JoinState st : JoinState.values()) {
                if (st.getValue() == val) {
                    return st;
                }
            }
            return None;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Later calls return the existing instance and ignore their context and listener arguments.
     */
    public static ConfSession create(Context ctx, SessionListener listener) throws Exception {
        if (instance == null) {
            instance = new QuaraRaWebController(ctx, listener);
        }
        return instance;
    }

    /**
     * The field is cleared before disconnect, so a create call made during disconnect builds a new
     * instance instead of returning the one being torn down.
     */
    public static void destroy() {
        if (instance != null) {
            ConfSession sess = instance;
            instance = null;
            sess.disconnect();
        }
    }

    /** The roster id of the participant in control of the co-browse session ("" when none). */
    public abstract String getController();

    public abstract void start(ConfConfig confConfig, NetworkProxy nwProxy, Callback callback);

    /** Starts sending recording frames (snapshots of the shared page, once a second). */
    public abstract void startRecording(Callback callback);

    /** Asks to stop the co-browse session (requestStopCB: a participant leaving). */
    public abstract void quit(Callback callback);

    /** Stops sending recording frames. */
    public abstract void stopRecording(Callback callback);

    /** Opens a URL in the shared browser (openCB). */
    public abstract void openUrl(String url, Callback callback);

    /** Hands control of the shared browser to a roster (assignCBControl). */
    public abstract void assignControl(String rosterId, Callback callback);

    public abstract void startWithToken(ConfConfig confConfig, NetworkProxy nwProxy, String url, Callback callback);

    /** Selects the annotation tool (selectCBTool). */
    public abstract void selectTool(AnnotationTool tool, Callback callback);

    /** The shared browser's open tabs. */
    public abstract ConfInfo[] getTabs();

    /** The web view showing the shared browser. */
    public abstract WebView getContentView();

    /** Closes the tab with that index (ConfInfo.getId()). */
    public abstract void closeTab(int tabId);

    /** Reads the current annotation tool (getCBTool) into the listener. */
    public abstract void getTool(ToolListener listener);

    public abstract void setPage(String pdf, int pageNumber);

    /** Makes the tab with that index the active one (activeTab). */
    public abstract void selectTab(int tabId);

    public abstract void disconnect();

    /** Ends the co-browse session for everyone (stopCB). */
    public abstract void forceEnd(Callback callback);

    public interface Callback {
        void onSuccess();

        void onError(ErrorCode error);
    }

    public interface SessionListener {
        void onStatusNotification(ConfSession sess, JoinState state);

        /** A URL was opened in the shared browser. */
        void onOpenUrl(ConfSession sess);

        /** The tabs changed (see getTabs). */
        void onTabUpdate(ConfSession sess);

        void onSwitchTool(ConfSession sess, AnnotationTool tool);

        /** cbConnecting (true) / cbConnected (false): the shared browser is (re)connecting. */
        void onConnectionNotification(ConfSession sess, boolean connecting);

        void onErrorNotification(ConfSession sess, ErrorCode errCode);

        /** The roster in control changed. */
        void onControllerNotification(ConfSession sess, String controllerRosterId);
    }

    public interface ToolListener {
        void onTool(AnnotationTool tool);

        void onError(ErrorCode error);
    }
}
