/*
 * Holds an HTTP-style method, a URL and a parameter map, all set once in the constructor. toString
 * prints all three.
 */
package app.chatdata;

import java.util.Map;

public class ActionOptions {
    private final String method;
    private final String url;
    private final Map<String, String> params;

    public ActionOptions(String method, String url, Map<String, String> params) {
        this.method = method;
        this.url = url;
        // The map reference is stored as given, so any later change the caller makes to it shows
        // up in toString.
        this.params = params;
    }

    @Override
    public String toString() {
        return "actionOptions {" +
                "method='" + method + '\'' +
                ", url='" + url + '\'' +
                ", params=" + params +
                '}';
    }
}
