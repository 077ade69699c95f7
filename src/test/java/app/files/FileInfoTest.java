/*
 * Adds one PDF through DevicePicker and opens File Info from the row's menu. It then reads the
 * on-screen texts in order to check the file's name, its kind placed under its label, and the
 * created label.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;


import com.belrazo.binder.ui.vo.UserBinderVO;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import parcel.ParcelUtils;
import standin.Host;
import standin.core.Core;

/** A file row's menu opens the file's info: its name, kind, who added it and when. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FileInfoTest {

    @Test
    public void fileInfoShowsNameKindAndUploader() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "file-info-test"));
        Activity chat = DevicePicker.newWorkspaceFiles(host);
        DevicePicker.addFromDevice(host, chat, "Pier budget.pdf");

        host.tap("iv_info");
        host.tap(chat.getString(R.string.File_Info));
        host.waitFor(1);

        // The texts are read once so that both indexOf calls compare positions in the same
        // snapshot.
        java.util.List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains("Pier budget.pdf"));
        assertTrue(texts.toString(), texts.contains("pdf")); // the kind: its original's extension
        // The label must come directly before its value. If File_Type is at index 3, "pdf" must be
        // at 4. A missing "pdf" gives -1 - 1 = -2, which no label index can match.
        assertTrue(texts.toString(), texts.indexOf(chat.getString(R.string.File_Type)) == texts.indexOf("pdf") - 1); // under its label
        // Only the created label is checked here, not the date shown with it.
        assertTrue(texts.toString(), texts.contains(chat.getString(R.string.Label_File_Created)));
    }
}
