package standin;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import app.image.ActionQueue;
import app.meet.client.MEPClient;
import com.belrazo.audio.AudioController;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import meet.session.SessionManager;
import standin.core.Core;

/**
 * Part of the host (registered for Robolectric in
 * src/test/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin):
 * Robolectric keeps static state across the tests of one JVM, so before each test, as before a
 * fresh start of the app, the stand-in core is dropped and the test meets an empty server with
 * its account signed out. The app's SDK client attaches to the new core when it initialises.
 * The app's client delegate and its queue of actions for the next screen go too: the delegate
 * kept the earlier test's user as online and that test's application as the one to tell of a
 * sign-out, so the new application's first SDK start (no one signed in) read as that user's
 * sign-out, and the earlier application queued its "account logged out" dialog for the new
 * test's first screen. The meeting the earlier test left running goes as well (the live meeting
 * manager and the session manager's session; the latter is made with the app's looper, so only
 * its session is dropped): it refused the new test's join as a second meeting. Its audio engine
 * (AudioController's one instance) goes with it: still joined, it refused the new meeting's audio
 * join (INVALID_STATE, shown as Error 1030), where a fresh start of the app has a new engine.
 */
public final class FreshCore implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        Core.reset();
        ReflectionHelpers.setStaticField(MEPClient.class, "clientDelegate", null);
        ActionQueue.getInstance().getQueue().clear();
        if (ReflectionHelpers.getStaticField(LiveMeetManager.class, "instance") != null) {
            ReflectionHelpers.setField(SessionManager.getInstance(), "meetSession", null);
            ReflectionHelpers.setStaticField(LiveMeetManager.class, "instance", null);
            ReflectionHelpers.setStaticField(AudioController.class, "smAudioController", null);
        }
    }
}
