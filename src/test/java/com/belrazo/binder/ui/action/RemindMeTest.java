/*
 * A Robolectric UI test has the signed-in user set a reminder on an action assigned to her. Setup
 * goes straight through Core requests sent as another member: it creates a board, invites her user
 * id, then creates a transaction whose single step is hers with one done button. The test then
 * taps through the board, the action's details, the overflow menu and the date and time dialogs.
 * It checks both the stored reminder field and the menu's changed entry.
 */
package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrazo.mepwl.R;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * Sam gives her a to-do action in his workspace; from its details she sets herself a reminder
 * (a date, then a time): the action keeps her reminder time, and its menu then offers Edit Reminder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RemindMeTest {

    @Test
    public void setsHerselfAReminderOfAToDoAction() throws Exception {
        // Each test gets its own directory named for it, under the build.dir property or under
        // target when that property is unset.
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t03-remind-me"));
        String sam = "sam.lee@example.com";
        String dana = Core.get().userId("dana.reyes@example.com");
        String answer = Core.get().sendAs(sam, "{\"type\":\"CREATE_BOARD\",\"request_id\":\"t03r\",\"data\":{\"name\":\"Harbor Deal\"}}");
        // The create reply is parsed as JSON, and its data.board_id is the id that every later
        // request and lookup targets.
        String board = new JSONObject(answer).getJSONObject("data").getString("board_id");
        Core.get().sendAs(sam, "{\"type\":\"BOARD_INVITE\",\"request_id\":\"t03ri\",\"object_id\":\"" + board
                + "\",\"data\":{\"user_ids\":[\"" + dana + "\"]}}");
        String buttons = "[{\"id\":\"Button1\",\"text\":\"Mark as done\",\"feed_msg\":\"Done\",\"type\":\"ACTION_TYPE_DONE\"}]";
        // The step's actions field holds the buttons array as a JSON string, so JSONObject.quote
        // escapes it into a string literal instead of embedding an array.
        Core.get().sendAs(sam, "{\"type\":\"CREATE_TRANSACTION\",\"request_id\":\"t03rt\",\"object_id\":\"" + board
                + "\",\"data\":{\"type\":79,\"title\":\"Send the deck\",\"sub_title\":\"\",\"status\":10,\"steps\":[{"
                + "\"assignee_user_id\":\"" + dana + "\",\"order_number\":100,\"type\":0,\"actions\":" + JSONObject.quote(buttons) + "}]}}");
        host.waitFor(1);
        host.tap("Harbor Deal");
        host.waitFor(1);
        host.tap("Send the deck");
        host.waitFor(1);
        // The details activity is kept to resolve string resources and because the overflow menu
        // is opened on it again after the reminder is set.
        Activity details = host.top();

        host.tap("More options");
        host.tap(details.getString(R.string.Remind_Me));
        host.tap("OK"); // the date: today
        host.tap("OK"); // the time: now
        host.waitFor(1);

        // Setup created only one transaction, so the board's first transaction is that action.
        String action = Core.get().arrayValue(board, "", "transactions")[0];
        // Any positive value passes, since the exact time the dialogs' defaults pick is not
        // checked.
        assertTrue(Core.get().longValue(board, action, "my_reminder_time") > 0);
        host.tap("More options");
        // The list of texts is the failure message, so a missing entry shows what the menu did
        // show.
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Edit_Reminder)));
        assertFalse(host.texts().contains(details.getString(R.string.Remind_Me)));
    }
}
