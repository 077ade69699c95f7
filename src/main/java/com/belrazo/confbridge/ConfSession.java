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

    public abstract String getSessionId();

    public abstract void start(ConfConfig confConfig, NetworkProxy nwProxy, Callback callback);

    public abstract void join(Callback callback);

    public abstract void leave(Callback callback);

    public abstract void close(Callback callback);

    public abstract void sendMessage(String message, Callback callback);

    public abstract void connect(String url, Callback callback);

    public abstract void startWithToken(ConfConfig confConfig, NetworkProxy nwProxy, String url, Callback callback);

    public abstract void changeTool(AnnotationTool tool, Callback callback);

    public abstract ConfInfo[] getParticipants();

    public abstract WebView getWebView();

    public abstract void setTool(int tool);

    public abstract void setToolListener(ToolListener listener);

    public abstract void setPage(String pdf, int pageNumber);

    public abstract void setVideoMode(int mode);

    public abstract void disconnect();

    public abstract void refresh(Callback callback);

    public interface Callback {
        void onSuccess();

        void onError(ErrorCode error);
    }

    public interface SessionListener {
        void onStateChanged(ConfSession sess, JoinState state);

        void onJoined(ConfSession sess);

        void onLeft(ConfSession sess);

        void onToolChanged(ConfSession sess, AnnotationTool tool);

        void onMuteChanged(ConfSession sess, boolean isMuted);

        void onError(ConfSession sess, ErrorCode errCode);

        void onMessage(ConfSession sess, String message);
    }

    public interface ToolListener {
        void onToolChanged(AnnotationTool tool);

        void onError(ErrorCode error);
    }
}
