package app.contentlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * The org's admin files a workspace as a content library and uploads a PDF into it; the client's dashboard
 * "Client resources" lists the library, and the library lists the file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContentLibraryTest {

    @Test
    public void theClientSeesTheOrgsContentLibrary() throws Exception {
        // The org's admin makes a workspace on her own device and files it as a content library.
        String answer = Core.get().sendAs("dana.reyes@example.com",
                "{\"type\":\"CREATE_BOARD\",\"request_id\":\"r1\",\"data\":{\"name\":\"Forms and Templates\"}}");
        String board = new JSONObject(answer).getJSONObject("data").getString("board_id");
        Core.get().setContentLibrary(board);
        File pdf = File.createTempFile("rates", ".pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"UPLOAD_ORIGINAL_FILE\",\"request_id\":\"r2\",\"object_id\":\""
                + board + "\",\"data\":{\"name\":\"Rate sheet.pdf\",\"path\":\"" + pdf.getPath() + "\"}}");
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b13-test"),
                "stubs/host/standin/client-login.steps");

        host.tap("layout_client_resources");
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Forms and Templates"));
        host.tap("Forms and Templates");
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith("Rate sheet")));
    }
}
