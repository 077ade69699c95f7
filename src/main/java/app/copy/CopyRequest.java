package app.copy;

/**
 * Builds the CopyItem that goes to the host's hooks; build() gives a copy that later calls on the
 * builder leave unchanged.
 */
public class CopyRequest extends CopyItem {

    public CopyRequest setType(CopyItemType type) {
        this.type = type;
        return this;
    }

    public CopyRequest setName(String name) {
        this.name = name;
        return this;
    }

    public CopyRequest setSize(long size) {
        this.size = size;
        return this;
    }

    public CopyRequest setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
        return this;
    }

    public CopyRequest setAsync(boolean async) {
        this.async = async;
        return this;
    }

    public CopyRequest setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
        return this;
    }

    public CopyRequest setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public CopyRequest build() {
        CopyRequest request = new CopyRequest();
        request.type = type;
        request.name = name;
        request.size = size;
        request.customInfo = customInfo;
        request.async = async;
        request.visible = visible;
        request.overwrite = overwrite;
        return request;
    }

    /**
     * The request this content was built as.
     */
    public CopyRequest getRequest() {
        return build();
    }
}
