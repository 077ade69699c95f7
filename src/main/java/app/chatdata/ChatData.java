package app.chatdata;

import java.util.List;

/**
 * What the app lets people do in chats and meets: the ways to add content (gallery, files,
 * whiteboard, web, contacts, location, scan, camera), joining meet audio, and the content limits.
 * Everything is allowed until the app turns it off.
 */
public class ChatData implements ContentLimits {
    private boolean galleryEnabled = true;
    private boolean filesEnabled = true;
    private boolean whiteboardEnabled = true;
    private boolean webEnabled = true;
    private boolean contactsEnabled = true;
    private boolean locationEnabled = true;
    private boolean scanEnabled = true;
    private boolean cameraEnabled = true;
    private boolean joinAudio = true;
    private boolean mediaCallQosEnabled;
    private long maxFileSize;
    private List<String> allowedTypes;

    public boolean isGalleryEnabled() {
        return galleryEnabled;
    }

    public boolean isFilesEnabled() {
        return filesEnabled;
    }

    public boolean isWhiteboardEnabled() {
        return whiteboardEnabled;
    }

    public boolean isWebEnabled() {
        return webEnabled;
    }

    public boolean isContactsEnabled() {
        return contactsEnabled;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public boolean isScanEnabled() {
        return scanEnabled;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    public boolean canJoinAudio() {
        return joinAudio;
    }

    public void setMediaCallQosEnabled(boolean mediaCallQosEnabled) {
        this.mediaCallQosEnabled = mediaCallQosEnabled;
    }

    /**
     * Largest file that may be shared, in bytes; 0 means no limit.
     */
    public long getMaxFileSize() {
        return maxFileSize;
    }

    @Override
    public long getMaxSize() {
        return getMaxFileSize();
    }

    @Override
    public List<String> getAllowedTypes() {
        return allowedTypes;
    }
}
