/*
 * Wraps a Feed together with a playback mode, an index and a scale. Instances come only from
 * create, which sets the source; the other fields are filled in through setters. Equality and hash
 * use only the source, so two wrappers of the same feed with a different index or scale are equal
 * in sets and maps.
 */
package app.media.item;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import app.feed.model.PlaybackMode;
import app.model.Feed;

public class FrameInfo {

    private Feed source;

    private PlaybackMode meta;

    private int index;

    private float scale;

    private FrameInfo() {

    }

    private void setSource(Feed frame) {
        this.source = frame;
    }

    public static FrameInfo create(Feed frame) {
        FrameInfo fi = new FrameInfo();
        fi.setSource(frame);
        return fi;
    }

    public PlaybackMode getMeta() {
        return meta;
    }

    public Feed getSource() {
        return source;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Comes from the source's media duration, or 0 when create was given a null feed.
     */
    public long getTimestamp() {
        if (source != null) {
            return source.getMediaDuration();
        } else {
            return 0;
        }
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FrameInfo feediInfo = (FrameInfo) o;
        return new EqualsBuilder().append(source, feediInfo.source).isEquals();
    }

    public void setMeta(PlaybackMode meta) {
        this.meta = meta;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(source).toHashCode();
    }

    public void setIndex(int index) {
        this.index = index;
    }

}
