/*
 * Mutable description of one video clip, holding file paths, pixel size, length and name. Callers
 * set these one by one through setters, read them through getters, and toString renders them all
 * on one line.
 */
package app.feed.model;

public class VideoClip {
    private String path;
    private String backgroundPath;
    private String thumbnailPath;
    private int width;
    private int height;
    /**
     * Has no accessor in this class, so it keeps its default 0 and appears only in toString
     * output.
     */
    private long startTime;
    private long length;
    private String name;

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public int getHeight() {
        return height;
    }

    public long getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public int getWidth() {
        return width;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public String toString() {
        // Formats all eight fields with %s, which prints the ints and longs as decimal text and
        // null strings as "null". Every field, the last included, is followed by a comma, for
        // example VideoClip[mPath=a.mp4,...,mName=null,].
        String clsName = VideoClip.class.getSimpleName();
        return String.format("%s" + "[" +
                "mPath=%s," +
                "mBackgroundPath=%s," +
                "mThumbnailPath=%s," +
                "mWidth=%s," +
                "mHeight=%s," +
                "mStartTime=%s," +
                "mLength=%s," +
                "mName=%s," +
                "]", clsName, path, backgroundPath, thumbnailPath, width, height, startTime, length, name);
    }
}
