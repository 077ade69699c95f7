/*
 * Finds URLs in message text and builds link previews for them. A matched URL goes to
 * fetchPreview, which downloads the page off the main thread, fills a LinkPreview from its meta
 * tags with fallbacks and hands it to a callback. The preview is stored in a feed as JSON, which
 * getLinkPreview reads back and getPreviewStatus grades by content and age. An http URL is always
 * fetched and recorded in its https form.
 */
package app.image;

import app.util.StringUtils;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.belrazo.util.Log;

import app.model.Feed;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import app.common.MeetFilter;

public class UrlPreviewUtil {

    /**
     * Matched case-insensitively. A match must end at the end of the text, at whitespace or at )
     * or ]. A match is also rejected when the sequence [/] follows it further on, after whitespace
     * or other text.
     */
    public static String urlPattern =
            "\\b((?:https?:\\/\\/)"                                                                                                                          //protocol
                    + "([-a-z\\d]+(?:\\.[-a-z\\d]+)*(?:\\:\\d+)?(\\?[^\\/\\{\\}\\s\\[\\]]+)?(?:\\/[^\\/\\{\\}\\s\\[\\]]*)*\\/?))" //domain, port and query or path
                    + "(?="                                                                                                                                  //lookahead
                    + "(?:$|[\\s\\n\\)\\]])"                                                                                                                 //end of text, whitespace or closing bracket
                    + ")(?!([^\\[](.*?)|\\s*)\\[\\/\\])";
    private static final String TAG = "URLPreviewUtil";

    /**
     * Gson maps a feed's preview JSON onto these fields by the serialized names; timestamp holds
     * the fetch time in milliseconds.
     */
    public static class LinkPreview {
        @SerializedName("url")
        private String url;
        @SerializedName("title")
        private String title;
        @SerializedName("subtitle")
        private String subtitle;
        @SerializedName("image")
        private String image;
        @SerializedName("timestamp")
        private long timestamp;

        public String getImage() {
            return image;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    public interface UrlPreviewCallback {
        void onPreviewLoaded(LinkPreview preview);
        void onPreviewFailed();
    }

    public static String getHost2(String url) {
        // Returns the host of a well-formed URL; anything else is returned unchanged, so "not a
        // url" stays "not a url".
        URL u = null;
        try {
            u = new URL(url);
            return u.getHost();
        } catch (MalformedURLException e) {
        }
        return url;
    }

    public static LinkPreview getLinkPreview(Feed item) {
        String previewJson = item.getPreviewJson();
        if (StringUtils.isNullOrEmpty(previewJson)) {
            return null;
        }
        // Unlike getPreviewStatus, this does not catch parse errors.
        return new Gson().fromJson(previewJson, LinkPreview.class);
    }

    public static LinkPreview parsePreview(Feed item) {
        return getLinkPreview(item);
    }

    public static int getPreviewStatus(Feed item) {
        String previewJson = item.getPreviewJson();
        // Returns 4 for no JSON or a parse failure. It returns 3 when a title or subtitle exists;
        // otherwise 2 for a preview fetched at least 10 s ago, else 1. A preview with no text and
        // timestamp 0 therefore gives 2.
        if (StringUtils.isNullOrEmpty(previewJson)) {
            return 4;
        } else {
            try {
                Gson gson = new Gson();
                LinkPreview preview = gson.fromJson(previewJson, LinkPreview.class);
                if (!StringUtils.isNullOrEmpty(preview.getTitle()) ||
                        !StringUtils.isNullOrEmpty(preview.getSubtitle())) {
                    return 3;
                } else {
                    long ts = System.currentTimeMillis();
                    if (ts - preview.getTimestamp() >= 10 * 1000) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
            } catch (Exception e) {
                // This also covers JSON that parses to null, since reading its title then throws.
                return 4;
            }
        }
    }

    // Returns the URL only when the message contains exactly one; otherwise an empty string.
    public static String extractFirstUrl(String msg) {
        // The pattern is compiled again on every call.
        Pattern p = Pattern.compile(urlPattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(msg);
        int urlCount = 0;
        String firstURL = "";
        while (m.find()) {
            urlCount++;
            if (urlCount == 1) {
                firstURL = m.group();
                // The filtered form replaces the URL only if it is still one full URL on its own;
                // otherwise the raw match is kept.
                String host = MeetFilter.filter(firstURL);
                Matcher m2 = p.matcher(host);
                if (m2.matches()) {
                    firstURL = host;
                }
            } else {
                firstURL = "";
            }
        }
        return firstURL;
    }

    public static String toHttps(String url) {
        String httpsUrl = url;
        if (url.toLowerCase().startsWith("http://")) {
            String path = url.substring(7);
            httpsUrl = "https://" + path;
        }
        return httpsUrl;
    }

    public static void fetchPreview(final String url, final UrlPreviewCallback callback) {
        AsyncTask<String, Void, LinkPreview> task = new AsyncTask<String, Void, LinkPreview>() {
            @Override
            protected LinkPreview doInBackground(String... params) {
                LinkPreview preview = null;
                Document doc = null;
                try {
                    // An http URL is fetched as https with Jsoup's defaults. Any other URL gets a
                    // fixed user agent, an English Accept-Language header and a 10 s timeout.
                    if (url.toLowerCase().startsWith("http://")) {
                        doc = Jsoup.connect(toHttps(url)).get();
                    } else {
                        doc = Jsoup.connect(url).userAgent("WhatsApp/2.22.16.77 i").
                                header("Accept-Language", "en-US,en;q=0.9").
                                timeout(1000 * 10).get();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onPreviewFailed();
                    }
                    return null;
                }
                preview = new LinkPreview();
                if (url.toLowerCase().startsWith("http://")) {
                    preview.setUrl(toHttps(url));
                } else {
                    preview.setUrl(url);
                }
                String title = "";
                String subtitle = "";
                String image = "";
                /* Get title */
                Elements metaElements = doc.select("meta[property=og:title]");
                if (metaElements.size() > 0)
                    title = metaElements.get(0).attr("content");
                if (StringUtils.isNullOrEmpty(title)) {
                    title = doc.title();
                    if (StringUtils.isNullOrEmpty(title)) {
                        title = UrlPreviewUtil.getHost2(url);
                    }
                }
                preview.setTitle(title);
                /* Get subtitle */
                Elements subtitleElements = doc.select("meta[property=og:description]");
                if (subtitleElements.size() > 0)
                    subtitle = subtitleElements.get(0).attr("content");
                if (StringUtils.isNullOrEmpty(subtitle)) {
                    Elements desc = doc.select("meta[name=description]");
                    if (desc.size() > 0)
                        subtitle = desc.get(0).attr("content");
                    if (StringUtils.isNullOrEmpty(subtitle)) {
                        if (url.toLowerCase().startsWith("http://")) {
                            subtitle = toHttps(url);
                        } else {
                            subtitle = url;
                        }
                    }
                }
                preview.setSubtitle(subtitle);
                /* Get image */
                Elements imageElements = doc.select("meta[property=og:image]");
                if (imageElements.size() > 0)
                    image = imageElements.get(0).attr("content");
                if (StringUtils.isNullOrEmpty(image)) {
                    Elements iconElements = doc.select("link[rel=apple-touch-icon]");
                    if (iconElements != null && iconElements.size() > 0) {
                        image = iconElements.get(0).attr("href");
                    }
                }
                if (!StringUtils.isNullOrEmpty(image)) {
                    try {
                        URI uri = new URI(image);
                        // Relative images with no host are resolved against the page URL;
                        // relative images that carry a host are rebuilt as https using only that
                        // host and path, so any query is dropped.
                        if (!uri.isAbsolute()) {
                            if (StringUtils.isNullOrEmpty(uri.getHost())) {
                                if (url.toLowerCase().startsWith("http://")) {
                                    image = new URL(new URL(toHttps(url)), image).toString();
                                } else {
                                    image = new URL(new URL(url), image).toString();
                                }
                            } else {
                                if (!StringUtils.isNullOrEmpty(uri.getHost())) {
                                    image = "https://" + uri.getHost() + uri.getPath();
                                } else {
                                    String imageScheme = uri.getScheme();
                                    if (StringUtils.isNullOrEmpty(imageScheme)) {
                                        image = "https://" + image;
                                    } else {
                                        image = imageScheme;
                                    }
                                }
                            }
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
                Log.i(TAG, "image=" + image);
                preview.setImage(image);
                // The fetch time recorded here is what getPreviewStatus ages against.
                preview.setTimestamp(System.currentTimeMillis());
                return preview;
            }

            @Override
            protected void onPostExecute(LinkPreview preview) {
                super.onPostExecute(preview);

                // Runs on the main thread. A null result from a failed fetch sends nothing here,
                // since the failure was already reported from the background thread.
                if (callback != null && preview!= null) {
                    callback.onPreviewLoaded(preview);
                }
            }
        };
        task.execute(url);
    }
}
