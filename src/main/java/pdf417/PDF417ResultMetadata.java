package pdf417;

/**
 * Mutable holder for the extra metadata the reader attaches to a result. All fields start at their
 * defaults until the decoder sets them.
 */
public final class PDF417ResultMetadata {

    /**
     * Defaults to 0, so an unset index cannot be told apart from the first segment.
     */
    private int segmentIndex;
    private String fileId;
    private boolean lastSegment;
    private int[] optionalData;
    /**
     * -1 marks the file size as unset, so 0 stays a real size. The timestamp, large file size and
     * checksum fields below use the same convention.
     */
    private int fileSize = -1;
    private String addressee;
    private String sender;
    private String fileName;
    private long timestamp = -1;
    private long largeFileSize = -1;
    private int checksum = -1;

    /**
     * @return true if this is the last segment
     */
    public boolean isLastSegment() {
        return lastSegment;
    }

    /**
     * @param addressee addressee
     */
    public void setAddressee(String addressee) {
        this.addressee = addressee;
    }

    /**
     * @param checksum checksum
     */
    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    /**
     * @param fileId the file ID
     */
    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    /**
     * @param fileName filename
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @param timestamp timestamp
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @param lastSegment if this is the last segment
     */
    public void setLastSegment(boolean lastSegment) {
        this.lastSegment = lastSegment;
    }

    /**
     * @param optionalData optional data
     */
    @Deprecated
    public void setOptionalData(int[] optionalData) {
        // The array reference is stored as given, so later changes made by the caller show through
        // here.
        this.optionalData = optionalData;
    }

    /**
     * @param fileSize size of the file
     */
    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * @param segmentIndex 0-referenced index of segment
     */
    public void setSegmentIndex(int segmentIndex) {
        this.segmentIndex = segmentIndex;
    }

    /**
     * @param sender the sender
     */
    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * @param largeFileSize the real file size
     */
    public void setLargeFileSize(long largeFileSize) {
        this.largeFileSize = largeFileSize;
    }

}
