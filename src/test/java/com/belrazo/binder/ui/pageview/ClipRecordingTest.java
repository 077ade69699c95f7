package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;


import app.files.DevicePicker;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.mepsdk.R;
import mivoza.MivoZaFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;

import standin.Host;
import standin.ScreenCapture;

/**
 * The page viewer's clip toolbar (Files > add > Clip) records the screen: its toggle asks the system to
 * capture the screen; allowed, the recorder records it, the toggle pauses and resumes, and Done stops it and
 * opens the clip's preview (MivoZaFragment: the file and its length), from where it is shared.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClipRecordingTest {

    @Test
    public void theClipToolbarRecordsTheScreenUntilDone() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "d06-record-test"));
        RecordService recorder = bindRecorder();
        Activity chat = DevicePicker.newWorkspaceFiles(host);
        Activity pages = startClip(host, chat);
        PageDetailActionPanel panel = pages.findViewById(R.id.MX_PageDetail_ActionPanel);

        // the clip toolbar stays, when the panels would hide by themselves (startClip waited 3 s)
        assertTrue(panel.isAnnotationMode());

        host.waitFor(2);
        // A paused clip's toggle blinks without end: from here its frames come as the clock goes, as on a device (not
        // all at once), and the preview is checked as the intent that opens it (a new window needs a frame first).
        ShadowChoreographer.setPaused(true);
        host.tap("clip_toggle");
        assertTrue(host.texts().toString(), host.texts().contains(pages.getString(R.string.Paused)));
        host.tap("clip_toggle");
        assertFalse(panel.isLaserPointerOn());
        host.waitFor(1);
        host.tap("clip_toggle");
        pages.findViewById(R.id.clip_done).performClick();

        assertFalse(recorder.stopRecord());
        assertTrue(pages.isFinishing());
        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MivoZaFragment.class.getName(), preview.getStringExtra("primary_fragment_clazz"));
        Bundle clip = preview.getBundleExtra("primary_fragment_args");
        assertTrue(clip.getString("path"), clip.getString("path").endsWith(".mp4"));
        assertTrue(String.valueOf(clip.getLong("duration")), clip.getLong("duration") > 0);
    }

    /**
     * From the shown files' add button: Clip, the asked permissions allowed; on the page viewer, 3 s on, the clip
     * toolbar's toggle starts recording once the screen capture it asks for is allowed. Returns the page viewer.
     */
    public static Activity startClip(Host host, Activity chat) {
        host.tap("btn_add_file");
        host.tap(chat.getString(R.string.Clip2));
        DevicePicker.allowAskedPermissions(host, chat);
        Activity pages = host.top();
        host.waitFor(3);
        host.tap("clip_toggle");
        Intent asked = ((MediaProjectionManager) pages.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent();
        shadowOf(pages).receiveResult(asked, Activity.RESULT_OK, ScreenCapture.allowed());
        host.settle();
        return pages;
    }

    /** A front camera, and the app's recorder service, which Android runs when the page binds it. */
    public static RecordService bindRecorder() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Application app = RuntimeEnvironment.getApplication();
        RecordService recorder = Robolectric.setupService(RecordService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RecordService.class),
                new ComponentName(app, RecordService.class), recorder.onBind(null));
        return recorder;
    }
}
