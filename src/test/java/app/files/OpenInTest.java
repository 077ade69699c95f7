package app.files;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;

/** A file row's Share > Open in hands the file's page, as a picture, to the system's app chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OpenInTest {

    /** The phone's app chooser (the system's, which offers the apps that take what is sent). */
    public static class SystemChooser extends Activity {
    }

    @Test
    public void openInHandsThePictureToTheAppChooser() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "open-in-test"));
        Activity chat = DevicePicker.newWorkspaceFiles(host);
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        DevicePicker.addFromDevice(host, chat, "Dock.png", png.toByteArray());

        Intent send = openIn(host, chat);
        assertEquals("image/*", send.getType());
        Bitmap sent = sentPicture(chat, send);
        assertEquals(40, sent.getWidth());
        assertEquals(30, sent.getHeight());
        assertEquals(Color.BLUE, sent.getPixel(20, 15));
    }

    /**
     * With the system's app chooser on the phone, the file row's Share > Open in: the chooser opens;
     * answers the intent it was handed to send.
     */
    static Intent openIn(Host host, Activity chat) {
        ComponentName chooser = new ComponentName(RuntimeEnvironment.getApplication(), SystemChooser.class);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chooser, filter);

        host.tap("iv_info");
        host.tap(chat.getString(R.string.Share));
        host.tap(chat.getString(R.string.Open_in));
        host.waitFor(2);

        assertEquals(host.texts().toString(), SystemChooser.class, host.top().getClass());
        Intent send = host.top().getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** The picture the send intent streams. */
    static Bitmap sentPicture(Activity chat, Intent send) throws Exception {
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = chat.getContentResolver().openInputStream(stream)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
