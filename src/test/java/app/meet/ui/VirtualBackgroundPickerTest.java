package app.meet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.meet.VirtualBackgroundManager;
import com.belrazo.mepsdk.R;
import standin.Host;
import standin.shadows.ShadowMXAVProvider;

/**
 * On a device whose video engine can replace the camera's background, the camera check
 * offers the background picker; it fetches the backgrounds from the org's server and the user
 * picks Blur.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VirtualBackgroundPickerTest {

    @After
    public void deviceWithoutBackgrounds() {
        ShadowMXAVProvider.setVirtualBackgroundSupported(false);
    }

    @Test
    public void theUserPicksABlurredBackground() {
        ShadowMXAVProvider.setVirtualBackgroundSupported(true);
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "m03-vvb-test"));
        MeetPreviewTest.openPreview(host);
        host.tap("preview_btn_vvb");
        host.waitFor(3);
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains(host.top().getString(R.string.None)));
        assertTrue(texts.toString(), texts.contains(host.top().getString(R.string.Blur)));
        // None's label (coloured for its tile) lies over its tile, not on the pale page.
        View none = ((RecyclerView) host.top().findViewById(R.id.vvb_list)).getChildAt(0);
        View label = none.findViewById(R.id.vvb_text), tile = none.findViewById(R.id.vvb_image);
        assertTrue(label.getTop() >= tile.getTop() && label.getBottom() <= tile.getBottom());

        host.tap(host.top().getString(R.string.Blur));
        host.tap(host.top().getString(R.string.Set));
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        assertEquals(1, VirtualBackgroundManager.getSelectionIndex(host.top()));
    }
}
