/*
 * Represents an audio reference that is written out as an audio tag. contentId is the name used in
 * the output, and localPath is the file on the device. canMerge hands that id and path pair to a
 * caller that collects files. processChildren asks the context to resolve the contentId into a
 * local path. copyFrom carries the four audio fields across between AudioElements.
 */
package app.annotation;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import app.binder.ResultCallback2;
import app.config.ElementType2;

public class AudioElement extends SvgElement {
    private float volume = 1;
    private String contentId = null;
    private String mimeType = "audio/3gpp";
    private String localPath = null;

    @Override
    public ElementType2 getShapeType() {
        return ElementType2.None;
    }

    @Override
    public String toSvgElement() {
        StringBuffer svg = new StringBuffer();
        svg.append("<audio ");
        // getAttributesString removes x, y, type and xlink:href from the stored attribute map
        // itself, so type and href are written only once, by the lines below.
        String attStr = getAttributesString();
        if (attStr.length() > 0) {
            svg.append(attStr);
        }
        if (getName() != null && getName().length() > 0 && !getAttributes().containsKey("id")) {
            svg.append(" id=\"");
            svg.append(app.util.XmlEscaper.escape(getName()));
            svg.append("\" ");
        }
        // An unnamed audio element takes "<parent name>.click" as its begin value, which links it
        // to the click event named by its parent.
        if (getName() == null && getParent() != null && getParent().getName() != null) {
            svg.append("begin=\"");
            svg.append(app.util.XmlEscaper.escape(getParent().getName()));
            svg.append(".click\" ");
        }
        // volume is appended as a float, so the default prints as 1.0. A null contentId gives an
        // empty href.
        svg.append("audio-level=\"").append(volume).append("\" ");
        svg.append(String.format(Locale.US, "type=\"%s\" ", getMimeType()));
        svg.append(String.format(Locale.US, "xlink:href=\"%s\" ", getContentId() != null ? getContentId() : ""));
        svg.append(" />");
        return svg.toString();
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getContentId() {
        return contentId;
    }

    public String getLocalPath() {
        return localPath;
    }

    @Override
    public Kind getType() {
        return Kind.svgAudio;
    }

    public String getAttributesString() {
        if (attributes == null || attributes.size() == 0) {
            return "";
        }
        attributes.remove("x");
        attributes.remove("y");
        attributes.remove("type");
        attributes.remove("xlink:href");
        if (attributes.size() == 0) {
            return "";
        }
        Boolean tag = Boolean.TRUE;
        StringBuffer results = new StringBuffer();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            Object key = entry.getKey();
            String value = entry.getValue();
            // Only the first attribute gets a leading space, which separates it from the tag name.
            // Each attribute ends with a trailing space.
            if (tag) {
                tag = Boolean.FALSE;
                results.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
            } else {
                results.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
            }
        }
        return results.toString();
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public boolean canMerge(ArrayList<String> fileNameList, ArrayList<String> pathList) {
        if (fileNameList == null || pathList == null) {
            return false;
        }
        // The lists are cleared before the checks, so any later false return leaves them empty. On
        // success each list holds exactly one entry, and they are matched by index.
        fileNameList.clear();
        pathList.clear();
        if (localPath == null || contentId == null) {
            return false;
        }
        File inFile = new File(localPath);
        if (!inFile.exists()) {
            return false;
        }
        fileNameList.add(contentId);
        pathList.add(localPath);
        return true;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public void processChildren(final ResultCallback2<Void> callback) {
        // Success and error both finish with onResult(null), so the caller carries on either way.
        // Only success replaces localPath. When context is null, no request is made and the
        // callback is not called.
        final ResultCallback2<String> params = new ResultCallback2<String>() {

            @Override
            public void onResult(String result) {
                localPath = result;
                callback.onResult(null);

            }

            @Override
            public void onError(int code, String msg) {
                callback.onResult(null);

            }
        };
        if (context != null) {
            final String elementId = getUniqueIdValue();
            context.requestText(elementId, contentId, params);
        }
    }

    @Override
    public void copyFrom(SvgElement other) {
        super.copyFrom(other);
        // The audio fields are copied only from another AudioElement. Other sources get only the
        // base class copy.
        if (other instanceof AudioElement) {
            AudioElement a = (AudioElement) other;
            mimeType = a.mimeType;
            contentId = a.contentId;
            volume = a.volume;
            localPath = a.localPath;
        }

    }

}
