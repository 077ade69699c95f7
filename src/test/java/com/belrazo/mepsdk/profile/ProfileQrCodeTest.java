/*
 * Sets the profile's qrcode_url tag to a known link through a user-tag request, opens the Account
 * tab's personal QR code item, and checks that the shown image decodes back to exactly that link.
 * The bitmap comes from the ImageView's drawable. Its ARGB pixels are copied into an int array and
 * decoded by ZXing's QRCodeReader through a HybridBinarizer.
 */
package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.belrazo.mepsdk.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * The profile's QR code: an admin gives the user a "qrcode_url" tag; the Account page then
 * offers My QR Code, which opens a QR image of that link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileQrCodeTest {

    @Test
    public void myQrCodeShowsTheTaggedLink() throws Exception {
        // Output goes under the build.dir property when it is set, else under target, in a folder
        // of this test's own.
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p03-profile-qr"));
        String url = "https://app.portal.example/card/dana";
        // The tag request is sent as the signed-in user, with object_id set to that user's own id,
        // before any screen is touched.
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"USER_CREATE_TAG\",\"request_id\":\"t1\",\"object_id\":\""
                + Core.get().userId("dana.reyes@example.com") + "\",\"data\":{\"tags\":[{\"key\":\"qrcode_url\",\"value\":\"" + url + "\"}]}}");
        // The host settles between the tag request and the first tap, so navigation starts only
        // after that wait.
        host.settle();
        host.tap(host.top().getString(R.string.Account));
        host.tap("item_personal_qrcode");

        ImageView image = host.top().findViewById(R.id.iv_qr_code);
        assertTrue(image.isShown());
        Bitmap code = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        // getPixels fills row by row with a stride equal to the width, so the array must hold
        // width times height ints; a 300 by 300 code needs 90000.
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // decode throws when it finds no QR code, so an unreadable image fails the test rather
        // than returning some other text.
        assertEquals(url, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());
    }
}
