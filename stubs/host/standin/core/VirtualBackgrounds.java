package standin.core;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/**
 * Stand-in for the org's server's virtual-background downloads (/client/native/AndroidVVB/), which
 * the app's VirtualBackgroundsViewModel fetches once per device: the background pictures
 * (virtualbackground/&lt;name&gt;.jpg) and the video engine's segmentation library package
 * (&lt;version&gt;/libmxmetalnet.so.zip). The pictures are plain one-colour placeholders (a colour
 * per name); the library is the one the engine stand-in (standin.shadows.ShadowMXAVProvider) is
 * handed by path and never loads, so its zip holds an empty libmxmetalnet.so. Served by
 * {@link WebServer} on the org's domain; other paths go to {@link OrgWeb}.
 */
final class VirtualBackgrounds {

    private static final String ROOT = "/client/native/AndroidVVB/";

    private VirtualBackgrounds() {
    }

    /** The download at that path, or null when the path is not one of these. */
    static MockResponse serve(String path) {
        if (path == null || !path.startsWith(ROOT)) {
            return null;
        }
        String name = path.substring(ROOT.length());
        try {
            if (name.startsWith("virtualbackground/") && name.endsWith(".jpg")) {
                return file("image/jpeg", picture(name));
            }
            if (name.endsWith("/libmxmetalnet.so.zip")) {
                return file("application/zip", library());
            }
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
        return new MockResponse().setResponseCode(404);
    }

    private static MockResponse file(String type, byte[] body) {
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", type)
                .setBody(new Buffer().write(body));
    }

    private static byte[] picture(String name) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.4f, 0.8f));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static byte[] library() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("libmxmetalnet.so"));
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
