/*
 * Options for adding file entries: a list of items, a file size cap and nine permission flags that
 * all start true. Of the flags, only selectMultiple can be changed through a setter here.
 * getMaxFileSize reads a server-side size setting on every call and combines it with the
 * configured cap.
 */
package app.chatdata;

import com.belrazo.util.Log;

import java.util.List;

import app.binder.UserCapInteractorImpl;

public class AddFileEntryOptions {
    /**
     * items starts as null and maxFileSize as 0. A maxFileSize of 0 makes getMaxFileSize return 0
     * whatever the setting holds.
     */
    private List<String> items;
    private long maxFileSize;

    /**
     * Every flag defaults to true, so an instance with no changes allows every entry source.
     */
    private boolean allowUpload = true;
    private boolean selectMultiple = true;
    private boolean allowCamera = true;
    private boolean allowLink = true;
    private boolean allowGallery = true;
    private boolean allowVideo = true;
    private boolean allowFolder = true;
    private boolean allowDocument = true;
    private boolean allowSearch = true;

    public List<String> getItems() {
        return items;
    }

    public long getMaxFileSize() {
        /**
         * 限制文件上传的大小如下:
         * 1.如果 maxBodySize 和 mMaxFileSize 都有效(非0)，取其中的最小值
         * 2.否则返回 sdk 用户配置的 mMaxFileSize
         */
        long maxBodySize = UserCapInteractorImpl.getInstance().readSetting(1, "client_max_body_size", 0L);
        Log.d("AddFileEntryOptions", "getMaxFileSize: maxBodySize={}, mMaxFileSize={}", maxBodySize ,maxFileSize);
        // A zero on either side means unset. If the setting is 0, the configured value is
        // returned. If the configured value is 0, the result is 0 even when the setting is
        // positive.
        if (maxBodySize == 0 || maxFileSize == 0) {
            return maxFileSize;
        } else {
            // The warning fires only when the setting is stricter than the configured cap. Equal
            // values pass silently.
            if(maxBodySize < maxFileSize) Log.w("AddFileEntryOptions", "getMaxFileSize: max upload file size configuration from org admin is less than sdk configuration, sdk configuration will be deprecated");
            // When both values are set, the smaller one wins. For example, a setting of 10485760
            // and a configured 20971520 return 10485760, after the warning is logged.
            return Math.min(maxBodySize, maxFileSize);
        }
    }

    public boolean isAllowFolder() {
        return allowFolder;
    }

    public boolean isAllowGallery() {
        return allowGallery;
    }

    public boolean isAllowDocument() {
        return allowDocument;
    }

    public boolean isAllowVideo() {
        return allowVideo;
    }

    public boolean isAllowUpload() {
        return allowUpload;
    }

    public boolean isAllowSearch() {
        return allowSearch;
    }

    public boolean isAllowCamera() { return allowCamera; }

    public boolean isSelectMultiple() {
        return selectMultiple;
    }

    public boolean isAllowLink() {
        return allowLink;
    }

    public void setSelectMultiple(boolean selectMultiple) {
        this.selectMultiple = selectMultiple;
    }
}
