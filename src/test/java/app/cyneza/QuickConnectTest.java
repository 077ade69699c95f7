package app.cyneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.belrazo.mepsdk.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * Invite Client > QR code shows the user's quick-connect code: the invitation link with the
 * user's QR token, which the server now keeps for the user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QuickConnectTest {

    @Test
    public void theQrCodeCarriesTheUsersInvitation() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p03-test"));
        host.tap("fab_home");
        host.tap("fab_invite_client");
        host.tap("card_share_qr_code");

        assertTrue(host.texts().toString(), host.texts().contains(
                host.top().getString(R.string.Most_devices_can_scan_QR_codes_from_the_camera_app_you_can_also)));
        ImageView image = host.top().findViewById(R.id.quick_connect_qr_code_image);
        assertNotNull(image.getDrawable());
        // Drawn big enough to scan: over half the screen's width.
        assertTrue(image.getWidth() + " px", image.getWidth() > host.top().getResources().getDisplayMetrics().widthPixels / 2);
        Bitmap code = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))),
                // the app draws the code with no quiet zone: read it as the bare code it is
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();

        String token = Core.get().stringValue(Core.get().signedInUser(), null, "qr_token");
        assertNotNull(token);
        assertTrue(link, link.contains("/groupjoin?token=" + token));
        assertEquals("1", android.net.Uri.parse(link).getQueryParameter("qr"));
    }
}
