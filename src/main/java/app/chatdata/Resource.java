/*
 * Wraps the result of a load as optional data, a status, an integer code, a message and an error.
 * Status is IDLE unless a constructor sets it, and code is 0 unless a constructor sets it. Each
 * constructor fills a different subset of these fields. No setters are shown, so a caller reports
 * a new state by building a new instance.
 */
package app.chatdata;

public class Resource<T> {
    private T data;
    private int code;
    private String message;
    private Throwable error;
    private ResourceStatus status = ResourceStatus.IDLE;

    public enum ResourceStatus{
        IDLE,
        REQUESTING,
        COMPLETED,
        FAILED,
        LOAD_MORE_REQUESTING,
        LOAD_MORE_COMPLETED
    }

    /**
     * The statuses under the name some callers use (Resource.Status.COMPLETED): the same values.
     */
    public static final class Status {
        /**
         * Each constant is the very same enum value, so Status.COMPLETED ==
         * ResourceStatus.COMPLETED is true.
         */
        public static final ResourceStatus IDLE = ResourceStatus.IDLE;
        public static final ResourceStatus REQUESTING = ResourceStatus.REQUESTING;
        public static final ResourceStatus COMPLETED = ResourceStatus.COMPLETED;
        public static final ResourceStatus FAILED = ResourceStatus.FAILED;
        public static final ResourceStatus LOAD_MORE_REQUESTING = ResourceStatus.LOAD_MORE_REQUESTING;
        public static final ResourceStatus LOAD_MORE_COMPLETED = ResourceStatus.LOAD_MORE_COMPLETED;

        /**
         * The private constructor means the holder only serves its constants and is never
         * instantiated.
         */
        private Status() {
        }
    }

    public T getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    /**
     * Reads the same field as getCode. Both return 0 unless a constructor taking a code was used.
     */
    public int getErrorCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ResourceStatus getStatus() { return status; }

    public Resource() {
    }

    public Resource(T data) {
        this.data = data;
    }

    public Resource(ResourceStatus status) {
        this.status = status;
    }

    public Resource(T data, ResourceStatus status) {
        this.data = data;
        this.status = status;
    }

    public Resource(ResourceStatus status, int code) {
        // Delegates with a null message.
        this(status, code, null);
    }

    public Resource(ResourceStatus status, int code, String message) {
        this.status = status;
        this.code = code;
        this.message = message;
    }

    public Resource(T data, ResourceStatus status, int code, String message) {
        this.data = data;
        this.status = status;
        this.code = code;
        this.message = message;
    }

    /**
     * In this form, data stays null, code stays 0 and message stays null.
     */
    public Resource(ResourceStatus status, Throwable error) {
        this.status = status;
        this.error = error;
    }
}
