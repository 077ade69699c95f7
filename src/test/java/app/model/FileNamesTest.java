package app.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileNamesTest {

    @Test
    public void extensionIsTheLastDotOfTheFileName() {
        assertEquals("pdf", FileNames.getExtension("report.v2.pdf"));
        assertEquals("", FileNames.getExtension("folder.d/README"));
        assertEquals("", FileNames.getExtension(".hidden"));
        assertEquals("", FileNames.getExtension("trailing."));
        assertEquals("", FileNames.getExtension(null));
    }

    @Test
    public void removeExtensionKeepsFoldersAndDotFiles() {
        assertEquals("report", FileNames.removeExtension("report.pdf"));
        assertEquals("a.b/report", FileNames.removeExtension("a.b/report.pdf"));
        assertEquals("a.b/README", FileNames.removeExtension("a.b/README"));
        assertEquals(".hidden", FileNames.removeExtension(".hidden"));
    }
}
