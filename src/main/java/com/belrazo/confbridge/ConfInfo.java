/*
 * Describes one tab of the shared browser, as returned by ConfSession.getTabs, with its audio and
 * video flags. The id is fixed at construction, and the other fields can be changed through
 * setters.
 */
package com.belrazo.confbridge;

public class ConfInfo {
    private int id;
    private String title;
    private String url;
    private String joinToken;
    /**
     * These two flags are package-private, so classes in this package can write them directly as
     * well as through the setters.
     */
    boolean audioEnabled;
    boolean videoEnabled;

    public ConfInfo(int id, String title, String url, String joinToken, boolean audioEnabled, boolean videoEnabled) {
        this.id = (id);
        this.title = (title);
        this.url = (url);
        this.joinToken = (joinToken);
        this.audioEnabled = audioEnabled;
        this.videoEnabled = videoEnabled;
    }

    public String getJoinToken() {
        return joinToken;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public void setJoinToken(String joinToken) {
        this.joinToken = joinToken;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Writes one comma-separated row: id, title, url and token each wrapped in double quotes,
        // then the two flags bare. For example, id 3 and title Docs start the row as "3","Docs".
        // Values go in as they are, so a null field prints as null.
        return "\"" + id + "\",\"" + title + "\",\"" + url + "\",\"" + joinToken + "\"," + audioEnabled + ","
                + videoEnabled;
    }
}
