package com.belrazo.mepsdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.mepsdk.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * In an org whose admin turned on the AI assistant, the user asks the AI about a message of a
 * conversation: the AI conversation opens with the question, she sends it, and the assistant's answer
 * (from the AI service, outside: the bot's own device) shows in it. The conversation's settings show
 * the assistant in their bots row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AskAiAssistantTest {

    @Test
    public void askedQuestionGetsTheAssistantsAnswer() {
        Core.get().setOrgSetting("enable_ai", true);
        Core.get().addAiBot("assistant@harborpoint.example", "Harbor Assistant");
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c11-test"));
        ChatSteps.sendInNewConversation(host, "Berth fees for the summer season");

        host.hold("Berth fees for the summer season");
        host.tap(host.top().getString(R.string.Ask_AI));
        assertEquals("AIActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("[Berth fees for the summer season]"));
        host.tap("btn_send");

        String board = ChatSteps.boardOf(host.top());
        String[] asked = Core.get().arrayValue(board, "", "comments");
        assertEquals(Arrays.toString(asked), 1, asked.length);
        assertEquals("Berth fees for the summer season", Core.get().stringValue(board, asked[0], "text"));
        Core.get().sendAs("assistant@harborpoint.example", "{\"type\":\"CREATE_COMMENT\",\"request_id\":\"ai1\",\"object_id\":\""
                + board + "\",\"data\":{\"text\":\"Summer berth fees are listed in the marina's rate sheet.\"}}");
        host.settle();
        // the answer shows with the AI label
        String label = host.top().getString(R.string.ai_generated);
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t ->
                t.startsWith("Summer berth fees are listed in the marina's rate sheet.") && t.endsWith(label)));
        // back on the timeline, the AI conversation's settings show the assistant in the bots row
        for (int i = 0; i < 4 && !"MainActivity".equals(host.top().getClass().getSimpleName()); i++) {
            host.back();
        }
        host.hold("Harbor Assistant");
        host.tap(host.top().getString(R.string.Settings));
        assertTrue(host.texts().toString(), host.top().findViewById(R.id.conversation_settings_bots).isShown()
                && host.top().findViewById(R.id.bot_avatar).isShown());
    }
}
