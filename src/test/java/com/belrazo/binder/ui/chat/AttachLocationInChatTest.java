/*
 * Robolectric UI tests of sharing a place from the chat's add panel. A shared helper opens a new
 * conversation, feeds a GPS fix to the shadow location manager, opens the Location entry and
 * grants the permissions asked for, and both tests then save the picker's choice. The first checks
 * the stored file's first page: its page type and the coordinates held as JSON inside its
 * page_tags string. The second seeds places, checks which of them are listed, and checks that the
 * saved file is named by the address of the place seeded closest to the fix.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.files.DevicePicker;

import com.belrazo.mepwl.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;
import standin.core.GooglePlaces;

/**
 * From the chat's add panel (Location) the user opens the place picker, which centres on the device's
 * location, and saves it: the conversation gets a location page (the map's picture) that carries the place's
 * coordinates.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AttachLocationInChatTest {

    @Test
    public void theDevicesLocationIsSaved() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c07-location-test"));
        Activity chat = openPlacePicker(host);
        // Before any place is chosen, the picker labels the fix as the current location.
        assertTrue(host.texts().toString(), host.texts().contains(chat.getString(R.string.current_location)));
        // Its search field says what it takes.
        assertTrue(host.texts().toString(), host.texts().contains("[] (" + chat.getString(R.string.Search) + ")"));
        host.tap(chat.getString(R.string.Save));
        host.waitFor(2);

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        String board = ChatSteps.boardOf(chat);
        String[] files = Core.get().arrayValue(board, "", "files");
        assertEquals(Arrays.toString(files), 1, files.length);
        String page = Core.get().stringValue(board, files[0], "first_page");
        // The saved place's page must carry page type 90.
        assertEquals(90, Core.get().intValue(board, page, "page_type"));
        // page_tags is a JSON string whose geo_location value is itself a JSON string, so it is
        // parsed twice, and lat and lng arrive as strings.
        JSONObject place = new JSONObject(new JSONObject(Core.get().stringValue(board, page, "page_tags")).getString("geo_location"));
        // The 1e-6 tolerance means the stored coordinates must be the fix set in the helper,
        // 47.6062 and -122.3321.
        assertEquals(47.6062, Double.parseDouble(place.getJSONObject("location").getString("lat")), 1e-6);
        assertEquals(-122.3321, Double.parseDouble(place.getJSONObject("location").getString("lng")), 1e-6);
    }

    /** The picker names the device's place by Google's reverse geocoding and lists the places nearby. */
    @Test
    public void thePlaceIsNamedByItsAddress() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c07-address-test"));
        // The first seeded place is 0.0001 degrees off the fix on each axis. The second is about
        // 0.0035 north and 0.01 west and must be listed, while the third, about 0.014 north and
        // 0.017 west, must not.
        GooglePlaces.addPlace("Fourth and Madison", "925 4th Ave, Seattle, WA 98104, USA", 47.6063, -122.3322);
        GooglePlaces.addPlace("Pike Place Market", "85 Pike St, Seattle, WA 98101, USA", 47.6097, -122.3422);
        GooglePlaces.addPlace("Space Needle", "400 Broad St, Seattle, WA 98109, USA", 47.6205, -122.3493);
        Activity chat = openPlacePicker(host);
        List<String> shown = host.texts();
        assertTrue(shown.toString(), shown.contains("Pike Place Market") && !shown.contains("Space Needle"));
        host.tap(chat.getString(R.string.Save));
        host.waitFor(2);

        String board = ChatSteps.boardOf(chat);
        String[] files = Core.get().arrayValue(board, "", "files");
        assertEquals(Arrays.toString(files), 1, files.length);
        // The file takes the address of the place seeded 0.0001 degrees from the fix, not that
        // place's name.
        assertEquals("925 4th Ave, Seattle, WA 98104, USA", Core.get().stringValue(board, files[0], "name"));
    }

    /** A new conversation's add panel > Location, the device at its GPS fix: the place picker. */
    private static Activity openPlacePicker(Host host) {
        Activity chat = ChatSteps.newConversation(host, "Harbor Deal");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.6062);
        here.setLongitude(-122.3321);
        here.setTime(System.currentTimeMillis());
        // The fix is simulated before the picker opens, so the picker can centre on it.
        shadowOf((LocationManager) chat.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        host.tap("iv_addbutton");
        ChatSteps.tapAddEntry(host, chat.getString(R.string.Location));
        // The Location entry asks for permissions, and granting them here lets the picker read the
        // fix.
        DevicePicker.allowAskedPermissions(host, chat);
        host.waitFor(1);
        return chat;
    }
}
