/*
 * Fluent HTTP connection: each setter returns the connection for chaining, and get() yields a
 * parsed jsoup Document. Nested types model requests and responses sharing a self-typed Base, form
 * key/value pairs that may carry a stream, and HTTP methods flagged by whether they carry a
 * request body.
 */
package app.html;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

import org.jsoup.nodes.Document;

public interface Connection {
    public Connection setUrl(URL url);

    public Connection setHeader(String name, String value);

    public Connection setTimeout(int millis);

    public Connection setUserAgent(String userAgent);

    public Connection setReferrer(String referrer);

    public Document get() throws IOException;


    public static interface Response extends Base<Response> {
        public Collection<KeyVal> getFormData();

        public String getBody();

        public String getContentType();
    }

    /**
     * T is the implementing type itself, so setUrl and setHeader on a Response return a Response
     * and on a Request return a Request.
     */
    public static interface Base<T extends Base<T>> {
        public URL getUrl();

        public T setUrl(URL url);

        public T setHeader(String name, String value);

        public String getHeader(String name);

        public Map<String, String> getHeaders();
    }


    public interface KeyVal {
        public String key();

        public String value();

        public InputStream inputStream();

        public boolean hasInputStream();

        public String contentType();
    }

    /**
     * POST, PUT and PATCH carry a body; GET, DELETE, HEAD, OPTIONS and TRACE do not.
     */
    enum Method {
        GET(false),
        POST(true),
        PUT(true),
        DELETE(false),
        PATCH(true),
        HEAD(false),
        OPTIONS(false),
        TRACE(false);

        private final boolean hasBody;

        private Method(boolean hasBody) {
            this.hasBody = hasBody;
        }

        /**
         * Check if this HTTP method has/needs a request body
         * @return if body needed
         */
        public final boolean hasBody() {
            return hasBody;
        }
    }

    public static interface Request extends Base<Request> {
        public Document execute() throws IOException;
    }

}
