package app.model;

import java.io.Serializable;

/**
 * Holds one element on a document page as plain Serializable fields: page and element ids, type,
 * SVG tag, visibility, a temporary signee, a client UUID, a clear-draft flag and extra text.
 * Nothing is validated.
 */
public class PageElement implements Serializable {

    private String pageId;

    private String elementId;

    private int type;

    private String svgTag;

    private boolean hidden;

    /**
     * Serializing an element with a non-null signee requires SigningTask to be Serializable as
     * well.
     */
    private SigningTask tempSignee;

    private String clientUuid;

    private boolean clearDraftValue;

    private String extra;

    public String getClientUuid() {
        return clientUuid;
    }

    public String getExtra() {
        return extra;
    }

    public String getElementId() {
        return elementId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getSvgTag() {
        return svgTag;
    }

    public int getType() {
        return type;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSvgTag(String svgTag) {
        this.svgTag = svgTag;
    }

    public SigningTask getTempSignee() {
        return tempSignee;
    }

    public void setTempSignee(SigningTask tempSignee) {
        this.tempSignee = tempSignee;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    @Override
    public String toString() {
        // The output leaves out hidden and extra; tempSignee is printed through its own toString.
        return "PageElement{" +
                "pageId='" + pageId + '\'' +
                ", element_id='" + elementId + '\'' +
                ", svg_tag='" + svgTag + '\'' +
                ", type=" + type +
                ", tempSignee=" + tempSignee +
                ", clientUuid='" + clientUuid + '\'' +
                ", clearDraftValue='" + clearDraftValue + '\'' +
                '}';
    }

    public boolean isClearDraftValue() {
        return clearDraftValue;
    }

    public void setClearDraftValue(boolean clearDraftValue) {
        this.clearDraftValue = clearDraftValue;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
