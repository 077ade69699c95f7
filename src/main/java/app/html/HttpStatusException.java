package app.html;

import java.io.IOException;

public class HttpStatusException extends IOException {
    private final int statusCode;
    private final String url;

    /**
     Create a HttpStatusException.
     @param message Error message
     @param statusCode HTTP status code
     @param url URL
     */
    public HttpStatusException(String message, int statusCode, String url) {
        // For example, message "Not found", code 404 and url "/a" give "Not found. Status=404,
        // URL=[/a]".
        super(message + ". Status=" + statusCode + ", URL=[" + url + "]");
        this.statusCode = statusCode;
        this.url = url;
    }

}
