package app.sr.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/**
 * A client raises a service request from the dashboard's service request section (the org has
 * a "Billing" channel), finds it under Open, sorts the list by submit date, opens it and writes about it: the detail's toolbar is above
 * its composer, and the message shows at once. With two channels, the one picked takes the request.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ServiceRequestTest {

    @Test
    public void raisedRequestIsListedOpenAndCanBeDiscussed() {
        Core.get().setOrgCapability("enable_service_request", true);  // the admin's console
        long billing = Core.get().addServiceRequestChannel("Billing");
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b14-test"),
                "stubs/host/standin/client-login.steps");
        host.tap("tv_sr_title");
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Get_Support)));
        host.tap("sr_create_fab");
        host.type("et_sr_title", "Invoice 1042 is wrong");
        host.type("et_sr_desc", "The March invoice bills two seats; we have one.");
        host.tap(host.top().getString(R.string.Submit));

        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.open_x, 1)));
        String leo = Core.get().signedInUser();
        String[] requests = Core.get().arrayValue(leo, null, "sr_boards");
        assertEquals(1, requests.length);
        String board = Core.get().stringValue(leo, requests[0], "board_id");
        assertEquals("The March invoice bills two seats; we have one.", Core.get().stringValue(board, null, "description"));
        assertEquals(billing, Core.get().longValue(board, null, "routing_channel"));
        // Sort opens its menu; its Submit date row sorts the list by it and closes the menu.
        host.tap(host.top().getString(R.string.Sort));
        host.tap(host.top().getString(R.string.sr_sort_submit_date));
        assertFalse(host.texts().toString(), host.texts().contains(host.top().getString(R.string.sr_sort_submit_date)));
        assertTrue(host.texts().toString(), host.texts().contains("Invoice 1042 is wrong"));

        host.tap("Invoice 1042 is wrong");
        assertTrue(host.texts().toString(), host.texts().contains("The March invoice bills two seats; we have one."));
        int[] toolbar = new int[2];
        int[] composer = new int[2];
        host.top().findViewById(R.id.toolbar).getLocationOnScreen(toolbar);
        host.top().findViewById(R.id.et_input).getLocationOnScreen(composer);
        assertTrue(toolbar[1] + " " + composer[1], toolbar[1] < composer[1]);
        Button stt = host.top().findViewById(R.id.btn_stt); // its word has room
        assertTrue(stt.getWidth() + " " + stt.getTotalPaddingLeft() + " " + stt.getTotalPaddingRight(),
                stt.getWidth() - stt.getTotalPaddingLeft() - stt.getTotalPaddingRight() >= stt.getPaint().measureText("Aa"));
        host.type("et_input", "Our contract lists one seat.");
        host.tap("btn_send");
        assertTrue(host.texts().toString(), host.texts().contains("Our contract lists one seat."));
        String[] comments = Core.get().arrayValue(board, "", "comments");
        assertEquals(Arrays.toString(comments), 1, comments.length);
        assertEquals("Our contract lists one seat.", Core.get().stringValue(board, comments[0], "text"));
    }

    @Test
    public void withTwoChannelsThePickedOneTakesTheRequest() {
        Core.get().setOrgCapability("enable_service_request", true);  // the admin's console
        Core.get().addServiceRequestChannel("Moorings and Pontoons");
        long boatyard = Core.get().addServiceRequestChannel("Boatyard Services");
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b14-channels-test"),
                "stubs/host/standin/client-login.steps");
        host.tap("tv_sr_title");
        host.tap("sr_create_fab");
        // The channel picker says what it takes; a finger opens it and picks a channel, which lets Submit send.
        assertTrue(host.texts().toString(), host.texts().contains("[] (" + host.top().getString(R.string.Type) + ")"));
        host.type("et_sr_title", "Haul-out for antifouling");
        host.type("et_sr_desc", "Please lift the boat in May.");
        host.tap("et_sr_types");
        host.tap("Boatyard Services");
        assertTrue(host.texts().toString(), host.texts().contains("[Boatyard Services]"));
        host.tap(host.top().getString(R.string.Submit));

        assertTrue(host.texts().toString(), host.texts().contains("Haul-out for antifouling"));
        String leo = Core.get().signedInUser();
        String[] requests = Core.get().arrayValue(leo, null, "sr_boards");
        assertEquals(1, requests.length);
        String board = Core.get().stringValue(leo, requests[0], "board_id");
        assertEquals(boatyard, Core.get().longValue(board, null, "routing_channel"));
    }
}
