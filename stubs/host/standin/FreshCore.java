package standin;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import standin.core.Core;

/**
 * Part of the host (registered for Robolectric in
 * src/test/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin):
 * Robolectric keeps static state across the tests of one JVM, so before each test, as before a
 * fresh start of the app, the stand-in core is dropped and the test meets an empty server with
 * its account signed out. The app's SDK client attaches to the new core when it initialises.
 */
public final class FreshCore implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        Core.reset();
    }
}
