package com.belrazo.mepsdk.profile.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.pageview.ViewFinder;
import com.belrazo.mepsdk.R;

import standin.Host;

/**
 * The presence chosen from the own profile's availability row is the one the profile shows, and so is a status
 * message the user adds there and chooses (a second one she saves is listed beside it); out of office
 * turned on from today, the profile's out-of-office row shows it on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditPresenceTest {

    @Test
    public void busyChosenIsShownOnTheProfile() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p08-test"));
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_abstract_group");
        host.tap(host.top().getString(R.string.l8_availability));
        assertEquals("EditPresenceActivity", host.top().getClass().getSimpleName());
        String busy = host.top().getString(R.string.Presence_Busy);
        // A status row is its radio, dot and label side by side.
        android.view.View row = ViewFinder.rowOf(host.top().getWindow().getDecorView(), busy);
        assertTrue(String.valueOf(row), row != null && row.getHeight() <= 80 * host.top().getResources().getDisplayMetrics().density);
        host.tap(busy);
        host.back();
        assertEquals("ProfileDetailsActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(busy));

        host.tap(host.top().getString(R.string.l8_availability));
        host.tap("edit_presence_status_add");
        // The status message page, laid over the availability list, hides it and takes its taps.
        View page = FragmentManager.findFragment(host.top().findViewById(R.id.edit_presence_status_title)).requireView();
        assertTrue(page.getBackground() != null && page.isClickable());
        // Its title and message fields say what they take.
        assertEquals(host.top().getString(R.string.Title), String.valueOf(((TextView) host.top().findViewById(R.id.edit_presence_status_title)).getHint()));
        assertEquals(host.top().getString(R.string.Message), String.valueOf(((TextView) host.top().findViewById(R.id.edit_presence_status_content)).getHint()));
        host.type("edit_presence_status_title", "Pier inspection");
        host.type("edit_presence_status_content", "At the north pier");
        host.tap(host.top().getString(R.string.Save));
        // A second saved status: both stay listed
        host.tap("edit_presence_status_add");
        host.type("edit_presence_status_title", "Dock survey");
        host.type("edit_presence_status_content", "At the east dock");
        host.tap(host.top().getString(R.string.Save));
        RecyclerView list = host.top().findViewById(R.id.edit_presence_status_list);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains("Pier inspection") && host.texts().contains("Dock survey"));
        host.tap("Pier inspection");
        host.back();
        assertTrue(host.texts().toString(), host.texts().contains("Pier inspection") && host.texts().contains("At the north pier"));
        // Away (no message) leaves the profile without the old message
        host.tap(host.top().getString(R.string.l8_availability));
        host.tap(host.top().getString(R.string.Away));
        host.back();
        assertFalse(host.texts().toString(), host.texts().contains("At the north pier"));

        host.tap("int_profile_availability_ooo_group");
        host.tap("edit_ooo_status_switch");
        // Out of office: the switch and its two radio buttons say what they set, the Start row holds its date
        // beside its label, and a message is a row (its radio beside its title).
        for (int id : new int[]{R.id.edit_ooo_status_switch, R.id.radio_btn_edit_ooo_select_date, R.id.radio_btn_edit_ooo_select_weekend}) {
            assertFalse(String.valueOf(host.top().getResources().getResourceEntryName(id)), ((TextView) host.top().findViewById(id)).getText().toString().isEmpty());
        }
        int[] date = new int[2], at = new int[2];
        View startRow = host.top().findViewById(R.id.edit_ooo_start_time_group);
        host.top().findViewById(R.id.edit_ooo_start_time_text).getLocationOnScreen(date);
        startRow.getLocationOnScreen(at);
        assertTrue(date[1] + " / " + at[1], date[1] >= at[1] && date[1] < at[1] + startRow.getHeight());
        View message = ((RecyclerView) host.top().findViewById(R.id.edit_ooo_msg_list)).getChildAt(0);
        assertTrue(message.getHeight() + " px", message.getHeight() <= 80 * host.top().getResources().getDisplayMetrics().density
                && message.findViewById(R.id.ooo_msg_radio_button).getRight() <= ((View) message.findViewById(R.id.ooo_msg_title).getParent()).getLeft());
        // New Message: its title and message fields say what they take.
        host.tap("edit_ooo_msg_add");
        assertEquals(host.top().getString(R.string.Title), String.valueOf(((TextView) host.top().findViewById(R.id.edit_ooo_msg_title)).getHint()));
        assertEquals(host.top().getString(R.string.Message), String.valueOf(((TextView) host.top().findViewById(R.id.edit_ooo_msg_content)).getHint()));
        host.back();
        host.tap(host.top().getString(R.string.Save));
        host.waitFor(1);
        assertEquals("ProfileDetailsActivity", host.top().getClass().getSimpleName());
        TextView ooo = host.top().findViewById(R.id.int_profile_availability_ooo_status);
        assertEquals(host.top().getString(R.string.mep_On), ooo.getText().toString());
    }
}
