package com.belrazo.binder.ui.flowlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;

/**
 * "New flow conversation" from the home fab menu opens the flow template library. The org has
 * no workflow templates (its admins make them, nothing in the app does), so the library says so.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FlowLibraryTest {

    @Test
    public void newFlowConversationOpensTheOrgsTemplateLibrary() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b11-test"));
        host.tap("fab_home");
        host.tap("fab_new_flow_conversation");

        assertEquals("FlowLibraryActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(),
                host.texts().contains(host.top().getString(com.belrazo.mepsdk.R.string.no_flow_templates)));
    }
}
