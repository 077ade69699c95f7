/*
 * Static entry points for loading HTML. Connections come from ConnectionFactory, files and streams
 * from DocumentLoader, and strings from HtmlParser with or without a base URL.
 */
package app.html;

import app.html.helper.ConnectionFactory;
import app.html.helper.DocumentLoader;
import app.html.parser.HtmlParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jsoup.nodes.Document;

public class HtmlLoader {
    public static Connection connect(String url) {
        return ConnectionFactory.create(url);
    }

    public static Document parseFile(File in, String charsetName, String baseUri) throws IOException {
        return DocumentLoader.loadFile(in, charsetName, baseUri);
    }

    public static Document parseStream(InputStream input, String charsetName, String baseUri) throws IOException {
        return DocumentLoader.loadStream(input, charsetName, baseUri);
    }

    public static Document parse(String html) {
        return HtmlParser.parse(html, "");
    }


    public static Document parseWithBase(String html, String baseUrl) {
        return HtmlParser.parse(html, baseUrl);
    }

    /**
     * Builds a connection for url, applies the timeout before get, and lets any IOException from
     * get propagate to the caller.
     */
    public static Document fetch(URL url, int timeoutMillis) throws IOException {
        Connection con = ConnectionFactory.createForUrl(url);
        con.setTimeout(timeoutMillis);
        return con.get();
    }
}
