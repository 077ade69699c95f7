package com.belrazo.meetsdk;

import android.view.View;

import com.belrazo.confbridge.ConfInfo;

import java.util.Collection;

/**
 * Session class provides COMPLETE API access to SDK functionality.
 * <p>
 * A Session object refers to a single meeting that is currently 'active' on the platform. To
 * use it, first load or create a session and then use the SessionListener to be notified when the
 * Session is 'ready'. Once the Session is ready, you can interact with the session using
 * methods such as {@link MeetSession#endSession(MeetCallback)} to end the session.
 *
 */
public interface MeetSession {

    /**
     * Get the chat messages of this session.
     *
     * @return A collection of chat messages of this session.
     */
    Collection<ConfInfo> getMessages();

    /**
     * SessionListener
     * <p>
     * Most user level functionality is provided through a SessionListener.
     *
     */
    interface SessionListener {
        /**
         * Given messages added to session, delete or updated.
         *
         * @param message A message added to session.
         */
        void onMessage(String message);

        /**
         * Per the interface doc, interaction with the session should wait until this is called.
         */
        void onReady();

        void onProgress(int percent);

        void onClosed();
    }

    /**
     * ErrorListener
     * <p>
     * An ErrorListener will report any errors related to the Session at hand.
     *
     */
    interface ErrorListener {
        void onError(MeetError meetError);
    }

    /**
     * Configuration to join/create a session.
     *
     */
    class SessionConfig {
        public final String name;
        public final int brandColor;
        public final String url;

        private SessionConfig(String name, int color, String parseUrl) {
            this.name = name;
            this.brandColor = color;
            this.url = parseUrl;
        }

        /**
         * url is left null. toString then prints it as url='null'.
         */
        public static SessionConfig create(String name, int brandColor) {
            return new SessionConfig(name, brandColor, null);
        }

        /**
         * parseUrl is stored exactly as given, with no parsing or checks here.
         */
        public static SessionConfig createWithUrl(String name, int brandColor, String parseUrl) {
            return new SessionConfig(name, brandColor, parseUrl);
        }

        /**
         * name and url are printed in single quotes, and a null value prints as 'null'.
         */
        @Override
        public String toString() {
            return "Config{" +
                    "name='" + name + '\'' +
                    ", brandColor=" + brandColor +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * Get the session ID.
     *
     * @return The session ID.
     */
    String getSessionId();

    /**
     * @return View
     */
    View getView();

    /**
     * Stop the current session.
     *
     * @param callback callback, Callback object, which indicates success or error.
     */
    void stop(MeetCallback<Void> callback);

    /**
     * Set SessionListener.
     *
     * @param listener A SessionListener instance.
     */
    void setListener(SessionListener listener);

    /**
     * Send a message to the session.
     *
     * @param message  text message to be sent.
     * @param callback callback, Callback object, which indicates success or error.
     */
    void sendMessage(String message, MeetCallback<Void> callback);

    void startAudio(MeetCallback<Void> callback);

    void setLayout(int mode, MeetCallback<Void> callback);

    void addMessage(ConfInfo confInfo);

    void removeMessage(ConfInfo message);

    /**
     * The count arrives asynchronously through the callback, not as a return value.
     */
    void getParticipantCount(MeetCallback<Integer> callback);

    void renameSession(String name, MeetCallback<Void> callback);

    void endSession(MeetCallback<Void> callback);
}
