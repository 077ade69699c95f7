/*
 * Checks that the presence badge view shows the Away string when first made, then that applyStatus
 * sets both its text and its text colour from a status code. A non-null second argument replaces
 * the status text, while the colour still follows the code.
 */
package com.belrazo.mepsdk.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.ContextThemeWrapper;

import androidx.core.content.ContextCompat;

import app.update.TracerManager;

import com.belrazo.mepsdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The presence badge of profiles (status text and colour, or the user's own title). */
@RunWith(RobolectricTestRunner.class)
public class MXPresenceTextViewTest {

    @Test
    public void statusGivesTextAndColourUnlessTitled() {
        Application app = RuntimeEnvironment.getApplication();
        TracerManager.setContext(app);
        // The view is built under the app theme with no attributes, and before any status is
        // applied it must show the Away string.
        MXPresenceTextView view = new MXPresenceTextView(new ContextThemeWrapper(app, R.style.MXAppTheme), null);
        assertEquals(app.getString(R.string.Away), view.getText().toString());

        view.applyStatus(400, null, null);
        assertEquals(app.getString(R.string.Presence_OOO), view.getText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.presence_out_of_office), view.getCurrentTextColor());

        // Status 100 with a title shows the title itself rather than a status string, yet the
        // colour is still the one for status 100.
        view.applyStatus(100, "In a meeting", null);
        assertEquals("In a meeting", view.getText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.presence_available), view.getCurrentTextColor());
    }
}
